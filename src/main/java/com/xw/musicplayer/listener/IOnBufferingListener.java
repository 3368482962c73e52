/*
 * Binder callback through which the service tells a client that buffering started or ended; Stub
 * gives a local Binder that returns itself from asBinder.
 */
package com.xw.musicplayer.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 服务端通知缓冲开始与结束
 */
public interface IOnBufferingListener extends IInterface {
    void onBufferingStart() throws RemoteException;

    void onBufferingEnd() throws RemoteException;

    abstract class Stub extends Binder implements IOnBufferingListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
