/*
 * Opens a book file on a worker thread, choosing the start from the extras, the stored config
 * position or a per-account position file. It then marks the screen loaded on the UI thread and
 * records history and note sync. Pausing or switching to another book writes the position file and
 * then reports progress to the server, keeps it under a local key, or saves a guest snapshot. Page
 * bookmarks live in the labels list and a database table. Read-aloud hands positioned sentences
 * from the current page onward to TtsPlaybackService, and ttsFollow keeps the page on the spoken
 * one.
 */
package cn.calsavia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calsavia.android.bean.TtsVoiceBean;
import cn.calsavia.android.bean.TtsVoicesBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.roomdb.dao.BookLabelDao;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.server.TtsPlaybackService;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.me.reader.ReaderNoteDetailActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.ReaderAdaptiveHelper;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.SherpaDownloader;
import cn.calsavia.android.util.SherpaTts;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.text.extras.navigation.NavigationUtil;
import cn.calsavia.text.extras.navigation.OnClickListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookLoader;
import org.zenvovel.book.Bookmark;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.view.Element;
import org.zenvovel.text.view.TextBuildTraverser;
import org.zenvovel.text.view.Word;
import org.zenvovel.text.view.WordCursor;
import org.zenvovel.text.view.style.BaseStyle;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.util.PageIndex;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.options.ViewOptions;

/**
 * The reading screen. Extras: book (the file to read), key (the shelf row's key, used as the
 * book id), addbook, articleKey, articleNoteId, articleAlreadyInBookshelf, articleLocalPath,
 * articleStartFromBeginning, position (FixedPosition.toString()) and the remoteRead* extras.
 * Leaving reports the progress (or keeps it for later) and offers to add an article to the shelf.
 */
public class BookActivity extends BaseActivity implements OnClickListener {
    /**
     * Request codes that onActivityResult tells apart: the notes screen may return a position to
     * jump to, and the login screen retries the add-to-shelf step.
     */
    private static final int REQUEST_BOOK_INFO = 1;
    private static final int REQUEST_LOGIN = 2;
    /**
     * Length of the anchor text sent with progress and stored as a page bookmark's content;
     * onAddNote asks for twice this many characters.
     */
    private static final int ANCHOR_LENGTH = 35;
    /**
     * Finds the first bracketed triple of integers, allowing spaces; for example "[12, 3, 0]"
     * gives paragraph 12, element 3, char 0 in parsePosition.
     */
    private static final Pattern POSITION = Pattern.compile("\\[\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*]");

    private TextWidgetExt widget;
    private String bookPath;
    /**
     * 0 when the extra is missing; only a positive key reads the shelf row and stores local
     * progress for a book with no remote key.
     */
    private int bookKey;
    private boolean addBook;
    private String articleKey;
    private int articleNoteId;
    private boolean articleAlreadyInBookshelf;
    private String articleLocalPath;
    /**
     * Volatile because the opening thread writes it while the UI thread reads it in report,
     * recordHistory and the menu callbacks.
     */
    private volatile BookInfo bookInfo;
    /**
     * Set only in onBookOpened and cleared when open starts, so report, bookmarks, notes and
     * read-aloud do nothing while a book loads or after it failed to open.
     */
    private volatile boolean loaded;
    /** Positions (FixedPosition strings) of this book's page bookmarks, for the top bar's flag. */
    private final List<String> labels = new ArrayList<>();
    /** Held here: the service keeps only a weak reference. */
    private final TtsPlaybackService.SessionEndListener ttsEndListener =
            () -> runOnUiThread(() -> {
                // When a session ends, the page first turns to the last spoken sentence, and then
                // the mini bar hides, which also stops ttsFollow.
                followTts(TtsPlaybackService.getLastSentencePos());
                onHideTtsMini();
            });
    /** The read-aloud mini bar (tts_popup), made on its first show. */
    private View ttsBar;
    /** While the mini bar shows: follows the spoken sentence and the play state. */
    private final Runnable ttsFollow = new Runnable() {
        @Override
        public void run() {
            // Stops the loop without reposting once the bar is hidden or has not been made yet.
            if (ttsBar == null || ttsBar.getVisibility() != View.VISIBLE) {
                return;
            }
            followTts(TtsPlaybackService.getCurrentSentencePos());
            ((TextView) ttsBar.findViewById(R.id.tts_play)).setText(
                    TtsPlaybackService.hasSession() && !TtsPlaybackService.isPlayingNow() ? "播放" : "暂停");
            // Reposts itself, so it runs every 500 ms until the bar hides or onHideTtsMini or
            // onDestroy removes it.
            widget.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        widget = findViewById(R.id.text_widget);
        ReaderAdaptiveHelper.keepScreenOn(this);
        // 0 is the option's unset value: the screen keeps the system brightness.
        final int brightness = ViewOptions.instance(this).screenBrightnessLevel.getValue();
        if (brightness > 0) {
            widget.setScreenBrightness(brightness, false);
        }
        NavigationUtil.attach(this, widget, this);
        // Registered before the book opens and cleared again in onDestroy.
        TtsPlaybackService.setSessionEndListener(ttsEndListener);
        open(getIntent());
    }

    /** The read-aloud notification comes back here with the book it reads. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String path = intent.getStringExtra("book");
        // Only a different, non-empty path replaces the book, after the current progress is
        // reported; otherwise the page just turns to the sentence being read.
        if (!TextUtils.isEmpty(path) && !path.equals(bookPath)) {
            report();
            // Replaced so that later getIntent calls see the new book's extras.
            setIntent(intent);
            open(intent);
        } else {
            followTts(TtsPlaybackService.getCurrentSentencePos());
        }
    }

    private void open(Intent intent) {
        bookPath = intent.getStringExtra("book");
        // Started without a book (e.g. after a sign-in from elsewhere) there is nothing to read.
        if (TextUtils.isEmpty(bookPath) || !new File(bookPath).exists()) {
            finish();
            return;
        }
        bookKey = intent.getIntExtra("key", 0);
        addBook = intent.getBooleanExtra("addbook", false);
        articleKey = intent.getStringExtra("articleKey");
        articleNoteId = intent.getIntExtra("articleNoteId", 0);
        articleAlreadyInBookshelf = intent.getBooleanExtra("articleAlreadyInBookshelf", false);
        articleLocalPath = intent.getStringExtra("articleLocalPath");
        // An empty article key is passed to the widget as null.
        widget.setArticleKey(TextUtils.isEmpty(articleKey) ? null : articleKey);
        // Cleared before the worker starts, so report and the menu actions wait for the new book.
        loaded = false;
        ReaderAdaptiveHelper.applyAdaptiveLayout(this, widget);
        BookmarkStyleHelper.setNightMode(isNight(widget.colorProfile().name));

        // Parsed on the UI thread; text without a bracketed triple gives null, and the stored
        // positions are then used.
        final Position extraPosition = parsePosition(intent.getStringExtra("position"));
        final boolean fromBeginning = intent.getBooleanExtra("articleStartFromBeginning", false);
        final String remoteProgress = intent.getStringExtra("remoteReadProgress");
        // setBook waits for the model, so the book is opened off the UI thread.
        new Thread(() -> {
            // Runs on the worker thread; the shelf row is only looked up for a positive key, and
            // it is null otherwise.
            bookInfo = bookKey > 0 ? MyApplication.getAppDatabase().bookInfoDao().getBookInfoByKey(String.valueOf(bookKey)) : null;
            loadLabels();
            final Book book = BookLoader.fromFile(bookPath, this, bookKey);
            try {
                // Preference order: no book, then the from-beginning flag (paragraph 0), then an
                // explicit position extra, then a position the config already keeps for this book
                // id (restored by setBook without a position), and last the per-account position
                // file, which may be null.
                if (book == null) {
                    widget.setBook(null);
                } else if (fromBeginning) {
                    widget.setBook(book, new FixedPosition(0, 0, 0));
                } else if (extraPosition != null) {
                    widget.setBook(book, extraPosition);
                } else if (hasStoredPosition(book)) {
                    widget.setBook(book);
                } else {
                    widget.setBook(book, readPositionFile());
                }
            } catch (Exception e) {
                // A failing setBook is only logged; onBookOpened still runs and decides by whether
                // widget.book() is set.
                Log.e(TAG, "open book failed", e);
            }
            // Remote progress is passed on only when neither an explicit position nor the
            // from-beginning flag chose the start.
            runOnUiThread(() -> onBookOpened(extraPosition == null && !fromBeginning ? remoteProgress : null));
        }).start();
    }

    private void onBookOpened(String remoteProgress) {
        // The screen may have been finished while the book was loading.
        if (isFinishing()) {
            return;
        }
        if (widget.book() == null) {
            Toast.makeText(this, "无法打开此书", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loaded = true;
        if (!TextUtils.isEmpty(remoteProgress)) {
            // Applied before history and sync, so they see the page the server progress points to.
            gotoProgress(remoteProgress);
        }
        recordHistory();
        BookNoteSyncManager.syncAndPullForCurrentBook(widget);
        widget.repaint();
    }

    /** Server progress is a page percentage, "50.00" being the middle page. */
    private void gotoProgress(String progress) {
        // Example: "50.00" in a 5-page book gives 1 + round(50 × 4 / 100) = page 3. Text that is
        // not a number is ignored, and a book of one page stays where it is.
        final PageInText page = widget.pageInText();
        try {
            final double percent = Double.parseDouble(progress);
            if (page != null && page.total > 1) {
                widget.gotoPage(1 + (int) Math.round(percent * (page.total - 1) / 100));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /** Callers that open an article record it first with its note's details; those are kept. */
    private void recordHistory() {
        // Read once into a local, because the volatile field is set by the opening thread.
        final BookInfo info = bookInfo;
        if (!TextUtils.isEmpty(articleKey)) {
            // An article already in history keeps its entry, with the details its caller recorded.
            if (ReaderHistoryManager.findArticleItem(articleKey) == null) {
                ReaderHistoryManager.recordArticle(articleKey, 0, articleNoteId, null, widget.book().getTitle(), null,
                        info == null ? null : info.getImagePath(), firstNonEmpty(articleLocalPath, bookPath), bookKey);
            }
        } else if (info != null) {
            ReaderHistoryManager.recordBook(info, null, null);
        }
    }

    private boolean hasStoredPosition(Book book) {
        // True when the "book-position" config option for this book id holds text, which
        // setBook(book) without a position then restores.
        return !TextUtils.isEmpty(ConfigInterface.instance(this)
                .stringOption("book-position", String.valueOf(book.getId()), "").getValue());
    }

    private File positionFile() {
        // Scoped to the current account by BookScope, and keyed by the article's local path when
        // one was passed, or by the book path otherwise.
        return new File(BookScope.scopedPositionPath(firstNonEmpty(articleLocalPath, bookPath), BookScope.currentScope()));
    }

    /** The "p;e;c" file kept beside the book for the current account, null when there is none. */
    private Position readPositionFile() {
        try {
            // For example "12;3;0" gives paragraph 12, element 3, char 0; a missing file, fewer
            // than three parts or parts that are not numbers all return null through the catch.
            final String[] parts = new String(Files.readAllBytes(positionFile().toPath()), StandardCharsets.UTF_8).trim().split(";");
            return new FixedPosition(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (Exception e) {
            return null;
        }
    }

    private static Position parsePosition(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        final Matcher m = POSITION.matcher(text);
        // Uses find rather than matches, so text around the triple is allowed.
        return m.find() ? new FixedPosition(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ReaderAdaptiveHelper.onWindowSizeChanged(this, widget);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause reports progress, so leaving the app keeps the place; note sync is only
        // requested once a book has loaded.
        report();
        if (loaded) {
            BookNoteSyncManager.requestSync(widget);
        }
    }

    @Override
    public void onBackPressed() {
        // Back undoes one thing at a time: it closes the navigation panel, then clears search
        // results, then jumps back through the reading history, and only exits when none of these
        // applies or no book has loaded.
        if (NavigationUtil.isShowing(widget)) {
            NavigationUtil.hide(widget);
        } else if (widget.hasSearchResults()) {
            widget.clearSearchResults();
        } else if (!loaded || !widget.jumpBack()) {
            onExitReader();
        }
    }

    // ---- progress: position file, server report or the saved copy for later ----

    private void report() {
        // Nothing is reported before loading or after a failed open, so an earlier position is
        // never overwritten with an empty one.
        if (!loaded || widget.book() == null) {
            return;
        }
        final Position current = widget.currentReadingPosition();
        if (current == null) {
            return;
        }
        // Copied once; the same value goes to the controller, the position file, the guest
        // snapshot or the report.
        final FixedPosition position = new FixedPosition(current);
        widget.controller().storePosition(position);
        final String progress = progress();
        final String anchor = anchorText();
        writePositionFile(position);
        final String userId = SPUtils.getInstance().getString("userid", "");
        // An empty userid means a guest: progress is only kept in a local snapshot and nothing is
        // sent.
        if (TextUtils.isEmpty(userId)) {
            GuestReadingSyncManager.saveSnapshot(bookInfo, firstNonEmpty(articleLocalPath, bookPath), articleKey, position, progress, anchor);
            return;
        }
        final boolean article = !TextUtils.isEmpty(articleKey);
        // Articles are keyed by articleKey, and books by the shelf row's remote key, which is null
        // when there is no row or no key.
        final String remoteKey = article ? articleKey : bookInfo == null ? null : bookInfo.getRemoteBookKey();
        try {
            final JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(remoteKey)) {
                // read_key is the 32-digit lowercase hex MD5 of "userid:key", sent alongside the
                // plain key under article_key or book_key.
                json.put("read_key", md5(userId + ":" + remoteKey));
                json.put(article ? "article_key" : "book_key", remoteKey);
            }
            json.put("para_idx", position.getParagraphIndex());
            json.put("elem_idx", position.getElementIndex());
            json.put("char_idx", position.getCharIndex());
            json.put("progress", progress);
            json.put("anchor_text", anchor);
            // Unix time in seconds.
            json.put("update_time", System.currentTimeMillis() / 1000);
            final String data = json.toString();
            if (TextUtils.isEmpty(remoteKey)) {
                // A book not on the server yet: the shelf sends it once the book has a key.
                if (bookKey > 0) {
                    // Stored per user and shelf key; a book with key 0 keeps no progress here.
                    SPUtils.getInstance().putString("local_book_progress_" + userId + "_" + bookKey, data);
                }
                return;
            }
            // The request runs on an io thread with no UI callbacks; a null body, a non-zero code
            // or an error queues the same JSON for retry under the user and the remote key.
            final Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            final Observable<DataBean<Object>> call = article ? api.reportArticleRead(data) : api.reportBookRead(data);
            call.subscribeOn(Schedulers.io()).subscribe(new Observer<DataBean<Object>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(DataBean<Object> bean) {
                    if (bean == null || bean.code != 0) {
                        PendingReadReportRetryManager.enqueueReadReport(userId, remoteKey, data);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    PendingReadReportRetryManager.enqueueReadReport(userId, remoteKey, data);
                }

                @Override
                public void onComplete() {
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "read report failed", e);
        }
    }

    private void writePositionFile(Position position) {
        // Overwrites the file with "p;e;c"; a failed write is only logged, and the guest snapshot
        // or server report still follows.
        try (FileOutputStream out = new FileOutputStream(positionFile())) {
            out.write((position.getParagraphIndex() + ";" + position.getElementIndex() + ";" + position.getCharIndex())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "position file not written", e);
        }
    }

    /** Page-based percentage with two decimals: page 3 of 5 is "50.00". */
    private String progress() {
        final PageInText page = widget.pageInText();
        if (page == null || page.total <= 1) {
            return "0.00";
        }
        // The first page is 0% and the last is 100%: page 3 of 5 gives (3 − 1) × 100 / 4 = 50.0,
        // so "50.00". A page number of 0 counts as 1, the result is clamped to 0..100, and
        // Locale.US keeps the decimal point a dot.
        final double percent = (Math.max(1, page.pageNo) - 1) * 100.0 / (page.total - 1);
        return String.format(Locale.US, "%.2f", Math.max(0, Math.min(100, percent)));
    }

    /** The first 35 non-blank characters of the page. */
    private String anchorText() {
        // Whitespace is stripped before cutting, so the anchor is the page's first 35 visible
        // characters, or fewer on a short page.
        final String text = pageText().replaceAll("\\s+", "");
        return text.length() > ANCHOR_LENGTH ? text.substring(0, ANCHOR_LENGTH) : text;
    }

    private String pageText() {
        // Collects the text between the shown page's start and end cursors.
        final TextBuildTraverser traverser = new TextBuildTraverser(widget.bookTextView);
        traverser.traverse(widget.bookTextView.getStartCursor(), widget.bookTextView.getEndCursor());
        return traverser.getText();
    }

    private static String md5(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // A BigInteger with signum 1 reads the digest as unsigned, and %032x pads it with
            // leading zeros to 32 hex digits; if MD5 is unavailable, the input text itself is
            // returned.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return text;
        }
    }

    // ---- page bookmarks (booklabel) ----

    private void loadLabels() {
        // Called from the opening thread and through DbTasks, while currentLabel reads the list on
        // the UI thread, so the list is filled under its lock.
        final List<BookLabelEntity> rows = labelDao().getBookLabelByBookId(String.valueOf(bookKey));
        synchronized (labels) {
            labels.clear();
            for (BookLabelEntity row : rows) {
                labels.add(row.getPosition());
            }
        }
    }

    private static BookLabelDao labelDao() {
        return MyApplication.getAppDatabase().bookLabelDao();
    }

    /** The bookmark of the page shown: a label whose position lies on it. */
    private String currentLabel() {
        if (!loaded) {
            return null;
        }
        // A label belongs to the page when its position is at or after the page start and before
        // the page end.
        final Position start = widget.bookTextView.getStartCursor();
        final Position end = widget.bookTextView.getEndCursor();
        if (start == null || end == null) {
            return null;
        }
        synchronized (labels) {
            for (String label : labels) {
                final Position p = parsePosition(label);
                // On the last page, where the next page cannot be turned to, the end bound is
                // dropped so a label at the very end still matches; labels that do not parse are
                // skipped.
                if (p != null && p.compareTo(start) >= 0 && (p.compareTo(end) < 0 || !widget.canTurnTo(PageIndex.next))) {
                    return label;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isCurrentPageBookmarked() {
        return currentLabel() != null;
    }

    @Override
    public void onClickLabel() {
        if (!loaded) {
            return;
        }
        final String bookId = String.valueOf(bookKey);
        final String existing = currentLabel();
        // Acts as a toggle: a label on the shown page is removed from the list at once, and its
        // row is deleted on DbTasks after the sync manager has been told about it.
        if (existing != null) {
            synchronized (labels) {
                labels.remove(existing);
            }
            DbTasks.run(() -> {
                final BookLabelEntity row = labelDao().getBookLabelByBookIdAndPosition(bookId, existing);
                if (row != null) {
                    BookNoteSyncManager.onBookLabelDeleted(widget, row);
                    labelDao().remove(row);
                }
            });
            Toast.makeText(this, "已删除书签", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new label is the page start, stored as its toString() string, which is the form
        // loadLabels reads back and the delete looks the row up by.
        final FixedPosition position = new FixedPosition(widget.bookTextView.getStartCursor());
        final String content = anchorText();
        synchronized (labels) {
            // Added to the list before the database insert, so the flag shows at once.
            labels.add(position.toString());
        }
        final BookLabelEntity row = new BookLabelEntity();
        row.setBookId(bookId);
        row.setPosition(position.toString());
        row.setContent(content);
        DbTasks.run(() -> labelDao().insert(row));
        BookNoteSyncManager.onBookLabelAdded(widget, position, content);
        Toast.makeText(this, "已添加书签", Toast.LENGTH_SHORT).show();
    }

    // ---- menu callbacks ----

    @Override
    public void onOpenDir() {
        BookCharacterInfoActivity.start(this, widget, articleKey, 0);
    }

    @Override
    public void onOpenNotes() {
        final BookInfo info = bookInfo;
        // Started with REQUEST_BOOK_INFO; on return onActivityResult reloads the labels and may
        // jump to a chosen position.
        ReaderNoteDetailActivity.startActivityForResult(this, widget.book() != null ? widget.book().getTitle() : "", null,
                info != null ? info.getImagePath() : null, bookPath, bookKey, info != null ? info.getRemoteBookKey() : null,
                articleKey, articleNoteId, 0, SPUtils.getInstance().getString("userid", ""), !TextUtils.isEmpty(articleKey),
                articleAlreadyInBookshelf, REQUEST_BOOK_INFO);
    }

    /** The font size on a slider, in finer steps than the menu's font panel. */
    @Override
    public void onOpenSetting() {
        final BaseStyle style = widget.baseStyle();
        final View content = LayoutInflater.from(this).inflate(R.layout.font_popup, null, false);
        final TextView text = content.findViewById(R.id.fontsize_text);
        final SeekBar seek = content.findViewById(R.id.fontsize_seek);
        // The bar runs from 0 to max − min, so progress p means size min + p; for example, with
        // min 10 and max 40 the range is 0..30, and progress 6 is size 16.
        seek.setMax(style.fontSize.maxValue - style.fontSize.minValue);
        seek.setProgress(style.fontSize.getValue() - style.fontSize.minValue);
        text.setText(String.valueOf(style.fontSize.getValue()));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFontSize(style, style.fontSize.minValue + progress);
                text.setText(String.valueOf(style.fontSize.getValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons move the bar by one step; SeekBar keeps the progress within its range, and
        // its listener applies the size.
        content.findViewById(R.id.fontsize_minus).setOnClickListener(v -> seek.setProgress(seek.getProgress() - 1));
        content.findViewById(R.id.fontsize_plus).setOnClickListener(v -> seek.setProgress(seek.getProgress() + 1));
        new AlertDialog.Builder(this).setView(content).show();
    }

    private void setFontSize(BaseStyle style, int size) {
        // Reflows only on a real change, so the bar's repeated callbacks at one value do no layout
        // work.
        if (size != style.fontSize.getValue()) {
            style.fontSize.setValue(size);
            ReaderAdaptiveHelper.reflow(widget);
        }
    }

    @Override
    public void onAddNote() {
        if (!loaded) {
            return;
        }
        NavigationUtil.hide(widget);
        // Asks for a bookmark with up to twice ANCHOR_LENGTH characters of text; null means there
        // is nothing to bookmark, and no editor opens.
        final Bookmark bookmark = widget.createBookmark(ANCHOR_LENGTH * 2, true);
        if (bookmark == null) {
            return;
        }
        ReaderNoteDialogHelper.showEditor(this, bookmark.getText(), null, BookmarkStyleHelper.DEFAULT_STYLE_ID,
                new ReaderNoteDialogHelper.EditorCallback() {
                    @Override
                    public void onStyleSelected(int styleId) {
                        bookmark.setStyleId(styleId);
                    }

                    @Override
                    public void onSave(String noteText) {
                        // The bookmark is saved only when the editor's save is chosen; the chosen
                        // style is set on it beforehand.
                        widget.controller().saveBookmark(bookmark);
                        widget.addBookmarkWithTag(bookmark, noteText);
                    }
                });
    }

    @Override
    public int accentColor() {
        return AppThemeManager.getAccentColor();
    }

    /** The menu hands over a profile name: a paper colour or a wallpaper. */
    @Override
    public void onPickBackground(String profileName) {
        widget.setColorProfileName(profileName);
        // The new profile needs a reflow, then the shared theme step updates bookmarks, the status
        // bar and the open panel.
        ReaderAdaptiveHelper.reflow(widget);
        onMenuThemeChanged();
    }

    @Override
    public List<String[]> bookmarks() {
        final List<String[]> result = new ArrayList<>();
        // Lists bookmarks only when the controller is TextBookControllerImpl; otherwise the result
        // is empty.
        if (!(widget.controller() instanceof TextBookControllerImpl)) {
            return result;
        }
        final List<Bookmark> list = ((TextBookControllerImpl) widget.controller()).getBookmarks();
        // Ordered by ByTimeComparator, with invisible bookmarks skipped; each entry is {Uid,
        // text}, and the Uid is what onOpenBookmark matches.
        list.sort(new Bookmark.ByTimeComparator());
        for (Bookmark bookmark : list) {
            if (bookmark.isVisible) {
                result.add(new String[]{bookmark.Uid, bookmark.getText()});
            }
        }
        return result;
    }

    @Override
    public boolean onOpenBookmark(String bookmarkId) {
        if (!(widget.controller() instanceof TextBookControllerImpl)) {
            return false;
        }
        for (Bookmark bookmark : ((TextBookControllerImpl) widget.controller()).getBookmarks()) {
            if (bookmark.Uid.equals(bookmarkId)) {
                widget.gotoBookmark(bookmark);
                return true;
            }
        }
        return false;
    }

    @Override
    public void changeNightMode() {
        // Switches between the profiles "bai" and "ye_hui"; any profile that isNight accepts
        // counts as night.
        widget.setColorProfileName(isNight(widget.colorProfile().name) ? "bai" : "ye_hui");
        ReaderAdaptiveHelper.reflow(widget);
        onMenuThemeChanged();
    }

    @Override
    public void onMenuThemeChanged() {
        final boolean night = isNight(widget.colorProfile().name);
        // Bookmarks are reloaded only when setNightMode reports a change and a book is open.
        if (BookmarkStyleHelper.setNightMode(night) && widget.book() != null) {
            widget.reloadBookmarks();
        }
        StatueBarUtils.darkModeForM(getWindow(), !night);
        widget.repaint();
        // The open panel shows the papers and chips of the new profile.
        NavigationUtil.rebindCurrentPanel(widget);
    }

    private static boolean isNight(String profile) {
        // Night is any profile starting with "ye_" or containing "dark" in any letter case.
        return profile != null && (profile.startsWith("ye_") || profile.toLowerCase(Locale.ROOT).contains("dark"));
    }

    // ---- read aloud ----

    @Override
    public boolean isTtsActive() {
        return TtsPlaybackService.isActive();
    }

    @Override
    public void onOpenTts() {
        if (!loaded) {
            return;
        }
        // With a session running, the button toggles play and pause instead of building a new
        // session.
        if (TtsPlaybackService.hasSession()) {
            TtsPlaybackService.command(this, TtsPlaybackService.ACTION_TOGGLE);
            onShowTtsMini();
            return;
        }
        final List<String> sentences = new ArrayList<>();
        final List<int[]> positions = new ArrayList<>();
        final List<String[]> chapters = new ArrayList<>();
        final TableOfContents toc = widget.tableOfContents();
        final List<TOCTree> tocItems = new ArrayList<>();
        if (toc != null) {
            for (TOCTree tree : toc.root) {
                // Chapters are the entries below the root (Parent set) whose Reference points at a
                // paragraph index.
                if (tree.Parent != null && tree.Reference != null && tree.Reference >= 0) {
                    tocItems.add(tree);
                }
            }
        }
        final int paragraphs = widget.bookTextView.getModel().size;
        // Sentences are collected from the first paragraph of the shown page to the end of the
        // book.
        final int first = widget.bookTextView.getStartCursor().getParagraphIndex();
        int nextChapter = 0;
        for (int p = first; p < paragraphs; p++) {
            // Each chapter entry is {title, index of its first sentence}. Chapters that start
            // before the first paragraph are all added at the first pass with index 0; for
            // example, with the page at paragraph 10 and references 0, 5 and 12, the first two get
            // 0 and the third gets the count reached at paragraph 12.
            while (nextChapter < tocItems.size() && tocItems.get(nextChapter).Reference <= p) {
                chapters.add(new String[]{tocItems.get(nextChapter).Text, String.valueOf(sentences.size())});
                nextChapter++;
            }
            final TextBuildTraverser traverser = new TextBuildTraverser(widget.bookTextView);
            // Element index MAX_VALUE as the end takes the whole paragraph.
            traverser.traverse(new FixedPosition(p, 0, 0), new FixedPosition(p, Integer.MAX_VALUE, 0));
            final String text = traverser.getText();
            int offset = 0;
            // Cuts after 。！？!?；; (the lookbehind keeps the mark with its sentence) or at a line
            // break, where the break itself is dropped.
            for (String sentence : text.split("(?<=[。！？!?；;])|\\n")) {
                // Searching from the running offset finds where this piece starts, and the trimmed
                // sentence's own offset is added, so the position points at its first non-blank
                // character.
                final int at = text.indexOf(sentence, offset);
                offset = at + sentence.length();
                if (!sentence.trim().isEmpty()) {
                    sentences.add(sentence.trim());
                    positions.add(ttsPosition(p, at + sentence.indexOf(sentence.trim())));
                }
            }
        }
        // No speakable text from here to the end, so no session starts.
        if (sentences.isEmpty()) {
            return;
        }
        TtsPlaybackService.start(this, sentences, positions, ttsResumeIndex(positions), widget.book().getTitle(), bookPath, bookKey, addBook,
                chapters, bookInfo == null ? null : bookInfo.getImagePath(), articleKey, articleNoteId,
                articleAlreadyInBookshelf);
        onShowTtsMini();
    }

    /** Where the character at the offset of a paragraph's text, as TextBuildTraverser writes it, stands. */
    private int[] ttsPosition(int paragraph, int offset) {
        // Counts characters in the order of the paragraph's elements: each Word adds its length,
        // and a run of spaces adds one only after a word, so leading spaces add none. Example:
        // "ab", space, "cd" with offset 3 counts 3 before "cd", so the result is that word's
        // element index with char 0.
        final WordCursor cursor = widget.bookTextView.wordCursor(new FixedPosition(paragraph, 0, 0));
        int chars = 0;
        boolean space = true;
        for (; !cursor.isEndOfParagraph(); cursor.nextWord()) {
            final Element element = cursor.getElement();
            if (element instanceof Word) {
                if (offset < chars + ((Word) element).length()) {
                    return new int[]{paragraph, cursor.getElementIndex(), offset - chars};
                }
                chars += ((Word) element).length();
                space = false;
            } else if ((element == Element.HSpace || element == Element.NBSpace) && !space) {
                chars++;
                space = true;
            }
        }
        // An offset beyond the counted text falls back to the paragraph's start.
        return new int[]{paragraph, 0, 0};
    }

    /** The first sentence of the paragraph where read-aloud last stopped in this book, when the page shows it. */
    private int ttsResumeIndex(List<int[]> positions) {
        final String saved = getSharedPreferences("tts_session", MODE_PRIVATE).getString("last_pos_" + bookPath, null);
        // The text before the first comma of the saved value is a paragraph index; if it lies past
        // the page's last paragraph, reading starts at sentence 0.
        if (saved == null || Integer.parseInt(saved.split(",")[0]) > widget.bookTextView.getEndCursor().getParagraphIndex()) {
            return 0;
        }
        final int paragraph = Integer.parseInt(saved.split(",")[0]);
        // Returns the first sentence in that paragraph or later; if the saved paragraph is before
        // the page, that is sentence 0.
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i)[0] >= paragraph) {
                return i;
            }
        }
        return 0;
    }

    /** Turns to the sentence read aloud when the page does not show it. */
    private void followTts(int[] pos) {
        // A null or short array is ignored, as is any position before the book has loaded.
        if (loaded && pos != null && pos.length >= 3) {
            final FixedPosition position = new FixedPosition(pos[0], pos[1], pos[2]);
            final Position start = widget.bookTextView.getStartCursor();
            final Position end = widget.bookTextView.getEndCursor();
            // Jumps only when the sentence lies outside the page's start-inclusive, end-exclusive
            // range, or when the cursors are missing.
            if (start == null || end == null || position.compareTo(start) < 0 || position.compareTo(end) >= 0) {
                widget.jumpTo(position);
            }
        }
    }

    @Override
    public void onShowTtsMini() {
        if (ttsBar == null) {
            // Made once and added to the content frame, bottom-aligned, above the reader; later
            // calls only show it again.
            ttsBar = LayoutInflater.from(this).inflate(R.layout.tts_popup, null, false);
            ((FrameLayout) findViewById(android.R.id.content)).addView(ttsBar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            ttsBar.findViewById(R.id.tts_play).setOnClickListener(v -> TtsPlaybackService.command(this, TtsPlaybackService.ACTION_TOGGLE));
            ttsBar.findViewById(R.id.tts_left).setOnClickListener(v -> TtsPlaybackService.command(this, TtsPlaybackService.ACTION_PREV_CHAPTER));
            ttsBar.findViewById(R.id.tts_right).setOnClickListener(v -> TtsPlaybackService.command(this, TtsPlaybackService.ACTION_NEXT_CHAPTER));
            ttsBar.findViewById(R.id.menu_tts).setOnClickListener(v -> chooseTtsVoice());
            ttsBar.findViewById(R.id.tts_close).setOnClickListener(v -> {
                TtsPlaybackService.command(this, TtsPlaybackService.ACTION_STOP);
                onHideTtsMini();
            });
        }
        ttsBar.setVisibility(View.VISIBLE);
        // Any pending run is removed before posting, so repeated shows never start a second
        // polling loop.
        widget.removeCallbacks(ttsFollow);
        widget.postDelayed(ttsFollow, 500);
    }

    @Override
    public void onHideTtsMini() {
        if (ttsBar != null) {
            ttsBar.setVisibility(View.GONE);
        }
        widget.removeCallbacks(ttsFollow);
    }

    /** The system voice, the server's online voices and the offline voice (downloaded on first choice). */
    private void chooseTtsVoice() {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).getTtsVoices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<TtsVoicesBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<TtsVoicesBean> bean) {
                        final List<String> online = new ArrayList<>();
                        // Online voices are listed only for code 0 with the list enabled and
                        // present; any failure still opens the dialog, with the system and offline
                        // voices only.
                        if (bean != null && bean.code == 0 && bean.data != null && bean.data.isEnabled() && bean.data.getVoices() != null) {
                            for (TtsVoiceBean voice : bean.data.getVoices()) {
                                online.add(voice.getName());
                            }
                        }
                        showTtsVoices(online);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showTtsVoices(new ArrayList<>());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showTtsVoices(List<String> online) {
        if (isFinishing()) {
            return;
        }
        final List<String> items = new ArrayList<>();
        items.add("系统语音");
        for (String name : online) {
            items.add("在线 · " + name);
        }
        items.add(SherpaTts.SPEAKERS[0] + "（离线）");
        // Item 0 is the system voice, items 1..n map to online.get(which − 1), and the last item
        // is offline speaker 0; with two online voices there are 4 items, and item 3 is offline.
        new AlertDialog.Builder(this).setTitle("选择音色").setItems(items.toArray(new String[0]), (d, which) -> {
            if (which == 0) {
                TtsPlaybackService.setVoice(null);
            } else if (which <= online.size()) {
                TtsPlaybackService.setOnlineVoice(online.get(which - 1));
            } else if (SherpaTts.isInstalled(this)) {
                TtsPlaybackService.setSherpaVoice(0);
            } else {
                downloadSherpaVoice();
            }
        }).show();
    }

    private void downloadSherpaVoice() {
        Toast.makeText(this, "正在下载离线音色…", Toast.LENGTH_SHORT).show();
        SherpaDownloader.get(this).start(0, new SherpaDownloader.Listener() {
            @Override
            public void onProgress(float totalPct, String fileName, float filePct, float speedKBps) {
                // While it downloads, the voice button shows the rounded total percent, and it is
                // reset when the download finishes; on success the returned speaker id becomes the
                // voice.
                if (ttsBar != null) {
                    ((TextView) ttsBar.findViewById(R.id.menu_tts)).setText(Math.round(totalPct) + "%");
                }
            }

            @Override
            public void onFinish(boolean ok, int sid) {
                if (ttsBar != null) {
                    ((TextView) ttsBar.findViewById(R.id.menu_tts)).setText("音色");
                }
                if (ok) {
                    TtsPlaybackService.setSherpaVoice(sid);
                } else {
                    Toast.makeText(BookActivity.this, "离线音色下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ---- leaving, and adding an article to the shelf ----

    @Override
    public void onExitReader() {
        NavigationUtil.hide(widget);
        // The offer is made only for an article opened with addbook that is not on the shelf,
        // either by its extra or by ArticleFileProtection's record.
        if (addBook && !TextUtils.isEmpty(articleKey) && !articleAlreadyInBookshelf
                && !ArticleFileProtection.isInBookshelf(this, articleKey)) {
            new AlertDialog.Builder(this)
                    .setMessage("是否将本文加入书架？")
                    .setNegativeButton("不了", (d, w) -> finish())
                    .setPositiveButton("加入", (d, w) -> addToBookshelf())
                    .show();
        } else {
            finish();
        }
    }

    private void addToBookshelf() {
        // A guest is sent to login with a flag set; REQUEST_LOGIN retries this step on success and
        // leaves the reader otherwise.
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("userid", ""))) {
            SPUtils.getInstance().putString("for_add_bookshelf", "1");
            startActivityForResult(new Intent(this, LoginPasswordActivity.class), REQUEST_LOGIN);
            return;
        }
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .addArticleToBookshelf(articleNoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> bean) {
                        if (bean != null && bean.code == 0) {
                            ArticleFileProtection.markInBookshelf(BookActivity.this, articleKey);
                            Toast.makeText(BookActivity.this, "已加入书架", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BookActivity.this, bean == null ? "加入书架失败" : bean.msg, Toast.LENGTH_SHORT).show();
                        }
                        // The reader closes whatever the server answered.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(BookActivity.this, "加入书架失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                addToBookshelf();
            } else {
                finish();
            }
            return;
        }
        if (requestCode == REQUEST_BOOK_INFO && loaded) {
            // The lists may have deleted page bookmarks.
            DbTasks.run(this::loadLabels);
            // The notes screen can return a position extra, parsed like the launch extra, to jump
            // to.
            final Position position = resultCode == RESULT_OK && data != null ? parsePosition(data.getStringExtra("position")) : null;
            if (position != null) {
                NavigationUtil.hide(widget);
                widget.jumpTo(position);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the end listener and the polling loop before the screen goes away, so neither
        // calls into a destroyed reader.
        TtsPlaybackService.setSessionEndListener(null);
        widget.removeCallbacks(ttsFollow);
        super.onDestroy();
    }

    private static String firstNonEmpty(String a, String b) {
        // A null or empty first value gives the second.
        return TextUtils.isEmpty(a) ? b : a;
    }
}
