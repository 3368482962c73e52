/*
 * Plain in-process callback for a track switch, without RemoteException.
 */
package com.xw.musicplayer.listener;

/**
 * 切换音乐，参数为新的播放索引和上一个播放索引
 */
public interface OnMusicChangeListener {
    void onMusicChange(int playIndex, int lastPlayIndex);
}
