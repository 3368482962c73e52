package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookSyncDataBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.FileHashUtils;
import cn.calsavia.android.util.SPUtils;
import com.google.gson.JsonElement;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private Activity activity;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These flags are volatile because worker threads read and write them as well as the main
     * thread.
     */
    private volatile boolean remoteBookshelfLoaded;
    private volatile boolean remoteBookListLoaded;
    private volatile boolean remoteBookshelfReady;
    private volatile boolean remoteBookListReady;
    private volatile boolean cloudSyncInProgress;
    private volatile boolean batchUploadInProgress;
    private AlertDialog batchUploadDialog;
    /**
     * Only the batch worker thread changes these counters during a run.
     */
    private int batchUploadDone;
    private int batchUploadFailed;
    int i = 0;

    /**
     * Holds one sync request and its bookkeeping. Each changes string defaults to empty add,
     * update and delete arrays.
     */
    private static class SyncPayload {
        boolean pullOnly;
        String bookLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        String bookshelfLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        boolean hasBookLocalChanges;
        boolean hasBookshelfLocalChanges;
        boolean hasBookshelfSyncChanges;
        boolean localDataChanged;
        Set<String> sentDeletedBookKeys = new HashSet<>();
        Set<String> bookClaimKeys = new HashSet<>();
        Set<Integer> requestedLocalKeys = new HashSet<>();
        Set<Integer> pendingSyncBookIds = new HashSet<>();
        List<AddBookToBookshelfRequest> addBookToBookshelfRequests = new ArrayList<>();
    }

    // Returns -1 when no valid progress is stored for the article.
    private double getLocalArticleProgress(String currentUserId, String articleKey) {
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(articleKey)) {
            return -1D;
        }
        // For example, user "u1" and article "a9" use the key local_article_progress_u1_a9.
        String stored = SPUtils.getInstance()
                .getString("local_article_progress_" + currentUserId + "_" + articleKey, "");
        if (TextUtils.isEmpty(stored)) {
            return -1D;
        }
        try {
            // A stored value that is not a number is treated as no progress.
            return Double.parseDouble(stored);
        } catch (NumberFormatException e) {
            return -1D;
        }
    }

    // Returns -1 when no valid progress is stored for the local book.
    private double resolveLocalShelfProgress(String currentUserId, int localBookKey) {
        // A key of zero or below is treated as no book.
        if (TextUtils.isEmpty(currentUserId) || localBookKey <= 0) {
            return -1D;
        }
        String stored = SPUtils.getInstance()
                .getString("local_shelf_progress_" + currentUserId + "_" + localBookKey, "");
        if (TextUtils.isEmpty(stored)) {
            return -1D;
        }
        try {
            // The value is stored as JSON. A missing "progress" field also yields -1.
            return new JSONObject(stored).optDouble("progress", -1D);
        } catch (Exception e) {
            return -1D;
        }
    }

    private void requestRemoteBookshelf() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        // When logged out, the shelf counts as loaded but not ready. The display then shows local
        // books only and sync never starts.
        if (TextUtils.isEmpty(currentUserId)) {
            remoteBookshelfLoaded = true;
            remoteBookshelfReady = false;
            remoteBookshelfList.clear();
            rebuildDisplayBookshelf();
            return;
        }
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
            .create(Api.class)
            .getBookshelfList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<DataBean<List<BookshelfItemBean>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(DataBean<List<BookshelfItemBean>> result) {
                    // Code 0 means success. The list is then replaced, and null data is treated as
                    // an empty shelf.
                    if (result.code == 0) {
                        remoteBookshelfList.clear();
                        remoteBookshelfReady = true;
                        if (result.getData() != null) {
                            remoteBookshelfList.addAll(result.getData());
                        }
                        persistRemoteBookshelfCache(currentUserId);
                        clearRecoveredBookshelfSuppressions(currentUserId, remoteBookshelfList);
                        // Recovery is considered only when the shelf comes back empty. The method
                        // also requires the book list to be empty.
                        if (result.getData() == null || result.getData().isEmpty()) {
                            requeueSyncedBooksForCloudRecovery(currentUserId);
                        }
                    } else {
                        // On failure, the previous list contents stay but the shelf is marked not
                        // ready, which blocks cloud sync.
                        remoteBookshelfReady = false;
                        Log.w("HomeFragment", "requestRemoteBookshelf: " + result.msg);
                    }
                    remoteBookshelfLoaded = true;
                    rebuildDisplayBookshelf();
                    maybeStartCloudSync();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("HomeFragment", "requestRemoteBookshelf failed", e);
                    remoteBookshelfLoaded = true;
                    remoteBookshelfReady = false;
                    rebuildDisplayBookshelf();
                    maybeStartCloudSync();
                }

                @Override
                public void onComplete() {
                }
            });
    }

    private void requestRemoteBookList() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        // Same logged-out handling as for the bookshelf.
        if (TextUtils.isEmpty(currentUserId)) {
            remoteBookListLoaded = true;
            remoteBookListReady = false;
            remoteBookList.clear();
            rebuildDisplayBookshelf();
            return;
        }
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
            .create(Api.class)
            .getBookList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<DataBean<List<BookListItemBean>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(DataBean<List<BookListItemBean>> result) {
                    if (result.code == 0) {
                        remoteBookList.clear();
                        remoteBookListReady = true;
                        if (result.getData() != null) {
                            remoteBookList.addAll(result.getData());
                        }
                        persistRemoteBookListCache(currentUserId);
                        removeDeletedRemoteLocalBooks(currentUserId);
                    } else {
                        remoteBookListReady = false;
                        Log.w("HomeFragment", "requestRemoteBookList: " + result.msg);
                    }
                    remoteBookListLoaded = true;
                    rebuildDisplayBookshelf();
                    // This is called after every response. The method itself checks that both
                    // lists are ready and empty.
                    requeueSyncedBooksForCloudRecovery(currentUserId);
                    maybeStartCloudSync();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("HomeFragment", "requestRemoteBookList failed", e);
                    remoteBookListLoaded = true;
                    remoteBookListReady = false;
                    rebuildDisplayBookshelf();
                    maybeStartCloudSync();
                }

                @Override
                public void onComplete() {
                }
            });
    }

    /**
     * Treats a successful fetch that returns both an empty bookshelf and an empty book list as
     * lost cloud data. It then re-marks local books that were already synced as pending, so they
     * get uploaded again. Both response callbacks call it, because either one may finish last.
     */
    private void requeueSyncedBooksForCloudRecovery(String currentUserId) {
        if (TextUtils.isEmpty(currentUserId) || !remoteBookshelfReady || !remoteBookListReady) {
            return;
        }
        if (!remoteBookshelfList.isEmpty() || !remoteBookList.isEmpty()) {
            return;
        }
        Set<String> suppressedKeys = getSuppressedBookshelfAddKeys(currentUserId);
        Set<String> pendingDeletedKeys = getPendingDeletedBookKeys(currentUserId);
        DbTasks.run(() -> {
            if (!isAdded()) {
                return;
            }
            Set<Integer> localBookKeys = new HashSet<>();
            for (BookInfo bookInfo : appDatabase.bookInfoDao().getBookInfosByScope(BookScope.normalize(currentUserId))) {
                if (bookInfo == null || isBuiltinGuideBook(bookInfo) || isLocalArticleBook(bookInfo)) {
                    continue;
                }
                // Only books in sync state 1 that have a remote key qualify. A book reset to state
                // 0 by prepareBookInfoForSync is skipped here.
                if (bookInfo.getSyncState() != 1 || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                // A book with an empty user id still qualifies. Only a book owned by a different
                // user is skipped.
                if (!TextUtils.isEmpty(bookInfo.getUserId()) && !TextUtils.equals(currentUserId, bookInfo.getUserId())) {
                    continue;
                }
                String path = bookInfo.getPath();
                // A book whose file is gone cannot be uploaded again, so it is not requeued.
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                // Books the user removed from the shelf, or deleted while the delete is still
                // pending, must not come back through recovery.
                if (suppressedKeys.contains(bookInfo.getRemoteBookKey()) || pendingDeletedKeys.contains(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                localBookKeys.add(bookInfo.getKey());
            }
            if (localBookKeys.isEmpty()) {
                return;
            }
            BookshelfSyncState.addPendingSyncIds(currentUserId, localBookKeys);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    Log.i("HomeFragment", "cloud shelf data lost, requeue " + localBookKeys.size() + " synced books for recovery");
                    // If a sync is already running, this returns early. The requeued ids stay
                    // pending for the next trigger.
                    maybeStartCloudSync();
                });
            }
        });
    }

    private void prepareBookInfoForSync(BookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        bookInfo.setSyncState(0);
    }

    private void maybeStartCloudSync() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        if (cloudSyncInProgress) {
            return;
        }
        // Cloud sync needs both remote lists fetched and both fetched successfully. Each response
        // callback calls this method, so only the second response to arrive can start a sync. A
        // failed or logged-out fetch blocks the sync until both lists are fetched again.
        if (!remoteBookshelfLoaded || !remoteBookListLoaded || !remoteBookshelfReady || !remoteBookListReady) {
            return;
        }
        Set<Integer> pendingSyncBookIds = BookshelfSyncState.getPendingSyncIds(currentUserId);
        if (pendingSyncBookIds.isEmpty()) {
            startPullOnlyCloudSync(currentUserId);
            return;
        }
        startBatchUploadWithProgress(currentUserId, pendingSyncBookIds);
    }

    private void startPullOnlyCloudSync(String currentUserId) {
        // The flag is set before the thread starts, so a second call returns early at the
        // in-progress check. Every early exit below must clear it again.
        cloudSyncInProgress = true;
        new Thread(() -> {
            try {
                SyncPayload payload = buildPullOnlyPayload(currentUserId);
                Activity activity = getActivity();
                if (activity == null) {
                    cloudSyncInProgress = false;
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        cloudSyncInProgress = false;
                        return;
                    }
                    if (payload.localDataChanged) {
                        refreshLocalAndDisplay();
                    }
                    executeBookSync(currentUserId, payload);
                });
            } catch (Throwable t) {
                Log.e("HomeFragment", "maybeStartCloudSync failed", t);
                cloudSyncInProgress = false;
            }
        }).start();
    }

    private void startBatchUploadWithProgress(String currentUserId, Set<Integer> requestedLocalKeys) {
        if (batchUploadInProgress) {
            return;
        }
        if (requestedLocalKeys == null || requestedLocalKeys.isEmpty()) {
            return;
        }
        // With no network, only a toast is shown. The pending ids are left untouched, so a later
        // trigger resumes them.
        if (!isNetworkAvailable()) {
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        Toast.makeText(requireContext(), "\u5f53\u524d\u65e0\u7f51\u7edc\uff0c\u5df2\u52a0\u5165\u5f85\u540c\u6b65\uff0c\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u7ee7\u7eed", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        List<Integer> uploadKeys = new ArrayList<>();
        for (Integer hint : requestedLocalKeys) {
            // Keys that are null or not positive are ignored.
            if (hint == null || hint <= 0) {
                continue;
            }
            BookInfo bookInfo = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(hint));
            if (isManualSyncCandidate(bookInfo, currentUserId)) {
                uploadKeys.add(hint);
            }
        }
        if (uploadKeys.isEmpty()) {
            return;
        }
        // The counters are reset and both flags set before the dialog is shown, so the pull-only
        // path cannot start alongside the batch.
        batchUploadDone = 0;
        batchUploadFailed = 0;
        batchUploadInProgress = true;
        cloudSyncInProgress = true;
        showBatchUploadDialog(uploadKeys.size());
        // If the activity is gone, both flags are cleared so later syncs are not blocked.
        if (getActivity() == null) {
            batchUploadInProgress = false;
            cloudSyncInProgress = false;
            return;
        }
        new Thread(() -> {
            boolean stoppedByNetwork = false;
            // batchUploadInProgress is checked on every iteration, so clearing it stops the batch
            // after the current book.
            for (int i = 0; i < uploadKeys.size() && batchUploadInProgress; i++) {
                // Connectivity is checked before each book. Books not reached stay pending.
                if (!isNetworkAvailable()) {
                    stoppedByNetwork = true;
                    break;
                }
                Integer localKey = uploadKeys.get(i);
                final int bookIndex = i + 1;
                final int batchTotal = uploadKeys.size();
                boolean uploaded = false;
                boolean hasRemoteBookKeyBeforeSync = false;
                try {
                    // The book is re-read because it may have changed since the key was filtered.
                    // A book that no longer qualifies counts as failed.
                    BookInfo bookInfo = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(localKey));
                    if (!isManualSyncCandidate(bookInfo, currentUserId)) {
                        batchUploadFailed++;
                        continue;
                    }
                    String bookLabel = bookInfo.getTitle();
                    updateBatchUploadBook(bookIndex, batchTotal, bookLabel, 0D);
                    String fileHash = bookInfo.getRemoteFileHash();
                    File localFile = new File(bookInfo.getPath());
                    // The stored hash is reused when present. Otherwise the MD5 of the local file
                    // is computed.
                    if (TextUtils.isEmpty(fileHash)) {
                        fileHash = FileHashUtils.md5(localFile);
                    }
                    // Looks the hash up in the cached remote list first. On a miss, the list is
                    // refreshed once and the lookup retried, which finds a copy uploaded since the
                    // last fetch without uploading it again.
                    BookListItemBean remoteBook = findRemoteBookByHash(fileHash);
                    if (remoteBook == null && !TextUtils.isEmpty(fileHash) && refreshRemoteBookListBlocking()) {
                        remoteBook = findRemoteBookByHash(fileHash);
                    }
                    // Records whether the remote key existed before this attempt. On failure,
                    // rollback then drops only a key assigned during this attempt.
                    hasRemoteBookKeyBeforeSync = !TextUtils.isEmpty(bookInfo.getRemoteBookKey());
                    boolean localChanged = false;
                    if (remoteBook != null && bindRemoteBookToLocal(bookInfo, remoteBook, currentUserId)) {
                        localChanged = true;
                    }
                    if (TextUtils.isEmpty(bookInfo.getRemoteBookKey()) && assignRemoteBookKeyIfNeeded(bookInfo)) {
                        localChanged = true;
                    }
                    if (!TextUtils.isEmpty(fileHash) && !TextUtils.equals(fileHash, bookInfo.getRemoteFileHash())) {
                        bookInfo.setRemoteFileHash(fileHash);
                        localChanged = true;
                    }
                    // All local changes from binding, key assignment and hash go into a single
                    // update.
                    if (localChanged) {
                        appDatabase.bookInfoDao().update(bookInfo);
                    }
                    // The remote file counts as present only with a file path and sync_status 2.
                    // Anything else goes through the upload step.
                    boolean hasRemoteBook = remoteBook != null
                            && !TextUtils.isEmpty(remoteBook.getFile_path())
                            && remoteBook.getSync_status() == 2;
                    if (!hasRemoteBook) {
                        String uploadPath = uploadBookFileIfNeeded(
                                bookInfo.getRemoteBookKey(),
                                localFile,
                                fileHash,
                                remoteBook,
                                progress -> updateBatchUploadBook(bookIndex, batchTotal, bookLabel, progress)
                        );
                        // A null path means the upload failed. The throw sends the book to the
                        // generic catch, which counts it as failed.
                        if (uploadPath == null) {
                            throw new IllegalStateException("upload failed: " + bookLabel);
                        }
                    }
                    // The payload covers only this one book. The request blocks, which is fine on
                    // this worker thread.
                    SyncPayload payload = buildSyncPayload(currentUserId, Collections.singleton(localKey));
                    DataBean<JsonElement> response = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                        .create(Api.class)
                        .syncBooks(getSyncDeviceId(), getBookSyncTime(currentUserId), payload.bookLocalChanges)
                        .blockingFirst();
                    if (response == null || response.code != 0) {
                        if (response != null) {
                            Log.w("HomeFragment", "batch syncBooks: " + response.msg + ", book=" + bookLabel);
                        }
                        throw new IllegalStateException("book sync rejected: " + bookLabel);
                    } else {
                        BookSyncDataBean syncData = parseBookSyncData(response.getData());
                        // Only a positive sync time replaces the saved one. A zero or missing
                        // value keeps the previous one.
                        if (syncData != null && syncData.getSync_time() > 0L) {
                            saveBookSyncTime(currentUserId, syncData.getSync_time());
                        }
                        // The steps run in this order so the pending id is removed and the book
                        // marked synced only after the sync and the shelf add have both succeeded.
                        // Any throw before this point leaves the id pending for a later run.
                        if (!payload.addBookToBookshelfRequests.isEmpty()
                            && !executeAddBookToBookshelfRequests(currentUserId, payload.addBookToBookshelfRequests)) {
                            throw new IllegalStateException("add to bookshelf failed: " + bookLabel);
                        } else {
                            reconcileLocalBookKeysAfterBookshelfAdd(currentUserId, Collections.singleton(localKey));
                            BookshelfSyncState.removePendingSyncIds(currentUserId, Collections.singleton(localKey));
                            markBooksSynced(currentUserId, Collections.singleton(localKey));
                            uploaded = true;
                        }
                    }
                } catch (IOException | UncheckedIOException e) {
                    Log.e("HomeFragment", "batch upload network interrupted", e);
                    stoppedByNetwork = true;
                    break;
                } catch (Throwable t) {
                    Log.e("HomeFragment", "batch upload book failed: key=" + localKey, t);
                    batchUploadFailed++;
                    if (isNetworkError(t) || !isNetworkAvailable()) {
                        stoppedByNetwork = true;
                        break;
                    }
                    rollbackTransientRemoteBookKeyIfNeeded(currentUserId, localKey, hasRemoteBookKeyBeforeSync);
                }
                if (uploaded) {
                    batchUploadDone++;
                }
                updateBatchUploadBookDone(bookIndex, batchTotal, uploaded);
            }
            // The summary shows the success count and adds the failure count only when it is above
            // zero.
            final String finishMessage = stoppedByNetwork
                    ? "\u7f51\u7edc\u4e2d\u65ad\uff0c\u5df2\u6682\u505c\uff1b\u8054\u7f51\u540e\u4f1a\u81ea\u52a8\u7ee7\u7eed"
                    : ("\u540c\u6b65\u5b8c\u6210\uff1a\u6210\u529f " + batchUploadDone + " \u672c"
                    + (batchUploadFailed > 0 ? "\uff0c\u5931\u8d25 " + batchUploadFailed + " \u672c" : ""));
            final boolean pausedByNetwork = stoppedByNetwork;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    batchUploadInProgress = false;
                    cloudSyncInProgress = false;
                    dismissBatchUploadDialog(finishMessage);
                    // Both lists are fetched again only when the batch was not paused by the
                    // network. Their callbacks call maybeStartCloudSync, which picks up any ids
                    // still pending.
                    if (!pausedByNetwork) {
                        requestRemoteBookshelf();
                        requestRemoteBookList();
                    }
                });
            } else {
                // Without an activity the flags are cleared on this thread. Otherwise no later
                // sync could start.
                batchUploadInProgress = false;
                cloudSyncInProgress = false;
            }
        }).start();
    }

    private void showBatchUploadDialog(int total) {
        if (getActivity() == null || !isAdded()) return;
        // This is checked here and again inside the posted task. Two calls made before the post
        // runs could otherwise create two dialogs.
        if (batchUploadDialog != null && batchUploadDialog.isShowing()) return;
        mainHandler.post(() -> {
            if (!isAdded()) return;
            if (batchUploadDialog != null && batchUploadDialog.isShowing()) return;
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(cn.calsavia.android.R.layout.dialog_download_progress, null);
            batchUploadDialog = new AlertDialog.Builder(requireActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            if (batchUploadDialog.getWindow() != null) {
                batchUploadDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
            }
            TextView progressText = dialogView.findViewById(cn.calsavia.android.R.id.progress_text);
            if (progressText != null) {
                // The text starts at 0 of total.
                progressText.setText("正在同步 0/" + total + " 本");
            }
            batchUploadDialog.show();
        });
    }

    /**
     * Progress is rounded for both the text and the bar, for example 42.6 shows as 43%. The update
     * is skipped when no dialog is showing.
     */
    private void updateBatchUploadBook(int index, int total, String bookName, double progress) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (batchUploadDialog == null || !batchUploadDialog.isShowing()) return;
            View root = batchUploadDialog.findViewById(cn.calsavia.android.R.id.progress_text);
            TextView progressText = root instanceof TextView ? (TextView) root : null;
            ProgressBar progressBar = batchUploadDialog.findViewById(cn.calsavia.android.R.id.progress_circle);
            if (progressText != null) {
                String name = TextUtils.isEmpty(bookName) ? "" : "《" + bookName + "》";
                progressText.setText("正在同步 " + index + "/" + total + "：" + name + "\n" + Math.round(progress) + "%");
            }
            if (progressBar != null) {
                progressBar.setProgress((int) Math.round(progress));
            }
        });
    }

}
