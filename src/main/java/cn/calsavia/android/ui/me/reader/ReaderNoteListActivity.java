/*
 * Lists the reader's notes and bookmarks grouped into one row per book or article, with a title
 * search, and opens a detail screen when a row is tapped. When a user id is stored,
 * requestRemoteSourceMetas first fetches server aggregates into remoteSourceMetas. loadSourceItems
 * then builds rows from those aggregates plus local notes that have no remote book key. Without a
 * user id, or before any aggregate response succeeds, rows come only from grouped local notes. Row
 * building queries the Room database inside DbTasks.run, and the results are posted to the main
 * thread into allItems, which applyFilter narrows by keyword and hands to SourceAdapter. Each
 * resume re-renders and starts a note sync whose completion triggers another refresh, and flags on
 * the activity keep the aggregate request and the sync from overlapping.
 */
package cn.calsavia.android.ui.me.reader;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.UserNoteAggregateBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.CoverRatioHelper;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubTheme;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReaderNoteListActivity extends BaseActivity<IPresenter> {
    /**
     * Marks a BookInfo as an article when its remote file hash begins with this prefix; see
     * isArticleLocalBook.
     */
    private static final String ARTICLE_LOCAL_FILE_HASH_PREFIX = "article_note_";
    /**
     * Unfiltered rows from the last load, sorted newest first; replaced only inside runOnUiThread
     * and read by applyFilter.
     */
    private final List<SourceItem> allItems = new ArrayList<>();
    /**
     * Server aggregates keyed by metaKey(resType, resKey), in response order. It is synchronized
     * because database tasks read it through buildLocalCountSplits and isArticleNote while the
     * response handler rewrites it; full copies are taken under its own lock.
     */
    private final Map<String, RemoteSourceMeta> remoteSourceMetas = Collections.synchronizedMap(new LinkedHashMap<String, RemoteSourceMeta>());
    private SourceAdapter adapter;
    private TextView tvSummary;
    private TextView tvEmpty;
    private EditText etSearch;
    private View llEmpty;
    /**
     * Set once an aggregate response with code 0 and a non-null list arrives, or when no user id
     * is stored. It selects the remote-plus-unsynced path in loadSourceItems and is never set back
     * to false.
     */
    private boolean remoteMetaLoaded;
    /**
     * True while an aggregate request is in flight. Further calls then only merge their render
     * request instead of starting a second request.
     */
    private boolean remoteMetaRequestRunning;
    /**
     * Guards syncRemoteNotesIfNeeded so only one sync runs at a time; cleared in the sync
     * callback.
     */
    private boolean remoteSyncRunning;
    /**
     * Whether the running aggregate request must render rows even if it fails. Overlapping calls
     * OR it together, and it is cleared when a response or error arrives.
     */
    private boolean renderAfterRemoteMeta;

    public static void startActivity(Context context) {
        // Does nothing for a null context.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ReaderNoteListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        View statueBar = findViewById(R.id.view_top);
        if (statueBar != null) {
            setTransparentForWindow(statueBar);
            if (AppThemeManager.isDarkMode()) {
                StatueBarUtils.darkModeForM(getWindow(), false);
            }
        }
        SubTheme.apply(this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSummary = findViewById(R.id.tv_summary);
        tvEmpty = findViewById(R.id.tv_empty);
        llEmpty = findViewById(R.id.ll_empty);
        etSearch = findViewById(R.id.et_search);
        // The search box starts hidden, and the search icon toggles it.
        etSearch.setVisibility(View.GONE);
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etSearch.getVisibility() == View.VISIBLE) {
                    // Clearing the text before hiding makes the text watcher rerun applyFilter
                    // with an empty keyword, which restores the full list.
                    etSearch.setText("");
                    etSearch.setVisibility(View.GONE);
                } else {
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                }
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv_note_books);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SourceAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnSourceClickListener() {
            @Override
            public void onClick(SourceItem item) {
                ReaderNoteDetailActivity.startActivity(ReaderNoteListActivity.this, item);
            }
        });
        // Filtering runs on every keystroke against allItems in memory, without touching the
        // database.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void initData() {
        // Renders rows, then starts a sync. onResume repeats both, and the running flags stop a
        // second aggregate request or sync while one is still active.
        refreshSourceItems();
        syncRemoteNotesIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSourceItems();
        syncRemoteNotesIfNeeded();
    }

    /**
     * Chooses between waiting for aggregates and rendering now. With a user id but no aggregates
     * yet, it requests them with renderAfterLoad true and returns. The first rows shown then use
     * server data, or local-only data if the request fails. Otherwise it renders at once from the
     * current state and, for a signed-in user, refreshes the aggregates; a successful response
     * re-renders again.
     */
    private void refreshSourceItems() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (!TextUtils.isEmpty(currentUserId) && !remoteMetaLoaded) {
            requestRemoteSourceMetas(true);
            return;
        }
        loadSourceItems();
        if (!TextUtils.isEmpty(currentUserId)) {
            requestRemoteSourceMetas(false);
        }
    }

    /**
     * Builds all rows inside DbTasks.run and publishes them on the main thread. The aggregates are
     * copied under the map's lock before the task starts, so iterating cannot collide with a
     * rewrite of remoteSourceMetas by a later response.
     */
    private void loadSourceItems() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        final Map<String, RemoteSourceMeta> metaSnapshot;
        synchronized (remoteSourceMetas) {
            metaSnapshot = new LinkedHashMap<>(remoteSourceMetas);
        }
        DbTasks.run(() -> {
            int totalNotes = 0;
            List<SourceItem> items = new ArrayList<>();
            // Signed in with aggregates loaded: server rows plus rows for local notes without a
            // remote key. Otherwise every displayable local note is grouped.
            if (!TextUtils.isEmpty(currentUserId) && remoteMetaLoaded) {
                totalNotes += loadRemoteSourceItems(currentUserId, metaSnapshot, items);
                totalNotes += loadUnsyncedLocalSourceItems(currentUserId, items);
            } else {
                totalNotes = loadLocalSourceItems(currentUserId, items);
            }
            // Newest latestUpdateTime first, with a null item sorting as time 0. For times 50 and
            // 90 the order is 90, then 50.
            Collections.sort(items, (left, right) -> Long.compare(
                    right == null ? 0L : right.latestUpdateTime,
                    left == null ? 0L : left.latestUpdateTime
            ));
            // Skips publishing when the activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            final int finalTotalNotes = totalNotes;
            runOnUiThread(() -> {
                allItems.clear();
                allItems.addAll(items);
                // The summary shows total notes, then the row count; bookmarks are not part of the
                // note total.
                tvSummary.setText(finalTotalNotes + "条笔记 · " + items.size() + "本内容");
                applyFilter();
            });
        });
    }

    /**
     * Adds one row per aggregate in the snapshot, in server order before sorting. The returned
     * total sums each row's noteCount, which is the server value unless applyLocalCountSplit
     * replaced it with local counts, so bookmarks are excluded.
     */
    private int loadRemoteSourceItems(String currentUserId, Map<String, RemoteSourceMeta> metaSnapshot, List<SourceItem> output) {
        int totalNotes = 0;
        Map<String, CountSplit> localCountMap = buildLocalCountSplits(currentUserId);
        for (RemoteSourceMeta remoteMeta : metaSnapshot.values()) {
            SourceItem item = buildRemoteSourceItem(remoteMeta, currentUserId);
            if (item == null) {
                continue;
            }
            // Aggregates with a blank resKey already produced null above. A missing local split
            // leaves the server counts in place.
            CountSplit countSplit = localCountMap.get(metaKey(remoteMeta.resType, remoteMeta.resKey));
            applyLocalCountSplit(item, remoteMeta, countSplit);
            output.add(item);
            totalNotes += Math.max(0, item.noteCount);
        }
        return totalNotes;
    }

    /**
     * Counts this user's active local notes and bookmarks per aggregate key, so rows can show the
     * local split. Notes without a remote book key, or whose key matches no aggregate in the live
     * map, are skipped. For example, three notes and one type-2 entry on an article with key k
     * give an entry under "2:k" with 3 notes and 1 bookmark.
     */
    private Map<String, CountSplit> buildLocalCountSplits(String currentUserId) {
        Map<String, CountSplit> result = new LinkedHashMap<>();
        List<BookNoteEntity> activeNotes = MyApplication.getAppDatabase().bookNoteDao().getActiveNotes(currentUserId);
        for (BookNoteEntity noteEntity : activeNotes) {
            if (noteEntity == null || TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
                continue;
            }
            // Type 2 for articles and 1 for books, matching the resType values used in aggregate
            // keys.
            String key = metaKey(isArticleNote(noteEntity, currentUserId) ? 2 : 1, noteEntity.getRemoteBookKey());
            if (!remoteSourceMetas.containsKey(key)) {
                continue;
            }
            CountSplit split = result.get(key);
            if (split == null) {
                split = new CountSplit();
                result.put(key, split);
            }
            // Type 2 entries count as bookmarks; every other type counts as a note.
            if (noteEntity.getType() == 2) {
                split.bookmarkCount++;
            } else {
                split.noteCount++;
            }
        }
        return result;
    }

    /**
     * Uses the local split only when it agrees with the server total or the server reported none.
     * Server 5 notes and 0 bookmarks against local 3 and 2 gives totals of 5 and 5, so the row
     * becomes 3 and 2. Local 3 and 1 totals 4, so the server counts stay.
     */
    private void applyLocalCountSplit(SourceItem item, RemoteSourceMeta remoteMeta, CountSplit countSplit) {
        if (item == null || remoteMeta == null || countSplit == null || countSplit.total() <= 0) {
            return;
        }

        int remoteTotal = Math.max(0, remoteMeta.noteCount) + Math.max(0, remoteMeta.bookmarkCount);
        if (remoteTotal > 0 && countSplit.total() != remoteTotal) {
            return;
        }

        item.noteCount = countSplit.noteCount;
        item.bookmarkCount = countSplit.bookmarkCount;
    }

    /**
     * Turns one aggregate into a row. Server fields come first. A local BookInfo with the same
     * remote key supplies the local key, the path, and a cover only when the server gave none. For
     * articles, the reading history adds the path, ids and owner. Returns null for a missing
     * aggregate or a blank key.
     */
    private SourceItem buildRemoteSourceItem(RemoteSourceMeta remoteMeta, String currentUserId) {
        if (remoteMeta == null || TextUtils.isEmpty(remoteMeta.resKey)) {
            return null;
        }
        boolean article = remoteMeta.resType == 2;
        SourceItem item = new SourceItem();
        item.article = article;
        // The aggregate's key goes to articleKey or to remoteBookKey depending on its type.
        item.articleKey = article ? remoteMeta.resKey : null;
        item.remoteBookKey = article ? null : remoteMeta.resKey;
        item.title = remoteMeta.title;
        item.subtitle = remoteMeta.authorName;
        item.coverPath = remoteMeta.coverPath;
        item.latestProgress = remoteMeta.progress;
        item.latestUpdateTime = remoteMeta.updateTime;
        item.noteCount = Math.max(0, remoteMeta.noteCount);
        item.bookmarkCount = Math.max(0, remoteMeta.bookmarkCount);
        // The owner falls back to the signed-in user when the server gave no positive user id.
        item.ownerUserId = firstNonEmpty(remoteMeta.ownerUserId, currentUserId);

        BookInfo localBook = findLocalBookForRemoteMeta(remoteMeta);
        if (localBook != null) {
            item.localKey = localBook.getKey();
            item.localPath = localBook.getPath();
            item.coverPath = firstNonEmpty(item.coverPath, localBook.getImagePath());
            if (!article) {
                item.remoteBookKey = firstNonEmpty(item.remoteBookKey, localBook.getRemoteBookKey());
            }
        }

        if (article) {
            ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(remoteMeta.resKey);
            if (historyItem != null) {
                item.localPath = firstNonEmpty(item.localPath, historyItem.localPath);
                // A history local key above 0 wins over the book row's key.
                item.localKey = historyItem.localKey > 0 ? historyItem.localKey : item.localKey;
                item.noteId = historyItem.noteId;
                item.articleNoteId = historyItem.articleNoteId;
                item.ownerUserId = firstNonEmpty(item.ownerUserId, historyItem.ownerUserId);
            }
        }

        // Placeholder title and author fill blanks, so the row never shows an empty title.
        item.title = firstNonEmpty(item.title, article ? "未命名文献" : "未命名书籍");
        item.subtitle = firstNonEmpty(item.subtitle, "未知作者");
        return item;
    }

    /**
     * The lookup is by remote key and is used for articles as well as books.
     */
    private BookInfo findLocalBookForRemoteMeta(RemoteSourceMeta remoteMeta) {
        if (remoteMeta == null || TextUtils.isEmpty(remoteMeta.resKey)) {
            return null;
        }
        return MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(remoteMeta.resKey);
    }

    /**
     * Used when there is no user id or no successful aggregate response yet. Groups every
     * displayable active note by buildSourceKey; the first note of a group builds the row through
     * buildSourceItem, and later notes only add counts. The row keeps the time and progress of its
     * newest note. For notes at 100, 300 and 200 on one book, the row ends at 300 with that note's
     * progress, unless buildSourceItem already took a later server time. Returns the count of
     * non-bookmark notes.
     */
    private int loadLocalSourceItems(String currentUserId, List<SourceItem> output) {
        List<BookNoteEntity> allNotes = MyApplication.getAppDatabase().bookNoteDao().getAllActiveNotes();
        Map<String, SourceItem> grouped = new LinkedHashMap<>();
        int totalNotes = 0;
        for (BookNoteEntity noteEntity : allNotes) {
            if (!shouldIncludeNoteForUser(noteEntity, currentUserId)) {
                continue;
            }
            if (!shouldDisplayNoteEntity(noteEntity)) {
                continue;
            }
            boolean article = isArticleNote(noteEntity, currentUserId);
            String key = buildSourceKey(noteEntity, article);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            SourceItem item = grouped.get(key);
            if (item == null) {
                item = buildSourceItem(noteEntity, article, currentUserId);
                grouped.put(key, item);
            }
            if (noteEntity.getType() == 2) {
                item.bookmarkCount++;
            } else {
                item.noteCount++;
                totalNotes++;
            }
            if (noteEntity.getUpdateTime() > item.latestUpdateTime) {
                item.latestUpdateTime = noteEntity.getUpdateTime();
                item.latestProgress = noteEntity.getProgress();
            }
        }
        // Replaces output, unlike loadUnsyncedLocalSourceItems, which appends to the server rows.
        output.clear();
        output.addAll(grouped.values());
        // The caller sorts again after all rows are gathered.
        Collections.sort(output, new Comparator<SourceItem>() {
            @Override
            public int compare(SourceItem left, SourceItem right) {
                return Long.compare(
                        right == null ? 0L : right.latestUpdateTime,
                        left == null ? 0L : left.latestUpdateTime
                );
            }
        });
        return totalNotes;
    }

    /**
     * Adds rows for local notes the server list does not cover yet, using the same grouping and
     * counting as loadLocalSourceItems. The rows are appended to output without clearing the
     * server rows already there.
     */
    private int loadUnsyncedLocalSourceItems(String currentUserId, List<SourceItem> output) {
        List<BookNoteEntity> allNotes = MyApplication.getAppDatabase().bookNoteDao().getAllActiveNotes();
        Map<String, SourceItem> grouped = new LinkedHashMap<>();
        int totalNotes = 0;
        for (BookNoteEntity noteEntity : allNotes) {
            if (!shouldIncludeNoteForUser(noteEntity, currentUserId) || !shouldDisplayNoteEntity(noteEntity)) {
                continue;
            }
            // Notes of this user that already have a remote book key are covered by the remote list.
            if (!TextUtils.isEmpty(noteEntity.getRemoteBookKey())
                    && (TextUtils.isEmpty(noteEntity.getUserId()) || TextUtils.equals(currentUserId, noteEntity.getUserId()))) {
                // A note owned by another user keeps its row even with a remote key, once
                // shouldIncludeNoteForUser has let it through via a local book key.
                continue;
            }
            boolean article = isArticleNote(noteEntity, currentUserId);
            String key = buildSourceKey(noteEntity, article);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            SourceItem item = grouped.get(key);
            if (item == null) {
                item = buildSourceItem(noteEntity, article, currentUserId);
                grouped.put(key, item);
            }
            if (noteEntity.getType() == 2) {
                item.bookmarkCount++;
            } else {
                item.noteCount++;
                totalNotes++;
            }
            if (noteEntity.getUpdateTime() > item.latestUpdateTime) {
                item.latestUpdateTime = noteEntity.getUpdateTime();
                item.latestProgress = noteEntity.getProgress();
            }
        }
        // Appends; ordering is left to the caller's final sort.
        output.addAll(grouped.values());
        return totalNotes;
    }

    /**
     * Case-insensitive substring match on the title, using the default locale. A blank or
     * whitespace-only keyword keeps every non-null row. Searching "note" matches a title "My
     * Notes" but not a row whose only match is in the author.
     */
    private void applyFilter() {
        String keyword = etSearch.getText() == null ? "" : etSearch.getText().toString().trim().toLowerCase(Locale.getDefault());
        List<SourceItem> filtered = new ArrayList<>();
        for (SourceItem item : allItems) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(keyword)) {
                String title = item.title == null ? "" : item.title.toLowerCase(Locale.getDefault());
                if (!title.contains(keyword)) {
                    continue;
                }
            }
            filtered.add(item);
        }
        // Both empty-state views follow the filtered result, so a search with no hits shows the
        // empty state even when allItems has rows.
        adapter.submit(filtered);
        if (llEmpty != null) {
            llEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
        tvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only for a signed-in user and only one sync at a time. When the sync manager calls
     * back, the flag is cleared and rows are rebuilt unless the activity is finishing, so newly
     * synced notes appear.
     */
    private void syncRemoteNotesIfNeeded() {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        if (remoteSyncRunning || TextUtils.isEmpty(currentUserId)) {
            return;
        }
        remoteSyncRunning = true;
        BookNoteSyncManager.syncForReaderNotesPage(new Runnable() {
            @Override
            public void run() {
                remoteSyncRunning = false;
                if (isFinishing()) {
                    return;
                }
                refreshSourceItems();
            }
        });
    }

    /**
     * Keeps notes with no owner or owned by the current user. Notes owned by someone else are kept
     * only when tied to a local book key above 0; with no user id stored, every note that has an
     * owner falls into this case.
     */
    private boolean shouldIncludeNoteForUser(BookNoteEntity noteEntity, String currentUserId) {
        if (noteEntity == null) {
            return false;
        }
        String ownerUserId = noteEntity.getUserId();
        if (!TextUtils.isEmpty(ownerUserId) && !TextUtils.equals(ownerUserId, currentUserId)) {
            return noteEntity.getLocalBookKey() > 0;
        }
        return true;
    }

    /**
     * Hides notes whose local book is gone. Articles and notes with no local book key above 0 are
     * shown. Otherwise the BookInfo row must exist, and either its file still exists or it has a
     * remote key. A row with an empty path passes only through its remote key.
     */
    private boolean shouldDisplayNoteEntity(BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return false;
        }
        if (isArticleNote(noteEntity, SPUtils.getInstance().getString("userid", ""))) {
            return true;
        }
        if (noteEntity.getLocalBookKey() <= 0) {
            return true;
        }
        BookInfo bookInfo = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(noteEntity.getLocalBookKey()));
        if (bookInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(bookInfo.getPath())) {
            return !TextUtils.isEmpty(bookInfo.getRemoteBookKey());
        }
        return new File(bookInfo.getPath()).exists() || !TextUtils.isEmpty(bookInfo.getRemoteBookKey());
    }

    /**
     * Decides whether a note belongs to an article rather than a book, and requires a remote key.
     * It then checks, in order: an article aggregate in remoteSourceMetas, a key remembered by
     * BookNoteSyncManager, the linked local book's file hash, and finally any book with the same
     * remote key. The first match wins, and the database lookups run only when the earlier checks
     * fail.
     */
    private boolean isArticleNote(BookNoteEntity noteEntity, String currentUserId) {
        if (noteEntity == null || TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            return false;
        }
        if (hasRemoteArticleMeta(noteEntity)) {
            return true;
        }
        if (BookNoteSyncManager.isRememberedArticleKey(currentUserId, noteEntity.getRemoteBookKey())) {
            return true;
        }
        if (noteEntity.getLocalBookKey() > 0) {
            BookInfo linkedBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(noteEntity.getLocalBookKey()));
            if (isArticleLocalBook(linkedBook)) {
                return true;
            }
        }
        BookInfo remoteLinkedBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(noteEntity.getRemoteBookKey());
        return isArticleLocalBook(remoteLinkedBook);
    }

    /**
     * A null book or an empty hash means not an article.
     */
    private boolean isArticleLocalBook(BookInfo bookInfo) {
        return bookInfo != null
                && !TextUtils.isEmpty(bookInfo.getRemoteFileHash())
                && bookInfo.getRemoteFileHash().startsWith(ARTICLE_LOCAL_FILE_HASH_PREFIX);
    }

    /**
     * Reads the live map rather than a snapshot, so the answer reflects the latest stored
     * aggregate response.
     */
    private boolean hasRemoteArticleMeta(BookNoteEntity noteEntity) {
        if (noteEntity == null || TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            return false;
        }
        return remoteSourceMetas.containsKey(metaKey(2, noteEntity.getRemoteBookKey()));
    }

    /**
     * Builds the grouping key with a fixed priority: the article's remote key, then a local book
     * key above 0, then the remote book key, then the id from getLocalFbBookId. A book note with
     * local key 12 and remote key abc gives book_local:12. Returns null when none applies, and
     * callers then drop the note.
     */
    private String buildSourceKey(BookNoteEntity noteEntity, boolean article) {
        if (noteEntity == null) {
            return null;
        }
        if (article) {
            return "article:" + noteEntity.getRemoteBookKey();
        }
        if (noteEntity.getLocalBookKey() > 0) {
            return "book_local:" + noteEntity.getLocalBookKey();
        }
        if (!TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            return "book_remote:" + noteEntity.getRemoteBookKey();
        }
        if (!TextUtils.isEmpty(noteEntity.getLocalFbBookId())) {
            return "book_fb:" + noteEntity.getLocalFbBookId();
        }
        return null;
    }

    /**
     * Builds a row from the first note of a group, layering values in turn. First the note; then
     * its BookInfo, found by local key or, for books only, by remote key; then a matching
     * aggregate; then, for articles, the reading history. Server title, author and cover override
     * the book row's, but the note's own progress is kept and the server value only fills a blank
     * one.
     */
    private SourceItem buildSourceItem(BookNoteEntity noteEntity, boolean article, String currentUserId) {
        SourceItem item = new SourceItem();
        item.article = article;
        item.articleKey = article ? noteEntity.getRemoteBookKey() : null;
        item.remoteBookKey = article ? null : noteEntity.getRemoteBookKey();
        item.localKey = noteEntity.getLocalBookKey();
        item.latestUpdateTime = noteEntity.getUpdateTime();
        item.latestProgress = noteEntity.getProgress();
        item.ownerUserId = firstNonEmpty(noteEntity.getUserId(), currentUserId);

        BookInfo book = noteEntity.getLocalBookKey() > 0
                ? MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(noteEntity.getLocalBookKey()))
                : null;
        if (book == null && !article && !TextUtils.isEmpty(noteEntity.getRemoteBookKey())) {
            book = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(noteEntity.getRemoteBookKey());
        }
        if (book != null) {
            item.localKey = book.getKey();
            item.localPath = book.getPath();
            item.coverPath = book.getImagePath();
            item.title = book.getTitle();
            // The book row's remote key replaces the note's.
            item.remoteBookKey = book.getRemoteBookKey();
        }
        RemoteSourceMeta remoteMeta = findRemoteSourceMeta(article, noteEntity.getRemoteBookKey());
        if (remoteMeta != null) {
            item.title = firstNonEmpty(remoteMeta.title, item.title);
            item.subtitle = firstNonEmpty(remoteMeta.authorName, item.subtitle);
            item.coverPath = firstNonEmpty(remoteMeta.coverPath, item.coverPath);
            // The argument order makes the note's progress win over the server's.
            item.latestProgress = firstNonEmpty(item.latestProgress, remoteMeta.progress);
            // Keeps the later of the note time and the server time, so a row can sort above its
            // newest local note.
            if (remoteMeta.updateTime > item.latestUpdateTime) {
                item.latestUpdateTime = remoteMeta.updateTime;
            }
        }
        if (article) {
            ReaderHistoryManager.HistoryItem historyItem = ReaderHistoryManager.findArticleItem(noteEntity.getRemoteBookKey());
            if (historyItem != null) {
                // For articles, history values take priority over server and book values.
                item.title = firstNonEmpty(historyItem.title, item.title);
                item.subtitle = firstNonEmpty(historyItem.subtitle, item.subtitle);
                item.coverPath = firstNonEmpty(historyItem.coverPath, item.coverPath);
                item.localPath = firstNonEmpty(historyItem.localPath, item.localPath);
                item.localKey = historyItem.localKey > 0 ? historyItem.localKey : item.localKey;
                item.noteId = historyItem.noteId;
                item.articleNoteId = historyItem.articleNoteId;
                item.ownerUserId = firstNonEmpty(historyItem.ownerUserId, item.ownerUserId);
            }
            // The book row only fills a path or key that history left empty.
            if (book != null) {
                item.localPath = firstNonEmpty(item.localPath, book.getPath());
                item.localKey = item.localKey > 0 ? item.localKey : book.getKey();
            }
        }
        item.title = firstNonEmpty(item.title, article ? "未命名文献" : "未命名书籍");
        item.subtitle = firstNonEmpty(item.subtitle, "未知作者");
        return item;
    }

    /**
     * Fetches the user's aggregate list and rebuilds remoteSourceMetas. renderAfterLoad true means
     * rows must be rendered even if the request fails; with false, rows are rendered only after a
     * response arrives. Calls made while a request is running merge into renderAfterRemoteMeta
     * instead of starting another request.
     */
    private void requestRemoteSourceMetas(final boolean renderAfterLoad) {
        String currentUserId = SPUtils.getInstance().getString("userid", "");
        // With no user there is nothing to fetch. Marking metas as loaded lets later refreshes
        // render directly.
        if (TextUtils.isEmpty(currentUserId)) {
            remoteMetaLoaded = true;
            if (renderAfterLoad) {
                loadSourceItems();
            }
            return;
        }
        if (remoteMetaRequestRunning) {
            renderAfterRemoteMeta = renderAfterRemoteMeta || renderAfterLoad;
            return;
        }
        renderAfterRemoteMeta = renderAfterLoad;
        remoteMetaRequestRunning = true;
        Api service = HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class);
        service.getMyReaderNoteAggregateList(1, 200)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<UserNoteAggregateBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataBean<UserNoteAggregateBean> bean) {
                        remoteMetaRequestRunning = false;
                        // A call with true set renderAfterRemoteMeta true, so this is true. A call
                        // with false leaves it false, but the second term is true. Either way a
                        // response renders rows.
                        boolean shouldRender = renderAfterRemoteMeta || !renderAfterLoad;
                        renderAfterRemoteMeta = false;
                        // The map is only replaced after the response is checked, so a non-zero
                        // code or empty payload keeps the previous metas.
                        if (bean == null || bean.code != 0 || bean.getData() == null || bean.getData().getData() == null) {
                            if (shouldRender) {
                                loadSourceItems();
                            }
                            return;
                        }
                        // From now on loadSourceItems uses the server-based path.
                        remoteMetaLoaded = true;
                        List<UserNoteAggregateBean.Item> list = bean.getData().getData();
                        // Replaced under the lock, so a snapshot taken in loadSourceItems sees
                        // either the whole old set or the whole new one.
                        synchronized (remoteSourceMetas) {
                            remoteSourceMetas.clear();
                            if (list != null) {
                                for (UserNoteAggregateBean.Item item : list) {
                                    RemoteSourceMeta meta = RemoteSourceMeta.from(item);
                                    if (meta == null) {
                                        continue;
                                    }
                                    // A later item with the same type and key overwrites an
                                    // earlier one.
                                    remoteSourceMetas.put(metaKey(meta.resType, meta.resKey), meta);
                                }
                            }
                        }
                        if (shouldRender) {
                            loadSourceItems();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        remoteMetaRequestRunning = false;
                        // A failure renders only when some caller asked for it; otherwise the
                        // earlier rows stay. On the first load this falls back to local-only rows,
                        // because remoteMetaLoaded is still false.
                        boolean shouldRender = renderAfterRemoteMeta;
                        renderAfterRemoteMeta = false;
                        if (shouldRender) {
                            loadSourceItems();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Also clears the flag for a stream that completes without calling onNext.
                        remoteMetaRequestRunning = false;
                    }
                });
    }

    private RemoteSourceMeta findRemoteSourceMeta(boolean article, String resKey) {
        // Type 2 for articles and 1 for books, as in buildLocalCountSplits.
        return remoteSourceMetas.get(metaKey(article ? 2 : 1, resKey));
    }

    private String metaKey(int resType, String resKey) {
        // Produces the form type:key; for example, metaKey(2, "k9") gives "2:k9".
        return resType + ":" + (resKey == null ? "" : resKey);
    }

    /**
     * Returns the first non-empty value, or an empty string when all are empty, so it never
     * returns null. firstNonEmpty(null, "", "A") gives "A".
     */
    private String firstNonEmpty(String... values) {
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
     * Remote URLs, file and content URIs and absolute paths pass through unchanged. Any other
     * non-empty value is treated as a relative server image path and resolved by
     * Constans.getImageUrl. Empty input gives null, and Glide then shows the error image set in
     * onBindViewHolder.
     */
    private String resolveCoverPath(String rawCoverPath) {
        if (TextUtils.isEmpty(rawCoverPath)) {
            return null;
        }
        if (rawCoverPath.startsWith("http://")
                || rawCoverPath.startsWith("https://")
                || rawCoverPath.startsWith("file:")
                || rawCoverPath.startsWith("content:")
                || rawCoverPath.startsWith("/")) {
            return rawCoverPath;
        }
        return Constans.getImageUrl(rawCoverPath);
    }

    /**
     * Accepts a fraction or a percentage: values up to 1 are scaled by 100, then clamped to 0..100
     * and rounded. "0.375" gives 38%, "45" gives 45%, "1" gives 100% and "150" gives 100%. Empty
     * or unparsable text gives 0%.
     */
    private String formatProgress(String progress) {
        if (TextUtils.isEmpty(progress)) {
            return "0%";
        }
        try {
            double value = Double.parseDouble(progress);
            if (value <= 1) {
                value = value * 100;
            }
            value = Math.max(0, Math.min(100, value));
            return Math.round(value) + "%";
        } catch (NumberFormatException e) {
            return "0%";
        }
    }

    /**
     * Input is in seconds. Picks the largest unit the difference reaches and truncates: 7500
     * seconds gives 2 hours, and 90000 gives 1 day. Future times clamp to 0 seconds, and zero or
     * negative input gives an empty string.
     */
    private String formatRelativeTime(long timestampSeconds) {
        if (timestampSeconds <= 0) {
            return "";
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        long diff = Math.max(0L, nowSeconds - timestampSeconds);
        if (diff < 60) {
            return diff + "秒前";
        }
        if (diff < 3600) {
            return (diff / 60) + "分钟前";
        }
        if (diff < 24 * 3600) {
            return (diff / 3600) + "小时前";
        }
        return (diff / (24 * 3600)) + "天前";
    }

    /**
     * Joins the kind label, the author and the relative time with a dot separator. The author is
     * never empty because of the default, and the time part is dropped when the row has no update
     * time.
     */
    private String buildSourceMetaText(SourceItem item) {
        if (item == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        parts.add(item.article ? "文献" : "本地书");

        String author = firstNonEmpty(item.subtitle, "未知作者");
        if (!TextUtils.isEmpty(author)) {
            parts.add(author);
        }
        String relativeTime = formatRelativeTime(item.latestUpdateTime);
        if (!TextUtils.isEmpty(relativeTime)) {
            parts.add(relativeTime);
        }
        return TextUtils.join(" · ", parts);
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_reader_note_list;
    }

    private interface OnSourceClickListener {
        void onClick(SourceItem item);
    }

    /**
     * Row data shown by the adapter and passed to ReaderNoteDetailActivity on tap. Counts start at
     * 0, and latestUpdateTime is in seconds, as formatRelativeTime reads it.
     */
    static final class SourceItem {
        String remoteBookKey;
        String articleKey;
        String localPath;
        String title;
        String subtitle;
        String coverPath;
        String latestProgress;
        String ownerUserId;
        int localKey;
        int noteId;
        int articleNoteId;
        int noteCount;
        int bookmarkCount;
        long latestUpdateTime;
        boolean article;
    }

    /**
     * Parsed server aggregate for one book or article; resType 2 marks an article.
     */
    private static final class RemoteSourceMeta {
        int resType;
        String resKey;
        String title;
        String authorName;
        String coverPath;
        String progress;
        String ownerUserId;
        long updateTime;
        int noteCount;
        int bookmarkCount;

        /**
         * Returns null for a missing item or a blank key, and callers skip it. The owner id is set
         * only for a positive user id, and the user's head picture stands in when the resource has
         * no cover.
         */
        static RemoteSourceMeta from(UserNoteAggregateBean.Item item) {
            if (item == null || TextUtils.isEmpty(item.getResKey())) {
                return null;
            }
            RemoteSourceMeta meta = new RemoteSourceMeta();
            meta.resType = item.getResType();
            meta.resKey = item.getResKey();
            meta.updateTime = item.getUpdateTime();
            meta.noteCount = item.getNoteNum();
            meta.bookmarkCount = item.getBookmarkNum();
            if (item.getRes() != null) {
                meta.title = item.getRes().getTitle();
                meta.coverPath = item.getRes().getCoverPath();
                meta.progress = item.getRes().getProgress();
                if (item.getRes().getUser() != null) {
                    meta.authorName = item.getRes().getUser().getNickname();
                    if (item.getRes().getUser().getId() > 0) {
                        meta.ownerUserId = String.valueOf(item.getRes().getUser().getId());
                    }
                    if (TextUtils.isEmpty(meta.coverPath)) {
                        meta.coverPath = item.getRes().getUser().getHeadPic();
                    }
                }
            }
            return meta;
        }
    }

    /**
     * Local note and bookmark tallies for one aggregate, compared with the server totals in
     * applyLocalCountSplit.
     */
    private static final class CountSplit {
        int noteCount;
        int bookmarkCount;

        int total() {
            return noteCount + bookmarkCount;
        }
    }

    /**
     * Holds its own copy of the filtered rows; submit replaces that copy.
     */
    private final class SourceAdapter extends RecyclerView.Adapter<SourceViewHolder> {
        private final List<SourceItem> items = new ArrayList<>();
        private OnSourceClickListener listener;

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reader_note_group, parent, false);
            return new SourceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position) {
            // Theme and cover ratio are applied on each bind, so a recycled row picks up the
            // current settings.
            ThemeUi.applyToTree(holder.itemView);
            final SourceItem item = items.get(position);
            holder.tvCount.setText(item.noteCount + " 条笔记 · " + item.bookmarkCount + " 个书签");
            holder.tvTitle.setText(item.title);
            holder.tvMeta.setText(buildSourceMetaText(item));
            CoverRatioHelper.applyThumbCover(holder.coverBox, BookshelfDisplayPrefs.getCoverRatio());
            Glide.with(ReaderNoteListActivity.this)
                    .load(resolveCoverPath(item.coverPath))
                    .placeholder(R.mipmap.book)
                    .error(R.mipmap.book)
                    .into(holder.ivCover);
            // The click captures this row's item. The listener field is read at click time, so a
            // listener set later still applies.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void submit(List<SourceItem> newItems) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            // Rebinds every row, since no item-level change is reported.
            notifyDataSetChanged();
        }

        void setOnItemClickListener(OnSourceClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Caches the row views; coverBox is the container that CoverRatioHelper sizes to the cover
     * ratio.
     */
    private static final class SourceViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCount;
        private final TextView tvTitle;
        private final TextView tvMeta;
        private final ImageView ivCover;
        private final View coverBox;

        private SourceViewHolder(View itemView) {
            super(itemView);
            tvCount = itemView.findViewById(R.id.tv_count);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMeta = itemView.findViewById(R.id.tv_meta);
            ivCover = itemView.findViewById(R.id.iv_cover);
            coverBox = itemView.findViewById(R.id.iv_cover_container);
        }
    }
}
