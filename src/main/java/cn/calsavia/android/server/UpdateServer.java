/*
 * Checks a server for a newer app version, shows an update dialog over the current top activity,
 * downloads the APK on a worker thread with progress in the dialog and in a notification, then
 * installs it through a PackageInstaller session, falling back to the system ACTION_VIEW
 * installer. onStartCommand either starts a check (updateRequest, then showUpdateDialog, then
 * downLoad on button tap) or, for the download action with a URL, goes straight to downLoad. The
 * dialog views, the downloading flag and the pending APK file are static, so the service, its
 * worker thread, the main-thread handler and the static UpdateInstallReceiver all read and reset
 * the same UI state. The receiver gets the session result and then relaunches the app, opens the
 * install confirmation screen, or hands the pending file to the system installer and restores the
 * dialog buttons.
 */
package cn.calsavia.android.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import cn.calsavia.android.Api;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.VersionBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * 版本更新服务
 */
public class UpdateServer extends Service {

    /**
     * Also used by the static installViaSystemInstaller, which runs without a service instance.
     */
    public static final String TAG = "UpdateServer";
    /**
     * Bound to the main looper; the download thread posts every view, toast and notification
     * update through it, because views may only be touched on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    //通知渠道id
    private static final String MESSAGES_CHANNEL = "messages";
    /**
     * One id for every state (progress, failure, installing, tap to install), so each notify
     * replaces the previous one and the receiver clears them all with a single cancel.
     */
    private static final int NEW_MESSAGE_ID = 0;
    /**
     * Set by createMessageNotificationChannel, which downLoad calls first; installApkDirect and
     * installApk use it afterwards and depend on that order.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    // 静态变量，在activity销毁重新创建时可以保留
    private static boolean SHOW_TOAST = false;
    /**
     * Static so that UpdateInstallReceiver, which holds no service reference, can dismiss the
     * dialog or restore its buttons; showUpdateDialog replaces it each time it runs.
     */
    private static Dialog mUpdateDialog;  // 自定义Dialog对象
    private static View mProgressLayout;
    private static TextView mBtnCancel;
    private static TextView mBtnWeb;
    private static TextView mBtnOk;
    private static ProgressBar mProgressBar;
    private static TextView mProgressText;
    /**
     * Volatile because it is written from posted main-thread runnables and the receiver and read
     * by the update button; while true, further taps on the update button are ignored.
     */
    private static volatile boolean mDownloading = false;
    /**
     * Once true it stays true for the process, but only starts that carry the "from" extra are
     * skipped; starts without it check again every time.
     */
    private static boolean updateChecked = false;  // 防止重复检查更新
    /** 待安装的APK文件，PackageInstaller失败时用系统安装器兜底 */
    private static File sPendingInstallFile = null;
    /**
     * Nothing is set up here; each start request does its own work in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    /**
     * 每次启动service时都会被调用
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // A null intent arrives when the system recreates the service after killing it; there is
        // no request to serve, so stop at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 如果是下载安装action，直接执行安装逻辑
        if ("cn.calsavia.android.START_DOWNLOAD".equals(intent.getAction())) {
            // The download action skips the check and the dialog; the progress posts in downLoad
            // test the static views for null and visibility, so they only update a dialog that is
            // already showing.
            String dl = intent.getStringExtra("downloadUrl");
            if (!TextUtils.isEmpty(dl)) {
                downLoad(dl, "update.apk");
            } else {
                stopSelf();
            }
            // NOT_STICKY keeps the system from recreating the service with a null intent if it is
            // killed during a download.
            return START_NOT_STICKY;
        }
        // 如果已经检查过更新，不再重复检查，防止循环
        if (updateChecked && intent.hasExtra("from")) {
            // Only an automatic start (one that has "from") is dropped here; a start without
            // "from" falls through and checks again.
            Log.i(TAG, "Update already checked, skip duplicate check");
            stopSelf();
            return START_NOT_STICKY;
        }
        updateChecked = true;
        // Toasts for "already latest" and for server errors are shown only for starts without
        // "from", so automatic checks stay silent.
        SHOW_TOAST = !intent.hasExtra("from");
        updateRequest();
        // The Service default result is sticky, unlike the NOT_STICKY returns above.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null means the service can only be started.
        Log.i(TAG, "onBind");
        return null;
    }


    /**
     * 描述:检测版本更新
     */
    private void updateRequest() {
        AppUtils.getAppVersionCode();

        // Builds the Retrofit API for the NETWORK product type; the call is subscribed on the io
        // scheduler and observed on the main thread, so onNext can show toasts and the dialog
        // directly.
        Api apiService = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        apiService.checkVersion("1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<JsonElement>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<JsonElement> response) {
                        Log.i(TAG, "onNext: code=" + response.code + ", msg=" + response.msg);
                        // Only code 0 with non-null data counts as success; any other response
                        // stops the service, with a toast of response.msg when SHOW_TOAST is set.
                        if (response.code == 0 && response.data != null) {
                            VersionBean vb = null;
                            // 兼容处理：如果data是对象或数组
                            if (response.data.isJsonObject()) {
                                // data may be an object or an array; for an array only the first
                                // element is read, and an empty array or a primitive leaves vb
                                // null, which is logged and stops the service.
                                vb = new Gson().fromJson(response.data, VersionBean.class);
                            } else if (response.data.isJsonArray() && response.data.getAsJsonArray().size() > 0) {
                                vb = new Gson().fromJson(response.data.getAsJsonArray().get(0), VersionBean.class);
                            }

                            if (vb != null) {
                                int sVersion = 0;
                                try {
                                    // An unparsable version code leaves sVersion at 0, which
                                    // cannot exceed a positive app version code, so the flow ends
                                    // in the "no update needed" branch.
                                    sVersion = Integer.parseInt(vb.getVersionCode());
                                } catch (Exception e) {
                                    Log.e(TAG, "Parsing serverVersionCode failed: " + vb.getVersionCode());
                                    e.printStackTrace();
                                }
                                int aVersion = AppUtils.getAppVersionCode();
                                Log.i(TAG, "Version Check: Server=" + sVersion + ", App=" + aVersion);
                                // Strictly greater: an equal server and app version means no
                                // update.
                                if (sVersion > aVersion) {
                                    // 拼接完整的下载地址
                                    String url = "";
                                    // If apkUrl is empty, url stays "" and the dialog still
                                    // appears; the update button then only shows an empty-address
                                    // toast, and the web button (when apkLink is set) is the way
                                    // forward.
                                    if (!TextUtils.isEmpty(vb.getApkUrl())) {
                                        if (vb.getApkUrl().startsWith("http")) {
                                            url = vb.getApkUrl();
                                        } else {
                                            // A relative path is joined to the fixed base with
                                            // exactly one slash between them: "/apk/app.apk" loses
                                            // its leading slash because the base already ends with
                                            // one, while "apk/app.apk" is appended unchanged.
                                            String base = "https://update.server.example/";
                                            String path = vb.getApkUrl();
                                            if (base.endsWith("/") && path.startsWith("/")) {
                                                path = path.substring(1);
                                            } else if (!base.endsWith("/") && !path.startsWith("/")) {
                                                base = base + "/";
                                            }
                                            url = base + path;
                                        }
                                    }
                                    // The service is not stopped here; it stays alive while the
                                    // dialog waits for the user, and stopSelf comes after an
                                    // install attempt.
                                    showUpdateDialog(vb, url);
                                } else {
                                    Log.i(TAG, "No update needed: Server version is not greater than app version.");
                                    if (SHOW_TOAST) Toast.makeText(MyApplication.getContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                                    stopSelf();
                                }
                                // Returning here skips the "version info is empty" log below,
                                // which is meant only for a null vb.
                                return;
                            }
                            Log.i(TAG, "Version info is empty or not in object/array format.");
                            stopSelf();
                        } else {
                            Log.e(TAG, "Version Request failed or data is null: " + response.msg);
                            if (SHOW_TOAST) Toast.makeText(MyApplication.getContext(), response.msg, Toast.LENGTH_SHORT).show();
                            stopSelf();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error stops the service without a toast, even for a manual
                        // check.
                        Log.e(TAG, "Version Request onError: " + e.getMessage());
                        e.printStackTrace();
                        stopSelf();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * Must run on the main thread (onNext's thread). It builds the dialog on the top activity,
     * stores its views in the static fields for downLoad and the receiver, and wires the buttons.
     */
    private void showUpdateDialog(final VersionBean dataBean, final String apkDownloadUrl) {
        // 尝试获取当前顶层 Activity 来展示 Dialog，这是最稳健的方法
        Activity topActivity = ActivityUtils.getTopActivity();
        // A Service context cannot host an ordinary dialog window, so without a live foreground
        // activity the check ends here.
        if (topActivity == null || topActivity.isFinishing() || topActivity.isDestroyed()) {
            Log.w(TAG, "No foreground activity, skip update dialog");
            stopSelf();
            return;
        }

        // Only a value of exactly 1 makes the update forced.
        boolean forceUpdate = (dataBean.getForceUpdate() == 1);

        // Closes a dialog left by an earlier check so two update dialogs are never stacked.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }

        //自定义布局
        mUpdateDialog = new Dialog(topActivity);
        // The lambdas capture this local rather than the static field, so a button always
        // dismisses its own dialog even if a later check replaces mUpdateDialog.
        final Dialog dialog = mUpdateDialog;
        // 使用 requestWindowFeature 比直接 setTitle 更可靠
        mUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 不可取消
        mUpdateDialog.setCancelable(false);
        // Back and outside touches cannot close the dialog; in forced mode no button dismisses it
        // either, so it closes only when a later showUpdateDialog or a successful install in the
        // receiver dismisses it.
        mUpdateDialog.setCanceledOnTouchOutside(false);

        // Inflated with a null parent because the dialog window becomes the parent in
        // setContentView.
        View updateDialogView = LayoutInflater.from(topActivity).inflate(R.layout.dialog_update, null);
        mUpdateDialog.setContentView(updateDialogView);

        // --- 强制设置窗口宽度，这是 UI 显示的关键 ---
        if (mUpdateDialog.getWindow() != null) {
            // 清除默认背景，确保圆角生效
            mUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // 300dp is turned into pixels with the screen density, e.g. density 2.75 gives
            // (int)(300 * 2.75) = 825 px.
            WindowManager.LayoutParams params = mUpdateDialog.getWindow().getAttributes();
            // 设置宽度为固定 300dp
            params.width = (int) (300 * topActivity.getResources().getDisplayMetrics().density);
            mUpdateDialog.getWindow().setAttributes(params);
        }

        // --- 初始化控件 ---
        TextView txtVName = updateDialogView.findViewById(R.id.tv_update_title);
        TextView txtMsg = updateDialogView.findViewById(R.id.tv_update_content);
        TextView btnUpdate = updateDialogView.findViewById(R.id.tv_update_ok);
        TextView btnCancel = updateDialogView.findViewById(R.id.tv_update_cancel);
        TextView btnWeb = updateDialogView.findViewById(R.id.tv_update_web);

        // The static view references are reassigned on every dialog, so progress posts and the
        // receiver always update the dialog currently shown.
        mProgressLayout = updateDialogView.findViewById(R.id.ll_update_progress);
        mProgressBar = updateDialogView.findViewById(R.id.pb_update);
        mProgressText = updateDialogView.findViewById(R.id.tv_update_progress);

        mBtnCancel = btnCancel;
        mBtnWeb = btnWeb;
        mBtnOk = btnUpdate;
        // Reset so a flag left true by an earlier dialog does not block the new update button.
        mDownloading = false;

        mProgressLayout.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnWeb.setVisibility(View.VISIBLE);
        mBtnOk.setVisibility(View.VISIBLE);

        // --- 设置数据 ---
        txtVName.setText("发现新版本");

        // Falls back to a generic prompt when the server sends no change text.
        String tipMsg = !TextUtils.isEmpty(dataBean.getVersionContent()) ?
                dataBean.getVersionContent() : "检测到新版本，请更新";
        txtMsg.setText(tipMsg);

        // --- 点击事件 ---
        if (forceUpdate) {
            btnCancel.setVisibility(View.GONE); // 强制更新：隐藏取消按钮
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }
        // The web button appears only when apkLink is set; it opens the link with ACTION_VIEW,
        // with no download involved.
        if (TextUtils.isEmpty(dataBean.getApkLink())) {
            btnWeb.setVisibility(View.GONE);
        } else {
            btnWeb.setVisibility(View.VISIBLE);
            btnWeb.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataBean.getApkLink()));
                    // NEW_TASK is needed because startActivity is called on the Service context,
                    // which has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Open web link failed", e);
                }
                // In forced mode the dialog stays open after opening the link.
                if (!forceUpdate) dialog.dismiss();
            });
        }

        // --- 立即更新按钮点击事件 ---
        btnUpdate.setOnClickListener(v -> {
            // Repeat taps during a download do nothing.
            if (mDownloading) return;

            // With an empty address the buttons stay visible and no download starts.
            if (TextUtils.isEmpty(apkDownloadUrl)) {
                Toast.makeText(MyApplication.getContext(), "下载地址为空，请去官网下载", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i(TAG, "APK download URL: " + apkDownloadUrl);
            // Set before the buttons are hidden; it is cleared again by the permission-denied
            // post, the download failure post, or the install receiver.
            mDownloading = true;
            mBtnCancel.setVisibility(View.GONE);
            mBtnWeb.setVisibility(View.GONE);
            mBtnOk.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.VISIBLE);
            if (mProgressBar != null) mProgressBar.setProgress(0);
            if (mProgressText != null) mProgressText.setText("正在连接服务器...");
            // Called on the main thread; downLoad does the network and file work on its own
            // thread.
            downLoad(apkDownloadUrl, "update.apk");
        });

        mUpdateDialog.show();
    }

    /**
     * Runs at the start of every download and also assigns notificationManager, which all later
     * notify calls use.
     */
    private void createMessageNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    /**
     * Checks install permission, then on a new thread downloads path into the external cache,
     * reports progress, checks the file size and package name, and passes the file with this
     * notification builder to installApkDirect; any failure resets the dialog so the user can
     * retry.
     */
    private void downLoad(final String path, final String fileName) {
        createMessageNotificationChannel();
        // This local builder is passed along to installApkDirect and installApk, so every later
        // state edits the same notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UpdateServer.this, MESSAGES_CHANNEL)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle("正在下载最新的安装包")
                .setContentText("正在下载新的apk")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        /*
         * 注意这里path是服务器的地址
         */
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "Download path is empty!");
            return;
        }

        // 预检安装权限：Android 8.0+ 必须先授权
        if (!getPackageManager().canRequestPackageInstalls()) {
            // canRequestPackageInstalls is false until the user allows this app to install unknown
            // apps; the update button is shown again so the user can tap it after granting.
            Log.w(TAG, "No install packages permission, requesting...");
            Toast.makeText(UpdateServer.this, "需要允许安装未知应用才能更新，请到设置中开启后重试", Toast.LENGTH_LONG).show();
            // Posted through the handler so the reset runs on the main thread whichever path
            // called downLoad.
            mainHandler.post(() -> {
                mDownloading = false;
                if (mProgressLayout != null) mProgressLayout.setVisibility(View.GONE);
                if (mBtnOk != null) mBtnOk.setVisibility(View.VISIBLE);
            });
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The "package:" URI opens the unknown-sources settings page for this app only.
                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch (Exception e) {
                Log.e(TAG, "Open install settings failed", e);
            }
            return;
        }

        // Network and file I/O run on this new thread; all UI work inside it goes through
        // mainHandler.
        new Thread(() -> {
            try {
                Log.i(TAG, "Starting APK download: " + path);
                // 使用 OkHttp3 下载，自动处理代理/重定向/SSL
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                        .build();
                // Timeouts are 30 s to connect and 60 s between reads; the call blocks this thread
                // until headers arrive.
                okhttp3.Request request = new okhttp3.Request.Builder().url(path).get().build();
                okhttp3.Response response = client.newCall(request).execute();
                // A non-2xx response is closed and turned into an IOException so the catch block
                // shows the failure and restores the buttons.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new java.io.IOException("Download failed: " + response.code() + " " + response.message());
                }
                String directory = getExternalCacheDir().getAbsolutePath() + Constants.APK_DOWNLOAD_PATH;
                File dir = new File(directory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A fixed file name is used, so an earlier download is deleted and replaced rather
                // than kept.
                File file = new File(dir, fileName);
                if (file.exists()) {
                    file.delete();
                }
                // 用 OkHttp3 的 body 直接写入文件
                long contentLength = response.body().contentLength();
                // contentLength is -1 when the server sends no length; percent then stays 0 for
                // the whole download.
                try (java.io.InputStream inputStream = response.body().byteStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    byte[] data = new byte[65536]; // 64KB buffer
                    int read;
                    long total = 0;
                    int lastPercent = -1;
                    while ((read = inputStream.read(data)) != -1) {
                        fos.write(data, 0, read);
                        total += read;
                        // Worked example: 5,242,880 of 20,971,520 bytes gives 25; the float
                        // division truncates toward zero.
                        int percent = contentLength > 0
                                ? (int) (total * 100.0f / contentLength) : 0;
                        // 只在百分比变化时更新UI，减少主线程消息数量
                        if (percent != lastPercent) {
                            // percent only rises, so at most 101 updates are posted (0 through
                            // 100) however many chunks are read.
                            lastPercent = percent;
                            final int fp = percent;
                            // fp is a final copy because the lambda runs later, after percent has
                            // moved on.
                            mainHandler.post(() -> {
                                // The dialog is updated only while the progress area is visible,
                                // i.e. for a download started from the dialog; the notification is
                                // updated in every case.
                                if (mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE) {
                                    if (mProgressBar != null) mProgressBar.setProgress(fp);
                                    if (mProgressText != null) mProgressText.setText("下载中 " + fp + "%");
                                }
                                builder.setProgress(100, fp, false);
                                builder.setContentText("下载" + fp + "%");
                                Notification n = builder.build();
                                notificationManager.notify(NEW_MESSAGE_ID, n);
                            });
                        }
                    }
                    fos.flush();
                }
                Log.i(TAG, "APK download success: " + file.getAbsolutePath() + " size=" + file.length());
                // 校验文件大小：下载的 APK 至少应有 1MB
                if (file.length() < 1024 * 1024) {
                    throw new java.io.IOException("Downloaded file too small: " + file.length() + " bytes, download incomplete");
                }
                // 校验安装包：必须是本应用的安装包（签名一致性由系统在覆盖安装时校验）
                PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                    file.delete();
                    throw new java.io.IOException("安装包校验失败");
                }
                // 下载完成，回到主线程更新UI
                mainHandler.post(() -> {
                    if (mProgressText != null) mProgressText.setText("下载完成，正在安装...");
                });
                // 使用 PackageInstaller 安装
                installApkDirect(file, builder);
            } catch (Exception e) {
                // Catches network, I/O, size and package-check failures alike; the notification
                // and a toast show the message, and the posted runnable clears mDownloading and
                // brings back the cancel and update buttons.
                Log.e(TAG, "APK download failed", e);
                mainHandler.post(() -> {
                    builder.setContentTitle("下载失败");
                    builder.setContentText(e.getMessage());
                    Notification n = builder.build();
                    notificationManager.notify(NEW_MESSAGE_ID, n);
                    Toast.makeText(UpdateServer.this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                    mDownloading = false;
                    if (mProgressLayout != null) mProgressLayout.setVisibility(View.GONE);
                    if (mBtnCancel != null) mBtnCancel.setVisibility(View.VISIBLE);
                    if (mBtnOk != null) mBtnOk.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * 使用 PackageInstaller 安装APK，失败时回退系统安装器。
     */
    private void installApkDirect(File apkFile, NotificationCompat.Builder builder) {
        Log.i(TAG, "installApkDirect: file=" + apkFile.getAbsolutePath()
                + " size=" + apkFile.length()
                + " sdk=" + Build.VERSION.SDK_INT);

        PackageInstaller.Session session = null;
        try {
            PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
            // MODE_FULL_INSTALL means the session holds a complete package rather than a split
            // added to the installed one.
            int sid = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = packageInstaller.openSession(sid);
            // The declared length equals the file size; fsync makes sure the bytes are persisted
            // before commit.
            try (OutputStream out = session.openWrite("update.apk", 0, apkFile.length());
                 FileInputStream inputStream = new FileInputStream(apkFile)) {
                byte[] buf = new byte[65536];
                int read;
                while ((read = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
                session.fsync(out);
            }
            // 通知栏提示安装中
            builder.setContentTitle("下载完成")
                    .setContentText("正在安装...")
                    .setProgress(0, 0, true);
            // setProgress(0, 0, true) turns the bar indeterminate while the installer runs.
            notificationManager.notify(NEW_MESSAGE_ID, builder.build());

            // 记录待安装文件，PackageInstaller失败时用系统安装器兜底
            sPendingInstallFile = apkFile;

            Intent intent = new Intent(this, UpdateInstallReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            // The installer adds status extras to this intent, which is why it needs FLAG_MUTABLE;
            // FLAG_UPDATE_CURRENT replaces an earlier PendingIntent with the same request code
            // 100.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, intent, flags);

            // commit returns at once; the outcome arrives later as a broadcast to
            // UpdateInstallReceiver.
            session.commit(pendingIntent.getIntentSender());
            session.close();
        } catch (Exception e) {
            Log.e(TAG, "installApkDirect error", e);
            if (session != null) {
                try {
                    // abandon discards what was staged; errors from closing are ignored because
                    // the fallback runs either way.
                    session.abandon();
                    session.close();
                } catch (Exception ignored) {
                }
            }
            mainHandler.post(() -> {
                Toast.makeText(this, "安装出错：" + e.getMessage(), Toast.LENGTH_LONG).show();
                // PackageInstaller 安装失败时，回退系统安装器
                installApk(apkFile, builder);
            });
        }
        // Posted after the fallback runnable on the same handler, so stopSelf runs after
        // installApk starts; the receiver is a separate component and still gets the result once
        // the service is gone.
        mainHandler.post(this::stopSelf);
    }

    /**
     * PackageInstaller提交后的回调接收器
     */
    public static class UpdateInstallReceiver extends BroadcastReceiver {
        /**
         * Handles the session result: on success it closes the dialog and relaunches the app; when
         * the installer supplied a confirmation intent it opens that screen; otherwise it falls
         * back to the system installer or shows a reason, and puts the dialog buttons back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status counts as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            boolean hasConfirmIntent;
            // From API 33 the typed getParcelableExtra is used; older versions only check that the
            // extra is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasConfirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) != null;
            } else {
                hasConfirmIntent = intent.hasExtra(Intent.EXTRA_INTENT);
            }
            Log.i("UpdateInstallReceiver", "install result status=" + status + " hasConfirm=" + hasConfirmIntent + " msg=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));

            // 清除通知栏
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The download or installing notification is cleared whatever the result.
            if (nm != null) nm.cancel(NEW_MESSAGE_ID);

            if (status == PackageInstaller.STATUS_SUCCESS) {
                // 安装成功
                Toast.makeText(context, "安装成功", Toast.LENGTH_LONG).show();
                // 关闭更新弹窗
                mDownloading = false;
                if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
                    mUpdateDialog.dismiss();
                }
                // 自动启动应用
                try {
                    // The launch intent is null if the package has no launcher activity, in which
                    // case nothing is started.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("cn.calsavia.android");
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    Log.e("UpdateInstallReceiver", "launch app failed", e);
                }
            } else if (hasConfirmIntent) {
                // 需要用户确认安装，打开系统确认页
                Intent confirmIntent = null;
                // The branch is chosen by the presence of the confirmation intent, not by the
                // status value; it is read again here to start it.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    } else {
                        confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    }
                } catch (Exception ignored) {
                }
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirmIntent);
                    } catch (Exception e) {
                        Log.e("UpdateInstallReceiver", "confirm failed", e);
                    }
                } else {
                    try {
                        // Used when the confirmation intent could not be read: a confirm action
                        // with this app's package URI, started in a new task.
                        Intent confirmFallback = new Intent("android.content.pm.action.CONFIRM_PENDING_INSTALLATION");
                        confirmFallback.setData(Uri.parse("package:" + context.getPackageName()));
                        confirmFallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmFallback);
                    } catch (Exception e) {
                        Log.e("UpdateInstallReceiver", "confirm fallback failed", e);
                    }
                }
            } else {
                // PackageInstaller安装失败 → 用系统安装器兜底
                String failMsg = installFailReason(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // 检查权限
                try {
                    // When unknown-source installs are not allowed, that message replaces the
                    // installer's reason.
                    if (!context.getPackageManager().canRequestPackageInstalls()) {
                        failMsg = "未开启允许安装未知应用，请到系统设置中开启后重试";
                    }
                } catch (Exception ignored) {
                }

                // 保底策略：拿到下载成功的APK，改用系统安装器启动安装页
                if (sPendingInstallFile != null && sPendingInstallFile.exists()) {
                    // With the downloaded file still present, the system installer is tried and
                    // failMsg is not shown.
                    Log.i("UpdateInstallReceiver", "fallback to system installer: " + sPendingInstallFile.getAbsolutePath());
                    Toast.makeText(context, "已切换系统安装方式，请按提示完成更新", Toast.LENGTH_LONG).show();
                    installViaSystemInstaller(context, sPendingInstallFile);
                } else {
                    Toast.makeText(context, "安装失败：" + failMsg, Toast.LENGTH_LONG).show();
                }

                // 还原UI（允许用户重试）
                mDownloading = false;
                // Buttons are restored only while the dialog is still up, so the user can tap
                // update again.
                if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
                    if (mProgressLayout != null) mProgressLayout.setVisibility(View.GONE);
                    if (mBtnCancel != null) mBtnCancel.setVisibility(View.VISIBLE);
                    if (mBtnOk != null) mBtnOk.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The installer's own message wins when non-empty; otherwise the status is mapped to a
         * fixed text, and an unlisted status N gives "未知错误(状态码 N)".
         */
        private static String installFailReason(int status, String extraMsg) {
            if (extraMsg != null && !extraMsg.isEmpty()) return extraMsg;
            switch (status) {
                case PackageInstaller.STATUS_FAILURE_CONFLICT:     return "与已安装应用冲突";
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "应用与系统不兼容";
                case PackageInstaller.STATUS_FAILURE_INVALID:      return "安装包无效";
                case PackageInstaller.STATUS_FAILURE_STORAGE: return "存储空间不足";
                case PackageInstaller.STATUS_FAILURE_ABORTED:      return "用户取消安装";
                case PackageInstaller.STATUS_FAILURE_BLOCKED:      return "安装被系统阻止";
                default: return "未知错误(状态码 " + status + ")";
            }
        }
    }

    /**
     * 使用系统安装器安装APK（ACTION_VIEW方式）
     * PackageInstaller安装失败时的保底方案
     */
    private static void installViaSystemInstaller(Context context, File apkFile) {
        // Static so the receiver can call it with its own context; every failure is only logged.
        try {
            Log.i(TAG, "installViaSystemInstaller: " + apkFile.getAbsolutePath() + " size=" + apkFile.length());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolves against the FileProvider whose authority is the package name plus
            // ".provider"; getUriForFile throws if the file is outside that provider's paths,
            // which the catch below logs.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
            // The read grant lets the installer open the content URI that points into this app's
            // cache.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "installViaSystemInstaller failed", e);
        }
    }

    /**
     * 系统自带安装器安装APK（PackageInstaller失败的兜底方案）
     */
    private void installApk(File apkFile, NotificationCompat.Builder builder) {
        // Runs on the main thread. It turns the notification into a tap-to-install entry and then
        // starts an ACTION_VIEW install, trying the default handler, an explicit installer
        // component and then the default handler again. The service stops at the end whatever the
        // outcome.
        Log.i(TAG, "installApk: file=" + apkFile.getAbsolutePath()
                + " exists=" + apkFile.exists()
                + " size=" + apkFile.length());
        try {
            // The notification becomes a tap target, so the user can still install later from the
            // notification if every start attempt below fails.
            builder.setContentTitle("下载完成").setContentText("点击安装").setAutoCancel(true);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Android 7.0+ 必须用 FileProvider
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 兼容性优化：添加MIME类型和DEFAULT分类
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Request code 0 and FLAG_IMMUTABLE: the tap replays this exact intent without
            // changes.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, install,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification build = builder.setContentIntent(pendingIntent).build();
            notificationManager.notify(NEW_MESSAGE_ID, build);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            // 校验是否有应用能处理安装Intent
            if (install.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(install);
                } catch (Exception firstErr) {
                    Log.e(TAG, "Primary install failed, trying fallback", firstErr);
                    // 兼容性兜底：指定系统安装器的包名和Activity名重试
                    try {
                        // Second attempt names an installer component explicitly after the default
                        // start threw.
                        install.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
                        startActivity(install);
                    } catch (Exception fallbackErr) {
                        // 二次兜底：重置ComponentName让系统自动选
                        install.setComponent(null);
                        // Clears the explicit component and package so the final attempt lets the
                        // system pick a handler again.
                        install.setPackage(null);
                        try {
                            startActivity(install);
                        } catch (Exception err) {
                            Log.e(TAG, "All install attempts failed", err);
                            Toast.makeText(UpdateServer.this, "解析软件包出错，请尝试手动安装", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(UpdateServer.this, "系统未找到安装程序", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "installApk error", e);
            Toast.makeText(UpdateServer.this, "安装出错：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Stops the service whatever happened above; the notification and its PendingIntent remain
        // usable afterwards.
        stopSelf();
    }

}
