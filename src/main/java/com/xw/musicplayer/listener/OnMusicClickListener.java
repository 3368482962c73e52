/*
 * Callback giving the clicked Music and its index in the list.
 */
package com.xw.musicplayer.listener;

import com.xw.musicplayer.bean.Music;

/**
 * 点击正在播放的音乐
 */
public interface OnMusicClickListener {
    void onMusicClick(Music music, int index);
}
