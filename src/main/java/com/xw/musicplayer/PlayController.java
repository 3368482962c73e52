/*
 * Drives one playback engine from PlayerFactory over a copy-on-write playlist, using an integer
 * state field (0 idle, 1 play, 2 pause, 3 load, 4 destroy). init must run before anything that
 * touches the engine, because it creates the engine and registers this object for all of its
 * callbacks. play, playIndex, playNext and playPrevois choose an index, the private playIndex()
 * checks the entry and the network, and playReal starts an async load. onPrepared then starts
 * sound and onCompletion advances through next. State changes after construction go through
 * changeState so status listeners see them, while music-change and buffering listeners get their
 * own events.
 */
package com.xw.musicplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.engine.PlayerFactory;
import com.xw.musicplayer.listener.IMediaPlayer;
import com.xw.musicplayer.listener.OnBufferingListener;
import com.xw.musicplayer.listener.OnMusicChangeListener;
import com.xw.musicplayer.listener.OnStatusChangeListener;
import com.xw.musicplayer.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controller is its own receiver for all six engine callbacks, so playback advance and
 * buffering events all flow back through this one object.
 */
public class PlayController implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnSeekCompleteListener{


    private IMediaPlayer mPlayer;                           //音乐播放引擎
    /**
     * isPlaying and pause both treat 1 and 3 alike, so a track still loading counts as playing.
     */
    private int mState = 0;                                 //当前状态 0:IDLE 1:PLAY 2:PAUSE 3:LOAD 4:DESTROY
    private CopyOnWriteArrayList<Music> mMusicList;         //音乐列表
    private int mPlayIndex;                                 //当前播放索引
    /**
     * Index last handed to the engine by playReal; -1 means nothing has been loaded since
     * construction or since a new list was set, and it is passed to music-change listeners as the
     * previous index.
     */
    private int mLastPlayIndex;
    private String mMusicListId;   //播放列表ID标记
    /**
     * Set to 0 on every prepare and then overwritten by each onBufferingUpdate.
     */
    private int mBufferedPercentage;                        //缓冲进度
    /**
     * Kept only for the network check in the private playIndex().
     */
    private Context mContext;
    //----------------------------------------------------状态临听器----------------------------------------------------
    private List<OnStatusChangeListener> mOnStatusChangeListenerList;   //状态回调临听器list
    private List<OnMusicChangeListener> mOnMusicChangeListenerList;     //音乐切换回调临听器list
    private List<OnBufferingListener> mOnBufferingListenerList;         //缓冲回调临听
    //----------------------------------------------------状态临听器----------------------------------------------------

    public PlayController(){
        mMusicList = new CopyOnWriteArrayList<>();
        mOnStatusChangeListenerList = new ArrayList<>();
        mOnMusicChangeListenerList = new ArrayList<>();
        mOnBufferingListenerList = new ArrayList<>();
        mState = 0;
        // Starting at -1 makes the first playReal always report a change and always load.
        mLastPlayIndex = -1;
    }

    /**
     * 初始化音乐播放引擎
     */
    public void init(Context context){
        // Later calls are no-ops, so the context and engine from the first call are kept.
        if(mPlayer == null){
            mContext = context;
            mPlayer = PlayerFactory.getPlayManager();
            mPlayer.init(context);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnSeekCompleteListener(this);
        }
    }

    /**
     * @param music 音乐
     *
     * @return true:音乐存在且有播放路径  false:音乐为空或没有播放路径
     */
    private boolean available(Music music){
        // A null entry or an empty pathUrl is treated as unplayable, which makes callers skip
        // ahead through next.
        return music != null && !TextUtils.isEmpty(music.pathUrl);
    }



    /**
     * 设置新的音乐列表,重置播放索引
     *
     * @param id        播放列表ID
     * @param musicList 新的音乐列表
     */
    public void setmMusicList(String id, List<Music> musicList){
        mMusicListId = id;
        mPlayIndex = 0;
        mLastPlayIndex = -1;
        // Resetting before swapping the list stops whatever was playing; it needs init to have run
        // because reset calls the engine.
        reset();
        mMusicList.clear();
        mMusicList.addAll(musicList);
    }

    public List<Music> getMusicList(){
        return mMusicList;
    }

    public Music getMusic(int playIndex){
        // Out-of-range indexes give null rather than throwing; with 3 songs, index 3 or -1 returns
        // null.
        return (playIndex >= 0 && playIndex < mMusicList.size()) ? mMusicList.get(playIndex) : null;
    }

    public String getMusicListId(){
        return mMusicListId;
    }

    public int getMusicCount(){
        return mMusicList.size();
    }

    public int getPlayIndex(){
        return mPlayIndex;
    }

    public Music getCurrent(){
        return getMusic(mPlayIndex);
    }

    //----------------------------------------------------状态回调----------------------------------------------------

    private void changeState(int state){
        // The field is set before listeners run, so a listener that calls isPlaying sees the new
        // state.
        this.mState = state;
        for(OnStatusChangeListener onStatusChangeListener : mOnStatusChangeListenerList){
            onStatusChangeListener.onStatusChange(state);
        }
    }

    /**
     * 准备完毕并且开始播放
     *
     * @param iMediaPlayer 音乐播放引擎
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        mBufferedPercentage = 0;
        // If pause arrived while loading, the prepared track is left unstarted; a later play() in
        // state 2 calls start to resume it.
        if (mState == 2) {
            return;
        }
        changeState(1);
        mPlayer.start();
    }

    /**
     * 完成播放播放下一首
     *
     * @param iMediaPlayer 音乐播放引擎
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // At the end of the list next resets and rewinds to index 0 without playing, so playback
        // stops after the last song.
        next();
    }

    /**
     * 当前缓冲的百分比， 可以配合onInfo中开始缓冲和结束缓冲来显示百分比到界面
     *
     * @param iMediaPlayer 音乐播放引擎
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        updateBuffering(percent);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (what == 701) {            //开始缓冲
            notifyBuffing(true);
        } else if (what == 702) {     //结束缓冲
            notifyBuffing(false);
        }
        // Returns false for every code and does not change mState.
        return false;
    }

    /**
     * 错误回调
     *
     * @param iMediaPlayer 播放引擎
     * @return false 未处理错误
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // No state change here, so mState stays at whatever it was when the error arrived.
        return false;
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {

    }

    private void notifyBuffing(boolean start) {
        if (start) {
            for (OnBufferingListener onBufferingListener : mOnBufferingListenerList) {
                onBufferingListener.onBufferingStart();
            }
        } else {
            for (OnBufferingListener onBufferingListener : mOnBufferingListenerList) {
                onBufferingListener.onBufferingEnd();
            }
        }
    }

    private void updateBuffering(int percent){
        this.mBufferedPercentage = percent;
    }


    //----------------------------------------------------状态回调----------------------------------------------------


    /**
     * 下一首
     */
    private void next() {
        // Skips unplayable entries by recursing. Example: 3 songs at index 1, song 2 has an empty
        // path; index becomes 2, playIndex() fails, recursion makes it 3, which is past the end,
        // so reset and index 0. Depth is bounded by the list length because each call increments.
        mPlayIndex++;
        if (mPlayIndex >= mMusicList.size()) {
            reset();
            mPlayIndex = 0;
        } else {
            if (!playIndex()) {
                next();
            }
        }
    }


    /**
     * 重置音乐引擎,音乐引擎数据
     */
    public void reset(){
        // mLastPlayIndex is not cleared here, but state 0 alone forces playReal to reload the same
        // index.
        changeState(0);
        mPlayer.reset();
    }

    public void setSeek(int seekValue){
        mPlayer.seekTo(seekValue);
    }

    public long getCurrentPosition(){
        return mPlayer.getCurrentPosition();
    }

    public long getDuration(){
        return mPlayer.getDuration();
    }

    public int getBufferedPercentage(){
        return mBufferedPercentage;
    }

    public boolean isPlaying(){
        return mState == 1 || mState == 3;
    }

    public void destroy(){
        // State 4 is broadcast before the lists are cleared, so current listeners still receive
        // it.
        changeState(4);
        if(mPlayer != null){
            mPlayer.release();
        }
        mOnStatusChangeListenerList.clear();
        mOnMusicChangeListenerList.clear();
        mOnBufferingListenerList.clear();
    }

    //----------------------------------------------------状态控制----------------------------------------------------

    /**
     * IDLE状态：开启播放
     * PAUSE状态：继续开始播放
     * 其他状态：无任何反应
     */
    public void play() {

        // Guards the switch below so nothing is attempted on an empty playlist.
        if (mMusicList.isEmpty()) {
            //空列表
            return;
        }

        // States 1, 3 and 4 fall to default and are ignored.
        switch (mState) {
            case 0:
                if (!playIndex()) {
                    Log.d("info","==PlayController=启动失败=");
                    // A failed start moves on to the following playable song, or stops at the end
                    // of the list.
                    next();
                }
                break;
            case 2:
                changeState(1);
                mPlayer.start();
                break;
            default:
                break;
        }

    }

    /**
     * 下一首
     */
    public void playNext() {
        // At the last index this wraps to the first song. With an empty list, size - 1 is -1, so
        // this branch runs and playIndex(0) returns at its bounds check. The else path relies on
        // playReal resetting the engine because the index changed.
        if (mPlayIndex >= mMusicList.size() - 1) {
            playIndex(0);
        } else {
            next();
        }
    }

    /**
     * 上一首
     */
    public void playPrevois() {
        // At index 0 this wraps to the last song; with an empty list playIndex(-1) returns without
        // doing anything.
        if (mPlayIndex <= 0) {
            playIndex(mMusicList.size() - 1);
        } else {
            playIndex(mPlayIndex - 1);
        }
    }

    /**
     * PLAY状态和LOAD状态下暂停后处于PAUSE状态
     */
    public void pause() {
        // Pausing while idle, paused or destroyed does nothing, so repeated pause calls are
        // harmless.
        if (mState != 1 && mState != 3) {
            return;
        }

        changeState(2);
        mPlayer.pause();
    }

    //----------------------------------------------------状态控制----------------------------------------------------

    /**
     * 播放指定位置的音乐
     *
     * @param position 播放的位置
     */
    public void playIndex(int position) {
        if (position < 0 || position >= mMusicList.size()) {
            return;
        }
        // Choosing the current index skips the reset, so play() resumes from pause and leaves an
        // active or loading track alone.
        if (position != mPlayIndex) {//播放索引新,重置状态机
            reset();
            mPlayIndex = position;
        }
        play();
    }

    private boolean playIndex() {
        Music music = getMusic(mPlayIndex);
        if (available(music)) {
            String playPath = music.pathUrl;

            // Without a connection the engine is reset to idle and false is returned, so play and
            // next skip forward. Offline, next walks to the end of the list and stops.
            if(!NetworkUtils.isConnected(mContext)){
                reset();
                return false;
            }
            return playReal(playPath);
        } else {
            return false;
        }
    }

    private boolean playReal(String playPath) {
        try {
            // Preparation runs when the index differs from the last prepared one or the engine is
            // idle, so replaying the same active entry returns true without reloading. Listeners get (new index,
            // previous index), and the previous index is -1 after a new list is set.
            if (mLastPlayIndex != mPlayIndex || mState == 0) {
                for(OnMusicChangeListener onMusicChangeListener : mOnMusicChangeListenerList){
                    onMusicChangeListener.onMusicChange(mPlayIndex,mLastPlayIndex);
                }
                // Listeners are notified and the index is recorded before the engine load, so a
                // load that throws is still reported as a change.
                mLastPlayIndex = mPlayIndex;
                mPlayer.reset();
                mPlayer.setDataSource(playPath);
                mPlayer.prepareAsync();
                // LOAD is set after prepareAsync; onPrepared later moves it to PLAY unless pause
                // intervened.
                changeState(3);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed load leaves the engine idle, and the false return lets callers skip to the
            // next song.
            reset();
            return false;
        }
    }


    /**
     * 注册状态机回调
     * @param onStatusChangeListener
     */
    public void registerStatusChangeListener(OnStatusChangeListener onStatusChangeListener){
        // Duplicates are detected with equals through contains, so registering the same listener
        // twice has no effect.
        if(!mOnStatusChangeListenerList.contains(onStatusChangeListener)){
            mOnStatusChangeListenerList.add(onStatusChangeListener);
        }
    }

    /**
     * 取消状态机回调
     * @param onStatusChangeListener
     */
    public void unregisterStatusChangeListener(OnStatusChangeListener onStatusChangeListener){
        // Removing a listener that was never registered changes nothing.
        mOnStatusChangeListenerList.remove(onStatusChangeListener);
    }

    /**
     * 注册音乐切换回调
     * @param onMusicChangeListener
     */
    public void registerMusicChangeListener(OnMusicChangeListener onMusicChangeListener){
        if(!mOnMusicChangeListenerList.contains(onMusicChangeListener)){
            mOnMusicChangeListenerList.add(onMusicChangeListener);
        }
    }

    /**
     * 取消音乐切换回调
     * @param onMusicChangeListener
     */
    public void unregisterMusicChangeListener(OnMusicChangeListener onMusicChangeListener){
        mOnMusicChangeListenerList.remove(onMusicChangeListener);
    }

    /**
     * 注册音乐缓冲回调
     * @param onMusicChangeListener
     */
    public void registerBuffingListener(OnBufferingListener onMusicChangeListener){
        if(!mOnBufferingListenerList.contains(onMusicChangeListener)){
            mOnBufferingListenerList.add(onMusicChangeListener);
        }
    }

    /**
     * 取消音乐缓冲回调
     * @param onMusicChangeListener
     */
    public void unregisterBuffingListener(OnBufferingListener onMusicChangeListener){
        mOnBufferingListenerList.remove(onMusicChangeListener);
    }

}
