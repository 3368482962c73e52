/*
 * Requests and abandons permanent focus on the music stream through the older AudioManager calls
 * that take the listener directly. The AudioManager is fetched on the first request, so abandon
 * before any request does nothing. The result of the request call is ignored.
 */
package com.xw.musicplayer.focus;

import android.content.Context;
import android.media.AudioManager;

public class BaseAudioFocusHelper21 extends BaseAudioFocusHelper {

    private AudioManager mAudioManager;

    public BaseAudioFocusHelper21(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        super(focusChangeListener);


    }

    @Override
    public void request(Context context) {

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(mFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

    }

    @Override
    public void abandon() {

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }
    }
}
