package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HomeFragment extends Fragment {

    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private Activity activity;
    /**
     * Tokens of downloads in progress. Each token blocks another download of the same note until a
     * callback removes it.
     */
    private final Set<String> downloadingRemoteBookKeys = new HashSet<>();
    private AlertDialog downloadProgressDialog;
    private String downloadProgressMessage = "";
    int i = 0;

    /**
     * Resolves a bookshelf note by fetching the note first. Audio notes open the detail screen.
     * Notes with a file path open directly. Anything else, including a failed request, falls back
     * to the literature section endpoint.
     */
    private void resolveAndOpenRemoteNoteBookshelfItem(BookshelfDisplayItem item) {
        // An id of zero or less means the item has no remote note, so nothing is opened.
        if (!isAdded() || item == null || item.getRemoteNoteId() <= 0) {
            return;
        }
        String noteId = String.valueOf(item.getRemoteNoteId());
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getNoteInfo(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Note>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Note> dataBean) {
                        Note remoteNote = dataBean == null ? null : dataBean.getData();
                        if (isRemoteAudioNote(remoteNote)) {
                            openAudioBookshelfDetail(item);
                            return;
                        }
                        LNoteSecBean noteDetail = buildLiteratureNoteDetail(item, remoteNote);
                        if (noteDetail != null) {
                            openResolvedLiteratureBookshelfItem(item, noteDetail);
                        } else {
                            openLiteratureBookshelfItem(item);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "resolveAndOpenRemoteNoteBookshelfItem failed: " + item.getRemoteNoteId(), e);
                        openLiteratureBookshelfItem(item);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Opens the note detail screen. The user id extra is added only when it is positive.
     */
    private void openAudioBookshelfDetail(BookshelfDisplayItem item) {
        if (!isAdded() || item == null || item.getRemoteNoteId() <= 0) {
            return;
        }
        Intent intent = new Intent(requireActivity(), NoteDetailActivity.class);
        intent.putExtra("noteId", String.valueOf(item.getRemoteNoteId()));
        if (item.getRemoteUserId() > 0) {
            intent.putExtra("userId", String.valueOf(item.getRemoteUserId()));
        }
        startActivity(intent);
    }

    private void openLiteratureBookshelfItem(BookshelfDisplayItem item) {
        if (!isAdded() || item == null || item.getRemoteNoteId() <= 0) {
            return;
        }
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .noteSecGet(String.valueOf(item.getRemoteNoteId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<LNoteSecBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<LNoteSecBean> dataBean) {
                        LNoteSecBean noteDetail = dataBean == null ? null : dataBean.getData();
                        openResolvedLiteratureBookshelfItem(item, noteDetail);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network failure, any local copy matched from the bookshelf record
                        // alone is opened; the toast appears only when none exists.
                        Log.e("HomeFragment", "openLiteratureBookshelfItem failed: " + item.getRemoteNoteId(), e);
                        DbTasks.run(() -> {
                            BookInfo localBookInfo = findAvailableLocalLiteratureBook(item, null);
                            // The fragment may have detached while the database task ran, so the
                            // activity and isAdded are checked before touching the UI.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                if (localBookInfo != null) {
                                    openLocalLiteratureBookshelfItem(item, localBookInfo);
                                    return;
                                }
                                Toast.makeText(requireContext(), "文献加载失败", Toast.LENGTH_SHORT).show();
                            });
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Opening requires a server file path; without one only a toast is shown.
     */
    private void openResolvedLiteratureBookshelfItem(BookshelfDisplayItem item, LNoteSecBean noteDetail) {
        if (noteDetail == null || noteDetail.fileSec == null || TextUtils.isEmpty(noteDetail.fileSec.getPath())) {
            Toast.makeText(requireContext(), "文献内容暂不可阅读", Toast.LENGTH_SHORT).show();
            return;
        }

        DbTasks.run(() -> {
            BookInfo localBookInfo = findAvailableLocalLiteratureBook(item, noteDetail);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                // A usable local copy is preferred over downloading. Its remote metadata is
                // refreshed before opening.
                if (localBookInfo != null) {
                    bindLiteratureLocalMetaIfNeeded(localBookInfo, item);
                    openArticleBook(localBookInfo, noteDetail);
                } else {
                    downloadAndOpenLiteratureBookshelfItem(item, noteDetail);
                }
            });
        });
    }

    /**
     * The lookup order is: the bookshelf's own record, then a database row for the expected
     * download path, then a non-empty file at that path, which is parsed and inserted. It queries
     * and may write the database, so callers run it through DbTasks.
     */
    private BookInfo findAvailableLocalLiteratureBook(BookshelfDisplayItem item, LNoteSecBean noteDetail) {
        if (item == null) {
            return null;
        }

        BookInfo localBookInfo = resolveAvailableLocalBookshelfBook(item);
        if (isLocalBookAvailable(localBookInfo)) {
            return localBookInfo;
        }

        // Without server file data, as in the error fallback, only the bookshelf record can match.
        String fileName = noteDetail == null || noteDetail.fileSec == null ? null : noteDetail.fileSec.getName();
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        // Fall back to a file already present in the book download folder.
        String expectedPath = requireContext().getFilesDir().getAbsolutePath()
                + Constants.BOOK_DOWNLOAD_PATH
                + File.separator
                + fileName;

        BookInfo pathMappedBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(expectedPath);
        if (isLocalBookAvailable(pathMappedBookInfo)) {
            return pathMappedBookInfo;
        }

        File localFile = new File(expectedPath);
        if (!localFile.exists() || localFile.length() <= 0) {
            return null;
        }

        BookInfo localFileBookInfo = BookUtils.getBookInfoFromFile(requireContext(), expectedPath);
        if (localFileBookInfo == null) {
            return null;
        }
        localFileBookInfo.setPath(expectedPath);
        localFileBookInfo.setUserId(SPUtils.getInstance().getString("userid", ""));
        bindLiteratureLocalMetaIfNeeded(localFileBookInfo, item);
        appDatabase.bookInfoDao().insert(localFileBookInfo);

        // The row is read back after insert so the caller gets the stored row instead of the
        // unsaved object.
        BookInfo persistedBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(expectedPath);
        if (isLocalBookAvailable(persistedBookInfo)) {
            return persistedBookInfo;
        }
        return null;
    }

    private void bindLiteratureLocalMetaIfNeeded(BookInfo bookInfo, BookshelfDisplayItem item) {
        if (bookInfo == null || item == null) {
            return;
        }
        bindLiteratureLocalMetaIfNeeded(bookInfo, item.getResKey(),
                resolveArticleNoteIdentity(item.getResKey(), item.getRemoteNoteId()),
                SPUtils.getInstance().getString("userid", ""));
    }

    private void bindLiteratureLocalMetaIfNeeded(BookInfo bookInfo, String remoteArticleKey,
                                                 String remoteArticleNoteId, String currentUserId) {
        if (bookInfo == null) {
            return;
        }
        // Empty inputs never clear an existing value; they only leave it unchanged.
        boolean needsUpdate = false;
        if (!TextUtils.isEmpty(remoteArticleKey)
                && !TextUtils.equals(bookInfo.getRemoteBookKey(), remoteArticleKey)) {
            bookInfo.setRemoteBookKey(remoteArticleKey);
            needsUpdate = true;
        }
        // The stored file hash is the note identity with a fixed prefix. For example, identity
        // "42" becomes "article_note_42".
        String remoteFileHash = TextUtils.isEmpty(remoteArticleNoteId) ? null : "article_note_" + remoteArticleNoteId;
        if (!TextUtils.isEmpty(remoteFileHash)
                && !TextUtils.equals(bookInfo.getRemoteFileHash(), remoteFileHash)) {
            bookInfo.setRemoteFileHash(remoteFileHash);
            needsUpdate = true;
        }
        if (!TextUtils.isEmpty(currentUserId)
                && !TextUtils.equals(bookInfo.getUserId(), currentUserId)) {
            bookInfo.setUserId(currentUserId);
            needsUpdate = true;
        }
        // Only rows that already have a database key are updated. Unsaved objects just receive the
        // fields in memory and are inserted by their caller.
        if (needsUpdate && bookInfo.getKey() > 0) {
            appDatabase.bookInfoDao().update(bookInfo);
        }
    }

    private void downloadAndOpenLiteratureBookshelfItem(BookshelfDisplayItem item, LNoteSecBean noteDetail) {
        if (!isAdded() || item == null || noteDetail == null || noteDetail.fileSec == null) {
            return;
        }
        // The token is keyed by remote note id, for example "note:42". While it is in the set, a
        // second tap on the same note only shows a toast, and every completion path below removes
        // it again.
        final String downloadToken = "note:" + item.getRemoteNoteId();
        if (downloadingRemoteBookKeys.contains(downloadToken)) {
            Toast.makeText(requireContext(), "该文献正在加载", Toast.LENGTH_SHORT).show();
            return;
        }

        String downloadUrl = buildRemoteDownloadUrl(noteDetail.fileSec.getPath());
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(requireContext(), "文献下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first non-empty key wins. The last choice, for example "note_42", is never empty, so
        // the target path always has a key.
        String articleKey = firstNonEmpty(item.getResKey(), item.getRemoteBookKey(), noteDetail.articleKey, "note_" + item.getRemoteNoteId());
        String targetPath = ArticleFileProtection.buildRawDownloadPath(requireContext(), articleKey, resolveArticleOriginalExt(noteDetail));
        // The target is split into folder and file name because the downloader takes them
        // separately.
        File parentFile = new File(new File(targetPath).getParent());
        showDownloadProgressDialog("正在打开《" + item.getTitle() + "》...");
        // The token is added only after the URL check and after the dialog is shown, so the early
        // returns above never leave a token that nothing would remove.
        downloadingRemoteBookKeys.add(downloadToken);
        DownloadUtil.get().downwebload(downloadUrl, parentFile.getAbsolutePath(), new File(targetPath).getName(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                Activity currentActivity = getActivity();
                // When the activity is gone, the downloaded file is left unencrypted and
                // unregistered; only the token is released.
                if (currentActivity == null) {
                    downloadingRemoteBookKeys.remove(downloadToken);
                    return;
                }
                Context appContext = currentActivity.getApplicationContext();
                // Encryption and database writes run on the shared AsyncTask pool, off the main
                // thread. The application context is captured so this work does not depend on the
                // fragment staying attached.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    File encryptedFile = ArticleFileProtection.encryptToStableFile(
                            appContext,
                            file,
                            articleKey,
                            resolveArticleOriginalExt(noteDetail)
                    );
                    BookInfo localBookInfo = null;
                    if (encryptedFile != null) {
                        localBookInfo = prepareEncryptedLiteratureLocalBook(appContext, item, noteDetail, encryptedFile);
                    }
                    final BookInfo preparedBookInfo = localBookInfo;
                    // The fragment may have detached during encryption, so the activity is fetched
                    // again here. When it is gone, the token is still released so a later attempt
                    // is not blocked.
                    Activity innerActivity = getActivity();
                    if (innerActivity == null) {
                        downloadingRemoteBookKeys.remove(downloadToken);
                        return;
                    }
                    innerActivity.runOnUiThread(() -> {
                        // The token is released and the dialog dismissed before the isAdded check,
                        // so both happen even when the view is gone but the activity is still
                        // alive.
                        downloadingRemoteBookKeys.remove(downloadToken);
                        dismissDownloadProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if (preparedBookInfo == null) {
                            Toast.makeText(innerActivity, "文献解析失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The shelf is refreshed before opening so the new local row is listed
                        // when the reader closes.
                        refreshLocalAndDisplay();
                        openArticleBook(preparedBookInfo, noteDetail);
                    });
                });
            }

            @Override
            public void onDownloading(int progress) {
                Activity currentActivity = getActivity();
                if (currentActivity == null) {
                    return;
                }
                // Progress callbacks are posted to the UI thread because they touch dialog views.
                currentActivity.runOnUiThread(() -> {
                    updateDownloadProgressDialog(progress);
                });
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Activity currentActivity = getActivity();
                if (currentActivity == null) {
                    downloadingRemoteBookKeys.remove(downloadToken);
                    return;
                }
                currentActivity.runOnUiThread(() -> {
                    downloadingRemoteBookKeys.remove(downloadToken);
                    dismissDownloadProgressDialog();
                    Toast.makeText(requireContext(), "打开文献失败", Toast.LENGTH_SHORT).show();
                    Log.e("HomeFragment", "downloadAndOpenLiteratureBookshelfItem failed: " + targetPath, e);
                });
            }
        });
    }

    /**
     * The server suffix wins, then the file name's last extension. For example, "paper.v2.pdf"
     * gives ".pdf". A name with no dot or a trailing dot, such as "paper.", gives ".epub".
     */
    private String resolveArticleOriginalExt(LNoteSecBean noteDetail) {
        if (noteDetail != null && noteDetail.fileSec != null && !TextUtils.isEmpty(noteDetail.fileSec.getSuffix())) {
            return noteDetail.fileSec.getSuffix();
        }
        String fileName = noteDetail == null || noteDetail.fileSec == null ? null : noteDetail.fileSec.getName();
        if (!TextUtils.isEmpty(fileName)) {
            int idx = fileName.lastIndexOf('.');
            if (idx >= 0 && idx < fileName.length() - 1) {
                return fileName.substring(idx);
            }
        }
        return ".epub";
    }

    /**
     * One dialog is created lazily and reused for every download. Each call resets the text to the
     * new title at 0%.
     */
    private void showDownloadProgressDialog(String message) {
        downloadProgressMessage = TextUtils.isEmpty(message) ? "" : message;
        if (downloadProgressDialog == null) {
            View dialogView = getLayoutInflater().inflate(cn.calsavia.android.R.layout.dialog_download_progress, null);
            downloadProgressDialog = new AlertDialog.Builder(requireActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
        }
        if (downloadProgressDialog.getWindow() != null) {
            downloadProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        View textView = downloadProgressDialog.findViewById(cn.calsavia.android.R.id.progress_text);
        if (textView != null && textView instanceof TextView) {
            ((TextView) textView).setText(downloadProgressMessage + " 0%");
        }
        // Showing is skipped when the fragment is detached, which avoids showing a dialog over a
        // finished host.
        if (!downloadProgressDialog.isShowing() && isAdded()) {
            downloadProgressDialog.show();
        }
    }

    private void updateDownloadProgressDialog(int progress) {
        if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
            return;
        }
        View progressView = downloadProgressDialog.findViewById(cn.calsavia.android.R.id.progress_circle);
        View textView = downloadProgressDialog.findViewById(cn.calsavia.android.R.id.progress_text);
        // Progress is clamped to 0..100, so 130 shows as 100 and -5 as 0.
        int safeProgress = Math.max(0, Math.min(100, progress));
        if (progressView != null && progressView instanceof ProgressBar) {
            ((ProgressBar) progressView).setProgress(safeProgress);
        }
        if (textView != null && textView instanceof TextView) {
            ((TextView) textView).setText(downloadProgressMessage + " " + safeProgress + "%");
        }
    }

    private void dismissDownloadProgressDialog() {
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
    }

    private BookInfo prepareLiteratureLocalBook(Context context, BookshelfDisplayItem item, LNoteSecBean noteDetail, File downloadedFile) {
        if (context == null || item == null || noteDetail == null || noteDetail.fileSec == null || downloadedFile == null || !downloadedFile.exists()) {
            return null;
        }
        String actualPath = ensureReadableBookPath(context, downloadedFile.getAbsolutePath(), firstNonEmpty(noteDetail.fileSec.getName(), item.getTitle()));
        if (TextUtils.isEmpty(actualPath)) {
            Log.e("HomeFragment", "prepareLiteratureLocalBook unreadable file: " + downloadedFile.getAbsolutePath() + ", size=" + downloadedFile.length());
            return null;
        }

        BookInfo bookInfo = BookUtils.getBookInfoFromFile(context, actualPath);
        if (bookInfo == null) {
            return null;
        }
        bookInfo.setPath(actualPath);
        bookInfo.setUserId(SPUtils.getInstance().getString("userid", ""));
        if (TextUtils.isEmpty(bookInfo.getTitle())) {
            bookInfo.setTitle(firstNonEmpty(noteDetail.title, item.getTitle(), downloadedFile.getName()));
        }
        bindLiteratureLocalMetaIfNeeded(bookInfo, item);
        if (!TextUtils.isEmpty(item.getResKey())) {
            BookshelfSyncState.addRemoteDownloadKeys(SPUtils.getInstance().getString("userid", ""), Collections.singleton(item.getResKey()));
        }

        BookInfo existingBookInfo = resolveAvailableLocalBookshelfBook(item);
        if (existingBookInfo == null) {
            existingBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(actualPath);
        }

        if (existingBookInfo != null) {
            bookInfo.setKey(existingBookInfo.getKey());
            bookInfo.setId(existingBookInfo.getId());
            appDatabase.bookInfoDao().update(bookInfo);
        } else {
            appDatabase.bookInfoDao().insert(bookInfo);
        }

        BookInfo localBookInfo = TextUtils.isEmpty(item.getResKey())
                ? null
                : appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(item.getResKey());
        if (localBookInfo == null) {
            localBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(actualPath);
        }
        return localBookInfo;
    }

    /**
     * The record is built directly from the encrypted file's path and the server metadata rather
     * than parsed from the file's content.
     */
    private BookInfo prepareEncryptedLiteratureLocalBook(Context context, BookshelfDisplayItem item, LNoteSecBean noteDetail, File encryptedFile) {
        if (context == null || item == null || noteDetail == null || encryptedFile == null || !encryptedFile.exists() || encryptedFile.length() <= 0) {
            return null;
        }

        BookInfo bookInfo = new BookInfo();
        bookInfo.setPath(encryptedFile.getAbsolutePath());
        bookInfo.setUserId(SPUtils.getInstance().getString("userid", ""));
        bookInfo.setTitle(firstNonEmpty(noteDetail.title, item.getTitle(), encryptedFile.getName()));
        bindLiteratureLocalMetaIfNeeded(bookInfo, item);
        // Records the resource key as downloaded for the current user in the bookshelf sync state.
        if (!TextUtils.isEmpty(item.getResKey())) {
            BookshelfSyncState.addRemoteDownloadKeys(SPUtils.getInstance().getString("userid", ""), Collections.singleton(item.getResKey()));
        }

        // The bookshelf record is matched first, then a row at the same path. Reusing its key and
        // id makes this an overwrite instead of a second row for the same article.
        BookInfo existingBookInfo = resolveAvailableLocalBookshelfBook(item);
        if (existingBookInfo == null) {
            existingBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(encryptedFile.getAbsolutePath());
        }

        if (existingBookInfo != null) {
            bookInfo.setKey(existingBookInfo.getKey());
            bookInfo.setId(existingBookInfo.getId());
            appDatabase.bookInfoDao().update(bookInfo);
        } else {
            appDatabase.bookInfoDao().insert(bookInfo);
        }

        // The row is read back by resource key, falling back to path, so the returned object
        // carries the database key.
        BookInfo localBookInfo = TextUtils.isEmpty(item.getResKey())
                ? null
                : appDatabase.bookInfoDao().getBookInfoByRemoteBookKey(item.getResKey());
        if (localBookInfo == null) {
            localBookInfo = appDatabase.bookInfoDao().getBookInfoByPath(encryptedFile.getAbsolutePath());
        }
        return localBookInfo;
    }

    /**
     * Converts a fetched note into the section shape so both lookups share one open path. It
     * returns null when the note has no file path, which triggers the section endpoint fallback.
     */
    private LNoteSecBean buildLiteratureNoteDetail(BookshelfDisplayItem item, Note remoteNote) {
        if (remoteNote == null || remoteNote.getFileSec() == null || TextUtils.isEmpty(remoteNote.getFileSec().getPath())) {
            return null;
        }
        LNoteSecBean noteDetail = new LNoteSecBean();
        noteDetail.id = remoteNote.getId();
        noteDetail.user = remoteNote.getUser();
        noteDetail.pictures = remoteNote.getPictures();
        noteDetail.fileSec = remoteNote.getFileSec();
        noteDetail.title = firstNonEmpty(remoteNote.getTitle(), item == null ? null : item.getTitle());
        // The article key comes only from the bookshelf item and may be null here. Later key
        // choice falls back further.
        noteDetail.articleKey = firstNonEmpty(item == null ? null : item.getResKey(), item == null ? null : item.getRemoteBookKey());
        return noteDetail;
    }

}
