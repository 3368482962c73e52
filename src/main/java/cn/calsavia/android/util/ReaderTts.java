/*
 * Wraps the Android TextToSpeech engine for reading one segment at a time. init creates the
 * engine, and its asynchronous callback sets the language, speech rate and progress listener,
 * caches the voice list, marks the engine ready and notifies the InitListener. speak flushes
 * anything still queued and tags the new text with a fresh utterance id. Progress callbacks call
 * the SpeakListener at most once, and only for that id, treating an error the same as completion.
 * The listener and id are read and written under the object's lock because speak and the progress
 * callbacks can run on different threads.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 系统 TTS 封装。
 * - 优先中文语音，不支持时回退默认语言。
 * - 默认 1.0 倍语速。
 * - SpeakListener 在单段朗读结束后回调，便于接着朗读下一段。
 */
public final class ReaderTts {

    private static final String TAG = "ReaderTts";

    public interface InitListener {
        void onReady();

        void onFailed(String reason);
    }

    public interface SpeakListener {
        void onDone();
    }

    private final Context context;
    private TextToSpeech tts;
    /**
     * Set true only in a successful init callback; until then speak does nothing.
     */
    private boolean initialized;
    private float speechRate = 1.0f;
    private InitListener initListener;
    /**
     * Empty until init succeeds; getVoices returns this list itself.
     */
    private List<Voice> voices = new ArrayList<>();
    private SpeakListener speakListener;
    private String currentUtteranceId;

    public ReaderTts(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init(InitListener listener) {
        this.initListener = listener;
        tts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.SUCCESS) {
                initialized = false;
                Log.e(TAG, "TTS init failed, status=" + status);
                if (initListener != null) {
                    initListener.onFailed("系统语音引擎不可用，请到系统设置中安装语音合成引擎");
                }
                return;
            }
            Log.i(TAG, "TTS init success");
            int result = tts.setLanguage(Locale.CHINA);
            // Falls back to the device's default locale when Chinese data is missing or
            // unsupported; the fallback's own result is not checked.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.getDefault());
            }
            // Re-applies the stored rate, including one set before the engine finished starting.
            tts.setSpeechRate(speechRate);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    Log.i(TAG, "tts onStart: " + id);
                }

                @Override
                public void onDone(String id) {
                    onUtteranceDone(id);
                }

                @Override
                public void onError(String id) {
                    // An error is treated like completion so the reader can move on to the next
                    // segment.
                    onUtteranceDone(id);
                }
            });
            initialized = true;
            try {
                // Copies the engine's voice set into a list; any exception, such as a null set,
                // leaves the list empty.
                voices = new ArrayList<>(tts.getVoices());
            } catch (Exception ignored) {
                voices = new ArrayList<>();
            }
            if (initListener != null) {
                initListener.onReady();
            }
        });
    }

    public boolean isInitialized() {
        return initialized && tts != null;
    }

    public void setSpeechRate(float rate) {
        this.speechRate = rate;
        if (tts != null) {
            tts.setSpeechRate(rate);
        }
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public void setVoice(Voice voice) {
        if (tts != null && voice != null) {
            tts.setVoice(voice);
        }
    }

    public List<Voice> getVoices() {
        return voices;
    }

    public void speak(String text, SpeakListener listener) {
        // The return is silent: the listener is never called, so a caller waiting on onDone gets
        // no callback.
        if (!isInitialized() || text == null) {
            Log.w(TAG, "speak ignored: initialized=" + isInitialized()
                    + ", text=" + (text == null));
            return;
        }
        // A new id for each call lets late callbacks of a flushed utterance be recognised and
        // ignored.
        String utteranceId = "reader_" + UUID.randomUUID().toString();
        synchronized (this) {
            this.speakListener = listener;
            this.currentUtteranceId = utteranceId;
        }
        // QUEUE_FLUSH drops whatever is still queued or speaking; callbacks for it carry an old id
        // and are skipped.
        int ret = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        Log.i(TAG, "tts.speak result=" + ret
                + ", len=" + text.length() + ", id=" + utteranceId);
    }

    private void onUtteranceDone(String id) {
        SpeakListener l;
        synchronized (this) {
            // Example: speak A, then speak B before A finishes; a later callback for A's id no
            // longer matches and returns without calling B's listener.
            if (id == null || !id.equals(currentUtteranceId)) {
                return;
            }
            l = speakListener;
            // Cleared under the lock so a second callback for the same id cannot call the listener
            // again.
            speakListener = null;
        }
        // Called outside the lock so the listener can call speak for the next segment without
        // holding it.
        if (l != null) {
            l.onDone();
        }
    }

    public void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // After shutdown the engine is gone and init must run again before speak works.
            tts = null;
        }
        initialized = false;
    }
}
