/*
 * Keeps a per-account list of recently opened books, articles and audio, stored as one Gson JSON
 * array in shared preferences. The record methods build a HistoryItem and hand it to upsert.
 * upsert reads the list, drops the entries the new item replaces, adds it, sorts newest first and
 * keeps at most 200. Most reads go through sanitizeItems, which hides book entries that duplicate
 * an article and merges book entries that share one identity. Every public method is synchronized
 * on the class, so each read-modify-write of the stored list runs as one step within the process.
 */
package cn.calsavia.android;

import android.text.TextUtils;

import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 阅读器统一最近打开列表。
 * 按账号隔离保存书籍、文章、音频的最近打开记录。
 */
public final class ReaderHistoryManager {

    public static final int TYPE_BOOK = 0;
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_ALL = -1;

    private static final String SP_KEY_PREFIX = "reader_history_";
    /**
     * Books whose remote file hash starts with this prefix are local copies of articles. They are
     * never recorded and are filtered out of every sanitized list.
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";
    private static final int MAX_HISTORY_SIZE = 200;
    private static final Gson GSON = new Gson();

    private ReaderHistoryManager() {
    }

    /**
     * One stored entry, serialized field by field by Gson. uniqueKey decides which entry upsert
     * replaces, and type decides which group of fields below is meaningful.
     */
    public static final class HistoryItem {
        public int type;
        public String uniqueKey;
        public String title;
        public String subtitle;
        public String coverPath;
        /**
         * Seconds since the epoch; lists are ordered by this value, largest first.
         */
        public long updateTime;

        public String localPath;
        public int localKey;
        public String remoteBookKey;
        public String remoteFileHash;

        public String articleKey;
        public int articleNoteId;
        public int noteId;
        public String ownerUserId;

        public String audioKey;
        public String progress;

        public String readKey;
        public String anchorText;
        public int paraIdx;
        public int elemIdx;
        public int charIdx;
        public boolean hasRemoteReadData;
    }

    /**
     * Skips books without a path and article copies. The unique key is book:key:<key> when the
     * local key is positive, otherwise book:path: followed by the path.
     */
    public static synchronized void recordBook(BookInfo bookInfo, String title, String subtitle) {
        boolean hasPath = bookInfo != null && !TextUtils.isEmpty(bookInfo.getPath());
        if (!hasPath) {
            return;
        }
        if (isArticleLocalBook(bookInfo)) {
            return;
        }
        HistoryItem item = new HistoryItem();
        item.type = TYPE_BOOK;
        item.uniqueKey = buildBookUniqueKey(bookInfo);
        // Avoids showing a file name as the title when a real one exists. With title "x.epub" and
        // book title "Real", the first choice is "x.epub", which looks like a file name, so "Real"
        // replaces it.
        String resolvedTitle = firstNonEmpty(title, bookInfo.getTitle(), fileNameOf(bookInfo.getPath()));
        if (isLikelyFileName(resolvedTitle)) {
            String betterTitle = firstNonEmpty(bookInfo.getTitle(), title);
            if (!TextUtils.isEmpty(betterTitle) && !isLikelyFileName(betterTitle)) {
                resolvedTitle = betterTitle;
            }
        }
        item.title = resolvedTitle;
        item.subtitle = firstNonEmpty(subtitle, fileNameOf(bookInfo.getPath()));
        item.coverPath = bookInfo.getImagePath();
        item.localPath = bookInfo.getPath();
        item.localKey = bookInfo.getKey();
        item.remoteBookKey = bookInfo.getRemoteBookKey();
        item.remoteFileHash = bookInfo.getRemoteFileHash();
        item.updateTime = System.currentTimeMillis() / 1000;
        upsert(item);
    }

    /**
     * The key is article:<articleKey>. upsert also removes book entries for the same article,
     * matched by remote book key or by local path.
     */
    public static synchronized void recordArticle(String articleKey,
                                                  int noteId,
                                                  int articleNoteId,
                                                  String ownerUserId,
                                                  String title,
                                                  String subtitle,
                                                  String coverPath,
                                                  String localPath,
                                                  int localKey) {
        if (TextUtils.isEmpty(articleKey)) {
            return;
        }
        HistoryItem item = new HistoryItem();
        item.type = TYPE_ARTICLE;
        item.uniqueKey = "article:" + articleKey;
        item.title = firstNonEmpty(title, "文献");
        item.subtitle = subtitle;
        item.coverPath = coverPath;
        item.localPath = localPath;
        item.localKey = localKey;
        item.articleKey = articleKey;
        item.articleNoteId = articleNoteId;
        item.noteId = noteId;
        item.ownerUserId = ownerUserId;
        item.updateTime = System.currentTimeMillis() / 1000;
        upsert(item);
    }

    public static synchronized void recordAudio(int noteId, String ownerUserId, String audioKey, String title, String subtitle, String coverPath) {
        boolean hasIdentity = noteId > 0 || !TextUtils.isEmpty(audioKey);
        if (!hasIdentity) {
            return;
        }
        HistoryItem item = new HistoryItem();
        item.type = TYPE_AUDIO;
        // audioKey takes precedence over noteId: key abc with note 7 gives audio:abc, while an
        // empty key with note 7 gives audio:7.
        item.uniqueKey = "audio:" + firstNonEmpty(audioKey, String.valueOf(noteId));
        item.title = firstNonEmpty(title, "音频");
        item.subtitle = subtitle;
        item.coverPath = coverPath;
        item.audioKey = audioKey;
        item.noteId = noteId;
        item.ownerUserId = ownerUserId;
        item.updateTime = System.currentTimeMillis() / 1000;
        upsert(item);
    }

    /**
     * Sets progress and the time on every audio entry with this key, and saves only if one
     * matched. The saved list is the sanitized one, so hidden or merged book entries are removed
     * from storage as well.
     */
    public static synchronized void updateAudioProgress(String audioKey, String progress) {
        boolean hasIdentity = !TextUtils.isEmpty(audioKey);
        boolean hasProgress = !TextUtils.isEmpty(progress);
        if (!hasIdentity) {
            return;
        }
        if (!hasProgress) {
            return;
        }
        List<HistoryItem> items = sanitizeItems(readItems());
        boolean changed = false;
        for (HistoryItem item : items) {
            boolean needUpdateProgress = item != null
                    && item.type == TYPE_AUDIO
                    && TextUtils.equals(audioKey, item.audioKey);
            if (needUpdateProgress) {
                item.progress = progress;
                item.updateTime = System.currentTimeMillis() / 1000;
                changed = true;
            }
        }
        if (changed) {
            saveItems(items);
        }
    }

    /**
     * Returns a sanitized list sorted newest first without writing it back; the stored text keeps
     * any duplicates.
     */
    public static synchronized List<HistoryItem> getHistoryItems() {
        List<HistoryItem> items = sanitizeItems(readItems());
        Collections.sort(items, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem o1, HistoryItem o2) {
                long left = o1 == null ? 0 : o1.updateTime;
                long right = o2 == null ? 0 : o2.updateTime;
                return Long.compare(right, left);
            }
        });
        return items;
    }

    /**
     * Walks backwards so that removing by index does not skip the next element. It always saves,
     * which also persists the sanitized form.
     */
    public static synchronized void removeHistoryItems(List<String> uniqueKeys) {
        boolean noSelection = uniqueKeys == null || uniqueKeys.isEmpty();
        if (noSelection) {
            return;
        }
        List<HistoryItem> items = sanitizeItems(readItems());
        for (int i = items.size() - 1; i >= 0; i--) {
            HistoryItem item = items.get(i);
            if (item != null && uniqueKeys.contains(item.uniqueKey)) {
                items.remove(i);
            }
        }
        saveItems(items);
    }

    /**
     * Reads the stored list without sanitizing and returns the first article with this key. upsert
     * leaves a single entry per unique key, so this is normally the only one.
     */
    public static synchronized HistoryItem findArticleItem(String articleKey) {
        if (TextUtils.isEmpty(articleKey)) {
            return null;
        }
        List<HistoryItem> items = readItems();
        for (HistoryItem item : items) {
            if (item != null
                    && item.type == TYPE_ARTICLE
                    && TextUtils.equals(articleKey, item.articleKey)) {
                return item;
            }
        }
        return null;
    }

    private static void upsert(HistoryItem item) {
        if (item == null || TextUtils.isEmpty(item.uniqueKey)) {
            return;
        }
        List<HistoryItem> items = sanitizeItems(readItems());
        // A new audio entry replaces any older audio entry with the same positive note id or the
        // same non-empty audio key. This covers entries stored under the other form of unique key.
        if (item.type == TYPE_AUDIO) {
            for (int i = items.size() - 1; i >= 0; i--) {
                HistoryItem oldItem = items.get(i);
                if (oldItem == null || oldItem.type != TYPE_AUDIO) {
                    continue;
                }
                boolean sameNote = item.noteId > 0 && item.noteId == oldItem.noteId;
                boolean sameAudioKey = !TextUtils.isEmpty(item.audioKey) && TextUtils.equals(item.audioKey, oldItem.audioKey);
                boolean shouldReplace = sameNote || sameAudioKey;
                if (shouldReplace) {
                    // Progress is carried over from the replaced entry when the new one has none,
                    // so reopening audio keeps its position.
                    if (TextUtils.isEmpty(item.progress)) {
                        item.progress = oldItem.progress;
                    }
                    items.remove(i);
                }
            }
        }
        if (item.type == TYPE_ARTICLE) {
            removeMatchingArticleBookItems(items, item.articleKey, item.localPath);
        }
        // Any earlier entry with the same unique key is removed, so each key appears at most once
        // after the add.
        HistoryItem oldVersion = null;
        for (HistoryItem historyItem : items) {
            if (historyItem != null && TextUtils.equals(historyItem.uniqueKey, item.uniqueKey)) {
                oldVersion = historyItem;
                break;
            }
        }
        if (oldVersion != null) {
            items.remove(oldVersion);
        }
        items.add(item);
        // Collections.sort is stable, so entries with equal times keep their existing order; the
        // new item, appended last, sorts after older entries with the same second.
        Collections.sort(items, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem o1, HistoryItem o2) {
                long left = o1 == null ? 0 : o1.updateTime;
                long right = o2 == null ? 0 : o2.updateTime;
                return Long.compare(right, left);
            }
        });
        // Keeps the 200 newest entries; the oldest are discarded on save.
        if (items.size() > MAX_HISTORY_SIZE) {
            items = new ArrayList<>(items.subList(0, MAX_HISTORY_SIZE));
        }
        saveItems(items);
    }

    /**
     * Runs in two passes. The first collects the article keys and local paths of all article
     * entries. The second drops book entries that are article copies, or whose remote key or path
     * matches an article. It then merges books that share one identity into the first entry seen.
     */
    private static List<HistoryItem> sanitizeItems(List<HistoryItem> source) {
        List<HistoryItem> filtered = new ArrayList<>();
        if (source == null || source.isEmpty()) {
            return filtered;
        }
        List<String> articleKeys = new ArrayList<>();
        List<String> localPaths = new ArrayList<>();
        for (HistoryItem historyItem : source) {
            if (historyItem == null || historyItem.type != TYPE_ARTICLE) {
                continue;
            }
            if (!TextUtils.isEmpty(historyItem.articleKey) && !articleKeys.contains(historyItem.articleKey)) {
                articleKeys.add(historyItem.articleKey);
            }
            if (!TextUtils.isEmpty(historyItem.localPath) && !localPaths.contains(historyItem.localPath)) {
                localPaths.add(historyItem.localPath);
            }
        }
        for (HistoryItem item : source) {
            if (item == null) {
                continue;
            }
            if (item.type == TYPE_BOOK) {
                if (isArticleLocalBook(item)) {
                    continue;
                }
                boolean matchesArticle = !TextUtils.isEmpty(item.remoteBookKey)
                        && articleKeys.contains(item.remoteBookKey);
                if (matchesArticle) {
                    continue;
                }
                boolean matchesLocalPath = !TextUtils.isEmpty(item.localPath)
                        && localPaths.contains(item.localPath);
                if (matchesLocalPath) {
                    continue;
                }
            }
            filtered.add(item);
        }
        // Books without any identity are always kept, as are all article and audio entries.
        List<HistoryItem> deduped = new ArrayList<>();
        Map<String, HistoryItem> bookIdentityMap = new HashMap<>();
        for (HistoryItem item : filtered) {
            if (item == null) {
                continue;
            }
            if (item.type == TYPE_BOOK) {
                String identity = bookIdentity(item);
                if (!TextUtils.isEmpty(identity)) {
                    HistoryItem existed = bookIdentityMap.get(identity);
                    if (existed != null) {
                        // Later duplicates only fill gaps in the first entry and are then dropped,
                        // so the first entry's non-empty fields win.
                        mergeBetterBookFields(existed, item);
                        continue;
                    }
                    bookIdentityMap.put(identity, item);
                }
            }
            deduped.add(item);
        }
        return deduped;
    }

    /**
     * Picks the strongest identifier available: a positive local key, then the remote book key,
     * then the remote file hash, then the path. A book with key 0, remote key r1 and a path gives
     * rk:r1.
     */
    private static String bookIdentity(HistoryItem item) {
        if (item == null || item.type != TYPE_BOOK) {
            return null;
        }
        if (item.localKey > 0) {
            return "key:" + item.localKey;
        }
        if (!TextUtils.isEmpty(item.remoteBookKey)) {
            return "rk:" + item.remoteBookKey;
        }
        if (!TextUtils.isEmpty(item.remoteFileHash)) {
            return "rh:" + item.remoteFileHash;
        }
        if (!TextUtils.isEmpty(item.localPath)) {
            return "path:" + item.localPath;
        }
        return null;
    }

    private static void mergeBetterBookFields(HistoryItem target, HistoryItem source) {
        if (target == null || source == null) {
            return;
        }
        // A file-name-like title is replaced only by a source title that is not file-name-like.
        if (TextUtils.isEmpty(target.title) || isLikelyFileName(target.title)) {
            if (!TextUtils.isEmpty(source.title) && !isLikelyFileName(source.title)) {
                target.title = source.title;
            }
        }
        if (TextUtils.isEmpty(target.subtitle) && !TextUtils.isEmpty(source.subtitle)) {
            target.subtitle = source.subtitle;
        }
        if (TextUtils.isEmpty(target.coverPath)) {
            target.coverPath = source.coverPath;
        }
        if (TextUtils.isEmpty(target.localPath)) {
            target.localPath = source.localPath;
        }
        if (target.localKey <= 0) {
            target.localKey = source.localKey;
        }
        if (TextUtils.isEmpty(target.remoteBookKey)) {
            target.remoteBookKey = source.remoteBookKey;
        }
        if (TextUtils.isEmpty(target.remoteFileHash)) {
            target.remoteFileHash = source.remoteFileHash;
        }
        // The merged entry takes the later of the two times.
        if (target.updateTime < source.updateTime) {
            target.updateTime = source.updateTime;
        }
        if (TextUtils.isEmpty(target.progress)) {
            target.progress = source.progress;
        }
        if (TextUtils.isEmpty(target.anchorText)) {
            target.anchorText = source.anchorText;
        }
    }

    /**
     * Matches the ebook and text extensions listed below, ignoring case; "Book.EPUB" counts,
     * "Book" does not.
     */
    private static boolean isLikelyFileName(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String lower = value.toLowerCase();
        return lower.endsWith(".epub")
                || lower.endsWith(".mobi")
                || lower.endsWith(".azw3")
                || lower.endsWith(".azw")
                || lower.endsWith(".txt")
                || lower.endsWith(".pdf");
    }

    /**
     * Removes book entries that are article copies, or that match this article by remote book key
     * or local path. It walks backwards so removing by index stays correct.
     */
    private static void removeMatchingArticleBookItems(List<HistoryItem> items, String articleKey, String localPath) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            HistoryItem current = items.get(i);
            if (current == null || current.type != TYPE_BOOK) {
                continue;
            }
            boolean matchedByArticle = isArticleLocalBook(current)
                    || (!TextUtils.isEmpty(articleKey) && TextUtils.equals(articleKey, current.remoteBookKey));
            if (matchedByArticle) {
                items.remove(i);
                continue;
            }
            if (!TextUtils.isEmpty(localPath) && TextUtils.equals(localPath, current.localPath)) {
                items.remove(i);
            }
        }
    }

    /**
     * An empty, unparseable or empty-array value yields an empty mutable list. The next save then
     * overwrites the stored text.
     */
    private static List<HistoryItem> readItems() {
        String rawValue = SPUtils.getInstance().getString(historyKey(), "");
        if (TextUtils.isEmpty(rawValue)) {
            return new ArrayList<>();
        }
        try {
            HistoryItem[] array = GSON.fromJson(rawValue, HistoryItem[].class);
            if (array == null || array.length == 0) {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(array));
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private static void saveItems(List<HistoryItem> items) {
        SPUtils.getInstance().putString(historyKey(), GSON.toJson(items));
    }

    /**
     * Without a stored user id the key ends in guest, so guest history is kept apart from each
     * account's history.
     */
    private static String historyKey() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            userId = "guest";
        }
        return SP_KEY_PREFIX + userId;
    }

    private static String buildBookUniqueKey(BookInfo bookInfo) {
        if (bookInfo == null) {
            return "book:";
        }
        if (bookInfo.getKey() > 0) {
            return "book:key:" + bookInfo.getKey();
        }
        // The path is normally set, because recordBook returns early otherwise; the remote key and
        // hash are fallbacks.
        return "book:path:" + firstNonEmpty(bookInfo.getPath(), bookInfo.getRemoteBookKey(), bookInfo.getRemoteFileHash());
    }

    /**
     * Returns the first non-empty argument, or the empty string when every argument is empty or
     * null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * "/sdcard/a/b.epub" gives "b.epub". A backslash is used only when no forward slash exists,
     * and a path ending in its separator is returned whole.
     */
    private static String fileNameOf(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        return slash >= 0 && slash < path.length() - 1 ? path.substring(slash + 1) : path;
    }

    private static boolean isArticleLocalBook(BookInfo bookInfo) {
        return bookInfo != null
                && !TextUtils.isEmpty(bookInfo.getRemoteFileHash())
                && bookInfo.getRemoteFileHash().startsWith(ARTICLE_LOCAL_FILE_HASH_PREFIX);
    }

    private static boolean isArticleLocalBook(HistoryItem item) {
        return item != null
                && !TextUtils.isEmpty(item.remoteFileHash)
                && item.remoteFileHash.startsWith(ARTICLE_LOCAL_FILE_HASH_PREFIX);
    }
}
