/*
 * Downloads files over HTTP into a local directory through one shared OkHttp client, and reports
 * progress and the outcome to an OnDownloadListener. The download, download2 and downwebload entry
 * points take the current length of the destination file as a resume offset and send a Range
 * request when that offset is non-zero. They append to the file on a 206 reply, rewrite it on any
 * other 2xx reply, and treat a 416 reply as an already complete file. Network failures and
 * IOExceptions while streaming go through the callback's onFailure, which keeps the partial file
 * and calls the internal method again on a new thread after an exponential delay, until MAX_RETRY
 * retries are used up. downloadApk makes a single attempt and replaces any existing file; every
 * listener call happens inside OkHttp callbacks, not on the caller's thread.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * Counts retries after the first attempt. Because retryCount starts at 0, a resumable download
     * makes at most four requests before onDownloadFailed is called.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Every download made through the singleton shares this one client and its connection pool.
     * The 60 s read timeout limits each stalled read in the streaming loop, not the whole
     * transfer.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private static DownloadUtil downloadUtil;
    /**
     * Creates the process-wide instance on first use. The method is synchronized so that two
     * threads calling it for the first time cannot both build an instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }



    /**
     * Returns the app-specific external cache directory. The branches differ only in using getPath
     * on API 29 and above and getAbsolutePath below it.
     */
    public String DownFullVideoPath(Context context){
        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= 29){
            //android/data/packagename/cache
            return context.getExternalCacheDir().getPath();
        }else if (sdkVersion < 29){
            /**
             /storage/emulated/0/android/data/packagename/cache
             */
            return context.getExternalCacheDir().getAbsolutePath();
        }
        return "";

    }


    /**
     * @param fid 文件下载的id
     * @param destFileDir 本地文件存储的文件夹
     * @param destFileName 本地文件名
     * @param listener 下载监听
     */
    public void download(final String fid, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        // A missing file has length 0, so a fresh download starts without a Range header. An
        // existing partial file of, say, 400 bytes resumes from byte 400.
        long offset = new File(destFileDir, destFileName).length();
        downloadInternal(fid, destFileDir, destFileName, listener, offset, 0);
    }

    private void downloadInternal(final String fid, final String destFileDir, final String destFileName, final OnDownloadListener listener, final long offset, final int retryCount) {
        // The token is read again on every attempt, including each retry, rather than captured
        // once by download.
        String token = SPUtils.getInstance().getString("token");
        // The token travels both as a query parameter and as a header on this POST.
        HttpUrl url = HttpUrl.parse("https://server.app-backend.example/download/download_file")
                .newBuilder()
                .addQueryParameter("fid", fid)
                .addQueryParameter("token", token)
                .build();

        // 构建带Range头的请求
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(RequestBody.create(null, new byte[0]));
                
        // 如果offset>0，添加Range头实现断点续传
        if (offset > 0) {
            // header replaces any earlier Range value. The open-ended range asks for everything
            // from offset to the end, so an offset of 400 gives "bytes=400-".
            requestBuilder.header("Range", "bytes=" + offset + "-");
        }

        Call call = okHttpClient.newCall(requestBuilder.build());
        // The token query parameter is stripped from the copy of the URL that is logged, so it
        // never reaches logcat.
        Log.i("DownloadUtil", "Starting download url=" + url.newBuilder().removeAllQueryParameters("token").build() + " resumeFrom=" + offset + " retry=" + retryCount);
        // enqueue runs the call asynchronously, and both callback methods run on OkHttp's
        // dispatcher threads. A listener that updates UI must switch threads itself.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("DownloadUtil", "download failed retry=" + retryCount, e);
                // 失败后重试（最多3次），保留部分文件实现断点续传
                if (retryCount < MAX_RETRY) {
                    // The file length is read again instead of reusing offset, so bytes written
                    // before the failure are not fetched twice. For example, an offset of 400 plus
                    // 300 bytes written gives a retry from 700.
                    long currentSize = new File(destFileDir, destFileName).length();
                    // Retries 0, 1 and 2 wait 1, 2 and 4 seconds.
                    long delayMs = retryDelayMs(retryCount);
                    // 延迟后重试
                    new Thread(() -> {
                        try {
                            // Sleeping on a separate thread keeps the OkHttp callback thread free.
                            // An interrupt only cuts the wait short, and the retry still happens.
                            Thread.sleep(delayMs);
                        } catch (InterruptedException ignored) {}
                        // Each new call carries retryCount + 1, so the chain ends once retryCount
                        // reaches MAX_RETRY.
                        downloadInternal(fid, destFileDir, destFileName, listener, currentSize, retryCount + 1);
                    }).start();
                } else {
                    // Only the last failure reaches the listener; the earlier ones are only
                    // logged.
                    listener.onDownloadFailed(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 416 reply means the requested start lies at or past the end of the resource.
                // It is taken to mean the local file is already complete and is reported as
                // success without reading a body.
                if (response.code() == 416) {
                    response.close();
                    listener.onDownloadSuccess(new File(destFileDir, destFileName));
                    return;
                }
                // 支持206 Partial Content（服务器支持Range头）
                boolean isPartial = response.code() == 206;
                // Any status outside 2xx, other than the 416 above, ends the download at once
                // without a retry, and leaves any partial file untouched.
                if (!response.isSuccessful() && !isPartial) {
                    Log.e("DownloadUtil", "Download server error: " + response.code() + " " + response.message());
                    response.close();
                    listener.onDownloadFailed(new IOException("Download failed: " + response.code()));
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[65536];
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length.
                    long contentLen = response.body().contentLength();
                    // 如果是206响应，contentLength只是剩余部分的长度，需要加上offset
                    if (isPartial && contentLen >= 0) {
                        // For a 206 reply the body length covers only the remainder, so the offset
                        // is added to get the full size. An offset of 400 and a 600-byte body give
                        // 1000.
                        contentLen += offset;
                    }
                    // 如果contentLength为负数（未知大小），设为-1
                    if (contentLen < 0) {
                        contentLen = -1;
                    }
                    File dir = new File(destFileDir);
                    if (!dir.exists()) dir.mkdirs();
                    // The file opens in append mode only for a 206 reply. On a 200 reply the Range
                    // was ignored, so the file is truncated and written again from byte 0.
                    File file = new File(dir, destFileName);
                    // 如果是206，追加写入；否则从头写入
                    fos = new FileOutputStream(file, isPartial);
                    // sum counts the bytes in the file, not just those in this response, so
                    // progress carries on from where the earlier attempt stopped.
                    long sum = isPartial ? offset : 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // With sum at 700 of 1000 the progress is 70. When the length is unknown,
                        // progress stays 0 while the byte count still grows.
                        int progress = contentLen > 0 ? (int) (sum * 100.0F / contentLen) : 0;
                        listener.onDownloading(progress, sum, contentLen);
                    }
                    fos.flush();
                    // Success is reported only after end-of-stream has been reached and the output
                    // has been flushed.
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // 错误/中断：保留已写入的部分文件，不删除
                    Log.w("DownloadUtil", "download interrupted, keep partial file", e);
                    // 使当前回调走失败分支以便上层进行重试
                    if (e instanceof IOException) {
                        // An IOException during streaming goes down the retry path, using the
                        // bytes already written as the new offset. Once retries are used up, this
                        // path hands the error to the listener.
                        onFailure(call, (IOException) e);
                    } else {
                        // Other exceptions, such as a RuntimeException thrown by a listener
                        // callback inside the try, are reported without a retry.
                        listener.onDownloadFailed(e);
                    }
                } finally {
                    // Both streams are closed on every path, and closing the body stream also
                    // releases the response.
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {}
                }
            }
        });
    }

    /**
     * Uses the same resume and retry flow as download, but sends a GET with the fid in the path
     * and the token only as a header.
     */
    public void download2(final String fid, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        long offset = new File(destFileDir, destFileName).length();
        download2Internal(fid, destFileDir, destFileName, listener, offset, 0);
    }

    private void download2Internal(final String fid, final String destFileDir, final String destFileName, final OnDownloadListener listener, final long offset, final int retryCount) {
        //创建 FormBody
        FormBody body = new FormBody.Builder().add("fid", fid).build();
        // The token is read again on each attempt, as in downloadInternal.
        String token = SPUtils.getInstance().getString("token");
        //创建 Request

        Request.Builder builder = new Request.Builder().url("https://server.app-backend.example/yehuo/downloadFileSec/" + fid)
                .addHeader("token", token)
                .get();
        // Resumes with an open-ended Range, as in downloadInternal.
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        Request request = builder.build();
        new OkHttpClient();
        Log.i("DownloadUtil", "Starting download2 fid=" + fid + " resumeFrom=" + offset + " retry=" + retryCount);
        //创建 Call
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure( Call call,  IOException e) {
                Log.w("DownloadUtil", "download2 failed retry=" + retryCount, e);
                // Each retry rebuilds the request, using the current file length as its offset.
                if (retryCount < MAX_RETRY) {
                    long currentSize = new File(destFileDir, destFileName).length();
                    long delayMs = retryDelayMs(retryCount);
                    new Thread(() -> {
                        try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
                        download2Internal(fid, destFileDir, destFileName, listener, currentSize, retryCount + 1);
                    }).start();
                } else {
                    listener.onDownloadFailed(e);
                }
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // A 416 reply counts as a complete file, the same rule as in downloadInternal.
                if (response.code() == 416) {
                    response.close();
                    listener.onDownloadSuccess(new File(destFileDir, destFileName));
                    return;
                }
                boolean isPartial = response.code() == 206;
                // Any other non-2xx reply fails at once without a retry.
                if (!response.isSuccessful() && !isPartial) {
                    Log.e("DownloadUtil", "Download2 server error: " + response.code() + " " + response.message());
                    response.close();
                    listener.onDownloadFailed(new IOException("Download failed: " + response.code()));
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[65536];
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long contentLen = response.body().contentLength();
                    // Adds the offset so the total covers the whole file, not just the remaining
                    // part.
                    if (isPartial && contentLen >= 0) {
                        contentLen += offset;
                    }
                    // 如果contentLength为负数（未知大小），设为-1
                    if (contentLen < 0) {
                        contentLen = -1;
                    }
                    File dir = new File(destFileDir);
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, destFileName);
                    // The file is appended to only for a 206 reply and rewritten otherwise, with
                    // sum starting to match.
                    fos = new FileOutputStream(file, isPartial);
                    long sum = isPartial ? offset : 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = contentLen > 0 ? (int) (sum * 100.0F / contentLen) : 0;
                        listener.onDownloading(progress, sum, contentLen);
                    }
                    fos.flush();
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    Log.w("DownloadUtil", "download2 interrupted, keep partial file", e);
                    if (e instanceof IOException) {
                        // A streaming IOException re-enters the retry path with the bytes already
                        // written.
                        onFailure(call, (IOException) e);
                    } else {
                        listener.onDownloadFailed(e);
                    }
                } finally {
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {}
                }
            }
        });
    }

    /**
     *
     * @param fid 文件下载的id
     * @param destFileDir 本地文件存储的文件夹
     * @param destFileName 本地文件名
     * @param listener 下载监听
     */
    public void downloadApk(Context context, final String fid, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        //创建 FormBody
        FormBody body = new FormBody.Builder().add("path", fid).build();
        //创建 Request
        Request request = new Request.Builder().url("https://server.app-backend.example/update/download_update_file").post(body).build();
        new OkHttpClient();
        //创建 Call
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure( Call call,  IOException e) {
                // There is no retry or resume here, so a network failure goes straight to the
                // listener.
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // Only a 2xx reply proceeds. A 416 fails, and a 206 body is written as if it were
                // the whole file.
                if (!response.isSuccessful()) {
                    Log.e("DownloadUtil", "DownloadApk server error: " + response.code() + " " + response.message());
                    response.close();
                    listener.onDownloadFailed(new IOException("Download failed: " + response.code()));
                    return;
                }

                InputStream is = null;
                byte[] buf = new byte[65536];
                int len = 0;
                FileOutputStream fos = null;

                String filePath = destFileName;
                // Only the part after the last slash names the file, so "apk/app.apk" becomes
                // "app.apk". With no slash the index is -1 and the whole name is kept.
                int index = filePath.lastIndexOf("/");
                String fieName = filePath.substring(index + 1);
                // 创建本地文件
                File file = new File(destFileDir, fieName);
                // 获取文件所在目录路径
                File fileDir = file.getParentFile();
                if(!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // Any existing file is deleted before writing, so the result holds only this
                // response's bytes.
                if (file.exists()) {
                    file.delete();
                }
                Log.e("lz----:", " " + file);
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // The stream opens without append mode, so every byte comes from this
                    // response.
                    fos = new FileOutputStream(file);
                    long sum = 0;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = total > 0 ? (int) (sum * 100.0F / total) : 0;
                        // Only the one-argument progress callback is used here, so byte counts are
                        // not reported.
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // A failure partway through leaves the partly written file in place.
                    listener.onDownloadFailed(e);
                } finally {
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Exponential backoff starting at 1 s: retry 0 waits 1000 ms, retry 1 waits 2000 and retry 2
     * waits 4000. The shift is capped at 3, so no delay exceeds 8000 ms.
     */
    private static long retryDelayMs(int retry) {
        long base = 1000L;
        return base << Math.min(retry, 3);
    }

    /**
     * Decides whether downwebload attaches the token. Only HTTPS URLs whose host matches the
     * backend host, ignoring case, qualify; any other host or plain HTTP gets no token.
     */
    private static boolean isBackendUrl(HttpUrl url) {
        return url.isHttps() && "server.app-backend.example".equalsIgnoreCase(url.host());
    }


    /**
     * Receives progress reports and the final outcome of a download.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);
        void onDownloading(int progress);
        /**
         * The resumable methods call this overload. By default it drops the byte counts and
         * forwards to onDownloading(int), so a listener that implements only the one-argument
         * method still gets progress.
         */
        default void onDownloading(int progress, long downloaded, long total) {
            onDownloading(progress);
        }
        void onDownloadFailed(Exception e);
    }

    /**
     * Downloads from any URL with the same resume and retry behaviour as download, using a GET.
     */
    public void downwebload(String url, String destFileDir, String destFileName, OnDownloadListener listener) {
        long offset = new File(destFileDir, destFileName).length();
        downwebloadInternal(url, destFileDir, destFileName, listener, offset, 0);
    }

    private void downwebloadInternal(String url, String destFileDir, String destFileName, OnDownloadListener listener, long offset, int retryCount) {
        String token = SPUtils.getInstance().getString("token");
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder newBuilder = httpUrl.newBuilder();
        // The token goes into both the query and the header only for the backend host, which keeps
        // it off other URLs.
        boolean sendToken = isBackendUrl(httpUrl);
        if (newBuilder != null && sendToken) {
            newBuilder.addQueryParameter("token", token);
        }
        Request.Builder requestBuilder = new Request.Builder().url(newBuilder.build().toString())
                .get();
        if (sendToken) {
            requestBuilder.addHeader("token", token);
        }
        if (offset > 0) {
            requestBuilder.header("Range", "bytes=" + offset + "-");
        }
        Call call = okHttpClient.newCall(requestBuilder.build());
        // The URL is logged as passed in, before any token is added.
        Log.i("DownloadUtil", "Starting downwebload url=" + url + " resumeFrom=" + offset + " retry=" + retryCount);
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call,  IOException e) {
                Log.w("DownloadUtil", "downwebload failed retry=" + retryCount, e);
                if (retryCount < MAX_RETRY) {
                    long currentSize = new File(destFileDir, destFileName).length();
                    long delayMs = retryDelayMs(retryCount);
                    new Thread(() -> {
                        try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
                        // Retries pass the original URL, so the token check and the token lookup
                        // run again.
                        downwebloadInternal(url, destFileDir, destFileName, listener, currentSize, retryCount + 1);
                    }).start();
                } else {
                    listener.onDownloadFailed(e);
                }
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // A 416 reply counts as a complete file, as in the other resumable methods.
                if (response.code() == 416) {
                    response.close();
                    listener.onDownloadSuccess(new File(destFileDir, destFileName));
                    return;
                }
                boolean isPartial = response.code() == 206;
                if (!response.isSuccessful() && !isPartial) {
                    Log.e("DownloadUtil", "Downwebload server error: " + response.code() + " " + response.message());
                    response.close();
                    listener.onDownloadFailed(new IOException("Download failed: " + response.code()));
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[65536];
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long contentLen = response.body().contentLength();
                    if (isPartial && contentLen >= 0) {
                        contentLen += offset;
                    }
                    // 如果contentLength为负数（未知大小），设为-1
                    if (contentLen < 0) {
                        contentLen = -1;
                    }
                    File dir = new File(destFileDir);
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, destFileName);
                    // The file is appended to only for a 206 reply; a full reply rewrites it from
                    // the start.
                    fos = new FileOutputStream(file, isPartial);
                    long sum = isPartial ? offset : 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = contentLen > 0 ? (int) (sum * 100.0F / contentLen) : 0;
                        listener.onDownloading(progress, sum, contentLen);
                    }
                    fos.flush();
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    Log.w("DownloadUtil", "downwebload interrupted, keep partial file", e);
                    if (e instanceof IOException) {
                        // A streaming IOException retries from the current file length.
                        onFailure(call, (IOException) e);
                    } else {
                        listener.onDownloadFailed(e);
                    }
                } finally {
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {}
                }
            }
        });
    }
}
