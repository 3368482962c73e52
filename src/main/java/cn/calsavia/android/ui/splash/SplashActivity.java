/*
 * Launch screen that applies dark-mode colours, drops a second launcher instance stacked onto an
 * existing task, and clears the stored login of an older auth backend once. A saved "agress" flag
 * decides whether the agreement dialog appears first; agreeing saves the flag, while refusing
 * closes the task's activities and kills the process. Both accepted paths ask for the notification
 * permission and call toHome, which opens the password login if a session was cleared, otherwise
 * MainActivity after a 700 ms delay. Pending delayed navigation is cancelled in onDestroy.
 */
package cn.calsavia.android.ui.splash;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.databinding.DataBindingUtil;

import cn.calsavia.android.BaseActivity;
import cn.calsavia.android.IsAgressListenerManager;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.databinding.ActivitySplashBinding;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.splash.contract.SplashContract;
import cn.calsavia.android.ui.splash.dialog.AgreementDialog;
import cn.calsavia.android.ui.splash.presenter.SplashPresenter;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.StatueBarUtils;

import com.blankj.utilcode.util.SPUtils;
import com.drake.statusbar.StatusBarKt;

public class SplashActivity extends BaseActivity implements SplashContract.View {
    //全部权限申请
    public static final String[] NEED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final long SPLASH_DELAY_MS = 700L;
    /**
     * Stored migration generation; a stored value of at least AUTH_BACKEND_GENERATION means the
     * legacy session cleanup has already run.
     */
    private static final String AUTH_BACKEND_GENERATION_KEY = "authBackendGeneration";
    private static final int AUTH_BACKEND_GENERATION = 1;
    private static final String MESSAGES_CHANNEL = "messages";
    private static final int REQUEST_NOTIFICATION_PERMISSION_CODE = 1001;
    public static final int ALL_REQUEST_CODE = 0;
    protected SplashPresenter mPresenter;
    private ActivitySplashBinding binding;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread creating the
     * activity.
     */
    private final Handler splashHandler = new Handler();
    private AgreementDialog agreementDialog;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Set once in onCreate before either agreement branch can run, then read by toHome.
     */
    private boolean requiresLoginAfterBackendMigration;
    final int NEW_MESSAGE_ID = 0;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed navigation so a destroyed splash does not still open
        // MainActivity and call finish.
        splashHandler.removeCallbacksAndMessages(null);
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash);

        StatusBarKt.immersive(this, 0, true);

        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
            getWindow().setStatusBarColor(0xFF121212);
            TextView slogan = findViewById(R.id.spl_slogan);
            if (slogan != null) slogan.setTextColor(0xFFE6E6E6);
        }

        // When a launcher tap stacks this splash on top of an already running task, finishing
        // returns the user to that task instead of restarting the flow.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Runs before the agreement check so the flag is ready whichever branch later calls
        // toHome.
        requiresLoginAfterBackendMigration = migrateLegacyBackendSessionIfNeeded();

        // This is the library SPUtils, separate from the app's own SPUtils used by the migration.
        if (SPUtils.getInstance().getBoolean("agress")) {
            requestNotificationPermissionIfNeeded();
            toHome();
        } else {
            agreementDialog = new AgreementDialog(this);
            agreementDialog.show();
            agreementDialog.setOnItemClickListener(new AgreementDialog.OnItemClickListener() {
                @Override
                public void onAgree() {
                    SPUtils.getInstance().put("agress", true);
                    IsAgressListenerManager.getInstance(SplashActivity.this).onAgree();
                    requestNotificationPermissionIfNeeded();
                    toHome();
                }

                @Override
                public void onDisAgree() {
                    IsAgressListenerManager.getInstance(SplashActivity.this).onDisAgree();
                    // finishAffinity closes this task's activities and killProcess then ends the
                    // app.
                    finishAffinity();
                    Process.killProcess(Process.myPid());
                }
            });
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is requested only from API level TIRAMISU on and only when not yet
        // granted; the result is not awaited, since callers go straight on to toHome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startCountDown() {
        // finish after starting MainActivity keeps the splash out of the back stack.
        splashHandler.postDelayed(() -> {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }, SPLASH_DELAY_MS);
    }

    //检测权限
    private void checkPermission() {
        Log.i(TAG, "checkPermission: " + Thread.currentThread().getName());
        // Requests storage with ALL_REQUEST_CODE when a listed permission is missing; the answer
        // arrives in afterRequestPermission.
        if (checkPermissions(NEED_PERMISSIONS)) {
            toHome();
        } else {
            ActivityCompat.requestPermissions(this, NEED_PERMISSIONS, ALL_REQUEST_CODE);
        }
    }

    //结果回掉
    @Override
    protected void afterRequestPermission(int requestCode, boolean isAllGranted) {
        super.afterRequestPermission(requestCode, isAllGranted);
        Log.i(TAG, "afterRequestPermission: " + isAllGranted);
        // The notification request has already gone on to toHome; only the storage request is handled here.
        if (requestCode != ALL_REQUEST_CODE) {
            return;
        }
        // Each refusal shows the toast and asks again with the same code, so this path calls
        // toHome only once storage is granted.
        if (!isAllGranted) {
            showLongToast("部分权限重要权限未能获取,请重新授权");
            ActivityCompat.requestPermissions(this, NEED_PERMISSIONS, ALL_REQUEST_CODE);
        } else {
            toHome();
        }
    }

    private void toHome() {
        // A cleared legacy session skips the delay and MainActivity, going straight to the
        // password login.
        if (requiresLoginAfterBackendMigration) {
            Toast.makeText(this, "登录服务已升级，请重新登录", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginPasswordActivity.class));
            finish();
            return;
        }
        startCountDown();
    }

    private boolean migrateLegacyBackendSessionIfNeeded() {
        // Fully qualified because the library SPUtils is imported under the same simple name.
        cn.calsavia.android.util.SPUtils sp = cn.calsavia.android.util.SPUtils.getInstance();
        if (sp.getInt(AUTH_BACKEND_GENERATION_KEY, 0) >= AUTH_BACKEND_GENERATION) {
            return false;
        }

        boolean hadLegacySession = !TextUtils.isEmpty(sp.getString("token", ""))
                || !TextUtils.isEmpty(sp.getString("userid", ""))
                || !TextUtils.isEmpty(sp.getString("userData", ""));

        // The generation is written before the session check, so a launch with nothing stored is
        // also marked and later launches return at the first check.
        sp.putInt(AUTH_BACKEND_GENERATION_KEY, AUTH_BACKEND_GENERATION);
        if (!hadLegacySession) {
            return false;
        }

        String[] legacyKeys = {
                "token",
                "userid",
                "userData",
                "username",
                "imageurl",
                "phone",
                "isLogin"
        };
        // Example: an upgrade with a non-empty "token" reads generation 0, below 1, stores 1,
        // removes all seven keys and returns true; the next launch reads 1 and returns false at
        // once.
        for (String key : legacyKeys) {
            sp.remove(key);
        }
        return true;
    }

    /**
     * The SplashContract.View callbacks from here on have empty bodies, so calls to them change
     * nothing on screen.
     */
    @Override
    public void showLoading() {

    }

    @Override
    public void showLoading(String title) {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showToast(String msg) {

    }

    @Override
    public void responseUpdate(DataBean bean) {

    }

    @Override
    public void showFullScreenError() {

    }

    @Override
    public void hideFullScreenError() {

    }
}
