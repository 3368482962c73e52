package cn.calsavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookLoader;
import org.zenvovel.image.StreamImage;
import org.zenvovel.text.info.CoverHelper;

import java.io.File;
import java.io.InputStream;

import cn.calsavia.android.roomdb.entity.BookInfo;

public final class BookUtils {

    private static final String TAG = "BookUtils";

    private BookUtils() {
    }

    /**
     * A shelf row for the book file at {@code path}: its title, path, cover saved under the app's
     * image folder, the current scope and the time as id. Null when the file is missing or no
     * format reads it.
     */
    public static BookInfo getBookInfoFromFile(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        Book book;
        try {
            book = BookLoader.fromFile(path, context, 1L);
        } catch (Throwable t) {
            Log.e(TAG, "open failed: " + path, t);
            return null;
        }
        if (book == null) {
            return null;
        }
        BookInfo bookInfo = new BookInfo();
        bookInfo.setTitle(TextUtils.isEmpty(book.getTitle()) ? new File(path).getName() : book.getTitle());
        bookInfo.setPath(path);
        bookInfo.setImagePath(saveCover(context, book, new File(path).getName()));
        bookInfo.setUserId(BookScope.currentScope());
        bookInfo.setId(String.valueOf(System.currentTimeMillis()));
        return bookInfo;
    }

    private static String saveCover(Context context, Book book, String name) {
        StreamImage cover = CoverHelper.instance(context).getCover(book);
        if (cover == null) {
            return null;
        }
        try (InputStream in = cover.inputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : BitmapUtils.saveMyBitmap(context, name, bitmap);
        } catch (Exception e) {
            Log.e(TAG, "cover failed: " + name, e);
            return null;
        }
    }
}
