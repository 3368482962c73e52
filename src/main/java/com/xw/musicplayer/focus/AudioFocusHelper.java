/*
 * Wraps audio focus handling, delegated to BaseAudioFocusHelper26, together with a call-state
 * watcher that reports to the same focus listener. Ringing and off-hook are sent as transient
 * loss, idle as gain. The phone listener starts in the constructor, not in request. After abandon
 * has stopped it, request does not start it again.
 */
package com.xw.musicplayer.focus;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AudioFocusHelper {

    private BaseAudioFocusHelper mAudioHelper;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;


    public AudioFocusHelper(Context context, final AudioManager.OnAudioFocusChangeListener listener) {

        // AudioFocusRequest, used by this helper, needs API 26 or newer.
        mAudioHelper = new BaseAudioFocusHelper26(listener);

        startTelephonyListener(context, listener);
    }

    public void request(Context context) {
        mAudioHelper.request(context);
    }

    public void abandon() {

        mAudioHelper.abandon();
        stopTelephonyListener();
    }

    private void startTelephonyListener(Context context, final AudioManager.OnAudioFocusChangeListener listener) {


        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager, no call events arrive, but focus requests still work.
        if (mTelephonyManager == null) {
            Log.e("info", "Failed to initialize TelephonyManager!!!");
            return;
        }

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {

                    // Ringing and an active call are both reported as transient focus loss, the
                    // same signal a brief interruption from another app would give.
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d("info", "PhoneStateListener: CALL_STATE_RINGING: " + incomingNumber);
                        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d("info", "PhoneStateListener: CALL_STATE_OFFHOOK");
                        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                        break;
                    // Idle is reported as a focus gain even though no focus was requested from
                    // AudioManager.
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d("info", "PhoneStateListener: CALL_STATE_IDLE");
                        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                        break;
                }
            }
        };

        int events = PhoneStateListener.LISTEN_CALL_STATE;
        // If registration throws, the error is only printed, and the listener fields stay set.
        try {
            mTelephonyManager.listen(mPhoneStateListener, events);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTelephonyListener() {

        if (mTelephonyManager != null) {
            if (mPhoneStateListener != null) {

                // LISTEN_NONE unregisters the listener.
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                // Nulling both fields makes a repeated abandon skip the telephony part.
                mTelephonyManager = null;
                mPhoneStateListener = null;
            }
        }
    }
}
