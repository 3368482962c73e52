package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.PendingRemoteDeleteManager;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends Fragment {
    private Activity activity;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    /**
     * Keys of local books with a sync in flight. Every delete path removes its key here so an
     * in-flight sync does not act on a row that is gone.
     */
    private final Set<Integer> syncingLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    private final Set<Integer> awaitingRemoteBindLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    int i = 0;

    /**
     * Deletes one local row in the current scope only. The book file is removed only when no other
     * scope still points at the same path. removeRemoteCache also drops the matching remote cache
     * entries so the book does not reappear as a cloud-only item.
     */
    private void deleteLocalBookOnly(BookInfo localBookInfo, boolean removeRemoteCache) {
        syncingLocalBookKeys.remove(localBookInfo.getKey());
        awaitingRemoteBindLocalBookKeys.remove(localBookInfo.getKey());

        String currentUserId = SPUtils.getInstance().getString("userid", "");
        // Pending sync ids are kept per user, so they can only be cleared when a user id is
        // stored.
        if (!TextUtils.isEmpty(currentUserId)) {
            BookshelfSyncState.removePendingSyncIds(currentUserId, Collections.singleton(localBookInfo.getKey()));
        }

        // The scope is read here, before the task runs, so the delete and the reference count use
        // the scope that was current when delete was requested.
        String deletedScope = BookScope.currentScope();
        DbTasks.run(
                () -> {
                    appDatabase.bookInfoDao().deleteByKeyAndScope(localBookInfo.getKey(), deletedScope);
                    if (localBookInfo != null && !TextUtils.isEmpty(localBookInfo.getPath())) {
                        int remainingReferences = appDatabase.bookInfoDao().countOtherScopesByPath(localBookInfo.getPath(), deletedScope);
                        // The article or encrypted file is deleted only after the last row in any
                        // scope that references the path is gone.
                        if (remainingReferences <= 0) {
                            if (isLocalArticleBook(localBookInfo) || ArticleFileProtection.isEncryptedFile(localBookInfo.getPath())) {
                                ArticleFileProtection.deleteArticleFile(requireContext(), localBookInfo.getPath());
                            }
                        }
                    }
                    if (removeRemoteCache) {
                        removeRemoteCacheEntries(localBookInfo.getRemoteBookKey(), localBookInfo.getRemoteFileHash());
                    }
                });
        refreshLocalAndDisplay();
        Toast.makeText(activity, "删除成功！", Toast.LENGTH_SHORT).show();
    }

    private boolean deleteLocalBooksByRemoteKeys(Set<String> bookKeys) {
        deleteLocalBooksByRemoteKeys(bookKeys, new HashSet<>(), new HashSet<>(), null);
        return true;
    }

    /**
     * Deletes every local row whose remote book key, remote file hash or path is in one of the
     * given sets. A row matching any one of them is enough. Empty values on the row never match.
     * onNoLocalDeletes runs when nothing was deleted, so the caller can still redraw after
     * changing only the caches.
     */
    private void deleteLocalBooksByRemoteKeys(
            Set<String> bookKeys,
            Set<String> articleLocalFileHashes,
            Set<String> articleLocalPaths,
            final Runnable onNoLocalDeletes
    ) {
        // With nothing to match, the callback runs at once on the calling thread and the database
        // is not touched.
        if ((bookKeys == null || bookKeys.isEmpty())
                && (articleLocalFileHashes == null || articleLocalFileHashes.isEmpty())
                && (articleLocalPaths == null || articleLocalPaths.isEmpty())) {
            if (onNoLocalDeletes != null) {
                onNoLocalDeletes.run();
            }
            return;
        }
        DbTasks.run(() -> {
            boolean changed = false;
            List<BookInfo> allBooks = appDatabase.bookInfoDao().getAllBookInfo();
            for (BookInfo localBookInfo : allBooks) {
                if (localBookInfo == null) {
                    continue;
                }
                boolean matchedByBookKey = bookKeys != null
                        && !bookKeys.isEmpty()
                        && !TextUtils.isEmpty(localBookInfo.getRemoteBookKey())
                        && bookKeys.contains(localBookInfo.getRemoteBookKey());
                boolean matchedByFileHash = articleLocalFileHashes != null
                        && !articleLocalFileHashes.isEmpty()
                        && !TextUtils.isEmpty(localBookInfo.getRemoteFileHash())
                        && articleLocalFileHashes.contains(localBookInfo.getRemoteFileHash());
                boolean matchedByPath = articleLocalPaths != null
                        && !articleLocalPaths.isEmpty()
                        && !TextUtils.isEmpty(localBookInfo.getPath())
                        && articleLocalPaths.contains(localBookInfo.getPath());
                if (!matchedByBookKey && !matchedByFileHash && !matchedByPath) {
                    continue;
                }
                syncingLocalBookKeys.remove(localBookInfo.getKey());
                awaitingRemoteBindLocalBookKeys.remove(localBookInfo.getKey());
                appDatabase.bookInfoDao().deleteBookInfo(localBookInfo);
                if (!TextUtils.isEmpty(localBookInfo.getPath())
                        && (isLocalArticleBook(localBookInfo) || ArticleFileProtection.isEncryptedFile(localBookInfo.getPath()))) {
                    ArticleFileProtection.deleteArticleFile(requireContext(), localBookInfo.getPath());
                }
                changed = true;
            }
            if (changed) {
                refreshLocalAndDisplay();
            } else if (onNoLocalDeletes != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (isAdded()) {
                        onNoLocalDeletes.run();
                    }
                });
            }
        });
    }

    /**
     * Builds local file hashes for articles from note ids and book keys. Null or non-positive note
     * ids are skipped, and empty results are dropped. Example: keys {"k"} and note ids {5, 0,
     * null} give at most two hashes, one for note 5 and one for key "k".
     */
    private Set<String> collectArticleLocalFileHashes(Set<String> bookKeys, Set<Integer> noteIds) {
        Set<String> hashes = new HashSet<>();
        if (noteIds != null) {
            for (Integer noteId : noteIds) {
                if (noteId == null || noteId <= 0) {
                    continue;
                }
                String fileHash = buildArticleLocalFileHash(null, noteId);
                if (!TextUtils.isEmpty(fileHash)) {
                    hashes.add(fileHash);
                }
            }
        }
        if (bookKeys != null) {
            for (String bookKey : bookKeys) {
                String fileHash = buildArticleLocalFileHash(bookKey, 0);
                if (!TextUtils.isEmpty(fileHash)) {
                    hashes.add(fileHash);
                }
            }
        }
        return hashes;
    }

    /**
     * Local paths of articles found in the reader history for the given keys. Keys with no history
     * item or no local path add nothing.
     */
    private Set<String> collectArticleLocalPaths(Set<String> bookKeys) {
        Set<String> paths = new HashSet<>();
        if (bookKeys == null || bookKeys.isEmpty()) {
            return paths;
        }
        for (String bookKey : bookKeys) {
            ReaderHistoryManager.HistoryItem item = ReaderHistoryManager.findArticleItem(bookKey);
            if (item != null && !TextUtils.isEmpty(item.localPath)) {
                paths.add(item.localPath);
            }
        }
        return paths;
    }

    private void deleteRemoteBookBookshelfItem(BookshelfDisplayItem item, String resKey) {
        // The user id is read before the request, so the result is applied to the user who started
        // the delete.
        String userId = SPUtils.getInstance().getString("userid", "");
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.deleteBookFromBookshelf(resKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        // Code 0 is success. Any other code only shows the server message and
                        // leaves local data alone. A null response does nothing.
                        if (dataBean != null && dataBean.code == 0) {
                            handleRemoteBookshelfDeleteSuccess(item, userId, resKey);
                        } else if (dataBean != null) {
                            Toast.makeText(requireContext(), dataBean.msg, Toast.LENGTH_SHORT).show();
                            Log.w("HomeFragment", "deleteRemoteBookBookshelfItem: " + dataBean.msg + ", bookKey=" + resKey);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "deleteRemoteBookBookshelfItem failed: " + resKey, e);
                        // On a network error the delete is queued for later and still applied
                        // locally, so the item disappears now.
                        PendingRemoteDeleteManager.enqueueBook(resKey);
                        handleRemoteBookshelfDeleteApplied(item, userId, resKey, true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void deleteRemoteNoteBookshelfItem(BookshelfDisplayItem item) {
        if (item == null || item.getRemoteNoteId() <= 0) {
            Toast.makeText(requireContext(), "云端书架条目缺少 noteId，暂时无法删除", Toast.LENGTH_SHORT).show();
            return;
        }
        String userId = SPUtils.getInstance().getString("userid", "");
        int noteId = item.getRemoteNoteId();
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // The note is fetched first to decide whether it is audio or an article. A null response
        // still goes on, with retry enabled, so a wrong guess can be corrected by trying the other
        // type.
        api.getNoteInfo(String.valueOf(noteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Note>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Note> dataBean) {
                        Note remoteNote = dataBean == null ? null : dataBean.getData();
                        deleteRemoteNoteBookshelfItemByType(item, userId, noteId, isRemoteAudioNote(remoteNote), true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "deleteRemoteNoteBookshelfItem resolve failed: " + noteId, e);
                        enqueueRemoteNoteDelete(item, noteId);
                        handleRemoteBookshelfDeleteApplied(item, userId, item.getResKey(), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends the audio or article delete. If the server rejects it and retryOtherTypeOnFailure is
     * true, the other type is tried once. The retry passes false, so the calls cannot bounce
     * between the two types forever.
     */
    private void deleteRemoteNoteBookshelfItemByType(
            BookshelfDisplayItem item,
            String userId,
            int noteId,
            boolean audioNote,
            boolean retryOtherTypeOnFailure
    ) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        Observable<DataBean<Object>> request = audioNote
                ? api.deleteAudioFromBookshelf(noteId)
                : api.deleteArticleFromBookshelf(noteId);
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        if (dataBean != null && dataBean.code == 0) {
                            handleRemoteBookshelfDeleteSuccess(item, userId, item.getResKey());
                            return;
                        }
                        if (retryOtherTypeOnFailure) {
                            deleteRemoteNoteBookshelfItemByType(item, userId, noteId, !audioNote, false);
                            return;
                        }
                        if (dataBean != null) {
                            Toast.makeText(requireContext(), dataBean.msg, Toast.LENGTH_SHORT).show();
                            Log.w("HomeFragment", "deleteRemoteNoteBookshelfItemByType: " + dataBean.msg + ", noteId=" + noteId + ", audio=" + audioNote);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "deleteRemoteNoteBookshelfItemByType failed: " + noteId + ", audio=" + audioNote, e);
                        // The queued type is taken from the item's resType, not from the audioNote
                        // flag of this attempt.
                        enqueueRemoteNoteDelete(item, noteId);
                        handleRemoteBookshelfDeleteApplied(item, userId, item.getResKey(), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void handleRemoteBookshelfDeleteSuccess(BookshelfDisplayItem item, String userId, String resKey) {
        handleRemoteBookshelfDeleteApplied(item, userId, resKey, false);
    }

    private void enqueueRemoteNoteDelete(BookshelfDisplayItem item, int noteId) {
        // resType 3 is an audio note, anything else is treated as an article
        if (item != null && item.getResType() == 3) {
            PendingRemoteDeleteManager.enqueueAudio(noteId);
        } else {
            PendingRemoteDeleteManager.enqueueArticle(noteId);
        }
    }

    /**
     * Applies a remote delete to local state. queued is true when the server call failed and the
     * delete was put in the pending queue.
     */
    private void handleRemoteBookshelfDeleteApplied(BookshelfDisplayItem item, String userId, String resKey, boolean queued) {
        Set<String> localBookKeys = new HashSet<>();
        Set<String> articleKeys = new HashSet<>();
        if (!TextUtils.isEmpty(resKey)) {
            localBookKeys.add(resKey);
            // Marks the key so the bookshelf sync does not add the deleted book back
            // automatically.
            suppressBookshelfAutoAdd(userId, localBookKeys);
        }
        Set<Integer> articleNoteIds = new HashSet<>();
        // resType 2 is an article note
        if (item != null && item.getResType() == 2 && item.getRemoteNoteId() > 0) {
            if (!TextUtils.isEmpty(resKey)) {
                articleKeys.add(resKey);
            }
            articleNoteIds.add(item.getRemoteNoteId());
        }
        Set<String> articleLocalFileHashes = collectArticleLocalFileHashes(articleKeys, articleNoteIds);
        Set<String> articleLocalPaths = collectArticleLocalPaths(articleKeys);
        // item is dereferenced here without a null check, so callers always pass a non-null item.
        if (!TextUtils.isEmpty(item.getBookshelfKey())) {
            ArrayList<String> deletedBookshelfKeys = new ArrayList<>();
            deletedBookshelfKeys.add(item.getBookshelfKey());
            removeBookshelfItemsFromCache(deletedBookshelfKeys);
        }
        removeRemoteCacheEntries(resKey, item.getRemoteFileHash());
        // rebuildDisplayBookshelf is the fallback. If no local row matched, the list is still
        // redrawn to reflect the cache entries removed above.
        deleteLocalBooksByRemoteKeys(localBookKeys, articleLocalFileHashes, articleLocalPaths, this::rebuildDisplayBookshelf);
        // When the delete was only queued, the server lists are not fetched again, because they
        // would still contain the item.
        if (!queued) {
            requestRemoteBookshelf();
            requestRemoteBookList();
        }
        Toast.makeText(requireContext(), queued ? "已加入待删除队列，联网后自动删除" : "删除成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks for a remote book by book key first, across the whole list, and only then by file
     * hash.
     */
    private boolean hasRemoteBookRecord(BookInfo localBookInfo) {
        if (localBookInfo == null) {
            return false;
        }
        if (!TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
            for (BookListItemBean remoteBook : remoteBookList) {
                if (TextUtils.equals(localBookInfo.getRemoteBookKey(), remoteBook.getBook_key())) {
                    return true;
                }
            }
        }
        if (!TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
            for (BookListItemBean remoteBook : remoteBookList) {
                if (TextUtils.equals(localBookInfo.getRemoteFileHash(), remoteBook.getFile_hash())) {
                    return true;
                }
            }
        }
        return false;
    }

    private String findRemoteBookshelfKeyByBookKey(String bookKey) {
        if (TextUtils.isEmpty(bookKey)) {
            return null;
        }
        for (BookshelfItemBean bookshelfItem : remoteBookshelfList) {
            if (bookshelfItem != null && TextUtils.equals(bookKey, bookshelfItem.getRes_key())) {
                return bookshelfItem.getBookshelf_key();
            }
        }
        return null;
    }

    private void removeRemoteCacheEntries(String remoteBookKey, String remoteFileHash) {
        if (TextUtils.isEmpty(remoteBookKey) && TextUtils.isEmpty(remoteFileHash)) {
            return;
        }
        // The loops run backwards so that removing by index does not skip the next element.
        for (int index = remoteBookList.size() - 1; index >= 0; index--) {
            BookListItemBean remoteBook = remoteBookList.get(index);
            if (TextUtils.equals(remoteBookKey, remoteBook.getBook_key())
                    || (!TextUtils.isEmpty(remoteFileHash) && TextUtils.equals(remoteFileHash, remoteBook.getFile_hash()))) {
                remoteBookList.remove(index);
            }
        }
        for (int index = remoteBookshelfList.size() - 1; index >= 0; index--) {
            BookshelfItemBean bookshelfItem = remoteBookshelfList.get(index);
            if (TextUtils.equals(remoteBookKey, bookshelfItem.getRes_key())) {
                remoteBookshelfList.remove(index);
            }
        }
    }

    private void removeBookshelfItemsFromCache(List<String> bookshelfKeys) {
        if (bookshelfKeys == null || bookshelfKeys.isEmpty()) {
            return;
        }
        Iterator<BookshelfItemBean> iterator = remoteBookshelfList.iterator();
        while (iterator.hasNext()) {
            BookshelfItemBean bookshelfItem = iterator.next();
            if (bookshelfKeys.contains(bookshelfItem.getBookshelf_key())) {
                iterator.remove();
            }
        }
    }

    /**
     * Tries the remote book key, then the file hash, then a name and size signature. A match that
     * is not locally available falls through to the next way of matching.
     */
    private BookInfo matchLocalBook(
            String bookKey,
            BookListItemBean remoteBook,
            Map<String, BookInfo> localByRemoteBookKey,
            Map<String, BookInfo> localByRemoteFileHash,
            Map<String, BookInfo> localBySignature
    ) {
        if (!TextUtils.isEmpty(bookKey)) {
            BookInfo matched = localByRemoteBookKey.get(bookKey);
            if (isLocalBookAvailable(matched)) {
                return matched;
            }
        }
        if (remoteBook != null && !TextUtils.isEmpty(remoteBook.getFile_hash())) {
            BookInfo matched = localByRemoteFileHash.get(remoteBook.getFile_hash());
            if (isLocalBookAvailable(matched)) {
                return matched;
            }
        }
        if (remoteBook != null) {
            String signature = buildFileSignature(remoteBook.getFile_name(), remoteBook.getFile_size());
            BookInfo matched = localBySignature.get(signature);
            if (isLocalBookAvailable(matched)) {
                return matched;
            }
        }
        return null;
    }

    /**
     * Links a local book to its remote record. The first branch handles books that are not syncing
     * and have no remote key. The second handles books that are syncing or already have a key.
     */
    private BookInfo bindRemoteMetaIfNeeded(BookInfo localBook, String bookshelfKey, BookListItemBean remoteBook) {
        if (localBook == null) {
            return null;
        }
        String oldBookKey = localBook.getRemoteBookKey();
        boolean changed = false;
        boolean boundRemoteBook = false;

        // syncState 1 means the local book is currently being synced
        if (localBook.getSyncState() != 1
                && TextUtils.isEmpty(localBook.getRemoteBookKey())) {
            String resolvedBookKey = remoteBook == null ? bookshelfKey : firstNonEmpty(remoteBook.getBook_key(), bookshelfKey);
            boolean fileHashMatches = TextUtils.isEmpty(localBook.getRemoteFileHash())
                    || (remoteBook != null && TextUtils.equals(localBook.getRemoteFileHash(), remoteBook.getFile_hash()));
            if (!TextUtils.isEmpty(resolvedBookKey) && remoteBook != null && !TextUtils.isEmpty(remoteBook.getFile_hash()) && fileHashMatches) {
                localBook.setRemoteBookKey(resolvedBookKey);
                localBook.setRemoteFileHash(remoteBook.getFile_hash());
                changed = true;
            } else if (remoteBook != null
                    && TextUtils.isEmpty(localBook.getRemoteFileHash())
                    && !TextUtils.isEmpty(remoteBook.getFile_hash())) {
                localBook.setRemoteFileHash(remoteBook.getFile_hash());
                changed = true;
            }
            if (changed) {
                appDatabase.bookInfoDao().update(localBook);
                return localBook;
            }
        } else {
            // Reached for an empty key only while syncState is 1. The bookshelf key stands in
            // until the remote book key is known.
            if (TextUtils.isEmpty(localBook.getRemoteBookKey()) && !TextUtils.isEmpty(bookshelfKey)) {
                localBook.setRemoteBookKey(bookshelfKey);
                changed = true;
            }

            String resolvedBookKey = remoteBook == null
                    ? bookshelfKey
                    : firstNonEmpty(remoteBook.getBook_key(), bookshelfKey);
            // Rebinding to a different key needs a key that existed before this call (oldBookKey),
            // plus equal file hashes. A key set just above from bookshelfKey does not count.
            if (!TextUtils.isEmpty(resolvedBookKey)
                    && remoteBook != null
                    && !TextUtils.isEmpty(oldBookKey)
                    && !TextUtils.equals(localBook.getRemoteBookKey(), resolvedBookKey)
                    && TextUtils.equals(localBook.getRemoteFileHash(), remoteBook.getFile_hash())) {
                localBook.setRemoteBookKey(resolvedBookKey);
                changed = true;
                boundRemoteBook = true;
            }

            if (remoteBook != null
                    && TextUtils.isEmpty(localBook.getRemoteFileHash())
                    && !TextUtils.isEmpty(remoteBook.getFile_hash())) {
                localBook.setRemoteFileHash(remoteBook.getFile_hash());
                changed = true;
            }

            if (changed) {
                appDatabase.bookInfoDao().update(localBook);
            }

            // After a rebind, local notes are reclaimed for the current user and cached reading
            // progress is flushed under the new binding.
            if (boundRemoteBook) {
                String currentUserId = SPUtils.getInstance().getString("userid", "");
                BookNoteSyncManager.reclaimLocalBookNotesForUser(localBook.getKey(), currentUserId);
                flushCachedLocalBookProgress(currentUserId, Collections.singleton(localBook.getKey()));
            }

            // A book stops waiting for a remote bind once it has any remote key. This is cleared
            // only in this branch.
            if (!TextUtils.isEmpty(localBook.getRemoteBookKey())) {
                awaitingRemoteBindLocalBookKeys.remove(localBook.getKey());
            }
        }

        return localBook;
    }

    /**
     * Finds the local book of an article shelf item (resType 2) through the reader history. It
     * tries the path first, then the local key stored in history. The note id comes from the shelf
     * item, or from history when the shelf item has none that is positive.
     */
    private BookInfo bindLegacyArticleLocalBookIfNeeded(
            String userId,
            BookshelfItemBean bookshelfItem,
            Map<String, BookInfo> localByPath
    ) {
        if (bookshelfItem == null
                || bookshelfItem.getRes_type() != 2
                || TextUtils.isEmpty(bookshelfItem.getRes_key())) {
            return null;
        }
        ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(bookshelfItem.getRes_key());
        if (historyItem == null) {
            return null;
        }
        BookInfo matched = null;
        if (!TextUtils.isEmpty(historyItem.localPath)) {
            matched = localByPath.get(historyItem.localPath);
        }
        if (!isLocalBookAvailable(matched) && historyItem.localKey > 0) {
            matched = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(historyItem.localKey));
        }
        if (!isLocalBookAvailable(matched)) {
            return null;
        }
        bindLiteratureLocalMetaIfNeeded(matched, bookshelfItem.getRes_key(),
                resolveArticleNoteIdentity(bookshelfItem.getRes_key(), firstPositive(bookshelfItem.getNoteId(), historyItem.articleNoteId)),
                userId);
        return matched;
    }
}
