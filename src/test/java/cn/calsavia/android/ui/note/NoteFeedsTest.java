/*
 * Tests the notes tab's feeds against seeded note types and notes. The browse test covers the
 * literature feed, the "-1" interpretation feed with paging, a category page with its sub-tab and
 * third-level sheet, and a page rebuilt after its view was dropped. The other test holds back the
 * server's answers with latches so that a next page answers after a pull to refresh has already
 * started. withText, shown, titles and openNotesTab are shared helpers that the other note tests
 * import.
 */
package cn.calsavia.android.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.model.Note;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

/** The notes tab lists the server's notes by category, sub-tab and third-level pick, page by page, and drops a page that a refresh has made stale. */
@RunWith(RobolectricTestRunner.class)
public class NoteFeedsTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Depth-first, returns the first VISIBLE TextView whose text equals text exactly, or null;
     * only that view's own visibility is checked, not its parents'.
     */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fragment of the type whose view is shown, searched through the fragment tree. */
    static <T extends Fragment> T shown(FragmentManager manager, Class<T> type, String arg) {
        // A fragment counts only with a view, resumed and carrying the user-visible hint; a null
        // arg accepts any, otherwise its "noteTypeId" argument must equal arg.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.isResumed() && f.getUserVisibleHint()
                    && (arg == null || arg.equals(f.getArguments().getString("noteTypeId")))) {
                return type.cast(f);
            }
            // Child managers are searched only for added fragments, since getChildFragmentManager
            // throws on a fragment that is not attached.
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type, arg) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static List<String> titles(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to Note, so this works only on lists whose adapter holds Note
        // items.
        for (Object item : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            titles.add(((Note) item).getTitle());
        }
        return titles;
    }

    static MainActivity openNotesTab() {
        // The EXTRA_GOTO_TAB extra with "notes" makes MainActivity open on the notes tab.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "notes")).setup().get();
    }

    @Test
    public void browseInterpretationAndLiteratureFeeds() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // Type 1 tree: 历史 > 古代 > 唐朝 and 宋朝; type 2 has 小说. That gives 12 唐朝 notes, one each under
        // 文学 and 宋朝 (14 type-1 notes), and one type-2 note.
        NotesRoutes.Type history = notes.addType(1, "历史", 0);
        NotesRoutes.Type ancient = notes.addType(1, "古代", history.id);
        NotesRoutes.Type tang = notes.addType(1, "唐朝", ancient.id);
        NotesRoutes.Type song = notes.addType(1, "宋朝", ancient.id);
        NotesRoutes.Type novel = notes.addType(2, "小说", 0);
        for (int i = 1; i <= 12; i++) {
            notes.addNote(author.id, 1, tang.id, "唐诗" + i, "正文");
        }
        notes.addNote(author.id, 1, notes.addType(1, "文学", 0).id, "文学笔记", "正文");
        notes.addNote(author.id, 1, song.id, "宋词", "正文");
        notes.addNote(author.id, 2, novel.id, "书摘一", "正文");

        MainActivity activity = openNotesTab();
        FragmentManager fm = activity.getSupportFragmentManager();
        // the literature feed (书摘) opens first
        backend.await(() -> shown(fm, LNoteFragment.class, "-1") != null
                && titles(shown(fm, LNoteFragment.class, "-1")).contains("书摘一"));

        ViewPager pager = shown(fm, NoteMainFragment.class, null).getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        backend.await(() -> shown(fm, NoteFragment.class, "-1") != null
                && titles(shown(fm, NoteFragment.class, "-1")).size() == 10);
        NoteFragment all = shown(fm, NoteFragment.class, "-1");
        assertEquals("宋词", titles(all).get(0));
        RecyclerView list = all.getView().findViewById(R.id.recyclerView);
        // Scrolling to the last row asks for the next page: 10 plus the remaining 4 gives 14.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        backend.await(() -> titles(all).size() == 14);

        // the 历史 category, its 古代 sub-tab and the 唐朝 pick in the third-level sheet
        ViewPager categories = shown(fm, NoteFindFragment.class, null).getView().findViewById(R.id.viewpager);
        // Index 1 shows the 历史 page, keyed by history.id; it has 12 唐诗 plus 宋词 = 13 notes, so its
        // first page is 10.
        categories.setCurrentItem(1);
        backend.await(() -> shown(fm, NoteFragment.class, String.valueOf(history.id)) != null);
        NoteFragment page = shown(fm, NoteFragment.class, String.valueOf(history.id));
        backend.await(() -> titles(page).size() == 10);
        withText(page.getView(), "古代").performClick();
        withText(page.getView(), "细分").performClick();
        // Idling the main looper lets the third-level sheet dialog show before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(sheet, "唐朝"));
        // Picking 宋朝 narrows the page to its one note and relabels the button "细分 · 宋朝".
        withText(sheet, "宋朝").performClick();
        backend.await(() -> titles(page).size() == 1);
        assertEquals("宋词", titles(page).get(0));
        assertNotNull(withText(page.getView(), "细分 · 宋朝"));

        // the fixed 全部 sub-tab lists the whole category again
        withText(page.getView(), "全部").performClick();
        backend.await(() -> titles(page).size() == 10);
        assertEquals("宋词", titles(page).get(0));
        // Back on 全部 the first 10 of the 13 come newest first: 宋词, then 唐诗12.
        assertEquals("唐诗12", titles(page).get(1));

        // 全部, left two tabs away and shown again, is built anew and lists its first page again
        categories.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Two tabs away the page's view is destroyed while the fragment object stays, so coming
        // back reloads only the first 10 rather than the 14 loaded before.
        assertNull(all.getView());
        categories.setCurrentItem(0);
        backend.await(() -> all.getView() != null && titles(all).size() == 10);
        assertEquals("宋词", titles(all).get(0));
    }

    /** How many list answers the notes pages have taken in, as their log tells. */
    private static long listAnswers() {
        // Counts log lines under tag "TAG" that start with "showNoteListInfo", one per list answer
        // the pages take in.
        return ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.startsWith("showNoteListInfo")).count();
    }

    @Test
    public void aNextPageThatAnswersAfterAPullToRefreshIsDropped() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Type history = notes.addType(1, "历史", 0);
        // 25 notes give more than one page of 10, so scrolling will ask for page 2.
        for (int i = 1; i <= 25; i++) {
            notes.addNote(author.id, 1, history.id, "笔记" + i, "正文");
        }
        FragmentManager fm = openNotesTab().getSupportFragmentManager();
        backend.await(() -> shown(fm, NoteMainFragment.class, null) != null);
        ((ViewPager) shown(fm, NoteMainFragment.class, null).getView().findViewById(R.id.viewpager)).setCurrentItem(2);
        backend.await(() -> shown(fm, NoteFragment.class, "-1") != null && titles(shown(fm, NoteFragment.class, "-1")).size() == 10);
        NoteFragment all = shown(fm, NoteFragment.class, "-1");
        // The first page's titles are saved; the list must end up equal to them again.
        List<String> firstPage = titles(all);

        // the next page answers only after the pull to refresh has asked for the first page again,
        // and the first page only after the next page's answer has reached the list
        StubServer.Handler list = backend.server().find("GET", "/api/note/list");
        CountDownLatch asked = new CountDownLatch(1), refreshed = new CountDownLatch(1), nextPageShown = new CountDownLatch(1);
        backend.server().get("/api/note/list", r -> {
            if (r.intParam("page", 1) == 2) {
                asked.countDown();
                refreshed.await();
            } else if (r.intParam("noteType", 0) == 1) {
                nextPageShown.await();
            }
            return list.handle(r);
        });
        RecyclerView view = all.getView().findViewById(R.id.recyclerView);
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        backend.await(() -> asked.getCount() == 0);
        // The answer count is taken before the refresh, so the later await can see page 2's answer
        // arrive.
        long answers = listAnswers();
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling its
        // onRefresh directly does what a pull gesture would, without faking touches.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(all.getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
        refreshed.countDown();
        // Releasing refreshed lets page 2 answer; once the count grows, releasing nextPageShown
        // lets the refresh's first page answer, and the list must then be just those 10 titles
        // with page 2's items dropped.
        backend.await(() -> listAnswers() > answers);
        nextPageShown.countDown();
        backend.await(() -> titles(all).equals(firstPage));
    }
}
