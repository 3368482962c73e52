/*
 * Controls playback running in MusicServer from app code: the constructor or a play-type call
 * starts and binds the service, and once the connection delivers a bridge each command is
 * forwarded over it as a remote call. Commands issued before binding are parked as a single
 * deferred runnable and posted when onServiceConnected fires, after the playlist has been pushed
 * to, or pulled from, the service. Service callbacks arrive through four binder stubs that repost
 * onto the main thread and fan out to the registered listener lists. While status 1 is in effect
 * and progress listeners exist, a main-looper handler polls position, duration and buffering about
 * once a second.
 */
package com.xw.musicplayer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.listener.IOnBufferingListener;
import com.xw.musicplayer.listener.IOnMusicChangeListener;
import com.xw.musicplayer.listener.IOnStatusChangeListener;
import com.xw.musicplayer.listener.IOnStopServiceListener;
import com.xw.musicplayer.listener.OnBufferingListener;
import com.xw.musicplayer.listener.OnMusicChangeListener;
import com.xw.musicplayer.listener.OnMusicClickListener;
import com.xw.musicplayer.listener.OnProgressListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;
import com.xw.musicplayer.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMusicPlayer {

    /**
     * The only message the progress handler acts on.
     */
    private static final int MESSAGE_UPDATE_PROGRESS = 0x01;
    /**
     * Delay in milliseconds between two progress ticks, so progress listeners hear about once per
     * second.
     */
    private static final long UPDATE_TIME = 1000;

    protected Context mContext;
    private Handler mHandler;
    /**
     * Remote interface taken from the connection; it is null whenever not connected, and the
     * commands, getters and the progress loop check it before use.
     */
    private IMusicPlayerBridge mBridge;
    /**
     * Non-null from the first bind until teardown, so startPlayerService binds only once per
     * connection.
     */
    private ServiceConnection mConnection;
    /**
     * Local copy of the playlist; it answers getMusic and getMusicCount without a remote call and
     * is pushed to the service on connect unless data must be synchronised the other way.
     */
    private List<Music> mMusicList;
    private List<OnStatusChangeListener> mOnStatusChangeListenerList = new ArrayList<>();
    private List<OnMusicChangeListener> mOnMusicChangeListenerList = new ArrayList<>();
    private List<OnBufferingListener> mOnBufferingListenerList = new ArrayList<>();
    private List<OnProgressListener> mOnProgressListenerList = new ArrayList<>();
    private List<OnMusicClickListener> mOnMusicClickListenerList = new ArrayList<>();
    /**
     * Set when the constructor finds the service already running: the first connection then pulls
     * list and id from the service instead of overwriting them with the still-empty local list.
     */
    private boolean mNeedSynchronizedData;
    /**
     * Command waiting for the bridge; it is cleared on connect and on teardown.
     */
    private Runnable mDelayTask;
    private OnInnerStopListener mOnInnerStopListener;
    private OnInnerBufferingListener mOnInnerBufferingListener;
    private OnInnerMusicChangeListener mOnInnerMusicChangeListener;
    private OnInnereStatusChangeListener mOnInnerStatusListener;
    private String mMusicListId;
    /**
     * Makes requestNotification open the settings screen at most once per instance, even if the
     * user leaves notifications off.
     */
    private boolean mRequestNotification;

    /**
     * Built on the main looper, so progress ticks and the listener calls they make run on the UI
     * thread whichever thread registered the listener.
     */
    private Handler mProgressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_PROGRESS:
                    notifyProgress();
                    break;
            }
            return true;
        }
    });


    public BaseMusicPlayer(Context context) {
        // Only the application context is kept, so the binding and later service calls do not
        // depend on the lifetime of the component that created the player.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());

        mMusicList = new ArrayList<>();
        mOnInnerStopListener = new OnInnerStopListener();
        mOnInnerBufferingListener = new OnInnerBufferingListener();
        mOnInnerMusicChangeListener = new OnInnerMusicChangeListener();
        mOnInnerStatusListener = new OnInnereStatusChangeListener();
        // A service already running, for example left by an earlier player instance, is
        // reconnected at once, with data flowing from the service into this instance.
        if (isServiceRuning() && mBridge == null) {
            oCreateNeedConnect();
        }
    }

    /**
     * Marks the first connection as pull-from-service before binding.
     */
    private void oCreateNeedConnect() {
        mNeedSynchronizedData = true;
        startPlayerService();
    }

    /**
     * 启动服务
     */
    protected void startPlayerService() {
        Intent intent = new Intent(mContext, MusicServer.class);
        // mConnection is reset to null on teardown, so the next call after a stop binds again.
        if (mConnection == null) {
            mConnection = new MusicSerciceConnection();
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Sent on every call, so the service is also started independently of the binding; this
        // platform call needs API level 26 or later.
        mContext.startForegroundService(intent);
    }

    /**
     * 停止服务
     */
    protected void stopBindPlayService() {
        // Status 4 is posted rather than delivered inline, so listeners hear it after the teardown
        // below finishes, and notifyStatus also clears any progress message still pending.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyStatus(4);
            }
        });
        // Must run while mBridge is still set; after it is nulled the stubs could no longer be
        // removed from the service.
        unregisterListener();

        // Unbinding as well as stopping is needed: a service that is both started and bound keeps
        // running until both are released.
        if (mBridge != null || mConnection != null) {
            Intent intent = new Intent(mContext, MusicServer.class);
            if (mConnection != null) {
                mContext.unbindService(mConnection);
            }
            mContext.stopService(intent);
        }
        removeMessage();

        // Resetting these lets a later play or setMusicList start a fresh bind through
        // startPlayerService.
        mBridge = null;
        mConnection = null;
        mDelayTask = null;
        mNeedSynchronizedData = false;
    }

    /**
     * 关闭播放服务
     */
    public void closePlayService() {
        stopBindPlayService();
    }

    /**
     * 显示悬浮播放窗口
     */
    public abstract void showFloatWindow();

    /**
     * 隐藏悬浮播放窗口
     */
    public abstract void hideFloatWindow();

    /**
     * 移除悬浮播放窗口
     */
    public abstract void removeFloatWindow();

    /**
     * 请求通知权限，已拥有权限或已请求过则不再请求
     */
    public boolean requestNotification() {
        // Returns true only when it actually sent the user to settings; notifications already
        // enabled, or an earlier request, yield false.
        if (!NotificationUtils.isNotifyEnabled(mContext) && !mRequestNotification) {
            mRequestNotification = true;
            NotificationUtils.toSetting(mContext);
            return true;
        }
        return false;
    }

    /**
     * 服务是否在运行
     */
    public boolean isRunningPlayService() {
        return isServiceRuning();
    }

    /**
     * 设置播放列表
     *
     * @param datas 播放的数据
     */
    public void setMusicList(List<Music> datas) {
        setMusicList(null, datas);
    }

    /**
     * 设置一个带着id的列表
     */
    public void setMusicList(String listId, List<Music> datas) {
        // A null or empty list is ignored, and the previous list and id stay in place.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        mMusicListId = listId;
        // Elements are copied into the internal list, so changes the caller later makes to datas
        // are not seen here.
        mMusicList.clear();
        mMusicList.addAll(datas);

        // Without a bridge the list waits in mMusicList and is pushed by onServiceConnected.
        if (mBridge != null) {
            //已经启动了服务，直接设置
            setListInner();
        }
    }

    private void setListInner() {
        // Also called from onServiceConnected, where an empty local list means nothing is sent and
        // the service keeps whatever it has.
        if (mBridge == null || mMusicList.isEmpty()) {
            return;
        }
        try {
            mBridge.setMusicList(mMusicListId, mMusicList);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得指定位置的音乐
     */
    public Music getMusic(int index) {
        // Indexes into the local copy, which can differ from the service's list until
        // getmMusicListAsync refreshes it.
        if (index < 0 || index >= mMusicList.size()) {
            return null;
        }
        return mMusicList.get(index);
    }

    /**
     * 获得正在播放的音乐的位置
     */
    public int getPlayingIndex() {
        if (mBridge != null) {
            try {
                return mBridge.getPlayingIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When unbound or after a failure the result is 0, the same as the first item, so callers
        // cannot tell these cases apart.
        return 0;
    }

    public String getmMusicListId() {
        return mMusicListId;
    }

    /**
     * 获取播放列表数量
     */
    public int getMusicCount() {
        return mMusicList.size();
    }

    /**
     * 从服务获取播放列表
     */
    public List<Music> getmMusicListAsync() {
        // Runs blocking remote calls on the calling thread despite the name; when unbound it just
        // returns the local list.
        if (mBridge != null) {
            try {
                // The id is read before the list, so if getMusicList throws, the id is already
                // updated while the old list stays.
                mMusicListId = mBridge.getMusicListId();
                List<Music> list = mBridge.getMusicList();
                // A null or empty reply from the service leaves the local list empty.
                mMusicList.clear();
                if (list != null && !list.isEmpty()) {
                    mMusicList.addAll(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The internal list itself is returned, not a copy, and later calls clear and refill it.
        return mMusicList;
    }

    /**
     * 播放
     */
    public void play() {
        // When unbound, the call becomes the deferred task and the service is started and bound;
        // the inner method checks mBridge again because the task runs later.
        if (mBridge != null) {
            playInner();
        } else {
            startPostTask(new Runnable() {
                @Override
                public void run() {
                    playInner();
                }
            });
        }
    }

    private void playInner() {
        if (mBridge != null) {
            try {
                mBridge.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放指定位置
     */
    public void play(final int index) {
        // index is captured in the deferred runnable: play(3) before binding becomes playIndex(3)
        // once connected, after the local list has been pushed.
        if (mBridge != null) {
            playInner(index);
        } else {
            startPostTask(new Runnable() {
                @Override
                public void run() {
                    playInner(index);
                }
            });
        }
    }

    private void playInner(int index) {
        if (mBridge != null) {
            try {
                mBridge.playIndex(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放下一首歌
     */
    public void playNext() {
        if (mBridge != null) {
            playNextInner();
        } else {
            startPostTask(new Runnable() {
                @Override
                public void run() {
                    playNextInner();
                }
            });
        }
    }

    private void playNextInner() {
        if (mBridge != null) {
            try {
                mBridge.playNext();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放上一首歌
     */
    public void playPrevious() {
        if (mBridge != null) {
            playPreviousInner();
        } else {
            startPostTask(new Runnable() {
                @Override
                public void run() {
                    playPreviousInner();
                }
            });
        }
    }

    private void playPreviousInner() {
        try {
            if (mBridge != null) {
                mBridge.playPrevious();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mBridge != null) {
            pauseInner();
        } else {
            startPostTask(new Runnable() {
                @Override
                public void run() {
                    pauseInner();
                }
            });
        }
    }

    private void pauseInner() {
        try {
            if (mBridge != null) {
                mBridge.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置播放位置
     *
     * @param position 位置
     */
    public void seek(int position) {
        // Unlike the play and pause calls, seeking is not deferred: with no bridge the call is
        // dropped.
        try {
            if (mBridge != null) {
                mBridge.setSeek(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得当前播放位置
     */
    public long getCurrentPosition() {
        // This getter and the three below answer 0 or false while unbound or after a remote
        // failure.
        try {
            if (mBridge != null) {
                return mBridge.getCurrentPosition();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获得长度
     */
    public long getDuration() {
        try {
            if (mBridge != null) {
                return mBridge.getDuration();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获得缓冲进度
     */
    public int getBufferedPercentage() {
        try {
            if (mBridge != null) {
                return mBridge.getBufferedPercentage();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        try {
            if (mBridge != null) {
                return mBridge.isPlaying();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Only one deferred action is kept: a later call while unbound replaces the earlier one, and
     * it runs once the connection comes up. Every call also starts the service again, and binds
     * it unless a binding already exists.
     */
    private void startPostTask(Runnable task) {
        if (mDelayTask != null) {
            mHandler.removeCallbacks(task);
        }
        mDelayTask = task;
        startPlayerService();
    }

    /**
     * 判断服务否在运行
     */
    private boolean isServiceRuning() {
        // Scans the running services for one whose class name contains MusicServer's fully
        // qualified name; the first match returns true.
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry the platform is willing to return.
        List<ActivityManager.RunningServiceInfo> list = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        if (null == list || list.isEmpty()) {
            return false;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ActivityManager.RunningServiceInfo info = list.get(i);
            if (info != null && info.service.getClassName().contains(MusicServer.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册监听器
     */
    private void registerListener() {
        // The four stubs are registered in sequence inside one try; if one registration throws,
        // the later ones are skipped.
        if (mBridge != null) {
            try {
                mBridge.registerOnStopListener(mOnInnerStopListener);
                mBridge.registerOnBufferingListener(mOnInnerBufferingListener);
                mBridge.registerOnStatusChangeListener(mOnInnerStatusListener);
                mBridge.registerOnMusicChangeListener(mOnInnerMusicChangeListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 反注册监听器
     */
    private void unregisterListener() {
        if (mBridge != null) {
            try {
                mBridge.unregisterOnStopListener(mOnInnerStopListener);
                mBridge.unregisterOnBufferingListener(mOnInnerBufferingListener);
                mBridge.unregisterOnStatusChangeListener(mOnInnerStatusListener);
                mBridge.unregisterOnMusicChangeListener(mOnInnerMusicChangeListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知状态变化，状态为1时开始定时更新进度
     */
    private void notifyStatus(int status) {
        // Status 1 starts the progress loop; any other status, including the 4 posted on teardown,
        // stops it before listeners are told.
        if (status == 1) {
            sendUpdateMessage();
        } else {
            removeMessage();
        }
        for (OnStatusChangeListener listener : mOnStatusChangeListenerList) {
            listener.onStatusChange(status);
        }
    }

    /**
     * 音乐变化
     */
    private void notifyChange(int previous, int next) {
        for (OnMusicChangeListener listener : mOnMusicChangeListenerList) {
            listener.onMusicChange(previous, next);
        }
    }

    /**
     * 点击事件
     */
    private void notifyMusicClick() {
        if (mOnMusicClickListenerList.isEmpty()) {
            return;
        }
        // The index comes from the service and the song from the local list, so an index outside
        // the local list gives listeners a null music.
        int index = getPlayingIndex();
        Music music = getMusic(index);
        for (OnMusicClickListener listener : mOnMusicClickListenerList) {
            listener.onMusicClick(music, index);
        }
    }

    /**
     * 音乐缓存变化
     */
    private void notifyBuffing(boolean isStart) {
        if (isStart) {
            for (OnBufferingListener listener : mOnBufferingListenerList) {
                listener.onBufferingStart();
            }
        } else {
            for (OnBufferingListener listener : mOnBufferingListenerList) {
                listener.onBufferingEnd();
            }
        }
    }

    /**
     * 通知进度变化
     */
    private void notifyProgress() {
        // The three remote reads happen only when someone listens, and every listener gets the
        // same snapshot.
        if (!mOnProgressListenerList.isEmpty()) {
            long currentPosition = getCurrentPosition();
            long duration = getDuration();
            int bufferedPercentage = getBufferedPercentage();
            for (OnProgressListener listener : mOnProgressListenerList) {
                listener.onProgress(currentPosition, duration, bufferedPercentage);
            }
        }
        // Rescheduling here makes the tick repeat: with one listener and a live bridge, ticks fire
        // about 1000, 2000, 3000 ms after status 1, until a non-1 status arrives, the listeners
        // are all removed or the bridge goes null.
        sendUpdateMessage();
    }

    private void sendUpdateMessage() {
        // Removing first keeps at most one tick queued, so repeated calls do not speed up the
        // loop.
        mProgressHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        // With no progress listeners or no bridge nothing is scheduled, and the loop stops after
        // the current tick.
        if (!mOnProgressListenerList.isEmpty() && mBridge != null) {
            mProgressHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, UPDATE_TIME);
        }
    }

    /**
     * 移除进度更新消息
     */
    private void removeMessage() {
        mProgressHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }


    /**
     * 注册服务状态变化
     */
    public void registerStatusChangeListener(OnStatusChangeListener listener) {
        if (!mOnStatusChangeListenerList.contains(listener)) {
            mOnStatusChangeListenerList.add(listener);
        }
    }

    /**
     * 反注册服务状态变化
     */
    public void unregisterStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListenerList.remove(listener);
    }

    /**
     * 注册音乐变化
     */
    public void registerMusicChangeListener(OnMusicChangeListener listener) {
        if (!mOnMusicChangeListenerList.contains(listener)) {
            mOnMusicChangeListenerList.add(listener);
        }
    }

    /**
     * 反注册音乐变化
     */
    public void unregisterMusicChangeListener(OnMusicChangeListener listener) {
        mOnMusicChangeListenerList.remove(listener);
    }

    /**
     * 注册缓存变化
     */
    public void registerBuffingListener(OnBufferingListener listener) {
        if (!mOnBufferingListenerList.contains(listener)) {
            mOnBufferingListenerList.add(listener);
        }
    }

    /**
     * 反注册缓存变化
     */
    public void unregisterBuffingListener(OnBufferingListener listener) {
        mOnBufferingListenerList.remove(listener);
    }

    /**
     * 注册进度变化
     */
    public void registerProgressListener(OnProgressListener listener) {
        // sendUpdateMessage checks only listeners and bridge, so registering while connected
        // starts polling even if status 1 has not arrived.
        if (!mOnProgressListenerList.contains(listener)) {
            mOnProgressListenerList.add(listener);
            sendUpdateMessage();
        }
    }

    /**
     * 反注册进度变化
     */
    public void unregisterProgressListener(OnProgressListener listener) {
        // Removing the last listener leaves a queued tick in place; that tick sees the empty list
        // and schedules no further one.
        mOnProgressListenerList.remove(listener);
    }

    /**
     * 注册MusicClick变化
     */
    public void registerMusicClickListener(OnMusicClickListener listener) {
        if (!mOnMusicClickListenerList.contains(listener)) {
            mOnMusicClickListenerList.add(listener);
            sendUpdateMessage();
        }
    }

    /**
     * 反注册MusicClick变化
     */
    public void unregisterMusicClickListener(OnMusicClickListener listener) {
        mOnMusicClickListenerList.remove(listener);
    }

    /**
     * Called by the service on a binder thread; the teardown is posted to the main thread.
     */
    private class OnInnerStopListener extends IOnStopServiceListener.Stub {

        @Override
        public void onStopService() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopBindPlayService();
                }
            });
        }
    }

    /**
     * Buffering start and end arrive on a binder thread and are reposted so OnBufferingListener
     * callbacks run on the main thread, in arrival order.
     */
    private class OnInnerBufferingListener extends IOnBufferingListener.Stub {
        @Override
        public void onBufferingStart() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyBuffing(true);
                }
            });
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyBuffing(false);
                }
            });
        }
    }

    /**
     * Carries the previous and next indexes from the service unchanged to the registered listeners
     * on the main thread.
     */
    private class OnInnerMusicChangeListener extends IOnMusicChangeListener.Stub {

        @Override
        public void onMusicChange(final int previous, final int next) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyChange(previous, next);
                }
            });
        }
    }

    /**
     * The status value is forwarded as received; within this class only 1 has a meaning, starting
     * the progress loop.
     */
    private class OnInnereStatusChangeListener extends IOnStatusChangeListener.Stub {
        @Override
        public void onStatusChange(final int status) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyStatus(status);
                }
            });
        }
    }

    private class MusicSerciceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on mBridge marks the player as connected for the other methods.
            mBridge = IMusicPlayerBridge.Stub.asInterface(service);
            registerListener();
            // Either pull the service's list and id, when the service was already running before
            // this instance, or push the local list; the flag is used once and cleared.
            if (mNeedSynchronizedData) {
                getmMusicListAsync();
            } else {
                setListInner();
            }
            mNeedSynchronizedData = false;

            // The deferred command is posted, not run inline, so it executes after this callback
            // returns and after the list step above.
            if (mDelayTask != null) {
                mHandler.post(mDelayTask);
            }
            mDelayTask = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost service is handled as a full stop: listeners are unregistered on the dead
            // bridge with any failure caught, the binding is released and status 4 is delivered.
            stopBindPlayService();
        }
    }

}
