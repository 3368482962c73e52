/*
 * Hands out a new AndroidMediaPlayer on every call; callers must call init before using it.
 */
package com.xw.musicplayer.engine;

import com.xw.musicplayer.listener.IMediaPlayer;

/**
 * 创建音乐播放引擎，每个 PlayController 一个
 */
public class PlayerFactory {

    public static IMediaPlayer getPlayManager() {
        return new AndroidMediaPlayer();
    }
}
