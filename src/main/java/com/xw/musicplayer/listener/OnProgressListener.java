/*
 * Callback for the current position, the duration and the buffered percentage.
 */
package com.xw.musicplayer.listener;

/**
 * 播放进度，时间单位为毫秒
 */
public interface OnProgressListener {
    void onProgress(long current, long duration, int bufferedPercentage);
}
