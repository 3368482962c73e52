package com.xw.musicplayer.listener;

/**
 * 播放状态变化 0:IDLE 1:PLAY 2:PAUSE 3:LOAD 4:DESTROY
 */
public interface OnStatusChangeListener {
    void onStatusChange(int status);
}
