/*
 * Keeps one process-wide audio player built from an Activity and forwards the floating window's
 * show, hide and remove calls to FloatWindowManager. initialize must run before getInstance, which
 * throws NullPointerException until then; isInitialize lets callers check first.
 */
package com.xw.musicplayer;

import android.app.Activity;

import com.xw.musicplayer.floatView.FloatWindowManager;

/**
 * 功能：音频播放
 **/
public class MusicPlayer extends BaseMusicPlayer {
    private static volatile MusicPlayer instance;

    /**
     * The volatile field with double-checked locking builds the instance once, so later calls with
     * another Activity are ignored.
     */
    public static void initialize(Activity activity){
        if (instance == null) {
            synchronized (MusicPlayer.class) {
                if (instance == null) {
                    instance = new MusicPlayer(activity);
                }
            }
        }
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            throw new NullPointerException("请先初始化音频播放器");
        }
        return instance;
    }

    public static boolean isInitialize() {
        return instance != null;
    }

    public MusicPlayer(Activity activity) {
        super(activity);
    }

    private boolean flowIsInit = false;

    @Override
    public void showFloatWindow() {
        FloatWindowManager.show();
    }

    @Override
    public void hideFloatWindow() {
        FloatWindowManager.hide();
    }

    @Override
    public void removeFloatWindow() {
        FloatWindowManager.removeFloatWindow();
    }
}
