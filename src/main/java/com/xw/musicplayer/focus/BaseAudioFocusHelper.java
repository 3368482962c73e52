/*
 * Base for focus strategies: it keeps the listener given to the subclass constructor so that
 * request and abandon can pass it to AudioManager.
 */
package com.xw.musicplayer.focus;

import android.content.Context;
import android.media.AudioManager;

public abstract class BaseAudioFocusHelper {

    protected AudioManager.OnAudioFocusChangeListener mFocusChangeListener;

    public BaseAudioFocusHelper(AudioManager.OnAudioFocusChangeListener focusChangeListener) {

        mFocusChangeListener = focusChangeListener;
    }

    abstract  public void request(Context context);

    abstract public void abandon();
}
