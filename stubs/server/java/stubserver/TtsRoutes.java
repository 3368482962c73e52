// Stand-in for the app's backend: read-aloud voices, sentence audio and the offline voice model's archive.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Synthesis makes a 16 kHz mono WAV of a soft tone, a fifth of a second per character at rate 1, kept by the
 * server and answered as {@code {url}}; only the listed voices are known. The model archive holds the files
 * SherpaTts checks, with a model just over its 60 MiB minimum (zeros, so the archive stays small).
 */
public class TtsRoutes implements StubServer.Routes {
    private static final int SAMPLE_RATE = 16000;
    static final long MODEL_SIZE = 60L * 1024 * 1024 + 1;

    public final List<String> voices = new ArrayList<>(List.of("xiaoyan", "xiaofeng"));
    /** The texts synthesized, in order. */
    public final List<String> synthesized = new ArrayList<>();
    public int modelDownloads;
    private byte[] model;

    @Override
    public void register(StubServer server) {
        server.get("/api/tts/voices", r -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String name : voices) {
                list.add(Map.of("name", name));
            }
            return Map.of("enabled", !voices.isEmpty(), "voices", list);
        });
        server.post("/api/tts/synthesize", r -> {
            String text = r.need("text");
            if (!voices.contains(r.need("voice"))) {
                throw new StubServer.Fail("音色不存在");
            }
            float rate = Float.parseFloat(r.param("rate") == null ? "1" : r.param("rate"));
            synthesized.add(text);
            String url = server.keep(r, new StubServer.Upload("tts.wav", "audio/wav", wav(text, rate)));
            return Map.of("url", url);
        });
        server.get("/tts_models/matcha.zip", r -> {
            modelDownloads++;
            return new StubServer.Raw("application/zip", model());
        });
    }

    /** A tone for each letter or digit, silence for the rest. */
    static byte[] wav(String text, float rate) {
        int perChar = (int) (SAMPLE_RATE * 0.2f / (rate > 0 ? rate : 1));
        int[] chars = text.codePoints().toArray();
        ByteBuffer data = ByteBuffer.allocate(44 + chars.length * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(data.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(chars.length * perChar * 2);
        for (int c : chars) {
            for (int i = 0; i < perChar; i++) {
                data.putShort(Character.isLetterOrDigit(c) ? (short) (3000 * Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE)) : 0);
            }
        }
        return data.array();
    }

    private byte[] model() throws IOException {
        if (model == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("model.onnx"));
                byte[] zeros = new byte[1 << 20];
                for (long left = MODEL_SIZE; left > 0; left -= zeros.length) {
                    zip.write(zeros, 0, (int) Math.min(zeros.length, left));
                }
                for (String name : new String[]{"vocoder.onnx", "tokens.txt", "lexicon.txt", "dict/jieba.dict.utf8",
                        "dict/idf.utf8", "dict/hmm_model.utf8", "dict/stop_words.utf8", "dict/user.dict.utf8",
                        "dict/pos_dict/char_state_tab.utf8", "dict/pos_dict/prob_emit.utf8",
                        "dict/pos_dict/prob_trans.utf8", "dict/pos_dict/prob_start.utf8"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(("placeholder " + name + "\n").getBytes());
                }
            }
            model = bytes.toByteArray();
        }
        return model;
    }
}
