/*
 * Sends a file as an OkHttp request body while reporting how many bytes have been written. writeTo
 * copies the file into the sink in 64 KB chunks. After each chunk it posts the running total and
 * the file length to the main thread through a Handler bound to the main looper.
 */
package cn.calsavia.android.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class CountingRequestBody extends RequestBody {
    private final File file;
    private final MediaType contentType;
    private final ProgressListener listener;
    private final Handler mainHandler;

    public interface ProgressListener {
        void onProgress(long current, long total);
    }

    public CountingRequestBody(File file, MediaType contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // Same value as the total passed to every progress callback: the file's size.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long uploaded = 0;
        byte[] buffer = new byte[64 * 1024]; // 64KB缓冲区
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // Copied into an effectively final local because the lambda can't capture the
                // changing counter. For a 150 KB file with full reads, callbacks see 64, 128, then
                // 150 KB.
                long finalUploaded = uploaded;
                // 切换到主线程回调
                mainHandler.post(() -> listener.onProgress(finalUploaded, total));
            }
        }
    }

}
