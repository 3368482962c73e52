/*
 * Binder callback through which the service reports a track switch as new and previous play
 * indexes; Stub returns itself from asBinder.
 */
package com.xw.musicplayer.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 服务端通知切换音乐
 */
public interface IOnMusicChangeListener extends IInterface {
    void onMusicChange(int playIndex, int lastPlayIndex) throws RemoteException;

    abstract class Stub extends Binder implements IOnMusicChangeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
