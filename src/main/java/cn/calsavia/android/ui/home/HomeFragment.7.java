package cn.calsavia.android.ui.home;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookUploadSessionBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UploadImageBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");
    /**
     * Maps a local cover file path to its server path for the lifetime of this fragment instance.
     */
    private final Map<String, String> coverUploadPathCache =
            Collections.synchronizedMap(new HashMap<>());

    int i = 0;

    /**
     * Result of a successful upload. Both success paths set syncPolicy 1 and syncStatus 2.
     */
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
     * Uploads the book file in chunks and merges them, resuming from the indices the server
     * reports. Returns null when inputs are missing, the remote copy is already complete, or the
     * server rejects init or merge.
     */
    @Nullable
    private UploadedBookFile uploadBookFileIfNeeded(String bookKey,
                                                    File bookFile,
                                                    String fileHash,
                                                    BookListItemBean remoteBook,
                                                    Consumer<Double> progressCallback) {
        if (TextUtils.isEmpty(bookKey) || TextUtils.isEmpty(fileHash)
                || bookFile == null || !bookFile.exists() || !bookFile.isFile()
                || bookFile.length() <= 0) {
            return null;
        }
        // Status 2 together with a file path is what this method itself reports on success, so the
        // remote copy is treated as complete and nothing is uploaded.
        if (remoteBook != null && !TextUtils.isEmpty(remoteBook.getFile_path())
                && remoteBook.getSync_status() == 2) {
            return null;
        }

        try {
            Api api = HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class);
            DataBean<BookUploadSessionBean> initResponse = api.uploadBookInit(
                    bookKey,
                    bookFile.getName(),
                    bookFile.length(),
                    fileHash
            ).blockingFirst();
            if (initResponse == null || initResponse.code != 0 || initResponse.getData() == null) {
                if (initResponse != null) {
                    Log.w("HomeFragment", "uploadBookInit: " + initResponse.msg
                            + ", file=" + bookFile.getName());
                }
                return null;
            }

            BookUploadSessionBean session = initResponse.getData();
            // The server already has this file, so no chunks are sent. Only this path carries the
            // session's upload id as remoteBookKey; the merge path below leaves it null.
            if (session.isSeconds() && !TextUtils.isEmpty(session.getFilePath())) {
                if (progressCallback != null) {
                    progressCallback.accept(100d);
                }
                return new UploadedBookFile(session.getFilePath(), 1, 2, session.getUploadId());
            }

            // A non-positive chunk count from the server means the whole file is sent as one chunk
            // at index 0.
            int totalChunks = session.getTotalChunks() > 0 ? session.getTotalChunks() : 1;
            Set<Integer> uploadedIndices = new HashSet<>();
            if (session.getUploadedIndices() != null) {
                uploadedIndices.addAll(session.getUploadedIndices());
            }

            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                // Checked before every index, even ones that will be skipped as already uploaded,
                // so a lost connection aborts the loop at the next chunk.
                if (!isNetworkAvailable()) {
                    throw new IOException("network unavailable during chunk upload");
                }
                if (!uploadedIndices.contains(chunkIndex)) {
                    uploadBookChunk(api, bookKey, bookFile, totalChunks, chunkIndex);
                }
                if (progressCallback != null) {
                    // Progress also advances for chunks the server already had. With 4 chunks it
                    // reports 25, 50, 75 and 100, even when the upload resumes partway.
                    progressCallback.accept(((chunkIndex + 1) * 100d) / totalChunks);
                }
            }

            DataBean<BookUploadSessionBean> mergeResponse = api.uploadBookMerge(
                    bookKey,
                    bookFile.getName(),
                    fileHash
            ).blockingFirst();
            if (mergeResponse != null && mergeResponse.code == 0
                    && mergeResponse.getData() != null
                    && !TextUtils.isEmpty(mergeResponse.getData().getFilePath())) {
                if (progressCallback != null) {
                    progressCallback.accept(100d);
                }
                return new UploadedBookFile(mergeResponse.getData().getFilePath(), 1, 2, null);
            }
            if (mergeResponse != null) {
                Log.w("HomeFragment", "uploadBookMerge: " + mergeResponse.msg
                        + ", file=" + bookFile.getName());
            }
        } catch (Throwable throwable) {
            Log.e("HomeFragment", "uploadBookFileIfNeeded failed: " + bookFile.getAbsolutePath(), throwable);
            if (throwable instanceof IOException) {
                throw new UncheckedIOException((IOException) throwable);
            }
            if (throwable instanceof UncheckedIOException) {
                throw (UncheckedIOException) throwable;
            }
        }
        return null;
    }

    private void uploadBookChunk(Api api, String bookKey, File bookFile, int totalChunks, int chunkIndex) {
        long length = bookFile.length();
        // Ceiling division so that totalChunks pieces cover the whole file. For example, a length
        // of 10 with 3 chunks gives a size of 4, offsets 0, 4 and 8, and sizes 4, 4 and 2. With a
        // length of 2 and 3 chunks the size is clamped to 1, and chunk 2 gets size 0, so the check
        // below skips it.
        long maxChunkSize = Math.max(1L, (length + totalChunks - 1L) / totalChunks);
        long offset = maxChunkSize * (long) chunkIndex;
        long chunkSize = Math.min(maxChunkSize, length - offset);
        if (chunkSize <= 0) {
            return;
        }

        RangeFileRequestBody chunkBody = new RangeFileRequestBody(bookFile, offset, chunkSize);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                "file",
                normalizeChunkFileName(bookFile.getName(), chunkIndex),
                chunkBody
        );
        DataBean<BookUploadSessionBean> response = api.uploadBookChunk(
                createPlainTextRequestBody(bookKey),
                createPlainTextRequestBody(String.valueOf(chunkIndex)),
                createPlainTextRequestBody(String.valueOf(totalChunks)),
                filePart
        ).blockingFirst();
        // Any non-zero code stops the whole upload. The exception is caught in
        // uploadBookFileIfNeeded, which then returns null.
        if (response == null || response.code != 0) {
            throw new IllegalStateException("uploadBookChunk failed: "
                    + (response == null ? "empty response" : response.msg)
                    + ", chunk=" + chunkIndex);
        }
    }

    private RequestBody createPlainTextRequestBody(String value) {
        // A null value is sent as an empty text part rather than being omitted.
        return RequestBody.create(TEXT_PLAIN, value != null ? value : "");
    }

    /**
     * The chunk index is prefixed before encoding. Index 3 of "a b.epub" gives "3_a+b.epub". An
     * empty name falls back to "book.part".
     */
    private String normalizeChunkFileName(String originalFileName, int chunkIndex) {
        String safeName = TextUtils.isEmpty(originalFileName) ? "book.part" : originalFileName;
        String value = chunkIndex + "_" + safeName;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.replaceAll("[^\\x00-\\x7F]", "_");
        }
    }

    /**
     * Cover priority is the bookshelf resource cover, then the remote book cover, then the
     * uploaded local image. Only successful uploads are cached, so a failed upload is retried on
     * the next call.
     */
    private String resolveCoverPathForSync(@Nullable BookInfo bookInfo,
                                           @Nullable BookListItemBean remoteBook,
                                           @Nullable BookshelfItemBean remoteBookshelfItem) {
        if (bookInfo == null) {
            return null;
        }
        String coverPath = null;
        if (remoteBookshelfItem != null && remoteBookshelfItem.getRes() != null) {
            coverPath = remoteBookshelfItem.getRes().getCover_path();
        }
        if (TextUtils.isEmpty(coverPath) && remoteBook != null) {
            coverPath = remoteBook.getCover_path();
        }
        if (!TextUtils.isEmpty(coverPath)) {
            return coverPath;
        }

        String localCoverPath = bookInfo.getImagePath();
        if (TextUtils.isEmpty(localCoverPath)) {
            return null;
        }
        String cachedPath = coverUploadPathCache.get(localCoverPath);
        if (!TextUtils.isEmpty(cachedPath)) {
            return cachedPath;
        }

        cachedPath = uploadLocalCoverImage(localCoverPath);
        if (!TextUtils.isEmpty(cachedPath)) {
            coverUploadPathCache.put(localCoverPath, cachedPath);
        }
        return cachedPath;
    }

    @Nullable
    private String uploadLocalCoverImage(String localCoverPath) {
        if (TextUtils.isEmpty(localCoverPath)) {
            return null;
        }
        File coverFile = new File(localCoverPath);
        if (!coverFile.exists() || !coverFile.isFile()) {
            return null;
        }
        try {
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), coverFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData(
                    "file",
                    normalizeCoverUploadFileName(coverFile.getName()),
                    requestFile
            );
            DataBean<UploadImageBean> response = HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .uploadImage("cover", body)
                    .blockingFirst();
            // Prefers the path field over the url field. Either one is returned without a host or
            // leading slash.
            if (response != null && response.code == 0 && response.getData() != null) {
                UploadImageBean data = response.getData();
                if (!TextUtils.isEmpty(data.getPath())) {
                    return stripHost(data.getPath());
                }
                if (!TextUtils.isEmpty(data.getUrl())) {
                    return stripHost(data.getUrl());
                }
            } else if (response != null) {
                Log.w("HomeFragment", "uploadLocalCoverImage: " + response.msg
                        + ", file=" + coverFile.getName());
            }
        } catch (Throwable throwable) {
            Log.e("HomeFragment", "uploadLocalCoverImage failed: " + localCoverPath, throwable);
        }
        return null;
    }

    private String normalizeCoverUploadFileName(String originalFileName) {
        if (TextUtils.isEmpty(originalFileName)) {
            return "book_cover.png";
        }
        // Trims only the trailing underscore, so "cover.png_" is sent as "cover.png".
        if (originalFileName.endsWith(".png_")) {
            return originalFileName.substring(0, originalFileName.length() - 1);
        }
        return originalFileName;
    }

    private String stripHost(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            int schemeIndex = value.indexOf("://");
            if (schemeIndex < 0) {
                return value.startsWith("/") ? value.substring(1) : value;
            }
            int slashIndex = value.indexOf('/', schemeIndex + 3);
            if (slashIndex < 0) {
                return "";
            }
            return value.substring(slashIndex + 1);
        } catch (Throwable ignore) {
            return value;
        }
    }

    /**
     * An empty string is written as JSON null, so the two cannot be told apart downstream.
     */
    private void putNullable(JSONObject object, String key, @Nullable String value) throws JSONException {
        if (TextUtils.isEmpty(value)) {
            object.put(key, JSONObject.NULL);
        } else {
            object.put(key, value);
        }
    }

    private void applyUploadedBookFile(JSONObject bookObject,
                                       @Nullable UploadedBookFile uploadedBookFile) throws JSONException {
        // Leaves the existing fields untouched when no file was uploaded.
        if (bookObject == null || uploadedBookFile == null
                || TextUtils.isEmpty(uploadedBookFile.filePath)) {
            return;
        }
        bookObject.put("file_path", uploadedBookFile.filePath);
        bookObject.put("sync_policy", uploadedBookFile.syncPolicy);
        bookObject.put("sync_status", uploadedBookFile.syncStatus);
    }

    /**
     * Reasons to update the remote book are: a non-empty local title that differs from the remote
     * one, a cloud cover the remote book lacks, or an uploaded file when the remote book has no
     * file path or a different sync status. An empty local title never triggers an update.
     */
    private boolean shouldUpdateRemoteBook(@Nullable BookInfo bookInfo,
                                           @Nullable BookListItemBean remoteBook,
                                           @Nullable String cloudCoverPath,
                                           @Nullable UploadedBookFile uploadedBookFile) {
        if (bookInfo == null || remoteBook == null) {
            return false;
        }
        if (!TextUtils.isEmpty(bookInfo.getTitle())
                && !TextUtils.equals(bookInfo.getTitle(), remoteBook.getTitle())) {
            return true;
        }
        if (!TextUtils.isEmpty(cloudCoverPath)
                && TextUtils.isEmpty(remoteBook.getCover_path())) {
            return true;
        }
        return uploadedBookFile != null
                && !TextUtils.isEmpty(uploadedBookFile.filePath)
                && (TextUtils.isEmpty(remoteBook.getFile_path())
                || remoteBook.getSync_status() != uploadedBookFile.syncStatus);
    }

    private boolean shouldUpdateRemoteBookshelf(@Nullable BookInfo bookInfo,
                                                @Nullable BookshelfItemBean remoteBookshelfItem,
                                                @Nullable String cloudCoverPath) {
        if (bookInfo == null || remoteBookshelfItem == null) {
            return false;
        }
        BookshelfItemBean.ResBean remoteRes = remoteBookshelfItem.getRes();
        String remoteTitle = remoteRes != null ? remoteRes.getTitle() : null;
        String remoteCoverPath = remoteRes != null ? remoteRes.getCover_path() : null;
        // A missing remote resource counts as having no title and no cover, so any non-empty local
        // title or cloud cover triggers an update.
        return (!TextUtils.isEmpty(bookInfo.getTitle())
                && !TextUtils.equals(bookInfo.getTitle(), remoteTitle))
                || (!TextUtils.isEmpty(cloudCoverPath)
                && TextUtils.isEmpty(remoteCoverPath));
    }

    /**
     * Returns null when no user data is stored or the stored JSON cannot be parsed.
     */
    private LoginBean getCurrentLoginBean() {
        String userDataJson = SPUtils.getInstance().getString("userData", "");
        if (TextUtils.isEmpty(userDataJson)) {
            return null;
        }
        try {
            return new Gson().fromJson(userDataJson, LoginBean.class);
        } catch (JsonSyntaxException e) {
            Log.e("HomeFragment", "getCurrentLoginBean failed", e);
            return null;
        }
    }

    private String getSyncDeviceId() {
        String androidId = Settings.Secure.getString(
                requireContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // Falls back to a fixed id when ANDROID_ID is empty.
        return TextUtils.isEmpty(androidId) ? "android-debug-device" : androidId;
    }

    /**
     * Stored per user, and 0 when this user has never synced.
     */
    private long getBookSyncTime(String userId) {
        return SPUtils.getInstance().getLong("book_sync_time_" + userId, 0L);
    }

    private void saveBookSyncTime(String userId, long timestamp) {
        // An empty user or a non-positive timestamp is ignored, so a stored time is never reset to
        // 0 here.
        if (TextUtils.isEmpty(userId) || timestamp <= 0L) {
            return;
        }
        SPUtils.getInstance().putLong("book_sync_time_" + userId, timestamp);
    }

    private long getBookshelfSyncTime(String userId) {
        return SPUtils.getInstance().getLong("bookshelf_sync_time_" + userId, 0L);
    }

    private void saveBookshelfSyncTime(String userId, long timestamp) {
        if (TextUtils.isEmpty(userId) || timestamp <= 0L) {
            return;
        }
        SPUtils.getInstance().putLong("bookshelf_sync_time_" + userId, timestamp);
    }

    /**
     * Entries may be objects with snake_case, camelCase or res_key aliases, or bare strings. A
     * bare string becomes a bookKey with no bookshelf key. Stored text that cannot be parsed
     * yields an empty list.
     */
    private List<PendingDeleteEntry> getPendingDeletedBooks(String userId) {
        List<PendingDeleteEntry> pendingDeletes = new ArrayList<>();
        if (TextUtils.isEmpty(userId)) {
            return pendingDeletes;
        }
        String json = SPUtils.getInstance().getString(
                "pending_book_delete_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject object = (JSONObject) item;
                    addPendingDeleteEntry(
                            pendingDeletes,
                            firstNonEmpty(object.optString("book_key"), object.optString("bookKey"), object.optString("res_key")),
                            firstNonEmpty(object.optString("bookshelf_key"), object.optString("bookshelfKey"))
                    );
                } else {
                    addPendingDeleteEntry(pendingDeletes, array.optString(i), null);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getPendingDeletedBooks failed", e);
        }
        return pendingDeletes;
    }

    /**
     * Book keys and bookshelf keys are mixed in one set, so a lookup matches either kind.
     */
    private java.util.Set<String> getPendingDeletedBookKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        for (PendingDeleteEntry entry : getPendingDeletedBooks(userId)) {
            if (entry == null) {
                continue;
            }
            if (!TextUtils.isEmpty(entry.bookKey)) {
                bookKeys.add(entry.bookKey);
            }
            if (!TextUtils.isEmpty(entry.bookshelfKey)) {
                bookKeys.add(entry.bookshelfKey);
            }
        }
        return bookKeys;
    }

    private void enqueuePendingDeletedBook(String userId, String bookKey, @Nullable String bookshelfKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(bookKey)) {
            return;
        }
        List<PendingDeleteEntry> pendingDeletes = getPendingDeletedBooks(userId);
        addPendingDeleteEntry(pendingDeletes, bookKey, bookshelfKey);
        savePendingDeletedBooks(userId, pendingDeletes);
    }

    /**
     * Matches only on an entry's bookKey. A key that appears only as a bookshelfKey does not
     * remove its entry. Storage is rewritten only when something was removed.
     */
    private void removePendingDeletedBookKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        List<PendingDeleteEntry> pendingDeletes = getPendingDeletedBooks(userId);
        boolean changed = false;
        for (Iterator<PendingDeleteEntry> iterator = pendingDeletes.iterator(); iterator.hasNext(); ) {
            PendingDeleteEntry entry = iterator.next();
            if (entry != null && bookKeys.contains(entry.bookKey)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            savePendingDeletedBooks(userId, pendingDeletes);
        }
    }

    /**
     * Always writes the canonical "book_key"/"bookshelf_key" form, so aliased entries read above
     * are normalised on the next save. Entries without a bookKey are dropped, and a null list
     * stores "[]".
     */
    private void savePendingDeletedBooks(String userId, List<PendingDeleteEntry> pendingDeletes) {
        JSONArray array = new JSONArray();
        if (pendingDeletes != null) {
            for (PendingDeleteEntry entry : pendingDeletes) {
                if (entry == null || TextUtils.isEmpty(entry.bookKey)) {
                    continue;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("book_key", entry.bookKey);
                    if (!TextUtils.isEmpty(entry.bookshelfKey)) {
                        object.put("bookshelf_key", entry.bookshelfKey);
                    }
                    array.put(object);
                } catch (JSONException e) {
                    Log.e("HomeFragment", "savePendingDeletedBooks failed", e);
                }
            }
        }
        SPUtils.getInstance().putString(
                "pending_book_delete_" + userId,
                array.toString()
        );
    }

    /**
     * Deduplicates by bookKey. A later call may fill in a missing bookshelf key but never replaces
     * one that is already set.
     */
    private void addPendingDeleteEntry(List<PendingDeleteEntry> pendingDeletes,
                                       String bookKey,
                                       @Nullable String bookshelfKey) {
        if (pendingDeletes == null || TextUtils.isEmpty(bookKey)) {
            return;
        }
        for (int i = 0; i < pendingDeletes.size(); i++) {
            PendingDeleteEntry entry = pendingDeletes.get(i);
            if (entry != null && TextUtils.equals(bookKey, entry.bookKey)) {
                if (!TextUtils.isEmpty(bookshelfKey) && TextUtils.isEmpty(entry.bookshelfKey)) {
                    pendingDeletes.set(i, new PendingDeleteEntry(bookKey, bookshelfKey));
                }
                return;
            }
        }
        pendingDeletes.add(new PendingDeleteEntry(bookKey, bookshelfKey));
    }

    /**
     * Stored text that cannot be parsed yields an empty set, and empty strings are skipped.
     */
    private java.util.Set<String> getSuppressedBookshelfAddKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return bookKeys;
        }
        String json = SPUtils.getInstance().getString(
                "suppressed_bookshelf_add_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value)) {
                    bookKeys.add(value);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getSuppressedBookshelfAddKeys failed", e);
        }
        return bookKeys;
    }

    private void saveSuppressedBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (String bookKey : bookKeys) {
            if (!TextUtils.isEmpty(bookKey)) {
                array.put(bookKey);
            }
        }
        SPUtils.getInstance().putString(
                "suppressed_bookshelf_add_" + userId,
                array.toString()
        );
    }

    /**
     * Storage is rewritten only when the set actually grew.
     */
    private void suppressBookshelfAutoAdd(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> suppressedBookshelfAddKeys = getSuppressedBookshelfAddKeys(userId);
        if (suppressedBookshelfAddKeys.addAll(bookKeys)) {
            saveSuppressedBookshelfAddKeys(userId, suppressedBookshelfAddKeys);
        }
    }

    private void removeSuppressedBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> suppressedBookshelfAddKeys = getSuppressedBookshelfAddKeys(userId);
        // Storage is rewritten only when a key was actually removed.
        if (suppressedBookshelfAddKeys.removeAll(bookKeys)) {
            saveSuppressedBookshelfAddKeys(userId, suppressedBookshelfAddKeys);
        }
    }

    /**
     * Keys that are present again on the remote bookshelf are removed from both the suppressed and
     * the pending-add sets.
     */
    private void clearRecoveredBookshelfSuppressions(String userId, @Nullable List<BookshelfItemBean> remoteBookshelf) {
        if (TextUtils.isEmpty(userId) || remoteBookshelf == null || remoteBookshelf.isEmpty()) {
            return;
        }
        java.util.Set<String> recoveredKeys = new HashSet<>();
        for (BookshelfItemBean bookshelfItemBean : remoteBookshelf) {
            if (bookshelfItemBean == null || TextUtils.isEmpty(bookshelfItemBean.getRes_key())) {
                continue;
            }
            recoveredKeys.add(bookshelfItemBean.getRes_key());
        }
        removeSuppressedBookshelfAddKeys(userId, recoveredKeys);
        removePendingBookshelfAddKeys(userId, recoveredKeys);
    }

    private java.util.Set<String> getPendingBookshelfAddKeys(String userId) {
        java.util.Set<String> bookKeys = new HashSet<>();
        if (TextUtils.isEmpty(userId)) {
            return bookKeys;
        }
        String json = SPUtils.getInstance().getString(
                "pending_bookshelf_add_" + userId,
                "[]"
        );
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value)) {
                    bookKeys.add(value);
                }
            }
        } catch (JSONException e) {
            Log.e("HomeFragment", "getPendingBookshelfAddKeys failed", e);
        }
        return bookKeys;
    }

    private void savePendingBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (String bookKey : bookKeys) {
            if (!TextUtils.isEmpty(bookKey)) {
                array.put(bookKey);
            }
        }
        SPUtils.getInstance().putString(
                "pending_bookshelf_add_" + userId,
                array.toString()
        );
    }

    /**
     * Storage is rewritten only when a new key was added.
     */
    private void rememberPendingBookshelfAddKeys(String userId, java.util.Set<String> bookKeys) {
        if (TextUtils.isEmpty(userId) || bookKeys == null || bookKeys.isEmpty()) {
            return;
        }
        java.util.Set<String> pendingBookshelfRestoreKeys = getPendingBookshelfAddKeys(userId);
        if (pendingBookshelfRestoreKeys.addAll(bookKeys)) {
            savePendingBookshelfAddKeys(userId, pendingBookshelfRestoreKeys);
        }
    }

    private static class PendingDeleteEntry {
        final String bookKey;
        final String bookshelfKey;

        PendingDeleteEntry(String bookKey, @Nullable String bookshelfKey) {
            this.bookKey = bookKey;
            this.bookshelfKey = bookshelfKey;
        }
    }

}
