/*
 * Wraps one system MediaPlayer and a prepared flag that gates playback calls. init must run before
 * any other method, since it creates the player. The flag turns true only inside the prepared
 * callback that setOnPreparedListener installs, and turns false on error, reset or release. Each
 * wrapped listener passes this engine, not the system player, to the caller.
 */
package com.xw.musicplayer.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.xw.musicplayer.listener.IMediaPlayer;

import java.io.IOException;

/**
 * 基于系统 MediaPlayer 的播放引擎。未准备好时不查询时长和进度、不跳转也不播放暂停，
 * 以免系统播放器进入错误状态。
 */
public class AndroidMediaPlayer implements IMediaPlayer {

    private MediaPlayer mMediaPlayer;
    /**
     * Unless setOnPreparedListener is called, this never turns true, so start, pause and seekTo do
     * nothing and the position and duration queries report 0 even after preparation ends.
     */
    private boolean mPrepared;

    @Override
    public void init(Context context) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(mp -> {
            // Set before the caller's callback, so a start issued inside onPrepared goes through.
            mPrepared = true;
            listener.onPrepared(AndroidMediaPlayer.this);
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(mp -> listener.onCompletion(AndroidMediaPlayer.this));
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(AndroidMediaPlayer.this, percent));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Cleared first, so gated calls skip the player until it is prepared again; the
            // caller's return value tells the system player whether the error was handled.
            mPrepared = false;
            return listener.onError(AndroidMediaPlayer.this, what, extra);
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> listener.onInfo(AndroidMediaPlayer.this, what, extra));
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mMediaPlayer.setOnSeekCompleteListener(mp -> listener.onSeekComplete(AndroidMediaPlayer.this));
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mMediaPlayer.setDataSource(path);
    }

    @Override
    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void reset() {
        mPrepared = false;
        // After reset the player is idle; it needs a new setDataSource and prepareAsync before it
        // plays again.
        mMediaPlayer.reset();
    }

    @Override
    public void release() {
        mPrepared = false;
        // After release, init has to create a new player before this engine can be used again.
        mMediaPlayer.release();
    }

    @Override
    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Before preparation both queries report 0 instead of asking the system player.
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }
}
