// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx): only the members this app calls, no engine.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

/**
 * Loads no model: each spoken character becomes a fifth of a second of a soft tone (silence for
 * spaces and punctuation) at 22050 Hz, shortened or lengthened by the speed.
 */
public class OfflineTts {
    private static final int SAMPLE_RATE = 22050;
    private final OfflineTtsConfig config;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        this.config = config;
    }

    public int sampleRate() {
        return SAMPLE_RATE;
    }

    public int numSpeakers() {
        return 1;
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        int perChar = (int) (SAMPLE_RATE * 0.2f / speed);
        int[] chars = text.codePoints().toArray();
        float[] samples = new float[chars.length * perChar];
        for (int c = 0; c < chars.length; c++) {
            if (!Character.isLetterOrDigit(chars[c])) continue;
            for (int i = 0; i < perChar; i++) {
                samples[c * perChar + i] = 0.1f * (float) Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE);
            }
        }
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public void free() {
    }
}
