/*
 * Shows the notes and bookmarks of one book or article in two tabs, with keyword search, editing,
 * deleting, plain-text export and jumping to a saved position. initData reads the launch extras
 * into fields. loadNotes runs again on every onResume and takes one of two routes: it fetches the
 * server list and writes each item into the local note table first, or it reads the local table
 * directly. Both routes split rows into noteItems and bookmarkItems through addNoteIfUnique and
 * swap them in on the UI thread. applyFilter takes the active tab's list, narrows it by the search
 * text and submits it to NoteAdapter, whose edit, delete and open callbacks return to the
 * activity. Opening a position either hands it back to a calling reader through setResult or
 * starts BookActivity, and protected article files are decrypted first.
 */
package cn.calsavia.android.ui.me.reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.BookActivity;
import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.ReaderHistoryManager;
import cn.calsavia.android.bean.ArticleNoteItemBean;
import cn.calsavia.android.bean.BookNoteItemBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.ui.note.LNoteDetailActivity;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.CoverRatioHelper;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import com.bumptech.glide.Glide;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zenvovel.text.FixedPosition;

/**
 * The intent extras are the only input. Both launchers write the keys below and initData reads
 * them back, so a renamed key must change in all three places.
 */
public class ReaderNoteDetailActivity extends BaseActivity<IPresenter> {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_SUBTITLE = "extra_subtitle";
    private static final String EXTRA_COVER = "extra_cover";
    private static final String EXTRA_LOCAL_PATH = "extra_local_path";
    private static final String EXTRA_LOCAL_KEY = "extra_local_key";
    private static final String EXTRA_REMOTE_BOOK_KEY = "extra_remote_book_key";
    private static final String EXTRA_ARTICLE_KEY = "extra_article_key";
    private static final String EXTRA_ARTICLE_NOTE_ID = "extra_article_note_id";
    private static final String EXTRA_NOTE_ID = "extra_note_id";
    private static final String EXTRA_OWNER_USER_ID = "extra_owner_user_id";
    private static final String EXTRA_IS_ARTICLE = "extra_is_article";
    private static final String EXTRA_ARTICLE_IN_BOOKSHELF = "extra_article_in_bookshelf";
    private static final String EXTRA_OPENED_FROM_READER = "extra_opened_from_reader";

    /**
     * Tab text colors that updateTabUi swaps between the two tabs; the selected tab is also drawn
     * with fake bold.
     */
    private static final int COLOR_SELECTED = Color.parseColor("#202531");
    private static final int COLOR_UNSELECTED = Color.parseColor("#98A2B3");

    private TextView tvBookTitle;
    private TextView tvBookCount;
    private TextView tvTabNotes;
    private TextView tvTabBookmarks;
    private TextView tvEmpty;
    private EditText etSearch;
    private NoteAdapter adapter;

    /**
     * Full, deduplicated lists for each tab. Local loads sort them by reading order, and remote
     * loads keep the server order. applyFilter builds the visible subset from one of them, and
     * delete removes the entity from both.
     */
    private final List<BookNoteEntity> noteItems = new ArrayList<>();
    private final List<BookNoteEntity> bookmarkItems = new ArrayList<>();

    private String sourceTitle;
    private String sourceSubtitle;
    private String coverPath;
    private String localPath;
    /**
     * 0 when the extra is absent; only values above 0 are used to match rows or look up a local
     * book record.
     */
    private int localKey;
    private String remoteBookKey;
    private String articleKey;
    private String ownerUserId;
    /**
     * Both default to 0. Wherever an article note id is needed, articleNoteId is used when
     * positive and noteId otherwise.
     */
    private int articleNoteId;
    private int noteId;
    private boolean article;
    /**
     * Forwarded to BookActivity. While false it is refreshed from the server by
     * resolveArticleBookshelfStatusAndOpen before an article opens.
     */
    private boolean articleInBookshelf;
    /**
     * Drops further open taps while the bookshelf status request is pending, so only one request
     * and one reader launch happen.
     */
    private boolean articleBookshelfStatusLoading;
    /**
     * True only when launched through startActivityForResult. In that case tapping any item
     * returns its position to the caller instead of starting a reader.
     */
    private boolean openedFromReader;
    /**
     * Selects the tab; starts false, which shows notes.
     */
    private boolean showingBookmarks;
    /**
     * Blocks a second remote request, for example from onResume, while one is pending. Every
     * callback of the request clears it again.
     */
    private boolean remoteNotesLoading;

    /**
     * Launch used from the note list. articleInBookshelf and openedFromReader are not sent and
     * read back as false, so item taps open a reader only for bookmarks.
     */
    public static void startActivity(Context context, ReaderNoteListActivity.SourceItem source) {
        if (context == null || source == null) {
            return;
        }
        Intent intent = new Intent(context, ReaderNoteDetailActivity.class);
        intent.putExtra(EXTRA_TITLE, source.title);
        intent.putExtra(EXTRA_SUBTITLE, source.subtitle);
        intent.putExtra(EXTRA_COVER, source.coverPath);
        intent.putExtra(EXTRA_LOCAL_PATH, source.localPath);
        intent.putExtra(EXTRA_LOCAL_KEY, source.localKey);
        intent.putExtra(EXTRA_REMOTE_BOOK_KEY, source.remoteBookKey);
        intent.putExtra(EXTRA_ARTICLE_KEY, source.articleKey);
        intent.putExtra(EXTRA_ARTICLE_NOTE_ID, source.articleNoteId);
        intent.putExtra(EXTRA_NOTE_ID, source.noteId);
        intent.putExtra(EXTRA_OWNER_USER_ID, source.ownerUserId);
        intent.putExtra(EXTRA_IS_ARTICLE, source.article);
        context.startActivity(intent);
    }

    /**
     * Launch used from a reader. It sets openedFromReader, so a tapped item finishes this screen
     * with RESULT_OK and its position in the "position" extra rather than starting another reader.
     */
    public static void startActivityForResult(Activity activity,
                                              String title,
                                              String subtitle,
                                              String coverPath,
                                              String localPath,
                                              int localKey,
                                              String remoteBookKey,
                                              String articleKey,
                                              int articleNoteId,
                                              int noteId,
                                              String ownerUserId,
                                              boolean article,
                                              boolean articleInBookshelf,
                                              int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ReaderNoteDetailActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        intent.putExtra(EXTRA_COVER, coverPath);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_LOCAL_KEY, localKey);
        intent.putExtra(EXTRA_REMOTE_BOOK_KEY, remoteBookKey);
        intent.putExtra(EXTRA_ARTICLE_KEY, articleKey);
        intent.putExtra(EXTRA_ARTICLE_NOTE_ID, articleNoteId);
        intent.putExtra(EXTRA_NOTE_ID, noteId);
        intent.putExtra(EXTRA_OWNER_USER_ID, ownerUserId);
        intent.putExtra(EXTRA_IS_ARTICLE, article);
        intent.putExtra(EXTRA_ARTICLE_IN_BOOKSHELF, articleInBookshelf);
        intent.putExtra(EXTRA_OPENED_FROM_READER, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_reader_note_detail;
    }

    @Override
    public void initView() {
        // Finishing without setResult leaves a reader caller with the standard RESULT_CANCELED.
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());

        tvBookTitle = findViewById(R.id.tv_book_title);
        tvBookCount = findViewById(R.id.tv_book_count);
        tvTabNotes = findViewById(R.id.tv_tab_notes);
        tvTabBookmarks = findViewById(R.id.tv_tab_bookmarks);
        tvEmpty = findViewById(R.id.tv_empty);
        etSearch = findViewById(R.id.et_search);
        // The search box starts hidden and is toggled by the search icon below.
        etSearch.setVisibility(View.GONE);

        RecyclerView recyclerView = findViewById(R.id.rv_notes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new NoteAdapter();
        recyclerView.setAdapter(adapter);
        // The adapter only reports user actions. Edit, delete and open logic stays in the activity
        // so it can reach the note lists and the source fields.
        adapter.setActionListener(new NoteActionListener() {
            @Override
            public void onEdit(BookNoteEntity item) {
                showEditDialog(item);
            }

            @Override
            public void onDelete(BookNoteEntity item) {
                showDeleteDialog(item);
            }

            @Override
            public void onOpen(BookNoteEntity item) {
                openNotePosition(item);
            }
        });

        // Hiding the box clears its text first. That fires the TextWatcher, which reapplies the
        // filter with no keyword, so a hidden box never keeps the list narrowed.
        findViewById(R.id.iv_search).setOnClickListener(view -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                etSearch.setText("");
                etSearch.setVisibility(View.GONE);
                return;
            }
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        });
        findViewById(R.id.tv_export).setOnClickListener(view -> exportCurrentItems());

        // Switching tabs keeps the current keyword. applyFilter also recolors the tabs through
        // updateTabUi.
        tvTabNotes.setOnClickListener(view -> {
            showingBookmarks = false;
            applyFilter();
        });
        tvTabBookmarks.setOnClickListener(view -> {
            showingBookmarks = true;
            applyFilter();
        });

        // Filters on every keystroke. Only the in-memory lists are scanned, so typing never
        // reloads data.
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
        // Missing int extras become 0 and missing booleans false; the rest of the class reads both
        // as "not set".
        Intent intent = getIntent();
        sourceTitle = intent.getStringExtra(EXTRA_TITLE);
        sourceSubtitle = intent.getStringExtra(EXTRA_SUBTITLE);
        coverPath = intent.getStringExtra(EXTRA_COVER);
        localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
        localKey = intent.getIntExtra(EXTRA_LOCAL_KEY, 0);
        remoteBookKey = intent.getStringExtra(EXTRA_REMOTE_BOOK_KEY);
        articleKey = intent.getStringExtra(EXTRA_ARTICLE_KEY);
        articleNoteId = intent.getIntExtra(EXTRA_ARTICLE_NOTE_ID, 0);
        noteId = intent.getIntExtra(EXTRA_NOTE_ID, 0);
        ownerUserId = intent.getStringExtra(EXTRA_OWNER_USER_ID);
        article = intent.getBooleanExtra(EXTRA_IS_ARTICLE, false);
        articleInBookshelf = intent.getBooleanExtra(EXTRA_ARTICLE_IN_BOOKSHELF, false);
        openedFromReader = intent.getBooleanExtra(EXTRA_OPENED_FROM_READER, false);

        // With no title, the header falls back to a generic label that depends on the article
        // flag; the export header later uses only the book label.
        tvBookTitle.setText(TextUtils.isEmpty(sourceTitle) ? (article ? "文献笔记" : "阅读笔记") : sourceTitle);
        ImageView ivCover = findViewById(R.id.iv_book_cover);
        // The cover's aspect ratio is applied before the image loads, so the placeholder already
        // has the final shape.
        CoverRatioHelper.applyThumbCover(ivCover, BookshelfDisplayPrefs.getCoverRatio());
        loadCover(ivCover, coverPath);
        loadNotes();
    }

    /**
     * Reloads whenever the screen returns, so notes changed in a reader show up here. In remote
     * mode the call is ignored while a request is still pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadNotes();
    }

    /**
     * Chooses the server when shouldRequestRemoteNotes allows it. The remote callbacks still fall
     * back to loadLocalNotes on an error or a non-zero code.
     */
    private void loadNotes() {
        if (shouldRequestRemoteNotes()) {
            requestRemoteNotes();
            return;
        }
        loadLocalNotes();
    }

    /**
     * Requires a stored "userid" and a server key for the source. A book whose ownerUserId is set
     * and differs from the stored user is read locally only; articles skip that owner check.
     */
    private boolean shouldRequestRemoteNotes() {
        String userId = SPUtils.getInstance().getString("userid", "");
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (!article && !TextUtils.isEmpty(ownerUserId) && !TextUtils.equals(userId, ownerUserId)) {
            return false;
        }
        if (article) {
            return !TextUtils.isEmpty(articleKey);
        }
        return !TextUtils.isEmpty(remoteBookKey);
    }

    /**
     * Books with a local key are queried by that key. Articles and books known only by a remote
     * key read all notes of the user through getActiveNotes, and isCurrentSource then keeps only
     * this source's rows.
     */
    private void loadLocalNotes() {
        String userId = SPUtils.getInstance().getString("userid", "");
        DbTasks.run(() -> {
            List<BookNoteEntity> sourceItems;
            if (!article && localKey > 0) {
                sourceItems = MyApplication.getAppDatabase().bookNoteDao().getActiveNotesByLocalBookKey(localKey);
            } else {
                sourceItems = MyApplication.getAppDatabase()
                        .bookNoteDao()
                        .getActiveNotes(userId);
            }

            // The next lists are built apart from the fields and swapped in on the UI thread, so
            // the adapter never sees a half-filled list.
            List<BookNoteEntity> nextNoteItems = new ArrayList<>();
            List<BookNoteEntity> nextBookmarkItems = new ArrayList<>();
            for (BookNoteEntity item : sourceItems) {
                if (item == null || !isCurrentSource(item)) {
                    continue;
                }
                addNoteIfUnique(item, nextNoteItems, nextBookmarkItems);
            }

            // Each tab is sorted separately; deduplication ran first, so an item that was dropped
            // is never sorted.
            sortByReadingOrder(nextNoteItems);
            sortByReadingOrder(nextBookmarkItems);

            // Skips the UI update when the screen closed while the query ran.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                noteItems.clear();
                noteItems.addAll(nextNoteItems);
                bookmarkItems.clear();
                bookmarkItems.addAll(nextBookmarkItems);
                updateCountText();
                applyFilter();
            });
        });
    }

    /**
     * Articles and books call different endpoints but share the loading flag and the fallback.
     * onNext clears the flag before handling, so a fallback or the next onResume can run;
     * onComplete clears it again.
     */
    private void requestRemoteNotes() {
        if (remoteNotesLoading) {
            return;
        }
        remoteNotesLoading = true;

        if (article) {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .getArticleNoteList(articleKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataBean<List<ArticleNoteItemBean>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(DataBean<List<ArticleNoteItemBean>> bean) {
                            remoteNotesLoading = false;
                            // A null reply or any code other than 0 counts as a failure, and the
                            // local rows are shown instead.
                            if (bean == null || bean.code != 0) {
                                loadLocalNotes();
                                return;
                            }
                            // A success with null data shows two empty lists, because
                            // applyRemoteArticleNotes treats null as no items.
                            applyRemoteArticleNotes(bean.getData());
                        }

                        @Override
                        public void onError(Throwable e) {
                            remoteNotesLoading = false;
                            loadLocalNotes();
                        }

                        @Override
                        public void onComplete() {
                            remoteNotesLoading = false;
                        }
                    });
            return;
        }

        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getBookNoteList(remoteBookKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<List<BookNoteItemBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<List<BookNoteItemBean>> bean) {
                        remoteNotesLoading = false;
                        // Same failure rule as for articles: a null reply or a non-zero code shows
                        // local rows.
                        if (bean == null || bean.code != 0) {
                            loadLocalNotes();
                            return;
                        }
                        applyRemoteBookNotes(bean.getData());
                    }

                    @Override
                    public void onError(Throwable e) {
                        remoteNotesLoading = false;
                        loadLocalNotes();
                    }

                    @Override
                    public void onComplete() {
                        remoteNotesLoading = false;
                    }
                });
    }

    /**
     * buildBookNoteEntity writes every item to the database, so the whole merge goes through
     * DbTasks.run. Items are then deduplicated into the two lists; unlike loadLocalNotes, no
     * reading-order sort is applied.
     */
    private void applyRemoteBookNotes(List<BookNoteItemBean> remoteItems) {
        String userId = SPUtils.getInstance().getString("userid", "");
        DbTasks.run(() -> {
            List<BookNoteEntity> nextNoteItems = new ArrayList<>();
            List<BookNoteEntity> nextBookmarkItems = new ArrayList<>();
            if (remoteItems != null) {
                for (BookNoteItemBean item : remoteItems) {
                    BookNoteEntity entity = buildBookNoteEntity(item, userId);
                    if (entity == null) {
                        continue;
                    }
                    addNoteIfUnique(entity, nextNoteItems, nextBookmarkItems);
                }
            }

            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                noteItems.clear();
                noteItems.addAll(nextNoteItems);
                bookmarkItems.clear();
                bookmarkItems.addAll(nextBookmarkItems);
                updateCountText();
                applyFilter();
            });
        });
    }

    /**
     * Article version of applyRemoteBookNotes, with buildArticleNoteEntity doing the database
     * merge; the same swap, dedupe and no-sort rules apply.
     */
    private void applyRemoteArticleNotes(List<ArticleNoteItemBean> remoteItems) {
        String userId = SPUtils.getInstance().getString("userid", "");
        DbTasks.run(() -> {
            List<BookNoteEntity> nextNoteItems = new ArrayList<>();
            List<BookNoteEntity> nextBookmarkItems = new ArrayList<>();
            if (remoteItems != null) {
                for (ArticleNoteItemBean item : remoteItems) {
                    BookNoteEntity entity = buildArticleNoteEntity(item, userId);
                    if (entity == null) {
                        continue;
                    }
                    addNoteIfUnique(entity, nextNoteItems, nextBookmarkItems);
                }
            }

            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                noteItems.clear();
                noteItems.addAll(nextNoteItems);
                bookmarkItems.clear();
                bookmarkItems.addAll(nextBookmarkItems);
                updateCountText();
                applyFilter();
            });
        });
    }

    /**
     * Upserts one server note. It starts from the stored row with the same note key, if there is
     * one. Non-empty server strings replace stored ones, and an empty server string keeps the
     * stored text. Type, content, chapter index and mark type always come from the server. An item
     * with no note key yields null and is skipped.
     */
    private BookNoteEntity buildBookNoteEntity(BookNoteItemBean bean, String userId) {
        if (bean == null || TextUtils.isEmpty(bean.getNote_key())) {
            return null;
        }
        // Falls back to this screen's remote book key when the item carries none, so
        // isCurrentSource can still match the row later.
        String sourceBookKey = firstNonEmpty(bean.getBook_key(), remoteBookKey);
        BookNoteEntity entity = prepareRemoteNoteEntity(bean.getNote_key(), userId, sourceBookKey);
        entity.setType(bean.getType());
        entity.setContent(bean.getContent());
        entity.setSelectedText(firstNonEmpty(bean.getText(), entity.getSelectedText()));
        entity.setPrefixText(firstNonEmpty(bean.getPrefix(), entity.getPrefixText()));
        entity.setSuffixText(firstNonEmpty(bean.getSuffix(), entity.getSuffixText()));
        entity.setProgress(firstNonEmpty(bean.getProgress(), entity.getProgress()));
        entity.setChapIdx(bean.getChap_idx());
        entity.setChapterTitle(firstNonEmpty(bean.getChapter_title(), entity.getChapterTitle()));
        entity.setAnchorText(firstNonEmpty(bean.getAnchor_text(), entity.getAnchorText()));
        entity.setMarkType(bean.getMark_type());
        entity.setLineColor(firstNonEmpty(bean.getLine_color(), entity.getLineColor()));
        // The position is merged by applyBookNotePosition, which keeps a known local position when
        // the server sends none.
        applyBookNotePosition(entity,
                bean.getStart_para(),
                bean.getStart_elmt(),
                bean.getStart_char(),
                bean.getEnd_para(),
                bean.getEnd_elmt(),
                bean.getEnd_char());
        // Keeps the stored update time when the server sends 0 or less.
        if (bean.getUpdate_time() > 0) {
            entity.setUpdateTime(bean.getUpdate_time());
        }
        // Persisted before display, so later local loads, edits and deletes find this row by its
        // note key.
        MyApplication.getAppDatabase().bookNoteDao().insert(entity);
        return entity;
    }

    /**
     * Same merge as buildBookNoteEntity, but keyed by article key. Mark type is not read from the
     * server item: type 2 gets 0, and other types keep the stored value, or the default on a new
     * entity.
     */
    private BookNoteEntity buildArticleNoteEntity(ArticleNoteItemBean bean, String userId) {
        if (bean == null || TextUtils.isEmpty(bean.getNote_key())) {
            return null;
        }
        String sourceBookKey = firstNonEmpty(bean.getArticle_key(), articleKey);
        BookNoteEntity entity = prepareRemoteNoteEntity(bean.getNote_key(), userId, sourceBookKey);
        entity.setType(bean.getType());
        entity.setContent(bean.getContent());
        entity.setSelectedText(firstNonEmpty(bean.getText(), entity.getSelectedText()));
        entity.setPrefixText(firstNonEmpty(bean.getPrefix(), entity.getPrefixText()));
        entity.setSuffixText(firstNonEmpty(bean.getSuffix(), entity.getSuffixText()));
        entity.setProgress(firstNonEmpty(bean.getProgress(), entity.getProgress()));
        entity.setChapIdx(bean.getChap_idx());
        entity.setChapterTitle(firstNonEmpty(bean.getChapter_title(), entity.getChapterTitle()));
        entity.setAnchorText(firstNonEmpty(bean.getAnchor_text(), entity.getAnchorText()));
        entity.setMarkType(bean.getType() == 2 ? 0 : entity.getMarkType());
        entity.setLineColor(firstNonEmpty(bean.getLine_color(), entity.getLineColor()));
        applyBookNotePosition(entity,
                bean.getStart_para(),
                bean.getStart_elmt(),
                bean.getStart_char(),
                bean.getEnd_para(),
                bean.getEnd_elmt(),
                bean.getEnd_char());
        if (bean.getUpdate_time() > 0) {
            entity.setUpdateTime(bean.getUpdate_time());
        }
        MyApplication.getAppDatabase().bookNoteDao().insert(entity);
        return entity;
    }

    /**
     * Looks up by note key, so repeated loads update one row instead of adding copies; the
     * remoteBookKey parameter shadows the field of the same name. The local book key is set only
     * when this screen has one. The deleted and sync-action values the stored row had are
     * overwritten with 0.
     */
    private BookNoteEntity prepareRemoteNoteEntity(String noteKey, String userId, String remoteBookKey) {
        BookNoteEntity entity = MyApplication.getAppDatabase().bookNoteDao().getByNoteKey(noteKey);
        if (entity == null) {
            entity = new BookNoteEntity();
        }
        entity.setNoteKey(noteKey);
        entity.setRemoteBookKey(remoteBookKey);
        if (localKey > 0) {
            entity.setLocalBookKey(localKey);
        }
        entity.setUserId(userId);
        entity.setDeleted(0);
        entity.setSyncAction(0);
        return entity;
    }

    /**
     * Example: for a stored row at start paragraph 12, an all-zero server position returns early
     * and keeps 12. A server position of (3, 0, 5 … ) is copied over all six fields. Only the
     * stored start paragraph decides whether a stored position exists.
     */
    private void applyBookNotePosition(BookNoteEntity entity, int startPara, int startElmt, int startChar, int endPara,
                                       int endElmt, int endChar) {
        if (entity == null) {
            return;
        }
        // An empty remote position must not overwrite a locally known one
        boolean hasRemotePosition = startPara > 0 || startElmt > 0 || startChar > 0
                || endPara > 0 || endElmt > 0 || endChar > 0;
        if (!hasRemotePosition && entity.getStartPara() > 0) {
            return;
        }
        entity.setStartPara(startPara);
        entity.setStartElmt(startElmt);
        entity.setStartChar(startChar);
        entity.setEndPara(endPara);
        entity.setEndElmt(endElmt);
        entity.setEndChar(endChar);
    }

    /**
     * Counts the full tab lists, so they do not change with the search keyword.
     */
    private void updateCountText() {
        tvBookCount.setText("共 " + noteItems.size() + " 条笔记   " + bookmarkItems.size() + " 个书签");
    }

    /**
     * Type 2 goes into bookmarks and every other type into notes. An item equivalent to one
     * already in its target list is dropped. The scan is linear, so n items cost up to n²/2
     * comparisons.
     */
    private void addNoteIfUnique(BookNoteEntity entity, List<BookNoteEntity> nextNoteItems,
                                 List<BookNoteEntity> nextBookmarkItems) {
        if (entity == null) {
            return;
        }
        List<BookNoteEntity> targetItems = entity.getType() == 2 ? nextBookmarkItems : nextNoteItems;
        for (BookNoteEntity current : targetItems) {
            if (isEquivalentDisplayItem(current, entity)) {
                return;
            }
        }
        targetItems.add(entity);
    }

    /**
     * The same non-empty note key makes two items equal for any type. Past that, only bookmarks
     * are compared: with no start position on either side, progress, chapter title and content
     * must all match; otherwise the start paragraph, element and character must match. Example:
     * two bookmarks at (3, 0, 7) with different keys collapse to one, while notes with different
     * keys never do.
     */
    private boolean isEquivalentDisplayItem(BookNoteEntity first, BookNoteEntity second) {
        if (first == null || second == null || first.getType() != second.getType()) {
            return false;
        }
        if (!TextUtils.isEmpty(first.getNoteKey()) && TextUtils.equals(first.getNoteKey(), second.getNoteKey())) {
            return true;
        }
        if (first.getType() != 2) {
            return false;
        }
        if (first.getStartPara() == 0 && first.getStartElmt() == 0 && first.getStartChar() == 0
                && second.getStartPara() == 0 && second.getStartElmt() == 0 && second.getStartChar() == 0) {
            return TextUtils.equals(first.getProgress(), second.getProgress())
                    && TextUtils.equals(first.getChapterTitle(), second.getChapterTitle())
                    && TextUtils.equals(first.getContent(), second.getContent());
        }
        return first.getStartPara() == second.getStartPara()
                && first.getStartElmt() == second.getStartElmt()
                && first.getStartChar() == second.getStartChar();
    }

    /**
     * Orders by chapter, then by start paragraph, element and character. Collections.sort is
     * stable, so items at the same position keep their query order.
     */
    private void sortByReadingOrder(List<BookNoteEntity> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Collections.sort(items, new Comparator<BookNoteEntity>() {
            @Override
            public int compare(BookNoteEntity o1, BookNoteEntity o2) {
                int chapterCompare = Integer.compare(readingChapterOrder(o1), readingChapterOrder(o2));
                if (chapterCompare != 0) {
                    return chapterCompare;
                }
                int paraCompare = Integer.compare(o1 == null ? 0 : o1.getStartPara(),
                        o2 == null ? 0 : o2.getStartPara());
                if (paraCompare != 0) {
                    return paraCompare;
                }
                int elmtCompare = Integer.compare(o1 == null ? 0 : o1.getStartElmt(),
                        o2 == null ? 0 : o2.getStartElmt());
                if (elmtCompare != 0) {
                    return elmtCompare;
                }
                return Integer.compare(o1 == null ? 0 : o1.getStartChar(),
                        o2 == null ? 0 : o2.getStartChar());
            }
        });
    }

    /**
     * Uses the chapter index when positive. Otherwise the start paragraph stands in: an item with
     * no chapter index at paragraph 40 sorts as chapter 40. Negative values clamp to 0, and null
     * sorts last.
     */
    private int readingChapterOrder(BookNoteEntity entity) {
        if (entity == null) {
            return Integer.MAX_VALUE;
        }
        if (entity.getChapIdx() > 0) {
            return entity.getChapIdx();
        }
        return Math.max(0, entity.getStartPara());
    }

    /**
     * Articles match only when the article key equals the row's remote book key. Books match by
     * local key when this screen has one, or else by remote book key. With neither key set,
     * nothing matches and the list stays empty.
     */
    private boolean isCurrentSource(BookNoteEntity item) {
        if (item == null) {
            return false;
        }
        if (article) {
            return !TextUtils.isEmpty(articleKey)
                    && TextUtils.equals(articleKey, item.getRemoteBookKey());
        }
        if (localKey > 0 && item.getLocalBookKey() == localKey) {
            return true;
        }
        return !TextUtils.isEmpty(remoteBookKey) && TextUtils.equals(remoteBookKey, item.getRemoteBookKey());
    }

    /**
     * The keyword is trimmed and lowercased with the default locale, the same way
     * containsLowerCase lowercases each field. An empty keyword keeps every non-null item. The
     * empty view follows the filtered result, not the full list.
     */
    private void applyFilter() {
        updateTabUi();
        String keyword = etSearch.getText() == null ? "" : etSearch.getText().toString().trim().toLowerCase(Locale.getDefault());
        List<BookNoteEntity> source = showingBookmarks ? bookmarkItems : noteItems;
        List<BookNoteEntity> filtered = new ArrayList<>();
        for (BookNoteEntity item : source) {
            if (item == null) {
                continue;
            }
            if (!TextUtils.isEmpty(keyword) && !matchesKeyword(item, keyword)) {
                continue;
            }
            filtered.add(item);
        }

        adapter.submit(filtered);
        tvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the tab colors and weight in step with showingBookmarks; it runs on every filter pass,
     * so tab clicks need no separate UI call.
     */
    private void updateTabUi() {
        tvTabNotes.setTextColor(showingBookmarks ? COLOR_UNSELECTED : COLOR_SELECTED);
        tvTabBookmarks.setTextColor(showingBookmarks ? COLOR_SELECTED : COLOR_UNSELECTED);
        tvTabNotes.getPaint().setFakeBoldText(!showingBookmarks);
        tvTabBookmarks.getPaint().setFakeBoldText(showingBookmarks);
    }

    /**
     * Searches the note text and every stored piece of original text; chapter titles and times are
     * not searched.
     */
    private boolean matchesKeyword(BookNoteEntity item, String keyword) {
        return containsLowerCase(item.getContent(), keyword)
                || containsLowerCase(item.getSelectedText(), keyword)
                || containsLowerCase(item.getAnchorText(), keyword)
                || containsLowerCase(item.getPrefixText(), keyword)
                || containsLowerCase(item.getSuffixText(), keyword);
    }

    /**
     * Substring match on the lowercased value. A null or empty value never matches.
     */
    private boolean containsLowerCase(String value, String keyword) {
        return !TextUtils.isEmpty(value)
                && !TextUtils.isEmpty(keyword)
                && value.toLowerCase(Locale.getDefault()).contains(keyword);
    }

    /**
     * Changes the shown entity in place and hands storage to
     * BookNoteSyncManager.updateNoteContent, with the article key for articles and null for books.
     * Trimmed empty input is saved as an empty string. The list is refiltered without a reload.
     */
    private void showEditDialog(final BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return;
        }
        final EditText editText = new EditText(this);
        editText.setText(noteEntity.getContent());
        if (editText.getText() != null) {
            // Places the cursor after the existing text so the user can append.
            editText.setSelection(editText.getText().length());
        }
        editText.setHint("请输入内容");

        new AlertDialog.Builder(this)
                .setTitle("修改内容")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = editText.getText() == null ? "" : editText.getText().toString().trim();
                        noteEntity.setContent(content);
                        BookNoteSyncManager.updateNoteContent(article ? articleKey : null, noteEntity.getNoteKey(), content);
                        applyFilter();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Asks for confirmation, then passes the note key to BookNoteSyncManager.deleteNote, with the
     * same article or null key as editing. Local removal follows without a reload.
     */
    private void showDeleteDialog(final BookNoteEntity noteEntity) {
        if (noteEntity == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("删除笔记")
                .setMessage("确定删除这条内容吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BookNoteSyncManager.deleteNote(article ? articleKey : null, noteEntity.getNoteKey());
                        // The entity sits in only one list, but it is removed from both without
                        // checking which; List.remove uses the entity's equals method.
                        noteItems.remove(noteEntity);
                        bookmarkItems.remove(noteEntity);
                        updateCountText();
                        applyFilter();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Exports exactly the visible rows, meaning the current tab after the search filter, in list
     * order, as plain text through a share chooser.
     */
    private void exportCurrentItems() {
        List<BookNoteEntity> items = adapter.getItems();
        if (items.isEmpty()) {
            Toast.makeText(this, "暂无可导出的内容", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.isEmpty(sourceTitle) ? "阅读笔记" : sourceTitle).append("\n\n");
        for (BookNoteEntity item : items) {
            // Each entry is its badge, its content or a placeholder, its original text when
            // present, and its time separated by a blank line.
            builder.append(resolveBadge(item)).append("  ");
            builder.append(firstNonEmpty(item.getContent(), "无内容")).append("\n");
            String originalText = resolveOriginalText(item);
            if (!TextUtils.isEmpty(originalText)) {
                builder.append("原文：").append(originalText).append("\n");
            }
            // A time of 0 or less formats as "", so the time line is left blank.
            builder.append("时间：").append(formatAbsoluteTime(item.getUpdateTime())).append("\n\n");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        startActivity(Intent.createChooser(intent, "导出笔记"));
    }

    /**
     * Dispatches to the article or book opener without a position.
     */
    private void openSourceReader() {
        if (article) {
            openArticleReader();
            return;
        }
        openBookReader();
    }

    /**
     * Outside reader mode only bookmarks open, which matches the adapter's click guard. The
     * position string is built by FixedPosition from the start paragraph, element and character.
     */
    private void openNotePosition(BookNoteEntity item) {
        if (item == null || (!openedFromReader && item.getType() != 2)) {
            return;
        }
        String position = new FixedPosition(item.getStartPara(), item.getStartElmt(), item.getStartChar()).toString();

        // In reader mode the caller gets the position back and this screen closes, so no second
        // reader is stacked.
        if (openedFromReader) {
            Intent result = new Intent();
            result.putExtra("position", position);
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        if (article) {
            openArticleReader(position);
            return;
        }
        openBookReader(position);
    }

    private void openArticleReader() {
        openArticleReader(null);
    }

    /**
     * Prefers the downloaded file when its path exists. Without it, the note detail screen opens
     * by noteId with the owner as user, and the position is dropped. With neither, a toast is
     * shown.
     */
    private void openArticleReader(String position) {
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            resolveArticleBookshelfStatusAndOpen(position);
            return;
        }
        if (noteId > 0) {
            Intent intent = new Intent(this, LNoteDetailActivity.class);
            intent.putExtra("noteId", String.valueOf(noteId));
            intent.putExtra("userId", ownerUserId);
            startActivity(intent);
            return;
        }
        Toast.makeText(this, "当前文献暂时无法打开", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens at once when the article is already known to be in the bookshelf, or when there is no
     * positive note id or no stored user. Otherwise it asks the server first, and taps during that
     * request are ignored.
     */
    private void resolveArticleBookshelfStatusAndOpen(String position) {
        if (articleInBookshelf) {
            openDownloadedArticleReader(position);
            return;
        }

        // articleNoteId is preferred when positive, the same choice openDownloadedArticleReader
        // makes.
        int checkNoteId = articleNoteId > 0 ? articleNoteId : noteId;
        String userId = SPUtils.getInstance().getString("userid", "");
        if (checkNoteId <= 0 || TextUtils.isEmpty(userId)) {
            openDownloadedArticleReader(position);
            return;
        }
        if (articleBookshelfStatusLoading) {
            return;
        }
        articleBookshelfStatusLoading = true;
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .noteSecGet(String.valueOf(checkNoteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<LNoteSecBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<LNoteSecBean> bean) {
                        articleBookshelfStatusLoading = false;
                        // Only a code-0 reply with data reporting the bookshelf flag sets true;
                        // every other reply sets false.
                        articleInBookshelf = bean != null
                                && bean.code == 0
                                && bean.getData() != null
                                && bean.getData().isInBookshelf();
                        openDownloadedArticleReader(position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the flag stays as it was, which is false on this path, and the
                        // reader still opens.
                        articleBookshelfStatusLoading = false;
                        openDownloadedArticleReader(position);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Records reading history first. It then opens the file directly or, for protected files,
     * decrypts a readable copy through DbTasks.run and opens that copy. The stored path is passed
     * as articleLocalPath so the reader can refer back to it.
     */
    private void openDownloadedArticleReader(String position) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int resolvedArticleNoteId = articleNoteId > 0 ? articleNoteId : noteId;
        ReaderHistoryManager.recordArticle(
                articleKey,
                noteId,
                resolvedArticleNoteId,
                ownerUserId,
                sourceTitle,
                sourceSubtitle,
                coverPath,
                localPath,
                localKey
        );
        // The path is copied to a local variable so the background task and the intent use the
        // value seen at launch.
        if (ArticleFileProtection.isEncryptedFile(localPath)) {
            String currentLocalPath = localPath;
            DbTasks.run(() -> {
                File decrypted = ArticleFileProtection.decryptToReadableFile(this, currentLocalPath);
                runOnUiThread(() -> {
                    // Checked again after decryption because the screen may have closed meanwhile.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A null or zero-length result counts as failed decryption, and nothing opens.
                    if (decrypted == null || decrypted.length() <= 0) {
                        Toast.makeText(this, "文件解密失败，请重新下载", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!TextUtils.isEmpty(articleKey)) {
                        // The opened record is written only when an article key exists to record
                        // it under.
                        ArticleFileProtection.recordOpened(this, articleKey);
                    }
                    Intent intent = new Intent(this, BookActivity.class);
                    intent.putExtra("book", decrypted.getAbsolutePath());
                    intent.putExtra("key", localKey);
                    // "addbook" is true for article launches and false for book launches in
                    // openBookReader.
                    intent.putExtra("addbook", true);
                    intent.putExtra("articleKey", articleKey);
                    intent.putExtra("articleNoteId", resolvedArticleNoteId);
                    intent.putExtra("articleAlreadyInBookshelf", articleInBookshelf);
                    intent.putExtra("articleLocalPath", currentLocalPath);
                    if (!TextUtils.isEmpty(position)) {
                        intent.putExtra("position", position);
                    }
                    startActivity(intent);
                });
            });
            return;
        }
        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra("book", localPath);
        intent.putExtra("key", localKey);
        intent.putExtra("addbook", true);
        intent.putExtra("articleKey", articleKey);
        intent.putExtra("articleNoteId", resolvedArticleNoteId);
        intent.putExtra("articleAlreadyInBookshelf", articleInBookshelf);
        if (!TextUtils.isEmpty(position)) {
            intent.putExtra("position", position);
        }
        startActivity(intent);
    }

    private void openBookReader() {
        openBookReader(null);
    }

    /**
     * When the passed path is empty or missing on disk and a local key exists, the book record for
     * that key supplies the path and key. A missing file is reported on the UI thread, where the
     * path is checked again.
     */
    private void openBookReader(String position) {
        String resolvedPath = localPath;
        int resolvedKey = localKey;
        DbTasks.run(() -> {
            String currentPath = resolvedPath;
            int currentKey = resolvedKey;
            if ((TextUtils.isEmpty(currentPath) || !new File(currentPath).exists()) && currentKey > 0) {
                BookInfo localBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(currentKey));
                if (localBook != null) {
                    currentPath = localBook.getPath();
                    currentKey = localBook.getKey();
                }
            }

            final String finalPath = currentPath;
            final int finalKey = currentKey;
            // Read again by the final key so the history entry matches the book being opened; with
            // no positive key there is no record and no history write.
            final BookInfo recordBook = finalKey > 0
                    ? MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(finalKey))
                    : null;

            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (TextUtils.isEmpty(finalPath) || !new File(finalPath).exists()) {
                    Toast.makeText(this, "本地文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (recordBook != null) {
                    ReaderHistoryManager.recordBook(recordBook, sourceTitle, sourceSubtitle);
                }
                Intent intent = new Intent(this, BookActivity.class);
                intent.putExtra("book", finalPath);
                intent.putExtra("key", finalKey);
                intent.putExtra("addbook", false);
                if (!TextUtils.isEmpty(position)) {
                    intent.putExtra("position", position);
                }
                startActivity(intent);
            });
        });
    }

    /**
     * Placeholder and error both use the default book image, so an empty, failed or slow cover
     * looks the same.
     */
    private void loadCover(ImageView imageView, String coverPath) {
        Glide.with(this)
                .load(resolveCoverPath(coverPath))
                .placeholder(R.mipmap.book)
                .error(R.mipmap.book)
                .into(imageView);
    }

    /**
     * Absolute URLs, file and content URIs and absolute paths pass through unchanged. Anything
     * else is expanded with Constans.getImageUrl as a server-side name. An empty path gives null,
     * which Glide shows with the default book image set above.
     */
    private String resolveCoverPath(String coverPath) {
        if (TextUtils.isEmpty(coverPath)) {
            return null;
        }
        if (coverPath.startsWith("http://") || coverPath.startsWith("https://")
                || coverPath.startsWith("file:") || coverPath.startsWith("content:")
                || coverPath.startsWith("/")) {
            return coverPath;
        }
        return Constans.getImageUrl(coverPath);
    }

    /**
     * Type 2 and type 1 get their own labels; every other type, including 0, is labelled as a
     * note.
     */
    private String resolveBadge(BookNoteEntity item) {
        if (item == null) {
            return "";
        }
        if (item.getType() == 2) {
            return "书签";
        }
        if (item.getType() == 1) {
            return "划线";
        }
        return "笔记";
    }

    /**
     * Rows with no chapter title share one placeholder, so the adapter groups them under a single
     * header.
     */
    private String resolveChapterTitleForDisplay(BookNoteEntity item) {
        if (item == null || TextUtils.isEmpty(item.getChapterTitle())) {
            return "未分章节";
        }
        return item.getChapterTitle();
    }

    /**
     * Returns the selected text when present. Otherwise it joins prefix, anchor and suffix without
     * separators, and returns "" when all are empty.
     */
    private String resolveOriginalText(BookNoteEntity item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.getSelectedText())) {
            return item.getSelectedText();
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(item.getPrefixText())) {
            builder.append(item.getPrefixText());
        }
        if (!TextUtils.isEmpty(item.getAnchorText())) {
            builder.append(item.getAnchorText());
        }
        if (!TextUtils.isEmpty(item.getSuffixText())) {
            builder.append(item.getSuffixText());
        }
        return builder.toString();
    }

    /**
     * Parses the stored color string. An empty or unparseable value falls back to a fixed default
     * color instead of throwing.
     */
    private int resolveLineColor(BookNoteEntity item) {
        if (item != null && !TextUtils.isEmpty(item.getLineColor())) {
            try {
                return Color.parseColor(item.getLineColor());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Color.parseColor("#F6D96F");
    }


    /**
     * Never returns null: "" when every value is null or empty. Example: firstNonEmpty(null, "",
     * "x") returns "x". Callers can chain fallbacks and still pass the result to TextUtils or
     * setText safely.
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
     * updateTime is in seconds and is multiplied by 1000 for Date; 0 or less gives "". A new
     * SimpleDateFormat is built on each call, in the default locale and time zone.
     */
    private String formatAbsoluteTime(long updateTime) {
        if (updateTime <= 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(new Date(updateTime * 1000L));
    }

    /**
     * Future times clamp to 0 seconds. Example: a difference of 7300 seconds is past one hour but
     * under one day, so it prints 7300 / 3600 = 2 hours.
     */
    private String formatRelativeTime(long updateTime) {
        if (updateTime <= 0) {
            return "";
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        long diff = Math.max(0L, nowSeconds - updateTime);
        if (diff < 60) {
            return diff + "秒前";
        }
        if (diff < 60 * 60) {
            return (diff / 60) + "分钟前";
        }
        if (diff < 24 * 60 * 60) {
            return (diff / 3600) + "小时前";
        }
        return (diff / (24 * 60 * 60)) + "天前";
    }

    /**
     * Actions the adapter reports back to the activity: edit and delete from the long-press menu,
     * open from a tap.
     */
    private interface NoteActionListener {
        void onEdit(BookNoteEntity item);

        void onDelete(BookNoteEntity item);

        void onOpen(BookNoteEntity item);
    }

    /**
     * Keeps its own copy of the visible rows, replaced wholesale by submit. It also keeps a set of
     * expanded row keys that submit does not clear, so expanded rows stay expanded across
     * filtering and tab switches.
     */
    private final class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        private final List<BookNoteEntity> items = new ArrayList<>();
        private final Set<String> expandedNoteKeys = new HashSet<>();
        private NoteActionListener listener;

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reader_note_detail, parent, false);
            return new NoteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            // The chapter header appears on the first row and wherever the title differs from the
            // row above. Rows must therefore arrive grouped by chapter to get one header per
            // chapter.
            BookNoteEntity item = items.get(position);
            String currentTitle = resolveChapterTitleForDisplay(item);
            boolean showChapter;
            if (position == 0) {
                showChapter = true;
            } else {
                BookNoteEntity previous = items.get(position - 1);
                String previousTitle = resolveChapterTitleForDisplay(previous);
                showChapter = !TextUtils.equals(currentTitle, previousTitle);
            }
            holder.tvChapter.setVisibility(showChapter ? View.VISIBLE : View.GONE);
            holder.tvChapter.setText(currentTitle);

            String original = resolveOriginalText(item);
            // Types 1 and 2 show only the original text, with the note text as a fallback. Other
            // types show the note text plus the original text below it.
            boolean replaceMainContentWithOriginal = item.getType() == 1 || item.getType() == 2;
            String mainContent = firstNonEmpty(item.getContent(), item.getSelectedText(), "无内容");
            if (replaceMainContentWithOriginal) {
                holder.tvContent.setVisibility(View.GONE);
                holder.tvContent.setText("");
                holder.tvOriginal.setText(firstNonEmpty(original, mainContent));
            } else {
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(mainContent);
                holder.tvOriginal.setText(original);
            }
            // Hides the whole original-text row when its text ended up empty, not just the text
            // view.
            holder.originalRow.setVisibility(TextUtils.isEmpty(holder.tvOriginal.getText()) ? View.GONE : View.VISIBLE);

            holder.viewLineColor.setBackgroundColor(resolveLineColor(item));

            // Key for the expanded state: the note key, or else the update time as text.
            String noteKey = firstNonEmpty(item.getNoteKey(),
                    String.valueOf(item.getUpdateTime()),
                    String.valueOf(position));
            boolean expanded = expandedNoteKeys.contains(noteKey);
            applyExpandedState(holder, expanded);
            // The tag lets the posted updateExpandVisibility detect that this holder was rebound
            // to another row before it ran.
            holder.tvExpand.setTag(noteKey);
            holder.tvExpand.setOnClickListener(v -> {
                if (expandedNoteKeys.contains(noteKey)) {
                    expandedNoteKeys.remove(noteKey);
                } else {
                    expandedNoteKeys.add(noteKey);
                }
                // Uses the holder's current position, since the position captured at bind time may
                // be stale after later changes.
                int currentPosition = holder.getBindingAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(currentPosition);
                }
            });
            // Ellipsis state is only known after layout
            holder.itemView.post(() -> updateExpandVisibility(holder, noteKey, expanded));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same guard as openNotePosition: in reader mode every row opens,
                    // otherwise only bookmarks do.
                    if ((openedFromReader || item.getType() == 2) && listener != null) {
                        listener.onOpen(item);
                    }
                }
            });
            // Long press offers edit and delete for every type, bookmarks included.
            holder.itemView.setOnLongClickListener(v -> {
                showItemActionMenu(v, item);
                return true;
            });
        }

        /**
         * Collapsed rows show at most 3 lines with an ellipsis at the end. The expand control is
         * hidden here and shown again by updateExpandVisibility once layout shows truncation.
         */
        private void applyExpandedState(NoteViewHolder holder, boolean expanded) {
            int maxLines = expanded ? Integer.MAX_VALUE : 3;
            holder.tvContent.setMaxLines(maxLines);
            holder.tvOriginal.setMaxLines(maxLines);
            holder.tvContent.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            holder.tvOriginal.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            holder.tvExpand.setText(expanded ? "收起" : "展开");
            holder.tvExpand.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }

        /**
         * Returns when the tag no longer matches, meaning the holder was recycled. Otherwise the
         * control shows when the row is expanded or either text view is ellipsized.
         */
        private void updateExpandVisibility(NoteViewHolder holder, String noteKey, boolean expanded) {
            if (!TextUtils.equals(noteKey, String.valueOf(holder.tvExpand.getTag()))) {
                return;
            }
            boolean contentEllipsized = isEllipsized(holder.tvContent);
            boolean originalEllipsized = isEllipsized(holder.tvOriginal);
            holder.tvExpand.setVisibility(expanded || contentEllipsized || originalEllipsized ? View.VISIBLE : View.GONE);
        }

        /**
         * Checks only the last laid-out line, since END truncation at the line limit puts the
         * ellipsis there. Hidden or not-yet-laid-out views report false.
         */
        private boolean isEllipsized(TextView textView) {
            if (textView == null || textView.getVisibility() != View.VISIBLE || textView.getLayout() == null) {
                return false;
            }
            int lineCount = textView.getLayout().getLineCount();
            return lineCount > 0 && textView.getLayout().getEllipsisCount(lineCount - 1) > 0;
        }

        /**
         * Menu items are told apart by their title text, so the labels added and the labels
         * compared must stay identical.
         */
        private void showItemActionMenu(View anchor, BookNoteEntity item) {
            if (listener == null || anchor == null || item == null) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
            popupMenu.getMenu().add("修改");
            popupMenu.getMenu().add("删除");
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if ("修改".contentEquals(menuItem.getTitle())) {
                    listener.onEdit(item);
                } else if ("删除".contentEquals(menuItem.getTitle())) {
                    listener.onDelete(item);
                }
                return true;
            });
            popupMenu.show();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the given list and rebinds every row; the null case just empties the adapter.
         */
        void submit(List<BookNoteEntity> newItems) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so exporting is unaffected by a later submit.
         */
        List<BookNoteEntity> getItems() {
            return new ArrayList<>(items);
        }

        void setActionListener(NoteActionListener actionListener) {
            this.listener = actionListener;
        }
    }

    /**
     * Caches the row's views once per holder so binding does no lookups.
     */
    private static final class NoteViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvChapter;
        private final TextView tvContent;
        private final TextView tvOriginal;
        private final View originalRow;
        private final View viewLineColor;
        private final TextView tvExpand;

        private NoteViewHolder(@NonNull View itemView) {
            super(itemView);
            tvChapter = itemView.findViewById(R.id.tv_chapter);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvOriginal = itemView.findViewById(R.id.tv_original);
            // The original-text row is the direct parent of tv_original, so the item layout must
            // keep that nesting for the row hiding in onBindViewHolder to work.
            originalRow = (View) tvOriginal.getParent();
            viewLineColor = itemView.findViewById(R.id.view_line_color);
            tvExpand = itemView.findViewById(R.id.tv_expand);
        }
    }
}
