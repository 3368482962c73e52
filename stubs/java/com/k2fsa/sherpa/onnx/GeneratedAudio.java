// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx): only the members this app calls, no engine.
package com.k2fsa.sherpa.onnx;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GeneratedAudio {
    public final float[] samples;
    public final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /** Writes the samples as a mono 16-bit PCM WAV file. */
    public boolean save(String filename) {
        int dataLen = samples.length * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(filename))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            for (float s : samples) {
                out.writeShort(Short.reverseBytes((short) (Math.max(-1f, Math.min(1f, s)) * 32767)));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
