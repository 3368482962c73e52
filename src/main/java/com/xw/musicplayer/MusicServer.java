/*
 * Runs music playback as a foreground service. A PlayController does the playing, and this service
 * exposes it to bound clients through an AIDL binder, passes controller events on to remote
 * listeners and keeps an ongoing notification with playback buttons. Button taps come back as
 * package-prefixed broadcasts to an internal receiver, which uses the same play, pause, seek and
 * close paths as the binder. Play requests audio focus and pause gives it up; losing focus pauses
 * playback, and a gain that follows a transient loss resumes it. Every status change other than 4
 * rebuilds and re-posts the notification, and Glide then loads its album art on the main thread.
 */
package com.xw.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.focus.AudioFocusHelper;
import com.xw.musicplayer.listener.IOnBufferingListener;
import com.xw.musicplayer.listener.IOnMusicChangeListener;
import com.xw.musicplayer.listener.IOnStatusChangeListener;
import com.xw.musicplayer.listener.IOnStopServiceListener;
import com.xw.musicplayer.listener.OnBufferingListener;
import com.xw.musicplayer.listener.OnMusicChangeListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;

import java.util.List;

public class MusicServer extends Service implements AudioManager.OnAudioFocusChangeListener, OnStatusChangeListener, OnMusicChangeListener, OnBufferingListener {
    private static final String CHANNEL_ID = "music_channel";
    private static final String CHANNEL_NAME = "播放控制";
    private static final String GROUP_ID = "music_group";
    private static final String GROUP_NAME = "播放组";
    private static final String TAG = "MusicServer";
    private static final int MUSIC_NOTIFY_PLAYER_ID = 11;

    private ActionReceiver actionReceiver;
    /**
     * These hold bare suffixes until initReceiver prepends the package name, so they must not be
     * read for broadcasts before onCreate has run.
     */
    private String mActionPlay = ".play";//播放音乐
    private String mActionPause = ".pause";//暂停音乐
    private String mActionPrevious = ".previous";//后退10秒
    private String mActionNext = ".next";//前进10秒
    private String mActionClose = ".close";//关闭
    private String mActionDetail = ".detail";//详情页

    private AudioFocusHelper mAudioFocusHelper;
    /**
     * Holds the previous focus change code, starting at 0, so that onAudioFocusChange can tell a
     * transient loss from a permanent one when focus returns.
     */
    private int mLastFocusStatus;//焦点状态
    private PlayController mPlayController;
    private BridgeImp mBinder;
    private Handler mMainHandler;

    /**
     * Each list holds remote callbacks registered through the binder, and each broadcast must pair
     * beginBroadcast with finishBroadcast.
     */
    private RemoteCallbackList<IOnStopServiceListener> mStopListenerList = new RemoteCallbackList<>();
    private RemoteCallbackList<IOnStatusChangeListener> mStatusChangeListenerList = new RemoteCallbackList<>();
    private RemoteCallbackList<IOnBufferingListener> mBufferingListenerList = new RemoteCallbackList<>();
    private RemoteCallbackList<IOnMusicChangeListener> mMusicChangeListenerList = new RemoteCallbackList<>();
    private NotificationManager mManager;
    private RemoteViews mSimpleContentView;
    private RemoteViews mExpandedView;


    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: the handler, the receiver and the controller must all exist before
        // createNotification, which posts to the handler, builds PendingIntents from the prefixed
        // actions and reads the controller's list without a null check.
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        mMainHandler = new Handler(getMainLooper());
        initReceiver();

        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mPlayController = new PlayController();
        mPlayController.init(getApplicationContext());
        mPlayController.registerStatusChangeListener(this);
        mPlayController.registerMusicChangeListener(this);
        mPlayController.registerBuffingListener(this);

        createNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void initReceiver() {
        String packageName = getPackageName();
        actionReceiver = new ActionReceiver();

        // Prefixing with the package name keeps the actions unique to this app. For example,
        // ".play" becomes the package name followed by ".play". The method must run only once, or
        // the prefix would be added twice.
        mActionPlay = packageName + mActionPlay;
        mActionPause = packageName + mActionPause;
        mActionPrevious = packageName + mActionPrevious;
        mActionNext = packageName + mActionNext;
        mActionClose = packageName + mActionClose;
        mActionDetail = packageName + mActionDetail;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(mActionPlay);
        intentFilter.addAction(mActionPause);
        intentFilter.addAction(mActionPrevious);
        intentFilter.addAction(mActionNext);
        intentFilter.addAction(mActionClose);
        intentFilter.addAction(mActionDetail);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. The notification buttons still do, because setListener addresses them to this
        // package.
        if (Build.VERSION.SDK_INT < 33) {
            registerReceiver(actionReceiver, intentFilter);
        } else {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }


    /**
     * Maps each notification button broadcast to a playback action. Only the actions added to the
     * filter in initReceiver arrive, and empty actions are ignored.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (TextUtils.equals(action, mActionPlay)) {
                    playInner();
                } else if (TextUtils.equals(action, mActionPause)) {
                    pauseInner();
                } else if (TextUtils.equals(action, mActionPrevious)) {
                    // Rewinds 10 seconds from the current position. For example, 25000 ms becomes
                    // 15000 ms, and the result is cast to int for setSeek.
                    long currentPosition = mPlayController.getCurrentPosition();
                    long change = currentPosition - 10 * 1000;
                    mPlayController.setSeek((int) change);
                } else if (TextUtils.equals(action, mActionNext)) {
                    // Skips ahead 10 seconds. For example, 25000 ms becomes 35000 ms.
                    long currentPosition = mPlayController.getCurrentPosition();
                    long change = currentPosition + 10 * 1000;
                    mPlayController.setSeek((int) change);
                } else if (TextUtils.equals(action, mActionClose)) {
                    // With no stop listeners registered, the service stops itself. Otherwise each
                    // listener is told through onStopService, and this branch does not call
                    // stopSelf.
                    int beginBroadcast = mStopListenerList.beginBroadcast();
                    if (beginBroadcast <= 0) {
                        stopSelf();
                    } else {
                        for (int i = 0; i < beginBroadcast; i++) {
                            IOnStopServiceListener broadcastItem = mStopListenerList.getBroadcastItem(i);
                            if (broadcastItem != null) {
                                try {
                                    broadcastItem.onStopService();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mStopListenerList.finishBroadcast();
                    }
                    // This runs in both branches. It goes through the singleton, so it throws
                    // NullPointerException if MusicPlayer was never initialized.
                    MusicPlayer.getInstance().removeFloatWindow();
                }
            }
        }
    }

    /**
     * Builds a low-importance channel inside its own group, with content shown on the lock screen.
     * Creating an existing channel again just updates it, so calling this on every rebuild is
     * harmless.
     */
    private void createNotificationChannel() {
        NotificationChannelGroup group = new NotificationChannelGroup(GROUP_ID, GROUP_NAME);
        mManager.createNotificationChannelGroup(group);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(GROUP_ID);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mManager.createNotificationChannel(channel);
    }

    /**
     * 创建播放控制通知
     */
    private void createNotification() {
        createNotificationChannel();
        // The small content view is created once and its click intents are bound once; later
        // rebuilds only change visibility and text on the same RemoteViews.
        if (mSimpleContentView == null) {
            mSimpleContentView = new RemoteViews(getPackageName(), R.layout.music_notify_player_small);
            setListener(mSimpleContentView);
        }
        boolean isPlaying = false;
        if (mPlayController != null) {
            isPlaying = mPlayController.isPlaying();
        }
        Music music = null;
        if (mPlayController != null) {
            music = mPlayController.getCurrent();
        }
        String iamgePath = "";
        String musicTitle = "";
        if (music != null) {
            String musicSinger = music.singer;
            musicTitle = music.title;
            iamgePath = music.iamgePath;
        }
        // Only the play or pause button is shown, never both. The pause button appears while
        // playing and the play button while paused, and the progress, next and previous views stay
        // hidden.
        mSimpleContentView.setViewVisibility(R.id.player_progress_bar, View.GONE);
        mSimpleContentView.setViewVisibility(R.id.player_next, View.GONE);
        mSimpleContentView.setViewVisibility(R.id.player_previous, View.GONE);
        mSimpleContentView.setViewVisibility(R.id.player_pause, isPlaying ? View.VISIBLE : View.GONE);
        mSimpleContentView.setViewVisibility(R.id.player_play, isPlaying ? View.GONE : View.VISIBLE);
        mSimpleContentView.setTextViewText(R.id.player_song_name, musicTitle);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(musicTitle)
                .setContent(mSimpleContentView)
                .setSmallIcon(R.mipmap.float_music_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The tap target uses the current item, or the last item of the list when there is no
        // current one. With an empty list the notification gets no content intent.
        List<Music> musicList = mPlayController.getMusicList();
        if (musicList.size() > 0) {
            Music music2 = music != null ? music : musicList.get(musicList.size() - 1);
            builder.setContentIntent(getMainActivityIntent(this, music2.musicId, music2.singer));
        }

        Notification build = builder.build();
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away while the service
        // runs.
        build.flags |= Notification.FLAG_ONGOING_EVENT;
        // Loading the image is asynchronous; the notification is posted first with
        // startForeground, and the target replaces it once the bitmap arrives.
        loadImage(iamgePath, build);//加载图片
        startForeground(MUSIC_NOTIFY_PLAYER_ID, build);
    }

    /**
     * Builds a two-activity stack: the launcher activity first, with the detail activity opened on
     * top of it. The caller passes the item's musicId and singer as the noteId and userId extras.
     */
    private PendingIntent getMainActivityIntent(Context context, String noteId, String userId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The ACTION_MAIN action is replaced by the current time in milliseconds, so the first
        // intent's action differs on every call.
        String newUri = Long.toString(System.currentTimeMillis());
        intent.setAction(newUri);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, "cn.calsavia.android.MainActivity"));
        Intent intent2 = new Intent();
        intent2.setClassName("cn.calsavia.android", "cn.calsavia.android.ui.note.NoteDetailActivity");
        intent2.putExtra("noteId", noteId);
        intent2.putExtra("userId", userId);
        // 先启动主页，再在其上打开详情页
        return PendingIntent.getActivities(context, 0, new Intent[]{intent, intent2}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Glide's into() must be called on the main thread, so the load is posted to mMainHandler. The
     * NotificationTarget writes the bitmap into the album art view and re-posts the notification
     * under the same id. An empty url falls back to the app's music icon.
     */
    private void loadImage(final String url, Notification build) {
        Runnable runnable = () -> {
            RemoteViews remoteViews = mSimpleContentView;
            NotificationTarget notificationTarget = new NotificationTarget(MusicServer.this
                    , R.id.player_album_art, remoteViews
                    , build, MUSIC_NOTIFY_PLAYER_ID);
            if (!TextUtils.isEmpty(url)) {
                Glide.with(MusicServer.this).asBitmap().load(url).into(notificationTarget);
            } else {
                Glide.with(MusicServer.this).asBitmap().load(R.mipmap.float_music_icon).into(notificationTarget);
            }
        };
        mMainHandler.post(runnable);
    }

    /**
     * All five PendingIntents use request code 0 but differ by action, so they do not replace one
     * another. setPackage keeps each broadcast within this app. Any exception is printed and
     * leaves the remaining buttons unbound.
     */
    private void setListener(RemoteViews view) {
        try {
            PendingIntent pre = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(mActionPrevious).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setOnClickPendingIntent(R.id.player_previous, pre);

            PendingIntent close = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(mActionClose).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setOnClickPendingIntent(R.id.player_close, close);

            PendingIntent stop = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(mActionPause).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setOnClickPendingIntent(R.id.player_pause, stop);

            PendingIntent next = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(mActionNext).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setOnClickPendingIntent(R.id.player_next, next);

            PendingIntent play = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(mActionPlay).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setOnClickPendingIntent(R.id.player_play, play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Focus is given up and the receiver removed before the controller is destroyed. The
        // controller is then nulled, so binder calls arriving later return their fallback values
        // instead of touching it.
        mAudioFocusHelper.abandon();
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
        if (mPlayController != null) {
            mPlayController.destroy();
            mPlayController = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created lazily and reused for every client that binds.
        if (mBinder == null) {
            mBinder = new BridgeImp();
        }
        return mBinder;
    }

    private class BridgeImp extends IMusicPlayerBridge.Stub {
        @Override
        public void setMusicList(String musicListId, List<Music> musicList) throws RemoteException {
            if (mPlayController != null && musicList != null && !musicList.isEmpty()) {
                mPlayController.setmMusicList(musicListId, musicList);
                createNotification();
            }
        }

        @Override
        public List<Music> getMusicList() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getMusicList();
            }
            return null;
        }

        @Override
        public Music getMusic(int index) throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getMusic(index);
            }
            return null;
        }

        @Override
        public String getMusicListId() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getMusicListId();
            }
            return null;
        }

        @Override
        public int getPlayingIndex() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getPlayIndex();
            }
            return 0;
        }

        @Override
        public int getMusicCount() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getMusicCount();
            }
            return -1;
        }

        @Override
        public void play() throws RemoteException {
            playInner();
        }

        @Override
        public void playIndex(int index) throws RemoteException {
            if (mPlayController != null) {
                mPlayController.playIndex(index);
            }
        }

        @Override
        public void playNext() throws RemoteException {
            if (mPlayController != null) {
                mPlayController.playNext();
            }
        }

        @Override
        public void playPrevious() throws RemoteException {
            if (mPlayController != null) {
                mPlayController.playPrevois();
            }
        }

        @Override
        public void pause() throws RemoteException {
            if (mPlayController != null) {
                pauseInner();
            }
        }

        @Override
        public void reset() throws RemoteException {
            if (mPlayController != null) {
                mPlayController.reset();
            }
        }

        @Override
        public void setSeek(int progress) throws RemoteException {
            if (mPlayController != null) {
                mPlayController.setSeek(progress);
            }
        }

        @Override
        public long getCurrentPosition() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getCurrentPosition();
            }
            return -1;
        }

        @Override
        public long getDuration() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getDuration();
            }
            return -1;
        }

        @Override
        public int getBufferedPercentage() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.getBufferedPercentage();
            }
            return -1;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            if (mPlayController != null) {
                return mPlayController.isPlaying();
            }
            return false;
        }

        @Override
        public void registerOnStopListener(IOnStopServiceListener listener) throws RemoteException {
            mStopListenerList.register(listener);
        }

        @Override
        public void unregisterOnStopListener(IOnStopServiceListener listener) throws RemoteException {
            mStopListenerList.unregister(listener);
        }

        @Override
        public void registerOnMusicChangeListener(IOnMusicChangeListener listener) throws RemoteException {
            mMusicChangeListenerList.register(listener);
        }

        @Override
        public void unregisterOnMusicChangeListener(IOnMusicChangeListener listener) throws RemoteException {
            mMusicChangeListenerList.unregister(listener);
        }

        @Override
        public void registerOnBufferingListener(IOnBufferingListener listener) throws RemoteException {
            mBufferingListenerList.register(listener);
        }

        @Override
        public void unregisterOnBufferingListener(IOnBufferingListener listener) throws RemoteException {
            mBufferingListenerList.unregister(listener);
        }

        @Override
        public void registerOnStatusChangeListener(IOnStatusChangeListener listener) throws RemoteException {
            mStatusChangeListenerList.register(listener);
        }

        @Override
        public void unregisterOnStatusChangeListener(IOnStatusChangeListener listener) throws RemoteException {
            mStatusChangeListenerList.unregister(listener);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean onTransact = false;
            try {
                onTransact = super.onTransact(code, data, reply, flags);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            return onTransact;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("info", "=====焦点问题===" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mPlayController != null) {
                    mPlayController.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mLastFocusStatus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    playInner();
                }
                break;
        }
        // This is stored after every change, including ones the switch ignores, so the GAIN check
        // always compares against the latest previous code.
        mLastFocusStatus = focusChange;
    }

    /**
     * Focus is requested before play is called, so this service receives the later focus changes.
     */
    private void playInner() {
        if (mPlayController != null) {
            mAudioFocusHelper.request(MusicServer.this);
            mPlayController.play();
        }
    }

    private void pauseInner() {
        if (mPlayController != null) {
            mPlayController.pause();
        }
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.abandon();
        }
    }

    @Override
    public void onStatusChange(int status) {
        if (status != 4) {
            createNotification();
        }
        int beginBroadcast = mStatusChangeListenerList.beginBroadcast();
        // A failing listener is printed and skipped, so the others still receive the status.
        for (int i = 0; i < beginBroadcast; i++) {
            IOnStatusChangeListener broadcastItem = mStatusChangeListenerList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onStatusChange(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mStatusChangeListenerList.finishBroadcast();
    }

    @Override
    public void onMusicChange(int status, int playIndex) {
        int beginBroadcast = mMusicChangeListenerList.beginBroadcast();
        for (int i = 0; i < beginBroadcast; i++) {
            IOnMusicChangeListener broadcastItem = mMusicChangeListenerList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onMusicChange(status, playIndex);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMusicChangeListenerList.finishBroadcast();
    }

    @Override
    public void onBufferingStart() {
        int beginBroadcast = mBufferingListenerList.beginBroadcast();
        for (int i = 0; i < beginBroadcast; i++) {
            IOnBufferingListener broadcastItem = mBufferingListenerList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onBufferingStart();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mBufferingListenerList.finishBroadcast();
    }

    @Override
    public void onBufferingEnd() {
        int beginBroadcast = mBufferingListenerList.beginBroadcast();
        for (int i = 0; i < beginBroadcast; i++) {
            IOnBufferingListener broadcastItem = mBufferingListenerList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onBufferingEnd();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mBufferingListenerList.finishBroadcast();
    }
}
