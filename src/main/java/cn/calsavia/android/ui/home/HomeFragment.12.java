package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.FileUtil;
import cn.calsavia.android.util.SPUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.zenvovel.book.BookLoader;

/**
 * Fragment that opens local books and downloads remote ones. It keeps the keys of remote books
 * being downloaded so the same book is not fetched twice at once.
 */
public class HomeFragment extends Fragment {
    private Activity activity;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    /**
     * A key is added just before a download starts and removed in both the success and failure
     * callbacks. While it is present, another tap on the same book only shows a toast.
     */
    private final Set<String> downloadingRemoteBookKeys = new HashSet<>();
    int i = 0;

    /**
     * Available only means the record has a path and the file exists. Whether the file can be
     * parsed is checked separately by isBookFileReadable.
     */
    private boolean isLocalBookAvailable(BookInfo localBookInfo) {
        return localBookInfo != null
                && !TextUtils.isEmpty(localBookInfo.getPath())
                && new File(localBookInfo.getPath()).exists();
    }

    /**
     * Readable means a non-empty file that BookLoader returns a book for. Any Throwable from the
     * loader counts as unreadable, so a parser error never reaches the caller.
     */
    private boolean isBookFileReadable(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            return false;
        }
        try {
            if (BookLoader.fromFile(path, context, 1L) == null) {
                Log.e("HomeFragment", "BookLoader returned null, path=" + path + ", size=" + file.length());
                return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e("HomeFragment", "BookLoader failed before opening, path=" + path + ", size=" + file.length(), e);
            return false;
        }
    }

    // A file without a supported extension is copied next to itself under a name with one, then checked again.
    private String ensureReadableBookPath(Context context, String path, String preferredFileName) {
        if (isBookFileReadable(context, path)) {
            return path;
        }
        // Only a path without a supported extension is repaired. A file that already has a
        // supported extension but fails to load returns null, since renaming it would not change
        // the result.
        if (TextUtils.isEmpty(path) || !TextUtils.isEmpty(extractSupportedBookExtension(path))) {
            return null;
        }
        File sourceFile = new File(path);
        File parentFile = sourceFile.getParentFile();
        if (!sourceFile.exists() || sourceFile.length() <= 0 || parentFile == null) {
            return null;
        }

        String repairedFileName = resolveDownloadBookFileName(preferredFileName, sourceFile.getName(), sourceFile.getName());
        File repairedFile = new File(parentFile, repairedFileName);
        // If the name with an extension resolves to the same file, the copy would target its own
        // source, so give up.
        if (TextUtils.equals(repairedFile.getAbsolutePath(), sourceFile.getAbsolutePath())) {
            return null;
        }
        // An existing copy of the same size is reused, so reopening does not copy again. The
        // source file is kept.
        if (!repairedFile.exists() || repairedFile.length() != sourceFile.length()) {
            boolean copied = FileUtil.copy(sourceFile.getAbsolutePath(), repairedFile.getAbsolutePath());
            if (!copied) {
                Log.e("HomeFragment", "repair book extension copy failed: "
                        + sourceFile.getAbsolutePath() + " -> " + repairedFile.getAbsolutePath());
                return null;
            }
        }
        return isBookFileReadable(context, repairedFile.getAbsolutePath())
                ? repairedFile.getAbsolutePath()
                : null;
    }

    /**
     * Only the in-memory record gets the repaired path. The caller must persist it, which openBook
     * does through its DbTasks update.
     */
    private boolean ensureBookInfoReadable(BookInfo localBookInfo, String preferredFileName) {
        if (!isAdded() || localBookInfo == null) {
            return false;
        }
        String readablePath = ensureReadableBookPath(requireContext(), localBookInfo.getPath(), preferredFileName);
        if (TextUtils.isEmpty(readablePath)) {
            Toast.makeText(requireContext(), "本地文件无法打开，请重新下载", Toast.LENGTH_SHORT).show();
            Log.e("HomeFragment", "book file is not readable: " + (localBookInfo == null ? null : localBookInfo.getPath()));
            return false;
        }
        if (!TextUtils.equals(readablePath, localBookInfo.getPath())) {
            localBookInfo.setPath(readablePath);
        }
        return true;
    }

    /**
     * The extension comes from the preferred name, then the remote path, then ".epub". For
     * example, ("My Book", "/f/x.mobi", ...) gives "My Book.mobi", and (null, "/f/x", null) gives
     * "book_<millis>.epub".
     */
    private String resolveDownloadBookFileName(String preferredFileName, String remoteFilePath, String fallbackName) {
        String fileName = sanitizeDownloadFileName(preferredFileName);
        String extension = extractSupportedBookExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            extension = extractSupportedBookExtension(remoteFilePath);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = ".epub";
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = sanitizeDownloadFileName(fallbackName);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = "book_" + System.currentTimeMillis();
        }
        if (TextUtils.isEmpty(extractSupportedBookExtension(fileName))) {
            fileName = fileName + extension;
        }
        return fileName;
    }

    /**
     * Returns null for empty input or a name starting with '.'. The query and fragment are cut
     * first, then only the last path segment is kept. For example, "dir/My:Book?t=1" becomes
     * "My:Book", then "My_Book".
     */
    private String sanitizeDownloadFileName(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String fileName = value.trim();
        int queryIndex = fileName.indexOf('?');
        if (queryIndex >= 0) {
            fileName = fileName.substring(0, queryIndex);
        }
        int fragmentIndex = fileName.indexOf('#');
        if (fragmentIndex >= 0) {
            fileName = fileName.substring(0, fragmentIndex);
        }
        fileName = new File(fileName).getName();
        if (TextUtils.isEmpty(fileName) || fileName.startsWith(".")) {
            return null;
        }
        StringBuilder builder = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char ch = fileName.charAt(i);
            // These are reserved in file names on common file systems. '?' never reaches here
            // because the query cut above already removed it.
            if (ch == '\\' || ch == '/' || ch == ':' || ch == '*' || ch == '?'
                    || ch == '"' || ch == '<' || ch == '>' || ch == '|') {
                builder.append('_');
            } else {
                builder.append(ch);
            }
        }
        fileName = builder.toString();
        return TextUtils.isEmpty(fileName) ? null : fileName;
    }

    /**
     * Returns the lowercased extension with its dot, or null if it is not in the supported list.
     * For example, "Book.EPUB?x=1" gives ".epub", while "notes." and "a.tar" give null.
     */
    private String extractSupportedBookExtension(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        String clean = value.trim();
        int queryIndex = clean.indexOf('?');
        if (queryIndex >= 0) {
            clean = clean.substring(0, queryIndex);
        }
        int fragmentIndex = clean.indexOf('#');
        if (fragmentIndex >= 0) {
            clean = clean.substring(0, fragmentIndex);
        }

        int dotIndex = clean.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == clean.length() - 1) {
            return null;
        }

        String extension = clean.substring(dotIndex).toLowerCase();
        if (isSupportedBookExtension(extension)) {
            return extension;
        }
        return null;
    }

    private boolean isSupportedBookExtension(String extension) {
        return ".epub".equals(extension)
                || ".mobi".equals(extension)
                || ".azw".equals(extension)
                || ".azw3".equals(extension)
                || ".fb2".equals(extension)
                || ".txt".equals(extension)
                || ".html".equals(extension)
                || ".htm".equals(extension)
                || ".rtf".equals(extension);
    }

    /**
     * Lookups are tried in order: local key, local path, remote book key, remote file hash. A
     * later lookup runs only while no record with an existing file has been found. A local key of
     * 0 or less is skipped.
     */
    private BookInfo resolveAvailableLocalBookshelfBook(BookshelfDisplayItem item) {
        if (item == null) {
            return null;
        }

        BookInfo localBook = null;
        if (item.getLocalKey() > 0) {
            localBook = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(item.getLocalKey()));
        }
        if (!isLocalBookAvailable(localBook) && !TextUtils.isEmpty(item.getLocalPath())) {
            localBook = appDatabase.bookInfoDao().getBookInfoByPath(item.getLocalPath());
        }
        if (!isLocalBookAvailable(localBook) && !TextUtils.isEmpty(item.getResKey())) {
            localBook = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(item.getResKey());
        }
        if (!isLocalBookAvailable(localBook) && !TextUtils.isEmpty(item.getRemoteFileHash())) {
            localBook = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(item.getRemoteFileHash());
        }
        return isLocalBookAvailable(localBook) ? localBook : null;
    }

    /**
     * Article books are recognised by the "article_note_" hash prefix, which
     * buildArticleLocalFileHash produces.
     */
    private boolean isLocalArticleBook(BookInfo localBookInfo) {
        return isLocalBookAvailable(localBookInfo)
                && !TextUtils.isEmpty(localBookInfo.getRemoteFileHash())
                && localBookInfo.getRemoteFileHash().startsWith("article_note_");
    }

    /**
     * Returns 0 when the array is null or has no positive value.
     */
    private int firstPositive(int... values) {
        if (values == null) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * A positive note id wins over the key. For example, ("k1", 42) gives "42", ("k1", 0) gives
     * "k1", and (null, 0) gives null.
     */
    private String resolveArticleNoteIdentity(String articleKey, int articleNoteId) {
        if (articleNoteId > 0) {
            return String.valueOf(articleNoteId);
        }
        return TextUtils.isEmpty(articleKey) ? null : articleKey;
    }

    private String buildArticleLocalFileHash(String articleKey, int articleNoteId) {
        String normalizedArticleKey = resolveArticleNoteIdentity(articleKey, articleNoteId);
        if (TextUtils.isEmpty(normalizedArticleKey)) return null;
        return "article_note_" + normalizedArticleKey;
    }

    private String buildLocalFileSignature(BookInfo localBookInfo) {
        if (localBookInfo == null || TextUtils.isEmpty(localBookInfo.getPath())) {
            return null;
        }
        File file = new File(localBookInfo.getPath());
        if (!file.exists()) {
            return null;
        }
        return buildFileSignature(file.getName(), file.length());
    }

    /**
     * For example, ("a.epub", 1024) gives "a.epub#1024". An empty name or a size of 0 or less
     * gives null.
     */
    private String buildFileSignature(String fileName, long fileSize) {
        if (TextUtils.isEmpty(fileName) || fileSize <= 0) {
            return null;
        }
        return fileName + "#" + fileSize;
    }

    /**
     * The file hash is preferred, and the name#size signature is the fallback. The "hash:" and
     * "sig:" prefixes keep the two kinds of key from colliding.
     */
    private String buildRemoteBookDedupKey(BookListItemBean remoteBook) {
        if (remoteBook == null) {
            return null;
        }
        if (!TextUtils.isEmpty(remoteBook.getFile_hash())) {
            return "hash:" + remoteBook.getFile_hash();
        }
        if (!TextUtils.isEmpty(remoteBook.getFile_name()) && remoteBook.getFile_size() > 0) {
            return "sig:" + remoteBook.getFile_name() + "#" + remoteBook.getFile_size();
        }
        return null;
    }

    /**
     * Encrypted files skip the readability check because they can only be parsed after decryption.
     */
    private void openBook(BookInfo bookInfo) {
        if (bookInfo == null) return;
        if (!ArticleFileProtection.isEncryptedFile(bookInfo.getPath())
                && !ensureBookInfoReadable(bookInfo, bookInfo.getTitle())) return;

        markBookAsRecentlyOpened(bookInfo);
        // The id is set to the current time in milliseconds before the row is written.
        bookInfo.setId(String.valueOf(System.currentTimeMillis()));

        Gson gson = new Gson();
        Log.i("HomeFragment", "openBook: " + gson.toJson(bookInfo));
        // The update runs asynchronously, so the reader may be started before the row is written.
        DbTasks.run(() -> appDatabase.bookInfoDao().update(bookInfo));

        // Only the decrypted copy is handed to the reader. The record keeps the encrypted path,
        // which is still sent as articleLocalPath.
        if (ArticleFileProtection.isEncryptedFile(bookInfo.getPath())) {
            openEncryptedArticleFile(bookInfo, readablePath -> startBookActivity(bookInfo, readablePath, false, false, null, 0));
        } else {
            startBookActivity(bookInfo, bookInfo.getPath(), false, false, null, 0);
        }
    }

    private void openEncryptedArticleFile(BookInfo bookInfo, Consumer<String> onOpened) {
        if (bookInfo == null || TextUtils.isEmpty(bookInfo.getPath())) return;
        String encryptedPath = bookInfo.getPath();
        // Decryption runs off the UI thread. Results return through runOnUiThread and are dropped
        // if the activity is gone or the fragment is no longer added.
        DbTasks.run(() -> {
            File decryptedFile = ArticleFileProtection.decryptToReadableFile(requireContext(), encryptedPath);
            Activity activity = getActivity();
            if (decryptedFile == null || decryptedFile.length() <= 0) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (isAdded()) Toast.makeText(requireContext(), "文件解密失败，请重新下载", Toast.LENGTH_SHORT).show();
                    });
                }
                return;
            }
            String readablePath = decryptedFile.getAbsolutePath();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (isAdded() && onOpened != null) onOpened.accept(readablePath);
                });
            }
        });
    }

    private void startBookActivity(BookInfo bookInfo, String readablePath, boolean addBookToBookshelf,
                                   boolean articleAlreadyInBookshelf, String articleKey, int articleNoteId) {
        if (bookInfo == null || TextUtils.isEmpty(readablePath)) return;
        // Only article opens mark the key as in the bookshelf and record the open.
        if (!TextUtils.isEmpty(articleKey)) {
            ArticleFileProtection.markInBookshelf(requireContext(), articleKey);
            ArticleFileProtection.recordOpened(requireContext(), articleKey);
        }
        Intent intent = new Intent(requireActivity(), BookActivity.class);
        // "book" is the path to read, which may be a decrypted copy. "articleLocalPath" is always
        // the stored path.
        intent.putExtra("book", readablePath);
        intent.putExtra("key", bookInfo.getKey());
        intent.putExtra("addbook", addBookToBookshelf);
        intent.putExtra("articleAlreadyInBookshelf", articleAlreadyInBookshelf);
        intent.putExtra("articleLocalPath", bookInfo.getPath());
        if (!TextUtils.isEmpty(articleKey)) {
            intent.putExtra("articleKey", articleKey);
        }
        if (articleNoteId > 0) {
            intent.putExtra("articleNoteId", articleNoteId);
        }
        startActivity(intent);
    }

    private void toastOnUiThread(String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The checks run in order: key present, not already downloading, downloadable, valid URL. Each
     * failure shows a toast and leaves downloadingRemoteBookKeys unchanged.
     */
    private void downloadRemoteBook(BookshelfDisplayItem item) {
        String bookKey = item.getRemoteBookKey();
        if (TextUtils.isEmpty(bookKey)) {
            Toast.makeText(requireContext(), "云端书籍缺少 book_key，暂时无法下载", Toast.LENGTH_SHORT).show();
            return;
        }
        if (downloadingRemoteBookKeys.contains(bookKey)) {
            Toast.makeText(requireContext(), "该书正在下载中", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!item.canDownload()) {
            Toast.makeText(requireContext(), "云端书籍暂无可下载文件", Toast.LENGTH_SHORT).show();
            return;
        }

        String nativeDownloadUrl = buildRemoteDownloadUrl(item.getRemoteFilePath());
        if (TextUtils.isEmpty(nativeDownloadUrl)) {
            Toast.makeText(requireContext(), "云端书籍下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // The extension is taken from the download URL when the remote name has none, and the book
        // key is the fallback name.
        String finalRemoteFileName = resolveDownloadBookFileName(
                item.getRemoteFileName(), nativeDownloadUrl, bookKey);
        String bookPath = requireContext().getFilesDir().getAbsolutePath()
                + Constants.BOOK_DOWNLOAD_PATH;

        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("正在下载《" + item.getTitle() + "》...");
        // The dialog cannot be cancelled by the user. It closes only in the success or failure
        // callback.
        progressDialog.setCancelable(false);
        progressDialog.show();

        downloadingRemoteBookKeys.add(bookKey);
        DownloadUtil.get().downwebload(nativeDownloadUrl, bookPath, finalRemoteFileName,
                new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        Activity activity = getActivity();
                        // Without an activity only the key is cleared, so a later tap can retry.
                        if (activity == null) {
                            downloadingRemoteBookKeys.remove(bookKey);
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            downloadingRemoteBookKeys.remove(bookKey);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // File checks, parsing and database writes run off the UI thread.
                            DbTasks.run(() -> {
                                String readablePath = ensureReadableBookPath(
                                        requireContext(), file.getAbsolutePath(), finalRemoteFileName);
                                if (TextUtils.isEmpty(readablePath)) {
                                    toastOnUiThread("下载完成，但文件无法打开");
                                    Log.e("HomeFragment", "downloadRemoteBook unreadable file: path="
                                            + file.getAbsolutePath() + ", size=" + file.length()
                                            + ", url=" + nativeDownloadUrl);
                                    return;
                                }

                                BookInfo bookInfo = BookUtils.getBookInfoFromFile(
                                        requireContext(), readablePath);
                                if (bookInfo == null) {
                                    toastOnUiThread("下载完成，但解析书籍失败");
                                    return;
                                }
                                bookInfo.setPath(readablePath);
                                bookInfo.setRemoteBookKey(bookKey);
                                bookInfo.setRemoteFileHash(item.getRemoteFileHash());
                                // The record stores the normalized user id, while the sync state
                                // gets the raw stored user id.
                                bookInfo.setUserId(BookScope.normalize(
                                        SPUtils.getInstance().getString("userid", "")));
                                BookshelfSyncState.addRemoteDownloadKeys(
                                        SPUtils.getInstance().getString("userid", ""),
                                        Collections.singleton(bookKey));
                                if (TextUtils.isEmpty(bookInfo.getTitle())) {
                                    bookInfo.setTitle(item.getTitle());
                                }

                                // An existing row is matched by remote key, then by file hash.
                                // Reusing its key and id makes the update overwrite that row
                                // instead of inserting a duplicate.
                                BookInfo existedBook = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(bookKey);
                                if (existedBook == null && !TextUtils.isEmpty(item.getRemoteFileHash())) {
                                    existedBook = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(item.getRemoteFileHash());
                                }
                                if (existedBook != null) {
                                    bookInfo.setKey(existedBook.getKey());
                                    bookInfo.setId(existedBook.getId());
                                    appDatabase.bookInfoDao().update(bookInfo);
                                } else {
                                    appDatabase.bookInfoDao().insert(bookInfo);
                                }

                                // The row is read back after the write so the book opened is the
                                // stored one. If both lookups miss, only a "downloaded" toast is
                                // shown.
                                BookInfo finalBookInfo = appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(bookKey);
                                if (finalBookInfo == null) {
                                    finalBookInfo = appDatabase.bookInfoDao().getBookInfoByRemoteFileHash(item.getRemoteFileHash());
                                }
                                if (getActivity() == null) {
                                    return;
                                }
                                BookInfo finalBook = finalBookInfo;
                                getActivity().runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    refreshLocalAndDisplay();
                                    if (finalBook != null) {
                                        openBook(finalBook);
                                    } else {
                                        Toast.makeText(requireContext(), "《" + finalRemoteFileName + "》已下载",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            });
                        });
                    }

                    @Override
                    public void onDownloading(int progress) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            if (progressDialog.isShowing()) {
                                progressDialog.setMessage("正在下载《" + item.getTitle() + "》... " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            downloadingRemoteBookKeys.remove(bookKey);
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            downloadingRemoteBookKeys.remove(bookKey);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(requireContext(), "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Returns false only for a missing item or a non-positive remote note id, so the caller can
     * handle it another way. Otherwise it returns true at once, and the choice between a local and
     * a remote open is made later.
     */
    private boolean openRemoteNoteBookshelfItem(BookshelfDisplayItem item) {
        if (item == null || item.getRemoteNoteId() <= 0) {
            return false;
        }

        DbTasks.run(() -> {
            BookInfo localBook = resolveAvailableLocalBookshelfBook(item);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) return;
                // A local article copy whose file exists is opened in preference to resolving the
                // note remotely.
                if (isLocalArticleBook(localBook)) {
                    openLocalLiteratureBookshelfItem(item, localBook);
                } else {
                    resolveAndOpenRemoteNoteBookshelfItem(item);
                }
            });
        });
        return true;
    }

}
