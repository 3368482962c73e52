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
import android.os.Build;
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
import cn.calsavia.android.Api;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.file.Files;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.StringOption;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Comparator;
import android.widget.ProgressBar;
import cn.calsavia.android.bean.BookSyncDataBean;
import com.google.gson.JsonElement;
import java.io.UncheckedIOException;
import cn.calsavia.android.bean.BookshelfSyncDataBean;
import cn.calsavia.android.bean.LoginBean;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.provider.Settings;
import cn.calsavia.android.bean.BookUploadSessionBean;
import cn.calsavia.android.bean.BookUploadChunkBean;
import cn.calsavia.android.bean.UploadImageBean;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.function.Consumer;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.databinding.ItemBookListModeBinding;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationBarView;
import java.util.UUID;
import android.content.res.ColorStateList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.PendingReadReportRetryManager;
import cn.calsavia.android.PendingRemoteDeleteManager;
import cn.calsavia.android.bean.BookDeletedItemBean;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.ui.note.model.Note;
import io.reactivex.Observable;
import android.app.ProgressDialog;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.util.DownloadUtil;
import org.zenvovel.book.BookLoader;
import android.os.AsyncTask;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Rect;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import cn.calsavia.android.adapter.BindingItemListen;
import cn.calsavia.android.util.FilePickerUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.util.CountingRequestBody;
import java.io.RandomAccessFile;
import java.util.Locale;
import okio.BufferedSink;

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
        filter.addAction(ACTION_SYNC_BOOKSHELF_NOW);
        if (activity != null) {
            // Registered as not exported, so only broadcasts sent by this app reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(refreshReceiver, filter);
            }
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
    private static final String PENDING_READ_REPORT_PREFIX = "pending_read_report_";

    /**
     * Sends the stored read reports one at a time, in list order: each request starts only after
     * the previous one finishes. The chain stops early if the fragment is detached. When it ends
     * it clears readReportSyncing. It reloads the shelf only if at least one report was accepted.
     */
    private void sendPendingReadReport(String userId, List<PendingReadReport> pendingReports,
                                       int index, boolean changed) {
        if (!isAdded() || index >= pendingReports.size()) {
            readReportSyncing = false;
            if (changed && isAdded()) {
                initData();
            }
            return;
        }

        PendingReadReport pendingReadReport = pendingReports.get(index);
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .reportBookRead(pendingReadReport.reportData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    private boolean success;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        // Only code 0 counts as accepted. A rejected report is logged and left in
                        // storage, so it is sent again on a later pass.
                        if (dataBean != null && dataBean.code == 0) {
                            success = true;
                            removePendingReadReport(userId,
                                    pendingReadReport.remoteBookKey,
                                    pendingReadReport.reportData);
                            updateBookshelfProgressFromReadReport(pendingReadReport.reportData);
                        } else {
                            Log.w("HomeFragment", "reportBookRead from bookshelf failed: "
                                    + (dataBean == null ? "dataBean is null" : dataBean.msg)
                                    + ", reportData=" + pendingReadReport.reportData);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeFragment", "reportBookRead from bookshelf error, reportData="
                                + pendingReadReport.reportData, e);
                        // A failed request does not end the chain; the next report is still sent.
                        // The earlier `changed` value is kept because `success` cannot have been
                        // set here.
                        sendPendingReadReport(userId, pendingReports, index + 1, changed);
                    }

                    @Override
                    public void onComplete() {
                        // onNext may set `success`; it is folded into `changed` so the final step
                        // knows whether any report got through.
                        sendPendingReadReport(userId, pendingReports, index + 1, changed || success);
                    }
                });
    }

    private void updateBookshelfProgressFromReadReport(String reportData) {
        try {
            JSONObject jsonObject = new JSONObject(reportData);
            String bookKey = jsonObject.optString("book_key");
            // A missing progress value becomes -1, so it is skipped by the check below along with
            // any negative value.
            double progress = jsonObject.optDouble("progress", -1);
            if (TextUtils.isEmpty(bookKey) || progress < 0) {
                return;
            }
            // Every shelf entry with a matching res_key is updated, not just the first. The
            // display is then rebuilt once after the loop.
            for (BookshelfItemBean bookshelfItemBean : remoteBookshelfList) {
                if (bookshelfItemBean == null
                        || !TextUtils.equals(bookKey, bookshelfItemBean.getRes_key())
                        || bookshelfItemBean.getRes() == null) {
                    continue;
                }
                bookshelfItemBean.getRes().setProgress(progress);
            }
            rebuildDisplayBookshelf();
        } catch (JSONException e) {
            Log.e("HomeFragment", "updateBookshelfProgressFromReadReport failed", e);
        }
    }

    private String getPendingReadReport(String userId, String remoteBookKey) {
        String key = buildPendingReadReportKey(userId, remoteBookKey);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return SPUtils.getInstance().getString(key, "");
    }

    private void removePendingReadReport(String userId, String remoteBookKey, String reportData) {
        String key = buildPendingReadReportKey(userId, remoteBookKey);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String current = SPUtils.getInstance().getString(key, "");
        // Removes the entry only if it still holds the exact payload that was sent. If a newer
        // report for the same book was saved during the request, it stays queued.
        if (TextUtils.equals(current, reportData)) {
            SPUtils.getInstance().remove(key);
        }
    }

    /**
     * Returns null when either part is empty, and callers then treat the report as absent. For
     * example, userId "42" and remoteBookKey "abc" give "pending_read_report_42_abc".
     */
    private String buildPendingReadReportKey(String userId, String remoteBookKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(remoteBookKey)) {
            return null;
        }
        return PENDING_READ_REPORT_PREFIX + userId + "_" + remoteBookKey;
    }

    /**
     * Resets all four remote flags before any reload, so readiness from an earlier load or account
     * is not reused.
     */
    private void initData() {
        remoteBookshelfLoaded = false;
        remoteBookListLoaded = false;
        remoteBookshelfReady = false;
        remoteBookListReady = false;
        // "isFirst" defaults to true, so a fresh install seeds the built-in books before the first
        // refresh.
        if (SPUtils.getInstance().getBoolean("isFirst", true)) {
            seedBuiltinBooksThenRefresh();
        } else {
            refreshBookshelfData();
        }
    }

    /**
     * 首次进入时先把内置书籍拷贝并入库，完成后再刷新书架。
     */
    private void seedBuiltinBooksThenRefresh() {
        // 避免重复拷贝/重复入库
        if (seedingBuiltinBooks) {
            return;
        }
        seedingBuiltinBooks = true;

        final Activity hostActivity = activity;
        // Without an activity, seeding is skipped but the shelf still refreshes. "isFirst" is left
        // unchanged, so seeding is tried again on the next initData.
        if (hostActivity == null) {
            seedingBuiltinBooks = false;
            refreshBookshelfData();
            return;
        }

        new Thread(() -> {
            try {
                // Assets are copied first, because each book below is parsed from its copied path
                // and not from the asset.
                copyAssets(hostActivity, "book", hostActivity.getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH);

                String[] fileNames = new String[0];
                try {
                    // If listing fails, the array stays empty and nothing is inserted, though the
                    // copy above may have run.
                    fileNames = hostActivity.getAssets().list("book");
                } catch (IOException e) {
                    Log.e("HomeFragment", "list built-in book assets failed", e);
                }

                for (String fileName : fileNames) {
                    // Guide books are filtered twice: by asset name, and again after parsing.
                    if (isBuiltinGuideAsset(fileName)) {
                        continue;
                    }
                    String filePath = hostActivity.getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH + File.separator + fileName;
                    BookInfo bookInfo = BookUtils.getBookInfoFromFile(hostActivity, filePath);
                    if (bookInfo == null || isBuiltinGuideBook(bookInfo)) {
                        continue;
                    }
                    appDatabase.bookInfoDao().insert(bookInfo);
                }
            } catch (Throwable t) {
                Log.e("HomeFragment", "seed built-in books failed", t);
            } finally {
                // In finally, so seeding runs at most once per install even if copying or
                // inserting throws partway.
                SPUtils.getInstance().putBoolean("isFirst", false);
                seedingBuiltinBooks = false;
            }

            // The refresh is posted to the UI thread and dropped if the fragment has been detached
            // meanwhile.
            hostActivity.runOnUiThread(() -> {
                if (!isAdded()) return;
                refreshBookshelfData();
            });
        }).start();
    }

    /**
     * 书架的数据加载流程：游客态只展示本地数据；
     * 登录态先恢复远端缓存并展示本地数据，再请求远端书架与书单。
     */
    private void refreshBookshelfData() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            // 游客态：只展示本地数据，不请求远端列表接口。
            localOnlyMode = true;
            remoteBookshelfLoaded = true;
            remoteBookListLoaded = true;
            remoteBookshelfReady = false;
            remoteBookListReady = false;
            // Clearing the remote lists keeps a previous account's remote books off the guest
            // shelf.
            remoteBookshelfList.clear();
            remoteBookList.clear();
            refreshLocalAndDisplay();
            return;
        }

        localOnlyMode = false;

        // 1) 先恢复远端缓存（如果存在）。
        restoreRemoteBookshelfCache(userId);

        // 2) 展示本地已入库的书籍。
        refreshLocalAndDisplay();

        // 3) 再请求远端，把最新数据补齐。
        requestRemoteBookshelf();
        requestRemoteBookList();
        silentlyBackfillGuestImportedBooks(userId);
        maybePromptGuestBookImport(userId);
    }

    private void silentlyBackfillGuestImportedBooks(final String currentUserId) {
        // Runs at most once per user for this fragment instance. A different userId triggers it
        // again.
        if (TextUtils.isEmpty(currentUserId) || TextUtils.equals(guestBackfillHandledScope, currentUserId)) {
            return;
        }
        guestBackfillHandledScope = currentUserId;

        DbTasks.run(() -> {
            String accountScope = BookScope.normalize(currentUserId);
            List<BookInfo> guestBooks = appDatabase.bookInfoDao().getBookInfosByScope("guest");
            for (BookInfo guestBook : guestBooks) {
                if (guestBook == null || TextUtils.isEmpty(guestBook.getPath())) {
                    continue;
                }
                // Only guest books that already have an account copy at the same path are
                // backfilled. Nothing new is inserted here.
                BookInfo accountBook = appDatabase.bookInfoDao().getBookInfoByPathAndScope(guestBook.getPath(), accountScope);
                if (accountBook == null) {
                    continue;
                }
                backfillGuestBookData(guestBook, accountBook, currentUserId);
            }
        });
    }

    private void maybePromptGuestBookImport(final String currentUserId) {
        // A change of user resets the prompt state, so each account can get its own prompt.
        if (!TextUtils.equals(guestImportPromptHandledScope, currentUserId)) {
            guestImportPromptHandledScope = currentUserId;
            guestImportPromptShown = false;
        }
        // After the prompt has been handled for this user, later refreshes go straight to
        // unsynced-book detection.
        if (guestImportPromptShown) {
            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
            return;
        }
        if (TextUtils.isEmpty(currentUserId) || !isAdded()) {
            return;
        }
        if (isGuestImportSuppressed(currentUserId)) {
            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
            return;
        }
        DbTasks.run(() -> {
            List<BookInfo> guestBooks = new ArrayList<>();
            Set<Integer> promptedGuestBookKeys = getPromptedGuestBookKeys(currentUserId);
            for (BookInfo bookInfo : appDatabase.bookInfoDao()
                    .getBookInfosByScope("guest")) {
                if (bookInfo != null
                        && !isBuiltinGuideBook(bookInfo)
                        && !isLocalArticleBook(bookInfo)
                        && isLocalBookAvailable(bookInfo)
                        && !promptedGuestBookKeys.contains(bookInfo.getKey())) {
                    guestBooks.add(bookInfo);
                }
            }
            if (guestBooks.isEmpty()) {
                guestImportPromptShown = true;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (isAdded()) {
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        }
                    });
                }
                return;
            }
            // The flag is still false here, so the prompt is retried on the next refresh.
            if (getActivity() == null) {
                return;
            }
            guestImportPromptShown = true;
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                new AlertDialog.Builder(requireActivity())
                        .setTitle("游客区本地书")
                        .setMessage("检测到 " + guestBooks.size() + " 本游客区书籍，导入后加入当前账号书架。")
                        .setPositiveButton("导入", (dialog, which) ->
                                importGuestBooksToAccount(guestBooks, currentUserId, true))
                        .setNegativeButton("暂不导入", (dialog, which) -> {
                            // "Not now" only records these books as prompted. Guest books added
                            // later can still raise a new prompt.
                            markGuestBooksPrompted(currentUserId, guestBooks);
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        })
                        .setNeutralButton("屏蔽弹出", (dialog, which) -> {
                            // "Block" turns off the prompt for this user and also records the
                            // current books.
                            setGuestImportSuppressed(currentUserId, true);
                            markGuestBooksPrompted(currentUserId, guestBooks);
                            autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                        })
                        .show();
            });
        });
    }

    private void autoDetectUnsyncedBooksForCurrentAccount(final String currentUserId) {
        if (TextUtils.isEmpty(currentUserId) || !isAdded()) {
            return;
        }
        if (!BookshelfSyncState.isAutoSyncEnabled(BookScope.normalize(currentUserId))) {
            return;
        }
        DbTasks.run(() -> {
            Set<Integer> pendingIds = new HashSet<>();
            List<BookInfo> books = appDatabase.bookInfoDao()
                    .getBookInfosByScope(BookScope.normalize(currentUserId));
            for (BookInfo bookInfo : books) {
                // Skips books that already have a remote key or sync state 1 or 2. The rest are
                // queued for cloud sync for this account.
                if (!isManualSyncCandidate(bookInfo, currentUserId)
                        || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())
                        || bookInfo.getSyncState() == 1
                        || bookInfo.getSyncState() == 2) {
                    continue;
                }
                pendingIds.add(bookInfo.getKey());
            }
            if (pendingIds.isEmpty()) {
                return;
            }
            BookshelfSyncState.addPendingSyncIds(currentUserId, pendingIds);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    maybeStartCloudSync();
                });
            }
        });
    }

    private void importGuestBooksToAccount(final List<BookInfo> guestBooks, final String currentUserId, final boolean markPrompted) {
        if (guestBooks == null || guestBooks.isEmpty() || TextUtils.isEmpty(currentUserId)) {
            return;
        }
        // Aborts if the signed-in scope changed between the dialog opening and the tap, so books
        // never land under a stale account.
        if (!TextUtils.equals(currentUserId, BookScope.currentScope())) {
            return;
        }
        DbTasks.run(() -> {
            int imported = 0;
            long now = System.currentTimeMillis();
            for (int i = 0; i < guestBooks.size(); i++) {
                BookInfo guestBook = guestBooks.get(i);
                if (guestBook == null || TextUtils.isEmpty(guestBook.getPath())) {
                    continue;
                }
                BookInfo existing = appDatabase.bookInfoDao().getBookInfoByPathAndScope(guestBook.getPath(), currentUserId);
                // A match by path is tried first, then by remote file hash. A match gets
                // backfilled instead of being duplicated.
                if (existing == null && !TextUtils.isEmpty(guestBook.getRemoteFileHash())) {
                    existing = appDatabase.bookInfoDao().getBookInfoByRemoteFileHashAndScope(guestBook.getRemoteFileHash(), currentUserId);
                }
                if (existing != null) {
                    backfillGuestBookData(guestBook, existing, currentUserId);
                    continue;
                }
                BookInfo newBook = new BookInfo();
                // Adding the loop index keeps ids distinct within one batch; with now=1000, the
                // third book gets "1002".
                newBook.setId(String.valueOf(now + i));
                newBook.setTitle(guestBook.getTitle());
                newBook.setPath(guestBook.getPath());
                newBook.setImagePath(guestBook.getImagePath());
                newBook.setUserId(currentUserId);
                newBook.setRemoteFileHash(guestBook.getRemoteFileHash());
                newBook.setSyncState(0);
                appDatabase.bookInfoDao().insert(newBook);
                // The account key is read back from the stored row; newBook's own key is only the
                // fallback. Position, config and notes below are copied under that key.
                BookInfo copiedBook = appDatabase.bookInfoDao().getBookInfoByPathAndScope(newBook.getPath(), currentUserId);
                int accountBookKey = copiedBook != null ? copiedBook.getKey() : newBook.getKey();
                Log.i("HomeFragment", "importGuestBooksToAccount: guestKey=" + guestBook.getKey()
                        + ", id=" + newBook.getId() + ", copyKey=" + newBook.getKey() + ", accountBookKey=" + accountBookKey);
                copyGuestReadingPositionToAccount(guestBook.getPath(), currentUserId);
                copyGuestReadingPositionConfig(guestBook.getKey(), accountBookKey);
                BookNoteSyncManager.copyGuestNotesForImportedBook(guestBook.getKey(), accountBookKey, currentUserId);
                // Counts only newly inserted books. Backfilled matches are not included in the
                // toast total.
                imported++;
            }
            if (markPrompted) {
                markGuestBooksPrompted(currentUserId, guestBooks);
            }
            if (getActivity() != null) {
                int result = imported;
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    refreshLocalAndDisplay();
                    Toast.makeText(requireContext(), "已导入 " + result + " 本本地书到当前账号", Toast.LENGTH_SHORT).show();
                    autoDetectUnsyncedBooksForCurrentAccount(currentUserId);
                });
            }
        });
    }

    private void copyGuestReadingPositionToAccount(String bookPath, String accountScope) {
        if (TextUtils.isEmpty(bookPath)) {
            return;
        }
        try {
            File guestPosition = new File(BookScope.scopedPositionPath(bookPath, "guest"));
            if (!guestPosition.exists()) {
                // Falls back to the older unscoped "<book>.pos" file when no guest-scoped position
                // exists.
                File legacyPosition = new File(bookPath + ".pos");
                if (legacyPosition.exists()) {
                    guestPosition = legacyPosition;
                } else {
                    return;
                }
            }
            File accountPosition = new File(BookScope.scopedPositionPath(bookPath, accountScope));
            // An existing account position is never overwritten. Copy errors are only logged.
            if (!accountPosition.exists()) {
                Files.copy(guestPosition.toPath(), accountPosition.toPath());
            }
        } catch (Throwable t) {
            Log.w("HomeFragment", "copy guest reading position failed", t);
        }
    }

    private void copyGuestReadingPositionConfig(int guestBookKey, int accountBookKey) {
        // Keys of 0 or less mean there is no stored row, so there is no config entry to copy.
        if (guestBookKey <= 0 || accountBookKey <= 0 || getContext() == null) {
            return;
        }
        try {
            ConfigInterface config = ConfigInterface.instance(requireContext());
            String guestPosition = config.stringOption("book-position", String.valueOf(guestBookKey), "").getValue();
            StringOption accountOption = config.stringOption("book-position", String.valueOf(accountBookKey), "");
            String accountPosition = accountOption.getValue();
            // Copies only when the guest has a position and the account has none.
            if (!TextUtils.isEmpty(guestPosition) && TextUtils.isEmpty(accountPosition)) {
                accountOption.setValue(guestPosition);
                Log.i("HomeFragment", "copyGuestReadingPositionConfig: guestKey=" + guestBookKey
                        + " -> accountKey=" + accountBookKey + " value=" + guestPosition);
            }
        } catch (Throwable t) {
            Log.w("HomeFragment", "copy guest reading position config failed", t);
        }
    }

    private void backfillGuestBookData(final BookInfo guestBook, final BookInfo accountBook, final String currentUserId) {
        if (guestBook == null || accountBook == null || TextUtils.isEmpty(guestBook.getPath())) {
            return;
        }
        try {
            copyGuestReadingPositionToAccount(guestBook.getPath(), currentUserId);
            copyGuestReadingPositionConfig(guestBook.getKey(), accountBook.getKey());
            BookNoteSyncManager.copyGuestNotesForImportedBook(guestBook.getKey(), accountBook.getKey(), currentUserId);
            Log.i("HomeFragment", "backfillGuestBookData done: guestKey=" + guestBook.getKey()
                    + ", accountKey=" + accountBook.getKey());
        } catch (Throwable t) {
            Log.w("HomeFragment", "backfillGuestBookData failed", t);
        }
    }

    private Set<Integer> getPromptedGuestBookKeys(String userId) {
        Set<Integer> keys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return keys;
        }
        // Stored as a JSON array of book keys per user. Unparsable data yields an empty set, which
        // means every guest book is offered again.
        String raw = SPUtils.getInstance().getString("guest_book_import_prompted_" + userId, "");
        if (TextUtils.isEmpty(raw)) {
            return keys;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                int key = array.optInt(i);
                if (key > 0) {
                    keys.add(key);
                }
            }
        } catch (JSONException ignored) {
        }
        return keys;
    }

    private void markGuestBooksPrompted(String userId, List<BookInfo> guestBooks) {
        if (TextUtils.isEmpty(userId) || guestBooks == null || guestBooks.isEmpty()) {
            return;
        }
        // Merges with the keys already stored. The set drops duplicates, so repeated prompts do
        // not grow the list.
        Set<Integer> keys = getPromptedGuestBookKeys(userId);
        for (BookInfo guestBook : guestBooks) {
            if (guestBook != null && guestBook.getKey() > 0) {
                keys.add(guestBook.getKey());
            }
        }
        JSONArray array = new JSONArray();
        for (Integer key : keys) {
            if (key != null && key > 0) {
                array.put(key.intValue());
            }
        }
        SPUtils.getInstance().putString("guest_book_import_prompted_" + userId, array.toString());
    }

    private boolean isGuestImportSuppressed(String userId) {
        return !TextUtils.isEmpty(userId)
                && SPUtils.getInstance().getBoolean("guest_book_import_suppressed_" + userId, false);
    }

    private void setGuestImportSuppressed(String userId, boolean suppressed) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SPUtils.getInstance().putBoolean("guest_book_import_suppressed_" + userId, suppressed);
    }

    private void addData() {
        rebuildDisplayBookshelf();
    }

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
            case SHELF_FILTER_LOCAL: // 本地
                return item.getResType() == 1 || item.isLocal();
            case SHELF_FILTER_ONLINE: // 在线
                return item.getResType() == 2;
            case SHELF_FILTER_AUDIO: // 音频
                return item.getResType() == 3;
            case SHELF_FILTER_ALL: // 全部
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
        if (shelfFilter != SHELF_FILTER_ALL
                && !(shelfFilter == SHELF_FILTER_LOCAL && localCount > 0)
                && !(shelfFilter == SHELF_FILTER_ONLINE && onlineCount > 0)
                && !(shelfFilter == SHELF_FILTER_AUDIO && audioCount > 0)) {
            shelfFilter = SHELF_FILTER_ALL;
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
                    filterData(currentQuery);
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
            return BookshelfDisplayItem.SYNC_BADGE_NONE;
        }
        if (TextUtils.isEmpty(currentUserId)) {
            return BookshelfDisplayItem.SYNC_BADGE_NONE;
        }
        // Keys of 0 or less are never checked against the syncing or pending sets.
        if (localBookInfo.getKey() > 0 && syncingLocalBookKeys.contains(localBookInfo.getKey())) {
            if (!isNetworkAvailable()) {
                return BookshelfDisplayItem.SYNC_BADGE_LOCK;
            }
            return BookshelfDisplayItem.SYNC_BADGE_SYNCING;
        }
        if (localBookInfo.getKey() > 0
                && BookshelfSyncState.getPendingSyncIds(currentUserId).contains(localBookInfo.getKey())) {
            if (!isNetworkAvailable()) {
                return BookshelfDisplayItem.SYNC_BADGE_LOCK;
            }
            return BookshelfDisplayItem.SYNC_BADGE_SYNCING;
        }
        boolean ownedByCurrentUser = TextUtils.isEmpty(localBookInfo.getUserId())
                || TextUtils.equals(currentUserId, localBookInfo.getUserId());
        boolean inServerList = ownedByCurrentUser
                && (localBookInfo.getSyncState() == 1
                    || !TextUtils.isEmpty(localBookInfo.getRemoteBookKey()));
        if (inServerList && !isNetworkAvailable()) {
            return BookshelfDisplayItem.SYNC_BADGE_LOCK;
        }
        return inServerList ? BookshelfDisplayItem.SYNC_BADGE_CLOUD : BookshelfDisplayItem.SYNC_BADGE_LOCK;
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
                        UploadedBookFile uploadPath = uploadBookFileIfNeeded(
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

    /**
     * Flags start false and syncDataBean null until executeBookshelfSync sets them.
     */
    private static class BookshelfSyncExecutionResult {
        boolean bookshelfSyncSucceeded;
        boolean addToBookshelfSucceeded;
        boolean needRefresh;
        BookshelfSyncDataBean syncDataBean;
    }

    /** 执行加架请求与书架同步，并在主线程完成收尾 */
    private void executeBookshelfSync(
            String currentUserId,
            SyncPayload syncPayload,
            boolean needRefresh,
            boolean bookSyncSucceeded
    ) {
        // Network calls here use blockingFirst, so they run on a plain background thread. Only the
        // final bookkeeping is posted back to the UI thread.
        new Thread(() -> {
            BookshelfSyncExecutionResult result = new BookshelfSyncExecutionResult();
            // Defaults: bookshelf sync counts as succeeded when there are no shelf changes to
            // send, and the add step counts as succeeded when there are no add requests.
            result.needRefresh = needRefresh || syncPayload.hasBookshelfLocalChanges;
            result.bookshelfSyncSucceeded = !syncPayload.hasBookshelfSyncChanges;
            result.addToBookshelfSucceeded = syncPayload.addBookToBookshelfRequests == null
                    || syncPayload.addBookToBookshelfRequests.isEmpty();
            try {
                if (syncPayload.addBookToBookshelfRequests != null
                        && !syncPayload.addBookToBookshelfRequests.isEmpty()) {
                    result.addToBookshelfSucceeded = executeAddBookToBookshelfRequests(
                            currentUserId,
                            syncPayload.addBookToBookshelfRequests
                    );
                    if (result.addToBookshelfSucceeded) {
                        result.needRefresh = true;
                    }
                }
                // This runs after the add requests, so any books just added can already appear in
                // the shelf list it reads.
                if (!syncPayload.requestedLocalKeys.isEmpty()) {
                    reconcileLocalBookKeysAfterBookshelfAdd(currentUserId, syncPayload.requestedLocalKeys);
                }
                // 有书架变更或仅拉取时请求书架同步
                if (syncPayload.hasBookshelfSyncChanges || syncPayload.pullOnly) {
                    Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                            .getRetrofit()
                            .create(Api.class);
                    DataBean<JsonElement> bookshelfSyncResult = api.syncBookshelf(
                            getSyncDeviceId(),
                            getBookshelfSyncTime(currentUserId),
                            syncPayload.bookshelfLocalChanges
                    ).blockingFirst();
                    if (bookshelfSyncResult != null) {
                        if (bookshelfSyncResult.code == 0) {
                            result.bookshelfSyncSucceeded = true;
                            result.syncDataBean = parseBookshelfSyncData(bookshelfSyncResult.getData());
                            if (result.syncDataBean != null && hasServerBookshelfChanges(result.syncDataBean)) {
                                result.needRefresh = true;
                            }
                        } else {
                            Log.w("HomeFragment", "executeBookshelfSync: " + bookshelfSyncResult.msg);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("HomeFragment", "executeBookshelfSync failed", e);
            }
            // If the fragment is detached, only the in-progress flag is cleared. No state is
            // updated and no follow-up sync runs.
            Activity currentActivity = getActivity();
            if (currentActivity == null) {
                cloudSyncInProgress = false;
                return;
            }
            currentActivity.runOnUiThread(() -> {
                if (!isAdded()) {
                    cloudSyncInProgress = false;
                    return;
                }
                // The round counts as successful only if the book sync, the bookshelf sync and the
                // add-to-shelf step all succeeded. Only then are the sent delete keys cleared and
                // the requested books marked synced.
                boolean overallSucceeded = bookSyncSucceeded
                        && result.bookshelfSyncSucceeded
                        && result.addToBookshelfSucceeded;
                if (overallSucceeded) {
                    removePendingDeletedBookKeys(currentUserId, syncPayload.sentDeletedBookKeys);
                    BookshelfSyncState.removePendingSyncIds(currentUserId, syncPayload.requestedLocalKeys);
                    markBooksSynced(currentUserId, syncPayload.requestedLocalKeys);
                } else {
                    // The pending sync IDs sent this round are removed on failure too, so a failed
                    // round does not leave them queued here.
                    BookshelfSyncState.removePendingSyncIds(currentUserId, syncPayload.requestedLocalKeys);
                }
                if (result.syncDataBean != null) {
                    // The sync time is saved whenever the server returned parsable data, even when
                    // the overall round failed.
                    saveBookshelfSyncTime(currentUserId, result.syncDataBean.getSync_time());
                }
                finishCloudSync(syncPayload, result.needRefresh, overallSucceeded);
            });
        }).start();
    }

    /**
     * 按 file_hash 将本地书籍的远端 book_key 对齐到书架中的 res_key。
     */
    private void reconcileLocalBookKeysAfterBookshelfAdd(String currentUserId, Set<Integer> localBookIds) {
        if (TextUtils.isEmpty(currentUserId) || localBookIds == null || localBookIds.isEmpty()) {
            return;
        }
        try {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class);
            DataBean<List<BookshelfItemBean>> bookshelfResult = api.getBookshelfList().blockingFirst();
            if (bookshelfResult == null || bookshelfResult.code != 0 || bookshelfResult.getData() == null) {
                return;
            }
            Set<String> shelfResKeys = new HashSet<>();
            for (BookshelfItemBean item : bookshelfResult.getData()) {
                if (item != null && !TextUtils.isEmpty(item.getRes_key())) {
                    shelfResKeys.add(item.getRes_key());
                }
            }
            if (shelfResKeys.isEmpty()) {
                return;
            }
            DataBean<List<BookListItemBean>> remoteBooksResult = api.getBookList().blockingFirst();
            if (remoteBooksResult == null || remoteBooksResult.code != 0 || remoteBooksResult.getData() == null) {
                return;
            }
            Map<String, String> hashToShelfKey = new HashMap<>();
            for (BookListItemBean remote : remoteBooksResult.getData()) {
                if (remote == null || TextUtils.isEmpty(remote.getBook_key())
                        || TextUtils.isEmpty(remote.getFile_hash())) {
                    continue;
                }
                // Only remote books that are on the shelf are mapped. When several share a file
                // hash, the first one in the list wins.
                if (shelfResKeys.contains(remote.getBook_key()) && !hashToShelfKey.containsKey(remote.getFile_hash())) {
                    hashToShelfKey.put(remote.getFile_hash(), remote.getBook_key());
                }
            }
            boolean changed = false;
            for (Integer localBookId : localBookIds) {
                // Null and non-positive IDs are skipped. The ID is looked up as its decimal
                // string, e.g. 15 -> "15".
                if (localBookId == null || localBookId <= 0) {
                    continue;
                }
                BookInfo localBookInfo = appDatabase.bookInfoDao()
                        .getBookInfoByKey(String.valueOf(localBookId));
                if (localBookInfo == null || TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
                    continue;
                }
                String shelfKey = hashToShelfKey.get(localBookInfo.getRemoteFileHash());
                // Skip when no shelf book has this hash, or when the local key already matches.
                if (TextUtils.isEmpty(shelfKey) || TextUtils.equals(shelfKey, localBookInfo.getRemoteBookKey())) {
                    continue;
                }
                Log.i("HomeFragment", "reconcile book key: local " + localBookInfo.getRemoteBookKey()
                        + " -> shelf " + shelfKey + ", book=" + localBookInfo.getTitle());
                localBookInfo.setRemoteBookKey(shelfKey);
                appDatabase.bookInfoDao().update(localBookInfo);
                // Notes are re-claimed after the key changes so they follow the new remote book
                // key.
                BookNoteSyncManager.reclaimLocalBookNotesForUser(localBookId, currentUserId);
                changed = true;
            }
            // The local list is refreshed only when at least one key was rewritten.
            if (changed) {
                refreshLocalAndDisplay();
            }
        } catch (Throwable e) {
            Log.e("HomeFragment", "reconcileLocalBookKeysAfterBookshelfAdd failed", e);
        }
    }

    /** 将加架请求去重后加入同步队列 */
    private void enqueueAddBookToBookshelf(
            SyncPayload syncPayload,
            String bookKey,
            String fileHash,
            String fileName,
            long fileSize
    ) {
        // Requests missing a key, hash or name, or with size <= 0, are dropped silently.
        if (syncPayload == null
                || TextUtils.isEmpty(bookKey)
                || TextUtils.isEmpty(fileHash)
                || TextUtils.isEmpty(fileName)
                || fileSize <= 0) {
            return;
        }
        // Duplicates are detected by joining all four fields, e.g. "k1#abc#a.epub#1024". A request
        // differing in any field is kept.
        String requestKey = bookKey + "#" + fileHash + "#" + fileName + "#" + fileSize;
        for (AddBookToBookshelfRequest request : syncPayload.addBookToBookshelfRequests) {
            if (request != null
                    && TextUtils.equals(request.bookKey + "#" + request.fileHash + "#" + request.fileName + "#" + request.fileSize, requestKey)) {
                return;
            }
        }
        syncPayload.addBookToBookshelfRequests.add(
                new AddBookToBookshelfRequest(bookKey, fileHash, fileName, fileSize)
        );
        // Setting this makes executeBookshelfSync request a refresh even if the add later fails.
        syncPayload.hasBookshelfLocalChanges = true;
    }

    /** 执行加架请求，任一成功时返回 true */
    private boolean executeAddBookToBookshelfRequests(
            String currentUserId,
            List<AddBookToBookshelfRequest> requests
    ) {
        if (requests == null || requests.isEmpty()) {
            return false;
        }
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class);
        boolean succeeded = false;
        Set<String> addedBookKeys = new HashSet<>();
        // Each request is tried independently, so one failure or exception does not stop the rest.
        // The method returns true if any request succeeded, even when others failed.
        for (AddBookToBookshelfRequest request : requests) {
            if (request == null
                    || TextUtils.isEmpty(request.fileHash)
                    || TextUtils.isEmpty(request.fileName)
                    || request.fileSize <= 0) {
                continue;
            }
            try {
                DataBean<?> addToShelfResult = api.addBookToBookshelf(
                        request.fileHash,
                        request.fileName,
                        request.fileSize
                ).blockingFirst();
                if (addToShelfResult != null && addToShelfResult.code == 0) {
                    succeeded = true;
                    // Only successful requests that carry a book key are remembered as pending
                    // shelf adds.
                    if (!TextUtils.isEmpty(request.bookKey)) {
                        addedBookKeys.add(request.bookKey);
                    }
                } else if (addToShelfResult != null) {
                    Log.w("HomeFragment", "addBookToBookshelf: "
                            + addToShelfResult.msg + ", file=" + request.fileName);
                }
            } catch (Throwable e) {
                Log.e("HomeFragment", "addBookToBookshelf failed: " + request.fileName, e);
            }
        }
        if (!addedBookKeys.isEmpty()) {
            rememberPendingBookshelfAddKeys(currentUserId, addedBookKeys);
        }
        return succeeded;
    }

    /** 同步完成后刷新本地列表、采纳游客笔记并处理云端收尾 */
    private void finishCloudSync(SyncPayload syncPayload, boolean needRefresh, boolean bookSyncSucceeded) {
        // The flag is cleared before the follow-up work, so maybeStartCloudSync below can begin a
        // new round.
        cloudSyncInProgress = false;
        if (isAdded()) {
            if (syncPayload.localDataChanged) {
                refreshLocalAndDisplay();
            }
            GuestReadingSyncManager.adoptAndSync(requireContext().getApplicationContext());
            // An empty string is passed when no user ID is stored.
            BookNoteSyncManager.adoptGuestNotesForUser(SPUtils.getInstance().getString("userid", ""));
            BookNoteSyncManager.retryPendingSync();
            syncPendingReadReportsFromBookshelf();
            // A refresh takes priority. Another sync round starts only when no refresh is needed
            // and pending books remain.
            if (needRefresh && bookSyncSucceeded) {
                requestRemoteBookshelf();
                requestRemoteBookList();
            } else if (bookSyncSucceeded && hasPendingLocalCloudSync()) {
                // 本轮成功但仍有待同步书籍，继续同步
                maybeStartCloudSync();
            }
        }
    }

    /** 解析书籍同步接口返回值 */
    private BookSyncDataBean parseBookSyncData(JsonElement rawData) {
        return parseSyncData(rawData, BookSyncDataBean.class);
    }

    /** 解析书架同步接口返回值 */
    private BookshelfSyncDataBean parseBookshelfSyncData(JsonElement rawData) {
        return parseSyncData(rawData, BookshelfSyncDataBean.class);
    }

    /**
     * @description 同步成功后解析业务数据
     * @param rawData 接口返回 data
     * @param clazz 目标类型
     */
    private <T> T parseSyncData(JsonElement rawData, Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            // Null or JSON null yields an empty instance, not null. newInstance needs an
            // accessible no-arg constructor; otherwise the catch returns null.
            if (rawData == null || rawData.isJsonNull()) {
                return clazz.newInstance();
            }
            if (rawData.isJsonObject()) {
                return gson.fromJson(rawData, clazz);
            }
            // For an array, only the first element is used. An empty array, or a first element
            // that is not an object, yields an empty instance.
            if (rawData.isJsonArray()) {
                if (rawData.getAsJsonArray().size() <= 0) {
                    return clazz.newInstance();
                }
                JsonElement firstElement = rawData.getAsJsonArray().get(0);
                if (firstElement != null && firstElement.isJsonObject()) {
                    return gson.fromJson(firstElement, clazz);
                }
                return clazz.newInstance();
            }
            // A primitive value yields null, so callers skip saving the sync time.
            Log.w("HomeFragment", "parseSyncData: unexpected data shape for "
                    + clazz.getSimpleName() + ", data=" + rawData);
            return null;
        } catch (Exception e) {
            Log.e("HomeFragment", "parseSyncData failed: "
                    + clazz.getSimpleName() + ", data=" + rawData, e);
            return null;
        }
    }

    /** 是否存在仍未成功同步的本地书籍 */
    private boolean hasPendingLocalCloudSync() {
        // Without a logged-in user there is never anything pending.
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return false;
        }
        return !BookshelfSyncState.getPendingSyncIds(currentUserId).isEmpty();
    }

    /**
     * 构造包含 add/update/delete 的本地变更 JSON
     */
    private String buildLocalChangesJson(JSONArray addArray, JSONArray updateArray, JSONArray deleteArray) {
        JSONObject localChanges = new JSONObject();
        try {
            // Null arrays become empty ones, so the output always has all three keys, e.g.
            // {"add":[],"update":[],"delete":[]}.
            localChanges.put("add", addArray == null ? new JSONArray() : addArray);
            localChanges.put("update", updateArray == null ? new JSONArray() : updateArray);
            localChanges.put("delete", deleteArray == null ? new JSONArray() : deleteArray);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildLocalChangesJson failed", e);
        }
        return localChanges.toString();
    }

    /** 构造新增书籍同步字段 */
    private JSONObject buildBookAddJson(
            String localResKey,
            String latestFileHash,
            BookInfo bookInfo,
            File localBookFile,
            long updateTime,
            String coverPath,
            UploadedBookFile uploadedBookFile
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", localResKey);
            putNullable(jsonObject, "file_hash", latestFileHash);
            jsonObject.put("file_name", localBookFile.getName());
            putNullable(jsonObject, "title", bookInfo.getTitle());
            putNullable(jsonObject, "cover_path", coverPath);
            // A missing file is reported with size 0.
            jsonObject.put("file_size", localBookFile.exists() ? localBookFile.length() : 0L);
            applyUploadedBookFile(jsonObject, uploadedBookFile);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookAddJson failed", e);
        }
        return jsonObject;
    }

    /** 构造更新书籍同步字段 */
    private JSONObject buildBookUpdateJson(
            String updateBookKey,
            String updateFileHash,
            BookInfo bookInfo,
            String coverPath,
            File candidateFile,
            UploadedBookFile uploadedBookFile
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", updateBookKey);
            putNullable(jsonObject, "file_hash", updateFileHash);
            putNullable(jsonObject, "file_name", candidateFile == null ? null : candidateFile.getName());
            putNullable(jsonObject, "title", bookInfo.getTitle());
            putNullable(jsonObject, "cover_path", coverPath);
            // Size is 0 when there is no candidate file or it no longer exists.
            jsonObject.put("file_size", candidateFile != null && candidateFile.exists() ? candidateFile.length() : 0L);
            applyUploadedBookFile(jsonObject, uploadedBookFile);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookUpdateJson failed", e);
        }
        return jsonObject;
    }

    /** 构造删除书籍同步字段 */
    private JSONObject buildBookDeleteJson(String deleteBookKey, long updateTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", deleteBookKey);
            jsonObject.put("delete_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookDeleteJson failed", e);
        }
        return jsonObject;
    }

    /** 构造新增书架动态同步字段 */
    private JSONObject buildBookshelfAddJson(
            String bookKey,
            BookInfo bookInfo,
            String currentUserId,
            LoginBean userInfo,
            long updateTime,
            String coverPath
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The key is derived from user and book, so adding the same book for the same user
            // always produces the same bookshelf_key.
            jsonObject.put("bookshelf_key", buildStableBookshelfKey(currentUserId, bookKey));
            jsonObject.put("res_type", 1);
            jsonObject.put("res_key", bookKey);
            JSONObject resObject = new JSONObject();
            resObject.put("cover_path", TextUtils.isEmpty(coverPath) ? "" : coverPath);
            String title = TextUtils.isEmpty(bookInfo.getTitle()) ? "" : bookInfo.getTitle();
            resObject.put("title", title);
            // New shelf entries always start at progress 0.
            resObject.put("progress", 0);
            // The user field comes from buildBookshelfUserJson, with id, nickname and head_pic.
            resObject.put("user", buildBookshelfUserJson(currentUserId, userInfo));
            jsonObject.put("res", resObject);
            jsonObject.put("update_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfAddJson failed", e);
        }
        return jsonObject;
    }

    /** 构造更新书架动态同步字段 */
    private JSONObject buildBookshelfUpdateJson(
            String bookshelfKey,
            String bookKey,
            BookInfo bookInfo,
            long updateTime,
            String coverPath
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty bookshelf key is omitted rather than sent as an empty string. The same
            // applies to cover_path below.
            if (!TextUtils.isEmpty(bookshelfKey)) {
                jsonObject.put("bookshelf_key", bookshelfKey);
            }
            jsonObject.put("res_type", 1);
            jsonObject.put("res_key", bookKey);
            JSONObject resObject = new JSONObject();
            String title = TextUtils.isEmpty(bookInfo.getTitle()) ? "" : bookInfo.getTitle();
            resObject.put("title", title);
            if (!TextUtils.isEmpty(coverPath)) {
                resObject.put("cover_path", coverPath);
            }
            jsonObject.put("res", resObject);
            jsonObject.put("update_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfUpdateJson failed", e);
        }
        return jsonObject;
    }

    /**
     * @description 以用户 ID 与 bookKey 的 MD5 作为稳定的书架 key
     */
    private String buildStableBookshelfKey(String currentUserId, String bookKey) {
        // Without a book key there is nothing stable to hash, so the result comes from
        // generateRemoteBookKey instead.
        if (TextUtils.isEmpty(bookKey)) {
            return generateRemoteBookKey();
        }
        // Guests hash under the "guest" prefix. For example, user "42" and book "abc" hash
        // "42:abc".
        String baseKey = (TextUtils.isEmpty(currentUserId) ? "guest" : currentUserId) + ":" + bookKey;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(baseKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hashBytes.length * 2);
            for (byte value : hashBytes) {
                // %02x on a byte prints its unsigned value as two hex digits, so the 16-byte
                // digest becomes 32 lowercase hex characters.
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("HomeFragment", "buildStableBookshelfKey failed", e);
            return generateRemoteBookKey();
        }
    }

    /** 构造删除书架动态同步字段 */
    private JSONObject buildBookshelfDeleteJson(String bookshelfKey, long updateTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookshelf_key", bookshelfKey);
            jsonObject.put("delete_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfDeleteJson failed", e);
        }
        return jsonObject;
    }

    /** 构造同步接口 user 字段，字段名使用 id/nickname/head_pic */
    private JSONObject buildBookshelfUserJson(String currentUserId, LoginBean userInfo) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", parseIntSafely(currentUserId));
            // The stored username is used when the login info has no nickname; it is "" if that is
            // missing too.
            String nickname = userInfo != null && !TextUtils.isEmpty(userInfo.getNickname())
                    ? userInfo.getNickname()
                    : SPUtils.getInstance().getString("username", "");
            userJson.put("nickname", nickname);
            putNullable(userJson, "head_pic", userInfo == null ? null : userInfo.getHeadPic());
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfUserJson failed", e);
        }
        return userJson;
    }

    /** 待执行的加架请求 */
    private static class AddBookToBookshelfRequest {
        final String bookKey;
        final String fileHash;
        final String fileName;
        final long fileSize;

        AddBookToBookshelfRequest(String bookKey, String fileHash, String fileName, long fileSize) {
            this.bookKey = bookKey;
            this.fileHash = fileHash;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    /**
     * Uploads the book file in chunks and merges them, resuming from the indices the server
     * reports. Returns null when inputs are missing, the remote copy is already complete, or the
     * server rejects init or merge.
     */
    @Nullable
    private UploadedBookFile uploadBookFileIfNeeded(String bookKey,
                                                    File bookFile,
                                                    String fileHash,
                                                    BookListItemBean remoteBook,
                                                    Consumer<Double> progressCallback) {
        if (TextUtils.isEmpty(bookKey) || TextUtils.isEmpty(fileHash)
                || bookFile == null || !bookFile.exists() || !bookFile.isFile()
                || bookFile.length() <= 0) {
            return null;
        }
        // Status 2 together with a file path is what this method itself reports on success, so the
        // remote copy is treated as complete and nothing is uploaded.
        if (remoteBook != null && !TextUtils.isEmpty(remoteBook.getFile_path())
                && remoteBook.getSync_status() == 2) {
            return null;
        }

        try {
            Api api = HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class);
            DataBean<BookUploadSessionBean> initResponse = api.uploadBookInit(
                    bookKey,
                    bookFile.getName(),
                    bookFile.length(),
                    fileHash
            ).blockingFirst();
            if (initResponse == null || initResponse.code != 0 || initResponse.getData() == null) {
                if (initResponse != null) {
                    Log.w("HomeFragment", "uploadBookInit: " + initResponse.msg
                            + ", file=" + bookFile.getName());
                }
                return null;
            }

            BookUploadSessionBean session = initResponse.getData();
            // The server already has this file, so no chunks are sent. Only this path carries the
            // session's upload id as remoteBookKey; the merge path below leaves it null.
            if (session.isSeconds() && !TextUtils.isEmpty(session.getFilePath())) {
                if (progressCallback != null) {
                    progressCallback.accept(100d);
                }
                return new UploadedBookFile(session.getFilePath(), 1, 2, session.getUploadId());
            }

            // A non-positive chunk count from the server means the whole file is sent as one chunk
            // at index 0.
            int totalChunks = session.getTotalChunks() > 0 ? session.getTotalChunks() : 1;
            Set<Integer> uploadedIndices = new HashSet<>();
            if (session.getUploadedIndices() != null) {
                uploadedIndices.addAll(session.getUploadedIndices());
            }

            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                // Checked before every index, even ones that will be skipped as already uploaded,
                // so a lost connection aborts the loop at the next chunk.
                if (!isNetworkAvailable()) {
                    throw new IOException("network unavailable during chunk upload");
                }
                if (!uploadedIndices.contains(chunkIndex)) {
                    uploadBookChunk(api, bookKey, bookFile, totalChunks, chunkIndex);
                }
                if (progressCallback != null) {
                    // Progress also advances for chunks the server already had. With 4 chunks it
                    // reports 25, 50, 75 and 100, even when the upload resumes partway.
                    progressCallback.accept(((chunkIndex + 1) * 100d) / totalChunks);
                }
            }

            DataBean<BookUploadSessionBean> mergeResponse = api.uploadBookMerge(
                    bookKey,
                    bookFile.getName(),
                    fileHash
            ).blockingFirst();
            if (mergeResponse != null && mergeResponse.code == 0
                    && mergeResponse.getData() != null
                    && !TextUtils.isEmpty(mergeResponse.getData().getFilePath())) {
                if (progressCallback != null) {
                    progressCallback.accept(100d);
                }
                return new UploadedBookFile(mergeResponse.getData().getFilePath(), 1, 2, null);
            }
            if (mergeResponse != null) {
                Log.w("HomeFragment", "uploadBookMerge: " + mergeResponse.msg
                        + ", file=" + bookFile.getName());
            }
        } catch (Throwable throwable) {
            Log.e("HomeFragment", "uploadBookFileIfNeeded failed: " + bookFile.getAbsolutePath(), throwable);
            if (throwable instanceof IOException) {
                throw new UncheckedIOException((IOException) throwable);
            }
            if (throwable instanceof UncheckedIOException) {
                throw (UncheckedIOException) throwable;
            }
        }
        return null;
    }

    private void uploadBookChunk(Api api, String bookKey, File bookFile, int totalChunks, int chunkIndex) {
        long length = bookFile.length();
        // Ceiling division so that totalChunks pieces cover the whole file. For example, a length
        // of 10 with 3 chunks gives a size of 4, offsets 0, 4 and 8, and sizes 4, 4 and 2. With a
        // length of 2 and 3 chunks the size is clamped to 1, and chunk 2 gets size 0, so the check
        // below skips it.
        long maxChunkSize = Math.max(1L, (length + totalChunks - 1L) / totalChunks);
        long offset = maxChunkSize * (long) chunkIndex;
        long chunkSize = Math.min(maxChunkSize, length - offset);
        if (chunkSize <= 0) {
            return;
        }

        RangeFileRequestBody chunkBody = new RangeFileRequestBody(bookFile, offset, chunkSize);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                "file",
                normalizeChunkFileName(bookFile.getName(), chunkIndex),
                chunkBody
        );
        DataBean<BookUploadChunkBean> response = api.uploadBookChunk(
                createPlainTextRequestBody(bookKey),
                createPlainTextRequestBody(String.valueOf(chunkIndex)),
                createPlainTextRequestBody(String.valueOf(totalChunks)),
                filePart
        ).blockingFirst();
        // Any non-zero code stops the whole upload. The exception is caught in
        // uploadBookFileIfNeeded, which then returns null.
        if (response == null || response.code != 0) {
            throw new IllegalStateException("uploadBookChunk failed: "
                    + (response == null ? "empty response" : response.msg)
                    + ", chunk=" + chunkIndex);
        }
    }

    private RequestBody createPlainTextRequestBody(String value) {
        // A null value is sent as an empty text part rather than being omitted.
        return RequestBody.create(TEXT_PLAIN, value != null ? value : "");
    }

    /**
     * The chunk index is prefixed before encoding. Index 3 of "a b.epub" gives "3_a+b.epub". An
     * empty name falls back to "book.part".
     */
    private String normalizeChunkFileName(String originalFileName, int chunkIndex) {
        String safeName = TextUtils.isEmpty(originalFileName) ? "book.part" : originalFileName;
        String value = chunkIndex + "_" + safeName;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.replaceAll("[^\\x00-\\x7F]", "_");
        }
    }

    /**
     * Cover priority is the bookshelf resource cover, then the remote book cover, then the
     * uploaded local image. Only successful uploads are cached, so a failed upload is retried on
     * the next call.
     */
    private String resolveCoverPathForSync(@Nullable BookInfo bookInfo,
                                           @Nullable BookListItemBean remoteBook,
                                           @Nullable BookshelfItemBean remoteBookshelfItem) {
        if (bookInfo == null) {
            return null;
        }
        String coverPath = null;
        if (remoteBookshelfItem != null && remoteBookshelfItem.getRes() != null) {
            coverPath = remoteBookshelfItem.getRes().getCover_path();
        }
        if (TextUtils.isEmpty(coverPath) && remoteBook != null) {
            coverPath = remoteBook.getCover_path();
        }
        if (!TextUtils.isEmpty(coverPath)) {
            return coverPath;
        }

        String localCoverPath = bookInfo.getImagePath();
        if (TextUtils.isEmpty(localCoverPath)) {
            return null;
        }
        String cachedPath = coverUploadPathCache.get(localCoverPath);
        if (!TextUtils.isEmpty(cachedPath)) {
            return cachedPath;
        }

        cachedPath = uploadLocalCoverImage(localCoverPath);
        if (!TextUtils.isEmpty(cachedPath)) {
            coverUploadPathCache.put(localCoverPath, cachedPath);
        }
        return cachedPath;
    }

    @Nullable
    private String uploadLocalCoverImage(String localCoverPath) {
        if (TextUtils.isEmpty(localCoverPath)) {
            return null;
        }
        File coverFile = new File(localCoverPath);
        if (!coverFile.exists() || !coverFile.isFile()) {
            return null;
        }
        try {
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), coverFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData(
                    "file",
                    normalizeCoverUploadFileName(coverFile.getName()),
                    requestFile
            );
            DataBean<UploadImageBean> response = HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .uploadImage("cover", body)
                    .blockingFirst();
            // Prefers the path field over the url field. Either one is returned without a host or
            // leading slash.
            if (response != null && response.code == 0 && response.getData() != null) {
                UploadImageBean data = response.getData();
                if (!TextUtils.isEmpty(data.getPath())) {
                    return stripHost(data.getPath());
                }
                if (!TextUtils.isEmpty(data.getUrl())) {
                    return stripHost(data.getUrl());
                }
            } else if (response != null) {
                Log.w("HomeFragment", "uploadLocalCoverImage: " + response.msg
                        + ", file=" + coverFile.getName());
            }
        } catch (Throwable throwable) {
            Log.e("HomeFragment", "uploadLocalCoverImage failed: " + localCoverPath, throwable);
        }
        return null;
    }

    private String normalizeCoverUploadFileName(String originalFileName) {
        if (TextUtils.isEmpty(originalFileName)) {
            return "book_cover.png";
        }
        // Trims only the trailing underscore, so "cover.png_" is sent as "cover.png".
        if (originalFileName.endsWith(".png_")) {
            return originalFileName.substring(0, originalFileName.length() - 1);
        }
        return originalFileName;
    }

    private String stripHost(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            int schemeIndex = value.indexOf("://");
            if (schemeIndex < 0) {
                return value.startsWith("/") ? value.substring(1) : value;
            }
            int slashIndex = value.indexOf('/', schemeIndex + 3);
            if (slashIndex < 0) {
                return "";
            }
            return value.substring(slashIndex + 1);
        } catch (Throwable ignore) {
            return value;
        }
    }

    /**
     * An empty string is written as JSON null, so the two cannot be told apart downstream.
     */
    private void putNullable(JSONObject object, String key, @Nullable String value) throws JSONException {
        if (TextUtils.isEmpty(value)) {
            object.put(key, JSONObject.NULL);
        } else {
            object.put(key, value);
        }
    }

    private void applyUploadedBookFile(JSONObject bookObject,
                                       @Nullable UploadedBookFile uploadedBookFile) throws JSONException {
        // Leaves the existing fields untouched when no file was uploaded.
        if (bookObject == null || uploadedBookFile == null
                || TextUtils.isEmpty(uploadedBookFile.filePath)) {
            return;
        }
        bookObject.put("file_path", uploadedBookFile.filePath);
        bookObject.put("sync_policy", uploadedBookFile.syncPolicy);
        bookObject.put("sync_status", uploadedBookFile.syncStatus);
    }

    /**
     * Reasons to update the remote book are: a non-empty local title that differs from the remote
     * one, a cloud cover the remote book lacks, or an uploaded file when the remote book has no
     * file path or a different sync status. An empty local title never triggers an update.
     */
    private boolean shouldUpdateRemoteBook(@Nullable BookInfo bookInfo,
                                           @Nullable BookListItemBean remoteBook,
                                           @Nullable String cloudCoverPath,
                                           @Nullable UploadedBookFile uploadedBookFile) {
        if (bookInfo == null || remoteBook == null) {
            return false;
        }
        if (!TextUtils.isEmpty(bookInfo.getTitle())
                && !TextUtils.equals(bookInfo.getTitle(), remoteBook.getTitle())) {
            return true;
        }
        if (!TextUtils.isEmpty(cloudCoverPath)
                && TextUtils.isEmpty(remoteBook.getCover_path())) {
            return true;
        }
        return uploadedBookFile != null
                && !TextUtils.isEmpty(uploadedBookFile.filePath)
                && (TextUtils.isEmpty(remoteBook.getFile_path())
                || remoteBook.getSync_status() != uploadedBookFile.syncStatus);
    }

    private boolean shouldUpdateRemoteBookshelf(@Nullable BookInfo bookInfo,
                                                @Nullable BookshelfItemBean remoteBookshelfItem,
                                                @Nullable String cloudCoverPath) {
        if (bookInfo == null || remoteBookshelfItem == null) {
            return false;
        }
        BookshelfItemBean.ResBean remoteRes = remoteBookshelfItem.getRes();
        String remoteTitle = remoteRes != null ? remoteRes.getTitle() : null;
        String remoteCoverPath = remoteRes != null ? remoteRes.getCover_path() : null;
        // A missing remote resource counts as having no title and no cover, so any non-empty local
        // title or cloud cover triggers an update.
        return (!TextUtils.isEmpty(bookInfo.getTitle())
                && !TextUtils.equals(bookInfo.getTitle(), remoteTitle))
                || (!TextUtils.isEmpty(cloudCoverPath)
                && TextUtils.isEmpty(remoteCoverPath));
    }

    /**
     * Returns null when no user data is stored or the stored JSON cannot be parsed.
     */
    private LoginBean getCurrentLoginBean() {
        String userDataJson = SPUtils.getInstance().getString("userData", "");
        if (TextUtils.isEmpty(userDataJson)) {
            return null;
        }
        try {
            return new Gson().fromJson(userDataJson, LoginBean.class);
        } catch (JsonSyntaxException e) {
            Log.e("HomeFragment", "getCurrentLoginBean failed", e);
            return null;
        }
    }

    private String getSyncDeviceId() {
        String androidId = Settings.Secure.getString(
                requireContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // Falls back to a fixed id when ANDROID_ID is empty.
        return TextUtils.isEmpty(androidId) ? "android-debug-device" : androidId;
    }

    /**
     * Stored per user, and 0 when this user has never synced.
     */
    private long getBookSyncTime(String userId) {
        return SPUtils.getInstance().getLong("book_sync_time_" + userId, 0L);
    }

    private void saveBookSyncTime(String userId, long timestamp) {
        // An empty user or a non-positive timestamp is ignored, so a stored time is never reset to
        // 0 here.
        if (TextUtils.isEmpty(userId) || timestamp <= 0L) {
            return;
        }
        SPUtils.getInstance().putLong("book_sync_time_" + userId, timestamp);
    }

    private long getBookshelfSyncTime(String userId) {
        return SPUtils.getInstance().getLong("bookshelf_sync_time_" + userId, 0L);
    }

    private void saveBookshelfSyncTime(String userId, long timestamp) {
        if (TextUtils.isEmpty(userId) || timestamp <= 0L) {
            return;
        }
        SPUtils.getInstance().putLong("bookshelf_sync_time_" + userId, timestamp);
    }

    /**
     * Entries may be objects with snake_case, camelCase or res_key aliases, or bare strings. A
     * bare string becomes a bookKey with no bookshelf key. Stored text that cannot be parsed
     * yields an empty list.
     */
    private List<PendingDeleteEntry> getPendingDeletedBooks(String userId) {
        List<PendingDeleteEntry> pendingDeletes = new ArrayList<>();
        if (TextUtils.isEmpty(userId)) {
            return pendingDeletes;
        }
        String json = SPUtils.getInstance().getString(
                "pending_book_delete_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject object = (JSONObject) item;
                    addPendingDeleteEntry(
                            pendingDeletes,
                            firstNonEmpty(object.optString("book_key"), object.optString("bookKey"), object.optString("res_key")),
                            firstNonEmpty(object.optString("bookshelf_key"), object.optString("bookshelfKey"))
                    );
                } else {
                    addPendingDeleteEntry(pendingDeletes, array.optString(i), null);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getPendingDeletedBooks failed", e);
        }
        return pendingDeletes;
    }

    /**
     * Book keys and bookshelf keys are mixed in one set, so a lookup matches either kind.
     */
    private java.util.Set<String> getPendingDeletedBookKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        for (PendingDeleteEntry entry : getPendingDeletedBooks(userId)) {
            if (entry == null) {
                continue;
            }
            if (!TextUtils.isEmpty(entry.bookKey)) {
                bookKeys.add(entry.bookKey);
            }
            if (!TextUtils.isEmpty(entry.bookshelfKey)) {
                bookKeys.add(entry.bookshelfKey);
            }
        }
        return bookKeys;
    }

    private void enqueuePendingDeletedBook(String userId, String bookKey, @Nullable String bookshelfKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(bookKey)) {
            return;
        }
        List<PendingDeleteEntry> pendingDeletes = getPendingDeletedBooks(userId);
        addPendingDeleteEntry(pendingDeletes, bookKey, bookshelfKey);
        savePendingDeletedBooks(userId, pendingDeletes);
    }

    /**
     * Matches only on an entry's bookKey. A key that appears only as a bookshelfKey does not
     * remove its entry. Storage is rewritten only when something was removed.
     */
    private void removePendingDeletedBookKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        List<PendingDeleteEntry> pendingDeletes = getPendingDeletedBooks(userId);
        boolean changed = false;
        for (Iterator<PendingDeleteEntry> iterator = pendingDeletes.iterator(); iterator.hasNext(); ) {
            PendingDeleteEntry entry = iterator.next();
            if (entry != null && bookKeys.contains(entry.bookKey)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            savePendingDeletedBooks(userId, pendingDeletes);
        }
    }

    /**
     * Always writes the canonical "book_key"/"bookshelf_key" form, so aliased entries read above
     * are normalised on the next save. Entries without a bookKey are dropped, and a null list
     * stores "[]".
     */
    private void savePendingDeletedBooks(String userId, List<PendingDeleteEntry> pendingDeletes) {
        JSONArray array = new JSONArray();
        if (pendingDeletes != null) {
            for (PendingDeleteEntry entry : pendingDeletes) {
                if (entry == null || TextUtils.isEmpty(entry.bookKey)) {
                    continue;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("book_key", entry.bookKey);
                    if (!TextUtils.isEmpty(entry.bookshelfKey)) {
                        object.put("bookshelf_key", entry.bookshelfKey);
                    }
                    array.put(object);
                } catch (JSONException e) {
                    Log.e("HomeFragment", "savePendingDeletedBooks failed", e);
                }
            }
        }
        SPUtils.getInstance().putString(
                "pending_book_delete_" + userId,
                array.toString()
        );
    }

    /**
     * Deduplicates by bookKey. A later call may fill in a missing bookshelf key but never replaces
     * one that is already set.
     */
    private void addPendingDeleteEntry(List<PendingDeleteEntry> pendingDeletes,
                                       String bookKey,
                                       @Nullable String bookshelfKey) {
        if (pendingDeletes == null || TextUtils.isEmpty(bookKey)) {
            return;
        }
        for (int i = 0; i < pendingDeletes.size(); i++) {
            PendingDeleteEntry entry = pendingDeletes.get(i);
            if (entry != null && TextUtils.equals(bookKey, entry.bookKey)) {
                if (!TextUtils.isEmpty(bookshelfKey) && TextUtils.isEmpty(entry.bookshelfKey)) {
                    pendingDeletes.set(i, new PendingDeleteEntry(bookKey, bookshelfKey));
                }
                return;
            }
        }
        pendingDeletes.add(new PendingDeleteEntry(bookKey, bookshelfKey));
    }

    /**
     * Stored text that cannot be parsed yields an empty set, and empty strings are skipped.
     */
    private java.util.Set<String> getSuppressedBookshelfAddKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return bookKeys;
        }
        String json = SPUtils.getInstance().getString(
                "suppressed_bookshelf_add_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value)) {
                    bookKeys.add(value);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getSuppressedBookshelfAddKeys failed", e);
        }
        return bookKeys;
    }

    private void saveSuppressedBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (String bookKey : bookKeys) {
            if (!TextUtils.isEmpty(bookKey)) {
                array.put(bookKey);
            }
        }
        SPUtils.getInstance().putString(
                "suppressed_bookshelf_add_" + userId,
                array.toString()
        );
    }

    /**
     * Storage is rewritten only when the set actually grew.
     */
    private void suppressBookshelfAutoAdd(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> suppressedBookshelfAddKeys = getSuppressedBookshelfAddKeys(userId);
        if (suppressedBookshelfAddKeys.addAll(bookKeys)) {
            saveSuppressedBookshelfAddKeys(userId, suppressedBookshelfAddKeys);
        }
    }

    private void removeSuppressedBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> suppressedBookshelfAddKeys = getSuppressedBookshelfAddKeys(userId);
        // Storage is rewritten only when a key was actually removed.
        if (suppressedBookshelfAddKeys.removeAll(bookKeys)) {
            saveSuppressedBookshelfAddKeys(userId, suppressedBookshelfAddKeys);
        }
    }

    /**
     * Keys that are present again on the remote bookshelf are removed from both the suppressed and
     * the pending-add sets.
     */
    private void clearRecoveredBookshelfSuppressions(String userId, @Nullable List<BookshelfItemBean> remoteBookshelf) {
        if (TextUtils.isEmpty(userId) || remoteBookshelf == null || remoteBookshelf.isEmpty()) {
            return;
        }
        java.util.Set<String> recoveredKeys = new HashSet<>();
        for (BookshelfItemBean bookshelfItemBean : remoteBookshelf) {
            if (bookshelfItemBean == null || TextUtils.isEmpty(bookshelfItemBean.getRes_key())) {
                continue;
            }
            recoveredKeys.add(bookshelfItemBean.getRes_key());
        }
        removeSuppressedBookshelfAddKeys(userId, recoveredKeys);
        removePendingBookshelfAddKeys(userId, recoveredKeys);
    }

    private java.util.Set<String> getPendingBookshelfAddKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return bookKeys;
        }
        String json = SPUtils.getInstance().getString(
                "pending_bookshelf_add_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value)) {
                    bookKeys.add(value);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getPendingBookshelfAddKeys failed", e);
        }
        return bookKeys;
    }

    private void savePendingBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (String bookKey : bookKeys) {
            if (!TextUtils.isEmpty(bookKey)) {
                array.put(bookKey);
            }
        }
        SPUtils.getInstance().putString(
                "pending_bookshelf_add_" + userId,
                array.toString()
        );
    }

    /**
     * Storage is rewritten only when a new key was added.
     */
    private void rememberPendingBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> pendingBookshelfRestoreKeys = getPendingBookshelfAddKeys(userId);
        if (pendingBookshelfRestoreKeys.addAll(bookKeys)) {
            savePendingBookshelfAddKeys(userId, pendingBookshelfRestoreKeys);
        }
    }

    /**
     * Does nothing for an empty user or an empty key set. Preferences are written back only when
     * removeAll actually dropped a key.
     */
    private void removePendingBookshelfAddKeys(String userId, Set<String> remoteBookKeys) {
        if (TextUtils.isEmpty(userId) || remoteBookKeys == null || remoteBookKeys.isEmpty()) {
            return;
        }
        Set<String> pendingKeys = getPendingBookshelfAddKeys(userId);
        if (pendingKeys.removeAll(remoteBookKeys)) {
            savePendingBookshelfAddKeys(userId, pendingKeys);
        }
    }

    /**
     * Moves every local row whose remote key is in remoteBookKeys to userId. Rows already owned by
     * userId are not rewritten. With empty input, the callback gets false at once on the caller's
     * thread.
     */
    private void claimSyncedLocalBooks(String userId, Set<String> remoteBookKeys, final java.util.function.Consumer<Boolean> onResult) {
        if (TextUtils.isEmpty(userId) || remoteBookKeys == null || remoteBookKeys.isEmpty()) {
            if (onResult != null) {
                onResult.accept(false);
            }
            return;
        }
        DbTasks.run(() -> {
            boolean changed = false;
            List<BookInfo> allBooks = appDatabase.bookInfoDao().getAllBookInfo();
            for (BookInfo bookInfo : allBooks) {
                if (bookInfo == null || TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                if (!remoteBookKeys.contains(bookInfo.getRemoteBookKey())) {
                    continue;
                }
                if (!TextUtils.equals(userId, bookInfo.getUserId())) {
                    bookInfo.setUserId(userId);
                    appDatabase.bookInfoDao().update(bookInfo);
                    changed = true;
                }
            }
            // The loop variable is reassigned, so a final copy is needed for the lambda capture.
            final boolean updated = changed;
            if (onResult == null) {
                return;
            }
            // If the fragment is detached, the result is still delivered, but on the DbTasks
            // thread. When attached, it is posted to the UI thread and dropped if the fragment was
            // removed in the meantime.
            if (getActivity() == null) {
                onResult.accept(updated);
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    onResult.accept(updated);
                }
            });
        });
    }

    /**
     * True only for a non-null bean whose update list or delete list has at least one entry. Null
     * lists count as empty.
     */
    private boolean hasServerBookChanges(BookSyncDataBean bookSyncDataBean) {
        return bookSyncDataBean != null
                && ((bookSyncDataBean.getUpdate_data() != null && !bookSyncDataBean.getUpdate_data().isEmpty())
                || (bookSyncDataBean.getDelete_data() != null && !bookSyncDataBean.getDelete_data().isEmpty()));
    }

    /**
     * Same rule as hasServerBookChanges, applied to bookshelf sync data.
     */
    private boolean hasServerBookshelfChanges(BookshelfSyncDataBean bookshelfSyncDataBean) {
        return bookshelfSyncDataBean != null
                && ((bookshelfSyncDataBean.getUpdate_data() != null && !bookshelfSyncDataBean.getUpdate_data().isEmpty())
                || (bookshelfSyncDataBean.getDelete_data() != null && !bookshelfSyncDataBean.getDelete_data().isEmpty()));
    }

    /**
     * A random UUID with dashes stripped, so the result is always 32 hex characters (36 minus 4
     * dashes).
     */
    private String generateRemoteBookKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text. For example, "2147483648"
     * overflows int, throws, and yields 0.
     */
    private int parseIntSafely(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first non-null, non-empty argument. Returns null if there is none or the array
     * itself is null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }



    private void bindBookshelfCard(ItemBookListBinding binding, BookshelfDisplayItem item) {
        binding.bookItemTitle.setText(item.getTitle());
        boolean hasDownload = item.hasLocalCopy();
        // resType 3 items never show the download hint. The same value turns on the audio badge
        // below.
        binding.bookItemDownloadHint.setVisibility(item.isLocal() || hasDownload || item.getResType() == 3 ? View.GONE : View.VISIBLE);
        // Covers without a local file are dimmed to 72% opacity.
        binding.bookItemImg.setAlpha(item.isLocal() || hasDownload ? 1f : 0.72f);
        // Badge values 1, 2 and 3 each show exactly one indicator. Any other value hides all
        // three.
        binding.ivSyncLock.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_LOCK ? View.VISIBLE : View.GONE);
        binding.ivSyncCloud.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_CLOUD ? View.VISIBLE : View.GONE);
        binding.syncProgress.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_SYNCING ? View.VISIBLE : View.GONE);
        binding.ivAudioBadge.setVisibility(item.getResType() == 3 ? View.VISIBLE : View.GONE);
        // A local book with no progress shows a fixed label instead of a progress text.
        if (item.isLocal() && item.getProgress() <= 0) {
            binding.bookItemProgress.setText("本地书籍");
        } else {
            binding.bookItemProgress.setText(shelfGridProgressText(item.getProgress()));
        }
        applyBookCoverRatio(binding.bookCoverContainer, binding.bookItemImg);
        loadBookCover(binding.bookItemImg, item);
        applySelectionIndicator(binding.ivSelect, item);
        applyShelfProgress(binding.shelfProgress, item, false);
    }

    /**
     * Same bindings as the grid card. The only difference is that shelf progress is drawn in list
     * style (true).
     */
    private void bindBookshelfListCard(ItemBookListModeBinding binding, BookshelfDisplayItem item) {
        binding.bookItemTitle.setText(item.getTitle());
        boolean hasDownload = item.hasLocalCopy();
        binding.bookItemDownloadHint.setVisibility(item.isLocal() || hasDownload || item.getResType() == 3 ? View.GONE : View.VISIBLE);
        binding.bookItemImg.setAlpha(item.isLocal() || hasDownload ? 1f : 0.72f);
        if (item.isLocal() && item.getProgress() <= 0) {
            binding.bookItemProgress.setText("本地书籍");
        } else {
            binding.bookItemProgress.setText(shelfGridProgressText(item.getProgress()));
        }
        binding.ivSyncLock.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_LOCK ? View.VISIBLE : View.GONE);
        binding.ivSyncCloud.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_CLOUD ? View.VISIBLE : View.GONE);
        binding.syncProgress.setVisibility(item.getSyncBadge() == BookshelfDisplayItem.SYNC_BADGE_SYNCING ? View.VISIBLE : View.GONE);
        binding.ivAudioBadge.setVisibility(item.getResType() == 3 ? View.VISIBLE : View.GONE);
        applyBookCoverRatio(binding.bookCoverContainer, binding.bookItemImg);
        loadBookCover(binding.bookItemImg, item);
        applySelectionIndicator(binding.ivSelect, item);
        applyShelfProgress(binding.shelfProgress, item, true);
    }

    /**
     * A local image path wins when it is an http(s) URL or an existing file. A missing file falls
     * through to the server coverPath. Both paths decode at 540x540.
     */
    private void loadBookCover(ImageView imageView, BookshelfDisplayItem item) {
        if (imageView == null || item == null) {
            return;
        }
        String localImagePath = item.getLocalImagePath();
        Object localCover = null;
        if (!TextUtils.isEmpty(localImagePath)) {
            if (localImagePath.startsWith("http://") || localImagePath.startsWith("https://")) {
                localCover = localImagePath;
            } else {
                File coverFile = new File(localImagePath);
                if (coverFile.exists()) {
                    localCover = coverFile;
                }
            }
            if (localCover != null) {
                Glide.with(this.requireActivity())
                        .load(localCover)
                        .override(SHELF_COVER_DECODE_WIDTH)
                        .error(R.drawable.no_cover)
                        .fallback(R.drawable.no_cover)
                        .into(imageView);
                return;
            }
        }
        if (!TextUtils.isEmpty(item.getCoverPath())) {
            String coverUrl = Constans.getImageUrl(item.getCoverPath());
            Log.i("BookCover", "title=" + item.getTitle() + " url=" + coverUrl);

            com.bumptech.glide.Glide.with(this.requireActivity())
                    .load(coverUrl)
                    .override(SHELF_COVER_DECODE_WIDTH)
                    .error(R.drawable.no_cover)
                    .fallback(R.drawable.no_cover)
                    .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                        @Override public boolean onLoadFailed(@androidx.annotation.Nullable com.bumptech.glide.load.engine.GlideException e,
                                                              Object model,
                                                              com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                              boolean isFirstResource) {
                            android.util.Log.e("BookCover", "load FAILED url=" + coverUrl + " model=" + model, e);
                            // Returning false lets Glide still apply the error drawable after
                            // logging.
                            return false;
                        }
                        @Override public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                                                 Object model,
                                                                 com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                                 com.bumptech.glide.load.DataSource dataSource,
                                                                 boolean isFirstResource) {
                            android.util.Log.i("BookCover", "load OK url=" + coverUrl + " source=" + dataSource);
                            return false;
                        }
                    })
                    .into(imageView);



        } else {
            imageView.setImageResource(R.drawable.no_cover);
        }
    }

    /**
     * Cover ratio 2 means 3:4 (width:height). Any other value gives a square.
     */
    private void applyBookCoverRatio(android.view.View coverContainer, ImageView imageView) {
        int ratio = BookshelfDisplayPrefs.getCoverRatio();
        if (coverContainer != null && coverContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) coverContainer.getLayoutParams();
            if (params.width > 0 && params.height > 0) {
                // For a fixed size, the width is derived from the height with integer division. A
                // height of 160 gives 120, and a height of 150 gives 112. The ratio string is
                // cleared so it does not compete with the explicit width.
                params.width = ratio == 2 ? params.height * 3 / 4 : params.height;
                params.dimensionRatio = null;
            } else {
                // Width or height is 0 or negative here (match-constraint or a special size), so
                // the ratio is left to ConstraintLayout.
                params.dimensionRatio = ratio == 2 ? "3:4" : "1:1";
            }
            coverContainer.setLayoutParams(params);
        }
        if (imageView != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    private void applySelectionIndicator(ImageView selectMark, BookshelfDisplayItem item) {
        if (selectMark == null) {
            return;
        }
        if (!selectionMode) {
            selectMark.setVisibility(View.GONE);
            return;
        }
        selectMark.setVisibility(View.VISIBLE);
        selectMark.setImageResource(isBookSelected(item)
                ? R.drawable.ic_checked
                : R.drawable.ic_uncheck);
    }

    private boolean isBookSelected(BookshelfDisplayItem item) {
        return item != null && selectedBookKeys.contains(buildBookItemKey(item));
    }

    /**
     * Priority order is local key, then res key, then remote book key, then shelf key, then path.
     * The prefixes keep the id spaces apart, so local 5 and res "5" never collide. A null item
     * yields "".
     */
    private String buildBookItemKey(BookshelfDisplayItem item) {
        if (item == null) {
            return "";
        }
        if (item.getLocalKey() > 0) {
            return "local_" + item.getLocalKey();
        }
        if (!TextUtils.isEmpty(item.getResKey())) {
            return "res_" + item.getResKey();
        }
        if (!TextUtils.isEmpty(item.getRemoteBookKey())) {
            return "book_" + item.getRemoteBookKey();
        }
        if (!TextUtils.isEmpty(item.getBookshelfKey())) {
            return "shelf_" + item.getBookshelfKey();
        }
        // firstNonEmpty never returns null here, because String.valueOf of an int is never empty.
        // Without a local path, the key depends on hashCode, which is per-instance unless
        // BookshelfDisplayItem overrides it.
        return "path_" + firstNonEmpty(item.getLocalPath(), String.valueOf(item.hashCode()));
    }

    private void toggleBookSelection(BookshelfDisplayItem item) {
        String key = buildBookItemKey(item);
        if (selectedBookKeys.contains(key)) {
            selectedBookKeys.remove(key);
        } else {
            selectedBookKeys.add(key);
        }
        updateSelectionCount();
    }

    /**
     * Starting selection always clears any previous keys before the list is redrawn with check
     * marks.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        selectedBookKeys.clear();
        if (selectionBar != null) {
            selectionBar.setVisibility(View.VISIBLE);
        }
        updateSelectionCount();
        refreshActiveBookshelfAdapter();
    }

    private void exitSelectionMode() {
        selectionMode = false;
        selectedBookKeys.clear();
        if (selectionBar != null) {
            selectionBar.setVisibility(View.GONE);
        }
        updateSelectionCount();
        refreshActiveBookshelfAdapter();
    }

    /**
     * Sync is offered only if some selected local-capable item is not in sync state 1 and has no
     * remote key. Upload is offered for any selected local-capable item.
     */
    private void updateSelectionCount() {
        if (selectionCountText != null) {
            selectionCountText.setText("已选 " + selectedBookKeys.size() + " 项");
        }
        if (binding != null && binding.selectionSync != null && binding.selectionUpload != null) {
            boolean showSync = false;
            boolean showUpload = false;
            for (BookshelfDisplayItem item : this.displayBookInfoList) {
                if (item == null || !selectedBookKeys.contains(buildBookItemKey(item))) {
                    continue;
                }
                if (item.getResType() == 1 || item.isLocal()) {
                    if (item.getSyncState() != 1 && TextUtils.isEmpty(item.getRemoteBookKey())) {
                        showSync = true;
                    }
                    showUpload = true;
                }
            }
            binding.selectionSync.setVisibility(showSync ? View.VISIBLE : View.GONE);
            binding.selectionUpload.setVisibility(showUpload ? View.VISIBLE : View.GONE);
        }
    }

    // ──────────── 书架筛选：全部 / 本机 / 网络 / 有声 ────────────

    private void initShelfFilter() {
        if (binding == null) return;
        binding.filterAll.setOnClickListener(v -> {
            shelfFilter = SHELF_FILTER_ALL;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterLocal.setOnClickListener(v -> {
            shelfFilter = SHELF_FILTER_LOCAL;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterOnline.setOnClickListener(v -> {
            shelfFilter = SHELF_FILTER_ONLINE;
            refreshFilterChips();
            filterData(currentQuery);
        });
        binding.filterAudio.setOnClickListener(v -> {
            shelfFilter = SHELF_FILTER_AUDIO;
            refreshFilterChips();
            filterData(currentQuery);
        });
        refreshFilterChips();
    }

    /**
     * Any failure, including a detached fragment in requireActivity, is logged and swallowed.
     */
    private void openHomeTab() {
        try {
            NavigationBarView navigationBarView =
                    requireActivity().findViewById(R.id.nav_view);
            if (navigationBarView != null) {
                navigationBarView.setSelectedItemId(R.id.navigation_notifications);
            }
        } catch (Throwable throwable) {
            android.util.Log.w("HomeFragment", "openHomeTab failed", throwable);
        }
    }

    private void refreshFilterChips() {
        if (binding == null) return;
        setFilterChipStyle(binding.filterAll, shelfFilter == SHELF_FILTER_ALL);
        setFilterChipStyle(binding.filterLocal, shelfFilter == SHELF_FILTER_LOCAL);
        setFilterChipStyle(binding.filterOnline, shelfFilter == SHELF_FILTER_ONLINE);
        setFilterChipStyle(binding.filterAudio, shelfFilter == SHELF_FILTER_AUDIO);
    }

    private void setFilterChipStyle(TextView chipView, boolean active) {
        if (chipView == null) return;
        chipView.setSelected(active);
        float density = getResources().getDisplayMetrics().density;
        if (active) {
            int accent = AppThemeManager.getAccentColor();
            GradientDrawable activeDrawable = new GradientDrawable();
            activeDrawable.setShape(GradientDrawable.RECTANGLE);
            // 13dp corner radius. The stroke is at least 1px: density 0.75 rounds to 1, and
            // density 2.625 rounds to 3.
            activeDrawable.setCornerRadius(13f * density);
            activeDrawable.setColor(withAlpha(accent, washAlpha()));
            activeDrawable.setStroke(Math.max(1, Math.round(density)), withAlpha(accent, lineAlpha()));
            chipView.setBackground(activeDrawable);
            chipView.setTextColor(accent);
        } else {
            chipView.setBackgroundResource(R.drawable.ui_shelf_chip_off);
            chipView.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_shelf_ink2));
        }
    }

    private void deleteSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        // Items must be collected before exitSelectionMode, which clears selectedBookKeys.
        List<BookshelfDisplayItem> selectedItems = new ArrayList<>();
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                selectedItems.add(item);
            }
        }
        exitSelectionMode();
        List<String> bookshelfKeys = new ArrayList<>();
        List<BookshelfDisplayItem> deferredItems = new ArrayList<>();
        for (BookshelfDisplayItem item : selectedItems) {
            if (item == null) {
                continue;
            }
            // Items with a remote note id, or with no bookshelf key, are resolved one by one.
            // Plain bookshelf entries are deleted remotely in a single batch.
            if (item.getRemoteNoteId() > 0) {
                deferredItems.add(item);
            } else if (!TextUtils.isEmpty(item.getBookshelfKey())) {
                bookshelfKeys.add(item.getBookshelfKey());
            } else {
                deferredItems.add(item);
            }
        }
        if (!bookshelfKeys.isEmpty()) {
            deleteRemoteBookshelfItems(bookshelfKeys);
        }
        for (BookshelfDisplayItem item : deferredItems) {
            // The local lookup runs off the UI thread. The delete itself runs on the UI thread
            // only while the fragment is still added. A local copy takes precedence over a remote
            // delete.
            DbTasks.run(() -> {
                BookInfo localBookInfo = resolveAvailableLocalBookshelfBook(item);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    if (localBookInfo != null) {
                        deleteLocalBook(localBookInfo);
                        return;
                    }
                    if (!TextUtils.isEmpty(item.getBookshelfKey())
                            || item.getRemoteNoteId() > 0
                            || !TextUtils.isEmpty(item.getResKey())
                            || !TextUtils.isEmpty(item.getRemoteBookKey())) {
                        deleteRemoteBookshelfItem(item);
                        return;
                    }
                    // Reached only when the item has no local book and none of the four remote
                    // identifiers.
                    Toast.makeText(requireContext(), "该条目缺少删除信息，已跳过", Toast.LENGTH_SHORT).show();
                });
            });
        }
    }

    private void uploadSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        List<BookshelfDisplayItem> selectedItems = new ArrayList<>();
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                selectedItems.add(item);
            }
        }
        // 仅处理含本地书籍的条目；在线来的可播放作品不参与网盘上传。
        List<BookshelfDisplayItem> uploadItems = new ArrayList<>();
        int skippedOnline = 0;
        int skippedMissing = 0;
        for (BookshelfDisplayItem item : selectedItems) {
            // Eligibility also requires the local file to exist at the moment of the click.
            boolean localCapable = item.isLocal() || item.getResType() == 1;
            if (!localCapable) {
                skippedOnline++;
                continue;
            }
            String localPath = item.getLocalPath();
            if (TextUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                skippedMissing++;
                continue;
            }
            uploadItems.add(item);
        }
        if (uploadItems.isEmpty()) {
            // The online message wins whenever any online item was skipped, even if some other
            // items were skipped for missing files.
            if (skippedOnline > 0) {
                Toast.makeText(requireContext(), "在线作品不支持上传网盘", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "没有可上传的本地书", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // For example, 5 selected with 1 online and 1 missing file shows "将上传 3 本本地书，已跳过 2 本".
        int skippedCount = skippedOnline + skippedMissing;
        Toast.makeText(requireContext(),
                "将上传 " + uploadItems.size() + " 本本地书"
                        + (skippedCount > 0 ? "，已跳过 " + skippedCount + " 本" : ""),
                Toast.LENGTH_SHORT).show();
        exitSelectionMode();
        uploadLocalBooksToNetdisk(uploadItems);
    }

    private void syncSelectedBooks() {
        if (selectedBookKeys.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择书籍", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty stored userid is treated as not logged in.
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Integer> localBookIds = new ArrayList<>();
        int skippedFromCloud = 0;
        for (BookshelfDisplayItem item : this.displayBookInfoList) {
            if (item != null && selectedBookKeys.contains(buildBookItemKey(item))) {
                BookInfo localBookInfo = resolveAvailableLocalBookshelfBook(item);
                if (localBookInfo != null && isManualSyncCandidate(localBookInfo, userId)) {
                    localBookIds.add(localBookInfo.getKey());
                } else {
                    // Counts both items with no local book and local books that fail
                    // isManualSyncCandidate.
                    skippedFromCloud++;
                }
            }
        }
        if (localBookIds.isEmpty()) {
            Toast.makeText(requireContext(), "没有可同步的本地书", Toast.LENGTH_SHORT).show();
            return;
        }
        // IDs are queued before the list refresh and before the cloud sync is started.
        BookshelfSyncState.addPendingSyncIds(userId, localBookIds);
        exitSelectionMode();
        refreshLocalAndDisplay();
        Toast.makeText(requireContext(),
                "已开始同步 " + localBookIds.size() + " 本书"
                        + (skippedFromCloud > 0 ? "，跳过 " + skippedFromCloud + " 本" : ""),
                Toast.LENGTH_SHORT).show();
        maybeStartCloudSync();
    }

    /**
     * Re-running the current filter rebuilds the visible list, which also redraws selection marks.
     */
    private void refreshActiveBookshelfAdapter() {
        filterData(currentQuery);
    }

    private void applyBookshelfDisplayMode() {
        if (binding == null || shelfAdapter == null) {
            return;
        }
        boolean flipped = BookshelfDisplayPrefs.isBookshelfListMode();
        // Phones in landscape always get the list layout, whatever the saved preference says; the
        // preference itself is left unchanged.
        if (!AdaptiveUtils.isTablet(requireActivity()) && AdaptiveUtils.isLandscape(requireActivity())) {
            flipped = true;
        }
        // 模式 -> 布局管理器（横屏手机自动列表）
        if (flipped) {
            binding.bookshelfRv.setLayoutManager(new LinearLayoutManager(requireActivity()));
        } else {
            binding.bookshelfRv.setLayoutManager(new GridLayoutManager(
                    requireActivity(), AdaptiveUtils.shelfSpanCount(requireActivity())));
        }
        shelfAdapter.setListMode(flipped);
        binding.ivStyleSwitch.setImageResource(
                flipped ? R.drawable.ic_ui_shelf_list : R.drawable.ic_ui_shelf_grid);
        binding.ivStyleSwitch.setColorFilter(AppThemeManager.getAccentColor());
        // Re-run the current filter so the adapter rebuilds its items for the new mode.
        filterData(currentQuery);
    }

    private void applyThemeAccent() {
        if (binding == null) {
            return;
        }
        binding.getRoot().setBackground(AppThemeManager.pageBackground(requireContext()));
        // 统一扫一遍整棵视图树，随主题着色
        ThemeUi.applyToTree(binding.getRoot());
        int accent = AppThemeManager.getAccentColor();
        binding.ivStyleSwitch.setImageResource(
                BookshelfDisplayPrefs.isBookshelfListMode() ? R.drawable.ic_ui_shelf_list : R.drawable.ic_ui_shelf_grid);
        binding.ivStyleSwitch.setColorFilter(accent);
        binding.addBook.setColorFilter(accent);
        tintIconBox(binding.ivStyleSwitch, accent, binding.stylePanel != null
                && binding.stylePanel.getVisibility() == View.VISIBLE);
        tintIconBox(binding.addBook, accent);

        // 标题强调条：随主题强调色
        View accentBar = binding.getRoot().findViewById(R.id.title_accent_bar);
        if (accentBar != null) {
            accentBar.setBackgroundTintList(android.content.res.ColorStateList.valueOf(accent));
        }

        // 多选态文字
        binding.selectionSync.setTextColor(accent);
        binding.selectionUpload.setTextColor(accent);

        // 导入按钮：左侧图标随主题
        if (binding.btnShelfImport != null) {
            tintCompoundLeft(binding.btnShelfImport, accent);
        }
    }

    /** 把图标框背景的填充换成强调色淡底 + 强调色细线。 */
    private void tintIconBox(View v, int accent) {
        tintIconBox(v, accent, false);
    }

    /** 展开态（面板打开）更醒目：底色更浓、边线更重。 */
    private void tintIconBox(View v, int accent, boolean expanded) {
        // Only GradientDrawable backgrounds can take the wash and stroke; any other background is
        // left untouched.
        if (v == null || !(v.getBackground() instanceof android.graphics.drawable.GradientDrawable)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable box =
                (android.graphics.drawable.GradientDrawable) v.getBackground().mutate();
        if (expanded) {
            // Expanded values are clamped to 1. Dark mode gives a fill of 0.22 * 2.2 = 0.484 and a
            // line of 0.60 * 1.7 = 1.02, which is clamped to 1. Light mode gives 0.22 and 0.578.
            box.setColor(withAlpha(accent, Math.min(1f, washAlpha() * 2.2f)));
            // The stroke is at least 1 px even on screens with density below 1. For example,
            // density 0.75 rounds to 1.
            box.setStroke(Math.max(1, Math.round(density)),
                    withAlpha(accent, Math.min(1f, lineAlpha() * 1.7f)));
        } else {
            box.setColor(withAlpha(accent, washAlpha()));
            box.setStroke(Math.max(1, Math.round(density)), withAlpha(accent, lineAlpha()));
        }
        v.setBackground(box);
    }

    private int withAlpha(int color, float a) {
        // Keeps the RGB bits and replaces the alpha byte. For example, a = 0.10 gives round(25.5)
        // = 26 (0x1A). a must be in 0..1, because larger values would spill past the alpha byte.
        return (color & 0x00FFFFFF) | (Math.round(a * 255f) << 24);
    }

    /** 主题感知的淡底 / 细线透明度（深色浓些，浅色淡些）。 */
    private float washAlpha() {
        return AppThemeManager.isDarkMode() ? 0.22f : 0.10f;
    }

    private float lineAlpha() {
        return AppThemeManager.isDarkMode() ? 0.60f : 0.34f;
    }

    /** 给带左图标的 TextView 染色。 */
    private void tintCompoundLeft(TextView tv, int color) {
        if (tv == null) {
            return;
        }
        android.graphics.drawable.Drawable[] ds = tv.getCompoundDrawables();
        if (ds == null || ds.length == 0 || ds[0] == null) {
            return;
        }
        android.graphics.drawable.Drawable d = ds[0].mutate();
        d.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }

    private void applyShelfProgress(ProgressBar bar, BookshelfDisplayItem item, boolean listMode) {
        if (bar == null) {
            return;
        }
        // Progress is rounded before the range test. So 99.6 counts as finished (100) and 0.4
        // counts as unread (0); only values from 1 to 99 show the bar.
        int progress = item == null ? 0 : (int) Math.round(item.getProgress());
        boolean inProgress = progress > 0 && progress < 100;
        bar.setProgress(progress);
        // 未在读：列表模式收起，网格模式保留占位
        bar.setVisibility(inProgress ? View.VISIBLE : (listMode ? View.GONE : View.INVISIBLE));
        if (inProgress) {
            bar.setProgressTintList(ColorStateList.valueOf(AppThemeManager.getAccentColor()));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.ui_shelf_track)));
        }
    }

    /** 书架加号菜单。 */
    private void showBookshelfAddMenu() {
        if (binding == null || binding.addBook == null) {
            return;
        }
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(requireContext());
        View popupView = inflater.inflate(R.layout.popup_bookshelf_add, null);

        android.widget.PopupWindow popupWindow = new android.widget.PopupWindow(
                popupView,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));

        android.widget.ImageView importIcon = popupView.findViewById(R.id.popup_import_icon);
        importIcon.setColorFilter(AppThemeManager.getAccentColor());

        popupView.findViewById(R.id.popup_import_row).setOnClickListener(v -> {
            popupWindow.dismiss();
            openFile();
        });

        // The content has to be measured before it is shown, because its width is needed for the
        // offset below.
        popupView.measure(
                android.view.View.MeasureSpec.UNSPECIFIED,
                android.view.View.MeasureSpec.UNSPECIFIED
        );
        // A negative offset shifts the popup left so its right edge lines up with the add button's
        // right edge. It is placed 6 dp below the button.
        int x = binding.addBook.getWidth() - popupView.getMeasuredWidth();
        float density = getResources().getDisplayMetrics().density;
        popupWindow.showAsDropDown(binding.addBook, x, (int) (6 * density));
    }

    /** 展开或收起嵌入式样式面板（非弹窗）。 */
    private void toggleStylePanel() {
        if (binding == null || binding.stylePanel == null) {
            return;
        }
        if (binding.stylePanel.getVisibility() == View.VISIBLE) {
            collapseStylePanel();
            return;
        }
        View expanded = binding.stylePanel;
        ensureStylePanelInit(expanded);
        // 完成按钮随主题
        TextView done = expanded.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setTextColor(AppThemeManager.getAccentColor());
        }
        refreshStyleSwitchOptions(expanded);
        expanded.setVisibility(View.VISIBLE);
        float density = getResources().getDisplayMetrics().density;
        // The panel starts fully transparent and 6 dp higher, then fades and slides into place
        // over 180 ms.
        expanded.setAlpha(0f);
        expanded.setTranslationY(-6 * density);
        expanded.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // 展开比折叠更醒目
        tintIconBox(binding.ivStyleSwitch, AppThemeManager.getAccentColor(), true);
    }

    private void collapseStylePanel() {
        if (binding == null || binding.stylePanel == null
                || binding.stylePanel.getVisibility() != View.VISIBLE) {
            return;
        }
        binding.stylePanel.setVisibility(View.GONE);
        tintIconBox(binding.ivStyleSwitch, AppThemeManager.getAccentColor(), false);
    }

    private void ensureStylePanelInit(View panel) {
        // Listeners are attached only once. Without this guard, every toggle would add another
        // scroll listener to the shelf.
        if (stylePanelInit) {
            return;
        }
        stylePanelInit = true;
        View done = panel.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setOnClickListener(v -> collapseStylePanel());
        }
        // 书架样式
        panel.findViewById(R.id.option_grid).setOnClickListener(v -> {
            applyBookshelfStyle(false);
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.option_list).setOnClickListener(v -> {
            applyBookshelfStyle(true);
            refreshStyleSwitchOptions(panel);
        });
        // 封面比例
        panel.findViewById(R.id.option_ratio_1_1).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setCoverRatio(1);
            filterData(currentQuery);
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.option_ratio_3_4).setOnClickListener(v -> {
            // Code 2 is the value refreshStyleSwitchOptions checks for the 3:4 option, and 1 for
            // 1:1. Both places must use the same codes.
            BookshelfDisplayPrefs.setCoverRatio(2);
            filterData(currentQuery);
            refreshStyleSwitchOptions(panel);
        });
        // 首页样式
        panel.findViewById(R.id.home_option_grid).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeListMode(false);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.home_option_list).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeListMode(true);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        // 首页封面
        panel.findViewById(R.id.home_option_ratio_1_1).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeCoverRatio(1);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });
        panel.findViewById(R.id.home_option_ratio_3_4).setOnClickListener(v -> {
            BookshelfDisplayPrefs.setHomeCoverRatio(2);
            sendHomeDisplayModeChanged();
            refreshStyleSwitchOptions(panel);
        });

        if (binding.bookshelfRv != null) {
            binding.bookshelfRv.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                    // Any drag on the shelf closes the style panel.
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                        collapseStylePanel();
                    }
                }
            });
        }
    }

    private void sendHomeDisplayModeChanged() {
        android.content.Intent intent = new android.content.Intent(
                "cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED");
        // Limiting the broadcast to this package means only this app's receivers get it.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }

    private void refreshStyleSwitchOptions(View panel) {
        if (panel == null) {
            return;
        }
        boolean bookshelfList = BookshelfDisplayPrefs.isBookshelfListMode();
        int bookshelfRatio = BookshelfDisplayPrefs.getCoverRatio();
        boolean homeList = BookshelfDisplayPrefs.isHomeListMode();
        int homeRatio = BookshelfDisplayPrefs.getHomeCoverRatio();

        highlightStyleOption(panel.findViewById(R.id.option_grid), !bookshelfList);
        highlightStyleOption(panel.findViewById(R.id.option_list), bookshelfList);
        highlightStyleOption(panel.findViewById(R.id.option_ratio_1_1), bookshelfRatio == 1);
        highlightStyleOption(panel.findViewById(R.id.option_ratio_3_4), bookshelfRatio == 2);

        highlightStyleOption(panel.findViewById(R.id.home_option_grid), !homeList);
        highlightStyleOption(panel.findViewById(R.id.home_option_list), homeList);
        highlightStyleOption(panel.findViewById(R.id.home_option_ratio_1_1), homeRatio == 1);
        highlightStyleOption(panel.findViewById(R.id.home_option_ratio_3_4), homeRatio == 2);
    }

    /**
     * 给一个选项上"选中态"：换用强调色淡底 + 强调色描边的高亮底板，
     * 并把内部图标/文字染成强调色；未选中时回到原本的低调底板，文字/图标染成默认色。
     * {@link TextView}（chip）与图标选项的圆角、描边粗细和未选中底板各不相同。
     */
    private void highlightStyleOption(View optionView, boolean selected) {
        if (optionView == null) {
            return;
        }
        // 选中态跟随主题强调色；未选中保持低调中性
        int accent = AppThemeManager.getAccentColor();
        int idleText = ContextCompat.getColor(requireContext(), R.color.ui_shelf_ink2);
        int hintText = ContextCompat.getColor(requireContext(), R.color.ui_shelf_hint);
        float density = getResources().getDisplayMetrics().density;

        boolean isText = optionView instanceof TextView;
        optionView.setSelected(selected);
        if (selected) {
            android.graphics.drawable.GradientDrawable sel = new android.graphics.drawable.GradientDrawable();
            sel.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            // 文字 chip 与图标按钮圆角略有不同
            sel.setCornerRadius((isText ? 13f : 12f) * density);
            // 淡底（主题感知浓度）
            float a = washAlpha();
            // Text chips get 0.02 more fill alpha than icon options.
            sel.setColor(withAlpha(accent, isText ? a + 0.02f : a));
            // Icon options use a 1.5 dp stroke. At density 1 this rounds to 2 px; at density 0.75
            // it rounds to 1 px.
            sel.setStroke(isText ? Math.max(1, Math.round(density))
                            : Math.round(1.5f * density),
                    withAlpha(accent, lineAlpha()));
            optionView.setBackground(sel);
        } else {
            optionView.setBackgroundResource(isText
                    ? R.drawable.ui_shelf_chip_off
                    : R.drawable.ui_shelf_opt_off);
        }
        // 选中：主文字/图标取强调色；副文字取次级强调色（透明度区分层级）
        colorizeOption(optionView,
                selected ? accent : idleText,
                selected ? withAlpha(accent, 0.85f) : hintText);
    }

    /** 把选项里的图标（ImageView）和文字（TextView）染色；标记为 "hint" 的文字用次级色。 */
    private void colorizeOption(View view, int mainColor, int hintColor) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(mainColor);
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text views tagged "hint" take the secondary colour; every other text view takes the
            // main colour.
            tv.setTextColor("hint".equals(tv.getTag())
                    ? hintColor : mainColor);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                colorizeOption(group.getChildAt(i), mainColor, hintColor);
            }
        }
    }

    private void applyBookshelfStyle(boolean listMode) {
        BookshelfDisplayPrefs.setBookshelfListMode(listMode);
        applyBookshelfDisplayMode();
    }

    private void handleBookItemAction(BookshelfDisplayItem item) {
        // In selection mode a tap only toggles selection and never opens or downloads the book.
        if (selectionMode) {
            toggleBookSelection(item);
            refreshActiveBookshelfAdapter();
            return;
        }
        binding.searchView.clearFocus();
        if (openRemoteNoteBookshelfItem(item)) {
            return;
        }
        final int localKey = item.getLocalKey();
        final boolean hasLocalCopy = item.hasLocalCopy();
        final boolean local = item.isLocal();

        DbTasks.run(() -> {
            // A local key of 0 or less skips the lookup and behaves like a missing record.
            BookInfo localBookInfo = localKey > 0 ? appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(localKey)) : null;
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The fragment may have been detached while the query ran, so this is checked
                // again on the UI thread.
                if (!isAdded()) {
                    return;
                }
                // A book opens only if the item claims a local copy and the record actually
                // exists. A local-only item without a record shows a message; anything else is
                // downloaded.
                if (hasLocalCopy && localBookInfo != null) {
                    openBook(localBookInfo);
                } else if (local) {
                    Toast.makeText(requireContext(), "本地书籍不存在", Toast.LENGTH_SHORT).show();
                } else {
                    downloadRemoteBook(item);
                }
            });
        });
    }

    private void handleBookItemLongPress(BookshelfDisplayItem item) {
        if (selectionMode) {
            return;
        }
        // A long press outside selection mode enters selection mode with the pressed book already
        // selected.
        enterSelectionMode();
        toggleBookSelection(item);
        refreshActiveBookshelfAdapter();
    }
    private boolean handleBookCoverLongPress(BookshelfDisplayItem item) {
        handleBookItemLongPress(item);
        // Returning true consumes the long press.
        return true;
    }

    /**
     * A new key is generated only when none is set. The caller must persist the record when this
     * returns true.
     */
    private boolean assignRemoteBookKeyIfNeeded(BookInfo bookInfo) {
        if (bookInfo == null || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return false;
        }
        bookInfo.setRemoteBookKey(generateRemoteBookKey());
        return true;
    }

    private void rollbackTransientRemoteBookKeyIfNeeded(String currentUserId, int localBookKey, boolean hadStableRemoteBookKey) {
        // Nothing is rolled back when a key already existed before, when the local key is not
        // positive, or when no user is known.
        if (hadStableRemoteBookKey || localBookKey <= 0 || TextUtils.isEmpty(currentUserId)) {
            return;
        }
        try {
            BookInfo localBookInfo = appDatabase.bookInfoDao().getBookInfoByKey(String.valueOf(localBookKey));
            if (localBookInfo == null || TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
                return;
            }
            // A record with sync state 1 keeps its key.
            if (localBookInfo.getSyncState() == 1) {
                return;
            }

            // A key that already appears in the cloud list counts as in use and is kept. This uses
            // the same lock that refreshRemoteBookListBlocking holds while it replaces the list.
            synchronized (remoteBookList) {
                for (BookListItemBean item : remoteBookList) {
                    if (item != null && TextUtils.equals(localBookInfo.getRemoteBookKey(), item.getBook_key())) {
                        return;
                    }
                }
            }

            Log.i(
                    "HomeFragment",
                    "rollback transient book key: " + localBookInfo.getRemoteBookKey()
                            + ", book=" + localBookInfo.getTitle()
            );
            localBookInfo.setRemoteBookKey(null);
            appDatabase.bookInfoDao().update(localBookInfo);
        } catch (Throwable t) {
            Log.e("HomeFragment", "rollbackTransientRemoteBookKeyIfNeeded failed", t);
        }
    }


    private BookListItemBean findRemoteBookByHash(String fileHash) {
        // A null or empty hash never matches.
        if (TextUtils.isEmpty(fileHash)) {
            return null;
        }
        for (BookListItemBean item : remoteBookList) {
            if (fileHash.equals(item.getFile_hash())) {
                return item;
            }
        }
        return null;
    }

    /** 阻塞拉取云端书架列表，成功时更新内存列表并写入缓存，返回是否成功。 */
    private boolean refreshRemoteBookListBlocking() {
        try {
            DataBean<List<BookListItemBean>> dataBean = HttpFactory.getInstance()
                    .create(ProductType.NETWORK).getRetrofit().create(Api.class).getBookList().blockingFirst();
            // Any code other than 0 counts as failure, and the in-memory list stays as it was.
            if (dataBean == null || dataBean.code != 0) {
                Log.w("HomeFragment", "refreshRemoteBookListBlocking: " + (dataBean == null ? "null" : dataBean.msg));
                return false;
            }
            // A successful response with no data is treated as an empty shelf.
            List<BookListItemBean> data = dataBean.getData() == null ? new ArrayList<>() : dataBean.getData();
            // The clear, refill and ready flag happen under one lock, so a reader holding the lock
            // never sees a half-filled list.
            synchronized (remoteBookList) {
                remoteBookList.clear();
                remoteBookList.addAll(data);
                remoteBookListReady = true;
            }
            // The cache is written only when a user id is stored.
            String userIdLocal = SPUtils.getInstance().getString("userid", "");
            if (!TextUtils.isEmpty(userIdLocal)) {
                persistRemoteBookListCache(userIdLocal);
            }
            return true;
        } catch (Throwable t) {
            Log.e("HomeFragment", "refreshRemoteBookListBlocking failed", t);
            return false;
        }
    }

    private boolean isRemoteBookAlreadyOnShelf(String fileHash) {
        return findRemoteBookByHash(fileHash) != null;
    }

    /**
     * 找到本地书籍对应的远程书籍。
     * 匹配优先级：
     * 1. book_key 精确匹配
     * 2. file_hash 匹配
     */
    private BookListItemBean findRemoteBookForLocal(BookInfo localBookInfo) {
        if (localBookInfo == null) {
            return null;
        }
        // The book key takes priority. If the key is set but not found, the hash is tried next.
        if (!TextUtils.isEmpty(localBookInfo.getRemoteBookKey())) {
            for (BookListItemBean item : remoteBookList) {
                if (item != null && TextUtils.equals(localBookInfo.getRemoteBookKey(), item.getBook_key())) {
                    return item;
                }
            }
        }
        if (!TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
            return findRemoteBookByHash(localBookInfo.getRemoteFileHash());
        }
        return null;
    }

    /**
     * 将远程书籍的标识信息回写到本地书籍记录，
     * book_key 变化时把本地笔记归到当前用户。
     *
     * @return 是否发生了数据变更
     */
    private boolean bindRemoteBookToLocal(BookInfo localBookInfo, BookListItemBean remoteBook, String currentUserId) {
        if (localBookInfo == null || remoteBook == null) {
            return false;
        }
        boolean changed = false;
        // Notes are reassigned only when the key actually changes and both the local key and the
        // user id are usable.
        if (!TextUtils.equals(localBookInfo.getRemoteBookKey(), remoteBook.getBook_key())) {
            localBookInfo.setRemoteBookKey(remoteBook.getBook_key());
            if (localBookInfo.getKey() > 0 && !TextUtils.isEmpty(currentUserId)) {
                BookNoteSyncManager.reclaimLocalBookNotesForUser(localBookInfo.getKey(), currentUserId);
            }
            changed = true;
        }
        if (!TextUtils.equals(localBookInfo.getRemoteFileHash(), remoteBook.getFile_hash())) {
            localBookInfo.setRemoteFileHash(remoteBook.getFile_hash());
            changed = true;
        }
        if (!TextUtils.equals(localBookInfo.getUserId(), currentUserId)) {
            localBookInfo.setUserId(currentUserId);
            changed = true;
        }
        // The book leaves the waiting set even when nothing changed. Callers must save the record
        // themselves when this returns true.
        awaitingRemoteBindLocalBookKeys.remove(localBookInfo.getKey());
        return changed;
    }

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
                    refreshLocalAndDisplay();
                });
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
    private void openLocalLiteratureBookshelfItem(BookshelfDisplayItem bookInfo, BookInfo localBookInfo){
        if (!isAdded() || bookInfo == null || !isLocalBookAvailable(localBookInfo)) {
            return;
        }
        // The first non-empty key wins: the item's resKey, then its remote book key, then the
        // remote key stored on the local row.
        String articleKey = firstNonEmpty(
                bookInfo.getResKey(),
                bookInfo.getRemoteBookKey(),
                localBookInfo.getRemoteBookKey()
        );
        // Without any article key this is an ordinary book open. No reading history is written,
        // and the article id is not passed to the reader.
        if (TextUtils.isEmpty(articleKey)) {
            openBook(localBookInfo);
            return;
        }
        // Encrypted files skip ensureBookInfoReadable; only a plain file must pass it, and if it
        // fails nothing is recorded or opened.
        boolean encrypted = ArticleFileProtection.isEncryptedFile(localBookInfo.getPath());
        if (!encrypted && !ensureBookInfoReadable(localBookInfo, bookInfo.getTitle())) {
            return;
        }
        ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(articleKey);
        String subtitle = firstNonEmpty(historyItem == null ? null : historyItem.subtitle, bookInfo.getUserNickname());
        // A positive remote user id on the item takes priority over the owner saved in history.
        // With neither, the owner stays null.
        String ownerUserId = bookInfo.getRemoteUserId() > 0
                ? String.valueOf(bookInfo.getRemoteUserId())
                : (historyItem == null ? null : historyItem.ownerUserId);
        String coverPath = firstNonEmpty(bookInfo.getCoverPath(), historyItem == null ? null : historyItem.coverPath);
        // noteId falls back from the item to history to 0, but articleNoteId only ever comes from
        // history.
        int noteId = bookInfo.getRemoteNoteId() > 0 ? bookInfo.getRemoteNoteId() : (historyItem == null ? 0 : historyItem.noteId);
        int articleNoteId = historyItem == null ? 0 : historyItem.articleNoteId;
        ReaderHistoryManager.recordArticle(
                articleKey,
                noteId,
                articleNoteId,
                ownerUserId,
                bookInfo.getTitle(),
                subtitle,
                coverPath,
                localBookInfo.getPath(),
                localBookInfo.getKey()
        );
        markBookAsRecentlyOpened(localBookInfo);
        // The id is overwritten with the current time in milliseconds, as a string, before the row
        // update is queued on DbTasks.
        localBookInfo.setId(String.valueOf(System.currentTimeMillis()));
        DbTasks.run(() -> appDatabase.bookInfoDao().update(localBookInfo));
        String finalArticleKey = articleKey;
        // Encryption is checked again on the current path. An encrypted file opens through the
        // decrypted path given to the callback, and a plain file opens from its stored path.
        if (ArticleFileProtection.isEncryptedFile(localBookInfo.getPath())) {
            openEncryptedArticleFile(localBookInfo, readablePath ->
                    startBookActivity(localBookInfo, readablePath, true, true, finalArticleKey, articleNoteId));
            return;
        }
        startBookActivity(localBookInfo, localBookInfo.getPath(), true, true, finalArticleKey, articleNoteId);
    }
    private void openArticleBook(BookInfo localBookInfo, LNoteSecBean noteDetail){
        if (!isAdded() || localBookInfo == null || !isLocalBookAvailable(localBookInfo)) {
            return;
        }
        boolean encrypted = ArticleFileProtection.isEncryptedFile(localBookInfo.getPath());
        String suggestedTitle = noteDetail == null ? null : noteDetail.title;
        if (!encrypted && !ensureBookInfoReadable(localBookInfo, suggestedTitle)) {
            return;
        }
        String articleKey = noteDetail == null ? null : noteDetail.articleKey;
        int noteId = 0;
        int articleNoteId = noteDetail != null && noteDetail.fileSec != null ? noteDetail.fileSec.getNoteId() : 0;
        String coverPath = null;
        // History is recorded only when the note carries a non-empty article key; otherwise noteId
        // and coverPath stay at 0 and null.
        if (noteDetail != null && !TextUtils.isEmpty(noteDetail.articleKey)) {
            String subtitle = "";
            String ownerUserId = null;
            if (noteDetail.user != null) {
                // The nickname is preferred, and the username is used when the nickname is empty.
                subtitle = TextUtils.isEmpty(noteDetail.user.getNickname())
                        ? noteDetail.user.getUsername()
                        : noteDetail.user.getNickname();
                ownerUserId = String.valueOf(noteDetail.user.getId());
            }
            if (noteDetail.pictures != null && !noteDetail.pictures.isEmpty()) {
                coverPath = noteDetail.pictures.get(0).getPath();
            }
            noteId = noteDetail.id == null ? 0 : noteDetail.id.intValue();
            ReaderHistoryManager.recordArticle(
                    articleKey,
                    noteId,
                    articleNoteId,
                    ownerUserId,
                    noteDetail.title,
                    subtitle,
                    coverPath,
                    localBookInfo.getPath(),
                    localBookInfo.getKey()
            );
        }
        markBookAsRecentlyOpened(localBookInfo);
        localBookInfo.setId(String.valueOf(System.currentTimeMillis()));
        DbTasks.run(() -> appDatabase.bookInfoDao().update(localBookInfo));
        String finalArticleKey = articleKey;
        int finalArticleNoteId = articleNoteId;
        if (ArticleFileProtection.isEncryptedFile(localBookInfo.getPath())) {
            openEncryptedArticleFile(localBookInfo, readablePath ->
                    startBookActivity(localBookInfo, readablePath, true, true, finalArticleKey, finalArticleNoteId));
            return;
        }
        startBookActivity(localBookInfo, localBookInfo.getPath(), true, true, finalArticleKey, finalArticleNoteId);
    }
    /**
     * Three sources are checked in turn: the audio info, the general info, then the file section.
     * The first one that looks like audio decides the result.
     */
    private boolean isRemoteAudioNote(Note remoteNote) {
        if (remoteNote == null) {
            return false;
        }
        if (remoteNote.getAudioInfo() != null
                && (!TextUtils.isEmpty(remoteNote.getAudioInfo().audioKey)
                || isAudioFilePath(remoteNote.getAudioInfo().filePath)
                || isAudioFileType(remoteNote.getAudioInfo().fileType))) {
            return true;
        }
        if (remoteNote.getInfo() != null
                && (!TextUtils.isEmpty(remoteNote.getInfo().getAudioKey())
                || isAudioFilePath(remoteNote.getInfo().getFilePath())
                || isAudioFileType(remoteNote.getInfo().getFileType())
                || isAudioFilePath(remoteNote.getInfo().getFileName()))) {
            return true;
        }
        if (remoteNote.getFileSec() != null) {
            return isAudioFilePath(remoteNote.getFileSec().getPath())
                    || isAudioFilePath(remoteNote.getFileSec().getName())
                    || isAudioFilePath(remoteNote.getFileSec().getSuffix());
        }
        return false;
    }

    /**
     * This is a substring match after lower-casing, so "audio/mpeg" and "MP3" both count.
     */
    private boolean isAudioFileType(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            return false;
        }
        String value = fileType.toLowerCase();
        return value.contains("audio")
                || value.contains("mp3")
                || value.contains("wav")
                || value.contains("m4a")
                || value.contains("aac");
    }

    /**
     * Only the ending is checked, ignoring case, so "Song.MP3" matches.
     */
    private boolean isAudioFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String value = path.toLowerCase();
        return value.endsWith(".mp3")
                || value.endsWith(".wav")
                || value.endsWith(".m4a")
                || value.endsWith(".aac")
                || value.endsWith(".flac")
                || value.endsWith(".ogg");
    }

    /**
     * A full http or https URL is returned unchanged. A leading slash is dropped so the joined URL
     * has one slash: "/books/a.epub" becomes the base plus "books/a.epub".
     */
    private String buildRemoteDownloadUrl(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
            return filePath;
        }
        if (filePath.startsWith("/")) {
            return "https://server.reader.example/" + filePath.substring(1);
        }
        return "https://server.reader.example/" + filePath;
    }

    private String formatProgress(double progress) {
        return progressFormat.format(progress);
    }

    /**
     * Tablets show a whole percent and phones show up to two decimals. For 42.857, a tablet shows
     * "43" and a phone shows "42.86".
     */
    private String shelfGridProgressText(double progress) {
        if (AdaptiveUtils.isTablet(getContext())) {
            return "已读 " + Math.round(progress) + "%";
        }
        return "已读 " + formatProgress(progress) + "%";
    }

    /**
     * The same open time is saved under four identities so a shelf entry matched by any one of
     * them can later find it. It is stored in seconds, not milliseconds.
     */
    private void markBookAsRecentlyOpened(BookInfo localBookInfo) {
        if (localBookInfo == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        saveBookLastOpenTime("remoteBookKey", localBookInfo.getRemoteBookKey(), now);
        saveBookLastOpenTime("remoteFileHash", localBookInfo.getRemoteFileHash(), now);
        saveBookLastOpenTime("localPath", localBookInfo.getPath(), now);
        saveBookLastOpenTime("localKey", String.valueOf(localBookInfo.getKey()), now);
    }

    /**
     * Returns the newest time across all identities the item has, or 0 when none was ever
     * recorded.
     */
    private long getBookshelfItemLastOpenTime(BookshelfDisplayItem item) {
        if (item == null) {
            return 0L;
        }
        long lastOpenTime = 0L;
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("remoteBookKey", item.getRemoteBookKey()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("resKey", item.getResKey()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("remoteFileHash", item.getRemoteFileHash()));
        lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("localPath", item.getLocalPath()));
        // A local key of 0 or less is not looked up.
        if (item.getLocalKey() > 0) {
            lastOpenTime = Math.max(lastOpenTime, getBookLastOpenTime("localKey", String.valueOf(item.getLocalKey())));
        }
        return lastOpenTime;
    }

    private void saveBookLastOpenTime(String keyType, String keyValue, long timestampSeconds) {
        // Empty identities and non-positive timestamps are never written.
        if (TextUtils.isEmpty(keyValue) || timestampSeconds <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(buildBookLastOpenSpKey(keyType, keyValue), timestampSeconds);
    }

    private long getBookLastOpenTime(String keyType, String keyValue) {
        if (TextUtils.isEmpty(keyValue)) {
            return 0L;
        }
        return SPUtils.getInstance().getLong(buildBookLastOpenSpKey(keyType, keyValue), 0L);
    }

    /**
     * Keys are scoped per user, with "guest" when no user id is stored. For example, user "42" and
     * localPath "/b/a.epub" give "book_last_open_42_localPath_/b/a.epub".
     */
    private String buildBookLastOpenSpKey(String keyType, String keyValue) {
        String userId = SPUtils.getInstance().getString("userid", "");
        String scopedUserId = TextUtils.isEmpty(userId) ? "guest" : userId;
        return "book_last_open_" + scopedUserId + "_" + keyType + "_" + keyValue;
    }

    private void logBookshelfStats(String step) {
        // Logs the size of every source list and the current filter in one line, so merge and
        // filter results can be compared.
        Log.i("HomeFragment", "bookshelfStats: source=" + step
                + ", userId=" + SPUtils.getInstance().getString("userid", "")
                + ", local=" + localBookInfoList.size()
                + ", bookshelfApi=" + remoteBookshelfList.size()
                + ", bookApi=" + remoteBookList.size()
                + ", merged=" + displayBookInfoList.size()
                + ", filtered=" + lastFilteredCount
                + ", query=" + currentQuery);
    }
    public void requestFileSelector() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result returns with request code 15, separate from the 1002 used by openFile.
        startActivityForResult(intent, FILE_SELECTOR_CODE);
    }
    private void initView(){
        binding.addBook.setOnClickListener(view -> showBookshelfAddMenu());
        // This is the SearchView's internal plate; the null check keeps layouts without it from
        // failing.
        View searchPlate = binding.searchView.findViewById(com.lihang.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        binding.searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterData(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                filterData(newText);
                return true;
            }
        });
        binding.bookshelfRv.setLayoutManager(new GridLayoutManager(requireActivity(), AdaptiveUtils.shelfSpanCount(requireActivity())));
        binding.bookshelfRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
// Offsets are in pixels. Tablets get 8 on each side and 16 below, and phones get 20 on all three.
int margin = AdaptiveUtils.isTablet(requireActivity()) ? 8 : 20;
                outRect.set(margin, 0, margin, AdaptiveUtils.isTablet(requireActivity()) ? 16 : 20);
            }
        });
        // This callback is where each row is bound: it fills the card and attaches click and
        // long-press handlers for both the list layout and the grid layout.
        shelfAdapter = new BookShelfFlexibleAdapter(requireActivity(), new BindingItemListen<BookshelfDisplayItem, ViewDataBinding>() {
            @Override
            public void onItemClick(ViewDataBinding binding, BookshelfDisplayItem bookInfo, int position) {
                if (binding instanceof ItemBookListModeBinding) {
                    ItemBookListModeBinding listBinding = (ItemBookListModeBinding) binding;
                    bindBookshelfListCard(listBinding, bookInfo);
                    listBinding.getRoot().setOnClickListener(view -> handleBookItemAction(bookInfo));
                    listBinding.getRoot().setOnLongClickListener(view -> {
                        handleBookItemLongPress(bookInfo);
                        return true;
                    });
                    listBinding.bookItemImg.setOnClickListener(view -> handleBookItemAction(bookInfo));
                    listBinding.bookItemImg.setOnLongClickListener(view -> handleBookCoverLongPress(bookInfo));
                } else if (binding instanceof ItemBookListBinding) {
                    ItemBookListBinding cardBinding = (ItemBookListBinding) binding;
                bindBookshelfCard(cardBinding, bookInfo);
                cardBinding.getRoot().setOnClickListener(view -> handleBookItemAction(bookInfo));
                cardBinding.getRoot().setOnLongClickListener(view -> {
                    handleBookItemLongPress(bookInfo);
                    return true;
                });
                cardBinding.bookItemImg.setOnClickListener(view -> handleBookItemAction(bookInfo));
                cardBinding.bookItemImg.setOnLongClickListener(view -> handleBookCoverLongPress(bookInfo));
            }
        }});
        binding.bookshelfRv.setAdapter(shelfAdapter);
        selectionBar = binding.selectionBar;
        selectionCountText = binding.selectionCount;
        binding.selectionSync.setOnClickListener(v -> syncSelectedBooks());
        binding.selectionDelete.setOnClickListener(v -> deleteSelectedBooks());
        binding.selectionUpload.setOnClickListener(v -> uploadSelectedBooks());
        binding.selectionCancel.setOnClickListener(v -> exitSelectionMode());
        initShelfFilter();
        binding.ivStyleSwitch.setOnClickListener(v -> toggleStylePanel());
        if (binding.btnShelfImport != null) binding.btnShelfImport.setOnClickListener(v -> openFile());
        if (binding.btnShelfOnline != null) binding.btnShelfOnline.setOnClickListener(v -> openHomeTab());
        applyThemeAccent();
        //下拉刷新
        binding.bookshelfRv.setLoadingMoreEnabled(true);
        binding.bookshelfRv.setLoadingMoreProgressStyle(4);
        binding.bookshelfRv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // The adapter is cleared before the reload, and the refresh indicators are stopped
                // as soon as initData returns.
                shelfAdapter.cleanData();
                initData();
                binding.bookshelfRv.refreshComplete();
                binding.bookshelfRv.loadMoreComplete();
            }

            @Override
            public void onLoadMore() {
                binding.bookshelfRv.refreshComplete();
                binding.bookshelfRv.loadMoreComplete();
            }
        });
        applyBookshelfDisplayMode();
    }

    private void openFile(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        
        String[] mimeTypes = {
            "application/epub+zip",
            "application/x-mobipocket-ebook",
            "application/vnd.amazon.ebook",
            "application/octet-stream",
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // With multiple selection the chosen files come back in ClipData rather than in getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_BOOK_FILE);
    }
    private void handleSelectedBookFiles(Intent resultData) {
        ArrayList<Uri> uris = new ArrayList<>();
        // ClipData is read first for multi-select, and getData is the fallback for a single file.
        ClipData clipData = resultData.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else {
            Uri uri = resultData.getData();
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(activity, "未选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        importBooks(uris);
    }
    private static class ImportResult {
        int successCount;
        int skipCount;
        List<String> importedPaths;

        ImportResult(int successCount, int skipCount, List<String> importedPaths) {
            this.successCount = successCount;
            this.skipCount = skipCount;
            this.importedPaths = importedPaths;
        }
    }

    /**
     * The import runs off the main thread behind a progress dialog that cannot be cancelled, so
     * the user waits for the whole batch.
     */
    private void importBooks(ArrayList<Uri> uris) {
        new AsyncTask<ArrayList<Uri>, Void, ImportResult>() {
            private ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(requireContext());
                progressDialog.setMessage("正在导入 " + uris.size() + " 本书籍...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            @Override
            protected ImportResult doInBackground(ArrayList<Uri>... params) {
                int successCount = 0;
                int skipCount = 0;
                List<String> importedPaths = new ArrayList<>();
                String userId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                // The shelf for this user scope is read once before the loop. Books inserted
                // during this batch are not added to the list.
                List<BookInfo> localBooks = appDatabase.bookInfoDao().getBookInfosByScope(userId);
                for (Uri uri : params[0]) {
                    try {
                        // Each file is first copied into the app's book folder. A null path means
                        // the copy gave nothing, and that file counts as neither imported nor
                        // skipped.
                        String newPath = FilePickerUtils.copyUriToAppDir(
                            requireContext(),
                            uri,
                            requireContext().getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH
                        );
                        if (newPath != null) {
                            String hash = "";
                            // If hashing fails, the hash stays empty. The duplicate check then
                            // falls back to the path only, and the remote shelf check is skipped.
                            try {
                                hash = FileHashUtils.md5(new File(newPath));
                            } catch (Exception ignored) {
                            }
                            boolean exists = false;
                            for (BookInfo book : localBooks) {
                                // A file is a duplicate when its copied path matches a shelf row,
                                // or when its MD5 equals a row's remote file hash.
                                if (book.getPath().equals(newPath) || (!TextUtils.isEmpty(hash) && TextUtils.equals(hash, book.getRemoteFileHash()))) {
                                    exists = true;
                                    break;
                                }
                            }
                            // The remote shelf is consulted only when no local row already
                            // matched.
                            if (!exists && !TextUtils.isEmpty(hash)
                                    && isRemoteBookAlreadyOnShelf(hash)) {
                                exists = true;
                            }
                            if (exists) {
                                skipCount++;
                                continue;
                            }
                            BookInfo bookInfo = BookUtils.getBookInfoFromFile(requireContext(), newPath);
                            // A file that yields no book info is dropped without being counted.
                            if (bookInfo != null) {
                                prepareBookInfoForSync(bookInfo);
                                bookInfo.setUserId(userId);
                                appDatabase.bookInfoDao().insert(bookInfo);
                                successCount++;
                                importedPaths.add(newPath);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("HomeFragment", "导入失败", e);
                    }
                }
                return new ImportResult(successCount, skipCount, importedPaths);
            }
            @Override
            protected void onPostExecute(ImportResult result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only imports and duplicates are reported; files that failed or were dropped do
                // not appear in the message.
                String message = "成功导入 " + result.successCount + " 本书籍";
                if (result.skipCount > 0) {
                    message += "，跳过 " + result.skipCount + " 本重复书籍";
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                // Only rows inserted in this batch are queued for sync, before the shelf is
                // reloaded.
                queueLocalBookPathsForAutoSync(result.importedPaths);
                initData();
            }
        }.execute(uris);
    }

    private void upLoad2Server(String path, String name) {
        Activity activity = this.activity;
        File file = new File(path);

        // A missing file returns before any dialog is shown, so no dismiss is needed.
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("ssp", "upLoad2Server: " + path);

        // A non-empty stored userid counts as logged in. Otherwise the login screen opens and
        // nothing is uploaded.
        boolean isLoggedIn = !TextUtils.isEmpty(SPUtils.getInstance().getString("userid", ""));

        if (!isLoggedIn) {
            startActivity(new Intent(getActivity(), LoginPasswordActivity.class));
            return;
        }

        // 显示加载框
        AlertDialog loadingDialog = new AlertDialog.Builder(activity)
                .setMessage("正在上传...")
                .setCancelable(false)
                .show();

        // 创建文件上传请求体
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        // 将文件添加到MultipartBody中
        String displayName;
        try {
            // The name is URL-encoded for the multipart filename. UTF-8 is required on every Java
            // platform, so the ASCII-only fallback below should never be reached.
            displayName = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            displayName = file.getName().replaceAll("[^\\x00-\\x7F]", "_");
        }
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", displayName, requestFile);

        // 创建静态请求参数
        RequestBody dirRequestBody = RequestBody.create(MediaType.parse("text/plain"), "0");

        // 生成HTTP请求
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAdd(dirRequestBody, multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataBean<Object> t) {
                        // 请求成功，隐藏加载框
                        loadingDialog.dismiss();
                        // Code 0 means success. Otherwise the server's message is shown, and the
                        // "" prefix turns a null msg into "null" text.
                        if (t.code == 0) {
                            Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "" + t.msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 请求失败，隐藏加载框并显示错误信息
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), "上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /** 云端文件名带后缀；书名已含同扩展名时不重复追加 */
    private static String cloudUploadFileName(String bookTitle, String localDisplayName) {
        // A dot that is the last character yields no extension.
        int dot = localDisplayName.lastIndexOf('.');
        String ext = (dot >= 0 && dot < localDisplayName.length() - 1)
                ? localDisplayName.substring(dot + 1) : "";
        // Characters reserved in file paths become spaces. A title that is empty after trimming
        // falls back to the local name without its extension.
        String baseName = bookTitle != null
                ? bookTitle.replaceAll("[/\\\\:*?\"<>|]", " ").trim() : "";
        if (baseName.isEmpty()) {
            baseName = dot >= 0 ? localDisplayName.substring(0, dot) : localDisplayName;
        }
        if (ext.isEmpty()) {
            return baseName;
        }
        // The check ignores case. Title "Dune", file "x.epub" gives "Dune.epub", while title
        // "Dune.EPUB" stays "Dune.EPUB".
        if (baseName.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT))) {
            return baseName;
        }
        return baseName + "." + ext;
    }

    private static String mimeTypeForExtension(String ext) {
        if (ext == null) {
            return "application/octet-stream";
        }
        // The match ignores case, and null or unknown extensions get a generic binary type.
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "epub":
                return "application/epub+zip";
            case "pdf":
                return "application/pdf";
            case "mobi":
                return "application/x-mobipocket-ebook";
            case "azw":
            case "azw3":
                return "application/vnd.amazon.ebook";
            case "fb2":
                return "application/x-fictionbook+xml";
            case "txt":
                return "text/plain";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/msword";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Values under 1 MB show whole KB, and larger ones one decimal MB. For example, 10240 gives
     * "10 KB" and 3,145,728 gives "3.0 MB".
     */
    private static String formatFileSize(long bytes) {
        double kb = bytes / 1024.0;
        double mb = kb / 1024.0;
        if (mb >= 1.0) {
            return String.format(Locale.ROOT, "%.1f MB", mb);
        }
        return String.format(Locale.ROOT, "%.0f KB", kb);
    }

    /**
     * 以 filePart 方式逐本上传到网盘（与 upLoad2Server 的多文件版类似）。
     */
    private void uploadLocalBooksToNetdisk(List<BookshelfDisplayItem> netdiskCandidates) {
        // Returns before any dialog is shown, so an empty or null list produces no toast either.
        if (netdiskCandidates == null || netdiskCandidates.isEmpty()) return;
        final int total = netdiskCandidates.size();
        final String title = total > 1
                ? "正在上传 0/" + total + " ..."
                : "上传中 0%";
        final AlertDialog progressDialog = new AlertDialog.Builder(this.activity)
                .setMessage(title)
                .setCancelable(false)
                .show();
        // Counters are one-element arrays because the anonymous classes can only capture
        // effectively final locals, yet the counts must change.
        final int[] successCount = {0};
        // 简单队列：逐个上传
        final List<BookshelfDisplayItem> queue = new ArrayList<>(netdiskCandidates);
        final int[] done = {0};
        // The one-element array lets the anonymous Runnable refer to itself, so each upload's
        // callback can start the next one. Uploads therefore run one at a time, never in parallel.
        final Runnable[] uploadNext = new Runnable[1];
        uploadNext[0] = new Runnable() {
            @Override
            public void run() {
                if (queue.isEmpty()) {
                    progressDialog.dismiss();
                    if (activity != null) {
                        Toast.makeText(activity,
                                "上传完成：" + successCount[0] + " 本成功",
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                final BookshelfDisplayItem item = queue.remove(0);
                // Index is 1-based and comes from books already finished. For example, after 2 of
                // 5 it shows "第 3/5".
                final int index = done[0] + 1;
                try {
                    // The dialog's built-in message view is updated in place. Failures to find or
                    // set it are ignored so the upload still proceeds.
                    TextView tv = progressDialog.findViewById(android.R.id.message);
                    if (tv != null) {
                        if (total > 1) tv.setText("第 " + index + "/" + total + " 本 上传中 0%");
                        else tv.setText("上传中 0%");
                    }
                } catch (Exception ignored) {}
                requestNetdiskUpload(item.getLocalPath(), item.getTitle(), index, total, progressDialog, new UploadCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // A failed book still advances the queue. Only successCount tells
                        // successes from failures in the final toast.
                        done[0] = done[0] + 1;
                        if (success) successCount[0] = successCount[0] + 1;
                        uploadNext[0].run();
                    }
                });
            }
        };
        uploadNext[0].run();
    }

    private interface UploadCallback {
        void onResult(boolean success);
    }

    private void requestNetdiskUpload(String path, String bookTitle, int currentIndex, int total,
            AlertDialog progressDialog, UploadCallback callback) {
        final File file = new File(path);
        if (!file.exists()) {
            if (callback != null) callback.onResult(false);
            return;
        }
        // 计算 MD5 用于秒传
        String md5 = null;
        try {
            md5 = FileHashUtils.md5(file);
        } catch (Exception ignored) {}

        // If hashing throws or yields an empty value, the precheck is skipped and the file is
        // uploaded directly.
        if (TextUtils.isEmpty(md5)) {
            doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
            return;
        }

        // 先问服务端是否可秒传
        final String fMd5 = md5;
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAddPrecheck("0", fMd5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onNext(DataBean<Object> response) {
                        // Code 0 from the precheck counts as a success without sending the file.
                        // Any other code, a null response or an error falls through to a real
                        // upload.
                        if (response != null && response.code == 0) {
                            // 服务端已返回匹配文件，秒传成功
                            if (callback != null) callback.onResult(true);
                        } else {
                            // 未命中，走真实上传
                            doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
                        }
                    }
                    @Override public void onError(Throwable e) {
                        // 预校验失败则直接真实上传
                        doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
                    }
                    @Override public void onComplete() {}
                });
    }

    private void doRealUpload(File file, String bookTitle, int currentIndex, int total,
            AlertDialog progressDialog, UploadCallback callback) {
        // The cloud name comes from the book title, but the MIME type comes from the local file's
        // own extension.
        String uploadName = cloudUploadFileName(bookTitle, file.getName());
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        String mime = mimeTypeForExtension(dot >= 0 ? fileName.substring(dot + 1) : null);
        RequestBody fileRequestBody = new CountingRequestBody(file, MediaType.parse(mime),
                new CountingRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long uploaded, long totalBytes) {
                        TextView tv = progressDialog.findViewById(android.R.id.message);
                        if (tv == null) return;
                        // When the total size is unknown (zero or less), the running byte count is
                        // shown instead of a percentage.
                        if (totalBytes > 0) {
                            // The multiplication is done in long so large files cannot overflow
                            // int. For example, 5,000,000 of 20,000,000 bytes gives 25.
                            int percent = (int) (uploaded * 100L / totalBytes);
                            if (total > 1) tv.setText("第 " + currentIndex + "/" + total + " 本 上传中 " + percent + "%");
                            else tv.setText("上传中 " + percent + "%");
                        } else {
                            if (total > 1) tv.setText("第 " + currentIndex + "/" + total + " 本 上传中 " + formatFileSize(uploaded));
                            else tv.setText("上传中 " + formatFileSize(uploaded));
                        }
                    }
                });
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", uploadName, fileRequestBody);
        // The same "0" value is sent as the directory form part, matching upLoad2Server.
        RequestBody dirRequestBody = RequestBody.create(MediaType.parse("text/plain"), "0");
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAdd(dirRequestBody, multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onNext(DataBean<Object> response) {
                        // The callback is dereferenced here without a null check, so callers must
                        // pass one.
                        if (response.code != 0 && activity != null) {
                            Toast.makeText(activity, "上传失败：" + response.msg, Toast.LENGTH_SHORT).show();
                        }
                        // Every path in requestNetdiskUpload ends in exactly one onResult call. A
                        // second call would skip a queued book, and none would stall the queue
                        // with the dialog left open.
                        callback.onResult(response.code == 0);
                    }
                    @Override public void onError(Throwable e) {
                        if (activity != null) {
                            Toast.makeText(activity, "上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        callback.onResult(false);
                    }
                    @Override public void onComplete() {}
                });
    }

    /**
     * Sends only byteCount bytes of the file, starting at startOffset, as a binary body.
     */
    private static class RangeFileRequestBody extends RequestBody {
        private static final int BUFFER_SIZE = 8 * 1024;
        private final File file;
        private final long startOffset;
        private final long byteCount;

        RangeFileRequestBody(File file, long startOffset, long byteCount) {
            this.file = file;
            // Negative offsets and counts are clamped to zero, so a bad range sends an empty body
            // rather than throwing.
            this.startOffset = Math.max(0L, startOffset);
            this.byteCount = Math.max(0L, byteCount);
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return byteCount;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long remaining = byteCount;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(startOffset);
                while (remaining > 0) {
                    // The cast is within range because the value never exceeds the 8 KB buffer.
                    int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // If the file ends first, writing stops with fewer bytes than contentLength
                    // reports.
                    if (read == -1) {
                        return;
                    }
                    sink.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }

    }

}
