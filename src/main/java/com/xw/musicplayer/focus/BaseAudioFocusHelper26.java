/*
 * Requests focus with an AudioFocusRequest built once, on the first request, for media usage with
 * music content, and abandons that same object later. Both the manager and the request are created
 * lazily, so abandon before any request does nothing.
 */
package com.xw.musicplayer.focus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class BaseAudioFocusHelper26 extends BaseAudioFocusHelper {

    private AudioManager mAudioManager;
    private AudioFocusRequest mAudioFocusRequest;

    public BaseAudioFocusHelper26(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        super(focusChangeListener);
    }

    @Override
    public void request(Context context) {

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioFocusRequest == null) {


            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Accepting delayed gain lets the system answer with a delayed grant and later call
            // the listener with AUDIOFOCUS_GAIN. The return value is ignored, so the listener is
            // the only signal.
            mAudioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mAudioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(mFocusChangeListener)
                            .build();
        }

        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(mAudioFocusRequest);
        }

    }

    @Override
    public void abandon() {

        if (mAudioFocusRequest != null) {

            if (mAudioManager != null) {

                // Abandoning needs the identical request object used to request focus, which is
                // why it is kept in a field.
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            }
        }
    }
}
