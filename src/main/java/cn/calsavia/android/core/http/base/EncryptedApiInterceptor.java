/*
 * An OkHttp interceptor that decrypts the "data" field of responses from paths ending in
 * /api/note/list or /api/note/info2. The response is fetched first, and the body is read fully and
 * checked for a "data" object holding non-empty enc_key, iv and enc_data. RSA-OAEP unwraps a
 * 32-byte AES key, and that key with a 16-byte IV decrypts enc_data in AES-CBC. The resulting JSON
 * replaces "data" in the original envelope. Other paths and bodies without all three fields pass
 * through unchanged, and any failure surfaces as an IOException.
 */
package cn.calsavia.android.core.http.base;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EncryptedApiInterceptor implements Interceptor {
    private static final String TAG = "ApiDecrypt";

    /**
     * Base64 of PKCS#8 DER private-key bytes, decoded on every decryptAesKey call.
     */
    private static final String PRIVATE_KEY_BASE64 =
            "YOUR_RSA_PRIVATE_KEY_BASE64";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes out unchanged; only the response is rewritten.
        Response response = chain.proceed(chain.request());
        String path = chain.request().url().encodedPath();
        if (!isEncryptedEndpoint(path) || response.body() == null) {
            return response;
        }

        ResponseBody body = response.body();
        MediaType type = body.contentType();
        // string() consumes the body, so it cannot be read again and must be replaced below even
        // when the text is returned unchanged.
        String rawBody = body.string();
        try {
            String plain = decryptEnvelopeIfNeeded(rawBody);
            // The original content type is kept on the new body.
            return response.newBuilder()
                    .body(ResponseBody.create(plain, type))
                    .build();
        } catch (Exception e) {
            // Malformed JSON, a bad key, wrong lengths or bad padding all end here; intercept may
            // only throw IOException, so callers see a failed call rather than a parse error.
            Log.e(TAG, "API response decryption failed for " + path, e);
            throw new IOException("API response decryption failed", e);
        }
    }

    private boolean isEncryptedEndpoint(String path) {
        // Suffix matching, so any prefix before /api/note/... also qualifies.
        return path != null && (path.endsWith("/api/note/list") || path.endsWith("/api/note/info2"));
    }

    private String decryptEnvelopeIfNeeded(String rawBody) throws Exception {
        JsonElement rootElement = JsonParser.parseString(rawBody);
        // A JSON array or primitive at the root is returned untouched.
        if (!rootElement.isJsonObject()) {
            return rawBody;
        }

        JsonObject root = rootElement.getAsJsonObject();
        JsonElement dataElement = root.get("data");
        if (dataElement == null || !dataElement.isJsonObject()) {
            return rawBody;
        }

        JsonObject data = dataElement.getAsJsonObject();
        if (!hasEncryptedFields(data)) {
            return rawBody;
        }

        // Example: enc_key unwraps to 32 bytes, iv decodes to 16 bytes, and decryption proceeds; a
        // 16-byte key would be rejected just below.
        byte[] aesKey = decryptAesKey(data.get("enc_key").getAsString());
        byte[] iv = Base64.decode(data.get("iv").getAsString(), Base64.DEFAULT);
        byte[] encData = Base64.decode(data.get("enc_data").getAsString(), Base64.DEFAULT);

        // 32 bytes gives AES-256; SecretKeySpec alone would also accept 16 or 24 bytes, so this
        // check enforces the stricter size.
        if (aesKey.length != 32) {
            throw new IllegalStateException("Invalid AES-256 key length: " + aesKey.length);
        }
        // CBC needs an IV exactly one AES block (16 bytes) long.
        if (iv.length != 16) {
            throw new IllegalStateException("Invalid AES-CBC IV length: " + iv.length);
        }

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(iv));
        // A wrong key or corrupted ciphertext usually fails here with a padding error rather than
        // producing garbage.
        byte[] plainData = aesCipher.doFinal(encData);
        // Replaces only "data" and keeps the other envelope fields; the decrypted text must itself
        // be valid JSON.
        root.add("data", JsonParser.parseString(new String(plainData, StandardCharsets.UTF_8)));
        return root.toString();
    }

    private boolean hasEncryptedFields(JsonObject data) {
        // All three fields must be present and non-empty before decryption is attempted; otherwise
        // the body is treated as plain.
        return isNonEmptyString(data, "enc_key")
                && isNonEmptyString(data, "iv")
                && isNonEmptyString(data, "enc_data");
    }

    private boolean isNonEmptyString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // getAsString on a number or boolean returns its text, so such values also count as
        // non-empty.
        return value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty();
    }

    private byte[] decryptAesKey(String encKeyBase64) throws Exception {
        byte[] privateKeyBytes = Base64.decode(PRIVATE_KEY_BASE64, Base64.DEFAULT);
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));

        // SHA-1 is named for both the OAEP digest and MGF1, so the padding does not depend on
        // which defaults a provider picks for the transformation string.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE,
                privateKey,
                new OAEPParameterSpec(
                        "SHA-1",
                        "MGF1",
                        MGF1ParameterSpec.SHA1,
                        PSource.PSpecified.DEFAULT));
        return rsaCipher.doFinal(Base64.decode(encKeyBase64, Base64.DEFAULT));
    }
}
