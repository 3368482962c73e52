/*
 * Settings screen that opens other screens, keeps a per-user bookshelf auto-sync flag, looks for
 * local books that have not reached the cloud, and logs the user out. The current user id is read
 * from SPUtils each time it is needed, and an empty string means nobody is logged in. The
 * unsynced-book query runs through DbTasks, and its result comes back to the UI with
 * runOnUiThread, where it either fills a confirm dialog or starts a sync. Starting a sync records
 * the pending book keys in BookshelfSyncState and then sends a broadcast inside the app's own
 * package. Logout goes through the presenter, and the view callbacks clear the stored login data.
 */
package cn.calsavia.android.ui.seeting;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import cn.calsavia.android.ActiivtyStack;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.about.AboutActivity;
import cn.calsavia.android.ui.faq.FaqActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.security.SecurityCenterActivity;
import cn.calsavia.android.ui.seeting.contract.SeetingContract;
import cn.calsavia.android.ui.seeting.presenter.SeetingPresenter;
import cn.calsavia.android.ui.seeting.update.UpdateActivity;
import cn.calsavia.android.ui.theme.ThemeSettingsActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubDialogs;
import cn.calsavia.android.util.SubTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SeetingActivity extends BaseActivity<SeetingPresenter> implements SeetingContract.View {
    /**
     * Request code for the theme screen. A RESULT_OK coming back under this code closes this
     * screen as well.
     */
    private static final int REQUEST_THEME = 1001;

    private ImageView ivBack;
    private TextView tvTitle;
    private View rlAbout;
    private View rlUpdate;
    private View rlTuichu;
    private View rlTheme;
    private View rlSecurity;
    private View rlSync;
    private View rlSyncNow;
    private View rlHelp;
    private View viewTop;
    private TextView tvThemeSub;
    private SwitchCompat switchSync;
    private TextView tvSyncTip;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the theme screen finishes this activity. A cancel or any other
        // request code leaves it open.
        if (requestCode == REQUEST_THEME && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.title);
        rlAbout = findViewById(R.id.rl_about);
        rlUpdate = findViewById(R.id.rl_update);
        rlTuichu = findViewById(R.id.rl_tuichu);
        rlTheme = findViewById(R.id.rl_theme);
        rlSecurity = findViewById(R.id.rl_security);
        rlSync = findViewById(R.id.rl_sync);
        rlSyncNow = findViewById(R.id.rl_sync_now);
        rlHelp = findViewById(R.id.rl_help);
        tvThemeSub = findViewById(R.id.tv_theme_sub);
        switchSync = findViewById(R.id.switch_sync);
        tvSyncTip = findViewById(R.id.tv_sync_tip);
        // The listener is attached later, in initListener, so setting the initial checked state
        // here does not write the flag back or start a scan.
        String curUid = SPUtils.getInstance().getString("userid", "");
        switchSync.setChecked(BookshelfSyncState.isAutoSyncEnabled(curUid));
        updateSyncTip();
        // The track tint is set once here, from the accent color in effect when the view is built.
        applySwitchTint();
        setTransparentForWindow(viewTop);
        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
        }
        initListener();
        updateThemeSub();
        // Runs after the views are bound and the listeners are set, as the last step of setup.
        SubTheme.apply(this);
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the subtitle when the user comes back from the theme screen without RESULT_OK,
        // because the mode may have changed there.
        updateThemeSub();
    }

    private void applySwitchTint() {
        if (switchSync == null) return;
        // Each colors[i] pairs with states[i]. ColorStateList picks the first state set that
        // matches, and an empty set matches anything, so the checked entry must come first or the
        // accent color would never show.
        int[] colors = new int[]{AppThemeManager.getAccentColor(), ContextCompat.getColor(this, R.color.ui_sub_track)};
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        ColorStateList list = new ColorStateList(states, colors);
        switchSync.setTrackTintList(list);
        switchSync.setTrackTintMode(PorterDuff.Mode.SRC_IN);
    }

    private void updateThemeSub() {
        if (tvThemeSub == null) return;
        tvThemeSub.setText("当前：" + ThemeSettingsActivity.modeNameOf(AppThemeManager.getMode())
                + " · 界面色可自定义");
    }

    private void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rlSync.setOnClickListener(v -> {
            // Tapping the row flips the switch, which fires the change listener, so the row and
            // the switch share one save-and-scan path.
            if (switchSync != null) switchSync.setChecked(!switchSync.isChecked());
        });
        switchSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved under the current uid, so each account keeps its own setting.
                // Turning the switch off only saves the flag and updates the tip text, while
                // turning it on also starts the scan.
                String curUid = SPUtils.getInstance().getString("userid", "");
                BookshelfSyncState.setAutoSyncEnabled(curUid, isChecked);
                updateSyncTip();
                if (isChecked) {
                    onAutoSyncSwitchEnabled();
                }
            }
        });
        rlAbout.setOnClickListener(v -> {
            startActivity(new Intent(SeetingActivity.this, AboutActivity.class)
                    .putExtra("title","关于我们"));
        });
        if (rlHelp != null) {
            rlHelp.setOnClickListener(v -> {
                startActivity(new Intent(SeetingActivity.this, FaqActivity.class));
            });
        }
        if (rlSyncNow != null) {
            rlSyncNow.setOnClickListener(v -> {
                // Manual sync needs a logged-in uid. The book query runs through DbTasks and its
                // result is handed back to the UI thread for syncUnsyncedBooks.
                String uid = SPUtils.getInstance().getString("userid", "");
                if (TextUtils.isEmpty(uid)) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                DbTasks.run(() -> {
                    List<BookInfo> unsynced = collectUnsyncedLocalBooks(uid);
                    runOnUiThread(() -> syncUnsyncedBooks(unsynced, uid));
                });
            });
        }
        rlTheme.setOnClickListener(v -> {
            // Opened for a result so the theme screen can close this one on success.
            startActivityForResult(new Intent(SeetingActivity.this, ThemeSettingsActivity.class),
                    REQUEST_THEME);
        });
        rlSecurity.setOnClickListener(v -> {
            startActivity(new Intent(SeetingActivity.this, SecurityCenterActivity.class));
        });
        rlUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SeetingActivity.this, UpdateActivity.class)
                        .putExtra("title", "修改密码"));
            }
        });
        rlTuichu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state and the logout request start only after the user confirms.
                // Cancelling does nothing.
                SubDialogs.confirm(SeetingActivity.this,
                        "退出账号",
                        "退出后需重新登录才能同步云端书架与阅读进度，本机书籍不受影响。",
                        "退出",
                        "取消",
                        () -> {
                            showLoading();
                            mPresenter.logout();
                        });
            }
        });
    }

    private void updateSyncTip() {
        if (tvSyncTip == null) return;
        // The tip text follows the switch's current checked state, not the stored flag, so it
        // matches the switch even while the flag is being reverted.
        boolean on = switchSync != null && switchSync.isChecked();
        tvSyncTip.setText(on
                ? "已开启：本地书籍、笔记、阅读进度实时同步到云端"
                : "开启后把本地书籍、笔记、阅读进度上报云端，多端实时同步");
    }

    /** 开启开关时扫描未同步本地书 */
    private void onAutoSyncSwitchEnabled() {
        // With no login, the flag for the empty uid is cleared and the switch is unchecked. The
        // uncheck fires the change listener again with false, which saves false and refreshes the
        // tip.
        String uid = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(uid)) {
            BookshelfSyncState.setAutoSyncEnabled("", false);
            if (switchSync != null) switchSync.setChecked(false);
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        DbTasks.run(() -> {
            List<BookInfo> unsynced = collectUnsyncedLocalBooks(uid);
            runOnUiThread(() -> {
                // The query ran in the background, so the switch is checked again here. If the
                // user turned it off meanwhile, no toast or dialog appears.
                if (switchSync == null || !switchSync.isChecked()) {
                    return;
                }
                if (unsynced == null || unsynced.isEmpty()) {
                    Toast.makeText(this, "书架没有未同步的本地书", Toast.LENGTH_SHORT).show();
                    return;
                }
                showAutoSyncConfirmDialog(unsynced, uid);
            });
        });
    }

    private List<BookInfo> collectUnsyncedLocalBooks(String uid) {
        // The caller always gets a non-null list, and it is empty when the DAO returns null.
        List<BookInfo> unsynced = new ArrayList<>();
        List<BookInfo> all = MyApplication.getAppDatabase()
                .bookInfoDao()
                .getBookInfosByScope(BookScope.normalize(uid));
        if (all == null) {
            return unsynced;
        }
        for (BookInfo bookInfo : all) {
            // Because && binds tighter than ||, the user-id clause skips a book only when its
            // userId is non-empty and differs from uid. For example, with uid "u1", a book with
            // userId "" and an existing file, no remote key and syncState 0 is kept, while one
            // with userId "u2" is skipped. States 1 and 2 are skipped too, and 2 is what the
            // isolate button sets.
            if (bookInfo == null || isGuideBook(bookInfo) || isArticleLocalBook(bookInfo)
                    || TextUtils.isEmpty(bookInfo.getPath())
                    || !new File(bookInfo.getPath()).exists()
                    || !TextUtils.isEmpty(bookInfo.getUserId()) && !TextUtils.equals(uid, bookInfo.getUserId())
                    || !TextUtils.isEmpty(bookInfo.getRemoteBookKey())
                    || bookInfo.getSyncState() == 1
                    || bookInfo.getSyncState() == 2) {
                continue;
            }
            unsynced.add(bookInfo);
        }
        return unsynced;
    }

    private void showAutoSyncConfirmDialog(List<BookInfo> unsynced, String uid) {
        // The flag stops a second dialog from stacking on top when scans overlap, and the dismiss
        // listener resets it.
        if (unsynced == null || unsynced.isEmpty() || showingAutoSyncDialog) {
            return;
        }
        showingAutoSyncDialog = true;
        int n = unsynced.size();
        new AlertDialog.Builder(this)
                .setTitle("未同步的本地书")
                .setMessage(n + " 本书尚未同步到云端，是否立即同步？")
                .setOnDismissListener(d -> showingAutoSyncDialog = false)
                .setPositiveButton("立即同步", (d, w) -> {
                    List<Integer> ids = new ArrayList<>();
                    for (BookInfo b : unsynced) {
                        // Only books with a positive key are passed on for sync.
                        if (b != null && b.getKey() > 0) {
                            ids.add(b.getKey());
                        }
                    }
                    startSyncForKeys(ids, uid);
                    // After queueing the sync, this opens MainActivity with CLEAR_TOP and
                    // SINGLE_TOP plus the goto_bookshelf extra, then closes the settings screen.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("goto_bookshelf", true);
                    startActivity(intent);
                    finish();
                })
                .setNeutralButton("隔离", (d, w) -> {
                    for (BookInfo b : unsynced) {
                        if (b == null) {
                            continue;
                        }
                        // Setting syncState to 2 drops these books from every later scan. The
                        // toast points the user to manual sync from the book cover instead.
                        b.setSyncState(2);
                        MyApplication.getAppDatabase().bookInfoDao().update(b);
                    }
                    Toast.makeText(this, "已隔离 " + n + " 本书，可长按书封手动同步", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void syncUnsyncedBooks(List<BookInfo> unsynced, String uid) {
        // An empty or null list only shows the all-synced toast. If no book has a positive key,
        // startSyncForKeys returns with no message at all.
        if (unsynced == null || unsynced.isEmpty()) {
            Toast.makeText(this, "书架已全部同步", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (BookInfo b : unsynced) {
            if (b != null && b.getKey() > 0) {
                ids.add(b.getKey());
            }
        }
        startSyncForKeys(ids, uid);
    }

    private void startSyncForKeys(List<Integer> ids, String uid) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The pending keys are saved before the network check, so books queued while offline stay
        // recorded for a later sync.
        BookshelfSyncState.addPendingSyncIds(uid, ids);
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this, "当前无网络，已加入待同步，网络恢复后自动同步", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "已开始同步 " + ids.size() + " 本本地书", Toast.LENGTH_SHORT).show();
        }
        // The broadcast is sent whether or not a network is available. setPackage keeps it inside
        // this app.
        Intent intent = new Intent("cn.calsavia.android.SYNC_BOOKSHELF_NOW");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static boolean isNetworkAvailable(Context ctx) {
        // Returns false when there is no ConnectivityManager or no active network, and otherwise
        // reports whether the active network is connected.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Built-in guide book marker. It is matched as a substring of the title, the path or the image
     * path.
     */
    private static final String BUILTIN_GUIDE_TITLE = "爱书猫使用说明";
    /**
     * Books whose remote file hash starts with this prefix are treated as article notes and are
     * never offered for sync.
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";
    /**
     * True while the auto-sync confirm dialog is on screen.
     */
    private boolean showingAutoSyncDialog = false;

    private boolean isGuideBook(BookInfo bookInfo) {
        return containsGuide(bookInfo.getTitle())
                || containsGuide(bookInfo.getPath())
                || containsGuide(bookInfo.getImagePath());
    }

    private boolean containsGuide(String value) {
        // A null or empty value never counts as a match.
        return !TextUtils.isEmpty(value) && value.contains(BUILTIN_GUIDE_TITLE);
    }

    private boolean isArticleLocalBook(BookInfo bookInfo) {
        return !TextUtils.isEmpty(bookInfo.getRemoteFileHash())
                && bookInfo.getRemoteFileHash().startsWith(ARTICLE_LOCAL_FILE_HASH_PREFIX);
    }

    @Override
    public void initData() {
        // The presenter is created here, and it must exist before the logout confirm calls
        // mPresenter.logout.
        mPresenter = new SeetingPresenter(this);
        // An optional title extra replaces the layout's default title, and an empty extra is
        // ignored.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
    }

    @Override
    public void initAdapter(DataBean dataBean) {
        hideLoading();
        // Only the exact message "success" goes on to logoutSuccess. Any other message just shows
        // the failure toast and leaves the user logged in.
        if (dataBean.msg.equals("success")) {
            Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show();
            logoutSuccess();
        }else {
            Toast.makeText(this, "注销失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_seeting;
    }

    @Override
    public void logoutSuccess() {
        hideLoading();
        // The stored uid, avatar url, user data and token are removed. After this, the settings
        // code reads the user id as empty and treats the user as logged out.
        SPUtils.getInstance().remove("userid");
        SPUtils.getInstance().remove("imageurl");
        SPUtils.getInstance().remove("userData");
        SPUtils.getInstance().remove("token");
        Toast.makeText(this, "退出成功", Toast.LENGTH_SHORT).show();
        // The activity stack is cleared before the login screen is opened, so the back button
        // cannot return to screens that belong to the old session.
        ActiivtyStack.getScreenManager().clearAllActivity();
        startActivity(new Intent(this, LoginPasswordActivity.class));
        finish();
    }
}
