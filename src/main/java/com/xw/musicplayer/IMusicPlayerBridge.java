/*
 * Declares the player operations that the service side exposes: the playlist, playback control,
 * position queries, and register and unregister pairs for four listener kinds. Stub is a base that
 * attaches itself under a fixed descriptor. asInterface resolves a bound IBinder to that local
 * object. No proxy class is declared, so only a binder living in the same process resolves to
 * something usable.
 */
package com.xw.musicplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xw.musicplayer.bean.Music;
import com.xw.musicplayer.listener.IOnBufferingListener;
import com.xw.musicplayer.listener.IOnMusicChangeListener;
import com.xw.musicplayer.listener.IOnStatusChangeListener;
import com.xw.musicplayer.listener.IOnStopServiceListener;

import java.util.List;

/**
 * MusicServer 与 BaseMusicPlayer 之间的桥。服务运行在应用自己的进程中，绑定得到的 Binder 就是
 * 服务端的 Stub 对象，方法直接调用，不经过跨进程传输。
 */
public interface IMusicPlayerBridge extends IInterface {

    void setMusicList(String musicListId, List<Music> musicList) throws RemoteException;

    List<Music> getMusicList() throws RemoteException;

    Music getMusic(int index) throws RemoteException;

    String getMusicListId() throws RemoteException;

    int getPlayingIndex() throws RemoteException;

    int getMusicCount() throws RemoteException;

    void play() throws RemoteException;

    void playIndex(int index) throws RemoteException;

    void playNext() throws RemoteException;

    void playPrevious() throws RemoteException;

    void pause() throws RemoteException;

    void reset() throws RemoteException;

    void setSeek(int progress) throws RemoteException;

    long getCurrentPosition() throws RemoteException;

    long getDuration() throws RemoteException;

    int getBufferedPercentage() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void registerOnStopListener(IOnStopServiceListener listener) throws RemoteException;

    void unregisterOnStopListener(IOnStopServiceListener listener) throws RemoteException;

    void registerOnMusicChangeListener(IOnMusicChangeListener listener) throws RemoteException;

    void unregisterOnMusicChangeListener(IOnMusicChangeListener listener) throws RemoteException;

    void registerOnBufferingListener(IOnBufferingListener listener) throws RemoteException;

    void unregisterOnBufferingListener(IOnBufferingListener listener) throws RemoteException;

    void registerOnStatusChangeListener(IOnStatusChangeListener listener) throws RemoteException;

    void unregisterOnStatusChangeListener(IOnStatusChangeListener listener) throws RemoteException;

    /**
     * Subclasses implement every bridge method; attachInterface in the constructor registers this
     * object, so queryLocalInterface with the same descriptor returns it.
     */
    abstract class Stub extends Binder implements IMusicPlayerBridge {
        private static final String DESCRIPTOR = "com.xw.musicplayer.IMusicPlayerBridge";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Both a null binder and a binder without a local interface under this descriptor, such as
         * one from another process, give null, so callers must check the result.
         */
        public static IMusicPlayerBridge asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IMusicPlayerBridge) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder that the service hands out.
            return this;
        }
    }
}
