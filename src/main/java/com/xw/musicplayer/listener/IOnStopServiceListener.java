/*
 * Binder callback through which the service asks the client to stop it; Stub is a local Binder
 * returning itself from asBinder.
 */
package com.xw.musicplayer.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 服务端要求客户端关闭播放服务
 */
public interface IOnStopServiceListener extends IInterface {
    void onStopService() throws RemoteException;

    abstract class Stub extends Binder implements IOnStopServiceListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
