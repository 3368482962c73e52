/*
 * Robolectric tests that drive the reader end to end. Each test writes a book file, inserts its
 * shelf row and opens BookActivity with the shelf's extras. It then waits in pump until the first
 * page is laid out. After that it acts through synthetic touches, menu clicks, result screens and
 * dialogs, and checks cursors, painted pixels, database rows, saved files and what the stub server
 * received. The @Before hook empties the reader's shared settings. Without it, positions and
 * appearance saved by one test would be read by the next.
 */
package cn.calsavia.android;

import static cn.calsavia.text.extras.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;
import cn.calsavia.android.ui.bookinfo.BookPositionFragment;
import cn.calsavia.android.ui.bookinfo.BookmarkFragment;
import cn.calsavia.android.ui.bookinfo.TableOfContentsFragment;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.me.reader.ReaderNoteDetailActivity;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.text.extras.navigation.NavigationUtil;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.entity.HyperlinkEntity;
import org.zenvovel.text.view.Region;
import org.zenvovel.text.view.TextBuildTraverser;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.view.options.ViewOptions;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.options.PageTurningOptions;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.ReadingRoutes;
import stubserver.StubServerRule;

/**
 * The reader opened as the shelf opens it (HomeFragment.startBookActivity's extras) on a text
 * book the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookActivityTest {
    /**
     * Stub backend that tests register users on, sign in through and read recorded requests from,
     * such as reading-progress reports and shelf additions.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * The Robolectric application, used for the files directory, system services and the reader's
     * settings store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The reader's settings store is a process-wide singleton holding the first test's shared
     * preferences, so positions (every test's book has key 1) and settings would leak between tests.
     */
    @Before
    public void clearReaderSettings() throws Exception {
        clearReaderSettings(context);
    }

    /**
     * Reads the private preferences field of the singleton by reflection, so renaming that field
     * fails every test in setup; commit writes synchronously, so the store is empty before the
     * activity starts.
     */
    static void clearReaderSettings(Context context) throws Exception {
        final Field preferences = ConfigInterface.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        ((SharedPreferences) preferences.get(ConfigInterface.instance(context))).edit().clear().commit();
    }

    /** A three-chapter TXT book on the guest shelf, as its database row. */
    static BookInfo shelfBook(Context context) throws Exception {
        // Zero sentences means no fourth chapter.
        return shelfBook(context, 0);
    }

    /** The same book with, when sentences is above 0, a fourth chapter of one paragraph of that many sentences. */
    static BookInfo shelfBook(Context context, int sentences) throws Exception {
        // Three chapters, each a heading line followed by 25 body lines that start with full-width
        // spaces: 78 lines in all, enough for several pages and chapter jumps.
        final StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            text.append("第").append(i).append("章 开始\n");
            for (int j = 0; j < 25; j++) {
                text.append("　　这是第").append(i).append("章的第").append(j).append("段，用来排出足够多的页面，以便翻页和跳转。\n");
            }
        }
        // The fourth chapter's sentences have no line break between them, so they form a single
        // paragraph that can run past one page.
        if (sentences > 0) {
            text.append("第4章 开始\n　　");
            for (int k = 1; k <= sentences; k++) {
                text.append("长段的第").append(k).append("句，它和别的句子一起让这一段比一页还长。");
            }
            text.append("\n");
        }
        // The file name is fixed, so each call overwrites the same book.txt in the files
        // directory.
        final File file = new File(context.getFilesDir(), "book.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        final BookInfo info = new BookInfo();
        info.setTitle("book");
        info.setPath(file.getPath());
        info.setUserId("");
        // The row is read back by path so the caller gets it as stored, including the key the
        // database assigned, which shelfIntent puts into the extras.
        MyApplication.getAppDatabase().bookInfoDao().insert(info);
        return MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(file.getPath());
    }

    /** The extras HomeFragment.startBookActivity puts for a shelf book. */
    static Intent shelfIntent(Context context, BookInfo info) {
        return new Intent(context, BookActivity.class)
                .putExtra("book", info.getPath())
                .putExtra("key", info.getKey())
                .putExtra("addbook", false)
                .putExtra("articleAlreadyInBookshelf", false)
                .putExtra("articleLocalPath", info.getPath());
    }

    /**
     * setup runs the activity through create, start and resume; the wait ends once the book is
     * loaded and pageInText is non-null, the same value whose absence makes the footer paint
     * nothing.
     */
    private static ActivityController<BookActivity> open(Intent intent) {
        final ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
        final TextWidgetExt widget = widget(controller.get());
        pump(widget, () -> widget.book() != null && widget.pageInText() != null);
        return controller;
    }

    private static TextWidgetExt widget(BookActivity activity) {
        return activity.findViewById(R.id.text_widget);
    }

    /** Runs posted work, the page preparation thread and drawing until the condition holds. */
    private static void pump(TextWidgetExt widget, BooleanSupplier condition) {
        // A real-time budget, not the paused looper clock, because the page preparation thread
        // runs on wall time.
        final long wallEnd = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drawing into an offscreen bitmap runs the widget's paint path, which needs a
            // laid-out size; a zero width means layout has not happened yet.
            if (widget.getWidth() > 0) {
                widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.getAsBoolean()) {
                // Lets the preparation thread end the turn before the next gesture.
                sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // Advancing the looper clock by 20 ms lets delayed posts such as animation frames run,
            // and the 10 ms sleep gives the background thread real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
        // Reporting the start cursor and size helps tell a page that never moved from a widget
        // that never got a size.
        throw new AssertionError("condition not reached at " + widget.bookTextView.getStartCursor() + " " + widget.getWidth() + "x" + widget.getHeight());
    }

    /**
     * Rethrows InterruptedException unchecked so the waiting helpers and lambdas need no throws
     * clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both events share the down time t, and the 50 ms gap is well under the long-press timeout,
     * so the pair reads as a tap.
     */
    private static void tap(TextWidgetExt widget, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Five moves at even steps, 40 ms apart, before the up at 400 ms; from 0.2 to 0.8 of a 480 px
     * width the x values are 96, then 153.6, 211.2, 268.8, 326.4 and 384, at mid height.
     */
    private static void swipe(TextWidgetExt widget, float fromX, float toX) {
        final long t = SystemClock.uptimeMillis();
        final float y = widget.getHeight() / 2f;
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            widget.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Collects the text between the page's start and end cursors, which is what the tests compare
     * with the visible page.
     */
    static String pageText(TextWidgetExt widget) {
        final TextBuildTraverser traverser = new TextBuildTraverser(widget.bookTextView);
        traverser.traverse(widget.bookTextView.getStartCursor(), widget.bookTextView.getEndCursor());
        return traverser.getText();
    }

    @Test
    public void readsTurnsPagesAndKeepsThePosition() throws Exception {
        final BookInfo info = shelfBook(context);
        final ActivityController<BookActivity> controller = open(shelfIntent(context, info));
        final TextWidgetExt widget = widget(controller.get());
        // the reader's menu brings its own title bar; the theme gives it no action bar
        assertNull(controller.get().getSupportActionBar());
        // A book with no saved position opens at paragraph 0, element 0, char 0.
        assertEquals(new FixedPosition(0, 0, 0), new FixedPosition(widget.bookTextView.getStartCursor()));
        assertTrue(pageText(widget).startsWith("第1章 开始"));
        // The next page is expected to start exactly where this one ends, so the end cursor is
        // what the turns below wait for.
        final FixedPosition end = new FixedPosition(widget.bookTextView.getEndCursor());

        // A tap near the right edge turns forward; a left-to-right swipe turns back, and
        // right-to-left turns forward again.
        tap(widget, widget.getWidth() * 0.9f, widget.getHeight() / 2f);
        pump(widget, () -> new FixedPosition(widget.bookTextView.getStartCursor()).equals(end));
        assertFalse(pageText(widget).contains("第1章 开始"));
        swipe(widget, widget.getWidth() * 0.2f, widget.getWidth() * 0.8f);
        pump(widget, () -> new FixedPosition(widget.bookTextView.getStartCursor()).equals(new FixedPosition(0, 0, 0)));
        swipe(widget, widget.getWidth() * 0.8f, widget.getWidth() * 0.2f);
        pump(widget, () -> new FixedPosition(widget.bookTextView.getStartCursor()).equals(end));
        final FixedPosition second = new FixedPosition(widget.bookTextView.getStartCursor());

        // Running the full teardown saves the position, which the reopened reader must restore.
        controller.pause().stop().destroy();
        final TextWidgetExt reopened = widget(open(shelfIntent(context, info)).get());
        assertEquals(second, new FixedPosition(reopened.bookTextView.getStartCursor()));
        // articleStartFromBeginning overrides the saved position.
        final TextWidgetExt fromStart = widget(open(shelfIntent(context, info).putExtra("articleStartFromBeginning", true)).get());
        assertEquals(new FixedPosition(0, 0, 0), new FixedPosition(fromStart.bookTextView.getStartCursor()));
        // The position extra is a FixedPosition in its string form; only the paragraph is checked.
        final TextWidgetExt atPosition = widget(open(shelfIntent(context, info).putExtra("position", new FixedPosition(40, 0, 0).toString())).get());
        assertEquals(40, atPosition.bookTextView.getStartCursor().getParagraphIndex());
    }

    private static int startParagraph(TextWidgetExt widget) {
        return widget.bookTextView.getStartCursor().getParagraphIndex();
    }

    /** Opens the menu with a tap in the middle and one of its tabs. */
    private static void openMenuTab(BookActivity activity, int tabId) {
        // The middle tap is only sent when the menu is hidden, so a call while it shows goes
        // straight to the tab.
        final TextWidgetExt widget = widget(activity);
        if (!NavigationUtil.isShowing(widget)) {
            tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the reader asked for with startActivityForResult and returns it. */
    private static <T extends Activity> T startedForResult(BookActivity activity, Class<T> type, ShadowActivity.IntentForResult[] out) {
        // Takes the reader's last startActivityForResult request and keeps it in out[0] for
        // returnResult; the class check fails early if the reader started some other screen.
        out[0] = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), out[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, out[0].intent).setup().get();
    }

    private static void returnResult(BookActivity reader, Activity screen, ShadowActivity.IntentForResult request) {
        // The screen must have finished; receiveResult passes its result code and data to the
        // reader under the original request.
        assertTrue(screen.isFinishing());
        shadowOf(reader).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static RecyclerView listOf(BookCharacterInfoActivity screen, Class<? extends Fragment> tab) {
        // Idling first lets the fragments attach before the fragment manager is searched for the
        // tab of the given type.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.rv);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static void clickRow(RecyclerView list, int row) {
        // The list is measured and laid out at 480 by 800 by hand; a RecyclerView binds no view
        // holders before layout, and the lookup would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void tableOfContentsAndProgressMoveThroughTheBook() throws Exception {
        final BookActivity activity = open(shelfIntent(context, shelfBook(context))).get();
        final TextWidgetExt widget = widget(activity);
        final FixedPosition opened = new FixedPosition(widget.bookTextView.getStartCursor());
        // Chapters are the references of the table of contents' top-level entries, used as
        // paragraph indexes.
        final List<Integer> chapters = chapters(widget);
        assertEquals(3, chapters.size());

        openMenuTab(activity, read_item_category);
        final LinearLayout chips = activity.findViewById(rm_toc_chips);
        assertEquals(3, chips.getChildCount());
        // Each chip is one chapter; the second chip must bring the page to the second chapter's
        // start.
        chips.getChildAt(1).performClick();
        pump(widget, () -> startParagraph(widget) == chapters.get(1));

        openMenuTab(activity, read_item_progress);
        // The chapter buttons are checked without pump, so they move the cursor before
        // performClick returns.
        activity.findViewById(read_tv_next_chapter).performClick();
        assertEquals((int) chapters.get(2), startParagraph(widget));
        activity.findViewById(read_tv_pre_chapter).performClick();
        assertEquals((int) chapters.get(1), startParagraph(widget));
        final SeekBar slider = activity.findViewById(navigation_slider);
        // The listener is called directly with fromUser true, as a drag would; progress 0 must
        // give back the first page.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 0, true);
        assertEquals(opened, new FixedPosition(widget.bookTextView.getStartCursor()));
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, slider.getMax() / 2, true);
        // Progress counts from 0 while page numbers count from 1: progress 5 on the slider means
        // page 6.
        assertEquals(slider.getMax() / 2 + 1, widget.pageInText().pageNo);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, slider.getMax(), true);
        assertEquals(widget.pageInText().total, widget.pageInText().pageNo);
        // the book's last full page: it ends with the book's last line and holds the paragraphs before it
        final String last = pageText(widget).trim();
        assertTrue(last, last.endsWith("这是第3章的第24段，用来排出足够多的页面，以便翻页和跳转。") && last.contains("这是第3章的第22段"));

        openMenuTab(activity, read_item_category);
        // The button opens the contents screen for a result; a click on row 0 finishes it, and its
        // result must move the reader to the first chapter.
        activity.findViewById(rm_btn_all_toc).performClick();
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        final BookCharacterInfoActivity contents = startedForResult(activity, BookCharacterInfoActivity.class, request);
        clickRow(listOf(contents, TableOfContentsFragment.class), 0);
        returnResult(activity, contents, request[0]);
        assertEquals((int) chapters.get(0), startParagraph(widget));
    }

    /** Waits for the database tasks (DbTasks) the screen queued. */
    private static <T> T awaitDb(Supplier<T> query, Predicate<T> done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final T value = query.get();
            if (done.test(value)) {
                return value;
            }
            sleep(20);
        }
        throw new AssertionError("database not updated");
    }

    /**
     * A forward turn is done when the new page starts where the old one ended.
     */
    private static void turnForward(TextWidgetExt widget) {
        final FixedPosition end = new FixedPosition(widget.bookTextView.getEndCursor());
        tap(widget, widget.getWidth() * 0.9f, widget.getHeight() / 2f);
        pump(widget, () -> new FixedPosition(widget.bookTextView.getStartCursor()).equals(end));
    }

    @Test
    public void pageBookmarksAreListedAndJumpBack() throws Exception {
        final BookInfo info = shelfBook(context);
        final BookActivity activity = open(shelfIntent(context, info)).get();
        final TextWidgetExt widget = widget(activity);
        // Label rows are stored under the book's key as a string.
        final String bookId = String.valueOf(info.getKey());
        final Supplier<List<BookLabelEntity>> rows =
                () -> MyApplication.getAppDatabase().bookLabelDao().getBookLabelByBookId(bookId);

        openMenuTab(activity, read_item_category);
        // The first click saves a bookmark for the open page: its position is the page start, and
        // its excerpt begins with the chapter heading without the space.
        activity.findViewById(iv_label_top).performClick();
        final List<BookLabelEntity> saved = awaitDb(rows, list -> list.size() == 1);
        assertEquals(new FixedPosition(0, 0, 0).toString(), saved.get(0).getPosition());
        assertTrue(saved.get(0).getContent().startsWith("第1章开始"));
        assertTrue(activity.isCurrentPageBookmarked());

        // A middle tap hides the menu so the next tap reaches the page.
        tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
        turnForward(widget);
        assertFalse(activity.isCurrentPageBookmarked());
        openMenuTab(activity, read_item_category);
        activity.findViewById(rm_btn_all_toc).performClick();
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        final BookCharacterInfoActivity lists = startedForResult(activity, BookCharacterInfoActivity.class, request);
        ((ViewPager) lists.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        final RecyclerView labels = listOf(lists, BookPositionFragment.class);
        // The list fills from the database later, so the wait is on its row count.
        awaitDb(() -> labels.getAdapter().getItemCount(), n -> n == 1);
        clickRow(labels, 0);
        returnResult(activity, lists, request[0]);
        assertEquals(new FixedPosition(0, 0, 0), new FixedPosition(widget.bookTextView.getStartCursor()));

        openMenuTab(activity, read_item_category);
        // The same button on a bookmarked page removes the bookmark, leaving no rows.
        activity.findViewById(iv_label_top).performClick();
        awaitDb(rows, List::isEmpty);
        assertFalse(activity.isCurrentPageBookmarked());
    }

    /** Long press at (x, y), drag to (toX, toY) and lift: the selection panel shows. */
    private static View select(TextWidgetExt widget, float x, float y, float toX, float toY) {
        // The looper clock is moved past the long-press timeout so the press becomes a selection;
        // the move sets its end, and lifting shows the panel as the latest popup window.
        final long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        final long u = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_MOVE, toX, toY, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, u + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        return panel.getContentView();
    }

    /** The dialog's window is transparent: the panel around the text paints an opaque background that it stands out on. */
    private static void assertPlainPanel(Dialog dialog, int textId) {
        // The pixel sampled lies halfway into the left padding at mid height, so it reads the
        // panel's background and not its text.
        shadowOf(Looper.getMainLooper()).idle();
        final View panel = (View) dialog.findViewById(textId).getParent();
        final Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(bitmap));
        final int background = bitmap.getPixel(panel.getPaddingLeft() / 2, panel.getHeight() / 2);
        final int text = ((TextView) dialog.findViewById(textId)).getCurrentTextColor();
        assertEquals(0xFF, Color.alpha(background));
        // the contrast ratio that readable text needs
        final float light = Math.max(Color.luminance(text), Color.luminance(background));
        final float dark = Math.min(Color.luminance(text), Color.luminance(background));
        // With luminances as fractions, black text on white gives 1.05 / 0.05 = 21; text of 0.2 on
        // 1.0 gives 1.05 / 0.25 = 4.2 and fails.
        assertTrue((light + 0.05f) / (dark + 0.05f) > 4.5f);
    }

    private static List<BookmarkEntity> highlights(BookInfo info) {
        // Highlight rows are stored under the book's key as a string.
        return MyApplication.getAppDatabase().bookmarkDao().getBookmarkByBookId(String.valueOf(info.getKey()));
    }

    @Test
    public void selectionIsCopiedHighlightedAndNoted() throws Exception {
        final BookInfo info = shelfBook(context);
        final BookActivity activity = open(shelfIntent(context, info)).get();
        final TextWidgetExt widget = widget(activity);
        final float w = widget.getWidth();
        final float h = widget.getHeight();

        // Copying puts the selection on the clipboard and ends it, so selectionData is null
        // afterwards.
        select(widget, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.4f).findViewById(R.id.selection_panel_button_copy).performClick();
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.length() > 5);
        // Newlines are removed from both sides so the check does not depend on line breaks.
        assertTrue(pageText(widget).replace("\n", "").contains(copied.replace("\n", "")));
        assertNull(widget.selectionData());

        // each step waits for the database as a person would: the app's writes to a row run on a pool without order
        select(widget, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.4f).findViewById(R.id.selection_panel_button_notebook).performClick();
        // The serialized bookmark is kept so the next wait can tell when the swatch click has
        // changed the row.
        final String stored = awaitDb(() -> highlights(info), list -> list.size() == 1).get(0).getBookmark();
        final Dialog picker = ShadowDialog.getLatestDialog();
        assertPlainPanel(picker, R.id.tv_style_summary);
        picker.findViewById(R.id.swatch_3).performClick();
        awaitDb(() -> highlights(info), list -> !stored.equals(list.get(0).getBookmark()));
        picker.findViewById(R.id.chip_style_1).performClick();
        final int picked = BookmarkStyleHelper.styleIdOf(2, 1);
        // The wait compares the deserialized style id and not the raw string, since both clicks
        // rewrite the stored bookmark.
        awaitDb(() -> highlights(info), list -> list.size() == 1
                && SerializerUtil.deserializeBookmark(list.get(0).getBookmark()).getStyleId() == picked);

        // A second selection lower on the page, so it does not overlap the first; writing a note
        // creates its row before the editor opens.
        select(widget, w * 0.3f, h * 0.6f, w * 0.7f, h * 0.7f).findViewById(R.id.selection_panel_button_write_note).performClick();
        awaitDb(() -> highlights(info), list -> list.size() == 2);
        final Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_note)).setText("我的想法");
        editor.findViewById(R.id.btn_save).performClick();
        // The note's text is stored as the row's tag.
        awaitDb(() -> highlights(info), list -> list.size() == 2 && list.stream().anyMatch(row -> "我的想法".equals(row.getTag())));
        activity.finish();

        final BookActivity reopened = open(shelfIntent(context, info)).get();
        final TextWidgetExt again = widget(reopened);
        // The reopened reader loads both highlights from the database.
        assertEquals(2, reopened.bookmarks().size());
        // Jumping to paragraph 60 puts the page after both notes, so a click on the first note
        // must move back before it.
        widget(reopened).jumpTo(new FixedPosition(60, 0, 0));
        openMenuTab(reopened, read_item_notes);
        final LinearLayout notes = reopened.findViewById(rm_notes_list);
        assertEquals(2, notes.getChildCount());
        notes.getChildAt(0).performClick();
        assertTrue(startParagraph(again) < 60);
        // The all-notes button opens the notes screen for a result.
        reopened.findViewById(rm_btn_all_notes).performClick();
        assertEquals(ReaderNoteDetailActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivityForResult().intent.getComponent().getClassName());

        again.jumpTo(new FixedPosition(60, 0, 0));
        openMenuTab(reopened, read_item_category);
        reopened.findViewById(rm_btn_all_toc).performClick();
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        final BookCharacterInfoActivity lists = startedForResult(reopened, BookCharacterInfoActivity.class, request);
        ((ViewPager) lists.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        final RecyclerView marks = listOf(lists, BookmarkFragment.class);
        awaitDb(() -> marks.getAdapter().getItemCount(), n -> n == 2);
        clickRow(marks, 0);
        returnResult(reopened, lists, request[0]);
        assertTrue(startParagraph(again) < 60);
    }

    /** A tap on a highlight opens its panel (after the note is read from the database). */
    private static Dialog tapHighlight(TextWidgetExt widget, float x, float y) {
        // The panel opens only after the note is read from the database, so the loop polls until a
        // dialog other than the one before appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        tap(widget, x, y);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        final Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel != before && panel.isShowing());
        return panel;
    }

    @Test
    public void tappedHighlightChangesColourNoteOrGoes() throws Exception {
        final BookInfo info = shelfBook(context);
        final TextWidgetExt widget = widget(open(shelfIntent(context, info)).get());
        final float w = widget.getWidth();
        final float h = widget.getHeight();
        select(widget, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.4f).findViewById(R.id.selection_panel_button_notebook).performClick();
        // Dismissing the picker keeps the highlight with its default style.
        ShadowDialog.getLatestDialog().dismiss();
        awaitDb(() -> highlights(info), list -> list.size() == 1);

        // 35% of the height falls inside the highlight, which was selected from 30% to 40%.
        Dialog panel = tapHighlight(widget, w * 0.5f, h * 0.35f);
        assertPlainPanel(panel, R.id.tv_panel_content);
        panel.findViewById(R.id.tv_chip_4).performClick();
        // The expected id keeps the default style's mark style and changes only the first
        // argument.
        final int yellow = BookmarkStyleHelper.styleIdOf(3, BookmarkStyleHelper.markStyleOf(BookmarkStyleHelper.DEFAULT_STYLE_ID));
        awaitDb(() -> highlights(info), list -> SerializerUtil.deserializeBookmark(list.get(0).getBookmark()).getStyleId() == yellow);
        panel.findViewById(R.id.btn_write_note).performClick();
        final Dialog editor = ShadowDialog.getLatestDialog();
        assertPlainPanel(editor, R.id.tv_original);
        ((EditText) editor.findViewById(R.id.et_note)).setText("改过的想法");
        editor.findViewById(R.id.btn_save).performClick();
        awaitDb(() -> highlights(info), list -> "改过的想法".equals(list.get(0).getTag()));

        panel = tapHighlight(widget, w * 0.5f, h * 0.35f);
        // The panel reopened on the same highlight shows the edited note.
        assertEquals("改过的想法", ((TextView) panel.findViewById(R.id.tv_panel_content)).getText().toString());
        panel.findViewById(R.id.btn_delete).performClick();
        awaitDb(() -> highlights(info), List::isEmpty);
        // Deleting must also clear the controller's in-memory list, not only the database row.
        assertTrue(((TextBookControllerImpl) widget.controller()).getBookmarks().isEmpty());
    }

    private static List<Integer> chapters(TextWidgetExt widget) {
        final List<Integer> chapters = new ArrayList<>();
        for (TOCTree tree : widget.tableOfContents().root.subtrees()) {
            chapters.add(tree.Reference);
        }
        return chapters;
    }

    /**
     * True when the paragraph lies between the first and last paragraphs of the page, both ends
     * included.
     */
    private static boolean shows(TextWidgetExt widget, int paragraph) {
        return startParagraph(widget) <= paragraph && paragraph <= widget.bookTextView.getEndCursor().getParagraphIndex();
    }

    @Test
    public void searchFindsAndStepsThroughMatches() throws Exception {
        final BookActivity activity = open(shelfIntent(context, shelfBook(context))).get();
        final TextWidgetExt widget = widget(activity);
        final List<Integer> chapters = chapters(widget);
        openMenuTab(activity, read_item_category);
        activity.findViewById(iv_search_top).performClick();
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("开始");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final View buttons = activity.findViewById(R.id.search_footer_buttons);
        pump(widget, () -> buttons.getVisibility() == View.VISIBLE);
        assertTrue(widget.hasSearchResults());
        assertTrue(shows(widget, chapters.get(0)));

        // Each click on next moves synchronously to the following match, one chapter further on.
        activity.findViewById(R.id.search_footer_next).performClick();
        assertTrue(shows(widget, chapters.get(1)));
        activity.findViewById(R.id.search_footer_next).performClick();
        assertTrue(shows(widget, chapters.get(2)));
        // Stopping drops the results and hides the search buttons.
        activity.findViewById(R.id.search_footer_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(widget.hasSearchResults());
        assertEquals(View.GONE, buttons.getVisibility());
    }

    private static Bitmap painted(TextWidgetExt widget) {
        final Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Clicks a control and waits until the page is painted differently. */
    private static void changesPage(TextWidgetExt widget, View control) {
        // Compares whole bitmaps before and after the click, so any change in layout shows.
        final Bitmap before = painted(widget);
        control.performClick();
        pump(widget, () -> !painted(widget).sameAs(before));
    }

    @Test
    public void fontLineSpacingAndMarginsChangeThePageAndStay() throws Exception {
        final BookInfo info = shelfBook(context);
        final BookActivity activity = open(shelfIntent(context, info)).get();
        final TextWidgetExt widget = widget(activity);
        final int size = widget.baseStyle().fontSize.getValue();
        final int spacing = widget.baseStyle().lineSpace.getValue();
        final int margin = ViewOptions.instance(context).leftMargin.getValue();

        openMenuTab(activity, read_item_font);
        changesPage(widget, activity.findViewById(rm_font_plus));
        changesPage(widget, activity.findViewById(rm_line_plus));
        changesPage(widget, activity.findViewById(rm_margin_plus));
        activity.findViewById(rm_btn_font_more).performClick();
        changesPage(widget, ShadowDialog.getLatestDialog().findViewById(R.id.fontsize_plus));
        final FixedPosition end = new FixedPosition(widget.bookTextView.getEndCursor());
        // Two font increases, one from the menu and one from the dialog, give size + 2.
        assertEquals(size + 2, widget.baseStyle().fontSize.getValue());
        assertTrue(widget.baseStyle().lineSpace.getValue() > spacing);
        assertTrue(ViewOptions.instance(context).leftMargin.getValue() > margin);
        activity.finish();

        final TextWidgetExt reopened = widget(open(shelfIntent(context, info)).get());
        assertEquals(size + 2, reopened.baseStyle().fontSize.getValue());
        // The reopened reader keeps the larger font and lays out the same page, ending at the same
        // cursor.
        assertEquals(end, new FixedPosition(reopened.bookTextView.getEndCursor()));
    }

    /** Pages are cached as RGB_565 bitmaps, so each channel may be off by a few steps. */
    private static void assertColor(int expected, int actual) {
        // RGB_565 keeps 5 bits of red and blue, steps of 8, and 6 bits of green, steps of 4, which
        // sets these tolerances.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 4
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
    }

    /** The colour painted at the page's top left corner, in the margin. */
    private static int paper(TextWidgetExt widget) {
        // Pixel (2, 2) lies in the margin, where only the paper is painted.
        return painted(widget).getPixel(2, 2);
    }

    private static void clickAndRepaint(TextWidgetExt widget, View control) {
        control.performClick();
        // 200 ms of looper time lets posted changes run; pump with a condition that is met at once
        // then draws a round and waits for the thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        pump(widget, () -> true);
    }

    @Test
    public void appearanceChangesWhatIsPaintedAndStays() throws Exception {
        final BookInfo info = shelfBook(context);
        final BookActivity activity = open(shelfIntent(context, info)).get();
        final TextWidgetExt widget = widget(activity);
        openMenuTab(activity, read_item_sun);

        final LinearLayout papers = activity.findViewById(rm_bg_row);
        // The second paper of the day row.
        clickAndRepaint(widget, papers.getChildAt(1));
        assertColor(0xFFF7F1E4, paper(widget));

        clickAndRepaint(widget, activity.findViewById(rm_night_on));
        assertColor(0xFF141414, paper(widget));
        assertTrue(BookmarkStyleHelper.isNightMode());
        // the paper row lists the four night papers at once, and a tap on one stays at night
        assertEquals(4, papers.getChildCount());
        clickAndRepaint(widget, papers.getChildAt(2));
        assertEquals("ye_lan", widget.colorProfile().name);
        assertColor(0xFF101A26, paper(widget));
        clickAndRepaint(widget, activity.findViewById(rm_night_off));
        assertColor(0xFFF7F1E4, paper(widget));
        // Leaving night mode brings back the day paper and the six-paper day row.
        assertEquals(6, papers.getChildCount());
        clickAndRepaint(widget, activity.findViewById(rm_night_on));
        // Night mode comes back with the night paper last chosen, not the first one.
        assertColor(0xFF101A26, paper(widget));

        final int brightness = widget.getScreenBrightness();
        // One step down lowers the screen brightness, which must survive reopening.
        clickAndRepaint(widget, activity.findViewById(rm_bright_minus));
        final int dimmer = widget.getScreenBrightness();
        assertTrue(dimmer < brightness);

        final LinearLayout pageModes = activity.findViewById(rm_page_mode_row);
        // The fourth page mode turns pages with no animation.
        clickAndRepaint(widget, pageModes.getChildAt(3));
        assertEquals(AnimationType.none,
                PageTurningOptions.instance(context).animation.getValue());
        activity.finish();

        final BookActivity reopened = open(shelfIntent(context, info)).get();
        final TextWidgetExt again = widget(reopened);
        assertColor(0xFF101A26, paper(again));
        assertEquals(dimmer, again.getScreenBrightness());
        // Checks that a page still turns with no animation.
        turnForward(again);
    }

    @Test
    public void footnoteLinkOpensAndTheReaderJumpsBack() throws Exception {
        // The link sits in the first paragraph and its target comes after 60 filler paragraphs, so
        // following it has to move the page on.
        final StringBuilder html = new StringBuilder("<html><head><title>Notes</title></head><body><h1>Part One</h1>"
                + "<p>See <a href=\"#n1\">the note</a> here.</p>");
        for (int i = 0; i < 60; i++) {
            html.append("<p>Filler paragraph number ").append(i).append(" that takes some room on the page.</p>");
        }
        html.append("<h1>Part Two</h1><p id=\"n1\">The note text.</p></body></html>");
        final File file = new File(context.getFilesDir(), "notes.html");
        Files.write(file.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
        final BookInfo info = new BookInfo();
        info.setTitle("notes");
        info.setPath(file.getPath());
        MyApplication.getAppDatabase().bookInfoDao().insert(info);
        final BookActivity activity = open(shelfIntent(context, MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(file.getPath()))).get();
        final TextWidgetExt widget = widget(activity);
        final FixedPosition start = new FixedPosition(widget.bookTextView.getStartCursor());

        Point link = null;
        // Scans the widget in a 4 px grid, row by row, for a region whose entity is a hyperlink,
        // and stops at the first one.
        for (int y = 0; y < widget.getHeight() && link == null; y += 4) {
            for (int x = 0; x < widget.getWidth() && link == null; x += 4) {
                final Region region = widget.findRegion(new Point(x, y));
                if (region != null && region.entity instanceof HyperlinkEntity) {
                    link = new Point(x, y);
                }
            }
        }
        assertNotNull(link);
        tap(widget, link.x, link.y);
        pump(widget, () -> pageText(widget).contains("The note text."));

        // Back must return to the page before the jump without closing the reader.
        activity.onBackPressed();
        pump(widget, () -> new FixedPosition(widget.bookTextView.getStartCursor()).equals(start));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openingIsRecordedAndLeavingKeepsOrReportsTheProgress() throws Exception {
        final BookInfo info = shelfBook(context);
        ActivityController<BookActivity> controller = open(shelfIntent(context, info));
        // Opening the book adds a reading-history item under its local key.
        assertTrue(ReaderHistoryManager.getHistoryItems().stream().anyMatch(item -> item.localKey == info.getKey()));
        turnForward(widget(controller.get()));
        final FixedPosition position = new FixedPosition(widget(controller.get()).bookTextView.getStartCursor());
        controller.pause().stop().destroy();
        // The position is written next to the book as paragraph, element and char joined by
        // semicolons.
        final String pos = new String(Files.readAllBytes(new File(info.getPath() + ".guest.pos").toPath()), StandardCharsets.UTF_8);
        assertEquals(position.getParagraphIndex() + ";" + position.getElementIndex() + ";" + position.getCharIndex(), pos);
        // The guest snapshot is JSON in SPUtils under a key starting with guest_read_snapshot_.
        final String snapshot = SPUtils.getInstance().getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("guest_read_snapshot_")).map(e -> e.getValue().toString()).findFirst().get();
        final JSONObject guest = new JSONObject(snapshot);
        assertEquals(position.getParagraphIndex(), guest.getInt("para_idx"));
        assertTrue(guest.getString("anchor_text").length() > 0);

        final AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        // With a signed-in user and a remote book key, leaving the reader reports progress to the
        // backend.
        info.setRemoteBookKey("remote-book");
        MyApplication.getAppDatabase().bookInfoDao().update(info);
        controller = open(shelfIntent(context, info));
        // The reopened reader restores the position saved before signing in.
        assertEquals(position, new FixedPosition(widget(controller.get()).bookTextView.getStartCursor()));
        controller.pause();
        final ReadingRoutes reading = backend.area(ReadingRoutes.class);
        // The report is sent asynchronously after pause, so the wait is for the stub server to
        // record it.
        backend.await(() -> !reading.reads.isEmpty());
        final JsonObject read = reading.reads.values().iterator().next();
        assertEquals("remote-book", read.get("book_key").getAsString());
        assertEquals(position.getParagraphIndex(), read.get("para_idx").getAsInt());
        assertFalse(read.get("anchor_text").getAsString().isEmpty());
    }

    @Test
    public void articleIsAddedToTheShelfAfterSigningIn() throws Exception {
        final AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        final NotesRoutes.Note article = backend.area(NotesRoutes.class).addNote(user.id, 2, 0, "文献", "内容");
        final File file = new File(context.getFilesDir(), "article.txt");
        Files.write(file.toPath(), "第一章 文献\n　　一段文献的内容。\n".getBytes(StandardCharsets.UTF_8));
        // An article not yet on the shelf: key 0, addbook true and article extras naming the note
        // on the stub server.
        final Intent intent = new Intent(context, BookActivity.class)
                .putExtra("book", file.getPath())
                .putExtra("key", 0)
                .putExtra("addbook", true)
                .putExtra("articleKey", "article_" + article.id)
                .putExtra("articleNoteId", article.id)
                .putExtra("articleAlreadyInBookshelf", false)
                .putExtra("articleLocalPath", file.getPath());
        final BookActivity activity = open(intent).get();
        assertNotNull(ReaderHistoryManager.findArticleItem("article_" + article.id));

        // Back brings up a prompt to add the article to the shelf; the positive button sets the
        // flag below and starts login for a result.
        activity.onBackPressed();
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SPUtils.getInstance().getString("for_add_bookshelf"));
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        final LoginPasswordActivity login = startedForResult(activity, LoginPasswordActivity.class, request);
        // Switches the login screen to its password tab.
        login.findViewById(R.id.tv_tab_pwd).performClick();
        ((EditText) login.findViewById(R.id.et_pwd_phone)).setText("13800138000");
        ((EditText) login.findViewById(R.id.editText2)).setText("secret1");
        ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes on its own once the stub server answers; the reader stays open until the
        // result arrives.
        backend.await(login::isFinishing);
        assertFalse(activity.isFinishing());
        returnResult(activity, login, request[0]);
        // After the result, the reader adds the article to the shelf and finishes.
        backend.await(activity::isFinishing);
        // The stub shelf records the entry as user id, a slash and article id.
        assertTrue(backend.area(NotesRoutes.class).shelf.contains(user.id + "/" + article.id));
        assertTrue(ArticleFileProtection.isInBookshelf(context, "article_" + article.id));
    }

    /** LoginCodeActivity's default path starts the reader with no book at all. */
    @Test
    public void withoutABookTheReaderCloses() {
        // With no book extra, the reader finishes during setup.
        final BookActivity activity = Robolectric.buildActivity(BookActivity.class, new Intent(context, BookActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
