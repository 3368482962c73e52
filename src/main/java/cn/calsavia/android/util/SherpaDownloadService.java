/*
 * Keeps a foreground service alive while the shared SherpaDownloader runs, and mirrors its
 * progress in one ongoing notification. onStartCommand shows a placeholder notification right
 * away, starts a download for the sid extra if none is running, and schedules tick on the main
 * looper. tick redraws the notification from the downloader's percent and file name every 800 ms.
 * It stops the service once isDownloading turns false.
 */
package cn.calsavia.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 前台服务：通知栏显示下载进度。
 */
public class SherpaDownloadService extends Service {

    public static final String ACTION_START = "cn.calsavia.android.action.SHERPA_DL_START";

    private static final int NOTIF_ID = 1002;
    private static final String CHANNEL_ID = "sherpa_download";

    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself only while a download is active and otherwise stops the service. An exception
     * is swallowed and no further tick is posted.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                updateNotification();
                if (SherpaDownloader.get(SherpaDownloadService.this).isDownloading()) {
                    h.postDelayed(this, 800);
                } else {
                    stopSelf();
                }
            } catch (Throwable ignore) {}
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground has to follow startForegroundService promptly, so a 0% placeholder
            // is shown before any other work.
            Notification n = buildNotification("正在准备下载离线包…", 0, "");
            startForeground(NOTIF_ID, n);

            if (intent != null && ACTION_START.equals(intent.getAction())) {
                int sid = intent.getIntExtra("sid", 0);
                SherpaDownloader d = SherpaDownloader.get(this);
                // A download begun by SherpaDownloader.start is already marked as running, so this
                // does not create a second worker thread.
                if (!d.isDownloading()) {
                    d.ensureStartedFromService(sid);
                }
            }

            // Removing the tick first keeps a single tick chain when onStartCommand is delivered
            // more than once.
            h.removeCallbacks(tick);
            h.postDelayed(tick, 500);
        } catch (Throwable ignore) {
            stopSelf();
        }
        // A sticky restart may pass a null intent. Then only the tick runs, and it stops the
        // service if nothing is downloading.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void updateNotification() {
        SherpaDownloader d = SherpaDownloader.get(this);
        // The download has finished or failed, so drop foreground state, remove the notification
        // and end the service.
        if (!d.isDownloading()) {
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
            stopSelf();
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            float p = d.getTotalPercent();
            String name = d.getFileName();
            String title = "正在下载离线包…";
            nm.notify(NOTIF_ID, buildNotification(title, p, name));
        }
    }

    private Notification buildNotification(String title, float percent, String fileName) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);

        b.setSmallIcon(android.R.drawable.stat_sys_download);
        b.setContentTitle("爱书猫 · " + title);
        // Both the text and the bar use the rounded percent, so 37.6 shows as 38%. A non-empty
        // file name replaces the generic prefix.
        String text = "下载中 " + Math.round(percent) + "%";
        if (fileName != null && !fileName.isEmpty()) {
            text = fileName + " · " + Math.round(percent) + "%";
        }
        b.setContentText(text);
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setProgress(100, Math.round(percent), false);

        try {
            android.content.Intent ai = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (ai != null) {
                // Tapping the notification opens the app's launcher activity. Recent Android
                // releases require an explicit mutability flag on PendingIntents.
                PendingIntent pi = PendingIntent.getActivity(this, 0, ai,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.setContentIntent(pi);
            }
        } catch (Throwable ignore) {}

        return b.build();
    }

    private void createChannel() {
        // Low importance keeps progress updates silent. The channel has to exist before
        // onStartCommand posts its first notification.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "离线包下载",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        h.removeCallbacks(tick);
        super.onDestroy();
    }
}
