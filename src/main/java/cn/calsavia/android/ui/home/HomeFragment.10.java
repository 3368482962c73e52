package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.PendingReadReportRetryManager;
import cn.calsavia.android.PendingRemoteDeleteManager;
import cn.calsavia.android.bean.BookDeletedItemBean;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookSyncDataBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Keeps the local book table and the cached remote bookshelf and book list in step: remote-flagged
 * deletions, user-initiated deletions (online or queued for later), and queueing of local books
 * for cloud sync.
 */
public class HomeFragment extends Fragment {
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private Activity activity;

    private final List<BookInfo> localBookInfoList = new ArrayList<>();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    /**
     * Synchronized because both the main thread and DbTasks background work add and remove keys.
     */
    private final java.util.Set<Integer> syncingLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    private final java.util.Set<Integer> awaitingRemoteBindLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Volatile because it is read from DbTasks work. Until the remote book list has loaded,
     * removeDeletedRemoteLocalBooks does nothing.
     */
    private volatile boolean remoteBookListReady = false;
    int i = 0;

    /**
     * Deletes local rows whose remote book has is_delete == 1. Article books and books owned by a
     * different user are skipped. Rows with an empty userId are treated as belonging to the
     * current user.
     */
    private void removeDeletedRemoteLocalBooks(String userId) {
        if (TextUtils.isEmpty(userId) || !remoteBookListReady) {
            return;
        }
        // The lookup maps are built on the calling thread from a copy of remoteBookList, so the
        // background task never iterates the shared list. If a key or hash repeats, the later item
        // wins.
        Map<String, BookListItemBean> remoteByBookKey = new HashMap<>();
        Map<String, BookListItemBean> remoteByFileHash = new HashMap<>();
        for (BookListItemBean item : new ArrayList<>(remoteBookList)) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.getBook_key())) {
                remoteByBookKey.put(item.getBook_key(), item);
            }
            if (!TextUtils.isEmpty(item.getFile_hash())) {
                remoteByFileHash.put(item.getFile_hash(), item);
            }
        }
        DbTasks.run(() -> {
            boolean changed = false;
            for (BookInfo localBookInfo : new ArrayList<>(appDatabase.bookInfoDao().getAllBookInfo())) {
                if (localBookInfo == null || isLocalArticleBook(localBookInfo)) {
                    continue;
                }
                if (!TextUtils.isEmpty(localBookInfo.getUserId())
                        && !TextUtils.equals(userId, localBookInfo.getUserId())) {
                    continue;
                }
                BookListItemBean remoteBook = !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                        ? remoteByBookKey.get(localBookInfo.getRemoteBookKey()) : null;
                // The file-hash fallback applies only to books that already carry a remote book
                // key. A never-bound local book can therefore never match a deleted remote book by
                // hash alone.
                if (remoteBook == null && !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                        && !TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
                    remoteBook = remoteByFileHash.get(localBookInfo.getRemoteFileHash());
                }
                if (remoteBook == null || remoteBook.getIs_delete() != 1) {
                    continue;
                }
                // Clear both in-flight markers so the deleted key is not left marked as syncing or
                // waiting for a remote bind.
                syncingLocalBookKeys.remove(localBookInfo.getKey());
                awaitingRemoteBindLocalBookKeys.remove(localBookInfo.getKey());
                appDatabase.bookInfoDao().deleteBookInfo(localBookInfo);
                // Article books were skipped above, so in practice only files that
                // ArticleFileProtection reports as encrypted are removed with the row. Other book
                // files stay on disk.
                if (!TextUtils.isEmpty(localBookInfo.getPath())
                        && (isLocalArticleBook(localBookInfo) || ArticleFileProtection.isEncryptedFile(localBookInfo.getPath()))) {
                    ArticleFileProtection.deleteArticleFile(requireContext(), localBookInfo.getPath());
                }
                changed = true;
            }
            if (changed) {
                refreshLocalAndDisplay();
            }
        });
    }

    /**
     * Applies the server's delete_data list. Entries with neither a book_key nor a file_hash are
     * ignored. No local paths are passed, so matching uses only keys and hashes. Afterwards the
     * list is refreshed and the bookshelf is re-requested.
     */
    private void applyServerBookDeletes(String userId, BookSyncDataBean data) {
        if (data == null || data.getDelete_data() == null || data.getDelete_data().isEmpty()) {
            return;
        }
        java.util.Set<String> deletedBookKeys = new HashSet<>();
        java.util.Set<String> deletedFileHashes = new HashSet<>();
        for (BookDeletedItemBean item : data.getDelete_data()) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.getBook_key())) {
                deletedBookKeys.add(item.getBook_key());
            }
            if (!TextUtils.isEmpty(item.getFile_hash())) {
                deletedFileHashes.add(item.getFile_hash());
            }
        }
        if (deletedBookKeys.isEmpty() && deletedFileHashes.isEmpty()) {
            return;
        }
        Log.i("HomeFragment", "applyServerBookDeletes: keys=" + deletedBookKeys + ", hashes=" + deletedFileHashes);
        deleteLocalBooksByRemoteKeys(deletedBookKeys, deletedFileHashes, new HashSet<>(), () -> {
            refreshLocalAndDisplay();
            requestRemoteBookshelf();
        });
    }

    /**
     * Without a remote book key or a logged-in user, only the local copy is deleted. A server
     * error code deletes nothing. A network failure still deletes locally and queues the remote
     * delete.
     */
    private void deleteLocalBook(BookInfo book) {
        if (book == null) {
            Toast.makeText(requireContext(), "本地书籍不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        String bookKey = book.getRemoteBookKey();
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(bookKey) || TextUtils.isEmpty(userId)) {
            deleteLocalBookOnly(book);
            return;
        }
        HttpFactory.getInstance()
                .create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .deleteBookFromBookshelf(bookKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<cn.calsavia.android.core.http.call.DataBean<Object>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(cn.calsavia.android.core.http.call.DataBean<Object> dataBean) {
                        if (dataBean.code == 0) {
                            // The bookshelf key is looked up from the cached list before
                            // requestRemoteBookshelf is issued below.
                            enqueuePendingDeletedBook(userId, bookKey, findRemoteBookshelfKeyByBookKey(bookKey));
                            deleteLocalBookOnly(book, true);
                            requestRemoteBookshelf();
                            requestRemoteBookList();
                        } else {
                            Toast.makeText(requireContext(), dataBean.msg, Toast.LENGTH_SHORT).show();
                            Log.w("HomeFragment", "deleteBookFromBookshelf: " + dataBean.msg + ", bookKey=" + bookKey);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A request failure is handled like an offline delete: the delete is
                        // queued for retry and the local copy is removed anyway.
                        Log.e("HomeFragment", "deleteBookFromBookshelf failed: " + bookKey, e);
                        enqueuePendingDeletedBook(userId, bookKey, findRemoteBookshelfKeyByBookKey(bookKey));
                        deleteLocalBookOnly(book, true);
                        Toast.makeText(requireContext(), "当前已离线删除，稍后会自动同步", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * A book qualifies only if its key is positive, it is not the built-in guide or an article,
     * its file exists on disk, its remote book is not marked deleted, and it has no owner or is
     * owned by userId. A null book yields false.
     */
    private boolean isManualSyncCandidate(BookInfo bookInfo, String userId) {
        return bookInfo != null && bookInfo.getKey() > 0
                && !isBuiltinGuideBook(bookInfo)
                && !TextUtils.isEmpty(bookInfo.getPath())
                && new java.io.File(bookInfo.getPath()).exists()
                && !isLocalArticleBook(bookInfo)
                && !isRemoteBookMarkedDeleted(bookInfo)
                && (TextUtils.isEmpty(bookInfo.getUserId())
                || TextUtils.equals(userId, bookInfo.getUserId()));
    }

    /**
     * Queues only unbound books (empty remote key) that are not already synced (syncState 1). This
     * only records the ids and refreshes; it does not start the upload.
     */
    private void queueAllLocalBooksForSync() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.Set<Integer> pendingLocalBookKeys = new HashSet<>();
        for (BookInfo book : new ArrayList<>(localBookInfoList)) {
            if (isManualSyncCandidate(book, userId)
                    && TextUtils.isEmpty(book.getRemoteBookKey())
                    && book.getSyncState() != 1) {
                pendingLocalBookKeys.add(book.getKey());
            }
        }
        // If ids are already pending from an earlier request, it returns quietly instead of
        // reporting that there is nothing to sync.
        if (pendingLocalBookKeys.isEmpty()) {
            if (BookshelfSyncState.getPendingSyncIds(userId).isEmpty()) {
                Toast.makeText(requireContext(), "没有可同步的本地书", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        BookshelfSyncState.addPendingSyncIds(userId, pendingLocalBookKeys);
        refreshLocalAndDisplay();
    }

    /**
     * Starts a cloud sync only when the user is logged in, auto sync is enabled, and pending ids
     * exist. The start is posted to the UI thread and dropped if the fragment is no longer added.
     */
    private void maybeAutoSyncPendingLocalBooks() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (!BookshelfSyncState.isAutoSyncEnabled(cn.calsavia.android.util.BookScope.normalize(userId))) {
            return;
        }
        if (BookshelfSyncState.getPendingSyncIds(userId).isEmpty()) {
            return;
        }
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            maybeStartCloudSync();
        });
    }

    /**
     * Looks up newly added files by path on a DbTasks thread and queues the eligible ones for auto
     * sync.
     */
    private void queueLocalBookPathsForAutoSync(final List<String> localPaths) {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (localPaths == null || localPaths.isEmpty()) {
            return;
        }
        if (!BookshelfSyncState.isAutoSyncEnabled(cn.calsavia.android.util.BookScope.normalize(userId))
                || TextUtils.isEmpty(userId)) {
            return;
        }
        DbTasks.run(() -> {
            java.util.Set<Integer> pendingLocalBookKeys = new HashSet<>();
            for (String localPath : localPaths) {
                if (TextUtils.isEmpty(localPath)) {
                    continue;
                }
                BookInfo bookInfo = appDatabase.bookInfoDao().getBookInfoByPath(localPath);
                // The null check inside isManualSyncCandidate short-circuits first, so a path with
                // no database row never reaches getRemoteBookKey.
                if (!isManualSyncCandidate(bookInfo, userId)
                        || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())
                        || bookInfo.getSyncState() == 1) {
                    continue;
                }
                pendingLocalBookKeys.add(bookInfo.getKey());
            }
            if (pendingLocalBookKeys.isEmpty()) {
                return;
            }
            BookshelfSyncState.addPendingSyncIds(userId, pendingLocalBookKeys);
            Activity currentActivity = getActivity();
            if (currentActivity == null) {
                return;
            }
            currentActivity.runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                refreshLocalAndDisplay();
                maybeStartCloudSync();
            });
        });
    }

    /**
     * Unlike the batch queue, this does not check for an existing remote key or synced state.
     * Offline, the book is only queued. Online, sync starts right away.
     */
    private void syncLocalBookNow(BookInfo book) {
        if (book == null) {
            return;
        }
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isManualSyncCandidate(book, userId)) {
            Toast.makeText(requireContext(), "该书暂不支持同步到账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(requireContext(), "当前无网络，已加入待同步，网络恢复后自动同步", Toast.LENGTH_LONG).show();
            BookshelfSyncState.addPendingSyncIds(userId, java.util.Collections.singletonList(book.getKey()));
            refreshLocalAndDisplay();
            return;
        }
        BookshelfSyncState.addPendingSyncIds(userId, java.util.Collections.singletonList(book.getKey()));
        Toast.makeText(requireContext(), "已开始同步该书", Toast.LENGTH_SHORT).show();
        maybeStartCloudSync();
    }

    /**
     * Sets syncState to 1 for each key that is positive and not yet synced. The note retry and the
     * progress flush run even when no row changed.
     */
    private void markBooksSynced(String userId, java.util.Set<Integer> localBookKeys) {
        if (localBookKeys == null || localBookKeys.isEmpty()) {
            return;
        }
        DbTasks.run(() -> {
            boolean changed = false;
            for (Integer localBookKey : localBookKeys) {
                if (localBookKey == null || localBookKey <= 0) {
                    continue;
                }
                BookInfo bookInfo = MyApplication.getAppDatabase()
                        .bookInfoDao()
                        .getBookInfoByKey(String.valueOf(localBookKey));
                if (bookInfo == null || bookInfo.getSyncState() == 1) {
                    continue;
                }
                bookInfo.setSyncState(1);
                MyApplication.getAppDatabase().bookInfoDao().update(bookInfo);
                changed = true;
            }
            if (changed) {
                refreshLocalAndDisplay();
            }
            BookNoteSyncManager.retryPendingSync();
            flushCachedLocalBookProgress(userId, localBookKeys);
        });
    }

    /**
     * For each bound book, moves its newest cached progress entry into the read-report retry
     * queue, then flushes that queue once.
     */
    private void flushCachedLocalBookProgress(String userId, java.util.Set<Integer> localBookKeys) {
        if (localBookKeys == null || localBookKeys.isEmpty() || getContext() == null) {
            return;
        }
        DbTasks.run(() -> {
            boolean queued = false;
            for (Integer localBookKey : localBookKeys) {
                if (localBookKey == null || localBookKey <= 0) {
                    continue;
                }
                BookInfo bookInfo = MyApplication.getAppDatabase()
                        .bookInfoDao()
                        .getBookInfoByKey(String.valueOf(localBookKey));
                if (bookInfo == null || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                    continue;
                }

                // Pick the most recently updated cached progress entry for this local book
                String suffix = "_" + localBookKey;
                String bestKey = null;
                long bestUpdateTime = -1L;
                String bestRawProgress = "";
                for (String key : SPUtils.getInstance().getAll().keySet()) {
                    if (key == null || !key.startsWith("local_book_progress_") || !key.endsWith(suffix)) {
                        continue;
                    }
                    String raw = SPUtils.getInstance().getString(key, "");
                    if (TextUtils.isEmpty(raw)) {
                        continue;
                    }
                    // An entry that cannot be parsed, or has no update_time, counts as time 0. It
                    // still beats the starting value of -1, so any non-empty entry can be chosen.
                    // On equal times, the entry seen later wins.
                    long updateTime = 0L;
                    try {
                        JSONObject progress = new JSONObject(raw);
                        updateTime = progress.optLong("update_time", 0L);
                    } catch (Throwable ignored) {
                    }
                    if (updateTime >= bestUpdateTime) {
                        bestUpdateTime = updateTime;
                        bestKey = key;
                        bestRawProgress = raw;
                    }
                }

                if (TextUtils.isEmpty(bestRawProgress)) {
                    continue;
                }
                try {
                    JSONObject localProgress = new JSONObject(bestRawProgress);
                    JSONObject queuedProgress = new JSONObject();
                    // read_key is the MD5 hex of "userId:remoteBookKey", so it is the same for a
                    // given user and book on every run.
                    queuedProgress.put("read_key", stableMd5(userId + ":" + bookInfo.getRemoteBookKey()));
                    queuedProgress.put("book_key", bookInfo.getRemoteBookKey());
                    queuedProgress.put("para_idx", localProgress.optInt("para_idx", 0));
                    queuedProgress.put("elem_idx", localProgress.optInt("elem_idx", 0));
                    queuedProgress.put("char_idx", localProgress.optInt("char_idx", 0));
                    queuedProgress.put("progress", localProgress.optString("progress", "0.00"));
                    queuedProgress.put("anchor_text", localProgress.optString("anchor_text", ""));
                    // A missing update_time falls back to the current time in seconds
                    // (milliseconds divided by 1000).
                    queuedProgress.put("update_time", localProgress.optLong("update_time", System.currentTimeMillis() / 1000L));

                    PendingReadReportRetryManager.enqueueReadReport(
                            userId,
                            bookInfo.getRemoteBookKey(),
                            queuedProgress.toString()
                    );
                    // The cache entry is removed only after the enqueue call returns. If an
                    // exception is thrown, the entry stays for the next attempt.
                    SPUtils.getInstance().remove(bestKey);
                    queued = true;
                } catch (Throwable e) {
                    Log.e("HomeFragment", "flushCachedLocalBookProgress failed, key=" + localBookKey, e);
                }
            }
            if (queued) {
                PendingReadReportRetryManager.flushAll(getContext().getApplicationContext());
            }
        });
    }

    /**
     * Returns 32 lowercase hex characters. If MD5 is unavailable, it returns the decimal
     * String.hashCode instead, which has a different format.
     */
    private String stableMd5(String raw) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                int value = b & 0xff;
                String hex = Integer.toHexString(value);
                // Pads single-digit bytes so every byte takes two characters. For example, 0x0a
                // becomes "0a", not "a".
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception e) {
            return String.valueOf(raw.hashCode());
        }
    }

    /**
     * Chooses the delete route in this order: remote note id, then res key or remote book key,
     * then bookshelf key. Only the last uses the bookshelf-item endpoint.
     */
    private void deleteRemoteBookshelfItem(BookshelfDisplayItem item) {
        if (item == null) {
            return;
        }
        if (item.getRemoteNoteId() > 0) {
            deleteRemoteNoteBookshelfItem(item);
            return;
        }

        String resKey = firstNonEmpty(item.getResKey(), item.getRemoteBookKey());
        if (!TextUtils.isEmpty(resKey)) {
            deleteRemoteBookBookshelfItem(item, resKey);
            return;
        }

        String bookshelfKey = item.getBookshelfKey();
        if (TextUtils.isEmpty(bookshelfKey)) {
            Toast.makeText(requireContext(), "云端书架条目缺少可删除标识，暂时无法删除", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> bookshelfKeys = new ArrayList<>();
        bookshelfKeys.add(bookshelfKey);
        deleteRemoteBookshelfItems(bookshelfKeys);
    }

    /**
     * Removes duplicates and empty keys while keeping order. Local hashes and paths are captured
     * before the request, so the callbacks work from the state at call time.
     */
    private void deleteRemoteBookshelfItems(List<String> bookshelfKeys) {
        if (bookshelfKeys == null || bookshelfKeys.isEmpty()) {
            return;
        }
        ArrayList<String> uniqueKeys = new ArrayList<>();
        for (String bookshelfKey : bookshelfKeys) {
            if (!TextUtils.isEmpty(bookshelfKey) && !uniqueKeys.contains(bookshelfKey)) {
                uniqueKeys.add(bookshelfKey);
            }
        }
        if (uniqueKeys.isEmpty()) {
            Toast.makeText(requireContext(), "没有可删除的书架条目", Toast.LENGTH_SHORT).show();
            return;
        }

        Api api = HttpFactory.getInstance()
                .create(ProductType.NETWORK).getRetrofit()
                .create(Api.class);
        String userId = SPUtils.getInstance().getString("userid", "");
        java.util.Set<String> deletedBookKeys = new HashSet<>();
        java.util.Set<String> deletedArticleResKeys = new HashSet<>();
        java.util.Set<Integer> deletedArticleIds = new HashSet<>();
        // Only items with a res_key feed local deletion. res_type 2 with a positive note id marks
        // an article. Items without a res_key are still sent to the server.
        for (BookshelfItemBean item : new ArrayList<>(remoteBookshelfList)) {
            if (item == null || !uniqueKeys.contains(item.getBookshelf_key())) {
                continue;
            }
            if (TextUtils.isEmpty(item.getRes_key())) {
                continue;
            }
            deletedBookKeys.add(item.getRes_key());
            if (item.getRes_type() == 2 && item.getNoteId() > 0) {
                deletedArticleResKeys.add(item.getRes_key());
                deletedArticleIds.add(item.getNoteId());
            }
        }
        java.util.Set<String> itemHashesSnapshot = collectArticleLocalFileHashes(deletedArticleResKeys, deletedArticleIds);
        java.util.Set<String> itemPathsSnapshot = collectArticleLocalPaths(deletedArticleResKeys);
        Observer<cn.calsavia.android.core.http.call.DataBean<Object>> observer =
                new Observer<cn.calsavia.android.core.http.call.DataBean<Object>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(cn.calsavia.android.core.http.call.DataBean<Object> dataBean) {
                // Local cleanup runs on success and also on network failure (which additionally
                // queues a retry). A non-zero code leaves everything unchanged.
                if (dataBean.code == 0) {
                    suppressBookshelfAutoAdd(userId, deletedBookKeys);
                    removeBookshelfItemsFromCache(uniqueKeys);
                    deleteLocalBooksByRemoteKeys(
                            deletedBookKeys,
                            itemHashesSnapshot,
                            itemPathsSnapshot,
                            () -> rebuildDisplayBookshelf()
                    );
                    requestRemoteBookshelf();
                    Toast.makeText(requireContext(), "删除成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), dataBean.msg, Toast.LENGTH_SHORT).show();
                    Log.w("HomeFragment", "deleteRemoteBookshelfItems: " + dataBean.msg + ", keys=" + uniqueKeys);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("HomeFragment", "deleteRemoteBookshelfItems failed: " + uniqueKeys, e);
                PendingRemoteDeleteManager.enqueueBookshelfItems(uniqueKeys);
                suppressBookshelfAutoAdd(userId, deletedBookKeys);
                removeBookshelfItemsFromCache(uniqueKeys);
                deleteLocalBooksByRemoteKeys(
                        deletedBookKeys,
                        itemHashesSnapshot,
                        itemPathsSnapshot,
                        () -> rebuildDisplayBookshelf()
                );
                Toast.makeText(requireContext(), "已加入待删除队列，联网后自动删除", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
            }
        };

        // One key uses the single-item endpoint. More keys are sent as a JSON array string, for
        // example ["a","b"].
        if (uniqueKeys.size() == 1) {
            api.deleteBookshelfItem(uniqueKeys.get(0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            return;
        }

        org.json.JSONArray arr = new org.json.JSONArray();
        for (String key : uniqueKeys) {
            arr.put(key);
        }
        api.deleteBookshelfItems(arr.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Deletes only the local copy, passing false as the second argument.
     */
    private void deleteLocalBookOnly(BookInfo book) {
        deleteLocalBookOnly(book, false);
    }
}
