/*
 * Downloads a single model zip on a worker thread, resumes from a .part file with HTTP Range
 * requests, and unpacks the zip under files/sherpa_models/matcha. get returns one shared instance.
 * start and ensureStartedFromService set downloading under lock and then launch run; start also
 * launches SherpaDownloadService to show progress. The worker writes progress into volatile fields
 * that the service polls. When a listener is set, onProgress and onFinish are posted to the main
 * thread. finish clears downloading, and that is what ends the service's polling.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 单例下载器：下载离线模型压缩包并解压，支持 Range 断点续传。
 * 下载期间由前台服务在通知栏显示进度。
 */
public class SherpaDownloader {
    private static final String TAG = "SherpaDownloader";
    private static final String MODEL_URL = "https://download.example/tts_models/matcha.zip";

    /**
     * Calls from the worker are posted to the main looper. start also calls onProgress directly on
     * the caller's thread when it joins a download already in progress.
     */
    public interface Listener {
        void onProgress(float totalPct, String fileName, float filePct, float speedKBps);
        void onFinish(boolean ok, int sid);
    }

    private static SherpaDownloader instance;

    /**
     * Keeps only the application context, so holding the instance for the life of the process does
     * not pin a caller's Activity.
     */
    public static synchronized SherpaDownloader get(Context c) {
        if (instance == null) instance = new SherpaDownloader(c.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards downloading, listener and sid as a unit, so two concurrent callers cannot both start
     * a worker.
     */
    private final Object lock = new Object();

    private volatile boolean downloading = false;
    private Thread thread;

    private Listener listener;
    private int sid = 0;

    /**
     * Latest progress snapshot. The worker writes it; the service tick and start read it from
     * other threads.
     */
    private volatile float lastTotalPercent = 0;
    private volatile String lastFileName = "";
    private volatile float lastFilePercent = 0;
    private volatile float lastSpeedKBps = 0;
    /**
     * Set by run from the HEAD result. When false, totalSize is only an estimate, so a leftover
     * part file is never treated as complete.
     */
    private boolean totalSizeKnown = false;

    private SherpaDownloader(Context c) { this.app = c.getApplicationContext(); }

    public boolean isDownloading() { return downloading; }
    public float getTotalPercent() { return lastTotalPercent; }
    public String getFileName() { return lastFileName; }
    public float getFilePercent() { return lastFilePercent; }

    /**
     * No listener is installed, so progress is only recorded in the snapshot fields. A download
     * already running is left untouched.
     */
    public void ensureStartedFromService(int sid) {
        synchronized (lock) {
            if (downloading) return;
            downloading = true;
            listener = null;
            this.sid = sid;
        }
        thread = new Thread(this::run);
        thread.start();
    }

    public void start(int sid, Listener l) {
        synchronized (lock) {
            // Joining an active download does not replace its listener. The new listener only gets
            // one immediate snapshot.
            if (downloading) {
                if (l != null) {
                    l.onProgress(lastTotalPercent, lastFileName, lastFilePercent, lastSpeedKBps);
                }
                return;
            }
            downloading = true;
            listener = l;
            this.sid = sid;
        }
        try {
            Intent i = new Intent(app, SherpaDownloadService.class);
            i.setAction(SherpaDownloadService.ACTION_START);
            i.putExtra("sid", sid);
            // If the service fails to start, the error is logged and the download still proceeds
            // without a notification.
            app.startForegroundService(i);
        } catch (Throwable t) {
            Log.e(TAG, "start service failed", t);
        }
        thread = new Thread(this::run);
        thread.start();
    }

    private void run() {
        boolean ok = false;
        try {
            File outDir = new File(app.getFilesDir(), "sherpa_models/matcha");
            if (!outDir.exists()) outDir.mkdirs();
            // If the models are already installed, the call finishes successfully without touching
            // the network.
            if (SherpaTts.isInstalled(app)) { finish(true); return; }

            File zipOut = new File(app.getCacheDir(), "matcha.zip");
            File partFile = new File(app.getCacheDir(), "matcha.zip.part");

            // 先 HEAD 拿总大小, 用于进度计算
            long totalSize = 0;
            HttpURLConnection head = null;
            try {
                head = (HttpURLConnection) new URL(MODEL_URL).openConnection();
                head.setRequestMethod("HEAD");
                head.setConnectTimeout(8000);
                head.setReadTimeout(8000);
                head.setUseCaches(false);
                int sc = head.getResponseCode();
                if (sc == HttpURLConnection.HTTP_OK) totalSize = head.getContentLengthLong();
            } catch (Throwable t) {
                Log.e(TAG, "head zip error", t);
            } finally {
                try { if (head != null) head.disconnect(); } catch (Throwable ignore) {}
            }
            totalSizeKnown = totalSize > 0;
            // An unknown length falls back to 120 MiB (125,829,120 bytes) so percentages can still
            // be computed. For example, a 62,914,560-byte part file then reports 50%.
            if (totalSize <= 0) totalSize = 120L * 1024 * 1024;

            long localPart = partFile.exists() ? partFile.length() : 0;
            // Clamping stops an oversized leftover part file from reporting more than 100%.
            if (totalSizeKnown && localPart > totalSize) localPart = totalSize;
            publishProgress(localPart, totalSize, "matcha.zip",
                    totalSize > 0 ? localPart * 100f / totalSize : 0, 0);

            boolean dl = downloadZip(partFile, zipOut, totalSize, localPart);
            if (!dl) { finish(false); return; }

            // 解压
            publishProgress(totalSize, totalSize, "解压中...", 100, 0);
            unzip(zipOut, outDir);
            zipOut.delete();

            partFile.delete();
            // Success is decided by the installed check on the extracted files, not by unzip
            // returning.
            ok = SherpaTts.isInstalled(app);
        } catch (Throwable t) {
            Log.e(TAG, "download failed", t);
            ok = false;
        }
        finish(ok);
    }

    /**
     * Makes up to three attempts, each resuming from the bytes already on disk. The part file is
     * renamed to zipOut only after a stream reaches its end, so an interrupted read leaves a part
     * file that can be resumed.
     */
    private boolean downloadZip(File partFile, File zipOut, long totalSize, long localPart) {
        long already = localPart;
        long downloaded = 0;
        long lastPubTs = 0;
        final int READ_BUF = 64 * 1024;

        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            java.io.FileOutputStream fos = null;
            try {
                // 已有完整 part 文件则直接接管, 无需再发请求
                if (totalSizeKnown && already > 0 && totalSize > 0 && already >= totalSize) {
                    partFile.renameTo(zipOut);
                    return zipOut.exists() && zipOut.length() > 0;
                }

                URL u = new URL(MODEL_URL);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                if (already > 0) conn.setRequestProperty("Range", "bytes=" + already + "-");

                int sc = conn.getResponseCode();
                if (sc != HttpURLConnection.HTTP_OK && sc != HttpURLConnection.HTTP_PARTIAL) {
                    throw new RuntimeException("HTTP " + sc);
                }
                // A 200 reply to a Range request carries the whole file, so the part file is
                // discarded and writing restarts at byte 0.
                if (sc == HttpURLConnection.HTTP_OK && already > 0) {
                    partFile.delete(); already = 0;
                }

                in = conn.getInputStream();
                // The file is opened in append mode only when resuming. Otherwise any stale
                // content is overwritten.
                fos = new java.io.FileOutputStream(partFile, already > 0);

                byte[] buf = new byte[READ_BUF];
                int len;
                downloaded = already;
                // With lastPubTs reset to 0, the first chunk publishes at once. After that,
                // progress is published at most every 200 ms.
                lastPubTs = 0;

                while ((len = in.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                    downloaded += len;
                    long now = System.currentTimeMillis();
                    if (now - lastPubTs >= 200) {
                        // totalSize may be the estimate, so pct can exceed 100. publishProgress
                        // clamps it.
                        float pct = downloaded * 100f / totalSize;
                        publishProgress(downloaded, totalSize, "matcha.zip", pct, 0);
                        lastPubTs = now;
                    }
                }
                fos.flush(); fos.close();
                in.close(); conn.disconnect();

                if (zipOut.exists()) zipOut.delete();
                partFile.renameTo(zipOut);
                return zipOut.exists() && zipOut.length() > 0;
            } catch (Throwable t) {
                Log.e(TAG, "downloadZip error, retry " + attempt, t);
                // 续传位置以 part 文件实际长度为准
                already = partFile.exists() ? partFile.length() : 0;
                try { Thread.sleep(1000); } catch (Throwable ignore) {}
            } finally {
                try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
                try { if (in != null) in.close(); } catch (Throwable ignore) {}
                try { if (conn != null) conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
        return false;
    }

    private void unzip(File zipFile, File outDir) throws IOException {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(outDir, entry.getName());
                    // Comparing canonical paths rejects entries such as ../x that would resolve
                    // outside outDir, before anything is written.
                    if (!outFile.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)
     && !outFile.getCanonicalPath().equals(outDir.getCanonicalPath()))
    throw new IOException("Invalid zip entry: " + entry.getName());
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile);
                    try {
                        int len;
                        while ((len = zis.read(buf)) > 0) fos.write(buf, 0, len);
                    } finally {
                        fos.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            if (zis != null) try { zis.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Returns 1 when a file still has to be fetched and 0 when it is present. model.onnx counts as
     * present only above 60 MiB (62,914,560 bytes); any other file counts once it is non-empty.
     */
    private long needLen(String name, File out) {
        if (name.equals("model.onnx")) return out.exists() && out.length() > 60 * 1024 * 1024 ? 0 : 1;
        return out.exists() && out.length() > 0 ? 0 : 1;
    }

    /**
     * Sends one HEAD request per name in SherpaTts.MODEL_FILES and keeps only positive lengths
     * from 200 replies. Names that fail or report no length are absent from the map.
     */
    private Map<String, Long> headSizes(File outDir) {
        Map<String, Long> sizes = new HashMap<>();
        for (String name : SherpaTts.MODEL_FILES) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(MODEL_URL + name).openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false);
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    long len = c.getContentLengthLong();
                    if (len > 0) sizes.put(name, len);
                }
            } catch (Throwable ignore) {
            } finally {
                try { if (c != null) c.disconnect(); } catch (Throwable ignore) {}
            }
        }
        return sizes;
    }

    /**
     * Fetches one file into out plus .part with up to three attempts. It renames the part file to
     * out once the file reaches targetSize, or, when targetSize is unknown, once a pass adds
     * bytes.
     */
    private boolean downloadResume(String name, File out, long targetSize, long beforePart, long baseDone, long allBytes) {
        File partFile = new File(out.getAbsolutePath() + ".part");
        long localPart = partFile.exists() ? partFile.length() : 0;

        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // A part file already at the target size is taken over without another request.
                if (localPart > 0 && targetSize > 0 && localPart >= targetSize) {
                    partFile.renameTo(out);
                    return out.exists() && out.length() > 0;
                }
                long fileDone = doRangeDownload(name, partFile, localPart, baseDone, allBytes, targetSize);
                // A pass that added nothing and did not reach the target returns false at once
                // instead of using the remaining attempts.
                if (fileDone <= localPart && (targetSize <= 0 || fileDone < targetSize)) {
                    return false;
                }
                localPart = fileDone;
                // Still short of a known target, so loop again and resume from the new length.
                // This uses up one of the three attempts.
                if (targetSize > 0 && fileDone < targetSize) {
                    continue;
                }
                if (out.exists()) out.delete();
                boolean ok = partFile.renameTo(out);
                if (!ok) {
                    Log.e(TAG, "rename failed: " + out.getAbsolutePath());
                    return false;
                }
                return out.exists() && out.length() > 0;
            } catch (Throwable t) {
                Log.e(TAG, "downloadResume error " + name, t);
            }
        }
        return false;
    }

    /**
     * Streams from localSize into outFile and returns the file's new length. done and all are byte
     * counts across all files, so the overall percent reported is (done + fileDone) / all.
     */
    private long doRangeDownload(String name, File outFile, long localSize, long done, long all, long targetSize) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        java.io.FileOutputStream fos = null;
        try {
            URL u = new URL(MODEL_URL + name);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);

            long fileDone = localSize;
            if (localSize > 0) {
                conn.setRequestProperty("Range", "bytes=" + localSize + "-");
            }

            int sc = conn.getResponseCode();
            if (sc != HttpURLConnection.HTTP_OK && sc != HttpURLConnection.HTTP_PARTIAL) {
                throw new RuntimeException("HTTP " + sc);
            }
            if (sc == HttpURLConnection.HTTP_OK && localSize > 0) {
                outFile.delete();
                fileDone = 0;
            }

            conn.getContentLengthLong();

            in = conn.getInputStream();
            fos = new java.io.FileOutputStream(outFile, fileDone > 0);

            byte[] buf = new byte[65536];
            int read;
            long winStart = System.currentTimeMillis();
            long winBytes = 0;
            long lastPub = 0;

            while ((read = in.read(buf)) > 0) {
                fos.write(buf, 0, read);
                fileDone += read;
                winBytes += read;

                long now = System.currentTimeMillis();
                if (now - lastPub >= 200) {
                    // When the target size is unknown, the per-file percent is shown as a fixed
                    // 50.
                    float filePct = targetSize > 0 ? fileDone * 100f / targetSize : 50;
                    long elapsed = now - winStart;
                    // Speed covers only the bytes since the last publish. For example, 131,072
                    // bytes over 250 ms is 128 KB × 1000 / 250 = 512 KB/s.
                    float speed = elapsed > 0 ? (winBytes / 1024f) * 1000f / elapsed : 0;
                    publishProgress(done + fileDone, all, name, filePct, speed);
                    // Starting a new window after each publish makes the speed reflect recent
                    // throughput rather than the average since the start.
                    winStart = now;
                    winBytes = 0;
                    lastPub = now;
                }
            }
            fos.flush();
            fos.close(); fos = null;
            in.close(); in = null;

            return fileDone;
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Updates the snapshot and, if a listener is set, posts it to the main thread. The overall
     * percent is totalDone / totalBytes clamped to 100; for example, 31,457,280 of 125,829,120
     * gives 25. A non-positive total or a negative done keeps the previous percent, and an empty
     * name keeps the previous file name.
     */
    private void publishProgress(long totalDone, long totalBytes, String fileName, float filePct, float speedKBps) {
        float total = totalBytes > 0 && totalDone >= 0 ? totalDone * 100f / totalBytes : lastTotalPercent;
        if (total > 100) total = 100;
        if (filePct > 100) filePct = 100;
        lastTotalPercent = total;
        if (fileName != null && !fileName.isEmpty()) lastFileName = fileName;
        lastFilePercent = filePct;
        lastSpeedKBps = speedKBps;

        // Reading listener once into a local means every progress post uses the same listener.
        Listener lis = listener;
        if (lis == null) return;
        final float finalTotal = total;
        final float finalFilePct = filePct;
        final String finalName = fileName;
        final float finalSpeed = speedKBps;
        main.post(() -> {
            try { lis.onProgress(finalTotal, finalName, finalFilePct, finalSpeed); }
            catch (Throwable ignore) {}
        });
    }

    /**
     * Snapshots listener and sid and clears downloading in one locked step, so a new start can
     * proceed immediately. onFinish is posted to the main thread with the sid captured here.
     */
    private void finish(final boolean ok) {
        final Listener lis;
        final int assistantId;
        synchronized (lock) {
            lis = listener;
            assistantId = sid;
            downloading = false;
        }
        main.post(() -> {
            if (lis != null) {
                try { lis.onFinish(ok, assistantId); } catch (Throwable ignore) {}
            }
        });
    }
}
