package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import cn.calsavia.android.util.FileHashUtils;
import com.google.gson.JsonElement;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;

public class HomeFragment extends Fragment {
    int i = 0;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private final List<BookInfo> localBookInfoList = new ArrayList<>();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private AlertDialog batchUploadDialog;
    private long lastSyncToastTime = 0L;

    /**
     * Carries the request bodies and flags from a build step to executeBookSync and on to the
     * bookshelf step.
     */
    private static class SyncPayload {
        /**
         * An empty change set, used as is when no build step replaces it.
         */
        String bookLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        String bookshelfLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        boolean hasBookLocalChanges;
        boolean hasBookshelfLocalChanges;
        boolean hasBookshelfSyncChanges;
        boolean localDataChanged;
        boolean pullOnly;
        Set<String> sentDeletedBookKeys = new HashSet<>();
        Set<String> bookClaimKeys = new HashSet<>();
        Set<Integer> requestedLocalKeys = new HashSet<>();
        Set<Integer> pendingSyncBookIds = new HashSet<>();
        List<AddBookToBookshelfRequest> addBookToBookshelfRequests = new ArrayList<>();
    }

    /**
     * A pending local delete: the remote book key, and the shelf key if one was recorded.
     */
    private static class PendingDeleteEntry {
        final String bookKey;
        final String bookshelfKey;

        PendingDeleteEntry(String bookKey, String bookshelfKey) {
            this.bookKey = bookKey;
            this.bookshelfKey = bookshelfKey;
        }
    }

    /**
     * Result of a book file upload, including the remote key it reported, which can differ from
     * the key sent.
     */
    private static class UploadedBookFile {
        final String remoteBookKey;
        final String filePath;
        final int syncPolicy;
        final int syncStatus;

        UploadedBookFile(String filePath, int syncPolicy, int syncStatus, String remoteBookKey) {
            this.remoteBookKey = remoteBookKey;
            this.filePath = filePath;
            this.syncPolicy = syncPolicy;
            this.syncStatus = syncStatus;
        }
    }

    /**
     * Posts to the UI thread; returns quietly once the fragment is detached from its activity.
     */
    private void updateBatchUploadBookDone(int currentIndex, int total, boolean success) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // 批量上传页的统一进度更新
        activity.runOnUiThread(() -> {
            // Progress that arrives after the dialog has closed is dropped.
            if (batchUploadDialog == null || !batchUploadDialog.isShowing()) {
                return;
            }
            View progressView = batchUploadDialog.findViewById(cn.calsavia.android.R.id.progress_text);
            // A missing view gives null here, since instanceof is false for null.
            TextView progressTextView = progressView instanceof TextView ? (TextView) progressView : null;
            if (progressTextView != null) {
                progressTextView.setText(
                        "已处理 " + currentIndex + "/" + total + (success ? "（成功）" : "（失败）")
                );
            }
        });
    }

    private void dismissBatchUploadDialog(String resultMessage) {
        if (getActivity() == null) {
            return;
        }
        // 关闭等待圈并统一提示结果
        // Toast 节流，避免连续触发。
        getActivity().runOnUiThread(() -> {
            if (batchUploadDialog != null && batchUploadDialog.isShowing()) {
                batchUploadDialog.dismiss();
            }
            if (!TextUtils.isEmpty(resultMessage) && isAdded()) {
                long now = System.currentTimeMillis();
                // Messages within 3000 ms of the last shown toast are dropped, not queued. The
                // dialog is still dismissed.
                if (now - lastSyncToastTime > 3000L) {
                    lastSyncToastTime = now;
                    Toast.makeText(requireContext(), resultMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds a payload that adds and updates no books. It sends pending deletes and queues shelf
     * adds for synced local books that have a live remote book but no shelf row.
     */
    private SyncPayload buildPullOnlyPayload(String currentUserId) {
        SyncPayload payload = new SyncPayload();
        payload.pullOnly = true;
        // All timestamps in the change JSON are epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        Map<String, BookshelfItemBean> remoteBookshelfByKey = new HashMap<>();
        // Each loop walks a copy, so the field lists can change meanwhile without breaking
        // iteration.
        for (BookshelfItemBean item : new ArrayList<>(remoteBookshelfList)) {
            if (item == null || TextUtils.isEmpty(item.getRes_key())) {
                continue;
            }
            remoteBookshelfByKey.put(item.getRes_key(), item);
        }

        // 仅补拉模式下也先发送本地待删记录。
        JSONArray delete = new JSONArray();
        JSONArray shelfDelete = new JSONArray();
        Set<String> sentShelfDeleteKeys = new HashSet<>();
        for (PendingDeleteEntry pendingDeleteEntry : getPendingDeletedBooks(currentUserId)) {
            String bookKey = pendingDeleteEntry == null ? null : pendingDeleteEntry.bookKey;
            if (TextUtils.isEmpty(bookKey)) {
                continue;
            }
            delete.put(buildBookDeleteJson(bookKey, now));
            payload.sentDeletedBookKeys.add(bookKey);
            payload.hasBookLocalChanges = true;

            BookshelfItemBean remoteShelf = remoteBookshelfByKey.get(bookKey);
            // The shelf key stored with the pending delete wins. Otherwise the remote shelf row
            // indexed under this book key supplies it.
            String shelfKey = firstNonEmpty(
                    pendingDeleteEntry == null ? null : pendingDeleteEntry.bookshelfKey,
                    remoteShelf == null ? null : remoteShelf.getBookshelf_key()
            );
            // Set.add returns false for repeats, so a shelf key is sent once even when several
            // pending entries resolve to it.
            if (!TextUtils.isEmpty(shelfKey) && sentShelfDeleteKeys.add(shelfKey)) {
                shelfDelete.put(buildBookshelfDeleteJson(shelfKey, now));
                payload.hasBookshelfLocalChanges = true;
                payload.hasBookshelfSyncChanges = true;
            }
        }
        // Pull-only sends deletes alone; the add and update arrays are always empty.
        payload.bookLocalChanges = buildLocalChangesJson(new JSONArray(), new JSONArray(), delete);
        payload.bookshelfLocalChanges = buildLocalChangesJson(new JSONArray(), new JSONArray(), shelfDelete);

        // Read once per build. Keys lifted below are also removed from this set.
        Set<String> suppressedShelfAddKeys = getSuppressedBookshelfAddKeys(currentUserId);

        // Index remote books by key and by file hash.
        Map<String, BookListItemBean> remoteBookByKey = new HashMap<>();
        Map<String, BookListItemBean> remoteBookByFileHash = new HashMap<>();
        for (BookListItemBean item : new ArrayList<>(remoteBookList)) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.getBook_key())) {
                remoteBookByKey.put(item.getBook_key(), item);
            }
            if (!TextUtils.isEmpty(item.getFile_hash())) {
                // When two remote books share a hash, the later one in the list wins.
                remoteBookByFileHash.put(item.getFile_hash(), item);
            }
        }

        // Enqueue backfill operations when local book already exists but shelf row is missing.
        for (BookInfo localBookInfo : appDatabase.bookInfoDao().getBookInfosByScope(BookScope.normalize(currentUserId))) {
            if (localBookInfo == null || isBuiltinGuideBook(localBookInfo)) {
                continue;
            }
            // Only books already synced (state 1), with an available file, that are not articles
            // and are owned by the current user or by nobody are considered.
            if (!isLocalBookAvailable(localBookInfo)
                    || localBookInfo.getSyncState() != 1
                    || isLocalArticleBook(localBookInfo)
                    || (!TextUtils.isEmpty(localBookInfo.getUserId())
                    && !TextUtils.equals(currentUserId, localBookInfo.getUserId()))) {
                continue;
            }

            File localFile = new File(localBookInfo.getPath());
            if (!localFile.exists()) {
                continue;
            }

            String originalBookKey = localBookInfo.getRemoteBookKey();
            String bookKey = originalBookKey;
            BookListItemBean remoteBook = null;
            if (!TextUtils.isEmpty(bookKey)) {
                remoteBook = remoteBookByKey.get(bookKey);
            }
            if (remoteBook == null && !TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
                remoteBook = remoteBookByFileHash.get(localBookInfo.getRemoteFileHash());
            }
            // A book without a live remote counterpart is left alone, because pull-only never
            // creates remote books.
            if (remoteBook == null || remoteBook.getIs_delete() == 1) {
                continue;
            }

            // A hash match under a different key rebinds the local row and saves it immediately.
            if (!TextUtils.equals(bookKey, remoteBook.getBook_key())) {
                bookKey = remoteBook.getBook_key();
                localBookInfo.setRemoteBookKey(bookKey);
                localBookInfo.setRemoteFileHash(remoteBook.getFile_hash());
                localBookInfo.setSyncState(1);
                appDatabase.bookInfoDao().update(localBookInfo);
                payload.localDataChanged = true;
            }

            if (TextUtils.isEmpty(bookKey)) {
                continue;
            }
            // remoteBookshelfByKey is indexed by res_key, which is compared with book keys here.
            if (remoteBookshelfByKey.containsKey(bookKey)) {
                continue;
            }

            // The old key and the rebound key are both lifted from suppression, in storage and in
            // this set, so the shelf add below is not blocked and later iterations see the same
            // state.
            if (suppressedShelfAddKeys.contains(originalBookKey)) {
                removeSuppressedBookshelfAddKeys(currentUserId, Collections.singleton(originalBookKey));
                suppressedShelfAddKeys.remove(originalBookKey);
            }
            if (suppressedShelfAddKeys.contains(bookKey)) {
                removeSuppressedBookshelfAddKeys(currentUserId, Collections.singleton(bookKey));
                suppressedShelfAddKeys.remove(bookKey);
            }
            enqueueAddBookToBookshelf(
                    payload,
                    bookKey,
                    firstNonEmpty(remoteBook.getFile_hash(), localBookInfo.getRemoteFileHash()),
                    localFile.getName(),
                    localFile.length()
            );
        }
        return payload;
    }

    private SyncPayload buildSyncPayload(String currentUserId, Set<Integer> requestedLocalKeys) {
        SyncPayload payload = new SyncPayload();
        // Copies the ids, so later changes to the caller's set don't alter this payload.
        if (requestedLocalKeys != null && !requestedLocalKeys.isEmpty()) {
            payload.requestedLocalKeys.addAll(requestedLocalKeys);
        }
        // 这是记录同步的“请求体构建”方法，不是执行方法
        // 它的作用是：把本地新增/更新/删除/配书操作整理成请求体，并按需上传书籍文件。

        long now = System.currentTimeMillis() / 1000;
        // 加书架请求去重：
        // - suppressed：被抑制的加书架 key
        // - pending：已在排队的加书架 key
        Set<String> suppressedShelfAddKeys = getSuppressedBookshelfAddKeys(currentUserId);
        Set<String> pendingAddShelfKeys = getPendingBookshelfAddKeys(currentUserId);

        Map<String, BookListItemBean> remoteBookByKey = new HashMap<>();
        Map<String, BookListItemBean> remoteBookByFileHash = new HashMap<>();
        for (BookListItemBean item : new ArrayList<>(remoteBookList)) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.getBook_key())) {
                remoteBookByKey.put(item.getBook_key(), item);
            }
            if (!TextUtils.isEmpty(item.getFile_hash())) {
                // Same rule: on a shared hash, the later remote book wins.
                remoteBookByFileHash.put(item.getFile_hash(), item);
            }
        }

        Map<String, BookshelfItemBean> remoteBookshelfByKey = new HashMap<>();
        for (BookshelfItemBean item : new ArrayList<>(remoteBookshelfList)) {
            if (item == null || TextUtils.isEmpty(item.getRes_key())) {
                continue;
            }
            remoteBookshelfByKey.put(item.getRes_key(), item);
        }

        JSONArray add = new JSONArray();
        JSONArray update = new JSONArray();
        JSONArray delete = new JSONArray();
        JSONArray shelfDelete = new JSONArray();

        List<PendingDeleteEntry> pendingDeleteEntries = getPendingDeletedBooks(currentUserId);
        Set<String> pendingDeletedBookKeys = new HashSet<>();
        for (PendingDeleteEntry pendingDeleteEntry : pendingDeleteEntries) {
            if (pendingDeleteEntry != null && !TextUtils.isEmpty(pendingDeleteEntry.bookKey)) {
                pendingDeletedBookKeys.add(pendingDeleteEntry.bookKey);
            }
        }

        // 第一步：遍历本地书籍，处理新增、更新，以及远端封面缺失和远端映射丢失的补偿。
        for (BookInfo localBookInfo : new ArrayList<>(localBookInfoList)) {
            // Books named in requestedLocalKeys bypass the cover and mapping checks and always go
            // through.
            boolean forceRequested = requestedLocalKeys != null && requestedLocalKeys.contains(localBookInfo.getKey());
            boolean missingCoverOnRemote = false;
            if (!forceRequested && localBookInfo != null
                    && localBookInfo.getSyncState() == 1
                    && !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                    && !TextUtils.isEmpty(localBookInfo.getImagePath())) {
                for (BookListItemBean item : remoteBookList) {
                    if (item == null) {
                        continue;
                    }
                    if (TextUtils.equals(item.getBook_key(), localBookInfo.getRemoteBookKey())
                            && TextUtils.isEmpty(item.getCover_path())) {
                        missingCoverOnRemote = true;
                        break;
                    }
                }
            }
            boolean missingRemoteMapping = false;
            if (!forceRequested && localBookInfo != null
                    && localBookInfo.getSyncState() == 1
                    && !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
                boolean mappedRemoteStillExists = false;
                for (BookListItemBean item : remoteBookList) {
                    if (item != null
                            && TextUtils.equals(item.getBook_key(), localBookInfo.getRemoteBookKey())) {
                        mappedRemoteStillExists = true;
                        break;
                    }
                }
                if (!mappedRemoteStillExists) {
                    String localHash = localBookInfo.getRemoteFileHash();
                    BookListItemBean hashCandidate = null;
                    for (BookListItemBean item : remoteBookList) {
                        if (item == null || TextUtils.isEmpty(item.getFile_hash())) {
                            continue;
                        }
                        // A local book with no stored hash never matches here, because remote
                        // items with an empty hash are skipped.
                        if (TextUtils.equals(item.getFile_hash(), localHash)) {
                            hashCandidate = item;
                            break;
                        }
                    }
                    // A hash match counts as a resolved mapping, so missingRemoteMapping stays
                    // false. Unless the book is forced or its remote cover is missing, it is
                    // skipped below. Here the new key is set on the in-memory row only.
                    if (hashCandidate != null) {
                        localBookInfo.setRemoteBookKey(hashCandidate.getBook_key());
                        localBookInfo.setRemoteFileHash(hashCandidate.getFile_hash());
                        localBookInfo.setSyncState(1);
                        payload.localDataChanged = true;
                    } else {
                        missingRemoteMapping = true;
                    }
                }
            }
            // Only three triggers produce work for a book: an explicit request, a remote entry
            // without a cover, or a remote key that no longer exists and cannot be found by hash.
            if (!forceRequested && !missingCoverOnRemote && !missingRemoteMapping) {
                continue;
            }
            if (isLocalArticleBook(localBookInfo)) {
                continue;
            }
            if (!TextUtils.isEmpty(localBookInfo.getUserId())
                    && !TextUtils.equals(currentUserId, localBookInfo.getUserId())) {
                continue;
            }

            File localFile = new File(localBookInfo.getPath());
            if (!localFile.exists()) {
                continue;
            }

            boolean localLinkChanged = assignRemoteBookKeyIfNeeded(localBookInfo);
            String fileHash = localBookInfo.getRemoteFileHash();
            // If md5 throws, fileHash stays empty. The hash lookup below is then skipped, and if
            // no remote book is found the book is not added.
            if (TextUtils.isEmpty(fileHash)) {
                // 本地无 hash 时计算 md5，用于和远端按 hash 关联。
                try {
                    fileHash = FileHashUtils.md5(localFile);
                } catch (IOException exception) {
                    Log.e("HomeFragment", "buildSyncPayload: md5 failed for " + localFile.getAbsolutePath(), exception);
                }
                if (!TextUtils.isEmpty(fileHash) && !TextUtils.equals(localBookInfo.getRemoteFileHash(), fileHash)) {
                    localBookInfo.setRemoteFileHash(fileHash);
                    localLinkChanged = true;
                }
            }

            BookListItemBean remoteBook = null;
            if (!TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
                remoteBook = remoteBookByKey.get(localBookInfo.getRemoteBookKey());
            }
            // 按 book_key 找不到时，用 file_hash 重新绑定远端书籍。
            if (remoteBook == null && !TextUtils.isEmpty(fileHash)) {
                remoteBook = remoteBookByFileHash.get(fileHash);
                if (remoteBook != null) {
                    if (bindRemoteBookToLocal(localBookInfo, remoteBook, currentUserId)) {
                        localLinkChanged = true;
                    }
                }
            }
            // 远端已删除则不生成同步任务。
            if (remoteBook != null && remoteBook.getIs_delete() == 1) {
                continue;
            }
            if (localLinkChanged) {
                appDatabase.bookInfoDao().update(localBookInfo);
                payload.localDataChanged = true;
            }
            String bookKey = firstNonEmpty(
                    localBookInfo.getRemoteBookKey(),
                    remoteBook == null ? null : remoteBook.getBook_key()
            );
            // Books waiting for deletion are left out, so one request never adds or updates a key
            // it also deletes.
            if (TextUtils.isEmpty(bookKey) || pendingDeletedBookKeys.contains(bookKey)) {
                continue;
            }

            BookshelfItemBean remoteBookshelf = remoteBookshelfByKey.get(bookKey);
            // The upload may report a different remote key. The book key and the local row then
            // follow it.
            UploadedBookFile uploadedBookFile = uploadBookFileIfNeeded(bookKey, localFile, fileHash, remoteBook, null);
            if (uploadedBookFile != null && !TextUtils.isEmpty(uploadedBookFile.remoteBookKey)
                    && !TextUtils.equals(uploadedBookFile.remoteBookKey, bookKey)) {
                bookKey = uploadedBookFile.remoteBookKey;
                localBookInfo.setRemoteBookKey(bookKey);
                payload.localDataChanged = true;
            }
            String coverPath = resolveCoverPathForSync(localBookInfo, remoteBook, remoteBookshelf);

            // If a shelf add is already queued for this key, the whole book is skipped, including
            // any update.
            if (remoteBookshelf == null && pendingAddShelfKeys.contains(bookKey)) {
                continue;
            }
            // A suppressed shelf add is lifted only when the remote book exists and is not
            // deleted. Otherwise the book is skipped.
            if (remoteBookshelf == null && suppressedShelfAddKeys.contains(bookKey)) {
                if (remoteBook != null && remoteBook.getIs_delete() == 0) {
                    removeSuppressedBookshelfAddKeys(currentUserId, Collections.singleton(bookKey));
                    suppressedShelfAddKeys.remove(bookKey);
                } else {
                    continue;
                }
            }

            // No remote match means a new remote book. It needs a hash and also gets a shelf add.
            // Forced books are remembered in pendingSyncBookIds.
            if (remoteBook == null) {
                if (TextUtils.isEmpty(fileHash)) {
                    continue;
                }
                add.put(buildBookAddJson(bookKey, fileHash, localBookInfo, localFile, now, coverPath, uploadedBookFile));
                payload.bookClaimKeys.add(bookKey);
                payload.hasBookLocalChanges = true;
                if (forceRequested) {
                    payload.pendingSyncBookIds.add(localBookInfo.getKey());
                }
                enqueueAddBookToBookshelf(payload, bookKey, fileHash, localFile.getName(), localFile.length());

                continue;
            }
            // The key is claimed even when no update is sent.
            payload.bookClaimKeys.add(remoteBook.getBook_key());
            if (shouldUpdateRemoteBook(localBookInfo, remoteBook, coverPath, uploadedBookFile)) {
                update.put(buildBookUpdateJson(
                        remoteBook.getBook_key(),
                        firstNonEmpty(remoteBook.getFile_hash(), localBookInfo.getRemoteFileHash()),
                        localBookInfo,
                        coverPath,
                        localFile,
                        uploadedBookFile
                ));
                if (forceRequested) {
                    payload.pendingSyncBookIds.add(localBookInfo.getKey());
                }
                payload.hasBookLocalChanges = true;
            }

            // The book exists remotely but has no shelf row, so a shelf add is queued for it.
            if (remoteBookshelf == null) {
                enqueueAddBookToBookshelf(
                        payload,
                        bookKey,
                        firstNonEmpty(remoteBook.getFile_hash(), fileHash),
                        localFile.getName(),
                        localFile.length()
                );
            }
        }

        // 第二步：处理待删除记录（包括书架删除）。
        Set<String> sentShelfDeleteKeys = new HashSet<>();
        // Deletes go last and use the same pending list that excluded keys above.
        for (PendingDeleteEntry pendingDeleteEntry : pendingDeleteEntries) {
            String bookKey = pendingDeleteEntry == null ? null : pendingDeleteEntry.bookKey;
            if (TextUtils.isEmpty(bookKey)) {
                continue;
            }
            delete.put(buildBookDeleteJson(bookKey, now));
            payload.sentDeletedBookKeys.add(bookKey);
            payload.hasBookLocalChanges = true;

            BookshelfItemBean remoteShelf = remoteBookshelfByKey.get(bookKey);
            String shelfKey = firstNonEmpty(
                    pendingDeleteEntry == null ? null : pendingDeleteEntry.bookshelfKey,
                    remoteShelf == null ? null : remoteShelf.getBookshelf_key()
            );
            // Same once-per-shelf-key rule as in the pull-only payload.
            if (!TextUtils.isEmpty(shelfKey) && sentShelfDeleteKeys.add(shelfKey)) {
                shelfDelete.put(buildBookshelfDeleteJson(shelfKey, now));
                payload.hasBookshelfLocalChanges = true;
                payload.hasBookshelfSyncChanges = true;
            }
        }

        payload.bookLocalChanges = buildLocalChangesJson(add, update, delete);
        // Bookshelf changes carry only deletes here. Shelf additions travel separately in
        // addBookToBookshelfRequests.
        payload.bookshelfLocalChanges = buildLocalChangesJson(new JSONArray(), new JSONArray(), shelfDelete);
        return payload;
    }

    private void executeBookSync(String currentUserId, SyncPayload payload) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .syncBooks(getSyncDeviceId(), getBookSyncTime(currentUserId), payload.bookLocalChanges)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<JsonElement>>() {
                    // Bookshelf sync is chained from both onError and onComplete, so it runs
                    // whether or not the book request succeeds, and these two fields carry the
                    // outcome. A refresh is wanted whenever local book changes were sent, even if
                    // the request then fails.
                    private boolean shouldRefresh = payload.hasBookLocalChanges;
                    private boolean bookSyncSucceeded = false;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<JsonElement> responseBean) {
                        if (responseBean.code == 0) {
                            bookSyncSucceeded = true;
                            BookSyncDataBean syncDataBean = parseBookSyncData(responseBean.getData());
                            if (syncDataBean != null) {
                                saveBookSyncTime(currentUserId, syncDataBean.getSync_time());
                                // 服务端下发删除时，立即在本地落实删除。
                                applyServerBookDeletes(currentUserId, syncDataBean);
                                if (hasServerBookChanges(syncDataBean)) {
                                    shouldRefresh = true;
                                }
                            }
                            // 认领本次同步涉及的本地书籍。
                            claimSyncedLocalBooks(currentUserId, payload.bookClaimKeys, changed -> {
                                if (changed) {
                                    payload.localDataChanged = true;
                                }
                            });
                            return;
                        }

                        // A non-zero code only logs; onComplete still follows, so the bookshelf
                        // step runs with bookSyncSucceeded left false.
                        Log.w("HomeFragment", "executeBookSync: " + responseBean.msg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "executeBookSync failed", e);
                        executeBookshelfSync(currentUserId, payload, shouldRefresh, bookSyncSucceeded);
                    }

                    @Override
                    public void onComplete() {
                        executeBookshelfSync(currentUserId, payload, shouldRefresh, bookSyncSucceeded);
                    }
                });
    }

}
