package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.GuestReadingSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.adapter.BookShelfFlexibleAdapter;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.databinding.FragmentHomeBinding;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.FileHashUtils;
import cn.calsavia.android.util.FileUtil;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatusBarInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;

public class HomeFragment extends Fragment {

    private static final int FILE_SELECTOR_CODE = 15;
    private static final int PICK_BOOK_FILE = 1002;
    private static final int SHELF_COVER_DECODE_WIDTH = 540;

    private static final String TAG = "HomeFragment";

    private static final String SP_KEY_PENDING_READ_REPORT_PREFIX = "pending_read_report_";
    private static final String SP_KEY_PENDING_BOOKSHELF_ADD_PREFIX = "pending_bookshelf_add_";
    private static final String SP_KEY_SUPPRESSED_BOOKSHELF_ADD_PREFIX = "suppressed_bookshelf_add_";
    private static final String SP_KEY_PENDING_BOOK_DELETE_PREFIX = "pending_book_delete_";

    private static final String SP_KEY_BOOKSHELF_SYNC_TIME_PREFIX = "bookshelf_sync_time_";
    private static final String SP_KEY_BOOK_LAST_OPEN_PREFIX = "book_last_open_";
    private static final String SP_KEY_BOOK_SYNC_TIME_PREFIX = "book_sync_time_";
    private static final String SP_KEY_CACHED_BOOKSHELF_PREFIX = "cached_bookshelf_";
    private static final String SP_KEY_CACHED_BOOK_LIST_PREFIX = "cached_book_list_";
    private static final String SP_KEY_LOCAL_ARTICLE_PROGRESS_PREFIX = "local_article_progress_";
    private static final String SP_KEY_UNSYNCED_BOOK_ISOLATED_PREFIX = "unsynced_book_isolated_";

    private static final String SP_KEY_GUEST_IMPORT_PROMPTED_PREFIX = "guest_book_import_prompted_";
    private static final String SP_KEY_GUEST_IMPORT_SUPPRESSED_PREFIX = "guest_book_import_suppressed_";
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";
    private static final int SHELF_FILTER_ALL = 0;
    private static final int SHELF_FILTER_LOCAL = 1;
    private static final int SHELF_FILTER_ONLINE = 2;
    private static final int SHELF_FILTER_AUDIO = 3;
    private static final String BUILTIN_GUIDE_BOOK_FILE_NAME = "爱书猫使用说明.epub";
    private static final String BUILTIN_GUIDE_BOOK_TITLE = "爱书猫使用说明";

    public static final String ACTION_REFRESH_BOOKSHELF = "cn.calsavia.android.REFRESH_BOOKSHELF";
    public static final String ACTION_SYNC_BOOKSHELF_NOW = "cn.calsavia.android.SYNC_BOOKSHELF_NOW";
        public static final String ACTION_HOME_DISPLAY_MODE_CHANGED = "cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED";

    
    private FragmentHomeBinding binding;
    private Activity activity;
    private final Set<String> selectedBookKeys = new HashSet<>();
    private View selectionBar;
    private TextView selectionCountText;
    private boolean selectionMode = false;
    private HomeViewModel homeViewModel;
    private int shelfFilter = SHELF_FILTER_ALL;
    private boolean stylePanelInit;

    private AppDatabase appDatabase = MyApplication.getAppDatabase();

        private final List<BookInfo> localBookInfoList = new ArrayList<>();

    private final List<BookshelfItemBean> remoteBookshelfList = new ArrayList<>();
    private final List<BookListItemBean> remoteBookList = new ArrayList<>();
    private final List<BookshelfDisplayItem> displayBookInfoList = new ArrayList<>();

    private BookShelfFlexibleAdapter shelfAdapter;
    private AlertDialog downloadProgressDialog;
    private AlertDialog batchUploadDialog;
    private int batchUploadDone;
    private int batchUploadFailed;
    private final Set<String> downloadingRemoteBookKeys = new HashSet<>();
    /**
     * These sets are wrapped as synchronized because background tasks and the UI thread both touch
     * them. Iterating over them still needs an explicit lock on the set.
     */
    private final Set<Integer> syncingLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    private final Set<Integer> awaitingRemoteBindLocalBookKeys = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, String> coverUploadPathCache = Collections.synchronizedMap(new HashMap<>());

    private final DecimalFormat progressFormat = new DecimalFormat("0.##");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");
    private volatile boolean seedingBuiltinBooks = false;
    private boolean shelfRefreshInFlight = false;
    private boolean shelfRefreshPending = false;
    private boolean localOnlyMode = true;
    private volatile boolean remoteBookshelfLoaded = false;
    private volatile boolean remoteBookListLoaded = false;
    private volatile boolean remoteBookshelfReady = false;
    private volatile boolean remoteBookListReady = false;
    private volatile boolean cloudSyncInProgress = false;
    private long lastSyncToastTime = 0;
    private volatile boolean batchUploadInProgress = false;
    private String downloadProgressMessage = "";
    private String currentQuery = "";
    private int lastFilteredCount = 0;
    private ConnectivityManager.NetworkCallback readReportNetworkCallback;
    private boolean readReportNetworkCallbackRegistered = false;
    private boolean readReportSyncing = false;
    private boolean guestImportPromptShown = false;
    private String guestImportPromptHandledScope;
    private String guestBackfillHandledScope;

    /**
     * Pairs a remote book key with the stored report string for that book.
     */
    private static class PendingReadReport {
        final String remoteBookKey;
        final String reportData;

        PendingReadReport(String remoteBookKey, String reportData) {
            this.remoteBookKey = remoteBookKey;
            this.reportData = reportData;
        }
    }

    int i = 0;

    private boolean isRequestPermission = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, which matches neither branch.
            String action = intent == null ? null : intent.getAction();
            if (ACTION_REFRESH_BOOKSHELF.equals(action)) {
                Log.i(TAG, "收到刷新书架广播");
                initData();
            } else if (ACTION_SYNC_BOOKSHELF_NOW.equals(action)) {
                Log.i(TAG, "收到立即同步书架广播");
                queueAllLocalBooksForSync();
                maybeStartCloudSync();
                BookNoteSyncManager.retryPendingSync();
                GuestReadingSyncManager.adoptAndSync(requireContext().getApplicationContext());
                syncPendingReadReportsFromBookshelf();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //解析选择的文件
        if (requestCode == FILE_SELECTOR_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                Toast.makeText(activity, "获取文件异常", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = data.getData();
            String filePath = FileUtil.getFileAbsolutePath(activity, uri);
            Log.i(TAG, "onActivityResult: " + filePath);
            if (filePath == null || "".equals(filePath)) {
                Toast.makeText(activity, "文件路径异常", Toast.LENGTH_SHORT).show();
                return;
            }
            // The format check is a substring test on the whole path, not a test on the extension
            // alone.
            if (filePath.contains("mobi") || filePath.contains("azw3") || filePath.contains("epub")) {
                BookInfo bookInfo = BookUtils.getBookInfoFromFile(getActivity(), filePath);
                if(bookInfo != null){
                    addBookInfo(bookInfo);
                }else{
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "文件格式不正确", Toast.LENGTH_SHORT).show();
            }
        }
        // Multi-file picks use their own request code and go to a separate handler.
        if (requestCode == PICK_BOOK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            handleSelectedBookFiles(data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView: ");
        homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false);
        activity = getActivity();
        StatusBarInsets.applyToRoot(binding.homeRoot, AppThemeManager.pageTopColor());
        
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_BOOKSHELF);
        if (activity != null) {
            // Registered as not exported, so only broadcasts sent by this app reach the receiver.
            ContextCompat.registerReceiver(activity, refreshReceiver, filter, 
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        initView();
        initData();
        registerReadReportNetworkCallback();
        return binding.getRoot();
    }


    /**
     * 添加书籍信息。
     * @param bookInfo 要添加的书籍信息对象
     */
    private void addBookInfo(BookInfo bookInfo) {
        // Runs before the attachment check, so the book is prepared even when the fragment has no
        // activity and nothing is inserted.
        prepareBookInfoForSync(bookInfo);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            String userId = SPUtils.getInstance().getString("userid", "");
            // The remote lists, filters and query are copied on the UI thread before the
            // background task starts, because the task must not read fields that the UI thread
            // keeps changing.
            List<BookshelfItemBean> remoteBookshelfSnapshot = new ArrayList<>(remoteBookshelfList);
            List<BookListItemBean> remoteBookListSnapshot = new ArrayList<>(remoteBookList);
            Set<String> suppressedKeys = getSuppressedBookshelfAddKeys(userId);
            Set<String> pendingDeletes = getPendingDeletedBookKeys(userId);
            String query = currentQuery;
            DbTasks.run(() -> {
                // If hashing fails the hash stays empty, and only the path lookup can then detect
                // a duplicate.
                String fileHash = "";
                try {
                    fileHash = FileHashUtils.md5(new File(bookInfo.getPath()));
                } catch (Exception ignored) {}
                boolean duplicateOnRemote = false;
                if (!TextUtils.isEmpty(fileHash)) {
                    for (BookListItemBean item : remoteBookListSnapshot) {
                        if (item != null && TextUtils.equals(fileHash, item.getFile_hash())) {
                            duplicateOnRemote = true;
                            break;
                        }
                    }
                }
                String scope = BookScope.normalize(userId);
                BookInfo existed = appDatabase.bookInfoDao().getBookInfoByPathAndScope(bookInfo.getPath(), scope);
                BookInfo byHash = TextUtils.isEmpty(fileHash) ? null : appDatabase.bookInfoDao().getBookInfoByRemoteFileHashAndScope(fileHash, scope);
                // A book counts as already shelved if it matches by path in this scope, by remote
                // file hash in this scope, or by file hash in the remote book list. In any of
                // these cases nothing is inserted.
                if (existed != null || byHash != null || duplicateOnRemote) {
                    activity.runOnUiThread(() -> {
                        if (isAdded()) {
                            Toast.makeText(requireContext(), "该书已在书架中", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // The stored scope is the normalized user id, so the later scope queries find this
                // row.
                bookInfo.setUserId(scope);
                appDatabase.bookInfoDao().insert(bookInfo);

                // The shelf is rebuilt from the database rather than by appending. The guide book,
                // books whose file is unavailable, and books hidden for this user are all dropped.
                List<BookInfo> scopedLocalBooks = new ArrayList<>();
                List<BookInfo> allLocals = appDatabase.bookInfoDao().getBookInfosByScope(scope);
                for (BookInfo item : allLocals) {
                    if (item == null || isBuiltinGuideBook(item)) {
                        continue;
                    }
                    if (!isLocalBookAvailable(item)) {
                        continue;
                    }
                    if (!shouldDisplayLocalBook(item, userId)) {
                        continue;
                    }
                    scopedLocalBooks.add(item);
                }
                List<BookshelfDisplayItem> nextItems = buildDisplayBookshelfItems(
                        userId,
                        scopedLocalBooks,
                        remoteBookshelfSnapshot,
                        remoteBookListSnapshot,
                        suppressedKeys,
                        pendingDeletes
                );
                // Results are applied on the UI thread only while the fragment is still added.
                // Auto-sync is queued only after the shelf lists hold the new book.
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    localBookInfoList.clear();
                    localBookInfoList.addAll(scopedLocalBooks);
                    displayBookInfoList.clear();
                    displayBookInfoList.addAll(nextItems);
                    // Reapplies the query captured when the add started, not one typed afterwards.
                    filterData(query);
                    logBookshelfStats("addBookInfo");
                    queueLocalBookPathsForAutoSync(Collections.singletonList(bookInfo.getPath()));
                });
            });
        });
    }

    /**
     * Compares ids with equals on each item, so a null item or a null id throws. Returns null when
     * no id matches.
     */
    private static BookInfo getFirstBookInfo(List<BookInfo> list, String bookId) {
        for (BookInfo item : list) {
            if (item.getId().equals(bookId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyThemeAccent();
        Log.i(TAG, "onResume: ");
        // The shelf is reloaded on every resume so changes made on other screens show up.
        initData();
        maybeAutoSyncPendingLocalBooks();
        if (!isHidden() && binding != null && binding.bookshelfRv != null) {
            binding.bookshelfRv.scrollToPosition(0);
        }
        // Passing false clears the search text without submitting an empty query.
        binding.searchView.setQuery("", false);
        // The flag is cleared before the file picker opens, so the picker opens only once per
        // permission request.
        if (isRequestPermission) {
            isRequestPermission = false;
            openFile();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden-to-shown transitions do not trigger onResume, so the same reload is repeated
        // here.
        if (!hidden) {
            initData();
            maybeAutoSyncPendingLocalBooks();
            if (binding != null && binding.bookshelfRv != null) {
                binding.bookshelfRv.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReadReportNetworkCallback();
        if (activity != null) {
            // unregisterReceiver throws if the receiver was never registered, for example when no
            // activity was present at view creation. That exception is logged instead of crashing
            // teardown.
            try {
                activity.unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                Log.e(TAG, "注销广播接收器失败", e);
            }
        }
    }

    /**
     * AssetManager.list returns entries for a directory and an empty array for a file. Directories
     * are recreated and walked recursively, and files are streamed in 1024-byte chunks. An empty
     * asset directory takes the file branch, and the resulting open failure is caught.
     */
    public static void copyAssets(Context context, String assetsPath, String savePath) {
        try {
            String[] fileNames = context.getAssets().list(assetsPath);
            if (fileNames.length > 0) {
                File file = new File(savePath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, assetsPath + "/" + fileName, savePath + "/" + fileName);
                }
            } else {
                InputStream is = context.getAssets().open(assetsPath);
                FileOutputStream fos = new FileOutputStream(new File(savePath));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshBookshelf() {
        Log.i(TAG, "refreshBookshelf: External refresh requested");
        initData();
    }

    private void registerReadReportNetworkCallback() {
        // The registered flag prevents a second callback being added when the view is recreated.
        if (readReportNetworkCallbackRegistered) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        // Both callbacks fire only for networks that have internet and are validated.
        // onCapabilitiesChanged can fire repeatedly for the same network, so
        // handleValidatedNetworkAvailable must tolerate repeated calls. Callbacks arrive off the
        // main thread and are posted to the UI thread.
        readReportNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> handleValidatedNetworkAvailable());
                    }
                }
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> handleValidatedNetworkAvailable());
                    }
                }
            }
        };
        try {
            // The flag is set only after registration succeeds. A failed registration is retried
            // on the next call.
            connectivityManager.registerDefaultNetworkCallback(readReportNetworkCallback);
            readReportNetworkCallbackRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "registerReadReportNetworkCallback failed", e);
        }
    }

    /**
     * Runs on the UI thread and returns if the fragment was detached between the network event and
     * the post.
     */
    private void handleValidatedNetworkAvailable() {
        if (!isAdded()) {
            return;
        }
        syncPendingReadReportsFromBookshelf();
        GuestReadingSyncManager.adoptAndSync(requireContext().getApplicationContext());
        BookNoteSyncManager.adoptGuestNotesForUser(SPUtils.getInstance().getString("userid", ""));
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        boolean isGuest = TextUtils.isEmpty(currentUserId);
        // Guests, meaning those with an empty user id, never request the remote shelf or list. For
        // other users, each list is requested again only while it is not yet ready.
        if (!remoteBookshelfReady && !isGuest) {
            requestRemoteBookshelf();
        }
        if (!remoteBookListReady && !isGuest) {
            requestRemoteBookList();
        }
        // Cloud sync starts only when this user has pending sync ids.
        if (!isGuest && !BookshelfSyncState.getPendingSyncIds(currentUserId).isEmpty()) {
            maybeStartCloudSync();
        }
    }

    private void unregisterReadReportNetworkCallback() {
        // The registered flag and the callback reference are both required before unregistering.
        if (!readReportNetworkCallbackRegistered || readReportNetworkCallback == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(readReportNetworkCallback);
        } catch (Exception e) {
            Log.e(TAG, "unregisterReadReportNetworkCallback failed", e);
        } finally {
            readReportNetworkCallbackRegistered = false;
            readReportNetworkCallback = null;
        }
    }

    /**
     * 收集已知书籍的待上报阅读记录，并从第一条开始依次上报。
     */
    private void syncPendingReadReportsFromBookshelf() {
        // readReportSyncing stops a second pass from starting while one is running, since network
        // callbacks can arrive in bursts.
        if (readReportSyncing || !isAdded()) {
            return;
        }
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Remote book keys are partly taken from the local list, so the list is loaded first when
        // it is empty.
        if (localBookInfoList.isEmpty()) {
            loadLocalBookshelf();
        }
        List<PendingReadReport> pendingReports = collectPendingReadReports(userId);
        if (pendingReports.isEmpty()) {
            return;
        }
        // The syncing flag is set before the first send at index 0. It is set only when at least
        // one report exists.
        readReportSyncing = true;
        sendPendingReadReport(userId, pendingReports, 0, false);
    }

    /**
     * Only books whose key is known to the local or remote lists are checked. A stored report for
     * any other key is not collected here.
     */
    private List<PendingReadReport> collectPendingReadReports(String userId) {
        Set<String> remoteBookKeys = collectKnownRemoteBookKeys();
        List<PendingReadReport> pendingReports = new ArrayList<>();
        for (String remoteBookKey : remoteBookKeys) {
            String reportData = getPendingReadReport(userId, remoteBookKey);
            if (!TextUtils.isEmpty(reportData)) {
                pendingReports.add(new PendingReadReport(remoteBookKey, reportData));
            }
        }
        return pendingReports;
    }

    /**
     * The set removes duplicates, so a book that is both local and remote gives one key and is
     * reported once. Iteration order is not defined. Empty and null keys are skipped.
     */
    private Set<String> collectKnownRemoteBookKeys() {
        Set<String> keys = new HashSet<>();
        for (BookInfo bookInfo : localBookInfoList) {
            if (bookInfo != null && !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                keys.add(bookInfo.getRemoteBookKey());
            }
        }
        for (BookshelfItemBean item : remoteBookshelfList) {
            if (item != null && !TextUtils.isEmpty(item.getRes_key())) {
                keys.add(item.getRes_key());
            }
        }
        for (BookListItemBean item : remoteBookList) {
            if (item != null && !TextUtils.isEmpty(item.getBook_key())) {
                keys.add(item.getBook_key());
            }
        }
        return keys;
    }

}
