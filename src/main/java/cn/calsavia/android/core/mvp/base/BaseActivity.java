package cn.calsavia.android.core.mvp.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kongzue.dialogx.dialogs.WaitDialog;

import me.jessyan.autosize.internal.CustomAdapt;

import cn.calsavia.android.ActiivtyStack;
import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.core.mvp.view.IActivity;
import cn.calsavia.android.core.mvp.view.IView;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.StatueBarUtils;

/**
 * MVP screen base: onCreate inflates bandLayout, then runs initView and initData; the presenter
 * is destroyed with the screen.
 */
public abstract class BaseActivity<P extends IPresenter> extends AppCompatActivity implements IActivity, IView, CustomAdapt {

    /** Request code of {@link #requestStoragePermissions()}; screens check it in onRequestPermissionsResult. */
    private static final int REQUEST_STORAGE_PERMISSIONS = 4;

    protected final String TAG = getClass().getSimpleName();

    protected P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiivtyStack.getScreenManager().pushActivity(this);
        // Records the starting layout, so that a later change of size class rebuilds the screen.
        AdaptiveUtils.shouldRecreateForLayout(this, getResources().getConfiguration());
        setContentView(bandLayout());
        initView();
        initData();
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AdaptiveUtils.shouldRecreateForLayout(this, newConfig)) {
            recreate();
        } else {
            onAdaptiveConfigurationChanged(newConfig);
        }
    }

    /** Called for a configuration change that does not rebuild the screen. */
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    /** Screens that return true keep their content column to a readable width on large windows. */
    protected boolean limitContentWidthOnLargeScreen() {
        return false;
    }

    /** AutoSize design width: 420dp on phones, the window's own width on tablets. */
    @Override
    public float getSizeInDp() {
        return AdaptiveUtils.autoSizeDesignWidthDp(this);
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    /** Draws the page under a transparent status bar; {@code statusBarView} takes its height. */
    protected void setTransparentForWindow(View statusBarView) {
        StatueBarUtils.setTransparentForWindow(this);
        StatueBarUtils.darkModeForM(getWindow(), true);
        StatueBarUtils.setPaddingTop(this, statusBarView);
    }

    protected boolean hasStoragePermissions() {
        for (String permission : storagePermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, storagePermissions(), REQUEST_STORAGE_PERMISSIONS);
    }

    private static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public void showLoading() {
        showLoading("加载中...");
    }

    @Override
    public void showLoading(String message) {
        WaitDialog.show(this, TextUtils.isEmpty(message) ? "加载中..." : message);
    }

    @Override
    public void hideLoading() {
        WaitDialog.dismiss(this);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFullScreenError() {
    }

    @Override
    public void hideFullScreenError() {
    }

    @Override
    protected void onDestroy() {
        WaitDialog.dismiss(this);
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
        AdaptiveUtils.onActivityDestroyed(this);
        ActiivtyStack.getScreenManager().popActivity(this);
        super.onDestroy();
    }
}
