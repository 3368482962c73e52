package cn.calsavia.android.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import androidx.fragment.app.Fragment;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.GuestReadingSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookSyncDataBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.BookshelfSyncDataBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private Activity activity;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();

    /** 云端同步是否进行中 */
    private volatile boolean cloudSyncInProgress = false;
    int i = 0;

    /**
     * Per-round sync state. The change strings default to an empty add/update/delete set, the same
     * shape buildLocalChangesJson produces.
     */
    private static class SyncPayload {
        String bookLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        String bookshelfLocalChanges = "{\"add\":[],\"update\":[],\"delete\":[]}";
        Set<String> sentDeletedBookKeys = new HashSet<>();
        Set<String> bookClaimKeys = new HashSet<>();
        /** 参与云端书籍同步的本地书籍 ID */
        Set<Integer> requestedLocalKeys = new HashSet<>();
        /** 待同步书籍 ID */
        Set<Integer> pendingSyncBookIds = new HashSet<>();
        List<AddBookToBookshelfRequest> addBookToBookshelfRequests = new ArrayList<>();
        boolean hasBookLocalChanges;
        boolean hasBookshelfSyncChanges;
        boolean pullOnly;
        boolean hasBookshelfLocalChanges;
        boolean localDataChanged;
    }

    /**
     * Flags start false and syncDataBean null until executeBookshelfSync sets them.
     */
    private static class BookshelfSyncExecutionResult {
        boolean bookshelfSyncSucceeded;
        boolean addToBookshelfSucceeded;
        boolean needRefresh;
        BookshelfSyncDataBean syncDataBean;
    }

    /** 执行加架请求与书架同步，并在主线程完成收尾 */
    private void executeBookshelfSync(
            String currentUserId,
            SyncPayload syncPayload,
            boolean needRefresh,
            boolean bookSyncSucceeded
    ) {
        // Network calls here use blockingFirst, so they run on a plain background thread. Only the
        // final bookkeeping is posted back to the UI thread.
        new Thread(() -> {
            BookshelfSyncExecutionResult result = new BookshelfSyncExecutionResult();
            // Defaults: bookshelf sync counts as succeeded when there are no shelf changes to
            // send, and the add step counts as succeeded when there are no add requests.
            result.needRefresh = needRefresh || syncPayload.hasBookshelfLocalChanges;
            result.bookshelfSyncSucceeded = !syncPayload.hasBookshelfSyncChanges;
            result.addToBookshelfSucceeded = syncPayload.addBookToBookshelfRequests == null
                    || syncPayload.addBookToBookshelfRequests.isEmpty();
            try {
                if (syncPayload.addBookToBookshelfRequests != null
                        && !syncPayload.addBookToBookshelfRequests.isEmpty()) {
                    result.addToBookshelfSucceeded = executeAddBookToBookshelfRequests(
                            currentUserId,
                            syncPayload.addBookToBookshelfRequests
                    );
                    if (result.addToBookshelfSucceeded) {
                        result.needRefresh = true;
                    }
                }
                // This runs after the add requests, so any books just added can already appear in
                // the shelf list it reads.
                if (!syncPayload.requestedLocalKeys.isEmpty()) {
                    reconcileLocalBookKeysAfterBookshelfAdd(currentUserId, syncPayload.requestedLocalKeys);
                }
                // 有书架变更或仅拉取时请求书架同步
                if (syncPayload.hasBookshelfSyncChanges || syncPayload.pullOnly) {
                    Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                            .getRetrofit()
                            .create(Api.class);
                    DataBean<JsonElement> bookshelfSyncResult = api.syncBookshelf(
                            getSyncDeviceId(),
                            getBookshelfSyncTime(currentUserId),
                            syncPayload.bookshelfLocalChanges
                    ).blockingFirst();
                    if (bookshelfSyncResult != null) {
                        if (bookshelfSyncResult.code == 0) {
                            result.bookshelfSyncSucceeded = true;
                            result.syncDataBean = parseBookshelfSyncData(bookshelfSyncResult.getData());
                            if (result.syncDataBean != null && hasServerBookshelfChanges(result.syncDataBean)) {
                                result.needRefresh = true;
                            }
                        } else {
                            Log.w("HomeFragment", "executeBookshelfSync: " + bookshelfSyncResult.msg);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("HomeFragment", "executeBookshelfSync failed", e);
            }
            // If the fragment is detached, only the in-progress flag is cleared. No state is
            // updated and no follow-up sync runs.
            Activity currentActivity = getActivity();
            if (currentActivity == null) {
                cloudSyncInProgress = false;
                return;
            }
            currentActivity.runOnUiThread(() -> {
                if (!isAdded()) {
                    cloudSyncInProgress = false;
                    return;
                }
                // The round counts as successful only if the book sync, the bookshelf sync and the
                // add-to-shelf step all succeeded. Only then are the sent delete keys cleared and
                // the requested books marked synced.
                boolean overallSucceeded = bookSyncSucceeded
                        && result.bookshelfSyncSucceeded
                        && result.addToBookshelfSucceeded;
                if (overallSucceeded) {
                    removePendingDeletedBookKeys(currentUserId, syncPayload.sentDeletedBookKeys);
                    BookshelfSyncState.removePendingSyncIds(currentUserId, syncPayload.requestedLocalKeys);
                    markBooksSynced(currentUserId, syncPayload.requestedLocalKeys);
                } else {
                    // The pending sync IDs sent this round are removed on failure too, so a failed
                    // round does not leave them queued here.
                    BookshelfSyncState.removePendingSyncIds(currentUserId, syncPayload.requestedLocalKeys);
                }
                if (result.syncDataBean != null) {
                    // The sync time is saved whenever the server returned parsable data, even when
                    // the overall round failed.
                    saveBookshelfSyncTime(currentUserId, result.syncDataBean.getSync_time());
                }
                finishCloudSync(syncPayload, result.needRefresh, overallSucceeded);
            });
        }).start();
    }

    /**
     * 按 file_hash 将本地书籍的远端 book_key 对齐到书架中的 res_key。
     */
    private void reconcileLocalBookKeysAfterBookshelfAdd(String currentUserId, Set<Integer> localBookIds) {
        if (TextUtils.isEmpty(currentUserId) || localBookIds == null || localBookIds.isEmpty()) {
            return;
        }
        try {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class);
            DataBean<List<BookshelfItemBean>> bookshelfResult = api.getBookshelfList().blockingFirst();
            if (bookshelfResult == null || bookshelfResult.code != 0 || bookshelfResult.getData() == null) {
                return;
            }
            Set<String> shelfResKeys = new HashSet<>();
            for (BookshelfItemBean item : bookshelfResult.getData()) {
                if (item != null && !TextUtils.isEmpty(item.getRes_key())) {
                    shelfResKeys.add(item.getRes_key());
                }
            }
            if (shelfResKeys.isEmpty()) {
                return;
            }
            DataBean<List<BookListItemBean>> remoteBooksResult = api.getBookList().blockingFirst();
            if (remoteBooksResult == null || remoteBooksResult.code != 0 || remoteBooksResult.getData() == null) {
                return;
            }
            Map<String, String> hashToShelfKey = new HashMap<>();
            for (BookListItemBean remote : remoteBooksResult.getData()) {
                if (remote == null || TextUtils.isEmpty(remote.getBook_key())
                        || TextUtils.isEmpty(remote.getFile_hash())) {
                    continue;
                }
                // Only remote books that are on the shelf are mapped. When several share a file
                // hash, the first one in the list wins.
                if (shelfResKeys.contains(remote.getBook_key()) && !hashToShelfKey.containsKey(remote.getFile_hash())) {
                    hashToShelfKey.put(remote.getFile_hash(), remote.getBook_key());
                }
            }
            boolean changed = false;
            for (Integer localBookId : localBookIds) {
                // Null and non-positive IDs are skipped. The ID is looked up as its decimal
                // string, e.g. 15 -> "15".
                if (localBookId == null || localBookId <= 0) {
                    continue;
                }
                BookInfo localBookInfo = appDatabase.bookInfoDao()
                        .getBookInfoByKey(String.valueOf(localBookId));
                if (localBookInfo == null || TextUtils.isEmpty(localBookInfo.getRemoteFileHash())) {
                    continue;
                }
                String shelfKey = hashToShelfKey.get(localBookInfo.getRemoteFileHash());
                // Skip when no shelf book has this hash, or when the local key already matches.
                if (TextUtils.isEmpty(shelfKey) || TextUtils.equals(shelfKey, localBookInfo.getRemoteBookKey())) {
                    continue;
                }
                Log.i("HomeFragment", "reconcile book key: local " + localBookInfo.getRemoteBookKey()
                        + " -> shelf " + shelfKey + ", book=" + localBookInfo.getTitle());
                localBookInfo.setRemoteBookKey(shelfKey);
                appDatabase.bookInfoDao().update(localBookInfo);
                // Notes are re-claimed after the key changes so they follow the new remote book
                // key.
                BookNoteSyncManager.reclaimLocalBookNotesForUser(localBookId, currentUserId);
                changed = true;
            }
            // The local list is refreshed only when at least one key was rewritten.
            if (changed) {
                refreshLocalAndDisplay();
            }
        } catch (Throwable e) {
            Log.e("HomeFragment", "reconcileLocalBookKeysAfterBookshelfAdd failed", e);
        }
    }

    /** 将加架请求去重后加入同步队列 */
    private void enqueueAddBookToBookshelf(
            SyncPayload syncPayload,
            String bookKey,
            String fileHash,
            String fileName,
            long fileSize
    ) {
        // Requests missing a key, hash or name, or with size <= 0, are dropped silently.
        if (syncPayload == null
                || TextUtils.isEmpty(bookKey)
                || TextUtils.isEmpty(fileHash)
                || TextUtils.isEmpty(fileName)
                || fileSize <= 0) {
            return;
        }
        // Duplicates are detected by joining all four fields, e.g. "k1#abc#a.epub#1024". A request
        // differing in any field is kept.
        String requestKey = bookKey + "#" + fileHash + "#" + fileName + "#" + fileSize;
        for (AddBookToBookshelfRequest request : syncPayload.addBookToBookshelfRequests) {
            if (request != null
                    && TextUtils.equals(request.bookKey + "#" + request.fileHash + "#" + request.fileName + "#" + request.fileSize, requestKey)) {
                return;
            }
        }
        syncPayload.addBookToBookshelfRequests.add(
                new AddBookToBookshelfRequest(bookKey, fileHash, fileName, fileSize)
        );
        // Setting this makes executeBookshelfSync request a refresh even if the add later fails.
        syncPayload.hasBookshelfLocalChanges = true;
    }

    /** 执行加架请求，任一成功时返回 true */
    private boolean executeAddBookToBookshelfRequests(
            String currentUserId,
            List<AddBookToBookshelfRequest> requests
    ) {
        if (requests == null || requests.isEmpty()) {
            return false;
        }
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class);
        boolean succeeded = false;
        Set<String> addedBookKeys = new HashSet<>();
        // Each request is tried independently, so one failure or exception does not stop the rest.
        // The method returns true if any request succeeded, even when others failed.
        for (AddBookToBookshelfRequest request : requests) {
            if (request == null
                    || TextUtils.isEmpty(request.fileHash)
                    || TextUtils.isEmpty(request.fileName)
                    || request.fileSize <= 0) {
                continue;
            }
            try {
                DataBean<?> addToShelfResult = api.addBookToBookshelf(
                        request.fileHash,
                        request.fileName,
                        request.fileSize
                ).blockingFirst();
                if (addToShelfResult != null && addToShelfResult.code == 0) {
                    succeeded = true;
                    // Only successful requests that carry a book key are remembered as pending
                    // shelf adds.
                    if (!TextUtils.isEmpty(request.bookKey)) {
                        addedBookKeys.add(request.bookKey);
                    }
                } else if (addToShelfResult != null) {
                    Log.w("HomeFragment", "addBookToBookshelf: "
                            + addToShelfResult.msg + ", file=" + request.fileName);
                }
            } catch (Throwable e) {
                Log.e("HomeFragment", "addBookToBookshelf failed: " + request.fileName, e);
            }
        }
        if (!addedBookKeys.isEmpty()) {
            rememberPendingBookshelfAddKeys(currentUserId, addedBookKeys);
        }
        return succeeded;
    }

    /** 同步完成后刷新本地列表、采纳游客笔记并处理云端收尾 */
    private void finishCloudSync(SyncPayload syncPayload, boolean needRefresh, boolean bookSyncSucceeded) {
        // The flag is cleared before the follow-up work, so maybeStartCloudSync below can begin a
        // new round.
        cloudSyncInProgress = false;
        if (isAdded()) {
            if (syncPayload.localDataChanged) {
                refreshLocalAndDisplay();
            }
            GuestReadingSyncManager.adoptAndSync(requireContext().getApplicationContext());
            // An empty string is passed when no user ID is stored.
            BookNoteSyncManager.adoptGuestNotesForUser(SPUtils.getInstance().getString("userid", ""));
            BookNoteSyncManager.retryPendingSync();
            syncPendingReadReportsFromBookshelf();
            // A refresh takes priority. Another sync round starts only when no refresh is needed
            // and pending books remain.
            if (needRefresh && bookSyncSucceeded) {
                requestRemoteBookshelf();
                requestRemoteBookList();
            } else if (bookSyncSucceeded && hasPendingLocalCloudSync()) {
                // 本轮成功但仍有待同步书籍，继续同步
                maybeStartCloudSync();
            }
        }
    }

    /** 解析书籍同步接口返回值 */
    private BookSyncDataBean parseBookSyncData(JsonElement rawData) {
        return parseSyncData(rawData, BookSyncDataBean.class);
    }

    /** 解析书架同步接口返回值 */
    private BookshelfSyncDataBean parseBookshelfSyncData(JsonElement rawData) {
        return parseSyncData(rawData, BookshelfSyncDataBean.class);
    }

    /**
     * @description 同步成功后解析业务数据
     * @param rawData 接口返回 data
     * @param clazz 目标类型
     */
    private <T> T parseSyncData(JsonElement rawData, Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            // Null or JSON null yields an empty instance, not null. newInstance needs an
            // accessible no-arg constructor; otherwise the catch returns null.
            if (rawData == null || rawData.isJsonNull()) {
                return clazz.newInstance();
            }
            if (rawData.isJsonObject()) {
                return gson.fromJson(rawData, clazz);
            }
            // For an array, only the first element is used. An empty array, or a first element
            // that is not an object, yields an empty instance.
            if (rawData.isJsonArray()) {
                if (rawData.getAsJsonArray().size() <= 0) {
                    return clazz.newInstance();
                }
                JsonElement firstElement = rawData.getAsJsonArray().get(0);
                if (firstElement != null && firstElement.isJsonObject()) {
                    return gson.fromJson(firstElement, clazz);
                }
                return clazz.newInstance();
            }
            // A primitive value yields null, so callers skip saving the sync time.
            Log.w("HomeFragment", "parseSyncData: unexpected data shape for "
                    + clazz.getSimpleName() + ", data=" + rawData);
            return null;
        } catch (Exception e) {
            Log.e("HomeFragment", "parseSyncData failed: "
                    + clazz.getSimpleName() + ", data=" + rawData, e);
            return null;
        }
    }

    /** 是否存在仍未成功同步的本地书籍 */
    private boolean hasPendingLocalCloudSync() {
        // Without a logged-in user there is never anything pending.
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return false;
        }
        return !BookshelfSyncState.getPendingSyncIds(currentUserId).isEmpty();
    }

    /**
     * 构造包含 add/update/delete 的本地变更 JSON
     */
    private String buildLocalChangesJson(JSONArray addArray, JSONArray updateArray, JSONArray deleteArray) {
        JSONObject localChanges = new JSONObject();
        try {
            // Null arrays become empty ones, so the output always has all three keys, e.g.
            // {"add":[],"update":[],"delete":[]}.
            localChanges.put("add", addArray == null ? new JSONArray() : addArray);
            localChanges.put("update", updateArray == null ? new JSONArray() : updateArray);
            localChanges.put("delete", deleteArray == null ? new JSONArray() : deleteArray);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildLocalChangesJson failed", e);
        }
        return localChanges.toString();
    }

    /** 构造新增书籍同步字段 */
    private JSONObject buildBookAddJson(
            String localResKey,
            String latestFileHash,
            BookInfo bookInfo,
            File localBookFile,
            long updateTime,
            String coverPath,
            UploadedBookFile uploadedBookFile
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", localResKey);
            putNullable(jsonObject, "file_hash", latestFileHash);
            jsonObject.put("file_name", localBookFile.getName());
            putNullable(jsonObject, "title", bookInfo.getTitle());
            putNullable(jsonObject, "cover_path", coverPath);
            // A missing file is reported with size 0.
            jsonObject.put("file_size", localBookFile.exists() ? localBookFile.length() : 0L);
            applyUploadedBookFile(jsonObject, uploadedBookFile);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookAddJson failed", e);
        }
        return jsonObject;
    }

    /** 构造更新书籍同步字段 */
    private JSONObject buildBookUpdateJson(
            String updateBookKey,
            String updateFileHash,
            BookInfo bookInfo,
            String coverPath,
            File candidateFile,
            UploadedBookFile uploadedBookFile
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", updateBookKey);
            putNullable(jsonObject, "file_hash", updateFileHash);
            putNullable(jsonObject, "file_name", candidateFile == null ? null : candidateFile.getName());
            putNullable(jsonObject, "title", bookInfo.getTitle());
            putNullable(jsonObject, "cover_path", coverPath);
            // Size is 0 when there is no candidate file or it no longer exists.
            jsonObject.put("file_size", candidateFile != null && candidateFile.exists() ? candidateFile.length() : 0L);
            applyUploadedBookFile(jsonObject, uploadedBookFile);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookUpdateJson failed", e);
        }
        return jsonObject;
    }

    /** 构造删除书籍同步字段 */
    private JSONObject buildBookDeleteJson(String deleteBookKey, long updateTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_key", deleteBookKey);
            jsonObject.put("delete_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookDeleteJson failed", e);
        }
        return jsonObject;
    }

    /** 构造新增书架动态同步字段 */
    private JSONObject buildBookshelfAddJson(
            String bookKey,
            BookInfo bookInfo,
            String currentUserId,
            LoginBean userInfo,
            long updateTime,
            String coverPath
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The key is derived from user and book, so adding the same book for the same user
            // always produces the same bookshelf_key.
            jsonObject.put("bookshelf_key", buildStableBookshelfKey(currentUserId, bookKey));
            jsonObject.put("res_type", 1);
            jsonObject.put("res_key", bookKey);
            JSONObject resObject = new JSONObject();
            resObject.put("cover_path", TextUtils.isEmpty(coverPath) ? "" : coverPath);
            String title = TextUtils.isEmpty(bookInfo.getTitle()) ? "" : bookInfo.getTitle();
            resObject.put("title", title);
            // New shelf entries always start at progress 0.
            resObject.put("progress", 0);
            // The user field comes from buildBookshelfUserJson, with id, nickname and head_pic.
            resObject.put("user", buildBookshelfUserJson(currentUserId, userInfo));
            jsonObject.put("res", resObject);
            jsonObject.put("update_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfAddJson failed", e);
        }
        return jsonObject;
    }

    /** 构造更新书架动态同步字段 */
    private JSONObject buildBookshelfUpdateJson(
            String bookshelfKey,
            String bookKey,
            BookInfo bookInfo,
            long updateTime,
            String coverPath
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty bookshelf key is omitted rather than sent as an empty string. The same
            // applies to cover_path below.
            if (!TextUtils.isEmpty(bookshelfKey)) {
                jsonObject.put("bookshelf_key", bookshelfKey);
            }
            jsonObject.put("res_type", 1);
            jsonObject.put("res_key", bookKey);
            JSONObject resObject = new JSONObject();
            String title = TextUtils.isEmpty(bookInfo.getTitle()) ? "" : bookInfo.getTitle();
            resObject.put("title", title);
            if (!TextUtils.isEmpty(coverPath)) {
                resObject.put("cover_path", coverPath);
            }
            jsonObject.put("res", resObject);
            jsonObject.put("update_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfUpdateJson failed", e);
        }
        return jsonObject;
    }

    /**
     * @description 以用户 ID 与 bookKey 的 MD5 作为稳定的书架 key
     */
    private String buildStableBookshelfKey(String currentUserId, String bookKey) {
        // Without a book key there is nothing stable to hash, so the result comes from
        // generateRemoteBookKey instead.
        if (TextUtils.isEmpty(bookKey)) {
            return generateRemoteBookKey();
        }
        // Guests hash under the "guest" prefix. For example, user "42" and book "abc" hash
        // "42:abc".
        String baseKey = (TextUtils.isEmpty(currentUserId) ? "guest" : currentUserId) + ":" + bookKey;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(baseKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hashBytes.length * 2);
            for (byte value : hashBytes) {
                // %02x on a byte prints its unsigned value as two hex digits, so the 16-byte
                // digest becomes 32 lowercase hex characters.
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("HomeFragment", "buildStableBookshelfKey failed", e);
            return generateRemoteBookKey();
        }
    }

    /** 构造删除书架动态同步字段 */
    private JSONObject buildBookshelfDeleteJson(String bookshelfKey, long updateTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookshelf_key", bookshelfKey);
            jsonObject.put("delete_time", updateTime);
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfDeleteJson failed", e);
        }
        return jsonObject;
    }

    /** 构造同步接口 user 字段，字段名使用 id/nickname/head_pic */
    private JSONObject buildBookshelfUserJson(String currentUserId, LoginBean userInfo) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", parseIntSafely(currentUserId));
            // The stored username is used when the login info has no nickname; it is "" if that is
            // missing too.
            String nickname = userInfo != null && !TextUtils.isEmpty(userInfo.getNickname())
                    ? userInfo.getNickname()
                    : SPUtils.getInstance().getString("username", "");
            userJson.put("nickname", nickname);
            putNullable(userJson, "head_pic", userInfo == null ? null : userInfo.getHeadPic());
        } catch (JSONException e) {
            Log.e("HomeFragment", "buildBookshelfUserJson failed", e);
        }
        return userJson;
    }

    /** 书籍文件的上传结果 */
    private static class UploadedBookFile {
        final String remoteBookKey;
        final String filePath;
        final int syncPolicy;
        final int syncStatus;

        /**
         * The parameter order differs from the field order: remoteBookKey is the last argument.
         */
        UploadedBookFile(String filePath, int syncPolicy, int syncStatus, String remoteBookKey) {
            this.remoteBookKey = remoteBookKey;
            this.filePath = filePath;
            this.syncPolicy = syncPolicy;
            this.syncStatus = syncStatus;
        }
    }

    /** 待执行的加架请求 */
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

}
