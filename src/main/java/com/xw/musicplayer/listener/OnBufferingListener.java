/*
 * Plain in-process callback for buffering start and end, without RemoteException.
 */
package com.xw.musicplayer.listener;

/**
 * 缓冲开始与结束
 */
public interface OnBufferingListener {
    void onBufferingStart();

    void onBufferingEnd();
}
