package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.adapter.BookShelfFlexibleAdapter;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.databinding.FragmentHomeBinding;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends Fragment {
    private FragmentHomeBinding binding;

    private BookShelfFlexibleAdapter shelfAdapter;

    private int shelfFilter = 0;

    private AppDatabase appDatabase = MyApplication.getAppDatabase();

    private final List<BookInfo> localBookInfoList = new ArrayList<>();
    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private final List<BookshelfDisplayItem> displayBookInfoList = new ArrayList<>();
    /**
     * This set is synchronized because resolveSyncBadge reads it from the database thread during
     * the merge, while other code may change it.
     */
    private final Set<Integer> syncingLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean shelfRefreshInFlight = false;
    private boolean shelfRefreshPending = false;

    /**
     * This flag is volatile because isRemoteBookMarkedDeleted reads it from the database thread
     * inside buildDisplayBookshelfItems.
     */
    private volatile boolean remoteBookListReady = false;
    private String currentQuery = "";
    private int lastFilteredCount = 0;

    int i = 0;

    /**
     * A null query counts as empty, and an empty query matches every title. Matching is a
     * case-sensitive substring test on the title.
     */
    private void filterData(String query) {
        currentQuery = query == null ? "" : query.trim();
        // This must run before filtering, because it may reset shelfFilter to 0 when the selected
        // chip has no items left.
        updateShelfFilterVisibility();
        ArrayList<BookshelfDisplayItem> filteredList = new ArrayList<>();
        for (BookshelfDisplayItem item : displayBookInfoList) {
            String title = item.getTitle();
            boolean matchesQuery = TextUtils.isEmpty(currentQuery)
                    || (!TextUtils.isEmpty(title) && title.contains(currentQuery));
            if (matchesQuery && matchesShelfFilter(item)) {
                filteredList.add(item);
            }
        }
        lastFilteredCount = filteredList.size();
        Log.i("HomeFragment", "filterData: query=" + currentQuery
                + ", filtered=" + lastFilteredCount
                + ", merged=" + displayBookInfoList.size());
        // The adapter is refreshed even when the view binding is gone. Only the count and
        // empty-state views need the binding.
        if (shelfAdapter != null) {
            shelfAdapter.refreshData(filteredList);
        }
        if (binding == null) {
            return;
        }

        boolean noQuery = TextUtils.isEmpty(currentQuery);
        boolean noResult = filteredList.isEmpty();
        // The count text is blank rather than showing "0".
        binding.tvShelfCount.setText(lastFilteredCount > 0 ? "共 " + lastFilteredCount + " 本" : "");
        binding.shelfEmptyBox.setVisibility(noResult ? View.VISIBLE : View.GONE);
        // The empty-state wording and actions depend on whether a search is active.
        binding.shelfEmptyTitle.setText(noQuery ? "书架还空着" : "没有相关作品");
        binding.bookshelfEmpty.setText(noQuery ? "导入本地书，或添加在线作品" : "换个关键词，或看看其他分类");
        binding.shelfEmptyActions.setVisibility(noQuery ? View.VISIBLE : View.GONE);
    }

    /**
     * Filter values: 0 all, 1 local, 2 online, 3 audio, and any other value acts as 0. An item
     * with a local copy also matches the local filter, so it can appear under two chips.
     */
    private boolean matchesShelfFilter(BookshelfDisplayItem item) {
        if (item == null) {
            return false;
        }
        switch (shelfFilter) {
            case 1: // 本地
                return item.getResType() == 1 || item.isLocal();
            case 2: // 在线
                return item.getResType() == 2;
            case 3: // 音频
                return item.getResType() == 3;
            case 0: // 全部
            default:
                return true;
        }
    }

    private void updateShelfFilterVisibility() {
        if (binding == null || binding.shelfFilterBar == null) {
            return;
        }
        int localCount = 0;
        int onlineCount = 0;
        int audioCount = 0;
        for (BookshelfDisplayItem item : displayBookInfoList) {
            if (item == null) {
                continue;
            }
            if (item.getResType() == 2) {
                onlineCount++;
            } else if (item.getResType() == 3) {
                audioCount++;
            }
            if (item.getResType() == 1 || item.isLocal()) {
                localCount++;
            }
        }
        // The bar is shown whenever any item exists, and each chip only when it has items.
        boolean multiSource = localCount + onlineCount + audioCount > 0;
        binding.shelfFilterBar.setVisibility(multiSource ? View.VISIBLE : View.GONE);
        if (binding.filterLocal != null) {
            binding.filterLocal.setVisibility(localCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (binding.filterOnline != null) {
            binding.filterOnline.setVisibility(onlineCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (binding.filterAudio != null) {
            binding.filterAudio.setVisibility(audioCount > 0 ? View.VISIBLE : View.GONE);
        }
        // A selected filter whose category has no items falls back to "all".
        if (shelfFilter != 0
                && !(shelfFilter == 1 && localCount > 0)
                && !(shelfFilter == 2 && onlineCount > 0)
                && !(shelfFilter == 3 && audioCount > 0)) {
            shelfFilter = 0;
            refreshFilterChips();
        }
    }

    // 在后台读取当前用户可显示的本地书，再在主线程更新本地书列表
    private void loadLocalBookshelf() {
        String userId = SPUtils.getInstance().getString("userid", "");
        DbTasks.run(() -> {
            List<BookInfo> localBooks = new ArrayList<>();
            for (BookInfo bookInfo : appDatabase.bookInfoDao().getBookInfosByScope(BookScope.normalize(userId))) {
                if (bookInfo != null && !isBuiltinGuideBook(bookInfo)
                        && isLocalBookAvailable(bookInfo)
                        && shouldDisplayLocalBook(bookInfo, userId)) {
                    localBooks.add(bookInfo);
                }
            }
            if (getActivity() == null) {
                return;
            }
            // 回到主线程更新 UI
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                localBookInfoList.clear();
                localBookInfoList.addAll(localBooks);
            });
        });
    }

    // 统一刷新入口：后台查库并合并本地与云端书架，主线程更新展示；刷新进行中时再次请求会在结束后补刷一次
    private void refreshLocalAndDisplay() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            if (shelfRefreshInFlight) {
                shelfRefreshPending = true;
                return;
            }
            // Only one refresh runs at a time. A request that arrives while one is running sets
            // shelfRefreshPending, and all such requests fold into a single follow-up refresh 150
            // ms after the current one finishes.
            shelfRefreshInFlight = true;
            shelfRefreshPending = false;
            String userId = SPUtils.getInstance().getString("userid", "");
            // These lists are copied on the main thread before the database task starts. The
            // background merge then never reads collections that the main thread may change
            // meanwhile.
            final List<BookshelfItemBean> remoteBookshelfSnapshot = new ArrayList<>(remoteBookshelfList);
            final List<BookListItemBean> remoteBookListSnapshot = new ArrayList<>(remoteBookList);
            final Set<String> suppressedSnapshot = getSuppressedBookshelfAddKeys(userId);
            final Set<String> pendingDeletedSnapshot = getPendingDeletedBookKeys(userId);
            // The query is captured now, so the result is filtered by the query that was active
            // when this refresh was requested.
            final String querySnapshot = currentQuery;
            DbTasks.run(() -> {
                List<BookInfo> localBooks = new ArrayList<>();
                for (BookInfo bookInfo : appDatabase.bookInfoDao().getBookInfosByScope(BookScope.normalize(userId))) {
                    if (bookInfo != null && !isBuiltinGuideBook(bookInfo)
                            && isLocalBookAvailable(bookInfo)
                            && shouldDisplayLocalBook(bookInfo, userId)) {
                        localBooks.add(bookInfo);
                    }
                }
                List<BookshelfDisplayItem> displayItems = buildDisplayBookshelfItems(
                        userId, localBooks, remoteBookshelfSnapshot, remoteBookListSnapshot,
                        suppressedSnapshot, pendingDeletedSnapshot);
                Activity current = getActivity();
                if (current == null) {
                    return;
                }
                current.runOnUiThread(() -> {
                    // The flag is cleared before the isAdded check. A refresh that finishes after
                    // the fragment detaches would otherwise leave later requests queued as pending
                    // forever.
                    shelfRefreshInFlight = false;
                    if (!isAdded()) {
                        return;
                    }
                    localBookInfoList.clear();
                    localBookInfoList.addAll(localBooks);
                    displayBookInfoList.clear();
                    displayBookInfoList.addAll(displayItems);
                    filterData(querySnapshot);
                    logBookshelfStats("refreshLocalAndDisplay");
                    if (shelfRefreshPending) {
                        shelfRefreshPending = false;
                        mainHandler.postDelayed(() -> {
                            if (isAdded()) {
                                refreshLocalAndDisplay();
                            }
                        }, 150L);
                    }
                });
            });
        });
    }

    // 从本地缓存恢复云端书架记录与书单（仅在内存列表为空时）
    private void restoreRemoteBookshelfCache(String userId) {
        // Caches are stored per user id. Without a logged-in user nothing is restored.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Gson gson = new Gson();
        // Cached data is loaded only into an empty list, so it never overwrites data already in
        // memory. Malformed JSON is logged and ignored, leaving the list empty.
        if (remoteBookshelfList.isEmpty()) {
            String cachedShelfJson = SPUtils.getInstance().getString("cached_bookshelf_" + userId, "");
            if (!TextUtils.isEmpty(cachedShelfJson)) {
                try {
                    List<BookshelfItemBean> cachedShelf = gson.fromJson(cachedShelfJson,
                            new TypeToken<List<BookshelfItemBean>>() {}.getType());
                    if (cachedShelf != null) {
                        remoteBookshelfList.addAll(cachedShelf);
                    }
                } catch (JsonSyntaxException e) {
                    Log.e("HomeFragment", "restore cached bookshelf failed", e);
                }
            }
        }
        if (remoteBookList.isEmpty()) {
            String cachedListJson = SPUtils.getInstance().getString("cached_book_list_" + userId, "");
            if (!TextUtils.isEmpty(cachedListJson)) {
                try {
                    List<BookListItemBean> cachedList = gson.fromJson(cachedListJson,
                            new TypeToken<List<BookListItemBean>>() {}.getType());
                    if (cachedList != null) {
                        remoteBookList.addAll(cachedList);
                    }
                } catch (JsonSyntaxException e) {
                    Log.e("HomeFragment", "restore cached book list failed", e);
                }
            }
        }
    }

    /**
     * The whole in-memory shelf list is stored. An empty user id stores nothing.
     */
    private void persistRemoteBookshelfCache(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SPUtils.getInstance().putString("cached_bookshelf_" + userId,
                new Gson().toJson(remoteBookshelfList));
    }

    private void persistRemoteBookListCache(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SPUtils.getInstance().putString("cached_book_list_" + userId,
                new Gson().toJson(remoteBookList));
    }

    /**
     * A book must belong to the current user's scope. When logged out, local articles are also
     * hidden.
     */
    private boolean shouldDisplayLocalBook(BookInfo bookInfo, String currentUserId) {
        if (bookInfo == null) {
            return false;
        }
        if (!BookScope.matches(bookInfo, BookScope.normalize(currentUserId))) {
            return false;
        }
        // 未登录时不显示本地文章
        return !TextUtils.isEmpty(currentUserId) || !isLocalArticleBook(bookInfo);
    }

    /**
     * Returns false only when a user is logged in and the active network has validated internet
     * access. Every other case, including a missing context, limits the shelf to downloaded books.
     */
    private boolean shouldShowOnlyDownloadedBooks(String currentUserId) {
        if (TextUtils.isEmpty(currentUserId)) {
            return true;
        }
        Context context = getContext();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return true;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null) {
            return true;
        }
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return true;
        }
        return false;
    }

    // 针对《爱书猫使用说明》过滤的函数
    // 判断内置教程书，只有当文件名为:爱书猫使用说明或者包含爱书猫使用说明时，才认为是内置教程书
    private boolean isBuiltinGuideAsset(String fileName) {
        return !TextUtils.isEmpty(fileName) &&
               (TextUtils.equals(fileName, "爱书猫使用说明.epub") || fileName.contains("爱书猫使用说明"));
    }

    /**
     * 判断是否为内置引导书
     * 当书名、路径或封面路径中包含“爱书猫使用说明”时，就认为是内置引导书
     */
    private boolean isBuiltinGuideBook(BookInfo bookInfo) {
        if (bookInfo == null) {
            return false;
        }
        return containsGuideTitle(bookInfo.getTitle())
                || containsGuideTitle(bookInfo.getPath())
                || containsGuideTitle(bookInfo.getImagePath());
    }

    /**
     * The shelf record's own title is checked first. The remote book's title and file name are
     * checked only when a remote book was found.
     */
    private boolean isBuiltinGuideBookshelfItem(BookshelfItemBean bookshelfItemBean, BookListItemBean remoteBook) {
        if (bookshelfItemBean != null && bookshelfItemBean.getRes() != null
                && containsGuideTitle(bookshelfItemBean.getRes().getTitle())) {
            return true;
        }
        if (remoteBook == null) {
            return false;
        }
        return containsGuideTitle(remoteBook.getTitle()) || containsGuideTitle(remoteBook.getFile_name());
    }

    private boolean containsGuideTitle(String value) {
        return !TextUtils.isEmpty(value) && value.contains("爱书猫使用说明");
    }

    private void rebuildDisplayBookshelf() {
        refreshLocalAndDisplay();
    }

    // 本地云端展示的合并逻辑
    private List<BookshelfDisplayItem> buildDisplayBookshelfItems(String currentUserId,
                                                                  List<BookInfo> localSnapshot,
                                                                  List<BookshelfItemBean> bookshelfSnapshot,
                                                                  List<BookListItemBean> bookListSnapshot,
                                                                  Set<String> suppressedSnapshot,
                                                                  Set<String> pendingDeletedSnapshot) {
        // This runs on the database thread. It only receives snapshots, apart from the
        // suppressed/pending-deleted reads in shouldDisplayStandaloneLocalBookshelfBook and the
        // network checks. Each cloud shelf record becomes one item, optionally paired with a local
        // copy. Local books left unpaired are then appended, and everything is sorted by recent
        // activity.
        List<BookshelfDisplayItem> merged = new ArrayList<>();
        boolean showOnlyDownloaded = shouldShowOnlyDownloadedBooks(currentUserId);
        Map<String, BookListItemBean> remoteBookByKey = new HashMap<>();
        // Guide books and keys that are suppressed or pending deletion are left out of the lookup.
        // A shelf record for such a key then finds no remote book.
        for (BookListItemBean remoteBook : bookListSnapshot) {
            if (remoteBook == null || containsGuideTitle(remoteBook.getTitle()) || containsGuideTitle(remoteBook.getFile_name())) {
                continue;
            }
            if (!TextUtils.isEmpty(remoteBook.getBook_key())
                    && (suppressedSnapshot.contains(remoteBook.getBook_key())
                    || pendingDeletedSnapshot.contains(remoteBook.getBook_key()))) {
                continue;
            }
            if (!TextUtils.isEmpty(remoteBook.getBook_key())) {
                remoteBookByKey.put(remoteBook.getBook_key(), remoteBook);
            }
        }

        Map<String, BookInfo> localByRemoteKey = new HashMap<>();
        Map<String, BookInfo> localByFileHash = new HashMap<>();
        Map<String, BookInfo> localBySignature = new HashMap<>();
        Map<String, BookInfo> localByPath = new HashMap<>();
        // Remote key and file hash use last-wins put, so a later book with the same value replaces
        // an earlier one. Path and signature keep the first book seen.
        for (BookInfo localBook : localSnapshot) {
            if (!TextUtils.isEmpty(localBook.getRemoteBookKey())) {
                localByRemoteKey.put(localBook.getRemoteBookKey(), localBook);
            }
            if (!TextUtils.isEmpty(localBook.getRemoteFileHash())) {
                localByFileHash.put(localBook.getRemoteFileHash(), localBook);
            }
            if (!TextUtils.isEmpty(localBook.getPath()) && !localByPath.containsKey(localBook.getPath())) {
                localByPath.put(localBook.getPath(), localBook);
            }
            String localSignature = buildLocalFileSignature(localBook);
            if (!TextUtils.isEmpty(localSignature) && !localBySignature.containsKey(localSignature)) {
                localBySignature.put(localSignature, localBook);
            }
        }

        Set<Integer> matchedLocalKeys = new HashSet<>();
        Set<String> matchedRemoteDedupKeys = new HashSet<>();
        Set<String> matchedRemoteHashes = new HashSet<>();
        Set<String> matchedLocalPaths = new HashSet<>();

        for (BookshelfItemBean bookshelfItemBean : bookshelfSnapshot) {
            if (bookshelfItemBean == null) {
                continue;
            }
            if (suppressedSnapshot.contains(bookshelfItemBean.getRes_key())
                    || pendingDeletedSnapshot.contains(bookshelfItemBean.getRes_key())) {
                continue;
            }
            BookListItemBean remoteBook = remoteBookByKey.get(bookshelfItemBean.getRes_key());
            if (isBuiltinGuideBookshelfItem(bookshelfItemBean, remoteBook)) {
                continue;
            }
            String dedupKey = buildRemoteBookDedupKey(remoteBook);
            // Set.add returns false for a dedup key already seen, so only the first shelf record
            // for the same remote book is shown.
            if (!TextUtils.isEmpty(dedupKey) && !matchedRemoteDedupKeys.add(dedupKey)) {
                continue;
            }
            BookInfo matchedLocalBook = matchLocalBook(bookshelfItemBean.getRes_key(), remoteBook,
                    localByRemoteKey, localByFileHash, localBySignature);
            matchedLocalBook = bindRemoteMetaIfNeeded(matchedLocalBook, bookshelfItemBean.getRes_key(), remoteBook);
            if (matchedLocalBook == null) {
                matchedLocalBook = bindLegacyArticleLocalBookIfNeeded(currentUserId, bookshelfItemBean, localByPath);
            }
            // 仅显示已下载书时，跳过本地不可用的书
            if (showOnlyDownloaded && !isLocalBookAvailable(matchedLocalBook)) {
                continue;
            }
            // Matched keys, hashes and paths are recorded so the standalone loop below does not
            // show the same local book a second time.
            if (matchedLocalBook != null) {
                matchedLocalKeys.add(matchedLocalBook.getKey());
                if (!TextUtils.isEmpty(matchedLocalBook.getRemoteFileHash())) {
                    matchedRemoteHashes.add(matchedLocalBook.getRemoteFileHash());
                }
                if (!TextUtils.isEmpty(matchedLocalBook.getPath())) {
                    matchedLocalPaths.add(matchedLocalBook.getPath());
                }
            }
            BookshelfDisplayItem item = BookshelfDisplayItem.fromRemote(bookshelfItemBean, remoteBook, matchedLocalBook,
                    resolveArticleDisplayProgress(currentUserId, bookshelfItemBean, remoteBook));
            // Local reading progress is used only when the remote item has none.
            if (item.getProgress() <= 0 && matchedLocalBook != null) {
                double localProgress = resolveLocalShelfProgress(currentUserId, matchedLocalBook.getKey());
                if (localProgress > 0) {
                    item.setProgress(localProgress);
                }
            }
            item.setSyncBadge(resolveSyncBadge(currentUserId, matchedLocalBook));
            merged.add(item);
        }

        for (BookInfo localBook : localSnapshot) {
            if (matchedLocalKeys.contains(localBook.getKey())) {
                continue;
            }
            if (!shouldDisplayStandaloneLocalBookshelfBook(localBook, currentUserId)) {
                continue;
            }
            // A standalone book is still hidden if it shares a file hash or path with a book
            // already paired to a cloud record.
            if (matchedRemoteHashes.contains(localBook.getRemoteFileHash())
                    || matchedLocalPaths.contains(localBook.getPath())) {
                continue;
            }
            BookshelfDisplayItem item = BookshelfDisplayItem.fromLocal(localBook);
            double localProgress = resolveLocalShelfProgress(currentUserId, localBook.getKey());
            if (localProgress > 0) {
                item.setProgress(localProgress);
            }
            item.setSyncBadge(resolveSyncBadge(currentUserId, localBook));
            merged.add(item);
        }

        // Newest activity comes first, where activity is the later of update time and last open
        // time. Ties are broken by open time, then by update time. Example: A (update 100, open
        // 50) has activity 100 and B (update 80, open 120) has 120, so B comes first.
        Collections.sort(merged, new Comparator<BookshelfDisplayItem>() {
            @Override
            public int compare(BookshelfDisplayItem left, BookshelfDisplayItem right) {
                long leftOpen = getBookshelfItemLastOpenTime(left);
                long rightOpen = getBookshelfItemLastOpenTime(right);
                long leftActive = Math.max(left.getUpdateTime(), leftOpen);
                long rightActive = Math.max(right.getUpdateTime(), rightOpen);
                if (leftActive != rightActive) {
                    return Long.compare(rightActive, leftActive);
                }
                int openCompare = Long.compare(rightOpen, leftOpen);
                if (openCompare != 0) {
                    return openCompare;
                }
                return Long.compare(right.getUpdateTime(), left.getUpdateTime());
            }
        });
        return merged;
    }

    // 同步角标计算：0 无角标；同步中集合或待同步集合中的书联网时为 3；已绑定云端且联网时为 2；其余为 1
    private int resolveSyncBadge(String currentUserId, BookInfo localBookInfo) {
        if (localBookInfo == null || isLocalArticleBook(localBookInfo)) {
            return 0;
        }
        if (TextUtils.isEmpty(currentUserId)) {
            return 0;
        }
        // Keys of 0 or less are never checked against the syncing or pending sets.
        if (localBookInfo.getKey() > 0 && syncingLocalBookKeys.contains(localBookInfo.getKey())) {
            if (!isNetworkAvailable()) {
                return 1;
            }
            return 3;
        }
        if (localBookInfo.getKey() > 0
                && BookshelfSyncState.getPendingSyncIds(currentUserId).contains(localBookInfo.getKey())) {
            if (!isNetworkAvailable()) {
                return 1;
            }
            return 3;
        }
        boolean ownedByCurrentUser = TextUtils.isEmpty(localBookInfo.getUserId())
                || TextUtils.equals(currentUserId, localBookInfo.getUserId());
        boolean inServerList = ownedByCurrentUser
                && (localBookInfo.getSyncState() == 1
                    || !TextUtils.isEmpty(localBookInfo.getRemoteBookKey()));
        if (inServerList && !isNetworkAvailable()) {
            return 1;
        }
        return inServerList ? 2 : 1;
    }
    /**
     * Walks the cause chain, so a network failure wrapped in another exception is still detected.
     * Any IOException in the chain counts.
     */
    private boolean isNetworkError(Throwable throwable) {
        while (throwable != null) {
            if (throwable instanceof IOException
                    || throwable instanceof UnknownHostException
                    || throwable instanceof SocketTimeoutException
                    || throwable instanceof ConnectException
                    || throwable instanceof SocketException) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }
    /**
     * Requires a validated network, so a connection without verified internet access counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * 判断未与云端书架记录匹配的本地书是否单独展示。
     * 未登录或未绑定 remoteBookKey 时展示；否则在被屏蔽添加、待删除或远程已标记删除时不展示。
     */
    private boolean shouldDisplayStandaloneLocalBookshelfBook(BookInfo bookInfo, String currentUserId) {
        if (bookInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return true;
        }
        if (getSuppressedBookshelfAddKeys(currentUserId).contains(bookInfo.getRemoteBookKey())) {
            return false;
        }
        if (getPendingDeletedBookKeys(currentUserId).contains(bookInfo.getRemoteBookKey())) {
            return false;
        }
        if (isRemoteBookMarkedDeleted(bookInfo)) {
            return false;
        }
        return true;
    }

    private boolean hasRemoteBookshelfRecord(BookInfo bookInfo) {
        if (bookInfo == null || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return false;
        }
        for (BookshelfItemBean remoteRecord : remoteBookshelfList) {
            if (remoteRecord == null) {
                continue;
            }
            if (TextUtils.equals(bookInfo.getRemoteBookKey(), remoteRecord.getRes_key())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断该书的远程记录是否已标记删除（is_delete 为 1），仅在远程书单就绪后判断。
     */
    private boolean isRemoteBookMarkedDeleted(BookInfo bookInfo) {
        // Returns false until the remote book list has loaded, so a missing or stale list never
        // hides local books.
        if (bookInfo == null || !remoteBookListReady) {
            return false;
        }
        BookListItemBean remoteBook = findRemoteBookForLocal(bookInfo);
        return remoteBook != null && remoteBook.getIs_delete() == 1;
    }

    /**
     * Only shelf records with res_type 2 count here.
     */
    private boolean hasRemoteArticleBookshelfRecord(BookInfo bookInfo) {
        if (bookInfo == null || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return false;
        }
        for (BookshelfItemBean item : remoteBookshelfList) {
            if (item == null || item.getRes_type() != 2) {
                continue;
            }
            if (TextUtils.equals(bookInfo.getRemoteBookKey(), item.getRes_key())) {
                return true;
            }
        }
        return false;
    }

    private double resolveArticleDisplayProgress(String currentUserId, BookshelfItemBean bookshelfItemBean, BookListItemBean remoteBook) {
        // NaN marks an item that is not an article (res_type other than 2), whose progress comes
        // from elsewhere.
        if (bookshelfItemBean == null || bookshelfItemBean.getRes_type() != 2) {
            return Double.NaN;
        }
        double remoteProgress = bookshelfItemBean.getRes() == null ? 0D : bookshelfItemBean.getRes().getProgress();
        // The shelf record's key is preferred, with the remote book key as the fallback.
        String articleKey = firstNonEmpty(bookshelfItemBean.getRes_key(),
                remoteBook == null ? null : remoteBook.getBook_key());
        double localProgress = getLocalArticleProgress(currentUserId, articleKey);
        // A negative local value means there is no local record, so the remote progress is used as
        // is.
        if (localProgress < 0) {
            return remoteProgress;
        }
        if (remoteProgress <= 0 && localProgress > 0) {
            return localProgress;
        }
        // Otherwise the larger value wins. Example: remote 0.3 and local 0.5 give 0.5.
        return Math.max(remoteProgress, localProgress);
    }

}
