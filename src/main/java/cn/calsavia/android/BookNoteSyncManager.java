/*
 * Keeps reader notes (ideas, highlights and bookmarks) in a local note table in step with the
 * legacy bookmark and book-label tables and with a remote note service. Reader hooks and edits tag
 * rows with a pending add, update or delete. syncPendingNotes and syncPendingArticleNotes send
 * those rows as JSON, mark the sent rows clean and fold the returned delta back in through
 * upsertRemoteNote, which rewrites the legacy rows and reloads the reader. A note belongs either
 * to a book, by remote book key, or to an article, by an article key remembered per user next to
 * the per-user sync cursors. Except copyGuestNotesForImportedBook and isRememberedArticleKey, the
 * public methods queue their work on one single-thread executor, so tasks run in the order they
 * were queued.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.bean.ArticleNoteItemBean;
import cn.calsavia.android.bean.ArticleNoteSyncDataBean;
import cn.calsavia.android.bean.BookNoteDeletedItemBean;
import cn.calsavia.android.bean.BookNoteItemBean;
import cn.calsavia.android.bean.BookNoteSyncDataBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.dao.BookInfoDao;
import cn.calsavia.android.roomdb.dao.BookLabelDao;
import cn.calsavia.android.roomdb.dao.BookNoteDao;
import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.view.Element;
import org.zenvovel.text.view.Word;
import org.zenvovel.text.view.WordCursor;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.util.ViewUtil;
import org.zenvovel.view.PageInText;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookNoteSyncManager {

    private static final String TAG = "BookNoteSyncManager";
    /**
     * Remote file hash prefix that isArticleNoteBackedByLocalFile checks to recognise a local book
     * file holding an article, so that guest notes on that file are pushed as article notes.
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";
    /**
     * Owner used for remembered article keys when no user is signed in; adoptGuestNotesForUser
     * copies this owner's list to the user who signs in.
     */
    private static final String GUEST_OWNER_KEY = "guest";
    /**
     * Key prefix of the per-user book-note sync cursor; the user id is appended.
     */
    private static final String SP_KEY_BOOKNOTE_SYNC_TIME_PREFIX = "booknote_sync_time_";
    /**
     * Key prefix of the per-article cursor; articleNoteSyncTimeKey appends the user id, an
     * underscore and the article key.
     */
    private static final String SP_KEY_ARTICLENOTE_SYNC_TIME_PREFIX = "articlenote_sync_time_";
    /**
     * Key prefix of the per-user list of remembered article keys, stored as one string joined with
     * '|'.
     */
    private static final String SP_KEY_ARTICLENOTE_KEYS_PREFIX = "articlenote_keys_";
    /**
     * Key prefix of the per-user cursor used by the notes-page pull over all articles, kept apart
     * from the per-article cursors.
     */
    private static final String SP_KEY_ARTICLENOTE_PAGE_SYNC_TIME_PREFIX = "articlenote_page_sync_time_";
    /**
     * Progress written when none is known, in the same two-decimal form that PROGRESS_FORMAT
     * produces.
     */
    private static final String DEFAULT_PROGRESS = "0.00";
    /**
     * Note types as stored in the row and sent as "type". Type 2 rows are shown through book-label
     * rows and the other types through legacy bookmark rows.
     */
    private static final int NOTE_TYPE_IDEA = 0;
    private static final int NOTE_TYPE_HIGHLIGHT = 1;
    private static final int NOTE_TYPE_BOOKMARK = 2;
    /**
     * Pending sync state of a row. NONE means the row is in step with the server and ADD means it
     * was never uploaded. UPDATE and DELETE mean it was uploaded and has since been changed or
     * removed.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_ADD = 1;
    private static final int ACTION_UPDATE = 2;
    private static final int ACTION_DELETE = 3;
    /**
     * Style used when a bookmark or row carries no positive style id.
     */
    private static final int DEFAULT_STYLE_ID = 1;
    /**
     * Mark type given to highlights and ideas; bookmark-type notes use 0.
     */
    private static final int DEFAULT_MARK_TYPE = 2;
    /**
     * Maximum anchor length in characters, counted after all whitespace is removed.
     */
    private static final int NOTE_ANCHOR_TEXT_LENGTH = 35;
    /**
     * Rough number of page characters gathered before searching for a note's text to cut its
     * prefix and suffix; the last word may push the total past this.
     */
    private static final int NOTE_CONTEXT_SCAN_LENGTH = 2048;
    /**
     * Maximum length, in characters, of the prefix and of the suffix kept around a note's text.
     */
    private static final int NOTE_CONTEXT_TEXT_LENGTH = 20;
    /**
     * Five minutes. A clean local note updated this recently is not removed by a full-list merge,
     * even if the server list lacks it.
     */
    private static final long LOCAL_NOTE_REMOTE_CONFIRM_GRACE_SECONDS = 5 * 60;
    /**
     * Fixed to US symbols so progress always uses '.' as the decimal point, whatever the device
     * locale; 12.5 becomes "12.50".
     */
    private static final DecimalFormat PROGRESS_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Single worker thread. Each queued task, including blocking network calls, starts only after
     * the one before it ends, so tasks on this executor never interleave.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Used only to deliver the notes-page completion on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private BookNoteSyncManager() {
    }

    /**
     * Pushes pending changes and then pulls the full remote note list of the open book or article.
     */
    public static void syncAndPullForCurrentBook(final TextWidgetExt widget) {
        scheduleSync(widget, true);
    }

    /**
     * Pushes pending changes without pulling anything.
     */
    public static void requestSync(final TextWidgetExt widget) {
        scheduleSync(widget, false);
    }

    /**
     * Pushes pending changes, then refreshes every book and article note of the signed-in user. The completion is
     * always posted to the main thread, even when no user is signed in or the sync fails.
     */
    public static void syncForReaderNotesPage(final Runnable completion) {
        // The executor runs one task at a time, so the push queued here ends before the pull starts.
        retryPendingSync();
        EXECUTOR.execute(() -> {
            try {
                // The user id is read when the task runs, not when it is queued, so a sign-in that
                // lands in between is seen. With no user, the task only posts the completion.
                String userId = SPUtils.getInstance().getString("userid", "");
                if (!TextUtils.isEmpty(userId)) {
                    syncAllBookNotes(userId);
                    syncAllArticleNotes(userId);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "syncForReaderNotesPage failed", throwable);
            } finally {
                if (completion != null) {
                    MAIN_HANDLER.post(completion);
                }
            }
        });
    }

    /**
     * Pushes every pending row of the signed-in user: book notes through the book endpoint and
     * each remembered article through its own call. With no widget, syncPendingNotes cannot see an
     * article key and takes the book path, which skips rows whose remote key is a remembered
     * article key. Those keys are gathered first and pushed one by one afterwards.
     */
    public static void retryPendingSync() {
        EXECUTOR.execute(() -> {
            String currentUserId = SPUtils.getInstance().getString("userid", "");
            if (TextUtils.isEmpty(currentUserId)) {
                return;
            }
            try {
                BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
                List<BookNoteEntity> pendingNotes = bookNoteDao.getPendingSyncNotes(currentUserId);
                Set<String> articleKeys = new HashSet<>();
                if (pendingNotes != null) {
                    for (BookNoteEntity pendingNote : pendingNotes) {
                        if (pendingNote != null
                                && !TextUtils.isEmpty(pendingNote.getRemoteBookKey())
                                && isKnownArticleKey(currentUserId, pendingNote.getRemoteBookKey())) {
                            articleKeys.add(pendingNote.getRemoteBookKey());
                        }
                    }
                }
                syncPendingNotes(null, currentUserId);
                for (String articleKey : articleKeys) {
                    // The pending list is read again for each article, so it reflects rows that
                    // the earlier pushes have already marked clean or removed.
                    syncPendingArticleNotes(null, currentUserId, articleKey, bookNoteDao.getPendingSyncNotes(currentUserId), bookNoteDao);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "retryPendingSync failed", throwable);
            }
        });
    }

    /**
     * Hands notes made while signed out to the user who just signed in, then pushes them.
     * Guest-remembered article keys are copied to the user first, so isKnownArticleKey recognises
     * them during the loop and during the book push.
     */
    public static void adoptGuestNotesForUser(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                migrateRememberedGuestArticleKeys(userId);
                BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
                List<BookNoteEntity> pendingNotes = bookNoteDao.getPendingSyncNotes(userId);
                Set<String> articleKeys = new HashSet<>();
                if (pendingNotes != null) {
                    for (BookNoteEntity pendingNote : pendingNotes) {
                        if (pendingNote == null) {
                            continue;
                        }
                        // Rows with no owner are stamped with this user and saved right away.
                        if (TextUtils.isEmpty(pendingNote.getUserId())) {
                            pendingNote.setUserId(userId);
                            bookNoteDao.insert(pendingNote);
                        }
                        // A row counts as an article note when its remote key is a remembered
                        // article key or its local book file has the article hash prefix.
                        // Remembering the key also makes the book push skip the row.
                        if (!TextUtils.isEmpty(pendingNote.getRemoteBookKey())
                                && (isKnownArticleKey(userId, pendingNote.getRemoteBookKey())
                                || isArticleNoteBackedByLocalFile(pendingNote))) {
                            rememberArticleKey(userId, pendingNote.getRemoteBookKey());
                            articleKeys.add(pendingNote.getRemoteBookKey());
                        }
                    }
                }
                syncPendingNotes(null, userId);
                for (String articleKey : articleKeys) {
                    syncPendingArticleNotes(null, userId, articleKey, bookNoteDao.getPendingSyncNotes(userId), bookNoteDao);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "adopt guest notes failed", throwable);
            }
        });
    }

    /**
     * Moves every active note of one local book to the given user and queues each for upload
     * again. Returns at once for a key of 0 or less, or for an empty user.
     */
    public static void reclaimLocalBookNotesForUser(final int localBookKey, final String userId) {
        if (localBookKey <= 0 || TextUtils.isEmpty(userId)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
                List<BookNoteEntity> notes = bookNoteDao.getActiveNotesByLocalBookKey(localBookKey);
                for (BookNoteEntity noteEntity : notes) {
                    if (noteEntity == null) {
                        continue;
                    }
                    boolean changed = false;
                    if (!TextUtils.equals(userId, noteEntity.getUserId())) {
                        noteEntity.setUserId(userId);
                        changed = true;
                    }
                    // Clearing the remote key lets bindPendingNoteWithBookInfo take it again from
                    // the book's current info when syncPendingNotes runs. If that book has no
                    // remote key yet, the row is skipped and stays pending.
                    if (!TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
                        noteEntity.setRemoteBookKey(null);
                        changed = true;
                    }
                    // Clean rows become adds so the server receives them under this user; rows
                    // that are already pending keep their action.
                    if (noteEntity.getSyncAction() == ACTION_NONE) {
                        noteEntity.setSyncAction(ACTION_ADD);
                        changed = true;
                    }
                    if (changed) {
                        bookNoteDao.insert(noteEntity);
                    }
                }
                syncPendingNotes(null, userId);
            } catch (Throwable throwable) {
                Log.e(TAG, "reclaimLocalBookNotesForUser failed", throwable);
            }
        });
    }

    /**
     * Copies the active notes of a guest-owned book onto the user's copy of the same book, as
     * pending adds with new keys. Runs on the calling thread, not on the executor. It does nothing
     * when the account book already has active notes, so a second call does not duplicate them.
     * The guest rows are left as they are.
     */
    public static void copyGuestNotesForImportedBook(final int guestBookKey, final int accountBookKey, final String userId) {
        if (guestBookKey <= 0 || accountBookKey <= 0 || TextUtils.isEmpty(userId)) {
            Log.w(TAG, "copyGuestNotesForImportedBook skipped: invalid key, guest=" + guestBookKey
                    + ", account=" + accountBookKey + ", userId=" + userId);
            return;
        }
        try {
            AppDatabase appDatabase = MyApplication.getAppDatabase();
            BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
            BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
            BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
            BookInfoDao bookInfoDao = appDatabase.bookInfoDao();

            List<BookNoteEntity> accountNotes = bookNoteDao.getActiveNotesByLocalBookKey(accountBookKey);
            if (accountNotes != null && !accountNotes.isEmpty()) {
                Log.i(TAG, "copyGuestNotesForImportedBook skipped: account book already has notes, accountBookKey=" + accountBookKey);
                return;
            }

            List<BookNoteEntity> guestNotes = bookNoteDao.getActiveNotesByLocalBookKey(guestBookKey);
            if (guestNotes == null || guestNotes.isEmpty()) {
                Log.i(TAG, "copyGuestNotesForImportedBook: no guest notes, guestBookKey=" + guestBookKey);
                return;
            }

            // The title goes into the legacy bookmark data. The account book's title is preferred,
            // and the guest book's title is used when it is empty.
            String bookTitle = "";
            BookInfo accountBookInfo = bookInfoDao.getBookInfoByKey(String.valueOf(accountBookKey));
            if (accountBookInfo != null) {
                bookTitle = accountBookInfo.getTitle();
            }
            if (TextUtils.isEmpty(bookTitle)) {
                BookInfo guestBookInfo = bookInfoDao.getBookInfoByKey(String.valueOf(guestBookKey));
                if (guestBookInfo != null) {
                    bookTitle = guestBookInfo.getTitle();
                }
            }

            long nowSec = currentTimeSeconds();
            int copied = 0;
            for (BookNoteEntity guestNote : guestNotes) {
                if (guestNote == null || guestNote.getDeleted() != 0) {
                    continue;
                }
                BookNoteEntity copy = new BookNoteEntity();
                // Each copy gets its own legacy bookmark id and note key, so it never collides
                // with the guest row it came from. A UUID string has 36 characters, and
                // ensureNoteKey keeps the first 32.
                String legacyBookmarkId = UUID.randomUUID().toString();
                copy.setNoteKey(ensureNoteKey(UUID.randomUUID().toString()));
                copy.setLegacyBookmarkId(legacyBookmarkId);
                copy.setLocalBookKey(accountBookKey);
                copy.setLocalFbBookId(String.valueOf(accountBookKey));
                copy.setRemoteBookKey(null);
                copy.setType(guestNote.getType());
                copy.setContent(guestNote.getContent());
                copy.setSelectedText(guestNote.getSelectedText());
                copy.setPrefixText(guestNote.getPrefixText());
                copy.setSuffixText(guestNote.getSuffixText());
                copy.setProgress(guestNote.getProgress());
                copy.setChapIdx(guestNote.getChapIdx());
                copy.setChapterTitle(guestNote.getChapterTitle());
                copy.setAnchorText(guestNote.getAnchorText());
                copy.setMarkType(guestNote.getMarkType());
                copy.setLineColor(guestNote.getLineColor());
                copy.setStartPara(guestNote.getStartPara());
                copy.setStartElmt(guestNote.getStartElmt());
                copy.setStartChar(guestNote.getStartChar());
                copy.setEndPara(guestNote.getEndPara());
                copy.setEndElmt(guestNote.getEndElmt());
                copy.setEndChar(guestNote.getEndChar());
                copy.setModelId(guestNote.getModelId());
                copy.setStyleId(guestNote.getStyleId());
                // Cleared here and rebuilt below, once the copy carries its new ids and local book
                // id.
                copy.setBookmarkData(null);
                copy.setDeleted(0);
                copy.setSyncAction(ACTION_ADD);
                copy.setUpdateTime(nowSec);
                copy.setUserId(userId);
                // buildBookmarkData needs the local book id set above. Because legacyBookmarkId is
                // already a UUID, it comes back unchanged.
                String bookmarkData = buildBookmarkData(copy, legacyBookmarkId, bookTitle);
                copy.setBookmarkData(bookmarkData);
                bookNoteDao.insert(copy);
                // When bookmark data could be built, bookmark-type notes are shown through a
                // book-label row at their start position. All other types go into a legacy
                // bookmark row under the new legacy id, so the reader shows the copies.
                if (!TextUtils.isEmpty(bookmarkData)) {
                    if (copy.getType() == NOTE_TYPE_BOOKMARK) {
                        BookLabelEntity bookLabelEntity = new BookLabelEntity();
                        bookLabelEntity.setBookId(copy.getLocalFbBookId());
                        bookLabelEntity.setPosition(buildPositionString(copy.getStartPara(), copy.getStartElmt(), copy.getStartChar()));
                        bookLabelEntity.setContent(firstNonEmpty(copy.getContent(), copy.getAnchorText()));
                        bookLabelDao.insert(bookLabelEntity);
                    } else {
                        BookmarkEntity bookmarkEntity = new BookmarkEntity();
                        bookmarkEntity.setId(legacyBookmarkId);
                        bookmarkEntity.setBookId(copy.getLocalFbBookId());
                        bookmarkEntity.setPosition(buildPositionString(copy.getStartPara(), copy.getStartElmt(), copy.getStartChar()));
                        bookmarkEntity.setTag(copy.getType() == NOTE_TYPE_IDEA ? copy.getContent() : null);
                        bookmarkEntity.setBookmark(bookmarkData);
                        bookmarkDao.insert(bookmarkEntity);
                    }
                }
                copied++;
            }

            Log.i(TAG, "copyGuestNotesForImportedBook copied=" + copied + ", guestBookKey=" + guestBookKey
                    + ", accountBookKey=" + accountBookKey + ", userId=" + userId);

        } catch (Throwable throwable) {
            Log.e(TAG, "copyGuestNotesForImportedBook failed", throwable);
        }

    }

    /**
     * Reports whether the article key is in the user's remembered list; false for an empty user or
     * key.
     */
    public static boolean isRememberedArticleKey(String userId, String articleKey) {
        return isKnownArticleKey(userId, articleKey);
    }

    /**
     * The upsert and the sync are queued in this order on the single executor, so the push sees
     * the new row. The log line runs on the caller's thread and may print before the upsert has
     * run.
     */
    public static void onBookmarkSaved(final TextWidgetExt widget, final Bookmark bookmark) {
        if (widget == null || bookmark == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                upsertBookmarkNote(widget, bookmark, null);
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookmarkSaved upsert failed", throwable);
            }
        });
        Log.i(TAG, "onBookmarkSaved: articleKey=" + resolveArticleKey(widget) + ", noteKey=" + bookmark.Uid);
        scheduleSync(widget, false);
    }

    /**
     * A non-empty tag is stored as the note's content and turns the note into an idea; a null or
     * empty tag leaves the content untouched.
     */
    public static void onBookmarkTagged(final TextWidgetExt widget, final Bookmark bookmark, final String tag) {
        if (widget == null || bookmark == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                upsertBookmarkNote(widget, bookmark, tag);
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookmarkTagged upsert failed", throwable);
            }
        });
        Log.i(TAG, "onBookmarkTagged: articleKey=" + resolveArticleKey(widget) + ", noteKey=" + bookmark.Uid);
        scheduleSync(widget, false);
    }

    public static void onBookmarkStyleChanged(final TextWidgetExt widget, final Bookmark bookmark) {
        if (widget == null || bookmark == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // The stored content is passed back as the idea, so a note that already has
                // content is still written as an idea rather than being set to a highlight by the
                // style change.
                BookNoteEntity noteEntity = MyApplication.getAppDatabase().bookNoteDao().getByLegacyBookmarkId(bookmark.Uid);
                upsertBookmarkNote(widget, bookmark, noteEntity == null ? null : noteEntity.getContent());
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookmarkStyleChanged failed", throwable);
            }
        });
        Log.i(TAG, "onBookmarkStyleChanged: articleKey=" + resolveArticleKey(widget) + ", noteKey=" + bookmark.Uid + ", styleId=" + bookmark.getStyleId());
        scheduleSync(widget, false);
    }

    /**
     * A null widget is accepted; markBookmarkDeleted then only changes a row that already exists.
     */
    public static void onBookmarkDeleted(final TextWidgetExt widget, final Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                markBookmarkDeleted(widget, bookmark.Uid);
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookmarkDeleted mark failed", throwable);
            }
        });
        Log.i(TAG, "onBookmarkDeleted: articleKey=" + resolveArticleKey(widget) + ", noteKey=" + bookmark.Uid);
        scheduleSync(widget, false);
    }

    /**
     * Called when a row of the legacy bookmark table is removed. With no widget no article key can
     * be found, so a bookmark that never got a note row leaves nothing to send. The sync that
     * follows only pushes.
     */
    public static void onLegacyBookmarkDeleted(final BookmarkEntity bookmarkEntity) {
        if (bookmarkEntity == null || TextUtils.isEmpty(bookmarkEntity.getId())) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                markBookmarkDeleted(null, bookmarkEntity.getId());
            } catch (Throwable throwable) {
                Log.e(TAG, "onLegacyBookmarkDeleted mark failed", throwable);
            }
        });
        scheduleSync(null, false);
    }

    /**
     * Sends a delete for an article note that may not exist locally. The note's own row is not read
     * or changed here; the returned delta is then applied, skipping updates for this note's key.
     * The update time becomes delete_time, defaulting to now.
     */
    public static void syncArticleNoteDeleted(final String articleKey, final String noteKey, final long updateTime) {
        if (TextUtils.isEmpty(articleKey) || TextUtils.isEmpty(noteKey)) {
            return;
        }
        final String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        EXECUTOR.execute(() -> {
            JSONArray deleteData = new JSONArray();
            // A throwaway entity that only feeds buildDeleteJson; it is never inserted.
            BookNoteEntity noteEntity = new BookNoteEntity();
            noteEntity.setNoteKey(noteKey);
            noteEntity.setRemoteBookKey(articleKey);
            noteEntity.setUpdateTime(updateTime > 0 ? updateTime : currentTimeSeconds());
            deleteData.put(buildDeleteJson(noteEntity));
            String localChangesJson = buildLocalChangesJson(new JSONArray(), new JSONArray(), deleteData);
            // On failure nothing is kept for a later push, since no pending row exists for this
            // delete.
            DataBean<JsonElement> dataBean = syncArticleLocalChanges(currentUserId, articleKey, localChangesJson);
            try {
                if (dataBean != null && dataBean.code == 0) {
                    Set<String> deletedKeys = new HashSet<>();
                    deletedKeys.add(normalizeNoteKey(noteEntity.getNoteKey()));
                    applyArticleSyncDelta(null, currentUserId, articleKey,
                            parseSyncData(dataBean.getData(), ArticleNoteSyncDataBean.class), deletedKeys);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "syncArticleNoteDeleted apply failed", throwable);
            }
        });
    }

    /**
     * Records a book label at the given position; the upsert and then a push-only sync are queued
     * on the executor.
     */
    public static void onBookLabelAdded(final TextWidgetExt widget, final Position position, final String content) {
        if (widget == null || position == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                upsertBookLabelNote(widget, position, content);
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookLabelAdded upsert failed", throwable);
            }
        });
        scheduleSync(widget, false);
    }

    /**
     * Overload for callers without a widget; no article key can be bound then.
     */
    public static void onBookLabelDeleted(final BookLabelEntity labelEntity) {
        onBookLabelDeleted(null, labelEntity);
    }

    public static void onBookLabelDeleted(final TextWidgetExt widget, final BookLabelEntity labelEntity) {
        if (labelEntity == null || TextUtils.isEmpty(labelEntity.getPosition())) {
            return;
        }
        // The position is parsed on the caller's thread. An unparseable position drops the call
        // before anything is queued.
        final FixedPosition position = parsePosition(labelEntity.getPosition());
        if (position == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                markBookLabelDeleted(widget, labelEntity.getBookId(), position, labelEntity.getContent());
            } catch (Throwable throwable) {
                Log.e(TAG, "onBookLabelDeleted mark failed", throwable);
            }
        });
        scheduleSync(widget, false);
    }

    /**
     * 更新已有笔记的内容。
     */
    public static void updateNoteContent(final String articleKey, final String noteKey, final String content) {
        if (TextUtils.isEmpty(noteKey)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                AppDatabase appDatabase = MyApplication.getAppDatabase();
                BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
                BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
                BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
                // The row is found by note key alone; the article key is used afterwards only to
                // choose which push runs.
                BookNoteEntity noteEntity = bookNoteDao.getByNoteKey(noteKey);
                if (noteEntity == null) {
                    return;
                }
                noteEntity.setContent(content);
                noteEntity.setDeleted(0);
                // A row that was never uploaded stays ADD. Any other becomes UPDATE, including a
                // row that was marked deleted, which setDeleted(0) above revives.
                noteEntity.setSyncAction(resolveNextSyncAction(noteEntity.getSyncAction(), false));
                noteEntity.setUpdateTime(currentTimeSeconds());
                // The legacy row is refreshed before the note row is saved, so the reader's
                // bookmark or label shows the new text. upsertLegacyBookmark may also store fresh
                // bookmark data on the entity, and the insert below saves it.
                if (noteEntity.getType() == NOTE_TYPE_BOOKMARK) {
                    upsertLegacyBookLabel(bookLabelDao, noteEntity);
                } else {
                    upsertLegacyBookmark(bookmarkDao, noteEntity, "");
                }
                bookNoteDao.insert(noteEntity);
                // Runs on this task's thread. A non-empty article key pushes that article;
                // otherwise the book push runs.
                syncPendingForSource(articleKey);
            } catch (Throwable throwable) {
                Log.e(TAG, "updateNoteContent failed, noteKey=" + noteKey, throwable);
            }
        });
    }

    /**
     * 删除已有笔记并同步变更。
     */
    public static void deleteNote(final String articleKey, final String noteKey) {
        if (TextUtils.isEmpty(noteKey)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                AppDatabase appDatabase = MyApplication.getAppDatabase();
                BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
                BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
                BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
                BookNoteEntity noteEntity = bookNoteDao.getByNoteKey(noteKey);
                if (noteEntity == null) {
                    return;
                }
                // The legacy row is removed first, while the note still has the type, legacy id
                // and position used to find it. markDeleted then drops a never-uploaded row or
                // turns it into a tombstone.
                removeLegacyProjection(bookmarkDao, bookLabelDao, noteEntity);
                markDeleted(bookNoteDao, noteEntity);
                syncPendingForSource(articleKey);
            } catch (Throwable throwable) {
                Log.e(TAG, "deleteNote failed, noteKey=" + noteKey, throwable);
            }
        });
    }

    /**
     * Queued as one task. The open book's legacy bookmarks and labels are first copied into note
     * rows, so they take part in the push that follows.
     */
    private static void scheduleSync(final TextWidgetExt widget, final boolean pullAfterSync) {
        EXECUTOR.execute(() -> {
            try {
                if (widget != null && widget.book() != null) {
                    bootstrapLegacyNotes(widget);
                }
                performSync(widget, pullAfterSync);
            } catch (Throwable throwable) {
                Log.e(TAG, "scheduleSync failed", throwable);
            }
        });
    }

    /**
     * 笔记编辑操作后，同步该笔记相关的待上传/待删除变更。
     */
    private static void syncPendingForSource(String articleKey) {
        // The user is read when this runs; when signed out, nothing is pushed.
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
        // Remembering the key makes the book push skip these rows. No widget is passed, so only
        // rows that already carry this article key are pushed.
        if (!TextUtils.isEmpty(articleKey)) {
            rememberArticleKey(currentUserId, articleKey);
            syncPendingArticleNotes(null, currentUserId, articleKey,
                    bookNoteDao.getPendingSyncNotes(currentUserId), bookNoteDao);
        } else {
            syncPendingNotes(null, currentUserId);
        }
    }

    /**
     * Pushes first and pulls after, so the pulled full list already includes what was just sent.
     * The pull needs a signed-in user and an open book, and an article key selects the article
     * list over the book list.
     */
    private static void performSync(final TextWidgetExt widget, final boolean pullAfterSync) {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (!TextUtils.isEmpty(currentUserId)) {
            syncPendingNotes(widget, currentUserId);
        }

        if (!pullAfterSync || widget == null || widget.book() == null || TextUtils.isEmpty(currentUserId)) {
            return;
        }

        String articleKey = resolveArticleKey(widget);
        if (!TextUtils.isEmpty(articleKey)) {
            pullRemoteArticleNotes(widget, currentUserId, articleKey);
            return;
        }

        pullRemoteNotes(widget, currentUserId);
    }

    /**
     * Mirrors the open book's legacy bookmark and book-label rows into the note table, so notes
     * made outside the save hooks are synced too. Bookmarks are matched to notes by legacy
     * bookmark id and refreshed through syncBookmarkNoteFromLocal. Labels are matched by type and
     * start position, and only missing ones are added as new ADD rows. Errors are logged and
     * swallowed.
     */
    private static void bootstrapLegacyNotes(final TextWidgetExt widget) {
        try {
            AppDatabase appDatabase = MyApplication.getAppDatabase();
            BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
            BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
            BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
            BookInfo bookInfo = resolveCurrentBookInfo(widget);
            String currentUserId = SPUtils.getInstance().getString("userid", "");
            final String localFbBookId = resolveLocalFbBookId(widget);
            final String articleKey = resolveArticleKey(widget);
            if (TextUtils.isEmpty(localFbBookId)) {
                return;
            }

            // Existing rows of this book are linked first, so notes reachable only by local book
            // key or remote key get the local id that the lookups below use.
            bindCurrentBookNotes(bookNoteDao, localFbBookId, bookInfo, currentUserId);

            List<BookmarkEntity> bookmarkEntities = bookmarkDao.getBookmarkByBookId(localFbBookId);
            for (BookmarkEntity bookmarkEntity : bookmarkEntities) {
                if (bookmarkEntity == null || TextUtils.isEmpty(bookmarkEntity.getId())) {
                    continue;
                }
                // Legacy rows whose serialized bookmark cannot be read are skipped and left
                // untouched.
                Bookmark bookmark = deserializeBookmarkSafely(bookmarkEntity.getBookmark());
                if (bookmark == null) {
                    continue;
                }
                BookNoteEntity noteEntity = bookNoteDao.getByLegacyBookmarkId(bookmarkEntity.getId());
                boolean isNew = noteEntity == null;
                if (noteEntity == null) {
                    noteEntity = new BookNoteEntity();
                    // The legacy id also serves as the note key, trimmed to at most 32 characters.
                    noteEntity.setNoteKey(ensureNoteKey(bookmarkEntity.getId()));
                    noteEntity.setLegacyBookmarkId(bookmarkEntity.getId());
                }
                boolean changed = syncBookmarkNoteFromLocal(
                        noteEntity,
                        bookInfo,
                        localFbBookId,
                        currentUserId,
                        bookmark,
                        bookmarkEntity.getTag(),
                        articleKey,
                        isNew
                );
                // Unchanged rows are not written, so opening a book does not mark every note as
                // pending.
                if (isNew || changed) {
                    bookNoteDao.insert(noteEntity);
                }
            }

            List<BookLabelEntity> bookLabelEntities = bookLabelDao.getBookLabelByBookId(localFbBookId);
            for (BookLabelEntity bookLabelEntity : bookLabelEntities) {
                if (bookLabelEntity == null || TextUtils.isEmpty(bookLabelEntity.getPosition())) {
                    continue;
                }
                FixedPosition position = parsePosition(bookLabelEntity.getPosition());
                if (position == null) {
                    continue;
                }
                BookNoteEntity existItem = bookNoteDao.getByTypeAndLocation(
                        NOTE_TYPE_BOOKMARK,
                        localFbBookId,
                        position.getParagraphIndex(),
                        position.getElementIndex(),
                        position.getCharIndex()
                );
                if (existItem != null) {
                    continue;
                }
                BookNoteEntity noteEntity = new BookNoteEntity();
                noteEntity.setNoteKey(ensureNoteKey(null));
                fillCommonBookInfo(noteEntity, bookInfo, localFbBookId, currentUserId);
                bindArticleKeyIfNeeded(noteEntity, articleKey);
                // Labels carry no page progress here, so the default is stored. The anchor is the
                // label text with whitespace removed, cut to 35 characters.
                fillBookLabelFields(noteEntity, widget, position, bookLabelEntity.getContent(), DEFAULT_PROGRESS, safeTrim(bookLabelEntity.getContent(), NOTE_ANCHOR_TEXT_LENGTH));
                noteEntity.setDeleted(0);
                noteEntity.setSyncAction(ACTION_ADD);
                noteEntity.setUpdateTime(currentTimeSeconds());
                bookNoteDao.insert(noteEntity);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "bootstrapLegacyNotes failed", throwable);
        }
    }

    /**
     * Writes a note row for a bookmark saved or tagged in the open reader. Progress, anchor and
     * context come from the page now shown. For an existing row, the stored progress, anchor,
     * prefix and suffix are put back, so a later edit does not tie the note to the page on screen.
     * Errors are logged and swallowed.
     */
    private static void upsertBookmarkNote(final TextWidgetExt widget, final Bookmark bookmark, final String idea) {
        try {
            BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
            BookInfo bookInfo = resolveCurrentBookInfo(widget);
            String currentUserId = SPUtils.getInstance().getString("userid", "");
            final String localFbBookId = resolveLocalFbBookId(widget);
            // A bookmark with no uid never matches a row, so it gets a fresh row with a random
            // note key.
            BookNoteEntity noteEntity = TextUtils.isEmpty(bookmark.Uid) ? null : bookNoteDao.getByLegacyBookmarkId(bookmark.Uid);
            boolean isNew = noteEntity == null;
            if (noteEntity == null) {
                noteEntity = new BookNoteEntity();
                noteEntity.setNoteKey(ensureNoteKey(bookmark.Uid));
                noteEntity.setLegacyBookmarkId(bookmark.Uid);
            }
            String existingProgress = noteEntity.getProgress();
            String existingAnchor = noteEntity.getAnchorText();
            String existingPrefix = noteEntity.getPrefixText();
            String existingSuffix = noteEntity.getSuffixText();
            String existingChapterTitle = noteEntity.getChapterTitle();
            fillCommonBookInfo(noteEntity, bookInfo, localFbBookId, currentUserId);
            // An article key on the widget, if there is one, replaces the remote key set by
            // fillCommonBookInfo and makes the signed-in user the owner.
            bindArticleKeyIfNeeded(noteEntity, widget);
            fillBookmarkFields(
                    noteEntity,
                    widget,
                    bookmark,
                    idea,
                    calculateReadProgress(widget),
                    extractAnchorText(widget),
                    currentTimeSeconds()
            );
            if (!isNew) {
                if (!TextUtils.isEmpty(existingProgress)) {
                    noteEntity.setProgress(existingProgress);
                }
                if (!TextUtils.isEmpty(existingAnchor)) {
                    noteEntity.setAnchorText(existingAnchor);
                }
                if (!TextUtils.isEmpty(existingPrefix)) {
                    noteEntity.setPrefixText(existingPrefix);
                }
                if (!TextUtils.isEmpty(existingSuffix)) {
                    noteEntity.setSuffixText(existingSuffix);
                }
            }
            noteEntity.setDeleted(0);
            noteEntity.setSyncAction(resolveNextSyncAction(noteEntity.getSyncAction(), isNew));
            bookNoteDao.insert(noteEntity);
        } catch (Throwable throwable) {
            Log.e(TAG, "upsertBookmarkNote failed", throwable);
        }
    }

    /**
     * Refreshes a note row from its legacy bookmark without the reader and reports whether any
     * field in the snapshot changed. fillBookmarkFields gets no widget, so prefix, suffix and
     * chapter title come back empty and are restored below from the row's earlier values.
     */
    private static boolean syncBookmarkNoteFromLocal(BookNoteEntity noteEntity,
                                                     BookInfo bookInfo,
                                                     String localFbBookId,
                                                     String currentUserId,
                                                     Bookmark bookmark,
                                                     String idea,
                                                     String fallbackArticleKey,
                                                     boolean isNew) {
        if (noteEntity == null || bookmark == null) {
            return false;
        }

        String beforeSnapshot = buildLocalBookmarkSnapshot(noteEntity);
        int originalSyncAction = noteEntity.getSyncAction();
        int originalDeleted = noteEntity.getDeleted();
        // Stored progress and anchor are reused. A row with none gets 0.00 and an anchor cut from
        // the bookmark text or the idea.
        String existingProgress = firstNonEmpty(noteEntity.getProgress(), DEFAULT_PROGRESS);
        String existingAnchor = firstNonEmpty(noteEntity.getAnchorText(), buildAnchorFallback(bookmark, idea));
        String existingPrefix = noteEntity.getPrefixText();
        String existingSuffix = noteEntity.getSuffixText();
        String existingChapterTitle = noteEntity.getChapterTitle();

        fillCommonBookInfo(noteEntity, bookInfo, localFbBookId, currentUserId);
        bindArticleKeyIfNeeded(noteEntity, fallbackArticleKey);
        // A new row is stamped now, while an existing row keeps its update time, so an unchanged
        // row keeps its timestamp.
        fillBookmarkFields(
                noteEntity,
                null,
                bookmark,
                idea,
                existingProgress,
                existingAnchor,
                isNew ? currentTimeSeconds() : noteEntity.getUpdateTime()
        );
        if (TextUtils.isEmpty(noteEntity.getPrefixText()) && !TextUtils.isEmpty(existingPrefix)) {
            noteEntity.setPrefixText(existingPrefix);
        }
        if (TextUtils.isEmpty(noteEntity.getSuffixText()) && !TextUtils.isEmpty(existingSuffix)) {
            noteEntity.setSuffixText(existingSuffix);
        }
        if (TextUtils.isEmpty(noteEntity.getChapterTitle()) && !TextUtils.isEmpty(existingChapterTitle)) {
            noteEntity.setChapterTitle(existingChapterTitle);
        }
        noteEntity.setDeleted(0);

        String afterSnapshot = buildLocalBookmarkSnapshot(noteEntity);
        // Reviving a deleted row counts as a change even when every snapshot field matches.
        boolean changed = isNew || originalDeleted != 0 || !TextUtils.equals(beforeSnapshot, afterSnapshot);
        if (changed) {
            noteEntity.setSyncAction(resolveNextSyncAction(originalSyncAction, isNew));
            noteEntity.setUpdateTime(currentTimeSeconds());
            Log.i(TAG, "syncBookmarkNoteFromLocal changed, legacyBookmarkId=" + noteEntity.getLegacyBookmarkId()
                    + ", noteKey=" + noteEntity.getNoteKey() + ", syncAction=" + noteEntity.getSyncAction());
        } else {
            // Unchanged rows keep exactly the action they had before.
            noteEntity.setSyncAction(originalSyncAction);
        }
        return changed;
    }

    /**
     * Writes the note row for a book label added in the reader. The row is found by type and start
     * position in this book, so adding a label twice at one spot updates the same row.
     */
    private static void upsertBookLabelNote(final TextWidgetExt widget, final Position position, final String content) {
        try {
            BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
            BookInfo bookInfo = resolveCurrentBookInfo(widget);
            String currentUserId = SPUtils.getInstance().getString("userid", "");
            final String localFbBookId = resolveLocalFbBookId(widget);
            BookNoteEntity noteEntity = bookNoteDao.getByTypeAndLocation(
                    NOTE_TYPE_BOOKMARK,
                    localFbBookId,
                    position.getParagraphIndex(),
                    position.getElementIndex(),
                    position.getCharIndex()
            );
            boolean isNew = noteEntity == null;
            if (noteEntity == null) {
                noteEntity = new BookNoteEntity();
                noteEntity.setNoteKey(ensureNoteKey(null));
            }
            fillCommonBookInfo(noteEntity, bookInfo, localFbBookId, currentUserId);
            bindArticleKeyIfNeeded(noteEntity, widget);
            // The anchor is the label text, or the page anchor when the label has no text, with
            // whitespace removed and at most 35 characters.
            fillBookLabelFields(noteEntity, widget, position, content, calculateReadProgress(widget), safeTrim(firstNonEmpty(content, extractAnchorText(widget)), NOTE_ANCHOR_TEXT_LENGTH));
            noteEntity.setDeleted(0);
            noteEntity.setSyncAction(resolveNextSyncAction(noteEntity.getSyncAction(), isNew));
            noteEntity.setUpdateTime(currentTimeSeconds());
            bookNoteDao.insert(noteEntity);
        } catch (Throwable throwable) {
            Log.e(TAG, "upsertBookLabelNote failed", throwable);
        }
    }

    /**
     * Marks the note behind a legacy bookmark as deleted. When no row exists but an article is
     * open, a new row is built with the bookmark id as key so the delete can still reach that
     * article. markDeleted stores it as a pending delete unless its action is ADD. Without an
     * article key nothing is recorded.
     */
    private static void markBookmarkDeleted(TextWidgetExt widget, String legacyBookmarkId) {
        if (TextUtils.isEmpty(legacyBookmarkId)) {
            return;
        }
        BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
        BookNoteEntity noteEntity = bookNoteDao.getByLegacyBookmarkId(legacyBookmarkId);
        if (noteEntity == null) {
            String articleKey = resolveArticleKey(widget);
            if (TextUtils.isEmpty(articleKey)) {
                return;
            }
            noteEntity = new BookNoteEntity();
            noteEntity.setNoteKey(ensureNoteKey(legacyBookmarkId));
            noteEntity.setLegacyBookmarkId(legacyBookmarkId);
            noteEntity.setLocalFbBookId(resolveLocalFbBookId(widget));
            noteEntity.setRemoteBookKey(articleKey);
            String currentUserId = SPUtils.getInstance().getString("userid", "");
            if (!TextUtils.isEmpty(currentUserId)) {
                noteEntity.setUserId(currentUserId);
            }
        }
        bindArticleKeyIfNeeded(noteEntity, widget);
        markDeleted(bookNoteDao, noteEntity);
    }

    /**
     * Marks the note behind a deleted book label; when no single row can be told apart, nothing
     * changes.
     */
    private static void markBookLabelDeleted(TextWidgetExt widget, String localFbBookId, FixedPosition position, String content) {
        if (TextUtils.isEmpty(localFbBookId) || position == null) {
            return;
        }
        BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
        BookNoteEntity noteEntity = findBookLabelNoteForDeletion(bookNoteDao, localFbBookId, position, content);
        if (noteEntity == null) {
            return;
        }
        bindArticleKeyIfNeeded(noteEntity, widget);
        markDeleted(bookNoteDao, noteEntity);
    }

    /**
     * Picks the active bookmark-type note of a book that a deleted label refers to. Rows are
     * counted by same start position, by same trimmed text (content, selected text or anchor), and
     * by both. A unique exact match wins, then a unique position match, then a unique text match;
     * otherwise null. Two labels at one position with texts A and B, and target B, give exactCount
     * 1 and return B. Two rows with text A at other positions give null.
     */
    private static BookNoteEntity findBookLabelNoteForDeletion(BookNoteDao bookNoteDao,
                                                               String localFbBookId,
                                                               FixedPosition position,
                                                               String content) {
        List<BookNoteEntity> notes = bookNoteDao.getByLocalFbBookId(localFbBookId);
        if (notes == null || notes.isEmpty()) {
            return null;
        }

        BookNoteEntity exactMatch = null;
        BookNoteEntity positionMatch = null;
        BookNoteEntity contentMatch = null;
        int exactCount = 0;
        int positionCount = 0;
        int contentCount = 0;
        // An empty target text matches nothing, so then only the position can decide.
        String targetContent = safeCompareValue(content);
        for (BookNoteEntity note : notes) {
            if (note == null || note.getDeleted() != 0 || note.getType() != NOTE_TYPE_BOOKMARK) {
                continue;
            }
            boolean samePosition = note.getStartPara() == position.getParagraphIndex()
                    && note.getStartElmt() == position.getElementIndex()
                    && note.getStartChar() == position.getCharIndex();
            boolean sameContent = !TextUtils.isEmpty(targetContent)
                    && (TextUtils.equals(targetContent, safeCompareValue(note.getContent()))
                    || TextUtils.equals(targetContent, safeCompareValue(note.getSelectedText()))
                    || TextUtils.equals(targetContent, safeCompareValue(note.getAnchorText())));
            if (samePosition) {
                positionCount++;
                positionMatch = note;
            }
            if (sameContent) {
                contentCount++;
                contentMatch = note;
            }
            if (samePosition && sameContent) {
                exactCount++;
                exactMatch = note;
            }
        }

        if (exactCount == 1) {
            return exactMatch;
        }
        if (positionCount == 1) {
            return positionMatch;
        }
        if (contentCount == 1) {
            return contentMatch;
        }
        return null;
    }

    /**
     * Never-uploaded rows are removed outright, because the server never had them. Other rows
     * become tombstones (deleted=1, DELETE) that stay until a push succeeds and removes them.
     */
    private static void markDeleted(BookNoteDao bookNoteDao, BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return;
        }
        if (noteEntity.getSyncAction() == ACTION_ADD) {
            bookNoteDao.deleteByNoteKey(noteEntity.getNoteKey());
            return;
        }
        noteEntity.setDeleted(1);
        noteEntity.setSyncAction(ACTION_DELETE);
        noteEntity.setUpdateTime(currentTimeSeconds());
        bookNoteDao.insert(noteEntity);
    }

    /**
     * Pushes the user's pending rows and applies the delta the server returns. When the widget has
     * an article key, the whole list goes to the article push. Otherwise only rows whose remote
     * key is not a remembered article key are sent, and the rest stay pending. On success the
     * cursor is saved, sent adds and updates become clean, sent deletes are removed and the delta
     * is applied. On failure no row changes, so the rows go again next time.
     */
    private static void syncPendingNotes(final TextWidgetExt widget, final String currentUserId) {
        BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
        List<BookNoteEntity> items = bookNoteDao.getPendingSyncNotes(currentUserId);
        if (items == null || items.isEmpty()) {
            Log.i(TAG, "syncPendingNotes: no pending, articleKey=" + resolveArticleKey(widget));
            return;
        }

        String articleKey = resolveArticleKey(widget);
        Log.i(TAG, "syncPendingNotes: articleKey=" + articleKey + ", pendingCount=" + items.size());
        if (!TextUtils.isEmpty(articleKey)) {
            syncPendingArticleNotes(widget, currentUserId, articleKey, items, bookNoteDao);
            return;
        }

        JSONArray addArray = new JSONArray();
        JSONArray updateArray = new JSONArray();
        JSONArray deleteArray = new JSONArray();
        List<BookNoteEntity> uploadedNotes = new ArrayList<>();
        List<BookNoteEntity> uploadedDeleteNotes = new ArrayList<>();
        Set<String> locallyDeletedRemoteNoteKeys = new HashSet<>();

        for (BookNoteEntity pendingNote : items) {
            if (pendingNote == null) {
                continue;
            }
            // May fill the owner and the remote key from the row's local book before the skip
            // check below reads them.
            bindPendingNoteWithBookInfo(pendingNote, currentUserId);
            if (TextUtils.isEmpty(pendingNote.getRemoteBookKey())
                    || isKnownArticleKey(currentUserId, pendingNote.getRemoteBookKey())) {
                continue;
            }
            if (pendingNote.getSyncAction() == ACTION_DELETE) {
                deleteArray.put(buildDeleteJson(pendingNote));
                uploadedDeleteNotes.add(pendingNote);
                locallyDeletedRemoteNoteKeys.add(normalizeNoteKey(pendingNote.getNoteKey()));
                continue;
            }
            JSONObject noteJson;
            // A bookmark add is sent with the shorter label JSON; bookmark updates use the full
            // note JSON.
            if (pendingNote.getSyncAction() == ACTION_ADD && pendingNote.getType() == NOTE_TYPE_BOOKMARK) {
                noteJson = buildBookLabelAddJson(pendingNote);
            } else {
                noteJson = buildNoteJson(pendingNote);
            }
            // A row whose JSON cannot be built is left out of this push and stays pending.
            if (noteJson == null) {
                continue;
            }
            if (pendingNote.getSyncAction() == ACTION_ADD) {
                addArray.put(noteJson);
            } else {
                updateArray.put(noteJson);
            }
            uploadedNotes.add(pendingNote);
        }

        if (addArray.length() <= 0 && updateArray.length() <= 0 && deleteArray.length() <= 0) {
            return;
        }

        String localChangesJson = buildLocalChangesJson(addArray, updateArray, deleteArray);
        String deviceId = getSyncDeviceId(MyApplication.getContext());
        // The stored cursor is sent with the changes. It starts at 0 and is replaced by each
        // returned sync_time above 0.
        long syncTime = getBookNoteSyncTime(currentUserId);
        try {
            Log.i(TAG, "syncBookNote request: deviceId=" + deviceId + ", syncTime=" + syncTime
                    + ", localChanges=" + localChangesJson);
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            // Blocks the executor thread until the first response arrives.
            DataBean<JsonElement> dataBean = api.syncBookNote(deviceId, syncTime, localChangesJson).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                Log.i(TAG, "syncBookNote success: msg=" + dataBean.msg + ", data=" + dataBean.getData());
                BookNoteSyncDataBean syncDataBean = parseSyncData(dataBean.getData(), BookNoteSyncDataBean.class);
                if (syncDataBean != null && syncDataBean.getSync_time() > 0) {
                    saveBookNoteSyncTime(currentUserId, syncDataBean.getSync_time());
                }
                // Only rows that were actually sent are marked clean; skipped rows keep their
                // pending action.
                for (BookNoteEntity item : uploadedNotes) {
                    item.setDeleted(0);
                    item.setSyncAction(ACTION_NONE);
                    item.setUserId(currentUserId);
                    bookNoteDao.insert(item);
                }
                for (BookNoteEntity item : uploadedDeleteNotes) {
                    bookNoteDao.deleteByNoteKey(item.getNoteKey());
                }
                // Keys deleted in this push are passed on, so a delta that still lists them cannot
                // bring them back.
                applySyncDelta(widget, currentUserId, syncDataBean, locallyDeletedRemoteNoteKeys);
            } else if (dataBean != null) {
                Log.w(TAG, "syncBookNote: " + dataBean.msg + ", localChanges=" + localChangesJson);
            } else {
                Log.w(TAG, "syncBookNote: dataBean is null, localChanges=" + localChangesJson);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "syncPendingNotes failed, localChanges=" + localChangesJson, throwable);
        }
    }

    /**
     * Pushes the pending rows of one article through the article endpoint. A row is included when
     * its remote key is the article key or, given a widget, when it belongs to the open local
     * book. With no widget only the first test applies. Each included row gets the article key in
     * memory, and it is saved only for rows the server accepted.
     */
    private static void syncPendingArticleNotes(final TextWidgetExt widget,
                                                final String currentUserId,
                                                final String articleKey,
                                                final List<BookNoteEntity> pendingNotes,
                                                final BookNoteDao bookNoteDao) {
        String localFbBookId = resolveLocalFbBookId(widget);
        JSONArray addArray = new JSONArray();
        JSONArray updateArray = new JSONArray();
        JSONArray deleteArray = new JSONArray();
        List<BookNoteEntity> uploadedNotes = new ArrayList<>();
        List<BookNoteEntity> uploadedDeleteNotes = new ArrayList<>();
        Set<String> locallyDeletedRemoteNoteKeys = new HashSet<>();

        for (BookNoteEntity pendingNote : pendingNotes) {
            if (pendingNote == null || !isCurrentArticleNote(pendingNote, localFbBookId, articleKey)) {
                continue;
            }
            if (TextUtils.isEmpty(pendingNote.getUserId()) && !TextUtils.isEmpty(currentUserId)) {
                pendingNote.setUserId(currentUserId);
            }
            // Set in memory for the JSON and the clean-up; rows that end up not being sent are not
            // saved with it.
            pendingNote.setRemoteBookKey(articleKey);
            if (pendingNote.getSyncAction() == ACTION_DELETE) {
                deleteArray.put(buildDeleteJson(pendingNote));
                uploadedDeleteNotes.add(pendingNote);
                locallyDeletedRemoteNoteKeys.add(normalizeNoteKey(pendingNote.getNoteKey()));
                continue;
            }
            JSONObject noteJson;
            if (pendingNote.getSyncAction() == ACTION_ADD && pendingNote.getType() == NOTE_TYPE_BOOKMARK) {
                // Both builders write the same article JSON; a bookmark add is not shortened here
                // as it is on the book endpoint.
                noteJson = buildArticleBookLabelAddJson(pendingNote, articleKey);
            } else {
                noteJson = buildArticleNoteJson(pendingNote, articleKey);
            }
            if (noteJson == null) {
                continue;
            }
            // Rows still marked ADD go to the add list, and every other non-delete action goes to
            // update.
            if (pendingNote.getSyncAction() == ACTION_ADD) {
                addArray.put(noteJson);
            } else {
                updateArray.put(noteJson);
            }
            uploadedNotes.add(pendingNote);
        }

        if (addArray.length() <= 0 && updateArray.length() <= 0 && deleteArray.length() <= 0) {
            return;
        }

        String localChangesJson = buildLocalChangesJson(addArray, updateArray, deleteArray);
        try {
            // A null result (the call threw) or a non-zero code leaves every row pending.
            DataBean<JsonElement> dataBean = syncArticleLocalChanges(currentUserId, articleKey, localChangesJson);
            if (dataBean != null && dataBean.code == 0) {
                Log.i(TAG, "syncArticleNote success: msg=" + dataBean.msg + ", data=" + dataBean.getData());
                ArticleNoteSyncDataBean syncDataBean = parseSyncData(dataBean.getData(), ArticleNoteSyncDataBean.class);
                if (syncDataBean != null && syncDataBean.getSync_time() > 0) {
                    saveArticleNoteSyncTime(currentUserId, articleKey, syncDataBean.getSync_time());
                }
                for (BookNoteEntity item : uploadedNotes) {
                    item.setDeleted(0);
                    item.setSyncAction(ACTION_NONE);
                    item.setUserId(currentUserId);
                    item.setRemoteBookKey(articleKey);
                    bookNoteDao.insert(item);
                }
                for (BookNoteEntity item : uploadedDeleteNotes) {
                    bookNoteDao.deleteByNoteKey(item.getNoteKey());
                }
                applyArticleSyncDelta(widget, currentUserId, articleKey, syncDataBean, locallyDeletedRemoteNoteKeys);
            } else if (dataBean != null) {
                Log.w(TAG, "syncArticleNote: " + dataBean.msg + ", localChanges=" + localChangesJson);
            } else {
                Log.w(TAG, "syncArticleNote: dataBean is null, localChanges=" + localChangesJson);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "syncPendingArticleNotes failed, localChanges=" + localChangesJson, throwable);
        }
    }

    /**
     * Sends one article change set with the per-article cursor and, on code 0, stores the returned
     * sync_time. Shared by the pending push and syncArticleNoteDeleted. The article key is
     * remembered before the call, so it counts as known even if the call fails. Any exception is
     * logged and becomes a null result.
     */
    private static DataBean<JsonElement> syncArticleLocalChanges(String currentUserId,
                                                                  String articleKey,
                                                                  String localChangesJson) {
        try {
            String deviceId = getSyncDeviceId(MyApplication.getContext());
            long syncTime = getArticleNoteSyncTime(currentUserId, articleKey);
            rememberArticleKey(currentUserId, articleKey);
            Log.i(TAG, "syncArticleNote request: articleKey=" + articleKey
                    + ", deviceId=" + deviceId + ", syncTime=" + syncTime + ", localChanges=" + localChangesJson);
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            DataBean<JsonElement> dataBean = api.syncArticleNote(deviceId, syncTime, localChangesJson).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                ArticleNoteSyncDataBean syncDataBean = parseSyncData(dataBean.getData(), ArticleNoteSyncDataBean.class);
                if (syncDataBean != null && syncDataBean.getSync_time() > 0) {
                    saveArticleNoteSyncTime(currentUserId, articleKey, syncDataBean.getSync_time());
                }
            }
            return dataBean;
        } catch (Throwable throwable) {
            Log.e(TAG, "syncArticleLocalChanges failed, localChanges=" + localChangesJson, throwable);
            return null;
        }
    }

    /**
     * Fetches the full note list for the open book's remote key and merges it. Notes are linked to
     * the book first, so rows that only had the local id also carry the remote key the merge looks
     * up. A book with no remote key stops after that step.
     */
    private static void pullRemoteNotes(final TextWidgetExt widget, final String currentUserId) {
        try {
            BookInfo bookInfo = resolveCurrentBookInfo(widget);
            final String localFbBookId = resolveLocalFbBookId(widget);
            BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
            bindCurrentBookNotes(bookNoteDao, localFbBookId, bookInfo, currentUserId);
            String remoteBookKey = bookInfo == null ? null : bookInfo.getRemoteBookKey();
            if (TextUtils.isEmpty(remoteBookKey)) {
                return;
            }
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            DataBean<List<BookNoteItemBean>> dataBean = api.getBookNoteList(remoteBookKey).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                mergeRemoteNotes(widget, bookInfo, currentUserId, dataBean.getData());
            } else if (dataBean != null) {
                Log.w(TAG, "getBookNoteList: " + dataBean.msg + ", bookKey=" + remoteBookKey);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "pullRemoteNotes failed", throwable);
        }
    }

    /**
     * Article counterpart of pullRemoteNotes: the full list is fetched by article key, and no
     * remote book key is needed.
     */
    private static void pullRemoteArticleNotes(final TextWidgetExt widget,
                                               final String currentUserId,
                                               final String articleKey) {
        try {
            if (TextUtils.isEmpty(articleKey)) {
                return;
            }
            rememberArticleKey(currentUserId, articleKey);
            BookInfo bookInfo = resolveCurrentBookInfo(widget);
            String localFbBookId = resolveLocalFbBookId(widget);
            BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
            bindCurrentBookNotes(bookNoteDao, localFbBookId, bookInfo, currentUserId);
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            DataBean<List<ArticleNoteItemBean>> dataBean = api.getArticleNoteList(articleKey).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                mergeRemoteArticleNotes(widget, bookInfo, currentUserId, articleKey, dataBean.getData());
            } else if (dataBean != null) {
                Log.w(TAG, "getArticleNoteList: " + dataBean.msg + ", articleKey=" + articleKey);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "pullRemoteArticleNotes failed", throwable);
        }
    }

    /**
     * Reconciles a book's local rows with its full remote list. Each remote note is upserted. A
     * local row is then removed when it is clean and active, last updated more than five minutes
     * ago, not renamed onto a remote key in this merge, and absent from the list. A clean note
     * updated ten minutes ago that the server no longer lists is removed with its legacy row; one
     * updated two minutes ago is kept.
     */
    private static void mergeRemoteNotes(final TextWidgetExt widget,
                                         final BookInfo bookInfo,
                                         final String currentUserId,
                                         final List<BookNoteItemBean> remoteNotes) {
        AppDatabase appDatabase = MyApplication.getAppDatabase();
        BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
        BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
        BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
        String remoteBookKey = bookInfo == null ? null : bookInfo.getRemoteBookKey();
        if (TextUtils.isEmpty(remoteBookKey)) {
            return;
        }
        String localFbBookId = resolveLocalFbBookId(widget);
        String bookTitle = resolveBookTitle(widget, bookInfo);
        // Read before the upserts, so a row that upsertRemoteNote renames still appears here under
        // its old key.
        List<BookNoteEntity> localNotes = bookNoteDao.getByRemoteBookKey(remoteBookKey, currentUserId);
        Set<String> remoteNoteKeys = new HashSet<>();
        Set<String> matchedLocalKeys = new HashSet<>();
        RemoteHighlightResolver highlightResolver = new RemoteHighlightResolver(widget);
        if (remoteNotes != null) {
            for (BookNoteItemBean remoteNote : remoteNotes) {
                if (remoteNote == null || TextUtils.isEmpty(remoteNote.getNote_key())) {
                    continue;
                }
                remoteNoteKeys.add(normalizeNoteKey(remoteNote.getNote_key()));
                upsertRemoteNote(bookNoteDao, bookmarkDao, bookLabelDao, bookInfo, localFbBookId, currentUserId, bookTitle, remoteNote, matchedLocalKeys, highlightResolver);
            }
        }
        for (BookNoteEntity localNote : localNotes) {
            if (localNote == null) {
                continue;
            }
            // matchedLocalKeys matters because the stale copy of a renamed row carries the legacy
            // bookmark id that the rewritten row reuses, so removing its legacy row would delete
            // the bookmark the upsert just wrote.
            if (localNote.getSyncAction() == ACTION_NONE
                    && localNote.getDeleted() == 0
                    && !isRecentLocalNote(localNote)
                    && !matchedLocalKeys.contains(localNote.getNoteKey())
                    && !remoteNoteKeys.contains(localNote.getNoteKey())) {
                removeLegacyProjection(bookmarkDao, bookLabelDao, localNote);
                bookNoteDao.deleteByNoteKey(localNote.getNoteKey());
            }
        }
        // Reloads the reader's bookmarks on its UI thread once the merge is done.
        refreshWidgetBookmarks(widget);
    }

    /**
     * Article counterpart of mergeRemoteNotes. Article items are first converted to book items
     * with the article key as book key, and local rows are found by that key.
     */
    private static void mergeRemoteArticleNotes(final TextWidgetExt widget,
                                                final BookInfo bookInfo,
                                                final String currentUserId,
                                                final String articleKey,
                                                final List<ArticleNoteItemBean> remoteNotes) {
        AppDatabase appDatabase = MyApplication.getAppDatabase();
        BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
        BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
        BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
        String localFbBookId = resolveLocalFbBookId(widget);
        String bookTitle = resolveBookTitle(widget, bookInfo);
        List<BookNoteEntity> localNotes = bookNoteDao.getByRemoteBookKey(articleKey, currentUserId);
        Set<String> remoteNoteKeys = new HashSet<>();
        Set<String> matchedLocalKeys = new HashSet<>();
        RemoteHighlightResolver highlightResolver = new RemoteHighlightResolver(widget);
        if (remoteNotes != null) {
            for (ArticleNoteItemBean articleNote : remoteNotes) {
                BookNoteItemBean remoteNote = convertArticleNoteItem(articleNote, articleKey);
                if (remoteNote == null || TextUtils.isEmpty(remoteNote.getNote_key())) {
                    continue;
                }
                remoteNoteKeys.add(normalizeNoteKey(remoteNote.getNote_key()));
                upsertRemoteNote(bookNoteDao, bookmarkDao, bookLabelDao, bookInfo, localFbBookId, currentUserId, bookTitle, remoteNote, matchedLocalKeys, highlightResolver);
            }
        }
        for (BookNoteEntity localNote : localNotes) {
            if (localNote == null) {
                continue;
            }
            if (localNote.getSyncAction() == ACTION_NONE
                    && localNote.getDeleted() == 0
                    && !isRecentLocalNote(localNote)
                    && !matchedLocalKeys.contains(localNote.getNoteKey())
                    && !remoteNoteKeys.contains(localNote.getNoteKey())) {
                removeLegacyProjection(bookmarkDao, bookLabelDao, localNote);
                bookNoteDao.deleteByNoteKey(localNote.getNoteKey());
            }
        }
        refreshWidgetBookmarks(widget);
    }

    /**
     * 拉取全部书籍笔记变更（用于个人笔记页）。
     */
    private static void syncAllBookNotes(final String currentUserId) {
        try {
            String deviceId = getSyncDeviceId(MyApplication.getContext());
            long syncTime = getBookNoteSyncTime(currentUserId);
            // An empty change set turns the call into a pull of every book's changes since the
            // cursor.
            String localChangesJson = buildLocalChangesJson(new JSONArray(), new JSONArray(), new JSONArray());
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            DataBean<JsonElement> dataBean = api.syncBookNote(deviceId, syncTime, localChangesJson).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                BookNoteSyncDataBean syncDataBean = parseSyncData(dataBean.getData(), BookNoteSyncDataBean.class);
                if (syncDataBean != null && syncDataBean.getSync_time() > 0) {
                    saveBookNoteSyncTime(currentUserId, syncDataBean.getSync_time());
                }
                // There is no widget. Notes of existing rows keep their stored local id, and new
                // remote notes get no local id, so no legacy row is written for them.
                applySyncDelta(null, currentUserId, syncDataBean, null);
            } else if (dataBean != null) {
                Log.w(TAG, "syncAllBookNotes: " + dataBean.msg);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "syncAllBookNotes failed", throwable);
        }
    }

    /**
     * Pulls article-note changes for all articles with an empty change set. It uses the notes-page
     * cursor rather than any per-article cursor, then splits the result by article.
     */
    private static void syncAllArticleNotes(final String currentUserId) {
        try {
            String deviceId = getSyncDeviceId(MyApplication.getContext());
            long syncTime = getArticleNotePageSyncTime(currentUserId);
            String localChangesJson = buildLocalChangesJson(new JSONArray(), new JSONArray(), new JSONArray());
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            DataBean<JsonElement> dataBean = api.syncArticleNote(deviceId, syncTime, localChangesJson).blockingFirst();
            if (dataBean != null && dataBean.code == 0) {
                ArticleNoteSyncDataBean syncDataBean = parseSyncData(dataBean.getData(), ArticleNoteSyncDataBean.class);
                if (syncDataBean != null && syncDataBean.getSync_time() > 0) {
                    saveArticleNotePageSyncTime(currentUserId, syncDataBean.getSync_time());
                }
                applyAllArticleSyncDelta(currentUserId, syncDataBean);
            } else if (dataBean != null) {
                Log.w(TAG, "syncAllArticleNotes: " + dataBean.msg);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "syncAllArticleNotes failed", throwable);
        }
    }

    /**
     * Splits an all-articles delta into one pass per article key. Keys come from the updates and
     * from the local rows named by delete entries, and each key is remembered for the user. Each
     * pass gets the full delete list and only that article's updates. A delete whose note has no
     * local row adds no key.
     */
    private static void applyAllArticleSyncDelta(String currentUserId, ArticleNoteSyncDataBean syncDataBean) {
        if (syncDataBean == null) {
            return;
        }
        Set<String> articleKeys = new HashSet<>();
        List<ArticleNoteItemBean> updateData = syncDataBean.getUpdate_data();
        if (updateData != null) {
            for (ArticleNoteItemBean articleNote : updateData) {
                if (articleNote != null && !TextUtils.isEmpty(articleNote.getArticle_key())) {
                    articleKeys.add(articleNote.getArticle_key());
                    rememberArticleKey(currentUserId, articleNote.getArticle_key());
                }
            }
        }
        List<BookNoteDeletedItemBean> deleteData = syncDataBean.getDelete_data();
        if (deleteData != null) {
            BookNoteDao bookNoteDao = MyApplication.getAppDatabase().bookNoteDao();
            for (BookNoteDeletedItemBean deletedNote : deleteData) {
                if (deletedNote == null || TextUtils.isEmpty(deletedNote.getNote_key())) {
                    continue;
                }
                BookNoteEntity localNote = bookNoteDao.getByNoteKey(normalizeNoteKey(deletedNote.getNote_key()));
                if (localNote != null && !TextUtils.isEmpty(localNote.getRemoteBookKey())) {
                    articleKeys.add(localNote.getRemoteBookKey());
                    rememberArticleKey(currentUserId, localNote.getRemoteBookKey());
                }
            }
        }
        for (String articleKey : articleKeys) {
            if (TextUtils.isEmpty(articleKey)) {
                continue;
            }
            ArticleNoteSyncDataBean scopedData = new ArticleNoteSyncDataBean();
            // applyArticleSyncDelta removes only rows whose remote key is this article or empty,
            // so sharing the whole list does not remove other articles' notes.
            scopedData.setDelete_data(deleteData);
            scopedData.setSync_time(syncDataBean.getSync_time());
            if (updateData != null) {
                List<ArticleNoteItemBean> notes = new ArrayList<>();
                for (ArticleNoteItemBean articleNote : updateData) {
                    if (articleNote != null && TextUtils.equals(articleKey, articleNote.getArticle_key())) {
                        notes.add(articleNote);
                    }
                }
                scopedData.setUpdate_data(notes);
            }
            applyArticleSyncDelta(null, currentUserId, articleKey, scopedData, null);
        }
    }

    /**
     * Applies a book-note delta: removals first, then upserts, each note stored under the book its
     * book_key names. Only notes of the open book get the widget's local id, title and text
     * resolver; other notes keep what their row already had. Keys in locallyDeletedRemoteNoteKeys
     * are not upserted. The reader reloads only when a note of the open book was touched.
     */
    private static void applySyncDelta(final TextWidgetExt widget,
                                       final String currentUserId,
                                       final BookNoteSyncDataBean syncDataBean,
                                       final Set<String> locallyDeletedRemoteNoteKeys) {
        if (syncDataBean == null) {
            return;
        }
        AppDatabase appDatabase = MyApplication.getAppDatabase();
        BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
        BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
        BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
        BookInfoDao bookInfoDao = appDatabase.bookInfoDao();
        BookInfo currentBookInfo = resolveCurrentBookInfo(widget);
        String currentRemoteBookKey = currentBookInfo == null ? null : currentBookInfo.getRemoteBookKey();
        String currentLocalFbBookId = resolveLocalFbBookId(widget);
        String currentBookTitle = resolveBookTitle(widget, currentBookInfo);
        boolean currentBookChanged = false;

        List<BookNoteDeletedItemBean> deleteData = syncDataBean.getDelete_data();
        if (deleteData != null) {
            for (BookNoteDeletedItemBean deletedNote : deleteData) {
                if (deletedNote == null || TextUtils.isEmpty(deletedNote.getNote_key())) {
                    continue;
                }
                String noteKey = normalizeNoteKey(deletedNote.getNote_key());
                BookNoteEntity localNote = bookNoteDao.getByNoteKey(noteKey);
                if (localNote == null) {
                    continue;
                }
                // Deletes of other books' notes are applied too, but they do not trigger a reader
                // reload.
                if (!TextUtils.isEmpty(currentRemoteBookKey)
                        && TextUtils.equals(currentRemoteBookKey, localNote.getRemoteBookKey())) {
                    currentBookChanged = true;
                }
                removeLegacyProjection(bookmarkDao, bookLabelDao, localNote);
                bookNoteDao.deleteByNoteKey(noteKey);
            }
        }

        List<BookNoteItemBean> updateData = syncDataBean.getUpdate_data();
        if (updateData == null) {
            if (currentBookChanged) {
                refreshWidgetBookmarks(widget);
            }
            return;
        }
        RemoteHighlightResolver highlightResolver = new RemoteHighlightResolver(widget);
        for (BookNoteItemBean remoteNote : updateData) {
            if (remoteNote == null || TextUtils.isEmpty(remoteNote.getNote_key())) {
                continue;
            }
            String noteKey = normalizeNoteKey(remoteNote.getNote_key());
            if (locallyDeletedRemoteNoteKeys != null && locallyDeletedRemoteNoteKeys.contains(noteKey)) {
                continue;
            }
            String remoteBookKey = remoteNote.getBook_key();
            BookInfo noteBookInfo = resolveBookInfoByRemoteKey(bookInfoDao, currentBookInfo, remoteBookKey);
            // Null for other books, so upsertRemoteNote keeps whatever local id the row already
            // had.
            String localFbBookId = TextUtils.equals(currentRemoteBookKey, remoteBookKey) ? currentLocalFbBookId : null;
            String bookTitle = TextUtils.equals(currentRemoteBookKey, remoteBookKey) ? currentBookTitle : (noteBookInfo == null ? "" : noteBookInfo.getTitle());
            // The resolver searches the open book's text, so it is passed only for notes of that
            // book.
            upsertRemoteNote(
                    bookNoteDao,
                    bookmarkDao,
                    bookLabelDao,
                    noteBookInfo,
                    localFbBookId,
                    currentUserId,
                    bookTitle,
                    remoteNote,
                    null,
                    TextUtils.equals(currentRemoteBookKey, remoteBookKey) ? highlightResolver : null
            );
            if (!TextUtils.isEmpty(currentRemoteBookKey) && TextUtils.equals(currentRemoteBookKey, remoteBookKey)) {
                currentBookChanged = true;
            }
        }
        if (currentBookChanged) {
            refreshWidgetBookmarks(widget);
        }
    }

    /**
     * Applies an article delta. A delete removes a local row only when that row belongs to this
     * article or has no remote key. Every update is stored against the widget's book info, local
     * id and title, or none of them without a widget. Any delete or update triggers a reader
     * reload.
     */
    private static void applyArticleSyncDelta(final TextWidgetExt widget,
                                              final String currentUserId,
                                              final String articleKey,
                                              final ArticleNoteSyncDataBean syncDataBean,
                                              final Set<String> locallyDeletedRemoteNoteKeys) {
        if (syncDataBean == null || TextUtils.isEmpty(articleKey)) {
            return;
        }

        AppDatabase appDatabase = MyApplication.getAppDatabase();
        BookNoteDao bookNoteDao = appDatabase.bookNoteDao();
        BookmarkDao bookmarkDao = appDatabase.bookmarkDao();
        BookLabelDao bookLabelDao = appDatabase.bookLabelDao();
        BookInfo currentBookInfo = resolveCurrentBookInfo(widget);
        String currentLocalFbBookId = resolveLocalFbBookId(widget);
        String currentBookTitle = resolveBookTitle(widget, currentBookInfo);
        boolean currentBookChanged = false;

        List<BookNoteDeletedItemBean> deleteData = syncDataBean.getDelete_data();
        if (deleteData != null) {
            for (BookNoteDeletedItemBean deletedNote : deleteData) {
                if (deletedNote == null || TextUtils.isEmpty(deletedNote.getNote_key())) {
                    continue;
                }
                String noteKey = normalizeNoteKey(deletedNote.getNote_key());
                BookNoteEntity localNote = bookNoteDao.getByNoteKey(noteKey);
                if (localNote == null) {
                    continue;
                }
                if (TextUtils.isEmpty(localNote.getRemoteBookKey())
                        || TextUtils.equals(articleKey, localNote.getRemoteBookKey())) {
                    removeLegacyProjection(bookmarkDao, bookLabelDao, localNote);
                    bookNoteDao.deleteByNoteKey(noteKey);
                    currentBookChanged = true;
                }
            }
        }

        List<ArticleNoteItemBean> updateData = syncDataBean.getUpdate_data();
        if (updateData != null) {
            RemoteHighlightResolver highlightResolver = new RemoteHighlightResolver(widget);
            for (ArticleNoteItemBean articleNote : updateData) {
                BookNoteItemBean remoteNote = convertArticleNoteItem(articleNote, articleKey);
                if (remoteNote == null || TextUtils.isEmpty(remoteNote.getNote_key())) {
                    continue;
                }
                String noteKey = normalizeNoteKey(remoteNote.getNote_key());
                if (locallyDeletedRemoteNoteKeys != null && locallyDeletedRemoteNoteKeys.contains(noteKey)) {
                    continue;
                }
                upsertRemoteNote(
                        bookNoteDao,
                        bookmarkDao,
                        bookLabelDao,
                        currentBookInfo,
                        currentLocalFbBookId,
                        currentUserId,
                        currentBookTitle,
                        remoteNote,
                        null,
                        highlightResolver
                );
                currentBookChanged = true;
            }
        }

        if (currentBookChanged) {
            refreshWidgetBookmarks(widget);
        }
    }

    /**
     * Stores one remote note locally and returns the row. The row is found by normalized key. When
     * none exists and the remote note has no range, a local row with matching text may be taken
     * over and renamed to the remote key, and its old row is deleted afterwards. The row is then
     * marked clean, owned by the user, and given a fresh legacy bookmark or label. Returns null
     * for a null DAO or note, or an empty key.
     */
    private static BookNoteEntity upsertRemoteNote(final BookNoteDao bookNoteDao,
                                                   final BookmarkDao bookmarkDao,
                                                   final BookLabelDao bookLabelDao,
                                                   final BookInfo bookInfo,
                                                   final String localFbBookId,
                                                   final String currentUserId,
                                                   final String bookTitle,
                                                   final BookNoteItemBean remoteNote,
                                                   final Set<String> matchedLocalKeys,
                                                   final RemoteHighlightResolver highlightResolver) {
        if (bookNoteDao == null || remoteNote == null || TextUtils.isEmpty(remoteNote.getNote_key())) {
            return null;
        }
        String noteKey = normalizeNoteKey(remoteNote.getNote_key());
        String replacedNoteKey = null;
        BookNoteEntity noteEntity = bookNoteDao.getByNoteKey(noteKey);
        // Notes that arrive with a range are never matched to local rows by text.
        if (noteEntity == null && !hasRemoteHighlightRange(remoteNote)) {
            BookNoteEntity candidate = findExistingLocalCandidate(bookNoteDao, currentUserId, remoteNote);
            if (candidate != null) {
                noteEntity = candidate;
                if (!TextUtils.equals(candidate.getNoteKey(), noteKey)) {
                    replacedNoteKey = candidate.getNoteKey();
                    if (matchedLocalKeys != null) {
                        matchedLocalKeys.add(replacedNoteKey);
                    }
                }
            }
        }
        // The legacy row is removed under the note's old type and position, before
        // fillRemoteFields can change them; otherwise the old bookmark or label would stay behind.
        if (noteEntity != null) {
            removeLegacyProjection(bookmarkDao, bookLabelDao, noteEntity);
        }
        if (noteEntity == null) {
            noteEntity = new BookNoteEntity();
        }
        noteEntity.setNoteKey(noteKey);
        // Keeping the row's own local id matters when callers pass null for books other than the
        // open one.
        String localFbBookId2 = firstNonEmpty(
                noteEntity != null && !"".equals(noteEntity.getLocalFbBookId()) ? noteEntity.getLocalFbBookId() : null, // 使用现有的 localFbBookId，如果存在且不为空
                localFbBookId // 如果现有没有，则使用传入的参数
        );
        fillCommonBookInfo(noteEntity, bookInfo, localFbBookId2, currentUserId);
        // Runs before fillRemoteFields, so the search sees the row's old text and stored range.
        ResolvedHighlightRange resolvedRange = resolveRemoteHighlightRangeIfNeeded(noteEntity, remoteNote, highlightResolver);
        fillRemoteFields(noteEntity, remoteNote, currentTimeSeconds(), resolvedRange);
        noteEntity.setSyncAction(ACTION_NONE);
        noteEntity.setDeleted(0);
        noteEntity.setUserId(currentUserId);

        if (noteEntity.getType() == NOTE_TYPE_BOOKMARK) {
            upsertLegacyBookLabel(bookLabelDao, noteEntity);
        } else {
            upsertLegacyBookmark(bookmarkDao, noteEntity, TextUtils.isEmpty(bookTitle) ? "" : bookTitle);
        }
        bookNoteDao.insert(noteEntity);
        // The row under the old key is deleted only after the renamed row is saved, and never when
        // the two keys are equal.
        if (!TextUtils.isEmpty(replacedNoteKey) && !TextUtils.equals(replacedNoteKey, noteEntity.getNoteKey())) {
            bookNoteDao.deleteByNoteKey(replacedNoteKey);
        }
        return noteEntity;
    }

    /**
     * Book info for a remote book key. It is the current book when the key is empty or equals the
     * current book's key. Otherwise a lookup, or null without a DAO.
     */
    private static BookInfo resolveBookInfoByRemoteKey(BookInfoDao bookInfoDao,
                                                       BookInfo currentBookInfo,
                                                       String remoteBookKey) {
        if (TextUtils.isEmpty(remoteBookKey)) {
            return currentBookInfo;
        }
        if (currentBookInfo != null && TextUtils.equals(remoteBookKey, currentBookInfo.getRemoteBookKey())) {
            return currentBookInfo;
        }
        if (bookInfoDao == null) {
            return null;
        }
        return bookInfoDao.getBookInfoByRemoteBookKey(remoteBookKey);
    }

    /**
     * Turns an article note item into a book note item so the book merge code can store it; the
     * article key becomes the book key. Mark type is derived from the type: bookmarks get 0 and
     * other types DEFAULT_MARK_TYPE. Returns null for a null item or an empty note or article key.
     */
    private static BookNoteItemBean convertArticleNoteItem(ArticleNoteItemBean articleNote, String articleKey) {
        if (articleNote == null || TextUtils.isEmpty(articleNote.getNote_key()) || TextUtils.isEmpty(articleKey)) {
            return null;
        }
        BookNoteItemBean remoteNote = new BookNoteItemBean();
        remoteNote.setNote_key(articleNote.getNote_key());
        remoteNote.setBook_key(articleKey);
        remoteNote.setType(articleNote.getType());
        remoteNote.setText(articleNote.getText());
        remoteNote.setContent(articleNote.getContent());
        remoteNote.setProgress(articleNote.getProgress());
        remoteNote.setChap_idx(articleNote.getChap_idx());
        remoteNote.setChapter_title(articleNote.getChapter_title());
        remoteNote.setAnchor_text(articleNote.getAnchor_text());
        remoteNote.setMark_type(articleNote.getType() == NOTE_TYPE_BOOKMARK ? 0 : DEFAULT_MARK_TYPE);
        remoteNote.setLine_color(articleNote.getLine_color());
        remoteNote.setPrefix(articleNote.getPrefix());
        remoteNote.setSuffix(articleNote.getSuffix());
        remoteNote.setStart_para(articleNote.getStart_para());
        remoteNote.setStart_elmt(articleNote.getStart_elmt());
        remoteNote.setStart_char(articleNote.getStart_char());
        remoteNote.setEnd_para(articleNote.getEnd_para());
        remoteNote.setEnd_elmt(articleNote.getEnd_elmt());
        remoteNote.setEnd_char(articleNote.getEnd_char());
        remoteNote.setUpdate_time(articleNote.getUpdate_time());
        return remoteNote;
    }

    /**
     * Fills an empty owner from the signed-in user, then from the local book, and an empty remote
     * key from the local book. Existing values are never replaced, and the row is saved only when
     * something changed.
     */
    private static void bindPendingNoteWithBookInfo(final BookNoteEntity noteEntity, final String currentUserId) {
        if (noteEntity == null) {
            return;
        }
        boolean changed = false;
        if (TextUtils.isEmpty(noteEntity.getUserId()) && !TextUtils.isEmpty(currentUserId)) {
            noteEntity.setUserId(currentUserId);
            changed = true;
        }
        if (noteEntity.getLocalBookKey() > 0) {
            BookInfo bookInfo = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(noteEntity.getLocalBookKey()));
            if (bookInfo != null) {
                if (TextUtils.isEmpty(noteEntity.getRemoteBookKey()) && !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                    noteEntity.setRemoteBookKey(bookInfo.getRemoteBookKey());
                    changed = true;
                }
                if (TextUtils.isEmpty(noteEntity.getUserId()) && !TextUtils.isEmpty(bookInfo.getUserId())) {
                    noteEntity.setUserId(bookInfo.getUserId());
                    changed = true;
                }
            }
        }
        if (changed) {
            MyApplication.getAppDatabase().bookNoteDao().insert(noteEntity);
        }
    }

    /**
     * Gathers every note tied to the open book by local id, local book key or remote book key (the
     * last queried with the user id). It fills in whichever of those links and the owner are
     * missing, so later lookups by any of the keys find the rows.
     */
    private static void bindCurrentBookNotes(final BookNoteDao bookNoteDao,
                                             final String localFbBookId,
                                             final BookInfo bookInfo,
                                             final String currentUserId) {
        if (bookNoteDao == null || TextUtils.isEmpty(localFbBookId)) {
            return;
        }
        List<BookNoteEntity> linkedNotes = new ArrayList<>();
        addUniqueNotes(linkedNotes, bookNoteDao.getByLocalFbBookId(localFbBookId));
        if (bookInfo != null) {
            if (bookInfo.getKey() > 0) {
                addUniqueNotes(linkedNotes, bookNoteDao.getByLocalBookKey(bookInfo.getKey()));
            }
            if (!TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                addUniqueNotes(linkedNotes, bookNoteDao.getByRemoteBookKey(bookInfo.getRemoteBookKey(), currentUserId));
            }
        }
        for (BookNoteEntity noteEntity : linkedNotes) {
            if (noteEntity == null) {
                continue;
            }
            boolean changed = false;
            if (TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
                noteEntity.setLocalFbBookId(localFbBookId);
                changed = true;
            }
            if (noteEntity.getLocalBookKey() <= 0 && bookInfo != null) {
                noteEntity.setLocalBookKey(bookInfo.getKey());
                changed = true;
            }
            if (TextUtils.isEmpty(noteEntity.getRemoteBookKey()) && bookInfo != null && !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
                noteEntity.setRemoteBookKey(bookInfo.getRemoteBookKey());
                changed = true;
            }
            if (TextUtils.isEmpty(noteEntity.getUserId()) && !TextUtils.isEmpty(currentUserId)) {
                noteEntity.setUserId(currentUserId);
                changed = true;
            }
            if (changed) {
                bookNoteDao.insert(noteEntity);
            }
        }
    }

    /**
     * Appends source rows to target, skipping nulls, rows without a key and keys already present,
     * so a row reached through two keys is handled once.
     */
    private static void addUniqueNotes(final List<BookNoteEntity> target, final List<BookNoteEntity> source) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        Set<String> existingNoteKeys = new HashSet<>();
        for (BookNoteEntity item : target) {
            if (item != null && !TextUtils.isEmpty(item.getNoteKey())) {
                existingNoteKeys.add(item.getNoteKey());
            }
        }
        for (BookNoteEntity item : source) {
            if (item == null || TextUtils.isEmpty(item.getNoteKey()) || existingNoteKeys.contains(item.getNoteKey())) {
                continue;
            }
            target.add(item);
            existingNoteKeys.add(item.getNoteKey());
        }
    }

    /**
     * Copies book and owner links onto a row. With book info, the local book key is always
     * overwritten. The remote key is overwritten only when the row has none or still has a pending
     * action, so a clean synced row keeps its key. A null book info leaves both alone.
     */
    private static void fillCommonBookInfo(final BookNoteEntity noteEntity,
                                           final BookInfo bookInfo,
                                           final String localFbBookId,
                                           final String currentUserId) {
        if (noteEntity == null) {
            return;
        }
        if (bookInfo != null) {
            noteEntity.setLocalBookKey(bookInfo.getKey());
            // For a pending row, the remote key may become null when the book has none. Callers
            // that know an article key set it again afterwards.
            if (TextUtils.isEmpty(noteEntity.getRemoteBookKey()) || noteEntity.getSyncAction() != ACTION_NONE) {
                noteEntity.setRemoteBookKey(bookInfo.getRemoteBookKey());
            }
            // 只在用户ID未设置时才设置，避免覆盖已有的用户ID
            if (TextUtils.isEmpty(noteEntity.getUserId()) && !TextUtils.isEmpty(bookInfo.getUserId())) {
                noteEntity.setUserId(bookInfo.getUserId());
            }
        }
        // An empty local id leaves the stored one in place.
        if (!TextUtils.isEmpty(localFbBookId)) {
            noteEntity.setLocalFbBookId(localFbBookId);
        }
        // 只在用户ID未设置时才设置，避免覆盖已有的用户ID
        if (TextUtils.isEmpty(noteEntity.getUserId()) && !TextUtils.isEmpty(currentUserId)) {
            noteEntity.setUserId(currentUserId);
        }
    }

    /**
     * Copies a legacy bookmark into the row. A non-empty idea makes the row an idea with that
     * content. Otherwise a new row (update time 0 or less) or a pending non-idea row becomes a
     * highlight, while a clean row or a pending idea keeps its type. Content is never cleared
     * here. The end defaults to the start when the bookmark has none, and chapter fields follow
     * the start paragraph.
     */
    private static void fillBookmarkFields(final BookNoteEntity noteEntity,
                                           final TextWidgetExt widget,
                                           final Bookmark bookmark,
                                           final String idea,
                                           final String readProgress,
                                           final String anchorText,
                                           final long updateTime) {
        String selectedText = safeBookmarkText(bookmark);
        // Prefix and suffix stay empty unless the bookmark text is found within about 2048
        // characters from the start of the shown page; without a widget they are always empty.
        NoteTextContext textContext = extractNoteTextContext(widget, selectedText);
        if (!TextUtils.isEmpty(idea)) {
            noteEntity.setType(NOTE_TYPE_IDEA);
            noteEntity.setContent(idea);
        } else if (noteEntity.getUpdateTime() <= 0
                || (noteEntity.getSyncAction() != ACTION_NONE && noteEntity.getType() != NOTE_TYPE_IDEA)) {
            noteEntity.setType(NOTE_TYPE_HIGHLIGHT);
        }
        noteEntity.setSelectedText(selectedText);
        noteEntity.setPrefixText(textContext.prefix);
        noteEntity.setSuffixText(textContext.suffix);
        noteEntity.setProgress(TextUtils.isEmpty(readProgress) ? DEFAULT_PROGRESS : readProgress);
        noteEntity.setChapIdx(resolveChapterIndex(widget, bookmark.getParagraphIndex()));
        noteEntity.setChapterTitle(resolveChapterTitle(widget, bookmark.getParagraphIndex()));
        noteEntity.setAnchorText(anchorText);
        noteEntity.setMarkType(DEFAULT_MARK_TYPE);
        noteEntity.setLineColor(resolveLineColor(bookmark.getStyleId()));
        noteEntity.setStartPara(bookmark.getParagraphIndex());
        noteEntity.setStartElmt(bookmark.getElementIndex());
        noteEntity.setStartChar(bookmark.getCharIndex());
        Position endPosition = bookmark.getEnd();
        noteEntity.setEndPara(endPosition == null ? bookmark.getParagraphIndex() : endPosition.getParagraphIndex());
        noteEntity.setEndElmt(endPosition == null ? bookmark.getElementIndex() : endPosition.getElementIndex());
        noteEntity.setEndChar(endPosition == null ? bookmark.getCharIndex() : endPosition.getCharIndex());
        noteEntity.setModelId(bookmark.ModelId);
        // A style id of 0 or less is stored as DEFAULT_STYLE_ID, while the line color above is
        // still taken from the raw id.
        noteEntity.setStyleId(bookmark.getStyleId() > 0 ? bookmark.getStyleId() : DEFAULT_STYLE_ID);
        noteEntity.setBookmarkData(SerializerUtil.serialize(bookmark));
        // An update time of 0 or less means now.
        noteEntity.setUpdateTime(updateTime > 0 ? updateTime : currentTimeSeconds());
    }

    /**
     * Turns the row into a bookmark-type note at a single point: start and end are the same
     * position. Highlight-only fields are cleared, and mark type, style and bookmark data are
     * reset. The update time is left to the caller.
     */
    private static void fillBookLabelFields(final BookNoteEntity noteEntity,
                                            final TextWidgetExt widget,
                                            final Position position,
                                            final String content,
                                            final String readProgress,
                                            final String anchorText) {
        noteEntity.setType(NOTE_TYPE_BOOKMARK);
        noteEntity.setContent(content);
        noteEntity.setSelectedText(content);
        noteEntity.setPrefixText(null);
        noteEntity.setSuffixText(null);
        noteEntity.setProgress(TextUtils.isEmpty(readProgress) ? DEFAULT_PROGRESS : readProgress);
        noteEntity.setChapIdx(resolveChapterIndex(widget, position.getParagraphIndex()));
        noteEntity.setChapterTitle(resolveChapterTitle(widget, position.getParagraphIndex()));
        noteEntity.setAnchorText(anchorText);
        noteEntity.setMarkType(0);
        noteEntity.setLineColor(null);
        noteEntity.setStartPara(position.getParagraphIndex());
        noteEntity.setStartElmt(position.getElementIndex());
        noteEntity.setStartChar(position.getCharIndex());
        noteEntity.setEndPara(position.getParagraphIndex());
        noteEntity.setEndElmt(position.getElementIndex());
        noteEntity.setEndChar(position.getCharIndex());
        noteEntity.setModelId(null);
        noteEntity.setStyleId(0);
        noteEntity.setBookmarkData(null);
    }

    /**
     * Merges a remote note into a row. Text fields take the remote value when it is non-empty and
     * keep the local one otherwise, while type, chapter index and remote key always come from the
     * server. The local values are captured before any setter runs.
     */
    private static void fillRemoteFields(final BookNoteEntity noteEntity,
                                         final BookNoteItemBean remoteNote,
                                         final long fallbackUpdateTime,
                                         final ResolvedHighlightRange resolvedRange) {
        String localContent = noteEntity.getContent();
        String localSelectedText = noteEntity.getSelectedText();
        String localPrefix = noteEntity.getPrefixText();
        String localSuffix = noteEntity.getSuffixText();
        String localProgress = noteEntity.getProgress();
        String localAnchorText = noteEntity.getAnchorText();
        String localChapterTitle = noteEntity.getChapterTitle();
        String localLineColor = noteEntity.getLineColor();
        int localMarkType = noteEntity.getMarkType();
        int styleId = noteEntity.getStyleId();
        int startPara = noteEntity.getStartPara();
        int startElmt = noteEntity.getStartElmt();
        int startChar = noteEntity.getStartChar();
        int endPara = noteEntity.getEndPara();
        int endElmt = noteEntity.getEndElmt();
        int endChar = noteEntity.getEndChar();
        // A remote range of all zeros does not overwrite a row that already has a range or
        // bookmark data. A row at 12,0,3 to 12,0,9 keeps it when the server sends zeros.
        boolean preserveExistingHighlightRange = hasStoredHighlightProjection(noteEntity) && !hasRemoteHighlightRange(remoteNote);
        noteEntity.setRemoteBookKey(remoteNote.getBook_key());
        noteEntity.setType(remoteNote.getType());
        noteEntity.setContent(firstNonEmpty(remoteNote.getContent(), localContent));
        noteEntity.setSelectedText(firstNonEmpty(remoteNote.getText(), localSelectedText, deriveSelectedText(remoteNote, remoteNote.getType())));
        noteEntity.setPrefixText(firstNonEmpty(remoteNote.getPrefix(), localPrefix));
        noteEntity.setSuffixText(firstNonEmpty(remoteNote.getSuffix(), localSuffix));
        noteEntity.setProgress(TextUtils.isEmpty(remoteNote.getProgress()) ? firstNonEmpty(localProgress, DEFAULT_PROGRESS) : remoteNote.getProgress());
        noteEntity.setChapIdx(remoteNote.getChap_idx());
        noteEntity.setChapterTitle(firstNonEmpty(remoteNote.getChapter_title(), localChapterTitle));
        noteEntity.setAnchorText(firstNonEmpty(remoteNote.getAnchor_text(), localAnchorText));
        // A remote mark type of 0 keeps a non-zero local one: local 2 with remote 0 stores 2.
        noteEntity.setMarkType(remoteNote.getMark_type() == 0 && localMarkType != 0 ? localMarkType : remoteNote.getMark_type());
        noteEntity.setLineColor(firstNonEmpty(remoteNote.getLine_color(), localLineColor));
        if (preserveExistingHighlightRange) {
            noteEntity.setStartPara(startPara);
            noteEntity.setStartElmt(startElmt);
            noteEntity.setStartChar(startChar);
            noteEntity.setEndPara(endPara);
            noteEntity.setEndElmt(endElmt);
            noteEntity.setEndChar(endChar);
        } else if (resolvedRange != null) {
            noteEntity.setStartPara(resolvedRange.startPara);
            noteEntity.setStartElmt(resolvedRange.startElmt);
            noteEntity.setStartChar(resolvedRange.startChar);
            noteEntity.setEndPara(resolvedRange.endPara);
            noteEntity.setEndElmt(resolvedRange.endElmt);
            noteEntity.setEndChar(resolvedRange.endChar);
        } else {
            noteEntity.setStartPara(remoteNote.getStart_para());
            noteEntity.setStartElmt(remoteNote.getStart_elmt());
            noteEntity.setStartChar(remoteNote.getStart_char());
            noteEntity.setEndPara(remoteNote.getEnd_para());
            noteEntity.setEndElmt(remoteNote.getEnd_elmt());
            noteEntity.setEndChar(remoteNote.getEnd_char());
        }
        // The style follows the line color, with the row's earlier positive style id, or the
        // current one, as fallback.
        int resolvedStyleId = resolveStyleId(noteEntity.getMarkType(), noteEntity.getLineColor(), styleId > 0 ? styleId : noteEntity.getStyleId());
        noteEntity.setStyleId(resolvedStyleId);
        noteEntity.setUpdateTime(remoteNote.getUpdate_time() > 0 ? remoteNote.getUpdate_time() : fallbackUpdateTime);
        // Non-bookmark types get a UUID legacy id and rebuilt bookmark data so they can be shown
        // as legacy bookmarks. Bookmark types are shown as labels and drop both.
        if (noteEntity.getType() != NOTE_TYPE_BOOKMARK) {
            String bookmarkUid = ensureBookmarkUid(noteEntity.getLegacyBookmarkId(), noteEntity.getNoteKey());
            noteEntity.setLegacyBookmarkId(bookmarkUid);
            noteEntity.setBookmarkData(buildBookmarkData(noteEntity, bookmarkUid, null));
        } else {
            noteEntity.setBookmarkData(null);
            noteEntity.setLegacyBookmarkId(null);
        }
    }

    /**
     * Writes a note's legacy bookmark row and needs both a legacy id and a local book id. An
     * existing row keeps its stored position unless it has none. The tag is the note content for
     * ideas and null otherwise. Nothing is written when no bookmark data can be built.
     */
    private static void upsertLegacyBookmark(final BookmarkDao bookmarkDao, final BookNoteEntity noteEntity, final String bookTitle) {
        if (bookmarkDao == null || noteEntity == null || TextUtils.isEmpty(noteEntity.getLegacyBookmarkId())
                || TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
            return;
        }
        BookmarkEntity existingBookmark = bookmarkDao.getBookmarkById(noteEntity.getLegacyBookmarkId());
        BookmarkEntity bookmarkEntity = existingBookmark == null ? new BookmarkEntity() : existingBookmark;
        bookmarkEntity.setId(noteEntity.getLegacyBookmarkId());
        bookmarkEntity.setBookId(noteEntity.getLocalFbBookId());
        if (existingBookmark == null || TextUtils.isEmpty(existingBookmark.getPosition())) {
            bookmarkEntity.setPosition(buildPositionString(noteEntity.getStartPara(), noteEntity.getStartElmt(), noteEntity.getStartChar()));
        }
        bookmarkEntity.setTag(noteEntity.getType() == NOTE_TYPE_IDEA ? noteEntity.getContent() : null);
        String bookmarkData = buildBookmarkData(noteEntity, noteEntity.getLegacyBookmarkId(), bookTitle);
        if (TextUtils.isEmpty(bookmarkData)) {
            return;
        }
        bookmarkEntity.setBookmark(bookmarkData);
        noteEntity.setBookmarkData(bookmarkData);
        if (existingBookmark == null) {
            bookmarkDao.insert(bookmarkEntity);
        } else {
            bookmarkDao.update(bookmarkEntity);
        }
    }

    /**
     * Writes the label row at the note's start position. When none exists there it inserts one;
     * otherwise it updates that label's text to the content or, when the content is empty, the
     * anchor.
     */
    private static void upsertLegacyBookLabel(final BookLabelDao bookLabelDao, final BookNoteEntity noteEntity) {
        if (bookLabelDao == null || noteEntity == null || TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
            return;
        }
        String position = buildPositionString(noteEntity.getStartPara(), noteEntity.getStartElmt(), noteEntity.getStartChar());
        BookLabelEntity oldLabel = bookLabelDao.getBookLabelByBookIdAndPosition(noteEntity.getLocalFbBookId(), position);
        if (oldLabel == null) {
            BookLabelEntity bookLabelEntity = new BookLabelEntity();
            bookLabelEntity.setBookId(noteEntity.getLocalFbBookId());
            bookLabelEntity.setPosition(position);
            bookLabelEntity.setContent(firstNonEmpty(noteEntity.getContent(), noteEntity.getAnchorText()));
            bookLabelDao.insert(bookLabelEntity);
            return;
        }
        oldLabel.setContent(firstNonEmpty(noteEntity.getContent(), noteEntity.getAnchorText()));
        bookLabelDao.update(oldLabel);
    }

    /**
     * Removes the legacy row a note is shown through, chosen by the note's current type. It must
     * run before the type or position is changed.
     */
    private static void removeLegacyProjection(final BookmarkDao bookmarkDao, final BookLabelDao bookLabelDao, final BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return;
        }
        if (noteEntity.getType() == NOTE_TYPE_BOOKMARK) {
            removeLegacyBookLabelProjection(bookLabelDao, noteEntity);
            return;
        }
        removeLegacyBookmarkProjection(bookmarkDao, noteEntity);
    }

    /**
     * Finds the legacy bookmark by the note's legacy id.
     */
    private static void removeLegacyBookmarkProjection(final BookmarkDao bookmarkDao, final BookNoteEntity noteEntity) {
        if (bookmarkDao == null || noteEntity == null || TextUtils.isEmpty(noteEntity.getLegacyBookmarkId())) {
            return;
        }
        BookmarkEntity bookmarkEntity = bookmarkDao.getBookmarkById(noteEntity.getLegacyBookmarkId());
        if (bookmarkEntity != null) {
            bookmarkDao.remove(bookmarkEntity);
        }
    }

    /**
     * Finds the label by the note's local book id and its start position string.
     */
    private static void removeLegacyBookLabelProjection(final BookLabelDao bookLabelDao, final BookNoteEntity noteEntity) {
        if (bookLabelDao == null || noteEntity == null || TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
            return;
        }
        String position = buildPositionString(noteEntity.getStartPara(), noteEntity.getStartElmt(), noteEntity.getStartChar());
        BookLabelEntity bookLabelEntity = bookLabelDao.getBookLabelByBookIdAndPosition(noteEntity.getLocalFbBookId(), position);
        if (bookLabelEntity != null) {
            bookLabelDao.remove(bookLabelEntity);
        }
    }

    /**
     * Reloads the reader's bookmarks on the activity's UI thread; does nothing without a widget or
     * an activity holding it.
     */
    private static void refreshWidgetBookmarks(final TextWidgetExt widget) {
        if (widget == null) {
            return;
        }
        Activity activity = ViewUtil.findContainingActivity(widget);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (widget.controller() instanceof TextBookControllerImpl) {
                ((TextBookControllerImpl) widget.controller()).reloadBookmarksFromDatabase();
            } else {
                widget.reloadBookmarks();
            }
        });
    }

    /**
     * Returns null for empty or unreadable data instead of throwing.
     */
    private static Bookmark deserializeBookmarkSafely(String bookmarkJson) {
        if (TextUtils.isEmpty(bookmarkJson)) {
            return null;
        }
        try {
            return SerializerUtil.deserializeBookmark(bookmarkJson);
        } catch (Throwable throwable) {
            Log.e(TAG, "deserializeBookmarkSafely failed", throwable);
            return null;
        }
    }

    /**
     * Finds the open book's info by trying, in order, the activity's "key" extra, its "book" path
     * extra, each of the book's paths exactly, and finally any stored book whose file has the same
     * name as one of those paths. Returns null when nothing matches.
     */
    private static BookInfo resolveCurrentBookInfo(final TextWidgetExt widget) {
        if (widget == null) {
            return null;
        }
        BookInfoDao bookInfoDao = MyApplication.getAppDatabase().bookInfoDao();
        Activity activity = ViewUtil.findContainingActivity(widget);
        if (activity != null && activity.getIntent() != null) {
            int bookKey = activity.getIntent().getIntExtra("key", 0);
            if (bookKey > 0) {
                BookInfo bookInfo = bookInfoDao.getBookInfoByKey(String.valueOf(bookKey));
                if (bookInfo != null) {
                    return bookInfo;
                }
            }
            String path = activity.getIntent().getStringExtra("book");
            if (!TextUtils.isEmpty(path)) {
                BookInfo bookInfo = bookInfoDao.getBookInfoByPath(path);
                if (bookInfo != null) {
                    return bookInfo;
                }
            }
        }
        Book book = widget.book();
        if (book != null && book.paths() != null) {
            for (String localPath : book.paths()) {
                if (TextUtils.isEmpty(localPath)) {
                    continue;
                }
                BookInfo bookInfo = bookInfoDao.getBookInfoByPath(localPath);
                if (bookInfo != null) {
                    return bookInfo;
                }
                // Scans all stored books once per path and matches by file name alone, so
                // /a/x.epub and /b/x.epub count as the same book.
                for (BookInfo fallbackBook : bookInfoDao.getAllBookInfo()) {
                    if (fallbackBook == null) {
                        continue;
                    }
                    if (isSameBookPath(fallbackBook.getPath(), localPath)) {
                        return fallbackBook;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The widget's own article key wins over the activity's "articleKey" extra; null without a
     * widget.
     */
    private static String resolveArticleKey(final TextWidgetExt widget) {
        if (widget == null) {
            return null;
        }
        if (!TextUtils.isEmpty(widget.getArticleKey())) {
            return widget.getArticleKey();
        }
        Activity activity = ViewUtil.findContainingActivity(widget);
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        return activity.getIntent().getStringExtra("articleKey");
    }

    private static void bindArticleKeyIfNeeded(final BookNoteEntity noteEntity, final TextWidgetExt widget) {
        if (noteEntity == null) {
            return;
        }
        String articleKey = resolveArticleKey(widget);
        bindArticleKeyIfNeeded(noteEntity, articleKey);
    }

    /**
     * Ties a row to an article. The remote key becomes the article key, and the owner becomes the
     * signed-in user when there is one. The key is remembered for that user, or for the guest
     * owner when signed out. An empty key changes nothing.
     */
    private static void bindArticleKeyIfNeeded(final BookNoteEntity noteEntity, final String articleKey) {
        if (noteEntity == null || TextUtils.isEmpty(articleKey)) {
            return;
        }
        noteEntity.setRemoteBookKey(articleKey);
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (!TextUtils.isEmpty(currentUserId)) {
            noteEntity.setUserId(currentUserId);
        }
        String ownerKey = TextUtils.isEmpty(currentUserId) ? GUEST_OWNER_KEY : currentUserId;
        rememberArticleKey(ownerKey, articleKey);
    }

    /**
     * Copies every article key remembered while signed out into the user's list; the guest list
     * itself is kept.
     */
    private static void migrateRememberedGuestArticleKeys(final String currentUserId) {
        String guestKeysRaw = SPUtils.getInstance().getString(SP_KEY_ARTICLENOTE_KEYS_PREFIX + GUEST_OWNER_KEY, "");
        if (TextUtils.isEmpty(guestKeysRaw)) {
            return;
        }
        for (String articleKey : guestKeysRaw.split("\\|")) {
            if (!TextUtils.isEmpty(articleKey)) {
                rememberArticleKey(currentUserId, articleKey);
            }
        }
    }

    /**
     * True when the row's local book is stored with a remote file hash that starts with the
     * article prefix.
     */
    private static boolean isArticleNoteBackedByLocalFile(final BookNoteEntity noteEntity) {
        if (noteEntity == null || noteEntity.getLocalBookKey() <= 0) {
            return false;
        }
        BookInfo bookInfo = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(noteEntity.getLocalBookKey()));
        return bookInfo != null
                && !TextUtils.isEmpty(bookInfo.getRemoteFileHash())
                && bookInfo.getRemoteFileHash().startsWith(ARTICLE_LOCAL_FILE_HASH_PREFIX);
    }

    /**
     * True when the row's remote key is the article key or, given a local id, when the row belongs
     * to that local book.
     */
    private static boolean isCurrentArticleNote(final BookNoteEntity noteEntity,
                                                final String localFbBookId,
                                                final String articleKey) {
        if (noteEntity == null || TextUtils.isEmpty(articleKey)) {
            return false;
        }
        if (TextUtils.equals(noteEntity.getRemoteBookKey(), articleKey)) {
            return true;
        }
        return !TextUtils.isEmpty(localFbBookId) && TextUtils.equals(noteEntity.getLocalFbBookId(), localFbBookId);
    }

    /**
     * Two paths match when they are equal or when their last name parts are equal.
     */
    private static boolean isSameBookPath(String pathA, String pathB) {
        if (TextUtils.isEmpty(pathA) || TextUtils.isEmpty(pathB)) {
            return false;
        }
        if (TextUtils.equals(pathA, pathB)) {
            return true;
        }
        File fileA = new File(pathA);
        File fileB = new File(pathB);
        return TextUtils.equals(fileA.getName(), fileB.getName());
    }

    /**
     * The open book's numeric id as text, or null without a book; this is the value stored as
     * localFbBookId.
     */
    private static String resolveLocalFbBookId(final TextWidgetExt widget) {
        Book book = widget == null ? null : widget.book();
        return book == null ? null : String.valueOf(book.getId());
    }

    /**
     * Prefers the open book's title, then the stored title, then "".
     */
    private static String resolveBookTitle(final TextWidgetExt widget, final BookInfo bookInfo) {
        Book book = widget == null ? null : widget.book();
        if (book != null && !TextUtils.isEmpty(book.getTitle())) {
            return book.getTitle();
        }
        return bookInfo == null ? "" : bookInfo.getTitle();
    }

    /**
     * Title of the chapter now shown, or "" when unknown.
     */
    private static String resolveChapterTitle(final TextWidgetExt widget) {
        TOCTree chapterTree = resolveCurrentChapterTree(widget);
        return chapterTree == null || TextUtils.isEmpty(chapterTree.Text) ? "" : chapterTree.Text;
    }

    private static String resolveChapterTitle(final TextWidgetExt widget, final int paragraphIndex) {
        TOCTree chapterTree = resolveChapterTree(widget, paragraphIndex);
        return chapterTree == null || TextUtils.isEmpty(chapterTree.Text) ? "" : chapterTree.Text;
    }

    /**
     * Counts table-of-contents nodes that have text and a reference of 0 or more, starting at 1,
     * in the tree's iteration order. It returns the count at the node with the greatest reference
     * not above the paragraph, and later nodes win ties. References 0, 40 and 90 with paragraph 55
     * give 2. Returns 0 without a widget, table or preceding node, for a negative paragraph, or on
     * error.
     */
    private static int resolveChapterIndex(final TextWidgetExt widget, final int paragraphIndex) {
        if (widget == null || paragraphIndex < 0) {
            return 0;
        }
        try {
            TableOfContents tableOfContents = widget.tableOfContents();
            if (tableOfContents == null || tableOfContents.root == null) {
                return 0;
            }

            int bestChapterIndex = 0;
            int bestReference = Integer.MIN_VALUE;
            int currentIndex = 0;
            for (TOCTree node : tableOfContents.root) {
                if (node == null || node.Reference == null || node.Reference < 0 || TextUtils.isEmpty(node.Text)) {
                    continue;
                }
                currentIndex++;
                if (node.Reference <= paragraphIndex && node.Reference >= bestReference) {
                    bestReference = node.Reference;
                    bestChapterIndex = currentIndex;
                }
            }
            return bestChapterIndex;
        } catch (Throwable throwable) {
            Log.e(TAG, "resolveChapterIndex failed", throwable);
        }
        return 0;
    }

    /**
     * Same selection as resolveChapterIndex, but returns the node. Falls back to the chapter now
     * shown when the paragraph is negative or no node precedes it.
     */
    private static TOCTree resolveChapterTree(final TextWidgetExt widget, final int paragraphIndex) {
        if (widget == null || paragraphIndex < 0) {
            return resolveCurrentChapterTree(widget);
        }

        try {
            TableOfContents tableOfContents = widget.tableOfContents();
            if (tableOfContents != null && tableOfContents.root != null) {
                TOCTree matchedNode = null;
                int bestReference = Integer.MIN_VALUE;
                for (TOCTree node : tableOfContents.root) {
                    if (node == null || node.Reference == null || node.Reference < 0 || TextUtils.isEmpty(node.Text)) {
                        continue;
                    }
                    if (node.Reference <= paragraphIndex && node.Reference >= bestReference) {
                        matchedNode = node;
                        bestReference = node.Reference;
                    }
                }
                if (matchedNode != null) {
                    return matchedNode;
                }
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "resolveChapterTree failed", throwable);
        }
        return resolveCurrentChapterTree(widget);
    }

    /**
     * Null without a widget or when the call throws.
     */
    private static TOCTree resolveCurrentChapterTree(final TextWidgetExt widget) {
        if (widget == null) {
            return null;
        }
        try {
            return widget.currentTOCElement();
        } catch (Throwable throwable) {
            Log.e(TAG, "resolveCurrentChapterTree failed", throwable);
            return null;
        }
    }

    /**
     * Maps the page number onto 0 to 100 with two decimals: page 3 of 5 gives (3-1)*100/(5-1) =
     * 50.00. No page info, or one page or fewer, gives 0.00, and the result is clamped to the
     * range.
     */
    private static String calculateReadProgress(final TextWidgetExt widget) {
        PageInText pageInText = widget == null ? null : widget.pageInText();
        if (pageInText == null || pageInText.total <= 1) {
            return DEFAULT_PROGRESS;
        }
        double progress = ((double) (Math.max(1, pageInText.pageNo) - 1) * 100.0d) / (double) (Math.max(1, pageInText.total) - 1);
        return PROGRESS_FORMAT.format(Math.max(0d, Math.min(100d, progress)));
    }

    /**
     * Builds the anchor from words at the start of the shown page, appending until at least 35
     * characters are gathered or the text ends. It then drops whitespace and cuts the result to
     * 35. Returns "" without a view or cursor, or on error.
     */
    private static String extractAnchorText(final TextWidgetExt widget) {
        if (widget == null || widget.bookTextView == null) {
            return "";
        }
        try {
            WordCursor wordCursor = widget.bookTextView.getStartCursor();
            if (wordCursor == null) {
                return "";
            }
            StringBuilder anchorText = new StringBuilder();
            appendWordText(anchorText, wordCursor.getElement());
            // The length is checked before whitespace is removed, so the final anchor may be
            // shorter than 35.
            while (anchorText.length() < NOTE_ANCHOR_TEXT_LENGTH && wordCursor.next()) {
                appendWordText(anchorText, wordCursor.getElement());
            }
            return safeTrim(anchorText.toString().replaceAll("\\s+", ""), NOTE_ANCHOR_TEXT_LENGTH);
        } catch (Exception exception) {
            Log.e(TAG, "extractAnchorText failed", exception);
            return "";
        }
    }

    /**
     * Only Word elements add text; other elements are skipped.
     */
    private static void appendWordText(final StringBuilder builder, final Element element) {
        if (builder == null || element == null || !(element instanceof Word)) {
            return;
        }
        builder.append(((Word) element).string);
    }

    /**
     * The bookmark text or else the idea, without whitespace and cut to 35 characters.
     */
    private static String buildAnchorFallback(final Bookmark bookmark, final String idea) {
        return safeTrim(firstNonEmpty(safeBookmarkText(bookmark), idea), NOTE_ANCHOR_TEXT_LENGTH);
    }

    private static String safeBookmarkText(final Bookmark bookmark) {
        return bookmark == null || TextUtils.isEmpty(bookmark.getText()) ? "" : bookmark.getText();
    }

    /**
     * Text to show for a remote note: its own text if it has any. For ideas, whose content is the
     * user's idea text, the anchor comes before the content. Other types put the content before
     * the anchor. Falls back to "".
     */
    private static String deriveSelectedText(final BookNoteItemBean bookNoteItemBean, final int type) {
        if (bookNoteItemBean == null) {
            return "";
        }
        if (!TextUtils.isEmpty(bookNoteItemBean.getText())) {
            return bookNoteItemBean.getText();
        }
        if (type == NOTE_TYPE_IDEA) {
            return firstNonEmpty(bookNoteItemBean.getAnchor_text(), bookNoteItemBean.getContent(), "");
        }
        return firstNonEmpty(bookNoteItemBean.getContent(), bookNoteItemBean.getAnchor_text(), "");
    }

    /**
     * Builds serialized legacy bookmark data for a row, stores it on the row and sets the legacy
     * id to the UUID from ensureBookmarkUid. Without a local book id the stored data is returned
     * unchanged. Update time is kept in seconds on the row and multiplied by 1000 here, so 120
     * becomes 120000; 0 or less uses the current milliseconds. On error the stored data is
     * returned.
     */
    private static String buildBookmarkData(final BookNoteEntity noteEntity, final String bookmarkId, final String bookTitle) {
        if (noteEntity == null || TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
            return noteEntity == null ? null : noteEntity.getBookmarkData();
        }
        String resolvedBookmarkId = ensureBookmarkUid(bookmarkId, noteEntity.getNoteKey());
        if (!TextUtils.equals(noteEntity.getLegacyBookmarkId(), resolvedBookmarkId)) {
            noteEntity.setLegacyBookmarkId(resolvedBookmarkId);
        }
        // The text prefers the selected text, then the anchor for ideas or the content for other
        // types, then the anchor.
        String bookmarkText = firstNonEmpty(noteEntity.getSelectedText(), noteEntity.getType() == NOTE_TYPE_IDEA ? noteEntity.getAnchorText() : noteEntity.getContent(), noteEntity.getAnchorText(), "");
        long updateTime = noteEntity.getUpdateTime() > 0 ? noteEntity.getUpdateTime() * 1000 : System.currentTimeMillis();
        int styleId = noteEntity.getStyleId() > 0 ? noteEntity.getStyleId() : DEFAULT_STYLE_ID;
        try {
            Bookmark bookmark = new Bookmark(
                    -1L,
                    resolvedBookmarkId,
                    UUID.randomUUID().toString(),
                    parseLongSafely(noteEntity.getLocalFbBookId()),
                    TextUtils.isEmpty(bookTitle) ? "" : bookTitle,
                    bookmarkText,
                    null,
                    updateTime,
                    updateTime,
                    updateTime,
                    noteEntity.getModelId(),
                    noteEntity.getStartPara(),
                    noteEntity.getStartElmt(),
                    noteEntity.getStartChar(),
                    noteEntity.getEndPara(),
                    noteEntity.getEndElmt(),
                    noteEntity.getEndChar(),
                    true,
                    styleId
            );
            String bookmarkData = SerializerUtil.serialize(bookmark);
            noteEntity.setBookmarkData(bookmarkData);
            return bookmarkData;
        } catch (Throwable throwable) {
            Log.e(TAG, "buildBookmarkData failed", throwable);
            return noteEntity.getBookmarkData();
        }
    }

    /**
     * Reads three integers from a position string, using the part between the first '[' and the
     * first ']' when both exist in that order. "[12, 0, 5]" gives 12,0,5; "12,0" gives null;
     * non-numbers are logged and give null.
     */
    private static FixedPosition parsePosition(String positionText) {
        if (TextUtils.isEmpty(positionText)) {
            return null;
        }
        try {
            int left = positionText.indexOf('[');
            int right = positionText.indexOf(']');
            String textPosition = left >= 0 && right > left ? positionText.substring(left + 1, right) : positionText;
            String[] positionItems = textPosition.split(",");
            if (positionItems.length < 3) {
                return null;
            }
            return new FixedPosition(Integer.parseInt(positionItems[0].trim()), Integer.parseInt(positionItems[1].trim()), Integer.parseInt(positionItems[2].trim()));
        } catch (Exception exception) {
            Log.e(TAG, "parsePosition failed: " + positionText, exception);
            return null;
        }
    }

    /**
     * String form stored as a label's position and used to look label rows up, so the same three
     * numbers always give the same key.
     */
    private static String buildPositionString(int paragraphIndex, int elementIndex, int charIndex) {
        return new FixedPosition(paragraphIndex, elementIndex, charIndex).toString();
    }

    /**
     * Full JSON of a book note for the add or update list. The note key is normalized and written
     * back to the row, so the later clean-up uses the same key. Null when the row has no remote
     * key or the JSON fails; an update time of 0 or less is sent as now.
     */
    private static JSONObject buildNoteJson(BookNoteEntity noteEntity) {
        if (noteEntity == null || TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String noteKey = ensureNoteKey(noteEntity.getNoteKey());
            noteEntity.setNoteKey(noteKey);
            long updateTime = noteEntity.getUpdateTime() > 0 ? noteEntity.getUpdateTime() : currentTimeSeconds();
            jsonObject.put("note_key", noteKey);
            jsonObject.put("book_key", noteEntity.getRemoteBookKey());
            jsonObject.put("type", noteEntity.getType());
            jsonObject.put("text", safeJsonString(noteEntity.getSelectedText()));
            jsonObject.put("content", safeJsonString(noteEntity.getContent()));
            jsonObject.put("progress", TextUtils.isEmpty(noteEntity.getProgress()) ? DEFAULT_PROGRESS : noteEntity.getProgress());
            jsonObject.put("chap_idx", noteEntity.getChapIdx());
            jsonObject.put("chapter_title", safeJsonString(noteEntity.getChapterTitle()));
            jsonObject.put("anchor_text", safeJsonString(noteEntity.getAnchorText()));
            jsonObject.put("mark_type", noteEntity.getMarkType());
            jsonObject.put("line_color", safeJsonString(noteEntity.getLineColor()));
            jsonObject.put("start_para", noteEntity.getStartPara());
            jsonObject.put("start_elmt", noteEntity.getStartElmt());
            jsonObject.put("start_char", noteEntity.getStartChar());
            jsonObject.put("end_para", noteEntity.getEndPara());
            jsonObject.put("end_elmt", noteEntity.getEndElmt());
            jsonObject.put("end_char", noteEntity.getEndChar());
            jsonObject.put("Prefix", safeJsonString(noteEntity.getPrefixText()));
            jsonObject.put("Suffix", safeJsonString(noteEntity.getSuffixText()));
            jsonObject.put("update_time", updateTime);
            return jsonObject;
        } catch (JSONException exception) {
            Log.e(TAG, "buildNoteJson failed", exception);
            return null;
        }
    }

    /**
     * Shorter JSON sent for a new bookmark-type note. It has no text, content, chapter index, mark
     * type, line color, prefix or suffix.
     */
    private static JSONObject buildBookLabelAddJson(BookNoteEntity noteEntity) {
        if (noteEntity == null || TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String noteKey = ensureNoteKey(noteEntity.getNoteKey());
            noteEntity.setNoteKey(noteKey);
            long updateTime = noteEntity.getUpdateTime() > 0 ? noteEntity.getUpdateTime() : currentTimeSeconds();
            jsonObject.put("note_key", noteKey);
            jsonObject.put("book_key", noteEntity.getRemoteBookKey());
            jsonObject.put("type", noteEntity.getType());
            jsonObject.put("progress", TextUtils.isEmpty(noteEntity.getProgress()) ? DEFAULT_PROGRESS : noteEntity.getProgress());
            jsonObject.put("chapter_title", safeJsonString(noteEntity.getChapterTitle()));
            jsonObject.put("anchor_text", safeJsonString(noteEntity.getAnchorText()));
            jsonObject.put("start_para", noteEntity.getStartPara());
            jsonObject.put("start_elmt", noteEntity.getStartElmt());
            jsonObject.put("start_char", noteEntity.getStartChar());
            jsonObject.put("end_para", noteEntity.getEndPara());
            jsonObject.put("end_elmt", noteEntity.getEndElmt());
            jsonObject.put("end_char", noteEntity.getEndChar());
            jsonObject.put("update_time", updateTime);
            return jsonObject;
        } catch (JSONException exception) {
            Log.e(TAG, "buildBookLabelAddJson failed", exception);
            return null;
        }
    }

    /**
     * Null for a missing row or article key, or when the JSON cannot be built.
     */
    private static JSONObject buildArticleNoteJson(BookNoteEntity noteEntity, String articleKey) {
        if (noteEntity == null || TextUtils.isEmpty(articleKey)) {
            return null;
        }
        try {
            return buildStrictArticleNoteJson(noteEntity, articleKey);
        } catch (JSONException exception) {
            Log.e(TAG, "buildArticleNoteJson failed", exception);
            return null;
        }
    }

    private static JSONObject buildArticleBookLabelAddJson(BookNoteEntity noteEntity, String articleKey) {
        if (noteEntity == null || TextUtils.isEmpty(articleKey)) {
            return null;
        }
        try {
            return buildStrictArticleNoteJson(noteEntity, articleKey);
        } catch (JSONException exception) {
            Log.e(TAG, "buildArticleBookLabelAddJson failed", exception);
            return null;
        }
    }

    /**
     * Article JSON. It is like the book note JSON but has article_key instead of book_key and no
     * mark_type or update_time. It also writes the normalized note key back to the row.
     */
    private static JSONObject buildStrictArticleNoteJson(BookNoteEntity noteEntity, String articleKey) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String noteKey = ensureNoteKey(noteEntity.getNoteKey());
        noteEntity.setNoteKey(noteKey);
        jsonObject.put("note_key", noteKey);
        jsonObject.put("article_key", articleKey);
        jsonObject.put("type", noteEntity.getType());
        jsonObject.put("text", safeJsonString(noteEntity.getSelectedText()));
        jsonObject.put("content", safeJsonString(noteEntity.getContent()));
        jsonObject.put("progress", TextUtils.isEmpty(noteEntity.getProgress()) ? DEFAULT_PROGRESS : noteEntity.getProgress());
        jsonObject.put("chap_idx", noteEntity.getChapIdx());
        jsonObject.put("chapter_title", safeJsonString(noteEntity.getChapterTitle()));
        jsonObject.put("anchor_text", safeJsonString(noteEntity.getAnchorText()));
        jsonObject.put("line_color", safeJsonString(noteEntity.getLineColor()));
        jsonObject.put("start_para", noteEntity.getStartPara());
        jsonObject.put("start_elmt", noteEntity.getStartElmt());
        jsonObject.put("start_char", noteEntity.getStartChar());
        jsonObject.put("end_para", noteEntity.getEndPara());
        jsonObject.put("end_elmt", noteEntity.getEndElmt());
        jsonObject.put("end_char", noteEntity.getEndChar());
        jsonObject.put("Prefix", safeJsonString(noteEntity.getPrefixText()));
        jsonObject.put("Suffix", safeJsonString(noteEntity.getSuffixText()));
        return jsonObject;
    }

    /**
     * JSON of one delete: the note key, and the row's update time as delete_time, or now when that
     * is 0 or less. A null row yields an empty object.
     */
    private static JSONObject buildDeleteJson(BookNoteEntity noteEntity) {
        JSONObject jsonObject = new JSONObject();
        if (noteEntity == null) {
            return jsonObject;
        }
        try {
            String noteKey = ensureNoteKey(noteEntity.getNoteKey());
            noteEntity.setNoteKey(noteKey);
            jsonObject.put("note_key", noteKey);
            jsonObject.put("delete_time", noteEntity.getUpdateTime() > 0 ? noteEntity.getUpdateTime() : currentTimeSeconds());
        } catch (JSONException exception) {
            Log.e(TAG, "buildDeleteJson failed", exception);
        }
        return jsonObject;
    }

    /**
     * Wraps the three arrays as {"add":...,"update":...,"delete":...}; null arrays become empty
     * ones.
     */
    private static String buildLocalChangesJson(JSONArray addArray, JSONArray updateArray, JSONArray deleteArray) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("add", addArray == null ? new JSONArray() : addArray);
            jsonObject.put("update", updateArray == null ? new JSONArray() : updateArray);
            jsonObject.put("delete", deleteArray == null ? new JSONArray() : deleteArray);
        } catch (JSONException exception) {
            Log.e(TAG, "buildLocalChangesJson failed", exception);
        }
        return jsonObject.toString();
    }

    /**
     * Null and "" both become "".
     */
    private static String safeJsonString(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * True when the row's positive update time is no more than 300 seconds ago: 200 seconds ago is
     * recent, 400 is not, and a row with time 0 never is.
     */
    private static boolean isRecentLocalNote(final BookNoteEntity noteEntity) {
        return noteEntity != null
                && noteEntity.getUpdateTime() > 0
                && currentTimeSeconds() - noteEntity.getUpdateTime() <= LOCAL_NOTE_REMOTE_CONFIRM_GRACE_SECONDS;
    }

    /**
     * Joins with '|' the fields that decide whether a bootstrap pass marks a bookmark note dirty.
     * Type, chapter index, style id, keys, owner and update time are not part of it.
     */
    private static String buildLocalBookmarkSnapshot(final BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return "";
        }
        return firstNonEmpty(noteEntity.getContent(), "")
                + "|" + firstNonEmpty(noteEntity.getSelectedText(), "")
                + "|" + firstNonEmpty(noteEntity.getProgress(), "")
                + "|" + firstNonEmpty(noteEntity.getAnchorText(), "")
                + "|" + firstNonEmpty(noteEntity.getPrefixText(), "")
                + "|" + firstNonEmpty(noteEntity.getSuffixText(), "")
                + "|" + firstNonEmpty(noteEntity.getChapterTitle(), "")
                + "|" + noteEntity.getMarkType()
                + "|" + firstNonEmpty(noteEntity.getLineColor(), "")
                + "|" + noteEntity.getStartPara() + "," + noteEntity.getStartElmt() + "," + noteEntity.getStartChar()
                + "|" + noteEntity.getEndPara() + "," + noteEntity.getEndElmt() + "," + noteEntity.getEndChar()
                + "|" + firstNonEmpty(noteEntity.getBookmarkData(), "");
    }

    /**
     * Reads the sync data element into the given class. Null or JSON null gives a new empty
     * instance, and an object is parsed directly. An array yields its first element when that is
     * an object, or an empty instance otherwise. A primitive or any exception gives null. The
     * empty case needs an accessible no-argument constructor.
     */
    private static <T> T parseSyncData(JsonElement dataElement, Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            if (dataElement == null || dataElement.isJsonNull()) {
                return clazz.newInstance();
            }
            if (dataElement.isJsonObject()) {
                return gson.fromJson(dataElement, clazz);
            }
            if (dataElement.isJsonArray()) {
                if (dataElement.getAsJsonArray().size() > 0) {
                    JsonElement firstElement = dataElement.getAsJsonArray().get(0);
                    if (firstElement != null && firstElement.isJsonObject()) {
                        return gson.fromJson(firstElement, clazz);
                    }
                    // 首元素不是 JSON 对象，返回默认空对象
                    return clazz.newInstance();
                }
                // 空数组，返回默认空对象
                return clazz.newInstance();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseSyncData failed", e);
        }
        return null;
    }

    /**
     * Cursor for this user's book-note pushes and pulls; 0 when none was stored.
     */
    private static long getBookNoteSyncTime(String userId) {
        return SPUtils.getInstance().getLong(SP_KEY_BOOKNOTE_SYNC_TIME_PREFIX + userId, 0L);
    }

    /**
     * An empty user or a value of 0 or less is not stored, so a response without sync_time never
     * resets the cursor to 0.
     */
    private static void saveBookNoteSyncTime(String userId, long syncTime) {
        if (TextUtils.isEmpty(userId) || syncTime <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(SP_KEY_BOOKNOTE_SYNC_TIME_PREFIX + userId, syncTime);
    }

    private static long getArticleNoteSyncTime(String userId, String articleKey) {
        return SPUtils.getInstance().getLong(articleNoteSyncTimeKey(userId, articleKey), 0L);
    }

    private static void saveArticleNoteSyncTime(String userId, String articleKey, long syncTime) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(articleKey) || syncTime <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(articleNoteSyncTimeKey(userId, articleKey), syncTime);
    }

    /**
     * Builds for example "articlenote_sync_time_u1_a9" for user u1 and article a9; empty parts
     * become "".
     */
    private static String articleNoteSyncTimeKey(String userId, String articleKey) {
        return SP_KEY_ARTICLENOTE_SYNC_TIME_PREFIX + (TextUtils.isEmpty(userId) ? "" : userId)
                + "_" + (TextUtils.isEmpty(articleKey) ? "" : articleKey);
    }

    /**
     * Cursor of the all-articles pull on the notes page; 0 when none was stored.
     */
    private static long getArticleNotePageSyncTime(String userId) {
        return SPUtils.getInstance().getLong(SP_KEY_ARTICLENOTE_PAGE_SYNC_TIME_PREFIX + userId, 0L);
    }

    private static void saveArticleNotePageSyncTime(String userId, long syncTime) {
        if (TextUtils.isEmpty(userId) || syncTime <= 0) {
            return;
        }
        SPUtils.getInstance().putLong(SP_KEY_ARTICLENOTE_PAGE_SYNC_TIME_PREFIX + userId, syncTime);
    }

    /**
     * 记录用户涉及过的文章 key。
     */
    private static void rememberArticleKey(String userId, String articleKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(articleKey)) {
            return;
        }
        // The list is one string joined by '|'. Wrapping both the list and the key in '|' makes
        // the test match whole entries: with "a1|b2" stored, "a1" is found but "a" is not. New
        // keys are appended at the end.
        String key = SP_KEY_ARTICLENOTE_KEYS_PREFIX + userId;
        String existing = SPUtils.getInstance().getString(key, "");
        String targetValue = "|" + articleKey + "|";
        if (("|" + existing + "|").contains(targetValue)) {
            return;
        }
        String updated = TextUtils.isEmpty(existing) ? articleKey : existing + "|" + articleKey;
        SPUtils.getInstance().putString(key, updated);
    }

    /**
     * Same whole-entry test as rememberArticleKey; false for an empty user or key.
     */
    private static boolean isKnownArticleKey(String userId, String articleKey) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(articleKey)) {
            return false;
        }
        String key = SP_KEY_ARTICLENOTE_KEYS_PREFIX + userId;
        String existing = SPUtils.getInstance().getString(key, "");
        return ("|" + existing + "|").contains("|" + articleKey + "|");
    }

    /**
     * Uses the platform ANDROID_ID, with a fixed fallback string when there is no context or the
     * id is empty.
     */
    private static String getSyncDeviceId(Context context) {
        if (context == null) {
            return "android-debug-device";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "android-debug-device" : androidId;
    }

    private static String resolveLineColor(int styleId) {
        return BookmarkStyleHelper.lineColor(styleId);
    }

    /**
     * Passes the current style id, or DEFAULT_STYLE_ID when it is 0 or less, as the fallback for
     * BookmarkStyleHelper.
     */
    private static int resolveStyleId(int markType, String lineColor, int currentStyleId) {
        int fallbackStyleId = currentStyleId > 0 ? currentStyleId : DEFAULT_STYLE_ID;
        return BookmarkStyleHelper.resolveStyleId(lineColor, fallbackStyleId);
    }

    /**
     * Searches the open text for a range only when the remote note has none, the row has no range
     * or bookmark data yet, the row is linked to a local book, and a resolver exists.
     * Bookmark-type notes are searched by anchor or content, other types by selected text. Null
     * when the snippet is empty once whitespace is removed.
     */
    private static ResolvedHighlightRange resolveRemoteHighlightRangeIfNeeded(final BookNoteEntity localNote,
                                                                              final BookNoteItemBean remoteNote,
                                                                              final RemoteHighlightResolver highlightResolver) {
        if (localNote == null
                || remoteNote == null
                || highlightResolver == null
                || hasRemoteHighlightRange(remoteNote)
                || hasStoredHighlightProjection(localNote)
                || TextUtils.isEmpty(localNote.getLocalFbBookId())) {
            return null;
        }
        String snippet;
        if (remoteNote.getType() == NOTE_TYPE_BOOKMARK) {
            snippet = firstNonEmpty(
                    remoteNote.getAnchor_text(),
                    remoteNote.getContent(),
                    localNote.getAnchorText(),
                    localNote.getSelectedText()
            );
        } else {
            snippet = firstNonEmpty(
                    remoteNote.getText(),
                    localNote.getSelectedText(),
                    deriveSelectedText(remoteNote, remoteNote.getType())
            );
        }
        if (TextUtils.isEmpty(normalizeSnippet(snippet))) {
            return null;
        }
        return highlightResolver.resolve(remoteNote, snippet);
    }

    /**
     * Looks for a local row of the same remote book that is the same note under another key.
     * Candidates must be active, of a compatible type and have the same trimmed selected text. The
     * base is 11 for the same range or 5 for the same type. Same content adds 3, same progress 2,
     * and prefix, suffix, line color and same type 1 each. Same type, content and progress give
     * 5+3+2+1 = 11. The highest wins, earlier rows win ties, and at least 5 is needed.
     */
    private static BookNoteEntity findExistingLocalCandidate(final BookNoteDao bookNoteDao,
                                                             final String currentUserId,
                                                             final BookNoteItemBean remoteNote) {
        if (bookNoteDao == null || remoteNote == null || TextUtils.isEmpty(remoteNote.getBook_key())) {
            return null;
        }
        List<BookNoteEntity> candidates = bookNoteDao.getByRemoteBookKey(remoteNote.getBook_key(), currentUserId);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        String remoteSelectedText = firstNonEmpty(remoteNote.getText(), deriveSelectedText(remoteNote, remoteNote.getType()));
        String remoteContent = safeCompareValue(remoteNote.getContent());
        String remoteProgress = firstNonEmpty(remoteNote.getProgress(), DEFAULT_PROGRESS);
        String remotePrefix = safeCompareValue(remoteNote.getPrefix());
        String remoteSuffix = safeCompareValue(remoteNote.getSuffix());
        String remoteLineColor = safeCompareValue(remoteNote.getLine_color());
        BookNoteEntity bestCandidate = null;
        int bestScore = -1;
        for (BookNoteEntity candidate : candidates) {
            if (candidate == null
                    || candidate.getDeleted() != 0
                    || !canMatchRemoteNoteCandidate(candidate, remoteNote)) {
                continue;
            }
            boolean sameType = candidate.getType() == remoteNote.getType();
            boolean sameRange = hasSameHighlightRange(candidate, remoteNote);
            if (!TextUtils.equals(safeCompareValue(candidate.getSelectedText()), safeCompareValue(remoteSelectedText))) {
                continue;
            }

            int score = 0;
            if (sameRange) {
                score += 11;
            } else if (sameType) {
                score += 5;
            } else {
                // Neither the range nor the type is the same, so the row is not taken as this
                // note.
                continue;
            }
            if (TextUtils.equals(safeCompareValue(candidate.getContent()), remoteContent)) {
                score += 3;
            }
            if (TextUtils.equals(firstNonEmpty(candidate.getProgress(), DEFAULT_PROGRESS), remoteProgress)) {
                score += 2;
            }
            if (TextUtils.equals(safeCompareValue(candidate.getPrefixText()), remotePrefix)) {
                score += 1;
            }
            if (TextUtils.equals(safeCompareValue(candidate.getSuffixText()), remoteSuffix)) {
                score += 1;
            }
            if (TextUtils.equals(safeCompareValue(candidate.getLineColor()), remoteLineColor)) {
                score += 1;
            }
            if (sameType) {
                score += 1;
            }
            if (score > bestScore) {
                bestScore = score;
                bestCandidate = candidate;
            }
        }
        return bestScore >= 5 ? bestCandidate : null;
    }

    /**
     * The same type always matches. Otherwise ideas and highlights may stand in for each other,
     * while bookmarks only match bookmarks.
     */
    private static boolean canMatchRemoteNoteCandidate(final BookNoteEntity candidate,
                                                       final BookNoteItemBean remoteNote) {
        if (candidate == null || remoteNote == null) {
            return false;
        }
        if (candidate.getType() == remoteNote.getType()) {
            return true;
        }
        return isHighlightOrIdeaType(candidate.getType()) && isHighlightOrIdeaType(remoteNote.getType());
    }

    /**
     * Needs the remote note to carry a range; then all six coordinates must be equal.
     */
    private static boolean hasSameHighlightRange(final BookNoteEntity candidate, final BookNoteItemBean remoteNote) {
        return candidate != null
                && remoteNote != null
                && hasRemoteHighlightRange(remoteNote)
                && candidate.getStartPara() == remoteNote.getStart_para()
                && candidate.getStartElmt() == remoteNote.getStart_elmt()
                && candidate.getStartChar() == remoteNote.getStart_char()
                && candidate.getEndPara() == remoteNote.getEnd_para()
                && candidate.getEndElmt() == remoteNote.getEnd_elmt()
                && candidate.getEndChar() == remoteNote.getEnd_char();
    }

    /**
     * Null and empty become ""; other values are trimmed.
     */
    private static String safeCompareValue(final String value) {
        return TextUtils.isEmpty(value) ? "" : value.trim();
    }

    private static boolean isHighlightOrIdeaType(final int type) {
        return type == NOTE_TYPE_HIGHLIGHT || type == NOTE_TYPE_IDEA;
    }

    /**
     * A range counts as present when any of its six numbers is non-zero, so a note whose range is
     * all zeros is treated as having none.
     */
    private static boolean hasRemoteHighlightRange(final BookNoteItemBean remoteNote) {
        if (remoteNote == null) {
            return false;
        }
        return remoteNote.getStart_para() != 0
                || remoteNote.getStart_elmt() != 0
                || remoteNote.getStart_char() != 0
                || remoteNote.getEnd_para() != 0
                || remoteNote.getEnd_elmt() != 0
                || remoteNote.getEnd_char() != 0;
    }

    /**
     * True when the row has bookmark data or any non-zero coordinate.
     */
    private static boolean hasStoredHighlightProjection(final BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return false;
        }
        return !TextUtils.isEmpty(noteEntity.getBookmarkData())
                || noteEntity.getStartPara() != 0
                || noteEntity.getStartElmt() != 0
                || noteEntity.getStartChar() != 0
                || noteEntity.getEndPara() != 0
                || noteEntity.getEndElmt() != 0
                || noteEntity.getEndChar() != 0;
    }

    /**
     * Normalizes the preferred key, or a random UUID when it is empty, to at most 32 characters.
     */
    private static String ensureNoteKey(String preferredKey) {
        if (!TextUtils.isEmpty(preferredKey)) {
            return normalizeNoteKey(preferredKey);
        }
        return normalizeNoteKey(UUID.randomUUID().toString());
    }

    /**
     * Returns a UUID string for a legacy bookmark: the candidate if it parses, else the fallback
     * if it parses. Otherwise a name-based UUID of the first non-empty of the two, which is the
     * same every time for the same text. A 32-character note key cut from a UUID no longer parses,
     * so it takes the name-based branch and still maps to one fixed uid. Both empty gives a random
     * one.
     */
    private static String ensureBookmarkUid(String candidate, String fallbackKey) {
        String parsed = tryParseUuid(candidate);
        if (!TextUtils.isEmpty(parsed)) {
            return parsed;
        }
        String normalizedFallback = tryParseUuid(fallbackKey);
        if (!TextUtils.isEmpty(normalizedFallback)) {
            return normalizedFallback;
        }
        String seed = firstNonEmpty(candidate, fallbackKey, UUID.randomUUID().toString());
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The standard string form of a parsable UUID, or null.
     */
    private static String tryParseUuid(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * Trims a note key and caps it at 32 characters; an empty key becomes the first 32 of a random
     * UUID's 36 characters.
     */
    private static String normalizeNoteKey(String rawNoteKey) {
        if (TextUtils.isEmpty(rawNoteKey)) {
            return UUID.randomUUID().toString().substring(0, 32);
        }
        String trimmed = rawNoteKey.trim();
        return trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
    }

    /**
     * Removes all whitespace, then cuts to maxLength, so "a b c" with max 2 gives "ab". Empty
     * input gives "".
     */
    private static String safeTrim(String text, int maxLength) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String normalized = text.replaceAll("\\s+", "");
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * Unix time in seconds, the unit in which note times are stored.
     */
    private static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 0 for empty or non-numeric text.
     */
    private static long parseLongSafely(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return 0;
        }
        try {
            return Long.parseLong(rawValue);
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * Returns the first non-empty argument, or null when there is none, so callers pass "" last
     * when they need a non-null result.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Finds the target text in the shown page and returns up to 20 characters before and after it,
     * all whitespace removed. Words are gathered from the start of the page up to about 2048
     * characters, and the first occurrence is used. If the target starts at index 5, the prefix is
     * the 5 characters before it. Empty context without a widget, view, cursor or match.
     */
    private static NoteTextContext extractNoteTextContext(TextWidgetExt widget, String targetText) {
        if (widget == null
                || widget.bookTextView == null
                || TextUtils.isEmpty(targetText)) {
            return NoteTextContext.EMPTY;
        }
        try {
            WordCursor wordCursor = widget.bookTextView.getStartCursor();
            if (wordCursor == null) {
                return NoteTextContext.EMPTY;
            }

            String normalizedTarget = normalizeSnippet(targetText);
            if (TextUtils.isEmpty(normalizedTarget)) {
                return NoteTextContext.EMPTY;
            }

            StringBuilder contextBuilder = new StringBuilder();
            // The length is checked before each append, so the gathered text may run one word past
            // 2048.
            while (contextBuilder.length() < NOTE_CONTEXT_SCAN_LENGTH) {
                appendWordText(contextBuilder, wordCursor.getElement());
                if (!wordCursor.next()) {
                    break;
                }
            }

            String normalizedContext = normalizeSnippet(contextBuilder.toString());
            if (TextUtils.isEmpty(normalizedContext)) {
                return NoteTextContext.EMPTY;
            }

            int targetIndex = normalizedContext.indexOf(normalizedTarget);
            if (targetIndex < 0) {
                return NoteTextContext.EMPTY;
            }

            int prefixStart = Math.max(0, targetIndex - NOTE_CONTEXT_TEXT_LENGTH);
            int suffixStart = Math.min(normalizedContext.length(), targetIndex + normalizedTarget.length());
            int suffixEnd = Math.min(normalizedContext.length(), suffixStart + NOTE_CONTEXT_TEXT_LENGTH);
            return new NoteTextContext(
                    normalizedContext.substring(prefixStart, targetIndex),
                    normalizedContext.substring(suffixStart, suffixEnd)
            );
        } catch (Throwable throwable) {
            Log.e(TAG, "extractNoteTextContext failed", throwable);
            return NoteTextContext.EMPTY;
        }
    }

    /**
     * Removes all whitespace, so matching ignores spacing and line breaks.
     */
    private static String normalizeSnippet(String rawText) {
        if (TextUtils.isEmpty(rawText)) {
            return "";
        }
        return rawText.replaceAll("\\s+", "").trim();
    }

    /**
     * Builds a whitespace-free copy of the whole book text from its first position. A parallel
     * list gives each kept character's paragraph, element and offset within its word, so the two
     * always have equal length. The walk holds the text view's lock. Returns null when there is no
     * model, cursor or text, or on error.
     */
    private static RemoteTextIndex buildRemoteTextIndex(TextWidgetExt widget) {
        if (widget == null || widget.bookTextView == null) {
            return null;
        }
        try {
            if (widget.bookTextView.getModel() == null || widget.bookTextView.getModel().size <= 0) {
                return null;
            }
            synchronized (widget.bookTextView) {
                WordCursor wordCursor = widget.bookTextView.wordCursor(new FixedPosition(0, 0, 0));
                if (wordCursor == null || wordCursor.isNull()) {
                    return null;
                }
                StringBuilder textBuilder = new StringBuilder();
                List<IndexedTextPosition> positions = new ArrayList<>();
                while (wordCursor != null && !wordCursor.isNull()) {
                    // End-of-paragraph positions add no text.
                    if (!wordCursor.isEndOfParagraph()) {
                        Element element = wordCursor.getElement();
                        if (element instanceof Word) {
                            Word word = (Word) element;
                            for (int i = 0; i < word.string.length(); ++i) {
                                char ch = word.string.charAt(i);
                                if (Character.isWhitespace(ch)) {
                                    continue;
                                }
                                textBuilder.append(ch);
                                positions.add(new IndexedTextPosition(
                                        wordCursor.getParagraphIndex(),
                                        wordCursor.getElementIndex(),
                                        i
                                ));
                            }
                        }
                    }
                    if (!wordCursor.next()) {
                        break;
                    }
                }
                if (textBuilder.length() == 0 || positions.isEmpty()) {
                    return null;
                }
                return new RemoteTextIndex(textBuilder.toString(), positions);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "buildRemoteTextIndex failed", throwable);
            return null;
        }
    }

    /**
     * ADD stays until the first upload, so a note the server lacks is sent as an add. New gives
     * ADD, an edited ADD stays ADD, and an edited clean or DELETE row becomes UPDATE.
     */
    private static int resolveNextSyncAction(final int currentAction, final boolean isNewNote) {
        if (isNewNote || currentAction == ACTION_ADD) {
            return ACTION_ADD;
        }
        return ACTION_UPDATE;
    }

    /**
     * Prefix and suffix found around a note's text; EMPTY stands for no context.
     */
    private static final class NoteTextContext {
        private static final NoteTextContext EMPTY = new NoteTextContext("", "");
        private final String prefix;
        private final String suffix;

        private NoteTextContext(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }
    }

    /**
     * Builds the open book's text index at most once and shares it across all notes of one merge
     * or delta pass. A failed build is not retried, because loaded is set before building.
     */
    private static final class RemoteHighlightResolver {
        private final TextWidgetExt widget;
        private boolean loaded;
        private RemoteTextIndex textIndex;

        private RemoteHighlightResolver(TextWidgetExt widget) {
            this.widget = widget;
        }

        private ResolvedHighlightRange resolve(BookNoteItemBean remoteNote, String selectedText) {
            RemoteTextIndex currentIndex = textIndex();
            if (currentIndex == null) {
                return null;
            }
            return currentIndex.resolve(remoteNote, selectedText);
        }

        private RemoteTextIndex textIndex() {
            if (!loaded) {
                loaded = true;
                textIndex = buildRemoteTextIndex(widget);
            }
            return textIndex;
        }
    }

    /**
     * Whitespace-free book text with one position per character, searched to place notes that came
     * without a range.
     */
    private static final class RemoteTextIndex {
        private final String text;
        private final List<IndexedTextPosition> positions;

        private RemoteTextIndex(String text, List<IndexedTextPosition> positions) {
            this.text = text;
            this.positions = positions;
        }

        /**
         * Places a selected text by trying patterns from most to least context: prefix+text+suffix
         * scores 4, prefix+text and text+suffix score 3, and the text alone scores 1. Every
         * occurrence of each pattern is a candidate. The best has the highest score, then the
         * nearest anchor occurrence, then the nearest progress position, then the earliest start.
         * Null when the text is empty, longer than the book, or not found.
         */
        private ResolvedHighlightRange resolve(BookNoteItemBean remoteNote, String selectedText) {
            String normalizedSelected = normalizeSnippet(selectedText);
            if (TextUtils.isEmpty(normalizedSelected) || normalizedSelected.length() > text.length()) {
                return null;
            }

            String normalizedPrefix = normalizeSnippet(remoteNote.getPrefix());
            String normalizedSuffix = normalizeSnippet(remoteNote.getSuffix());
            List<Integer> anchorPositions = findIndexes(normalizeSnippet(remoteNote.getAnchor_text()));
            int targetProgressIndex = progressToIndex(remoteNote.getProgress());

            RemoteHighlightMatch bestMatch = null;
            if (!TextUtils.isEmpty(normalizedPrefix) || !TextUtils.isEmpty(normalizedSuffix)) {
                String fullContextText = normalizedPrefix + normalizedSelected + normalizedSuffix;
                bestMatch = collectMatches(
                        fullContextText,
                        normalizedPrefix.length(),
                        normalizedSelected.length(),
                        4,
                        anchorPositions,
                        targetProgressIndex,
                        bestMatch
                );
            }
            if (!TextUtils.isEmpty(normalizedPrefix)) {
                bestMatch = collectMatches(
                        normalizedPrefix + normalizedSelected,
                        normalizedPrefix.length(),
                        normalizedSelected.length(),
                        3,
                        anchorPositions,
                        targetProgressIndex,
                        bestMatch
                );
            }
            if (!TextUtils.isEmpty(normalizedSuffix)) {
                bestMatch = collectMatches(
                        normalizedSelected + normalizedSuffix,
                        0,
                        normalizedSelected.length(),
                        3,
                        anchorPositions,
                        targetProgressIndex,
                        bestMatch
                );
            }
            bestMatch = collectMatches(
                    normalizedSelected,
                    0,
                    normalizedSelected.length(),
                    1,
                    anchorPositions,
                    targetProgressIndex,
                    bestMatch
            );
            return bestMatch == null ? null : toRange(bestMatch.selectedStart, normalizedSelected.length());
        }

        /**
         * Checks every occurrence of the piece, overlapping ones included, and keeps whichever is
         * better: the current best or each match whose selected part fits in the position list.
         */
        private RemoteHighlightMatch collectMatches(String textPiece,
                                                    int selectedOffset,
                                                    int selectedLength,
                                                    int contextScore,
                                                    List<Integer> anchorPositions,
                                                    int targetProgressIndex,
                                                    RemoteHighlightMatch currentBest) {
            if (TextUtils.isEmpty(textPiece) || textPiece.length() > text.length()) {
                return currentBest;
            }

            RemoteHighlightMatch bestMatch = currentBest;
            int fromIndex = 0;
            while (fromIndex <= text.length() - textPiece.length()) {
                int matchIndex = text.indexOf(textPiece, fromIndex);
                if (matchIndex < 0) {
                    break;
                }
                int selectedStart = matchIndex + selectedOffset;
                // Skips matches whose selected part would run past the position list.
                if (selectedStart >= 0 && selectedStart + selectedLength <= positions.size()) {
                    RemoteHighlightMatch candidate = new RemoteHighlightMatch(
                            selectedStart,
                            contextScore,
                            closestAnchorDistance(selectedStart, anchorPositions),
                            progressDistance(selectedStart, targetProgressIndex)
                    );
                    if (candidate.isBetterThan(bestMatch)) {
                        bestMatch = candidate;
                    }
                }
                fromIndex = matchIndex + 1;
            }
            return bestMatch;
        }

        /**
         * All start indexes of the target in the text, overlapping ones included; empty for an
         * empty or too long target.
         */
        private List<Integer> findIndexes(String target) {
            List<Integer> indexes = new ArrayList<>();
            if (TextUtils.isEmpty(target) || target.length() > text.length()) {
                return indexes;
            }
            int fromIndex = 0;
            while (fromIndex <= text.length() - target.length()) {
                int matchIndex = text.indexOf(target, fromIndex);
                if (matchIndex < 0) {
                    break;
                }
                indexes.add(matchIndex);
                fromIndex = matchIndex + 1;
            }
            return indexes;
        }

        /**
         * Maps a percentage to a character index: "25" in a 401-character text gives
         * round(0.25*400) = 100. Values are clamped to 0 to 100. Empty or non-numeric progress
         * gives MAX_VALUE, which progressDistance treats as unknown.
         */
        private int progressToIndex(String progress) {
            if (TextUtils.isEmpty(progress)) {
                return Integer.MAX_VALUE;
            }
            try {
                double value = Math.max(0d, Math.min(100d, Double.parseDouble(progress)));
                return (int) Math.round((value / 100d) * Math.max(0, text.length() - 1));
            } catch (NumberFormatException ignore) {
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Smallest distance to any anchor occurrence. With no anchors it is MAX_VALUE for every
         * candidate, so the anchor then decides nothing.
         */
        private int closestAnchorDistance(int selectedStart, List<Integer> anchorPositions) {
            int minDistance = Integer.MAX_VALUE;
            if (anchorPositions == null || anchorPositions.isEmpty()) {
                return minDistance;
            }
            for (Integer anchorPosition : anchorPositions) {
                if (anchorPosition == null) {
                    continue;
                }
                minDistance = Math.min(minDistance, Math.abs(selectedStart - anchorPosition));
            }
            return minDistance;
        }

        /**
         * MAX_VALUE when the progress is unknown.
         */
        private int progressDistance(int selectedStart, int targetProgressIndex) {
            if (targetProgressIndex == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return Math.abs(selectedStart - targetProgressIndex);
        }

        /**
         * Turns a character span into coordinates, with the end char set to the last character's
         * word offset plus one. A span over offsets 2 to 4 of one word gives start char 2 and end
         * char 5.
         */
        private ResolvedHighlightRange toRange(int selectedStart, int selectedLength) {
            if (selectedStart < 0 || selectedLength <= 0 || selectedStart + selectedLength > positions.size()) {
                return null;
            }
            IndexedTextPosition firstPosition = positions.get(selectedStart);
            IndexedTextPosition lastPosition = positions.get(selectedStart + selectedLength - 1);
            return new ResolvedHighlightRange(
                    firstPosition.para,
                    firstPosition.elmt,
                    firstPosition.ch,
                    lastPosition.para,
                    lastPosition.elmt,
                    lastPosition.ch + 1
            );
        }
    }

    /**
     * One placement candidate with the numbers used to rank it.
     */
    private static final class RemoteHighlightMatch {
        private final int selectedStart;
        private final int contextScore;
        private final int anchorDistance;
        private final int progressDistance;

        private RemoteHighlightMatch(int selectedStart, int contextScore, int anchorDistance, int progressDistance) {
            this.selectedStart = selectedStart;
            this.contextScore = contextScore;
            this.anchorDistance = anchorDistance;
            this.progressDistance = progressDistance;
        }

        /**
         * Higher context score first, then smaller anchor distance, then smaller progress
         * distance, then earlier start; any match beats none. Score 3 at distance 500 beats score
         * 1 at distance 0.
         */
        private boolean isBetterThan(RemoteHighlightMatch other) {
            if (other == null) {
                return true;
            }
            if (contextScore != other.contextScore) {
                return contextScore > other.contextScore;
            }
            if (anchorDistance != other.anchorDistance) {
                return anchorDistance < other.anchorDistance;
            }
            if (progressDistance != other.progressDistance) {
                return progressDistance < other.progressDistance;
            }
            return selectedStart < other.selectedStart;
        }
    }

    /**
     * Position of one kept character: paragraph, element, and offset within the word.
     */
    private static final class IndexedTextPosition {
        private final int para;
        private final int elmt;
        private final int ch;

        private IndexedTextPosition(int para, int elmt, int ch) {
            this.para = para;
            this.elmt = elmt;
            this.ch = ch;
        }
    }

    /**
     * Start and end coordinates found by text search, which fillRemoteFields copies into a row.
     */
    private static final class ResolvedHighlightRange {
        private final int startPara;
        private final int startElmt;
        private final int startChar;
        private final int endPara;
        private final int endElmt;
        private final int endChar;

        private ResolvedHighlightRange(int startPara, int startElmt, int startChar, int endPara, int endElmt, int endChar) {
            this.startPara = startPara;
            this.startElmt = startElmt;
            this.startChar = startChar;
            this.endPara = endPara;
            this.endElmt = endElmt;
            this.endChar = endChar;
        }
    }
}
