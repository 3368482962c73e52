package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.BookshelfSyncDataBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.util.CountingRequestBody;
import cn.calsavia.android.util.FileHashUtils;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class HomeFragment extends Fragment {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private Activity activity;
    int i = 0;

    private void upLoad2Server(String path, String name) {
        Activity activity = this.activity;
        File file = new File(path);

        // A missing file returns before any dialog is shown, so no dismiss is needed.
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("ssp", "upLoad2Server: " + path);

        // A non-empty stored userid counts as logged in. Otherwise the login screen opens and
        // nothing is uploaded.
        boolean isLoggedIn = !TextUtils.isEmpty(SPUtils.getInstance().getString("userid", ""));

        if (!isLoggedIn) {
            startActivity(new Intent(getActivity(), LoginPasswordActivity.class));
            return;
        }

        // 显示加载框
        AlertDialog loadingDialog = new AlertDialog.Builder(activity)
                .setMessage("正在上传...")
                .setCancelable(false)
                .show();

        // 创建文件上传请求体
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        // 将文件添加到MultipartBody中
        String displayName;
        try {
            // The name is URL-encoded for the multipart filename. UTF-8 is required on every Java
            // platform, so the ASCII-only fallback below should never be reached.
            displayName = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            displayName = file.getName().replaceAll("[^\\x00-\\x7F]", "_");
        }
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", displayName, requestFile);

        // 创建静态请求参数
        RequestBody dirRequestBody = RequestBody.create(MediaType.parse("text/plain"), "0");

        // 生成HTTP请求
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAdd(dirRequestBody, multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataBean<Object> t) {
                        // 请求成功，隐藏加载框
                        loadingDialog.dismiss();
                        // Code 0 means success. Otherwise the server's message is shown, and the
                        // "" prefix turns a null msg into "null" text.
                        if (t.code == 0) {
                            Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "" + t.msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 请求失败，隐藏加载框并显示错误信息
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), "上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /** 云端文件名带后缀；书名已含同扩展名时不重复追加 */
    private static String cloudUploadFileName(String bookTitle, String localDisplayName) {
        // A dot that is the last character yields no extension.
        int dot = localDisplayName.lastIndexOf('.');
        String ext = (dot >= 0 && dot < localDisplayName.length() - 1)
                ? localDisplayName.substring(dot + 1) : "";
        // Characters reserved in file paths become spaces. A title that is empty after trimming
        // falls back to the local name without its extension.
        String baseName = bookTitle != null
                ? bookTitle.replaceAll("[/\\\\:*?\"<>|]", " ").trim() : "";
        if (baseName.isEmpty()) {
            baseName = dot >= 0 ? localDisplayName.substring(0, dot) : localDisplayName;
        }
        if (ext.isEmpty()) {
            return baseName;
        }
        // The check ignores case. Title "Dune", file "x.epub" gives "Dune.epub", while title
        // "Dune.EPUB" stays "Dune.EPUB".
        if (baseName.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT))) {
            return baseName;
        }
        return baseName + "." + ext;
    }

    private static String mimeTypeForExtension(String ext) {
        if (ext == null) {
            return "application/octet-stream";
        }
        // The match ignores case, and null or unknown extensions get a generic binary type.
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "epub":
                return "application/epub+zip";
            case "pdf":
                return "application/pdf";
            case "mobi":
                return "application/x-mobipocket-ebook";
            case "azw":
            case "azw3":
                return "application/vnd.amazon.ebook";
            case "fb2":
                return "application/x-fictionbook+xml";
            case "txt":
                return "text/plain";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/msword";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Values under 1 MB show whole KB, and larger ones one decimal MB. For example, 10240 gives
     * "10 KB" and 3,145,728 gives "3.0 MB".
     */
    private static String formatFileSize(long bytes) {
        double kb = bytes / 1024.0;
        double mb = kb / 1024.0;
        if (mb >= 1.0) {
            return String.format(Locale.ROOT, "%.1f MB", mb);
        }
        return String.format(Locale.ROOT, "%.0f KB", kb);
    }

    /**
     * 以 filePart 方式逐本上传到网盘（与 upLoad2Server 的多文件版类似）。
     */
    private void uploadLocalBooksToNetdisk(List<BookshelfDisplayItem> netdiskCandidates) {
        // Returns before any dialog is shown, so an empty or null list produces no toast either.
        if (netdiskCandidates == null || netdiskCandidates.isEmpty()) return;
        final int total = netdiskCandidates.size();
        final String title = total > 1
                ? "正在上传 0/" + total + " ..."
                : "上传中 0%";
        final AlertDialog progressDialog = new AlertDialog.Builder(this.activity)
                .setMessage(title)
                .setCancelable(false)
                .show();
        // Counters are one-element arrays because the anonymous classes can only capture
        // effectively final locals, yet the counts must change.
        final int[] successCount = {0};
        // 简单队列：逐个上传
        final List<BookshelfDisplayItem> queue = new ArrayList<>(netdiskCandidates);
        final int[] done = {0};
        // The one-element array lets the anonymous Runnable refer to itself, so each upload's
        // callback can start the next one. Uploads therefore run one at a time, never in parallel.
        final Runnable[] uploadNext = new Runnable[1];
        uploadNext[0] = new Runnable() {
            @Override
            public void run() {
                if (queue.isEmpty()) {
                    progressDialog.dismiss();
                    if (activity != null) {
                        Toast.makeText(activity,
                                "上传完成：" + successCount[0] + " 本成功",
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                final BookshelfDisplayItem item = queue.remove(0);
                // Index is 1-based and comes from books already finished. For example, after 2 of
                // 5 it shows "第 3/5".
                final int index = done[0] + 1;
                try {
                    // The dialog's built-in message view is updated in place. Failures to find or
                    // set it are ignored so the upload still proceeds.
                    TextView tv = progressDialog.findViewById(android.R.id.message);
                    if (tv != null) {
                        if (total > 1) tv.setText("第 " + index + "/" + total + " 本 上传中 0%");
                        else tv.setText("上传中 0%");
                    }
                } catch (Exception ignored) {}
                requestNetdiskUpload(item.getLocalPath(), item.getTitle(), index, total, progressDialog, new UploadCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // A failed book still advances the queue. Only successCount tells
                        // successes from failures in the final toast.
                        done[0] = done[0] + 1;
                        if (success) successCount[0] = successCount[0] + 1;
                        uploadNext[0].run();
                    }
                });
            }
        };
        uploadNext[0].run();
    }

    private interface UploadCallback {
        void onResult(boolean success);
    }

    private void requestNetdiskUpload(String path, String bookTitle, int currentIndex, int total,
            AlertDialog progressDialog, UploadCallback callback) {
        final File file = new File(path);
        if (!file.exists()) {
            if (callback != null) callback.onResult(false);
            return;
        }
        // 计算 MD5 用于秒传
        String md5 = null;
        try {
            md5 = FileHashUtils.md5(file);
        } catch (Exception ignored) {}

        // If hashing throws or yields an empty value, the precheck is skipped and the file is
        // uploaded directly.
        if (TextUtils.isEmpty(md5)) {
            doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
            return;
        }

        // 先问服务端是否可秒传
        final String fMd5 = md5;
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAddPrecheck("0", fMd5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onNext(DataBean<Object> response) {
                        // Code 0 from the precheck counts as a success without sending the file.
                        // Any other code, a null response or an error falls through to a real
                        // upload.
                        if (response != null && response.code == 0) {
                            // 服务端已返回匹配文件，秒传成功
                            if (callback != null) callback.onResult(true);
                        } else {
                            // 未命中，走真实上传
                            doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
                        }
                    }
                    @Override public void onError(Throwable e) {
                        // 预校验失败则直接真实上传
                        doRealUpload(file, bookTitle, currentIndex, total, progressDialog, callback);
                    }
                    @Override public void onComplete() {}
                });
    }

    private void doRealUpload(File file, String bookTitle, int currentIndex, int total,
            AlertDialog progressDialog, UploadCallback callback) {
        // The cloud name comes from the book title, but the MIME type comes from the local file's
        // own extension.
        String uploadName = cloudUploadFileName(bookTitle, file.getName());
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        String mime = mimeTypeForExtension(dot >= 0 ? fileName.substring(dot + 1) : null);
        RequestBody fileRequestBody = new CountingRequestBody(file, MediaType.parse(mime),
                new CountingRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long uploaded, long totalBytes) {
                        TextView tv = progressDialog.findViewById(android.R.id.message);
                        if (tv == null) return;
                        // When the total size is unknown (zero or less), the running byte count is
                        // shown instead of a percentage.
                        if (totalBytes > 0) {
                            // The multiplication is done in long so large files cannot overflow
                            // int. For example, 5,000,000 of 20,000,000 bytes gives 25.
                            int percent = (int) (uploaded * 100L / totalBytes);
                            if (total > 1) tv.setText("第 " + currentIndex + "/" + total + " 本 上传中 " + percent + "%");
                            else tv.setText("上传中 " + percent + "%");
                        } else {
                            if (total > 1) tv.setText("第 " + currentIndex + "/" + total + " 本 上传中 " + formatFileSize(uploaded));
                            else tv.setText("上传中 " + formatFileSize(uploaded));
                        }
                    }
                });
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", uploadName, fileRequestBody);
        // The same "0" value is sent as the directory form part, matching upLoad2Server.
        RequestBody dirRequestBody = RequestBody.create(MediaType.parse("text/plain"), "0");
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.wpFileAdd(dirRequestBody, multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onNext(DataBean<Object> response) {
                        // The callback is dereferenced here without a null check, so callers must
                        // pass one.
                        if (response.code != 0 && activity != null) {
                            Toast.makeText(activity, "上传失败：" + response.msg, Toast.LENGTH_SHORT).show();
                        }
                        // Every path in requestNetdiskUpload ends in exactly one onResult call. A
                        // second call would skip a queued book, and none would stall the queue
                        // with the dialog left open.
                        callback.onResult(response.code == 0);
                    }
                    @Override public void onError(Throwable e) {
                        if (activity != null) {
                            Toast.makeText(activity, "上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        callback.onResult(false);
                    }
                    @Override public void onComplete() {}
                });
    }

    private static class SyncPayload {
        boolean localDataChanged;
        boolean hasBookLocalChanges;
        boolean hasBookshelfLocalChanges;
        boolean hasBookshelfSyncChanges;
        /**
         * Each change set starts as an empty JSON object with add, update and delete arrays.
         */
        String bookLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        String bookshelfLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        Set<String> sentDeletedBookKeys = new HashSet<>();
        Set<String> bookClaimKeys = new HashSet<>();
        Set<Integer> requestedLocalKeys = new HashSet<>();
        Set<Integer> pendingSyncBookIds = new HashSet<>();
        List<AddBookToBookshelfRequest> addBookToBookshelfRequests = new ArrayList<>();
        boolean pullOnly = false;
    }

    private static class AddBookToBookshelfRequest {
        final String bookKey;
        final String fileHash;
        final String fileName;
        final long fileSize;

        AddBookToBookshelfRequest(String bookKey, String fileHash, String fileName, long fileSize) {
            this.bookKey = bookKey;
            this.fileHash = fileHash;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    private static class BookshelfSyncExecutionResult {
        BookshelfSyncDataBean syncDataBean;
        boolean addToBookshelfSucceeded;
        boolean bookshelfSyncSucceeded;
        boolean needRefresh;
    }

    private static class PendingDeleteEntry {
        final String bookKey;
        final String bookshelfKey;

        PendingDeleteEntry(String bookKey, String bookshelfKey) {
            this.bookKey = bookKey;
            this.bookshelfKey = bookshelfKey;
        }
    }

    private static class PendingReadReport {
        final String remoteBookKey;
        final String reportData;

        PendingReadReport(String remoteBookKey, String reportData) {
            this.remoteBookKey = remoteBookKey;
            this.reportData = reportData;
        }
    }

    private static class UploadedBookFile {
        final String filePath;
        final int syncPolicy;
        final int syncStatus;
        final String remoteBookKey;

        UploadedBookFile(String filePath, int syncPolicy, int syncStatus, String remoteBookKey) {
            this.filePath = filePath;
            this.syncPolicy = syncPolicy;
            this.syncStatus = syncStatus;
            this.remoteBookKey = remoteBookKey;
        }
    }

    /**
     * Sends only byteCount bytes of the file, starting at startOffset, as a binary body.
     */
    private static class RangeFileRequestBody extends RequestBody {
        private static final int BUFFER_SIZE = 8 * 1024;
        private final File file;
        private final long startOffset;
        private final long byteCount;

        RangeFileRequestBody(File file, long startOffset, long byteCount) {
            this.file = file;
            // Negative offsets and counts are clamped to zero, so a bad range sends an empty body
            // rather than throwing.
            this.startOffset = Math.max(0L, startOffset);
            this.byteCount = Math.max(0L, byteCount);
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return byteCount;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long remaining = byteCount;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(startOffset);
                while (remaining > 0) {
                    // The cast is within range because the value never exceeds the 8 KB buffer.
                    int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // If the file ends first, writing stops with fewer bytes than contentLength
                    // reports.
                    if (read == -1) {
                        return;
                    }
                    sink.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }

    }

    private static class ImportResult {
        int successCount;
        int skipCount;
        List<String> importedPaths;

        ImportResult(int successCount, int skipCount, List<String> importedPaths) {
            this.successCount = successCount;
            this.skipCount = skipCount;
            this.importedPaths = importedPaths;
        }
    }
}
