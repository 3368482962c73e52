/*
 * Shows the user's reading history for books, articles and audio, lets them filter by type,
 * multi-select and delete entries, and reopen any entry where it was left. When a user id is
 * stored, the server's read list is fetched and merged with ReaderHistoryManager's local entries,
 * then sorted newest first and filtered. Server values win in the merge, and blank fields are
 * filled from matching local entries. With no user id, or when the request fails, only local
 * history is shown. allItems holds the merged list, currentDisplayItems the filtered view and
 * selectedUniqueKeys the selection, all shared by the loading, selection and delete paths. Opening
 * a book may resolve a BookInfo row or download the file first, then launches BookActivity with
 * any remote reading position attached.
 */
package cn.calsavia.android.ui.me.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.PendingRemoteDeleteManager;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.UserReadListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.note.LNoteDetailActivity;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.CoverRatioHelper;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubTheme;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvovel.text.FixedPosition;
import org.json.JSONArray;

public class BrowseHistoryActivity extends BaseActivity<IPresenter> {
    private static final int COLOR_SELECTED = -12751113;
    private static final int COLOR_UNSELECTED = -7696492;

    private TextView tvTabAll;
    private TextView tvTabBook;
    private TextView tvTabArticle;
    private TextView tvTabAudio;
    private TextView tvEmpty;
    private View llEmpty;
    private TextView tvSelect;
    private TextView tvSelectAll;

    private HistoryAdapter adapter;

    /**
     * Active type filter: -1 shows every entry, and 0, 1 or 2 keep only books, articles or audio.
     * It also chooses the server query type through mapApiHistoryType.
     */
    private int currentFilter = -1;
    /**
     * True while the list is in multi-select mode. Item taps then toggle selection instead of
     * opening, and tvSelect acts as the delete button.
     */
    private boolean selectionMode;
    /**
     * Full merged, sorted history for the current load. Deletions remove entries from here, so the
     * next applyFilter reflects them without reloading.
     */
    private final List<ReaderHistoryManager.HistoryItem> allItems = new ArrayList<>();
    /**
     * Snapshot of the entries currently shown after filtering. Select-all and the all-selected
     * check work only over this list.
     */
    private final List<ReaderHistoryManager.HistoryItem> currentDisplayItems = new ArrayList<>();
    /**
     * Unique keys of the selected entries. It is a list, so the add paths check contains first to
     * avoid duplicates. It is cleared whenever selection mode is turned off.
     */
    private final List<String> selectedUniqueKeys = new ArrayList<>();
    /**
     * Incremented for each remote request. Callbacks compare their captured value with it and drop
     * their result when a newer load has started, for example after a tab switch while a request
     * is in flight.
     */
    private int historyRequestVersion = 0;
    /**
     * Lazily built map from BookInfo key to row, used while matching history entries. It is reset
     * to null on each load, so the next merge reads fresh database rows.
     */
    private Map<Integer, BookInfo> historyBookInfoMap;

    /**
     * Does nothing for a null context; otherwise launches the screen with no extras.
     */
    public static void startActivity(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, BrowseHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_browse_history;
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public void initView() {
        // The window is made transparent behind the top view, and the status bar mode adjusted for
        // dark theme, only when the layout contains that view.
        View topView = findViewById(R.id.view_top);
        if (topView != null) {
            setTransparentForWindow(topView);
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

        tvTabAll = findViewById(R.id.tv_tab_all);
        tvTabBook = findViewById(R.id.tv_tab_book);
        tvTabArticle = findViewById(R.id.tv_tab_article);
        tvTabAudio = findViewById(R.id.tv_tab_audio);
        tvEmpty = findViewById(R.id.tv_empty);
        llEmpty = findViewById(R.id.ll_empty);
        tvSelect = findViewById(R.id.tv_select);
        tvSelectAll = findViewById(R.id.tv_select_all);

        RecyclerView recyclerView = findViewById(R.id.rv_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        // A single listener routes taps: in selection mode the entry is toggled, otherwise it is
        // opened.
        adapter.setOnItemClickListener(new OnHistoryClickListener() {
            @Override
            public void onClick(ReaderHistoryManager.HistoryItem item) {
                if (selectionMode) {
                    toggleSelected(item);
                } else {
                    openHistoryItem(item);
                }
            }
        });

        // -1 = all, 0 = book, 1 = article, 2 = audio
        bindTab(tvTabAll, -1);
        bindTab(tvTabBook, 0);
        bindTab(tvTabArticle, 1);
        bindTab(tvTabAudio, 2);
        // tvSelect is both the entry to selection and the delete button. The first tap turns
        // selection mode on. The next tap deletes whatever is selected, or just leaves the mode if
        // nothing is.
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    deleteSelectedItems();
                } else {
                    setSelectionMode(true);
                }
            }
        });
        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAllVisibleItems();
            }
        });
    }

    @Override
    public void initData() {
        loadItems();
    }

    /**
     * Reloads on every resume, so progress and entries recorded while the user was in a reader or
     * detail screen show up when they come back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    /**
     * Switching tabs drops any current selection before reloading, so a selection never spans
     * entries hidden by another filter.
     */
    private void bindTab(TextView view, final int filterType) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFilter = filterType;
                setSelectionMode(false);
                loadItems();
            }
        });
    }

    /**
     * Chooses the source by login state. An empty stored user id means local history only;
     * otherwise the server list is fetched and merged. The BookInfo cache is cleared first, so
     * matching during this load sees current rows.
     */
    private void loadItems() {
        historyBookInfoMap = null;
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            loadLocalItems();
            return;
        }
        requestRemoteItems();
    }

    /**
     * Local-only path, also used as the fallback when the server call fails or returns no usable
     * data. It does not touch historyRequestVersion.
     */
    private void loadLocalItems() {
        allItems.clear();
        allItems.addAll(ReaderHistoryManager.getHistoryItems());
        sortHistoryItems(allItems);
        applyFilter();
    }

    /**
     * Fetches the first page of up to 200 read records for the current filter. The network call
     * runs on the io scheduler and callbacks arrive on the main thread.
     */
    private void requestRemoteItems() {
        final int requestVersion = ++historyRequestVersion;
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .getMyReadList(1, 200, mapApiHistoryType(currentFilter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<UserReadListBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<UserReadListBean> response) {
                        // A response for an older request is ignored, so it cannot overwrite a
                        // newer tab's list.
                        if (requestVersion != historyRequestVersion) {
                            return;
                        }
                        // Any non-zero code or missing payload falls back to local history rather
                        // than showing an empty list.
                        if (response == null || response.code != 0 || response.getData() == null) {
                            loadLocalItems();
                            return;
                        }
                        final List<ReaderHistoryManager.HistoryItem> remoteItems = convertRemoteItems(response.getData().getData());
                        // Local history is read here on the main thread. The merge then runs
                        // inside DbTasks.run, because matching may query the BookInfo table.
                        final List<ReaderHistoryManager.HistoryItem> localItems = ReaderHistoryManager.getHistoryItems();
                        DbTasks.run(() -> {
                            final List<ReaderHistoryManager.HistoryItem> mergedItems = mergeWithLocalHistory(remoteItems,
                                    localItems);
                            runOnUiThread(() -> {
                                // Checked again after the merge, because a newer request may have
                                // started, or the activity may be finishing, while the merge ran.
                                if (requestVersion != historyRequestVersion || isFinishing() || isDestroyed()) {
                                    return;
                                }
                                allItems.clear();
                                allItems.addAll(mergedItems);
                                // After merging, remote and standalone local entries are
                                // interleaved by update time; the server's own order is not kept.
                                sortHistoryItems(allItems);
                                applyFilter();
                            });
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (requestVersion != historyRequestVersion) {
                            return;
                        }
                        loadLocalItems();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Converts each server record and skips null ones. A null or empty input yields an empty list
     * rather than null.
     */
    private List<ReaderHistoryManager.HistoryItem> convertRemoteItems(List<UserReadListBean.Item> remoteItems) {
        List<ReaderHistoryManager.HistoryItem> result = new ArrayList<>();
        if (remoteItems == null || remoteItems.isEmpty()) {
            return result;
        }
        for (UserReadListBean.Item remoteItem : remoteItems) {
            ReaderHistoryManager.HistoryItem historyItem = convertRemoteItem(remoteItem);
            if (historyItem != null) {
                result.add(historyItem);
            }
        }
        return result;
    }

    /**
     * Maps one server record into a HistoryItem, translating res_type through mapHistoryType.
     * Display fields fall back in order: the title comes from the resource title, then the read
     * key; the cover comes from the resource cover, then the owner's avatar. hasRemoteReadData is
     * always set, so the server's reading position takes precedence during merging.
     */
    private ReaderHistoryManager.HistoryItem convertRemoteItem(UserReadListBean.Item remoteItem) {
        if (remoteItem == null) {
            return null;
        }
        ReaderHistoryManager.HistoryItem historyItem = new ReaderHistoryManager.HistoryItem();
        historyItem.type = mapHistoryType(remoteItem.getRes_type());
        historyItem.title = firstNonEmpty(remoteItem.getRes() == null ? null : remoteItem.getRes().getTitle(), remoteItem.getRead_key());
        historyItem.coverPath = firstNonEmpty(remoteItem.getRes() == null ? null : remoteItem.getRes().getCover_path(),
                remoteItem.getRes() == null || remoteItem.getRes().getUser() == null ? null : remoteItem.getRes().getUser().getHead_pic());
        historyItem.subtitle = remoteItem.getRes() == null || remoteItem.getRes().getUser() == null
                ? null
                : remoteItem.getRes().getUser().getNickname();
        // Owner id stays null unless a positive user id is present, so openers pass null rather
        // than the text of 0.
        historyItem.ownerUserId = remoteItem.getRes() == null || remoteItem.getRes().getUser() == null || remoteItem.getRes().getUser().getId() <= 0
                ? null
                : String.valueOf(remoteItem.getRes().getUser().getId());
        historyItem.noteId = resolveRemoteNoteId(remoteItem);
        // book_key wins over res_key for every type, so article and audio entries may also carry a
        // remoteBookKey.
        historyItem.remoteBookKey = firstNonEmpty(remoteItem.getBook_key(), remoteItem.getRes_key());
        // res_key is used as the article or audio key only when the mapped type matches. For
        // example, a res_type 3 record with no audio_key gets its res_key as audioKey, while
        // articleKey stays null.
        historyItem.articleKey = firstNonEmpty(remoteItem.getArticle_key(),
                historyItem.type == 1 ? remoteItem.getRes_key() : null);
        historyItem.audioKey = firstNonEmpty(remoteItem.getAudio_key(),
                historyItem.type == 2 ? remoteItem.getRes_key() : null);
        historyItem.updateTime = remoteItem.getUpdate_time();
        historyItem.readKey = remoteItem.getRead_key();
        historyItem.paraIdx = remoteItem.getPara_idx();
        historyItem.elemIdx = remoteItem.getElem_idx();
        historyItem.charIdx = remoteItem.getCharIdx();
        // Progress is stored as text. formatProgressForHistory later parses it back and scales
        // fractions up to percent.
        historyItem.progress = String.valueOf(remoteItem.getProgress());
        historyItem.anchorText = remoteItem.getAnchor_text();
        historyItem.hasRemoteReadData = true;
        historyItem.uniqueKey = buildRemoteUniqueKey(remoteItem, historyItem);
        return historyItem;
    }

    /**
     * Prefers the record's own note id and falls back to the resource's node id. Zero means none.
     */
    private int resolveRemoteNoteId(UserReadListBean.Item remoteItem) {
        if (remoteItem == null) {
            return 0;
        }
        if (remoteItem.getNoteId() > 0) {
            return remoteItem.getNoteId();
        }
        if (remoteItem.getRes() == null) {
            return 0;
        }
        return remoteItem.getRes().getNodeId();
    }

    /**
     * Builds the identity used for selection and deletion. The type prefix keeps keys of different
     * types apart. Each branch takes its first non-empty candidate; for example, an audio record
     * with no audio key but noteId 42 gives audio:42. Books never use the note id. If every
     * candidate is empty, firstNonEmpty returns null and string concatenation yields the prefix
     * followed by null.
     */
    private String buildRemoteUniqueKey(UserReadListBean.Item remoteItem, ReaderHistoryManager.HistoryItem historyItem) {
        if (historyItem == null) {
            return "";
        }
        if (historyItem.type == 2) {
            return "audio:" + firstNonEmpty(
                    historyItem.audioKey,
                    historyItem.noteId > 0 ? String.valueOf(historyItem.noteId) : null,
                    remoteItem == null ? null : remoteItem.getRead_key(),
                    historyItem.title
            );
        }
        if (historyItem.type == 1) {
            return "article:" + firstNonEmpty(
                    historyItem.articleKey,
                    historyItem.noteId > 0 ? String.valueOf(historyItem.noteId) : null,
                    remoteItem == null ? null : remoteItem.getRead_key(),
                    historyItem.title
            );
        }
        return "book:" + firstNonEmpty(
                historyItem.remoteBookKey,
                remoteItem == null ? null : remoteItem.getRead_key(),
                historyItem.title
        );
    }

    /**
     * Each remote entry is paired with the first local entry that isSameHistoryItem accepts, and
     * receives that entry's missing fields. The matched local entry is then removed from the
     * candidates, so it cannot pair twice or appear again. Every non-null remote entry is kept.
     * Unpaired local entries pass through retainStandaloneLocalHistoryItems. Matching may run
     * database queries through resolveHistoryBookInfo.
     */
    private List<ReaderHistoryManager.HistoryItem> mergeWithLocalHistory(
            List<ReaderHistoryManager.HistoryItem> remoteItems,
            List<ReaderHistoryManager.HistoryItem> localItems
    ) {
        List<ReaderHistoryManager.HistoryItem> result = new ArrayList<>();
        // Works on a copy, so removals during matching leave the caller's list untouched.
        List<ReaderHistoryManager.HistoryItem> localCandidates = new ArrayList<>();
        if (localItems != null) {
            localCandidates.addAll(localItems);
        }

        if (remoteItems != null) {
            for (ReaderHistoryManager.HistoryItem remoteItem : remoteItems) {
                if (remoteItem == null) {
                    continue;
                }
                ReaderHistoryManager.HistoryItem matchedLocal = findMatchingLocalItem(remoteItem, localCandidates);
                if (matchedLocal != null) {
                    applyLocalFields(remoteItem, matchedLocal);
                    localCandidates.remove(matchedLocal);
                }
                result.add(remoteItem);
            }
        }

        result.addAll(retainStandaloneLocalHistoryItems(localCandidates));
        return result;
    }

    private List<ReaderHistoryManager.HistoryItem> retainStandaloneLocalHistoryItems(List<ReaderHistoryManager.HistoryItem> localItems) {
        List<ReaderHistoryManager.HistoryItem> result = new ArrayList<>();
        if (localItems == null || localItems.isEmpty()) {
            return result;
        }
        for (ReaderHistoryManager.HistoryItem localItem : localItems) {
            if (shouldRetainStandaloneLocalHistoryItem(localItem)) {
                result.add(localItem);
            }
        }
        return result;
    }

    /**
     * Decides which local-only entries survive without a server match. Audio needs a note id or
     * audio key, and books need a local path or local key. Articles and any other type return
     * false, so an article without a server match is not shown after a remote load.
     */
    private boolean shouldRetainStandaloneLocalHistoryItem(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return false;
        }
        if (item.type == 2) {
            return item.noteId > 0 || !TextUtils.isEmpty(item.audioKey);
        }
        if (item.type == 0) {
            return !TextUtils.isEmpty(item.localPath) || item.localKey > 0;
        }
        return false;
    }

    /**
     * Linear scan returning the first match, so the order of local history decides which of
     * several similar entries is paired.
     */
    private ReaderHistoryManager.HistoryItem findMatchingLocalItem(
            ReaderHistoryManager.HistoryItem remoteItem,
            List<ReaderHistoryManager.HistoryItem> localItems
    ) {
        if (remoteItem == null || localItems == null || localItems.isEmpty()) {
            return null;
        }
        for (ReaderHistoryManager.HistoryItem localItem : localItems) {
            if (isSameHistoryItem(remoteItem, localItem)) {
                return localItem;
            }
        }
        return null;
    }

    /**
     * Audio matches by note id, audio key or title. Articles match by article key, note id or
     * local path, or by title only when neither side has an article key. Books match by remote
     * key, file hash, local path, then title. Each comparison requires the remote value to be
     * non-empty, so two blank values never count as a match. Entries of different types never
     * match.
     */
    private boolean isSameHistoryItem(ReaderHistoryManager.HistoryItem remoteItem, ReaderHistoryManager.HistoryItem localItem) {
        if (remoteItem == null || localItem == null || remoteItem.type != localItem.type) {
            return false;
        }
        if (remoteItem.type == 2) {
            return (remoteItem.noteId > 0 && remoteItem.noteId == localItem.noteId)
                    || (!TextUtils.isEmpty(remoteItem.audioKey) && TextUtils.equals(remoteItem.audioKey, localItem.audioKey))
                    || (!TextUtils.isEmpty(remoteItem.title) && TextUtils.equals(remoteItem.title, localItem.title));
        }
        if (remoteItem.type == 1) {
            return (!TextUtils.isEmpty(remoteItem.articleKey) && TextUtils.equals(remoteItem.articleKey, localItem.articleKey))
                    || (remoteItem.noteId > 0 && remoteItem.noteId == localItem.noteId)
                    || (!TextUtils.isEmpty(remoteItem.localPath) && TextUtils.equals(remoteItem.localPath, localItem.localPath))
                    || (TextUtils.isEmpty(remoteItem.articleKey) && TextUtils.isEmpty(localItem.articleKey)
                    && !TextUtils.isEmpty(remoteItem.title) && TextUtils.equals(remoteItem.title, localItem.title));
        }
        // When the item itself lacks a book key or hash, these may come from the BookInfo row
        // found through localKey. That lets a local entry match a server record it was never
        // tagged with.
        String remoteBookKey = effectiveRemoteBookKey(remoteItem);
        String localBookKey = effectiveRemoteBookKey(localItem);
        if (!TextUtils.isEmpty(remoteBookKey) && TextUtils.equals(remoteBookKey, localBookKey)) {
            return true;
        }
        String remoteBookHash = effectiveRemoteFileHash(remoteItem);
        String localBookHash = effectiveRemoteFileHash(localItem);
        if (!TextUtils.isEmpty(remoteBookHash) && TextUtils.equals(remoteBookHash, localBookHash)) {
            return true;
        }
        return (!TextUtils.isEmpty(remoteItem.localPath) && TextUtils.equals(remoteItem.localPath, localItem.localPath))
                || (!TextUtils.isEmpty(remoteItem.title) && TextUtils.equals(remoteItem.title, localItem.title));
    }

    /**
     * Returns an empty string, not null, when no key is known.
     */
    private String effectiveRemoteBookKey(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.remoteBookKey)) {
            return item.remoteBookKey;
        }
        BookInfo bookInfo = resolveHistoryBookInfo(item);
        if (bookInfo != null && !TextUtils.isEmpty(bookInfo.getRemoteBookKey())) {
            return bookInfo.getRemoteBookKey();
        }
        return "";
    }

    private String effectiveRemoteFileHash(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.remoteFileHash)) {
            return item.remoteFileHash;
        }
        BookInfo bookInfo = resolveHistoryBookInfo(item);
        if (bookInfo != null && !TextUtils.isEmpty(bookInfo.getRemoteFileHash())) {
            return bookInfo.getRemoteFileHash();
        }
        return "";
    }

    /**
     * Items without a positive localKey return null without touching the database. Otherwise the
     * whole BookInfo table is loaded once into the cache map keyed by getKey, skipping
     * non-positive keys. The map is then reused for the rest of the load.
     */
    private BookInfo resolveHistoryBookInfo(ReaderHistoryManager.HistoryItem item) {
        if (item == null || item.localKey <= 0) {
            return null;
        }
        Map<Integer, BookInfo> bookInfoMap = historyBookInfoMap;
        if (bookInfoMap == null) {
            bookInfoMap = new HashMap<>();
            List<BookInfo> allBookInfo = MyApplication.getAppDatabase().bookInfoDao().getAllBookInfo();
            for (BookInfo bookInfo : allBookInfo) {
                if (bookInfo != null && bookInfo.getKey() > 0) {
                    bookInfoMap.put(bookInfo.getKey(), bookInfo);
                }
            }
            historyBookInfoMap = bookInfoMap;
        }
        return bookInfoMap.get(item.localKey);
    }

    /**
     * Fills only the blank fields of the remote entry from its local match, so server values
     * always win. Strings go through firstNonEmpty, and numeric ids are taken only when the
     * target's value is not positive.
     */
    private void applyLocalFields(ReaderHistoryManager.HistoryItem target, ReaderHistoryManager.HistoryItem localItem) {
        if (target == null || localItem == null) {
            return;
        }
        target.title = firstNonEmpty(target.title, localItem.title);
        target.subtitle = firstNonEmpty(target.subtitle, localItem.subtitle);
        target.coverPath = firstNonEmpty(target.coverPath, localItem.coverPath);
        target.localPath = firstNonEmpty(target.localPath, localItem.localPath);
        target.localKey = target.localKey > 0 ? target.localKey : localItem.localKey;
        target.remoteBookKey = firstNonEmpty(target.remoteBookKey, localItem.remoteBookKey);
        target.remoteFileHash = firstNonEmpty(target.remoteFileHash, localItem.remoteFileHash);
        target.articleKey = firstNonEmpty(target.articleKey, localItem.articleKey);
        target.articleNoteId = target.articleNoteId > 0 ? target.articleNoteId : localItem.articleNoteId;
        target.audioKey = firstNonEmpty(target.audioKey, localItem.audioKey);
        target.noteId = target.noteId > 0 ? target.noteId : localItem.noteId;
        target.ownerUserId = firstNonEmpty(target.ownerUserId, localItem.ownerUserId);
        // Reading position is copied only when the target has none and the local entry has one.
        // Entries from convertRemoteItem already carry remote read data, so for them this block is
        // skipped. Zero counts as unset for the indices.
        if (!target.hasRemoteReadData && localItem.hasRemoteReadData) {
            target.readKey = firstNonEmpty(target.readKey, localItem.readKey);
            target.paraIdx = target.paraIdx != 0 ? target.paraIdx : localItem.paraIdx;
            target.elemIdx = target.elemIdx != 0 ? target.elemIdx : localItem.elemIdx;
            target.charIdx = target.charIdx != 0 ? target.charIdx : localItem.charIdx;
            target.progress = firstNonEmpty(target.progress, localItem.progress);
            target.anchorText = firstNonEmpty(target.anchorText, localItem.anchorText);
            target.hasRemoteReadData = true;
        }
    }

    /**
     * Sorts newest first by updateTime; null entries count as time 0 and sink to the end.
     * Collections.sort is stable, so equal times keep merge order, with remote entries before
     * leftover local ones.
     */
    private void sortHistoryItems(List<ReaderHistoryManager.HistoryItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Collections.sort(items, new Comparator<ReaderHistoryManager.HistoryItem>() {
            @Override
            public int compare(ReaderHistoryManager.HistoryItem left, ReaderHistoryManager.HistoryItem right) {
                long rightTime = right == null ? 0L : right.updateTime;
                long leftTime = left == null ? 0L : left.updateTime;
                return Long.compare(rightTime, leftTime);
            }
        });
    }

    /**
     * Returns the first value that is neither null nor empty, or null if there is none; for
     * example, (null, "", "a") gives "a".
     */
    private String firstNonEmpty(String... values) {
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
     * Rebuilds the visible list from allItems for currentFilter, then refreshes the tabs, the
     * empty state and the select-all label. Filtering is repeated here even though the server
     * query is already typed, because leftover local entries are merged in.
     */
    private void applyFilter() {
        updateTabUi();
        List<ReaderHistoryManager.HistoryItem> filtered = new ArrayList<>();
        for (ReaderHistoryManager.HistoryItem item : allItems) {
            if (item == null) {
                continue;
            }
            if (currentFilter != -1 && item.type != currentFilter) {
                continue;
            }
            filtered.add(item);
        }

        // The display snapshot and the adapter each hold their own copy of the filtered list.
        currentDisplayItems.clear();
        currentDisplayItems.addAll(filtered);
        adapter.submit(filtered);
        if (llEmpty != null) {
            llEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
        updateSelectAllText();
    }

    /**
     * Only the tab matching currentFilter is highlighted.
     */
    private void updateTabUi() {
        applyTabState(tvTabAll, currentFilter == -1);
        applyTabState(tvTabBook, currentFilter == 0);
        applyTabState(tvTabArticle, currentFilter == 1);
        applyTabState(tvTabAudio, currentFilter == 2);
    }

    /**
     * The selected tab gets the on background, the accent color and fake bold text; the others are
     * reset.
     */
    private void applyTabState(TextView view, boolean selected) {
        view.setBackgroundResource(selected
                ? R.drawable.ui_sub_seg_on
                : R.drawable.ui_sub_seg_off);
        view.setTextColor(resolveSegmentColor(selected));
        view.getPaint().setFakeBoldText(selected);
    }

    private int resolveSegmentColor(boolean selected) {
        return ContextCompat.getColor(this, selected
                ? R.color.ui_sub_accent
                : R.color.ui_sub_meta);
    }

    /**
     * Leaving selection mode clears every selected key. The adapter receives both the mode and a
     * copy of the keys. The tvSelect label switches while the mode is active, and the select-all
     * button shows only in this mode.
     */
    private void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) {
            selectedUniqueKeys.clear();
        }
        tvSelect.setText(enabled ? "删除" : "选择");
        tvSelectAll.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateSelectAllText();
        adapter.setSelectionMode(enabled);
        adapter.setSelectedUniqueKeys(selectedUniqueKeys);
    }

    /**
     * Entries without a unique key cannot be selected. The adapter only holds a copy of the keys,
     * so it is handed them again after every change to redraw the check marks.
     */
    private void toggleSelected(ReaderHistoryManager.HistoryItem item) {
        String uniqueKey = item == null ? null : item.uniqueKey;
        if (TextUtils.isEmpty(uniqueKey)) {
            return;
        }
        if (selectedUniqueKeys.contains(uniqueKey)) {
            selectedUniqueKeys.remove(uniqueKey);
        } else {
            selectedUniqueKeys.add(uniqueKey);
        }
        adapter.setSelectedUniqueKeys(selectedUniqueKeys);
        updateSelectAllText();
    }

    /**
     * Works only on the displayed entries. If all of them are selected, they are all deselected;
     * otherwise every unselected one is added. Keys of entries not on screen are left as they are.
     */
    private void toggleSelectAllVisibleItems() {
        if (areAllVisibleItemsSelected()) {
            for (ReaderHistoryManager.HistoryItem item : currentDisplayItems) {
                if (item == null || TextUtils.isEmpty(item.uniqueKey)) {
                    continue;
                }
                selectedUniqueKeys.remove(item.uniqueKey);
            }
        } else {
            for (ReaderHistoryManager.HistoryItem item : currentDisplayItems) {
                if (item == null || TextUtils.isEmpty(item.uniqueKey)) {
                    continue;
                }
                if (!selectedUniqueKeys.contains(item.uniqueKey)) {
                    selectedUniqueKeys.add(item.uniqueKey);
                }
            }
        }
        adapter.setSelectedUniqueKeys(selectedUniqueKeys);
        updateSelectAllText();
    }

    /**
     * True only when at least one visible entry has a key and every such entry is selected. An
     * empty list returns false, so the label then offers select-all.
     */
    private boolean areAllVisibleItemsSelected() {
        int visibleCount = 0;
        for (ReaderHistoryManager.HistoryItem item : currentDisplayItems) {
            if (item == null || TextUtils.isEmpty(item.uniqueKey)) {
                continue;
            }
            visibleCount++;
            if (!selectedUniqueKeys.contains(item.uniqueKey)) {
                return false;
            }
        }
        return visibleCount > 0;
    }

    private void updateSelectAllText() {
        if (tvSelectAll == null) {
            return;
        }
        tvSelectAll.setText(areAllVisibleItemsSelected() ? "取消全选" : "全选");
    }

    /**
     * With nothing selected it just leaves selection mode. Otherwise it collects the matching
     * entries from allItems and gathers their read keys for the server. It then removes local
     * history by unique key, redraws the list and starts the server delete without waiting.
     * Selection mode ends last, because ending it clears selectedUniqueKeys.
     */
    private void deleteSelectedItems() {
        if (selectedUniqueKeys.isEmpty()) {
            setSelectionMode(false);
            return;
        }
        List<ReaderHistoryManager.HistoryItem> toRemove = new ArrayList<>();
        for (ReaderHistoryManager.HistoryItem item : allItems) {
            if (item == null) {
                continue;
            }
            if (selectedUniqueKeys.contains(item.uniqueKey)) {
                toRemove.add(item);
            }
        }
        // Only entries with a read key are sent for server deletion; the others are removed
        // locally only.
        List<String> remoteReadKeys = new ArrayList<>();
        for (ReaderHistoryManager.HistoryItem item : toRemove) {
            if (item != null && !TextUtils.isEmpty(item.readKey)) {
                remoteReadKeys.add(item.readKey);
            }
        }
        // A copy is passed because setSelectionMode(false) clears the shared list right
        // afterwards.
        ReaderHistoryManager.removeHistoryItems(new ArrayList<>(selectedUniqueKeys));
        allItems.removeAll(toRemove);
        applyFilter();
        deleteRemoteReadKeys(remoteReadKeys);
        setSelectionMode(false);
    }

    /**
     * Skipped when logged out. A single key uses the single-delete endpoint. Several keys are sent
     * in one call as a JSON array string; for example, keys a and b become ["a","b"].
     */
    private void deleteRemoteReadKeys(List<String> remoteReadKeys) {
        if (remoteReadKeys == null || remoteReadKeys.isEmpty()) {
            return;
        }
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        if (remoteReadKeys.size() == 1) {
            api.deleteUserRead(remoteReadKeys.get(0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SilentDeleteObserver(remoteReadKeys));
            return;
        }
        JSONArray readKeys = new JSONArray();
        for (String readKey : remoteReadKeys) {
            readKeys.put(readKey);
        }
        api.deleteUserReads(readKeys.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SilentDeleteObserver(remoteReadKeys));
    }

    /**
     * Ignores every response, including one with a non-zero code. Only an error reported to
     * onError queues the keys with PendingRemoteDeleteManager.
     */
    private static final class SilentDeleteObserver implements Observer<DataBean<Object>> {
        private final List<String> readKeys;

        private SilentDeleteObserver(List<String> readKeys) {
            // Takes its own copy of the keys at construction, so later changes to the caller's
            // list cannot alter what gets queued.
            this.readKeys = readKeys == null ? new ArrayList<String>() : new ArrayList<>(readKeys);
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DataBean<Object> response) {
        }

        @Override
        public void onError(Throwable e) {
            PendingRemoteDeleteManager.enqueueUserReads(readKeys);
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Routes by type: 2 opens as audio, 1 as an article, and any other value as a book.
     */
    private void openHistoryItem(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return;
        }
        if (item.type == 2) {
            openAudioItem(item);
            return;
        }
        if (item.type == 1) {
            openArticleItem(item);
            return;
        }
        openBookItemWithRemoteFallback(item);
    }

    /**
     * Looks up the BookInfo inside DbTasks.run and prefers its stored path over the entry's. Back
     * on the UI thread, an existing file opens directly. With no remote book key it still goes to
     * openBookItem, which shows a missing-file toast. Otherwise the book is fetched from the
     * server before opening.
     */
    private void openBookItemWithRemoteFallback(final ReaderHistoryManager.HistoryItem item) {
        DbTasks.run(() -> {
            final BookInfo bookInfo = resolveBookInfo(item);
            final String localPath = bookInfo != null && !TextUtils.isEmpty(bookInfo.getPath())
                    ? bookInfo.getPath()
                    : item.localPath;
            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                    openBookItem(item, bookInfo);
                    return;
                }
                if (TextUtils.isEmpty(item == null ? null : item.remoteBookKey)) {
                    openBookItem(item, bookInfo);
                    return;
                }
                downloadRemoteBookAndOpen(item, bookInfo);
            });
        });
    }

    /**
     * Audio needs a positive note id. The entry is recorded again in local history with its
     * current fields, then the detail screen opens with the id passed as a string.
     */
    private void openAudioItem(ReaderHistoryManager.HistoryItem item) {
        if (item.noteId <= 0) {
            Toast.makeText(this, "当前音频暂时无法打开", Toast.LENGTH_SHORT).show();
            return;
        }
        ReaderHistoryManager.recordAudio(item.noteId, item.ownerUserId, item.audioKey, item.title, item.subtitle, item.coverPath);
        Intent intent = new Intent(this, NoteDetailActivity.class);
        intent.putExtra("noteId", String.valueOf(item.noteId));
        intent.putExtra("userId", item.ownerUserId);
        startActivity(intent);
    }

    /**
     * A downloaded article whose file still exists opens in the reader. Its note id
     * (articleNoteId, else noteId) is used to ask the server whether it is already on the
     * bookshelf. With no id, or on any error or bad response, it opens with false. Without a local
     * file, a positive note id opens the online detail screen; otherwise a toast says it cannot be
     * opened.
     */
    private void openArticleItem(ReaderHistoryManager.HistoryItem item) {
        if (!TextUtils.isEmpty(item.localPath) && new File(item.localPath).exists()) {
            int articleNoteId = item.articleNoteId > 0 ? item.articleNoteId : item.noteId;
            if (articleNoteId <= 0) {
                openDownloadedArticle(item, false);
                return;
            }
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.noteSecGet(String.valueOf(articleNoteId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataBean<LNoteSecBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(DataBean<LNoteSecBean> response) {
                            boolean inBookshelf = response != null && response.code == 0
                                    && response.getData() != null
                                    && response.getData().isInBookshelf();
                            openDownloadedArticle(item, inBookshelf);
                        }

                        @Override
                        public void onError(Throwable e) {
                            openDownloadedArticle(item, false);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
            return;
        }
        if (item.noteId > 0) {
            Intent detailIntent = new Intent(this, LNoteDetailActivity.class);
            detailIntent.putExtra("noteId", String.valueOf(item.noteId));
            detailIntent.putExtra("userId", item.ownerUserId);
            startActivity(detailIntent);
            return;
        }
        Toast.makeText(this, "当前文献暂时无法打开", Toast.LENGTH_SHORT).show();
    }

    /**
     * Records the article in local history, then opens it in BookActivity with addbook true and
     * the bookshelf flag. Encrypted files are decrypted inside DbTasks.run, and the readable copy
     * is opened with the protected original passed as articleLocalPath.
     */
    private void openDownloadedArticle(ReaderHistoryManager.HistoryItem item, boolean inBookshelf) {
        if (item == null) {
            return;
        }
        int articleNoteId = item.articleNoteId > 0 ? item.articleNoteId : item.noteId;
        ReaderHistoryManager.recordArticle(item.articleKey, item.noteId, articleNoteId,
                item.ownerUserId, item.title, item.subtitle, item.coverPath, item.localPath, item.localKey);
        if (ArticleFileProtection.isEncryptedFile(item.localPath)) {
            final String localPath = item.localPath;
            final String articleKey = item.articleKey;
            final int localKey = item.localKey;
            final int resolvedArticleNoteId = articleNoteId;
            final boolean alreadyInBookshelf = inBookshelf;
            DbTasks.run(() -> {
                File decryptedFile = ArticleFileProtection.decryptToReadableFile(this, localPath);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A zero-length result counts as a failed decryption, the same as null, and
                    // shows a toast instead of opening.
                    if (decryptedFile != null && decryptedFile.length() > 0) {
                        if (!TextUtils.isEmpty(articleKey)) {
                            ArticleFileProtection.recordOpened(this, articleKey);
                        }
                        Intent intent = new Intent(this, BookActivity.class);
                        intent.putExtra("book", decryptedFile.getAbsolutePath());
                        intent.putExtra("key", localKey);
                        intent.putExtra("addbook", true);
                        intent.putExtra("articleKey", articleKey);
                        intent.putExtra("articleNoteId", resolvedArticleNoteId);
                        intent.putExtra("articleAlreadyInBookshelf", alreadyInBookshelf);
                        intent.putExtra("articleLocalPath", localPath);
                        applyRemoteReadIntentExtras(intent, item);
                        startActivity(intent);
                        return;
                    }
                    Toast.makeText(this, "文件解密失败，请重新下载", Toast.LENGTH_SHORT).show();
                });
            });
            return;
        }
        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra("book", item.localPath);
        intent.putExtra("key", item.localKey);
        intent.putExtra("addbook", true);
        intent.putExtra("articleKey", item.articleKey);
        intent.putExtra("articleNoteId", articleNoteId);
        intent.putExtra("articleAlreadyInBookshelf", inBookshelf);
        applyRemoteReadIntentExtras(intent, item);
        startActivity(intent);
    }

    /**
     * Overload used after a download. Passing null makes openBookItem query the database again, so
     * it finds the freshly written row, through remoteBookKey when the item has no local key.
     */
    private void openBookItem(ReaderHistoryManager.HistoryItem item) {
        openBookItem(item, null);
    }

    /**
     * Resolves path and key inside DbTasks.run, preferring the BookInfo row and falling back to
     * the entry's own localPath and localKey. On the UI thread it shows a toast if the file is
     * missing, re-records the book in history when a row exists, and opens BookActivity. The
     * intent carries addbook false plus any remote reading position.
     */
    private void openBookItem(final ReaderHistoryManager.HistoryItem item, final BookInfo resolvedBookInfo) {
        DbTasks.run(() -> {
            final BookInfo bookInfo = resolvedBookInfo != null ? resolvedBookInfo : resolveBookInfo(item);
            final String localPath = bookInfo != null && !TextUtils.isEmpty(bookInfo.getPath())
                    ? bookInfo.getPath()
                    : item.localPath;
            final int localKey = bookInfo == null ? item.localKey : bookInfo.getKey();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (TextUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                    Toast.makeText(this, "本地文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (bookInfo != null) {
                    ReaderHistoryManager.recordBook(bookInfo, item.title, item.subtitle);
                }
                Intent intent = new Intent(this, BookActivity.class);
                intent.putExtra("book", localPath);
                intent.putExtra("key", localKey);
                intent.putExtra("addbook", false);
                applyRemoteReadIntentExtras(intent, item);
                startActivity(intent);
            });
        });
    }

    /**
     * Fetches the user's full server book list and picks the entry matching this history item. No
     * data, no match or no file path all show the same not-found toast; a network error shows a
     * separate one.
     */
    private void downloadRemoteBookAndOpen(final ReaderHistoryManager.HistoryItem item, final BookInfo existingBookInfo) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.getBookList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<List<BookListItemBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<List<BookListItemBean>> response) {
                        if (response == null || response.code != 0 || response.getData() == null) {
                            Toast.makeText(BrowseHistoryActivity.this, "未找到可下载的云端文件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        BookListItemBean remoteBook = findRemoteBook(item, response.getData());
                        if (remoteBook == null || TextUtils.isEmpty(remoteBook.getFile_path())) {
                            Toast.makeText(BrowseHistoryActivity.this, "未找到可下载的云端文件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startRemoteBookDownload(item, existingBookInfo, remoteBook);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(BrowseHistoryActivity.this, "下载文件信息失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Downloads into the app files directory under Constants.BOOK_DOWNLOAD_PATH. The file is named
     * from the server or, failing that, remoteBookKey plus .epub. On success it is parsed into a
     * BookInfo tagged with the path, remote key, hash and normalized user id, written to the
     * database, and then opened.
     */
    private void startRemoteBookDownload(
            final ReaderHistoryManager.HistoryItem item,
            final BookInfo existingBookInfo,
            final BookListItemBean remoteBook
    ) {
        String downloadUrl = resolveRemoteBookDownloadUrl(remoteBook.getFile_path());
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(this, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        final String fileName = TextUtils.isEmpty(remoteBook.getFile_name())
                ? item.remoteBookKey + ".epub"
                : remoteBook.getFile_name();
        DownloadUtil.get().downwebload(downloadUrl, getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH, fileName, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                BookInfo bookInfo = BookUtils.getBookInfoFromFile(BrowseHistoryActivity.this, file.getAbsolutePath());
                if (bookInfo == null) {
                    runOnUiThread(() -> Toast.makeText(BrowseHistoryActivity.this, "下载完成但解析失败", Toast.LENGTH_SHORT).show());
                    return;
                }
                bookInfo.setPath(file.getAbsolutePath());
                bookInfo.setRemoteBookKey(item.remoteBookKey);
                // The server's file hash is preferred over the hash the history entry held.
                bookInfo.setRemoteFileHash(firstNonEmpty(remoteBook.getFile_hash(), item.remoteFileHash));
                bookInfo.setUserId(BookScope.normalize(SPUtils.getInstance().getString("userid", "")));
                // Registers the key with BookshelfSyncState under the raw stored user id.
                BookshelfSyncState.addRemoteDownloadKeys(SPUtils.getInstance().getString("userid", ""), Collections.singleton(item.remoteBookKey));
                if (TextUtils.isEmpty(bookInfo.getTitle())) {
                    // Only an empty parsed title is replaced, falling back from the history title
                    // to the server title to the file name.
                    bookInfo.setTitle(firstNonEmpty(item.title, remoteBook.getTitle(), fileName));
                }
                // An existing row is looked up by the passed BookInfo, then by remote key, then by
                // server hash. Reusing its key and id makes the update replace that row, so
                // references by the same key keep working. With no existing row, a new one is
                // inserted.
                BookInfo existedRemote = existingBookInfo;
                if (existedRemote == null) {
                    existedRemote = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(item.remoteBookKey);
                }
                if (existedRemote == null && !TextUtils.isEmpty(remoteBook.getFile_hash())) {
                    existedRemote = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteFileHash(remoteBook.getFile_hash());
                }
                if (existedRemote != null) {
                    bookInfo.setKey(existedRemote.getKey());
                    bookInfo.setId(existedRemote.getId());
                    MyApplication.getAppDatabase().bookInfoDao().update(bookInfo);
                } else {
                    MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
                }
                // Reopens through the database lookup, so the stored row is used.
                runOnUiThread(() -> openBookItem(item));
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed(Exception e) {
                runOnUiThread(() -> Toast.makeText(BrowseHistoryActivity.this, "下载失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Returns the first server entry, in list order, that matches by remote book key or by file
     * hash. Blank values on the item never match.
     */
    private BookListItemBean findRemoteBook(ReaderHistoryManager.HistoryItem item, List<BookListItemBean> remoteBooks) {
        if (item == null || remoteBooks == null || remoteBooks.isEmpty()) {
            return null;
        }
        for (BookListItemBean remoteBook : remoteBooks) {
            if (remoteBook == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.remoteBookKey)
                    && TextUtils.equals(item.remoteBookKey, remoteBook.getBook_key())) {
                return remoteBook;
            }
            if (!TextUtils.isEmpty(item.remoteFileHash)
                    && TextUtils.equals(item.remoteFileHash, remoteBook.getFile_hash())) {
                return remoteBook;
            }
        }
        return null;
    }

    /**
     * http and https paths are used as they are. Any other path is appended to the fixed server
     * base, dropping one leading slash so there is a single separator; for example, /books/a.epub
     * and books/a.epub give the same URL.
     */
    private String resolveRemoteBookDownloadUrl(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
            return filePath;
        }
        if (filePath.startsWith("/")) {
            return "https://server.readerapp.example/" + filePath.substring(1);
        }
        return "https://server.readerapp.example/" + filePath;
    }

    /**
     * Adds the server reading state only for entries that carry it. A position is passed only if
     * some index is positive; for example, para 3, elem 0, char 12 builds FixedPosition(3, 0, 12).
     * Progress, anchor text and read key go as separate extras when non-empty.
     */
    private void applyRemoteReadIntentExtras(Intent intent, ReaderHistoryManager.HistoryItem item) {
        if (intent == null || item == null || !item.hasRemoteReadData) {
            return;
        }
        if (item.paraIdx > 0 || item.elemIdx > 0 || item.charIdx > 0) {
            intent.putExtra("position", new FixedPosition(item.paraIdx, item.elemIdx, item.charIdx).toString());
        }
        if (!TextUtils.isEmpty(item.progress)) {
            intent.putExtra("remoteReadProgress", item.progress);
        }
        if (!TextUtils.isEmpty(item.anchorText)) {
            intent.putExtra("remoteReadAnchorText", item.anchorText);
        }
        if (!TextUtils.isEmpty(item.readKey)) {
            intent.putExtra("remoteReadKey", item.readKey);
        }
    }

    /**
     * Database lookup in priority order: by local key, then by path, then by remote book key. Each
     * step runs only when its value is set. The callers shown run it inside DbTasks.run.
     */
    private BookInfo resolveBookInfo(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return null;
        }
        if (item.localKey > 0) {
            BookInfo byKey = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(item.localKey));
            if (byKey != null) {
                return byKey;
            }
        }
        if (!TextUtils.isEmpty(item.localPath)) {
            BookInfo byPath = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(item.localPath);
            if (byPath != null) {
                return byPath;
            }
        }
        if (!TextUtils.isEmpty(item.remoteBookKey)) {
            return MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey(item.remoteBookKey);
        }
        return null;
    }

    /**
     * Label for the type column; anything that is not audio or an article is shown as a local
     * book.
     */
    private String resolveTypeLabel(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return "";
        }
        if (item.type == 2) {
            return "音频";
        }
        if (item.type == 1) {
            return "文献";
        }
        return "本地书";
    }

    private int resolveTypeIcon(ReaderHistoryManager.HistoryItem item) {
        if (item == null) {
            return R.drawable.ic_sub_book;
        }
        if (item.type == 2) {
            return R.drawable.ic_sub_headphones;
        }
        if (item.type == 1) {
            return R.drawable.ic_sub_doc;
        }
        return R.drawable.ic_sub_book;
    }

    /**
     * Full URLs, file and content URIs and absolute paths go to Glide as given. Other values are
     * treated as server image paths and resolved through Constans.getImageUrl. Empty input yields
     * null.
     */
    private String resolveCoverPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("file:") || path.startsWith("content:") || path.startsWith("/")) {
            return path;
        }
        return Constans.getImageUrl(path);
    }

    /**
     * Turns an epoch-seconds time into an elapsed label in seconds, minutes, hours or days, using
     * integer division; for example, 7300 seconds ago gives 2 hours. Future times clamp to 0
     * seconds, and non-positive input gives an empty string.
     */
    private String formatRelativeTime(long epochSeconds) {
        if (epochSeconds <= 0) {
            return "";
        }
        long now = System.currentTimeMillis() / 1000L;
        long deltaSeconds = Math.max(0L, now - epochSeconds);
        if (deltaSeconds < 60) {
            return deltaSeconds + "秒前";
        }
        if (deltaSeconds < 3600) {
            return (deltaSeconds / 60) + "分钟前";
        }
        if (deltaSeconds < 86400) {
            return (deltaSeconds / 3600) + "小时前";
        }
        return (deltaSeconds / 86400) + "天前";
    }

    /**
     * Formats stored progress as a percentage with two decimals. Values up to 1 are taken as
     * fractions and scaled: 0.4567 gives 45.67% and 1 gives 100.00%, while 87 stays 87.00%.
     * Results are clamped to 0 through 100, and empty or unparsable text gives 0.00%. The decimal
     * separator follows the default locale.
     */
    private String formatProgressForHistory(String progress) {
        if (TextUtils.isEmpty(progress)) {
            return "0.00%";
        }
        try {
            double value = Double.parseDouble(progress);
            if (value <= 1D) {
                value = value * 100D;
            }
            value = Math.max(0D, Math.min(100D, value));
            return String.format(Locale.getDefault(), "%.2f%%", value);
        } catch (NumberFormatException ignored) {
            return "0.00%";
        }
    }

    /**
     * Converts the local filter to the server type: 0 becomes 1, 1 becomes 2 and 2 becomes 3. -1
     * and any other value become 0, which is sent for all types.
     */
    private int mapApiHistoryType(int localFilterType) {
        if (localFilterType == 0) {
            return 1;
        }
        if (localFilterType == 1) {
            return 2;
        }
        if (localFilterType == 2) {
            return 3;
        }
        return 0;
    }

    /**
     * Converts server records back: 2 becomes article (1) and 3 becomes audio (2). Every other
     * value, including 1, becomes a book (0).
     */
    private int mapHistoryType(int apiResType) {
        if (apiResType == 2) {
            return 1;
        }
        if (apiResType == 3) {
            return 2;
        }
        return 0;
    }

    private interface OnHistoryClickListener {
        void onClick(ReaderHistoryManager.HistoryItem item);
    }

    /**
     * Holds the row's views; ivType is null-checked when binding.
     */
    private static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final View coverBox;
        private final ImageView ivCover;
        private final ImageView ivType;
        private final TextView tvTitle;
        private final TextView tvSubtitle;
        private final TextView tvType;
        private final TextView tvTime;
        private final TextView tvCheck;

        private HistoryViewHolder(View itemView) {
            super(itemView);
            coverBox = itemView.findViewById(R.id.iv_cover_container);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivType = itemView.findViewById(R.id.iv_type);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvCheck = itemView.findViewById(R.id.tv_check);
        }
    }

    /**
     * Inner, non-static adapter, so it can use the activity's formatting helpers. It keeps its own
     * copies of the entries and the selected keys, so the activity must call submit or
     * setSelectedUniqueKeys after each change. Every update redraws the whole list.
     */
    private final class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private final List<ReaderHistoryManager.HistoryItem> items = new ArrayList<>();
        private OnHistoryClickListener clickListener;
        private boolean selectionMode;
        private List<String> selectedKeys = new ArrayList<>();

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browse_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // The theme is applied on each bind, so recycled rows pick up the current styling.
            ThemeUi.applyToTree(holder.itemView);
            final ReaderHistoryManager.HistoryItem item = items.get(position);
            holder.tvTitle.setText(TextUtils.isEmpty(item.title) ? "未命名内容" : item.title);
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.tvSubtitle.setVisibility(View.GONE);
            } else {
                holder.tvSubtitle.setVisibility(View.VISIBLE);
                holder.tvSubtitle.setText(item.subtitle);
            }
            holder.tvType.setText(resolveTypeLabel(item));
            // tvTime shows the read progress text rather than a time.
            holder.tvTime.setText("已读" + formatProgressForHistory(item.progress));
            // The check box shows only in selection mode. Its filled state and tick follow whether
            // the entry's unique key is in the adapter's key copy.
            holder.tvCheck.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            boolean selected = selectedKeys.contains(item.uniqueKey);
            holder.tvCheck.setBackgroundResource(
                    selected ? R.drawable.ui_sub_check_on : R.drawable.ui_sub_check_off);
            holder.tvCheck.setText(selected ? "✓" : "");
            holder.tvCheck.setTextColor(ContextCompat.getColor(BrowseHistoryActivity.this, R.color.ui_sub_accent));
            if (holder.ivType != null) {
                holder.ivType.setImageResource(resolveTypeIcon(item));
            }
            CoverRatioHelper.applyThumbCover(holder.coverBox,
                    BookshelfDisplayPrefs.getCoverRatio());
            // Audio rows use the play icon, and other rows the book image, both while loading and
            // on error.
            RequestBuilder<Drawable> request = Glide.with(BrowseHistoryActivity.this)
                    .load(resolveCoverPath(item.coverPath))
                    .placeholder(item.type == 2
                            ? R.drawable.ic_play_audio
                            : R.mipmap.book)
                    .error(item.type == 2
                            ? R.drawable.ic_play_audio
                            : R.mipmap.book);
            request.into(holder.ivCover);
            // The listener captures this row's entry and is replaced on each bind, so a recycled
            // row opens the entry it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the data; null clears the list.
         */
        void submit(List<ReaderHistoryManager.HistoryItem> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        void setOnItemClickListener(OnHistoryClickListener listener) {
            this.clickListener = listener;
        }

        void setSelectionMode(boolean enabled) {
            selectionMode = enabled;
            notifyDataSetChanged();
        }

        void setSelectedUniqueKeys(List<String> keys) {
            // Stores a copy, so later changes to the activity's list show only after the next
            // call.
            selectedKeys = keys == null ? new ArrayList<String>() : new ArrayList<>(keys);
            notifyDataSetChanged();
        }
    }
}
