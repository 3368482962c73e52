/*
 * Keeps downloaded article files encrypted on local storage, decrypts them into a readable cache
 * when they are opened, and deletes old ones. encryptToStableFile writes a header (magic bytes and
 * a random IV), then the AES/CBC ciphertext of the raw download, and records its metadata.
 * decryptToReadableFile reuses a fresh plaintext copy or decrypts again, first with the current
 * key and then with the legacy key. The metadata (extension, last-open time, bookshelf flag, path)
 * sits in one JSON object in SharedPreferences, keyed by the sanitized file name, and
 * cleanupStaleArticleFiles uses it to choose what to delete.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.roomdb.entity.BookInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 文章文件本地保护：
 * 1. AES 加密保存到 files/calsavia/article，阅读时再解密到可阅读缓存；
 * 2. SharedPreferences 维护扩展名、最近打开时间、是否进入书架等元数据；
 * 3. 超过一周未阅读且未进入书架的文章由 cleanupStaleArticleFiles 删除。
 */
public final class ArticleFileProtection {

    private static final String TAG = "ArticleFileProtection";
    /**
     * Suffix shared by encrypted files in the article directory and in the legacy download
     * directory; also used to recover the base name by stripping it.
     */
    public static final String ENCRYPTED_EXT = ".ashm";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
     */
    public static final long STALE_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    public static final String DECRYPT_DIR = File.separator + "article_read";
    public static final String RAW_DOWNLOAD_DIR = File.separator + "article_download";

    /**
     * All metadata lives in a single string under SP_KEY_META in this preferences file, so every
     * update reads, changes and rewrites the whole JSON object.
     */
    private static final String SP_NAME = "article_file_protect_v1";
    private static final String SP_KEY_META = "meta";

    /**
     * Encrypted layout: these 5 magic bytes, then IV_LENGTH raw IV bytes, then the ciphertext, so
     * any valid file is longer than 21 bytes.
     */
    private static final String FILE_MAGIC = "ASHM1";
    private static final byte[] FILE_MAGIC_BYTES = FILE_MAGIC.getBytes();
    private static final int IV_LENGTH = 16;
    /**
     * 65,536-byte copy buffer used by both encryption and decryption.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Keys inside each per-article JSON item; recordDownload also writes a literal "path" key.
     */
    private static final String META_EXT = "ext";
    private static final String META_LAST_OPEN = "lastOpen";
    private static final String META_IN_SHELF = "inShelf";
    /**
     * Encrypted files go under files/calsavia/article in the app's private files directory.
     */
    private static final String ARTICLE_DIR = File.separator + "calsavia" + File.separator + "article";

    private ArticleFileProtection() {
    }

    /**
     * Current key: a fixed seed string followed by the package name, hashed by deriveKey; any
     * failure while getting the package name or hashing is rethrown as IllegalStateException.
     */
    private static SecretKeySpec buildKey() {
        try {
            Context context = MyApplication.getContext();
            String pkg = context.getPackageName();
            String value = "ARTICLE_KEY_SEED_PLACEHOLDER" + pkg;
            return deriveKey(value);
        } catch (Exception e) {
            throw new IllegalStateException("build article key failed", e);
        }
    }

    /**
     * Second key, tried by decryptToReadableFile only after the current key gives no result.
     */
    private static SecretKeySpec buildLegacyKey() {
        try {
            Context context = MyApplication.getContext();
            String pkg = context.getPackageName();
            String value = "LEGACY_ARTICLE_KEY_SEED_PLACEHOLDER" + pkg;
            return deriveKey(value);
        } catch (Exception e) {
            throw new IllegalStateException("build legacy article key failed", e);
        }
    }

    /**
     * SHA-256 yields 32 bytes, and only the first 16 are kept, so the key is AES-128.
     */
    private static SecretKeySpec deriveKey(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashed = digest.digest(value.getBytes("UTF-8"));
        byte[] keyBytes = new byte[16];
        System.arraycopy(hashed, 0, keyBytes, 0, keyBytes.length);
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Turns a key into a file-system-safe base name, e.g. "  my article/1 " trims to "my
     * article/1" and becomes "my_article_1". Running it on a name it already produced returns that
     * name unchanged, which the cleanup loop relies on when it passes base names back into
     * isInBookshelf.
     */
    private static String sanitizeName(String input) {
        if (TextUtils.isEmpty(input)) {
            return "article";
        }
        String cleaned = input.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        if (TextUtils.isEmpty(cleaned)) {
            return "article";
        }
        // Truncates to 80 characters, so two long keys sharing their first 80 cleaned characters
        // map to the same file and metadata entry.
        return cleaned.length() > 80 ? cleaned.substring(0, 80) : cleaned;
    }

    public static String buildFileName(String articleKey) {
        return sanitizeName(articleKey);
    }

    /**
     * For key "abc 123" this gives <filesDir>/calsavia/article/abc_123.ashm.
     */
    public static String buildStablePath(Context context, String articleKey) {
        return context.getFilesDir().getAbsolutePath()
                + ARTICLE_DIR
                + File.separator + buildFileName(articleKey) + ENCRYPTED_EXT;
    }

    /**
     * Plaintext copy in the cache directory, named <base><ext>, and wiped by every cleanup run.
     */
    public static String buildReadablePath(Context context, String articleKey, String originalExt) {
        String resolvedExt = resolveExt(originalExt);
        return context.getCacheDir().getAbsolutePath()
                + DECRYPT_DIR
                + File.separator + buildFileName(articleKey) + resolvedExt;
    }

    /**
     * The "_raw" suffix keeps the downloaded plaintext apart from the decrypted copy with the same
     * base name and extension.
     */
    public static String buildRawDownloadPath(Context context, String articleKey, String originalExt) {
        String resolvedExt = resolveExt(originalExt);
        return context.getCacheDir().getAbsolutePath()
                + RAW_DOWNLOAD_DIR
                + File.separator + buildFileName(articleKey) + "_raw" + resolvedExt;
    }

    /**
     * Suffix check ignores case, so ".ASHM" also counts.
     */
    public static boolean isEncryptedFile(String path) {
        return !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(ENCRYPTED_EXT);
    }

    /**
     * Normalizes an extension to ".<alphanumerics>", e.g. " .PDF " gives ".PDF" and "tar.gz" gives
     * ".targz"; "." or ".." reduce to nothing and fall back to ".epub". Applying it twice gives
     * the same result.
     */
    private static String resolveExt(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return ".epub";
        }
        String trimmed = ext.trim();
        if (trimmed.startsWith(".")) {
            trimmed = trimmed.substring(1);
        }
        if (TextUtils.isEmpty(trimmed)) {
            return ".epub";
        }
        String sanitized = trimmed.replaceAll("[^A-Za-z0-9]", "");
        if (TextUtils.isEmpty(sanitized)) {
            return ".epub";
        }
        return "." + sanitized;
    }

    /**
     * Returns the encrypted file, or null on a missing or empty source, directory failure, write
     * failure or rename failure; the raw file is deleted only on success.
     */
    public static File encryptToStableFile(Context context, File rawFile, String articleKey, String originalExt) {
        if (rawFile == null || !rawFile.isFile() || rawFile.length() <= 0) {
            return null;
        }
        File stableFile = new File(buildStablePath(context, articleKey));
        FileOutputStream fileOutputStream = null;
        try {
            File parent = stableFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            // 清掉旧的可阅读明文缓存，避免解密时沿用旧内容
            deleteQuietly(new File(buildReadablePath(context, articleKey, resolveExt(originalExt))));
            // A fresh random IV for every encryption, stored in the header so decryption can
            // rebuild the cipher.
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, buildKey(), new IvParameterSpec(iv));

            // Writing to ".tmp" first means a failed write never leaves a partial file at the
            // stable path.
            File tempFile = new File(stableFile.getAbsolutePath() + ".tmp");
            fileOutputStream = new FileOutputStream(tempFile);
            try (FileInputStream inputStream = new FileInputStream(rawFile);
                 CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher)) {
                // The magic and IV go straight to the file stream, ahead of the cipher stream, so
                // they stay unencrypted.
                fileOutputStream.write(FILE_MAGIC_BYTES);
                fileOutputStream.write(iv);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    cipherOutputStream.write(buffer, 0, count);
                }
                // Closing the cipher stream at the end of this block writes the final padded block
                // and also closes fileOutputStream.
                cipherOutputStream.flush();
            }
            // Second close of an already closed stream; setting it to null stops the finally block
            // closing it again.
            fileOutputStream.close();
            fileOutputStream = null;
            // With PKCS5 padding even empty input gives one 16-byte block, so a file of 21 bytes
            // or fewer means no ciphertext was written.
            if (tempFile.length() <= FILE_MAGIC_BYTES.length + IV_LENGTH) {
                tempFile.delete();
                return null;
            }
            // The old stable file is deleted before the rename so the rename can take its place.
            if (stableFile.exists() && !stableFile.delete()) {
                tempFile.delete();
                return null;
            }
            if (!tempFile.renameTo(stableFile)) {
                tempFile.delete();
                return null;
            }
            // Saves the extension so decryption later knows what name to give the readable copy.
            recordDownload(context, articleKey, resolveExt(originalExt), stableFile.getAbsolutePath());
            deleteQuietly(rawFile);
            return stableFile;
        } catch (Exception e) {
            Log.e(TAG, "encryptToStableFile failed: " + articleKey, e);
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the readable file, or null if the path is empty, the file is too short, or both keys
     * fail.
     */
    public static File decryptToReadableFile(Context context, String encryptedPath) {
        if (TextUtils.isEmpty(encryptedPath)) {
            return null;
        }
        File encryptedFile = new File(encryptedPath);
        if (!encryptedFile.isFile() || encryptedFile.length() <= FILE_MAGIC_BYTES.length + IV_LENGTH) {
            return null;
        }
        // The base name (held in md5) is the metadata key written by recordDownload, so it also
        // finds the stored extension.
        String fileName = encryptedFile.getName();
        if (fileName.endsWith(ENCRYPTED_EXT)) {
            fileName = fileName.substring(0, fileName.length() - ENCRYPTED_EXT.length());
        }
        String md5 = fileName;
        String ext = getMetaExt(md5);
        File readableFile = new File(buildReadablePath(context, md5, ext));
        // The cached copy is reused only if it is non-empty and no older than the encrypted file;
        // re-encrypting after the copy was made forces a fresh decrypt.
        if (readableFile.isFile() && readableFile.length() > 0
                && readableFile.lastModified() >= encryptedFile.lastModified()) {
            return readableFile;
        }

        File result = decryptWithKey(context, encryptedFile, readableFile, buildKey());
        if (result == null) {
            result = decryptWithKey(context, encryptedFile, readableFile, buildLegacyKey());
        }
        if (result == null) {
            Log.e(TAG, "decryptToReadableFile failed: " + encryptedPath);
        }
        return result;
    }

    /**
     * Returns null on any failure, including a missing header, wrong magic, a cipher error or
     * empty output, so the caller can try the other key.
     */
    private static File decryptWithKey(Context context, File encryptedFile, File readableFile, SecretKeySpec key) {
        try {
            File parent = readableFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }
        try (FileInputStream inputStream = new FileInputStream(encryptedFile)) {
            byte[] header = new byte[FILE_MAGIC_BYTES.length + IV_LENGTH];
            int readTotal = 0;
            // A single read may return fewer bytes than asked for, so reading loops until all 21
            // header bytes are in or the stream ends.
            while (readTotal < header.length) {
                int count = inputStream.read(header, readTotal, header.length - readTotal);
                if (count == -1) {
                    break;
                }
                readTotal += count;
            }
            if (readTotal < header.length) {
                return null;
            }
            for (int i = 0; i < FILE_MAGIC_BYTES.length; i++) {
                if (header[i] != FILE_MAGIC_BYTES[i]) {
                    return null;
                }
            }
            // The IV sits right after the 5 magic bytes.
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(header, FILE_MAGIC_BYTES.length, iv, 0, iv.length);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            File tempFile = new File(readableFile.getAbsolutePath() + ".tmp");
            // inputStream is already past the header, so the cipher stream reads only ciphertext.
            try (CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = cipherInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            }
            // Empty output is treated as a failed decrypt.
            if (tempFile.length() <= 0) {
                tempFile.delete();
                return null;
            }
            if (readableFile.exists() && !readableFile.delete()) {
                tempFile.delete();
                return null;
            }
            if (!tempFile.renameTo(readableFile)) {
                tempFile.delete();
                return null;
            }
            return readableFile;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ---------- SP 元数据 ----------

    private static SharedPreferences sp(Context context) {
        // Private preferences, so only this app reads the metadata.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparseable stored value gives an empty object rather than an error, so callers
     * always get something to read or update.
     */
    private static JSONObject loadMeta(Context context) {
        try {
            String raw = sp(context).getString(SP_KEY_META, "");
            if (!TextUtils.isEmpty(raw)) {
                return new JSONObject(raw);
            }
        } catch (Exception e) {
            Log.w(TAG, "loadMeta failed", e);
        }
        return new JSONObject();
    }

    private static void saveMeta(Context context, JSONObject meta) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp(context).edit().putString(SP_KEY_META, meta.toString()).apply();
    }

    /**
     * Uses the application context, not a caller's, and returns ".epub" when there is no context,
     * no entry or no stored extension, which matches resolveExt's default.
     */
    private static String getMetaExt(String md5) {
        Context context = MyApplication.getContext();
        if (context == null) {
            return ".epub";
        }
        try {
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(md5);
            if (item != null && !TextUtils.isEmpty(item.optString(META_EXT))) {
                return item.optString(META_EXT);
            }
        } catch (Exception ignored) {
        }
        return ".epub";
    }

    /**
     * Overwrites the extension and last-open time but keeps an existing inShelf flag, because the
     * existing item is updated rather than replaced.
     */
    public static void recordDownload(Context context, String articleKey, String originalExt, String stablePath) {
        if (TextUtils.isEmpty(articleKey)) {
            return;
        }
        try {
            String name = buildFileName(articleKey);
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(name);
            if (item == null) {
                item = new JSONObject();
            }
            item.put(META_EXT, resolveExt(originalExt));
            item.put(META_LAST_OPEN, System.currentTimeMillis());
            if (!TextUtils.isEmpty(stablePath)) {
                item.put("path", stablePath);
            }
            meta.put(name, item);
            saveMeta(context, meta);
        } catch (Exception e) {
            Log.w(TAG, "recordDownload failed", e);
        }
    }

    /**
     * Changes only lastOpen, which resets the one-week stale timer for this article.
     */
    public static void recordOpened(Context context, String articleKey) {
        if (TextUtils.isEmpty(articleKey)) {
            return;
        }
        try {
            String name = buildFileName(articleKey);
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(name);
            if (item == null) {
                item = new JSONObject();
            }
            item.put(META_LAST_OPEN, System.currentTimeMillis());
            meta.put(name, item);
            saveMeta(context, meta);
        } catch (Exception e) {
            Log.w(TAG, "recordOpened failed", e);
        }
    }

    /**
     * Sets inShelf to true; none of these methods sets it false, so only removeMeta, which drops
     * the whole entry, clears it.
     */
    public static void markInBookshelf(Context context, String articleKey) {
        if (TextUtils.isEmpty(articleKey)) {
            return;
        }
        try {
            String name = buildFileName(articleKey);
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(name);
            if (item == null) {
                item = new JSONObject();
            }
            item.put(META_IN_SHELF, true);
            meta.put(name, item);
            saveMeta(context, meta);
        } catch (Exception e) {
            Log.w(TAG, "markInBookshelf failed", e);
        }
    }

    /**
     * The key is sanitized first, so the raw article key and its base name both find the same
     * entry.
     */
    public static boolean isInBookshelf(Context context, String articleKey) {
        if (TextUtils.isEmpty(articleKey)) {
            return false;
        }
        try {
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(buildFileName(articleKey));
            return item != null && item.optBoolean(META_IN_SHELF, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when there is no entry or no stored time, which cleanup treats as stale.
     */
    private static long getLastOpen(Context context, String md5) {
        try {
            JSONObject meta = loadMeta(context);
            JSONObject item = meta.optJSONObject(md5);
            if (item == null) {
                return 0;
            }
            return item.optLong(META_LAST_OPEN, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void removeMeta(Context context, String md5) {
        try {
            JSONObject meta = loadMeta(context);
            meta.remove(md5);
            saveMeta(context, meta);
        } catch (Exception e) {
            Log.w(TAG, "removeMeta failed", e);
        }
    }

    // ---------- 删除 ----------

    /**
     * 删除加密本地文件、可阅读缓存及其元数据。
     */
    public static void deleteArticleFile(Context context, String encryptedPath) {
        // Removes the encrypted file, its readable copy and its metadata entry, but not any
        // BookInfo row.
        if (context == null || TextUtils.isEmpty(encryptedPath)) {
            return;
        }
        File encryptedFile = new File(encryptedPath);
        String fileName = encryptedFile.getName();
        if (fileName.endsWith(ENCRYPTED_EXT)) {
            fileName = fileName.substring(0, fileName.length() - ENCRYPTED_EXT.length());
        }
        String md5 = fileName;

        // The readable path is built before removeMeta runs, because the stored extension is
        // needed to find it.
        File readableFile = new File(buildReadablePath(context, md5, getMetaExt(md5)));
        deleteQuietly(encryptedFile);
        deleteQuietly(readableFile);
        removeMeta(context, md5);

    }

    /**
     * 删除超过一周未阅读且未进入书架的加密文件，并清空可阅读缓存和原始下载缓存。
     */
    public static void cleanupStaleArticleFiles(Context context) {
        if (context == null) {
            return;
        }
        // Runs migration first so files moved from the legacy directory are checked for staleness
        // in this same pass.
        migrateLegacyArticleFiles(context);
        File dir = new File(context.getFilesDir().getAbsolutePath()
                + ARTICLE_DIR);
        if (!dir.isDirectory()) {
            return;
        }
        long now = System.currentTimeMillis();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null || !file.isFile() || !file.getName().toLowerCase().endsWith(ENCRYPTED_EXT)) {
                continue;
            }
            String name = file.getName();
            String md5 = name.substring(0, name.length() - ENCRYPTED_EXT.length());

            long lastOpen = getLastOpen(context, md5);
            boolean inShelf = isInBookshelf(context, md5);
            // Bookshelf entries are always kept; otherwise a file with no last-open time, or one
            // whose last-open time is at least a week old, is stale. For example, eight days gives
            // 691,200,000 ≥ 604,800,000, so it is deleted.
            boolean stale = !inShelf && (lastOpen <= 0 || (now - lastOpen) >= STALE_MILLIS);
            if (!stale) {
                continue;
            }

            Log.i(TAG, "cleanup stale article file: " + file.getAbsolutePath());
            File readableFile = new File(buildReadablePath(context, md5, getMetaExt(md5)));
            deleteQuietly(file);
            deleteQuietly(readableFile);
            removeMeta(context, md5);

            // 同步删除 BookInfo
            deleteBookInfoByPath(context, file.getAbsolutePath());
        }
        // Every readable copy is removed, including ones for articles that were kept;
        // decryptToReadableFile re-creates them on the next open.
        File cacheReadDir = new File(context.getCacheDir().getAbsolutePath() + DECRYPT_DIR);
        if (cacheReadDir.isDirectory()) {
            File[] cacheFiles = cacheReadDir.listFiles();
            if (cacheFiles != null) {
                for (File cacheFile : cacheFiles) {
                    // deleteQuietly only deletes regular files, so any subdirectories here are
                    // left in place.
                    if (cacheFile != null) {
                        deleteQuietly(cacheFile);
                    }
                }
            }
        }
        // Leftover raw downloads are cleared too, since encryptToStableFile deletes each raw file
        // only after it encrypts successfully.
        File rawDownloadDir = new File(context.getCacheDir().getAbsolutePath() + RAW_DOWNLOAD_DIR);
        if (rawDownloadDir.isDirectory()) {
            File[] rawFiles = rawDownloadDir.listFiles();
            if (rawFiles != null) {
                for (File rawFile : rawFiles) {
                    if (rawFile != null) {
                        deleteQuietly(rawFile);
                    }
                }
            }
        }
    }

    /**
     * Moves encrypted files from the directory named by Constants.BOOK_DOWNLOAD_PATH into the
     * article directory and points matching BookInfo rows to the new path.
     */
    private static void migrateLegacyArticleFiles(Context context) {
        File legacyDir = new File(context.getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH);
        File articleDir = new File(context.getFilesDir().getAbsolutePath() + ARTICLE_DIR);
        if (!legacyDir.isDirectory()) {
            return;
        }
        File[] legacyFiles = legacyDir.listFiles();
        if (legacyFiles == null) {
            return;
        }
        for (File legacyFile : legacyFiles) {
            if (legacyFile == null || !legacyFile.isFile()
                    || !legacyFile.getName().toLowerCase().endsWith(ENCRYPTED_EXT)) {
                continue;
            }
            // The target directory is created lazily inside the loop, and only when there is a
            // file to move.
            if (!articleDir.exists() && !articleDir.mkdirs()) {
                continue;
            }
            File targetFile = new File(articleDir, legacyFile.getName());
            // A target with the same length is taken to be the same file, so the legacy copy is
            // just deleted and the row updated.
            if (targetFile.exists() && targetFile.length() == legacyFile.length()) {
                deleteQuietly(legacyFile);
                updateBookInfoPath(context, legacyFile.getAbsolutePath(), targetFile.getAbsolutePath());
                continue;
            }
            // If the rename fails, the file stays where it is and is tried again on the next
            // cleanup.
            if (legacyFile.renameTo(targetFile)) {
                updateBookInfoPath(context, legacyFile.getAbsolutePath(), targetFile.getAbsolutePath());
            } else {
                Log.w(TAG, "move article file failed: " + legacyFile.getAbsolutePath());
            }
        }
    }

    private static void updateBookInfoPath(Context context, String oldPath, String newPath) {
        try {
            BookInfo book = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(oldPath);
            // Does nothing when no row has the old path or the row already has the new one.
            if (book == null || TextUtils.equals(book.getPath(), newPath)) {
                return;
            }
            book.setPath(newPath);
            MyApplication.getAppDatabase().bookInfoDao().update(book);
            Log.i(TAG, "article file moved: " + oldPath + " -> " + newPath);
        } catch (Exception e) {
            Log.w(TAG, "updateBookInfoPath failed: " + oldPath, e);
        }
    }

    private static void deleteBookInfoByPath(Context context, String path) {
        try {
            BookInfo book = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(path);
            if (book != null) {
                MyApplication.getAppDatabase().bookInfoDao().deleteBookInfo(book);
            }
        } catch (Exception e) {
            Log.w(TAG, "deleteBookInfoByPath failed: " + path, e);
        }
    }

    /**
     * Ignores nulls, directories and missing files; a failed delete is only logged.
     */
    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.isFile() && !file.delete()) {
                Log.w(TAG, "delete file failed: " + file.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }
    }
}
