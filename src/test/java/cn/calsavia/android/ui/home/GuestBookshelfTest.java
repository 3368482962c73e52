/*
 * Checks a guest's first start of MainActivity under Robolectric: two built-in books must be
 * stored for the guest, each with an existing book file and cover image, and listed with their
 * titles and their own cover colours. The first-run flag must then read false. A second launch
 * must list the same two books without adding rows. Titles are read through each row's data
 * binding, and a cover is sampled by drawing its drawable into a single pixel.
 */
package cn.calsavia.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServerRule;

/** A guest's first run puts the built-in books (not the guide) on the shelf, with titles and covers. */
@RunWith(RobolectricTestRunner.class)
public class GuestBookshelfTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Only rows bound as grid cards are counted, so the size reflects grid rows that are laid out
     * now.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewDataBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            if (row instanceof ItemBookListBinding) {
                titles.add(((ItemBookListBinding) row).bookItemTitle.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Draws the cover drawable scaled into a 1×1 ARGB bitmap and returns that pixel, which for a
     * solid cover is its colour; with no drawable it returns 0, the same value as a fully
     * transparent pixel.
     */
    private static int coverColour(RecyclerView list, int row) {
        Drawable cover = ((ImageView) list.getChildAt(row).findViewById(R.id.book_item_img)).getDrawable();
        if (cover == null) {
            return 0;
        }
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cover.setBounds(0, 0, 1, 1);
        cover.draw(new Canvas(pixel));
        return pixel.getPixel(0, 0);
    }

    @Test
    public void firstRunSeedsTheBuiltInBooksAndListsThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        backend.await(() -> shownTitles(list).size() == 2);

        // Seeding must clear the flag; the default of true would be read if the key had never been
        // written.
        assertFalse(SPUtils.getInstance().getBoolean("isFirst", true));
        List<BookInfo> books = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope("guest");
        assertEquals(2, books.size());
        for (BookInfo book : books) {
            // The guide book is left out of the seeded set.
            assertFalse(book.getTitle().contains("使用说明"));
            assertTrue(new File(book.getPath()).isFile());
            assertTrue(new File(book.getImagePath()).isFile());
        }
        List<String> titles = shownTitles(list);
        assertTrue(titles.contains("春日读书札记"));
        assertTrue(titles.contains("星河夜话"));
        // Each cover is the book's own (a solid colour), not the no-cover placeholder.
        backend.await(() -> coverColour(list, 0) != 0 && coverColour(list, 1) != 0);
        // Either order passes, as long as both sampled colours are among the two expected values.
        assertTrue(Arrays.asList(0xFF4F7CAC, 0xFF6B4FA0).containsAll(
                Arrays.asList(coverColour(list, 0), coverColour(list, 1))));

        // The next start lists the same books without seeding them again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView listAgain = again.findViewById(R.id.bookshelf_rv);
        backend.await(() -> shownTitles(listAgain).size() == 2);
        // Still two guest rows, so the second start added nothing.
        assertEquals(2, MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope("guest").size());
    }
}
