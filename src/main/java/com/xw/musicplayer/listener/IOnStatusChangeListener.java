/*
 * Binder callback carrying the service's new playback status as an int; Stub is a local Binder
 * that returns itself from asBinder.
 */
package com.xw.musicplayer.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 服务端通知播放状态变化
 */
public interface IOnStatusChangeListener extends IInterface {
    void onStatusChange(int status) throws RemoteException;

    abstract class Stub extends Binder implements IOnStatusChangeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
