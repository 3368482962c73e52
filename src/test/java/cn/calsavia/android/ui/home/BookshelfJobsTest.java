/*
 * Drives the main screen's bookshelf tab under Robolectric as the guest user, checking both the
 * rows on screen and the guest rows stored in the app's Room database. Most tests start from
 * startWithTwoBooks. That helper launches MainActivity, waits for either the empty box or a first
 * row, answers the document picker with two generated EPUB files, and waits until both titles are
 * listed. The shelf is always read through the fragment now on top of the nav host, and until
 * advances the main looper between checks so that layouts can settle. Setup marks the first run as
 * done, so no built-in books are added.
 */
package cn.calsavia.android.ui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.databinding.ItemBookListModeBinding;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.SPUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServerRule;

/** The guest's bookshelf jobs, from the main screen's bookshelf tab. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {

    /**
     * Stub backend whose await method takes every condition these tests wait on.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Cache directory where the tests create the EPUB files they later hand to the picker; it is
     * set anew before each test.
     */
    private File picked;

    @Before
    public void noSeeding() {
        // Setting the first-run flag to false before any activity starts keeps MainActivity from
        // seeding its built-in books, so counts such as two guest rows after one import hold.
        SPUtils.getInstance().putBoolean("isFirst", false);
        picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
    }

    /** Waits for the condition, letting frames (layout passes) run in between. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        backend.await(() -> {
            // Each check first runs 20 ms of queued main-looper work, because in Robolectric's
            // paused looper nothing posted, including list updates and layout passes, runs until
            // the test idles it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private static List<String> shown(FragmentActivity activity) {
        // Reads titles from the list inside the shown bookshelf fragment, not from the first list
        // found in the activity, which can belong to an earlier view of the tab.
        return ShelfBooks.titles(shelf(activity).findViewById(R.id.bookshelf_rv));
    }

    /** The view of the bookshelf tab now shown (the tab may have been opened more than once). */
    private static View shelf(FragmentActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        // The primary navigation fragment is the destination on top of the nav host, and
        // requireView throws if that fragment has no view yet.
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    private static List<BookInfo> guestBooks() {
        // All rows stored under the guest scope, read straight from Room and returned as a list.
        return MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope("guest");
    }

    private MainActivity start() throws Exception {
        // setup() runs create, start, resume and makes the activity visible, so the first layout
        // happens here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading counts as done once the shelf shows either its empty box or at least one row;
        // which one appears depends on what the test stored beforehand.
        backend.await(() -> activity.findViewById(R.id.shelf_empty_box).getVisibility() == View.VISIBLE
                || ((RecyclerView) activity.findViewById(R.id.bookshelf_rv)).getChildCount() > 0);
        return activity;
    }

    private void pick(Activity activity, File... files) {
        // Requires that the last click really launched the picker, and that the picker used
        // ACTION_OPEN_DOCUMENT.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The first file seeds the clip, so at least one file must be passed; each further file is
        // added as its own item, the shape a multi-select picker returns.
        ClipData clip = ClipData.newRawUri("books", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers RESULT_OK back for the same request, so the activity's result callback runs
        // with the clip.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Imports two books as the guest through the empty shelf's import button. */
    private MainActivity startWithTwoBooks() throws Exception {
        MainActivity activity = start();
        // With seeding off the shelf starts empty, so the empty state's import button is the way
        // in.
        activity.findViewById(R.id.btn_shelf_import).performClick();
        pick(activity, ShelfBooks.epub(picked, "spring.epub", "春日读书札记"),
                ShelfBooks.epub(picked, "river.epub", "星河夜话"));
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // The import finishes after this call returns, so the test waits on the list's own titles.
        until(() -> ShelfBooks.titles(list).size() == 2);
        return activity;
    }

    @Test
    public void importCopiesThePickedBooksSkipsADuplicateAndListsThem() throws Exception {
        MainActivity activity = startWithTwoBooks();
        List<BookInfo> books = guestBooks();
        assertEquals(2, books.size());
        // Imported books are copied into calsavia/book under the app's files directory, not kept
        // at the picked location.
        File bookDir = new File(activity.getFilesDir(), "calsavia/book");
        for (BookInfo book : books) {
            assertEquals(bookDir, new File(book.getPath()).getParentFile());
            assertTrue(new File(book.getPath()).isFile());
        }

        // The second import goes through the add-book popup, which must close itself once its
        // import row is tapped.
        activity.findViewById(R.id.addBook).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_import_row).performClick();
        assertFalse(popup.isShowing());
        // spring.epub was already imported, so only moon.epub may add a row: the result is three
        // titles and three guest rows, not four.
        pick(activity, new File(picked, "spring.epub"), ShelfBooks.epub(picked, "moon.epub", "月下小记"));
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(list).size() == 3);
        assertEquals(3, guestBooks().size());
        assertTrue(ShelfBooks.titles(list).contains("月下小记"));
    }

    @Test
    public void pullingTheShelfDownShowsABookStoredMeanwhile() throws Exception {
        MainActivity activity = startWithTwoBooks();
        // This row is written straight to the database, past the UI, so only a reload can bring it
        // onto the list.
        BookInfo row = new BookInfo();
        row.setTitle("月下小记");
        row.setPath(ShelfBooks.epub(picked, "moon.epub", "月下小记").getAbsolutePath());
        row.setUserId("guest");
        MyApplication.getAppDatabase().bookInfoDao().insert(row);

        // a finger drags the list down from its top row, through the window
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // Window coordinates of a point 10 px below the list's top edge, at its horizontal centre.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 10;
        View window = activity.getWindow().getDecorView();
        // Ten moves 20 ms apart, each 25 px lower, drag the finger 250 px down over 200 ms, and it
        // lifts at 220 ms; dispatching to the decor view lets every view above the list take part
        // in the gesture, as a real touch would.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 25, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + 250, 0));
        // The pull reloads from the database, so the list grows to three.
        until(() -> ShelfBooks.titles(list).size() == 3);
        assertTrue(ShelfBooks.titles(list).contains("月下小记"));
    }

    @Test
    public void theSearchBoxAndTheLocalChipNarrowTheShelf() throws Exception {
        MainActivity activity = startWithTwoBooks();
        View shelf = shelf(activity);
        RecyclerView list = shelf.findViewById(R.id.bookshelf_rv);
        SearchView search = shelf.findViewById(R.id.search_view);
        TextView count = shelf.findViewById(R.id.tv_shelf_count);
        // setQuery with submit false only changes the text, yet the shelf narrows anyway; the
        // count label shows 共 1 本 for the single match.
        search.setQuery("星河", false);
        until(() -> count.getText().toString().equals("共 1 本"));
        until(() -> ShelfBooks.titles(list).contains("星河夜话"));

        // A query that matches no title shows the empty box with a no-results title instead of an
        // empty list.
        search.setQuery("不存在", false);
        until(() -> shelf.findViewById(R.id.shelf_empty_box).getVisibility() == View.VISIBLE);
        assertEquals("没有相关作品", ((TextView) shelf.findViewById(R.id.shelf_empty_title)).getText().toString());

        // Clearing the query brings back both imported books, and both still count under the local
        // filter, while the online chip stays hidden.
        search.setQuery("", false);
        shelf.findViewById(R.id.filter_local).performClick();
        until(() -> count.getText().toString().equals("共 2 本"));
        assertEquals(View.GONE, shelf.findViewById(R.id.filter_online).getVisibility());
    }

    /** Whether the shelf shows grid cards whose covers are wide:tall, to a pixel. */
    private static boolean gridCovers(RecyclerView list, int wide, int tall) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewDataBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            // List-mode rows use another binding class, so they fail this check.
            View cover = row instanceof ItemBookListBinding ? ((ItemBookListBinding) row).bookCoverContainer : null;
            if (cover == null || cover.getWidth() == 0 || Math.abs(cover.getHeight() - cover.getWidth() * tall / (float) wide) > 1) {
                return false;
            }
        }
        return list.getChildCount() > 0;
    }

    @Test
    public void theStyleSwitchStoresListModeAndCoverRatioAndTellsTheNotesTabs() throws Exception {
        MainActivity activity = startWithTwoBooks();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // Before any choice is made, the grid shows 3:4 covers.
        until(() -> gridCovers(list, 3, 4));
        activity.findViewById(R.id.iv_style_switch).performClick();
        // Idling runs any posted change to the panel before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.style_panel).getVisibility());
        activity.findViewById(R.id.option_ratio_1_1).performClick();
        until(() -> gridCovers(list, 1, 1));
        // There are two separate list-mode options, one for this shelf and one for home, and each
        // is stored on its own.
        activity.findViewById(R.id.option_list).performClick();
        activity.findViewById(R.id.home_option_list).performClick();
        // Waits until the last laid-out row is bound as a list-mode row.
        backend.await(() -> list.getChildCount() > 0
                && DataBindingUtil.getBinding(list.getChildAt(list.getChildCount() - 1)) instanceof ItemBookListModeBinding);

        // All three choices are read back from the preferences, so they outlast this screen.
        assertTrue(BookshelfDisplayPrefs.isBookshelfListMode());
        assertEquals(1, BookshelfDisplayPrefs.getCoverRatio());
        assertTrue(BookshelfDisplayPrefs.isHomeListMode());
        boolean told = false;
        // Scans every broadcast sent so far, since the home-mode change could have been announced
        // at any point among the clicks.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            told |= "cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED".equals(sent.getAction());
        }
        assertTrue(told);
        activity.findViewById(R.id.sheet_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.style_panel).getVisibility());

        // A tablet's grid card (its own layout) takes the chosen ratio too.
        RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp");
        MainActivity tablet = Robolectric.buildActivity(MainActivity.class).setup().get();
        tablet.findViewById(R.id.iv_style_switch).performClick();
        tablet.findViewById(R.id.option_grid).performClick();
        RecyclerView tabletList = tablet.findViewById(R.id.bookshelf_rv);
        until(() -> gridCovers(tabletList, 1, 1));
        // the tablet card is the one with 10dp of padding
        assertEquals(10 * tablet.getResources().getDisplayMetrics().density, tabletList.getChildAt(0).getPaddingTop(), 0.5);
    }

    @Test
    public void tappingABookOpensTheReaderWithItsPathAndKey() throws Exception {
        MainActivity activity = startWithTwoBooks();
        ShelfBooks.row(activity.findViewById(R.id.bookshelf_rv), "星河夜话").performClick();
        Intent[] open = new Intent[1];
        // Keeps taking the next started intent until one with a component appears, because the
        // start may come after posted work; the array carries that intent out of the lambda.
        until(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null && open[0].getComponent() != null);
        assertEquals(BookActivity.class.getName(), open[0].getComponent().getClassName());
        BookInfo book = null;
        // The stored row is found by title so that its path and key can be compared with the
        // reader's extras.
        for (BookInfo row : guestBooks()) {
            if (row.getTitle().equals("星河夜话")) {
                book = row;
            }
        }
        assertEquals(book.getPath(), open[0].getStringExtra("book"));
        assertEquals(book.getKey(), open[0].getIntExtra("key", -1));
        // The default here is true, so this fails unless the intent sets addbook to false.
        assertFalse(open[0].getBooleanExtra("addbook", true));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheGuestRow() throws Exception {
        MainActivity activity = startWithTwoBooks();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // A long press enters selection mode, and idling lets the selection bar appear.
        ShelfBooks.row(list, "星河夜话").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_bar).getVisibility());
        activity.findViewById(R.id.selection_delete).performClick();
        // The stored row and the listed row are awaited separately, since they may update at
        // different times.
        until(() -> guestBooks().size() == 1);
        until(() -> ShelfBooks.titles(list).size() == 1);
        assertEquals("春日读书札记", ShelfBooks.titles(list).get(0));
        assertEquals(1, guestBooks().size());
        // The selection bar hides again once the delete is done.
        assertEquals(View.GONE, activity.findViewById(R.id.selection_bar).getVisibility());
    }

    @Test
    public void aBookSharedFromAnotherAppIsPutOnTheShelf() throws Exception {
        File shared = ShelfBooks.epub(picked, "shared.epub", "分享来的书");
        // A cold start: the process has set no night mode yet.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared)));
        // Taking the instance before setup keeps the very first activity, so assertSame below
        // catches any recreation during setup.
        MainActivity activity = controller.get();
        controller.setup();
        // Created once: its first onResume finds the night mode that onCreate recorded and does not recreate it.
        assertSame(activity, controller.get());
        // A file opened with ACTION_VIEW is imported and listed, with exactly one toast confirming
        // it.
        until(() -> shown(activity).contains("分享来的书"));
        until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已添加到书架", ShadowToast.getTextOfLatestToast());

        File sent = ShelfBooks.epub(picked, "sent.epub", "发送来的书");
        // newIntent delivers ACTION_SEND to the running activity through onNewIntent instead of a
        // fresh launch.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)));
        // A book put on the shelf opens the bookshelf tab again, with a new list.
        until(() -> shown(activity).size() == 2);
        assertTrue(shown(activity).contains("发送来的书"));
        assertEquals(2, guestBooks().size());
        // The shared file is copied under calsavia/book and keeps its file name.
        assertTrue(new File(activity.getFilesDir(), "calsavia/book/sent.epub").isFile());
    }

    @Test
    public void anEncryptedArticleIsDecryptedBeforeTheReaderOpensIt() throws Exception {
        File raw = ShelfBooks.epub(picked, "article.epub", "加密短文");
        byte[] plain = Files.readAllBytes(raw.toPath());
        // The stored row points at the encrypted copy of the EPUB, so opening it must produce
        // readable bytes.
        File encrypted = ArticleFileProtection.encryptToStableFile(RuntimeEnvironment.getApplication(), raw, "article-7", ".epub");
        BookInfo row = new BookInfo();
        row.setTitle("加密短文");
        row.setPath(encrypted.getAbsolutePath());
        row.setUserId("guest");
        row.setId("1");
        MyApplication.getAppDatabase().bookInfoDao().insert(row);

        MainActivity activity = start();
        until(() -> shown(activity).contains("加密短文"));
        ShelfBooks.row(activity.findViewById(R.id.bookshelf_rv), "加密短文").performClick();
        Intent[] open = new Intent[1];
        until(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null && open[0].getComponent() != null);
        assertEquals(BookActivity.class.getName(), open[0].getComponent().getClassName());
        // The reader gets the encrypted path as articleLocalPath, and a different file as book
        // whose bytes equal the original EPUB.
        assertEquals(encrypted.getAbsolutePath(), open[0].getStringExtra("articleLocalPath"));
        File readable = new File(open[0].getStringExtra("book"));
        assertFalse(readable.equals(encrypted));
        assertArrayEquals(plain, Files.readAllBytes(readable.toPath()));
    }
}
