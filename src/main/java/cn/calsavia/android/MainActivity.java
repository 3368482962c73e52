/*
 * Hosts the app's bottom navigation bar and imports ebook files that other apps pass in. The bar
 * is wired to the NavController of the nav host fragment, so each menu item id is also a
 * destination id. onCreate and onNewIntent do the same steps in order: the bookshelf extra, then
 * the tab-name extra, then any VIEW, SEND or SEND_MULTIPLE file intent. An import copies the URI
 * into the app's files directory, checks the current user's Room shelf and inserts a BookInfo on
 * an AsyncTask. The result is then reported with a toast, a refresh broadcast and a switch to the
 * home tab. Below Android 13, storage permission is asked first and the URI waits in pendingUri
 * until afterRequestPermission.
 */
package cn.calsavia.android;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.Navigation;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.server.UpdateServer;
import cn.calsavia.android.ui.find.FindFragment;
import cn.calsavia.android.ui.home.HomeFragment;
import cn.calsavia.android.ui.me.MyFragment;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.NoteMainFragment;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;

import com.drake.statusbar.StatusBarKt;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.xw.musicplayer.MusicPlayer;
import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.floatView.FloatWindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends BaseActivity {

    /**
     * Intent extra keys: EXTRA_GOTO_BOOKSHELF is read as a boolean, and EXTRA_GOTO_TAB as a tab
     * name that switchTabByName matches.
     */
    public static final String EXTRA_GOTO_BOOKSHELF = "goto_bookshelf";
    public static final String EXTRA_GOTO_TAB = "goto_tab";
    /**
     * Static, so it outlives a single activity instance within the process. It is set on each tab
     * selection and in setFixNavigate, and startDestination reads it.
     */
    private static int sLastTabId = R.id.navigation_home;
    /**
     * 权限申请
     */
    public static final int ALL_REQUEST_CODE = 0;
    /**
     * Requested only below Android 13 (TIRAMISU), and only when a single external file is
     * imported.
     */
    public static final String[] NEED_PERMISSIONS_OLD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private NavigationBarView navView;

    /**
     * Used by the floating player window; onResume registers it again each time. It reads the list
     * id and playing index from the MusicPlayer singleton and opens NoteDetailActivity. It passes
     * the list id as noteId and the playing Music's singer field as userId.
     */
    private View.OnClickListener noteDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String noteId = MusicPlayer.getInstance().getmMusicListId();
            int playingIndex = MusicPlayer.getInstance().getPlayingIndex();
            Music music = MusicPlayer.getInstance().getMusic(playingIndex);
            Intent intent = new Intent(MainActivity.this, NoteDetailActivity.class);
            intent.putExtra("noteId", noteId);
            intent.putExtra("userId", music.singer);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is applied before super.onCreate and before the layout is set.
        AppThemeManager.applyNightMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        StatusBarKt.immersive(this, Color.TRANSPARENT, true);
        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
        }
        NavigationBarView navBar = findViewById(R.id.nav_view);
        navBar.setLabelVisibilityMode(1);
        // A null tint list shows the menu icons in their own drawable colours instead of a tinted
        // colour.
        navBar.setItemIconTintList(null);
        navBar.setItemTextColor(ContextCompat.getColorStateList(this, R.drawable.color_selector));
        // requireNonNull throws if the theme provides no action bar, so the activity's theme must
        // supply one.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // navView must be assigned and setFixNavigate must run before the extras below are
        // handled, because openBookshelfTab and openTabByName use both navView and navController.
        this.navView = navBar;
        setFixNavigate(navBar);
        applyNavigationBarInsets(navBar);
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_GOTO_BOOKSHELF, false)) {
            openBookshelfTab();
        }
        if (getIntent() != null) {
            openTabByName(getIntent().getStringExtra(EXTRA_GOTO_TAB));
        }
        AppThemeManager.applyToActivity(this, navBar);
        // Stores the mode applied at creation so onResume can detect a later change and recreate.
        lastAppliedNightMode = AppCompatDelegate.getDefaultNightMode();
        // 先处理外部 Intent，再启动版本检查
        handleExternalIntent(getIntent());
        checkUpdateVersion();
    }

    /**
     * Starts UpdateServer with a "from" marker. Any exception from startService is logged and
     * swallowed so that onCreate still finishes.
     */
    private void checkUpdateVersion() {
        try {
            Intent server = new Intent(MainActivity.this, UpdateServer.class);
            server.putExtra("from", "MainActivity");
            startService(server);
        } catch (Exception e) {
            Log.e("MainActivity", "启动版本更新服务失败", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent and not the one that first
        // launched the activity.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_GOTO_BOOKSHELF, false)) {
            openBookshelfTab();
        }
        if (intent != null) {
            openTabByName(intent.getStringExtra(EXTRA_GOTO_TAB));
        }
        handleExternalIntent(intent);
    }

    /**
     * Ignores a null name, and does nothing when the bar does not exist yet.
     */
    private void openTabByName(String name) {
        if (name == null || navView == null) {
            return;
        }
        // 外部 Intent 的切 tab 延后一帧执行
        navView.post(() -> switchTabByName(name));
    }

    /**
     * The name is trimmed and lowercased before matching, so " Shelf " becomes "shelf" and selects
     * navigation_home. Any unknown name returns without changing the tab.
     */
    private void switchTabByName(String name) {
        int destId;
        switch (name.trim().toLowerCase()) {
            case "home":
            case "shelf":
            case "bookshelf":
                destId = R.id.navigation_home;
                break;
            case "find":
                destId = R.id.navigation_dashboard;
                break;
            case "note":
            case "main":
            case "notes":
                destId = R.id.navigation_notifications;
                break;
            case "me":
                destId = R.id.navigation_me;
                break;
            default:
                return;
        }
        switchTabId(destId);
    }

    /**
     * Prefers selecting the bar item, so that navigation and the sLastTabId update both go through
     * one listener. It skips a tab that is already selected. It navigates directly only when there
     * is no bar and the current destination differs.
     */
    private void switchTabId(int destId) {
        if (navView != null) {
            if (navView.getSelectedItemId() != destId) {
                // 选中 tab 会通过 setFixNavigate 设置的 OnItemSelectedListener 触发 Navigation 的跳转
                navView.setSelectedItemId(destId);
            }
        } else if (navController != null
                && (navController.getCurrentDestination() == null
                || navController.getCurrentDestination().getId() != destId)) {
            navController.navigate(destId);
        }
    }

    /**
     * Navigates to home when another destination is showing, then marks home as selected in the
     * bar so the bar and the shown fragment agree.
     */
    private void openBookshelfTab() {
        if (navController != null
                && (navController.getCurrentDestination() == null
                || navController.getCurrentDestination().getId() != R.id.navigation_home)) {
            navController.navigate(R.id.navigation_home);
        }
        if (navView != null) {
            navView.setSelectedItemId(R.id.navigation_home);
        }
    }

    /**
     * Null until setFixNavigate finds it in the nav host fragment.
     */
    private NavController navController;

    /**
     * Replaces NavigationUI wiring with a plain listener that records the tab and navigates to the
     * destination with the same id as the menu item. Returning true lets the bar show the item as
     * selected.
     */
    private void setFixNavigate(NavigationBarView navView) {
        navController = NavHostFragment.findNavController(
                getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main));
        navView.setOnItemSelectedListener(item -> {
            sLastTabId = item.getItemId();
            navController.navigate(item.getItemId());
            return true;
        });
        // Checks the bar item for the current destination. If there is no destination, or it has
        // no matching menu item, home is checked instead.
        NavDestination destination = navController.getCurrentDestination();
        int lastItemId = destination == null || navView.getMenu().findItem(destination.getId()) == null
                ? R.id.navigation_home : destination.getId();
        sLastTabId = lastItemId;
        navView.getMenu().findItem(lastItemId).setChecked(true);
    }

    /**
     * Applies only to BottomNavigationView. The bottom padding is read once, outside the listener,
     * so each inset pass sets it to the original value plus the nav bar height. For example, 8 px
     * padding with a 48 px bar gives 56 px every time, instead of growing on each dispatch.
     */
    private void applyNavigationBarInsets(final NavigationBarView navBarView) {
        if (!(navBarView instanceof BottomNavigationView)) {
            return;
        }
        final int originalPaddingBottom = navBarView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(navBarView, (view, windowInsets) -> {
            int navigationBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    originalPaddingBottom + navigationBarHeight
            );
            // The insets are returned unconsumed, so other views still receive them.
            return windowInsets;
        });
        // Asks for an inset pass now, so the padding is set without waiting for the next dispatch.
        ViewCompat.requestApplyInsets(navBarView);
    }

    /**
     * NavigationUI-based wiring. It lists the four tab ids as top-level destinations, so the
     * action bar shows no Up arrow on them. A BottomNavigationView is bound with
     * setupWithNavController, and any other bar gets a listener that only navigates.
     */
    private void setNormalNavigate(NavigationBarView navView) {
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard,
                R.id.navigation_notifications, R.id.navigation_me)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        if (navView instanceof BottomNavigationView) {
            NavigationUI.setupWithNavController((BottomNavigationView) navView, navController);
        } else {
            navView.setOnItemSelectedListener(item -> {
                navController.navigate(item.getItemId());
                return true;
            });
        }
    }

    /**
     * Builds the graph in code with one fragment destination per tab. Each uses the same id as its
     * menu item so that bar clicks resolve. The destinations come from the given navigator, and
     * the start destination comes from startDestination.
     */
    private NavGraph initNavGraph(NavigatorProvider navigator, FixFragmentNavigator fragmentNavigator) {
        NavGraph navGraph = new NavGraph(new NavGraphNavigator(navigator));
        FragmentNavigator.Destination homeDestination = fragmentNavigator.createDestination();
        homeDestination.setId(R.id.navigation_home);
        homeDestination.setClassName(HomeFragment.class.getCanonicalName());
        navGraph.addDestination(homeDestination);

        FragmentNavigator.Destination demoDestination = fragmentNavigator.createDestination();
        demoDestination.setId(R.id.navigation_dashboard);
        demoDestination.setClassName(FindFragment.class.getCanonicalName());
        navGraph.addDestination(demoDestination);

        FragmentNavigator.Destination notifyDestination = fragmentNavigator.createDestination();
        notifyDestination.setId(R.id.navigation_notifications);
        notifyDestination.setClassName(NoteMainFragment.class.getCanonicalName());
        navGraph.addDestination(notifyDestination);

        FragmentNavigator.Destination myDestination = fragmentNavigator.createDestination();
        myDestination.setId(R.id.navigation_me);
        myDestination.setClassName(MyFragment.class.getCanonicalName());
        navGraph.addDestination(myDestination);
        navGraph.setStartDestination(startDestination(navGraph));
        return navGraph;
    }

    /**
     * Returns the last selected tab if the graph holds it. For example, sLastTabId = navigation_me
     * gives navigation_me, while 0 or an id with no node falls back to navigation_home.
     */
    private int startDestination(NavGraph navGraph) {
        if (sLastTabId == 0 || navGraph.findNode(sLastTabId) == null) {
            return R.id.navigation_home;
        }
        return sLastTabId;
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity from any tab without popping the navigation back stack.
        finish();
    }

    /**
     * Static, with -1 meaning no mode has been recorded yet. onCreate sets it to the current mode.
     */
    private static int lastAppliedNightMode = -1;

    @Override
    protected void onResume() {
        super.onResume();

        AppThemeManager.applyNightMode();
        int currentNightMode = AppCompatDelegate.getDefaultNightMode();
        // On a change, the new mode is recorded before recreate(). The recreated instance sees
        // equal values and does not recreate again. The rest of this method still runs on the
        // current instance.
        if (lastAppliedNightMode != currentNightMode) {
            lastAppliedNightMode = currentNightMode;
            recreate();
        }

        AppThemeManager.applyToActivity(this, navView);
        // Selects the home tab when AppThemeManager.consumePendingShelfReturn returns true and the
        // bar exists.
        if (AppThemeManager.consumePendingShelfReturn() && navView != null) {
            navView.setSelectedItemId(R.id.navigation_home);
        }
        // The floating player's ball opens the note that is playing.
        FloatWindowManager.setDetailListener(noteDetailListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 处理从文件管理器等外部应用发送的文件
     */
    private void handleExternalIntent(Intent intent) {
        // Handles only three actions. VIEW takes the URI from the intent data, SEND from
        // EXTRA_STREAM, and SEND_MULTIPLE from a list in EXTRA_STREAM. Any other action, such as
        // the launcher's MAIN, and a null intent do nothing.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            // 处理 VIEW Intent（单个文件）
            Uri uri = intent.getData();
            if (uri != null) {
                handleExternalFile(uri);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // 处理 SEND Intent（单个文件）
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                handleExternalFile(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // 处理 SEND_MULTIPLE Intent（多个文件）
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && !uris.isEmpty()) {
                handleMultipleExternalFiles(uris);
            }
        }
    }

    /**
     * Holds one URI that is waiting for the storage permission result. A second single-file
     * request before the result replaces it. Multi-file imports never use it.
     */
    private Uri pendingUri;

    /**
     * 处理单个外部文件
     */
    private void handleExternalFile(Uri uri) {
        // From Android 13 the file is imported at once. Below that, missing permissions are
        // requested and the URI is parked, and the import resumes in afterRequestPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            processExternalFile(uri);
            return;
        }
        if (!checkAllPermissionsGranted()) {
            requestPermissions(NEED_PERMISSIONS_OLD, ALL_REQUEST_CODE);
            pendingUri = uri;
        } else {
            processExternalFile(uri);
        }
    }

    /**
     * 处理外部文件导入
     */
    private void processExternalFile(Uri uri) {
        // The background step returns 0 for failure, 1 for added and 2 for already on the shelf.
        // onPostExecute turns that code into a toast and, on success, a refresh and a switch to
        // the shelf tab.
        new AsyncTask<Uri, Void, Integer>() {
            @Override
            protected Integer doInBackground(Uri... params) {
                Uri uri = params[0];
                try {
                    String filePath = copyUriToAppDir(uri);
                    if (filePath == null) {
                        return 0; // 0 = 失败
                    }

                    // 检查是否已在书架
                    String currentLoginUserId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                    List<BookInfo> bookList = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(currentLoginUserId);
                    for (BookInfo info : bookList) {
                        // Books are matched by their stored path. A matching row whose file no
                        // longer exists is deleted, and the import goes on to insert a fresh row.
                        if (filePath.equals(info.getPath())) {
                            File file = new File(info.getPath());
                            if (file.exists()) {
                                return 2; // 2 = 已在书架
                            } else {
                                MyApplication.getAppDatabase().bookInfoDao().deleteByKeyAndScope(info.getKey(), currentLoginUserId);
                            }
                        }
                    }

                    // 添加到数据库
                    BookInfo bookInfo = BookUtils.getBookInfoFromFile(MainActivity.this, filePath);
                    // Parsing can yield null, and that counts as a failure without inserting
                    // anything.
                    if (bookInfo == null) {
                        Log.e("MainActivity", "获取书籍信息失败");
                        return 0;
                    }
                    bookInfo.setUserId(currentLoginUserId);
                    MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
                    return 1; // 1 = 成功

                } catch (Exception e) {
                    Log.e("MainActivity", "导入文件失败", e);
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The task can finish after the activity is gone, so all UI work is skipped then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (result == 1) {
                    // 成功
                    Toast.makeText(MainActivity.this, "已添加到书架", Toast.LENGTH_SHORT).show();
                    // 发送刷新广播
                    sendRefreshBroadcast();
                    // 切换到书架 Tab
                    if (navController != null) {
                        navController.navigate(R.id.navigation_home);
                    }
                    if (navView != null) {
                        navView.setSelectedItemId(R.id.navigation_home);
                    }
                } else if (result == 2) {
                    // 已在书架
                    Toast.makeText(MainActivity.this, "书籍已在书架中", Toast.LENGTH_SHORT).show();
                } else {
                    // 失败
                    Toast.makeText(MainActivity.this, "导入失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(uri);
    }

    /**
     * 处理多个外部文件
     */
    private void handleMultipleExternalFiles(ArrayList<Uri> uris) {
        // Imports each URI in turn and returns {added, skipped}. The shelf is read once before the
        // loop. A URI that fails to copy, or throws at any step, is logged and counted in neither
        // total. For example, three URIs with one unsupported and one already shelved give {1, 1}
        // and the toast "成功导入 1 本书籍，跳过 1 本重复书籍".
        new AsyncTask<ArrayList<Uri>, Void, int[]>() {
            @Override
            protected int[] doInBackground(ArrayList<Uri>... params) {
                ArrayList<Uri> uriList = params[0];
                int successCount = 0;
                int skipCount = 0; // 重复跳过计数

                String currentLoginUserId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                List<BookInfo> bookList = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(currentLoginUserId);

                for (Uri uri : uriList) {
                    try {
                        String filePath = copyUriToAppDir(uri);
                        if (filePath == null) {
                            continue;
                        }

                        // 检查是否在书架
                        boolean isExist = false;
                        for (BookInfo info : bookList) {
                            if (filePath.equals(info.getPath())) {
                                isExist = true;
                                break;
                            }
                        }

                        // A path already on the shelf counts as skipped, without checking whether
                        // its file still exists.
                        if (isExist) {
                            skipCount++;
                            continue;
                        }

                        // 添加到数据库
                        BookInfo bookInfo = BookUtils.getBookInfoFromFile(MainActivity.this, filePath);
                        bookInfo.setUserId(currentLoginUserId);
                        MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
                        successCount++;

                    } catch (Exception e) {
                        Log.e("MainActivity", "导入文件失败: " + uri, e);
                    }
                }

                return new int[]{successCount, skipCount};
            }

            @Override
            protected void onPostExecute(int[] result) {
                super.onPostExecute(result);
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                int successCount = result[0];
                int skipCount = result[1];

                String msg = "成功导入 " + successCount + " 本书籍";
                if (skipCount > 0) {
                    msg += "，跳过 " + skipCount + " 本重复书籍";
                }
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();

                // 发送刷新广播
                if (successCount > 0) {
                    sendRefreshBroadcast();
                }

                // 切换到书架 Tab
                if (navController != null) {
                    navController.navigate(R.id.navigation_home);
                }
                if (navView != null) {
                    navView.setSelectedItemId(R.id.navigation_home);
                }
            }
        }.execute(uris);
    }

    /**
     * 复制 URI 内容到应用目录
     */
    private String copyUriToAppDir(Uri uri) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File partialFile = null;

        try {
            // 优先尝试使用 ContentResolver 获取 MIME 类型来判断文件格式
            String mimeType = getContentResolver().getType(uri);

            // 获取文件名
            String fileName = getFileNameFromUri(uri);
            if (fileName == null) {
                // 如果无法获取文件名，使用默认名称
                fileName = "book_" + System.currentTimeMillis() + ".epub";
            }
            // 只保留文件名部分，防止路径穿越
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

            // 检查文件扩展名和 MIME 类型
            String extension = getFileExtension(fileName);

            // 如果扩展名不支持，但 MIME 类型支持，尝试从 MIME 类型推断扩展名
            if (extension.isEmpty() || !isSupportedFormat(extension)) {
                if (isSupportedMimeType(mimeType)) {
                    // 根据 MIME 类型添加正确的扩展名
                    String expectedExtension = getExtensionFromMimeType(mimeType);
                    if (!fileName.toLowerCase().endsWith(expectedExtension)) {
                        fileName += expectedExtension;
                    }
                    extension = expectedExtension;
                } else {
                    Log.e("MainActivity", "Unsupported file format. Extension: " + extension + ", MIME type: " + mimeType);
                    return null;
                }
            }

            // Only .epub, .mobi, .azw and .azw3 names reach the copy step.
            if (!isSupportedFormat(extension)) {
                Log.e("MainActivity", "Unsupported file format: " + extension);
                return null;
            }

            // 构建目标路径
            String downloadPath = getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH;
            File downloadDir = new File(downloadPath);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            String targetPath = downloadPath + File.separator + fileName;
            File targetFile = new File(targetPath);

            // 如果文件已存在，直接返回
            if (targetFile.exists()) {
                return targetPath;
            }

            // 复制文件内容 - 支持 file:// 和 content:// URI
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // 处理 file:// URI
                File sourceFile = new File(uri.getPath());
                if (sourceFile.exists()) {
                    inputStream = new FileInputStream(sourceFile);
                } else {
                    Log.e("MainActivity", "源文件不存在: " + uri.getPath());
                    return null;
                }
            } else {
                // 处理 content:// URI
                inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    Log.e("MainActivity", "ContentResolver inputStream is null");
                    return null;
                }
            }

            // partialFile is set only after the existing-file check and just before the output
            // opens. A failure therefore deletes only a file this call created, never one that was
            // already there.
            partialFile = targetFile;
            outputStream = new FileOutputStream(targetFile);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            return targetPath;
        } catch (Exception e) {
            Log.e("MainActivity", "复制文件失败", e);
            if (partialFile != null) {
                partialFile.delete();
            }
            return null;
        } finally {
            // Both streams are closed whether the copy succeeded, returned early or threw.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("MainActivity", "关闭流失败", e);
            }
        }
    }

    /**
     * 从 URI 获取文件名 - 支持 file:// 和 content:// URI
     */
    private String getFileNameFromUri(Uri uri) {
        String fileName = null;

        if (uri == null) {
            Log.e("MainActivity", "getFileNameFromUri: uri is null");
            return "file_" + System.currentTimeMillis();
        }

        String scheme = uri.getScheme();

        if ("file".equalsIgnoreCase(scheme)) {
            // 处理 file:// URI
            String path = uri.getPath();
            if (path != null) {
                // 处理 URL 编码的路径
                try {
                    // getPath is already decoded, so the encoded path is decoded once. If decoding
                    // fails, the raw path is kept.
                    path = Uri.decode(uri.getEncodedPath());
                } catch (Exception e) {
                    Log.e("MainActivity", "getFileNameFromUri: URL decode failed", e);
                }
                int lastSlash = path.lastIndexOf('/');
                // The name is kept only when something follows the last slash. For
                // "/sdcard/a.epub" it gives "a.epub", and for "/sdcard/" it gives nothing.
                if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                    fileName = path.substring(lastSlash + 1);
                }
            }
        } else if ("content".equalsIgnoreCase(scheme)) {
            // 处理 content:// URI
            Cursor cursor = null;
            try {
                // Only the first row's DISPLAY_NAME is read. A missing column (index -1) leaves
                // the name null.
                cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error getting file name from content resolver", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (fileName == null || fileName.isEmpty()) {
            fileName = "file_" + System.currentTimeMillis();
        }

        return fileName;
    }

    /**
     * 获取文件扩展名（包含点号）
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(lastDot);
        }
        return "";
    }

    /**
     * 检查文件格式是否支持
     */
    private boolean isSupportedFormat(String extension) {
        // The match ignores case, so "BOOK.EPUB" passes.
        String lowerExt = extension.toLowerCase();
        return lowerExt.equals(".epub") || lowerExt.equals(".mobi") ||
                lowerExt.equals(".azw") || lowerExt.equals(".azw3");
    }

    /**
     * 检查 MIME 类型是否支持
     */
    private boolean isSupportedMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String lowerMime = mimeType.toLowerCase();
        return lowerMime.equals("application/epub+zip") ||
                lowerMime.equals("application/x-mobipocket-ebook") ||
                lowerMime.equals("application/vnd.amazon.ebook") ||
                lowerMime.contains("epub") ||
                lowerMime.contains("mobi") ||
                lowerMime.contains("amazon.ebook");
    }

    /**
     * 根据 MIME 类型获取文件扩展名
     */
    private String getExtensionFromMimeType(String mimeType) {
        // Checks "epub" first, then "mobi", then the Amazon markers. A null or unmatched type
        // gives ".epub".
        if (mimeType == null) {
            return ".epub";
        }
        String lowerMime = mimeType.toLowerCase();
        if (lowerMime.contains("epub")) {
            return ".epub";
        } else if (lowerMime.contains("mobi")) {
            return ".mobi";
        } else if (lowerMime.contains("amazon.ebook") || lowerMime.contains("azw")) {
            return ".azw";
        }
        return ".epub"; // 默认
    }

    /**
     * 发送刷新书架广播
     */
    private void sendRefreshBroadcast() {
        Intent refreshIntent = new Intent("cn.calsavia.android.REFRESH_BOOKSHELF");
        // Limiting the broadcast to this package keeps it inside the app. Receivers must register
        // for this exact action string to refresh the shelf.
        refreshIntent.setPackage(getPackageName());
        sendBroadcast(refreshIntent);
        Log.d("MainActivity", "发送刷新书架广播");
    }

    @Override
    protected void afterRequestPermission(int requestCode, boolean isAllGranted) {
        super.afterRequestPermission(requestCode, isAllGranted);
        if (requestCode == ALL_REQUEST_CODE) {
            if (isAllGranted && pendingUri != null) {
                // 重新处理之前待处理的 URI
                handleExternalFile(pendingUri);
                // Cleared after the retry. With permission granted, handleExternalFile imports
                // directly and does not set pendingUri again.
                pendingUri = null;
            } else {
                Log.e("MainActivity", "存储权限被拒绝");
                Toast.makeText(this, "需要存储权限才能导入文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 检查所有权限是否都已授予
     */
    private boolean checkAllPermissionsGranted() {
        // Android 13+ 不需要动态申请存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        // Returns false at the first permission that is not granted. It returns true only when
        // every one in NEED_PERMISSIONS_OLD is granted.
        for (String permission : NEED_PERMISSIONS_OLD) {
            if (ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
