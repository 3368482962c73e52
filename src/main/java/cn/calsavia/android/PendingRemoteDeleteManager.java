/*
 * Queues server-side delete requests in shared preferences so they can be replayed later. The
 * enqueue methods turn a book key, a note id or a list of keys into a JSON record stored under a
 * per-user key. flushAll needs a stored user id; it walks that user's records and passes each one
 * to sendPending. sendPending parses the record, builds the matching call in buildRequest and
 * removes the record once the server answers with code 0. A shared in-flight set stops one record
 * from being sent twice at the same time.
 */
package cn.calsavia.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除类请求的离线补偿：持久化待删除请求，并在登录/恢复网络后重试。
 */
public final class PendingRemoteDeleteManager {

    private static final String TAG = "PendingRemoteDelete";
    /**
     * Record keys are PREFIX plus the user id, an underscore and the hex hash of type and payload.
     * flushAll selects one user's records by this prefix, and enqueuing the same request again
     * overwrites the earlier record instead of adding a second one.
     */
    private static final String PREFIX = "pending_remote_delete_";
    private static final String TYPE_BOOK = "book";
    private static final String TYPE_BOOKSHELF = "bookshelf";
    private static final String TYPE_ARTICLE = "article";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_USER_READ = "user_read";

    /**
     * Holds the preference keys whose request is being sent right now. Access is synchronized on
     * the set because finish also runs from the observer on an io thread.
     */
    private static final Set<String> IN_FLIGHT_KEYS = new HashSet<>();

    private PendingRemoteDeleteManager() {
    }

    public static void enqueueBook(String remoteBookKey) {
        enqueue(TYPE_BOOK, remoteBookKey);
    }

    /**
     * The whole list is stored as one record. A null list, or one whose keys are all empty,
     * becomes the empty string, and enqueue then stores nothing.
     */
    public static void enqueueBookshelfItems(List<String> remoteBookKeys) {
        enqueue(TYPE_BOOKSHELF, toJsonArray(remoteBookKeys));
    }

    /**
     * Ids of zero or below are ignored, so only a positive id is queued, as its decimal string.
     */
    public static void enqueueArticle(int noteId) {
        if (noteId <= 0) {
            return;
        }
        enqueue(TYPE_ARTICLE, String.valueOf(noteId));
    }

    public static void enqueueAudio(int noteId) {
        if (noteId <= 0) {
            return;
        }
        enqueue(TYPE_AUDIO, String.valueOf(noteId));
    }

    public static void enqueueUserReads(List<String> remoteBookKeys) {
        enqueue(TYPE_USER_READ, toJsonArray(remoteBookKeys));
    }

    /**
     * Returns without doing anything when there is no context or no user id, so records stored
     * under another account wait until that user is active again.
     */
    public static void flushAll(Context context) {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        String prefix = PREFIX + userId + "_";
        Map<String, ?> all = SPUtils.getInstance().getAll();
        // Iterates over a copy of the keys because sendPending may remove preference entries while
        // this loop runs.
        for (String key : new ArrayList<>(all.keySet())) {
            if (TextUtils.isEmpty(key) || !key.startsWith(prefix)) {
                continue;
            }
            String rawPayload = SPUtils.getInstance().getString(key, "");
            if (TextUtils.isEmpty(rawPayload)) {
                continue;
            }
            sendPending(key, rawPayload);
        }
    }

    /**
     * Stores type, payload, user id and creation time in seconds, and skips the write when no user
     * is logged in. For example, type book with payload abc for user 42 is stored under
     * pending_remote_delete_42_ followed by the hex hash code of "book\nabc".
     */
    private static void enqueue(String type, String payload) {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(type) || TextUtils.isEmpty(payload)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("payload", payload);
            json.put("user_id", userId);
            json.put("create_time", System.currentTimeMillis() / 1000);
            String preferenceKey = PREFIX + userId + "_"
                    + Integer.toHexString((type + "\n" + payload).hashCode());
            SPUtils.getInstance().putString(preferenceKey, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "enqueue failed", e);
        }
    }

    /**
     * Keeps the non-empty keys in order: a, empty, b gives the array [a, b]. A list with no usable
     * key returns the empty string rather than "[]", so nothing gets queued.
     */
    private static String toJsonArray(List<String> remoteBookKeys) {
        JSONArray array = new JSONArray();
        if (remoteBookKeys != null) {
            for (String remoteBookKey : remoteBookKeys) {
                if (!TextUtils.isEmpty(remoteBookKey)) {
                    array.put(remoteBookKey);
                }
            }
        }
        return array.length() == 0 ? "" : array.toString();
    }

    /**
     * Every path that ends an attempt calls finish: a parse failure, an unknown type, an error or
     * completion. This releases the key so a later flush can try it again.
     */
    private static void sendPending(String preferenceKey, String rawPayload) {
        synchronized (IN_FLIGHT_KEYS) {
            // Set.add returns false when another call has already claimed this key, so a flush
            // that starts while a request is pending skips the record.
            if (!IN_FLIGHT_KEYS.add(preferenceKey)) {
                return;
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(rawPayload);
        } catch (JSONException ignored) {
            // Text that is not valid JSON can never be sent, so the record is deleted rather than
            // retried on every flush.
            SPUtils.getInstance().remove(preferenceKey);
            finish(preferenceKey);
            return;
        }
        String type = json.optString("type");
        String payload = json.optString("payload");
        Observable<DataBean<Object>> observable = buildRequest(type, payload);
        // A null request means an unknown type or an empty key list; such records are deleted the
        // same way.
        if (observable == null) {
            SPUtils.getInstance().remove(preferenceKey);
            finish(preferenceKey);
            return;
        }
        observable.subscribeOn(Schedulers.io())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> dataBean) {
                        // Only code 0 counts as success; any other response keeps the record for
                        // the next flush.
                        if (dataBean != null && dataBean.code == 0) {
                            String latest = SPUtils.getInstance().getString(preferenceKey, "");
                            // The record is removed only if it still equals the text that was
                            // sent. If the same request was enqueued again in the meantime, its
                            // new creation time makes the stored text differ, so the newer record
                            // survives.
                            if (TextUtils.equals(rawPayload, latest)) {
                                SPUtils.getInstance().remove(preferenceKey);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.w(TAG, "pending delete retry failed: " + preferenceKey, e);
                        finish(preferenceKey);
                    }

                    @Override
                    public void onComplete() {
                        finish(preferenceKey);
                    }
                });
    }

    /**
     * Builds the Api call for a stored record from the NETWORK Retrofit instance. It returns null
     * when the record cannot become a request.
     */
    private static Observable<DataBean<Object>> buildRequest(String type, String payload) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        if (TYPE_BOOK.equals(type)) {
            return api.deleteBookFromBookshelf(payload);
        }
        if (TYPE_ARTICLE.equals(type)) {
            // A non-numeric or negative payload is clamped to 0 and is still sent as note id 0.
            return api.deleteArticleFromBookshelf(parsePositiveInt(payload));
        }
        if (TYPE_AUDIO.equals(type)) {
            return api.deleteAudioFromBookshelf(parsePositiveInt(payload));
        }
        if (TYPE_BOOKSHELF.equals(type)) {
            List<String> keys = parseArray(payload);
            // Keys are deduplicated first, so one key, or one key repeated, goes to the
            // single-item call. Longer lists send the original JSON payload string to the batch
            // call.
            if (keys.size() == 1) {
                return api.deleteBookshelfItem(keys.get(0));
            }
            return keys.isEmpty() ? null : api.deleteBookshelfItems(payload);
        }
        if (TYPE_USER_READ.equals(type)) {
            List<String> keys = parseArray(payload);
            if (keys.size() == 1) {
                return api.deleteUserRead(keys.get(0));
            }
            return keys.isEmpty() ? null : api.deleteUserReads(payload);
        }
        return null;
    }

    private static int parsePositiveInt(String payload) {
        try {
            return Math.max(0, Integer.parseInt(payload));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the distinct, non-empty strings in array order. Malformed JSON gives an empty list,
     * which buildRequest treats as nothing to send.
     */
    private static List<String> parseArray(String payload) {
        List<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(payload);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value) && !values.contains(value)) {
                    values.add(value);
                }
            }
        } catch (JSONException ignored) {
        }
        return values;
    }

    private static void finish(String preferenceKey) {
        synchronized (IN_FLIGHT_KEYS) {
            IN_FLIGHT_KEYS.remove(preferenceKey);
        }
    }
}
