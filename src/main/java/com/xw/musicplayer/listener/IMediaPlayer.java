/*
 * Declares the playback engine that callers drive with setDataSource, prepareAsync, start, pause,
 * seekTo, reset and release. It reports back through six nested callback interfaces, and each
 * callback is handed the engine instance that fired it, so one listener object can serve more than
 * one engine.
 */
package com.xw.musicplayer.listener;

import android.content.Context;

import java.io.IOException;

/**
 * 音乐播放引擎，时间单位为毫秒
 */
public interface IMediaPlayer {

    void init(Context context);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * Throws IOException, so callers must handle a path that cannot be opened before they call
     * prepareAsync.
     */
    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void reset();

    void release();

    /**
     * Takes an int, while both position getters return long.
     */
    void seekTo(int msec);

    long getCurrentPosition();

    long getDuration();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer iMediaPlayer);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer iMediaPlayer);
    }

    interface OnBufferingUpdateListener {
        /**
         * The percent value is the buffered amount as a percentage.
         */
        void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer iMediaPlayer, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer iMediaPlayer);
    }
}
