/*
 * Shows the about screen: version labels, service and privacy pages opened in WebViewActivity, and
 * an update entry that starts UpdateServer unless SystemUtils reports it already running. initView
 * wires the click handlers and applies an optional "title" intent extra. initData creates the
 * AboutPresenter, whose update replies arrive in responseUpdate and are only logged. Download
 * progress and completion are shown in one notification on a high-importance channel that is
 * created on demand.
 */
package cn.calsavia.android.ui.about;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.server.UpdateServer;
import cn.calsavia.android.ui.about.contract.AboutContract;
import cn.calsavia.android.ui.about.presenter.AboutPresenter;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.InstallUtils;
import cn.calsavia.android.util.SubTheme;
import cn.calsavia.android.util.SystemUtils;

import com.blankj.utilcode.util.AppUtils;

import java.io.File;

public class AboutActivity extends BaseActivity<AboutPresenter> implements AboutContract.View, View.OnClickListener {
    /**
     * Every notify call for a download uses this one id, so progress and completion replace a
     * single notification instead of stacking; it is assigned 0 in the instance initializer below.
     */
    final int NEW_MESSAGE_ID;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private static final String TAG = "AboutActivity";
    private static final String MESSAGES_CHANNEL = "messages";


    {
        NEW_MESSAGE_ID = 0;
    }


    @Override
    public void initView() {
        ((TextView)findViewById(R.id.tv_version)).setText(AppUtils.getAppVersionName());
        // findViewById returns null when the layout has no such view, so this second version label
        // is optional, while tv_version above is assumed to exist.
        TextView versionText = findViewById(R.id.tv_update_sub);
        if (versionText != null) {
            versionText.setText("当前版本 " + AppUtils.getAppVersionName());
        }
        View statusBar = findViewById(R.id.view_top);
        TextView title = findViewById(R.id.title);
        setTransparentForWindow(statusBar);
        findViewById(R.id.rl_service).setOnClickListener(this);
        findViewById(R.id.rl_private).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_update).setOnClickListener(this);
        // The layout's own title stays unless the caller passes a non-empty "title" extra.
        String titleName = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(titleName)){
            title.setText(titleName);
        }
        SubTheme.apply(this);
    }

    @Override
    public void initData() {
        mPresenter = new AboutPresenter(this);
    }

    @Override
    public void onClick(View v) {
        // Both web-page branches share this Intent and set only its target class and the "weburl"
        // and "title" extras.
        final Intent tent = new Intent();
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.rl_service) {
            tent.setClass(this, WebViewActivity.class);
            tent.putExtra("weburl", "https://policy-host.example/api/policy?type=service");
            tent.putExtra("title", "服务条款");
            startActivity(tent);
        } else if (id == R.id.rl_private) {
            tent.setClass(this, WebViewActivity.class);
            tent.putExtra("weburl", "https://policy-host.example/api/policy?type=privacy");
            tent.putExtra("title", "隐私协议");
            startActivity(tent);
        } else if (id == R.id.rl_update) {
            // The service is matched by its class name as a string, so renaming or moving
            // UpdateServer needs this literal changed too or the check stops matching.
            boolean b = SystemUtils.isServiceWork(this, "cn.calsavia.android.server.UpdateServer");
            if (!b) {
                // A failing startService call only prints its stack trace, so the click never
                // crashes the screen.
                try {
                    Intent update = new Intent(this, UpdateServer.class);
                    startService(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "更新服务正在运行!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void responseUpdate(DataBean dataBean) {
        // Update replies from the presenter are only logged here and change nothing on screen.
        Log.i(TAG, "responseUpdate: " + dataBean);
    }

    /**
     * This also assigns notificationManager, which the download callbacks use, so it must run
     * before a download starts; re-creating a channel with an existing id does not add a second
     * channel.
     */
    private void createMessageNotificationChannel() {
        String name = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL, name,
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private void downLoad(String url, String versionName) {
        createMessageNotificationChannel();
        // The listener below captures this builder and mutates it in place, so each notify shows
        // the latest progress text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MESSAGES_CHANNEL);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在下载最新的安装包")
                .setContentText("正在下载新的apk")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        // The file is saved under Constants.APK_DOWNLOAD_PATH with versionName passed along, and
        // each callback updates the same notification.
        DownloadUtil.get().downwebload(url, Constants.APK_DOWNLOAD_PATH, versionName, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // After a successful download the notification text switches to the completed
                // state and installation is started with the downloaded file's path.
                hideLoading();
                builder.setContentText("下载完成,点击安装");
                notificationManager.notify(NEW_MESSAGE_ID, builder.build());
                InstallUtils.install(MyApplication.getContext(), file.getPath());
            }

            @Override
            public void onDownloading(int progress) {
                Log.d("ssp", "onDownloading: " + progress);
                // The bar's maximum is 100, so progress is treated as a percentage: 42 fills the
                // bar to 42 of 100 and puts 42% in the text.
                builder.setProgress(100, progress, false);
                builder.setContentText("下载" + progress + "%");
                notificationManager.notify(NEW_MESSAGE_ID, builder.build());
            }

            @Override
            public void onDownloadFailed(Exception e) {
                hideLoading();
                // The toast is posted through runOnUiThread, so this callback does not need to run
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AboutActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_about;
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

}
