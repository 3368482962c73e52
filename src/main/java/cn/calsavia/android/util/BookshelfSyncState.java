/*
 * Keeps small bookshelf-sync state in SPUtils key-value storage: a per-scope auto-sync boolean,
 * plus per-user sets of pending integer IDs and remote download string keys. Both sets are stored
 * as JSON array strings. Reads parse them into a fresh HashSet, and add/remove calls change that
 * set and write the whole array back. The no-argument auto-sync methods resolve the scope through
 * BookScope.currentScope() and delegate to the scope overloads.
 */
package cn.calsavia.android.util;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * 云端书架相关的轻量状态存储（基于 SPUtils）。
 *
 * <p>存这三样东西：
 * <ul>
 *   <li>自动同步总开关（按 scope 分别保存）；</li>
 *   <li>待同步 ID 集合（按 userId 分别保存）；</li>
 *   <li>远程下载 key 集合（按 userId 分别保存）。</li>
 * </ul>
 */
public final class BookshelfSyncState {
    /**
     * Joined with "_" and the normalized scope, so each scope gets its own switch key.
     */
    private static final String SP_KEY_AUTO_SYNC_ENABLED = "bookshelf_auto_sync_enabled";
    /**
     * Suffixed with the userId to give each user one pending-ID entry.
     */
    private static final String SP_KEY_PENDING_PREFIX = "bookshelf_sync_pending_ids_";
    private static final String SP_KEY_REMOTE_DOWNLOAD_PREFIX = "remote_download_keys_";

    private BookshelfSyncState() {
    }

    public static boolean isAutoSyncEnabled() {
        return isAutoSyncEnabled(BookScope.currentScope());
    }

    public static void setAutoSyncEnabled(boolean enabled) {
        setAutoSyncEnabled(BookScope.currentScope(), enabled);
    }

    public static boolean isAutoSyncEnabled(String scope) {
        // Returns false when nothing has been stored for this scope yet.
        return SPUtils.getInstance().getBoolean(SP_KEY_AUTO_SYNC_ENABLED + "_" + BookScope.normalize(scope), false);
    }

    public static void setAutoSyncEnabled(String scope, boolean enabled) {
        SPUtils.getInstance().putBoolean(SP_KEY_AUTO_SYNC_ENABLED + "_" + BookScope.normalize(scope), enabled);
    }

    /**
     * 获取待同步的 ID 集合（每次读取返回新集合，调用方可以直接修改）。
     */
    public static Set<Integer> getPendingSyncIds(String userId) {
        return readIdSet(SP_KEY_PENDING_PREFIX + userId);
    }

    /**
     * Read-modify-write: with stored [3,5] and ids [5,7], the set becomes {3,5,7} and is written
     * back. Add and remove share the class lock, so they can't interleave and lose each other's
     * changes. An empty userId or empty ids is a no-op.
     */
    public static synchronized void addPendingSyncIds(String userId, Collection<Integer> ids) {
        if (TextUtils.isEmpty(userId) || ids == null || ids.isEmpty()) return;
        Set<Integer> current = getPendingSyncIds(userId);
        current.addAll(ids);
        writeIdSet(SP_KEY_PENDING_PREFIX + userId, current);
    }

    public static synchronized void removePendingSyncIds(String userId, Collection<Integer> ids) {
        if (TextUtils.isEmpty(userId) || ids == null || ids.isEmpty()) return;
        Set<Integer> current = getPendingSyncIds(userId);
        current.removeAll(ids);
        writeIdSet(SP_KEY_PENDING_PREFIX + userId, current);
    }

    /**
     * Drops the whole entry rather than writing an empty array; a later read then yields an empty
     * set.
     */
    public static void clearPendingSyncIds(String userId) {
        SPUtils.getInstance().remove(SP_KEY_PENDING_PREFIX + userId);
    }

    public static Set<String> getRemoteDownloadKeys(String userId) {
        Set<String> result = new HashSet<>();
        // An empty userId, a missing entry or unparsable JSON all yield an empty set, and empty
        // strings inside the array are skipped.
        if (TextUtils.isEmpty(userId)) return result;
        String json = SPUtils.getInstance().getString(SP_KEY_REMOTE_DOWNLOAD_PREFIX + userId, "");
        if (TextUtils.isEmpty(json)) return result;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String key = array.optString(i);
                if (!TextUtils.isEmpty(key)) {
                    result.add(key);
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    public static synchronized void addRemoteDownloadKeys(String userId, Collection<String> keys) {
        if (TextUtils.isEmpty(userId) || keys == null || keys.isEmpty()) return;
        Set<String> current = getRemoteDownloadKeys(userId);
        current.addAll(keys);
        // The whole merged set is rewritten, and HashSet iteration decides the array order, so
        // stored order carries no meaning.
        JSONArray array = new JSONArray();
        for (String key : current) {
            if (!TextUtils.isEmpty(key)) {
                array.put(key);
            }
        }
        SPUtils.getInstance().putString(SP_KEY_REMOTE_DOWNLOAD_PREFIX + userId, array.toString());
    }

    public static boolean isRemoteDownloadKey(String userId, String remoteBookKey) {
        if (TextUtils.isEmpty(remoteBookKey)) return false;
        return getRemoteDownloadKeys(userId).contains(remoteBookKey);
    }

    private static Set<Integer> readIdSet(String key) {
        Set<Integer> result = new HashSet<>();
        String json = SPUtils.getInstance().getString(key, "");
        if (TextUtils.isEmpty(json)) return result;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // optInt yields 0 for entries that aren't numbers, and writeIdSet later drops any
                // value not above 0.
                result.add(array.optInt(i));
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static void writeIdSet(String key, Collection<Integer> ids) {
        JSONArray array = new JSONArray();
        if (ids != null) {
            for (Integer id : ids) {
                // Only non-null IDs above 0 are stored, so 0 and negative IDs never persist.
                if (id != null && id > 0) {
                    array.put(id.intValue());
                }
            }
        }
        SPUtils.getInstance().putString(key, array.toString());
    }
}
