/*
 * Exercises the search screen opened from the notes tab, against seeded notes of several kinds and
 * one recommended word. A tap on the recommendation runs a search, and found counts the hits on
 * each result tab. Clearing the box then shows the kept history, and a typed second search shows
 * that body text matches too and that the newest word leads the history. The last part seeds more
 * hits than one page holds and checks that the first tab still shows its first page after the
 * pager has dropped and rebuilt its view.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.shown;
import static cn.calsavia.android.ui.note.NoteFeedsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.search.NetworkSearchActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** The notes tab's search: recommendations, the four result tabs by note type, and the kept history. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSearchTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private static int found(Activity search, int tab) {
        ViewPager pager = search.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        // A tab whose view the pager has not built yet gives -1, which no expected count equals,
        // so the awaits keep polling instead of failing on a null view.
        if (fragment.getView() == null) {
            return -1;
        }
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    @Test
    public void searchFromRecommendationThenFromHistory() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        notes.addNote(author.id, 1, 0, "唐诗讲解", "正文");
        notes.addNote(author.id, 2, 0, "唐诗选段", "正文");
        notes.addNote(author.id, 3, 0, "名览", "盛唐");
        notes.addNote(author.id, 1, 0, "宋词", "正文");
        // Twelve more notes, 随笔1 to 随笔12, give the last search more hits than its first page
        // shows.
        for (int i = 1; i <= 12; i++) {
            notes.addNote(author.id, 1, 0, "随笔" + i, "正文");
        }
        notes.searchWords.add("唐诗");

        MainActivity main = NoteFeedsTest.openNotesTab();
        shown(main.getSupportFragmentManager(), NoteMainFragment.class, null).getView()
                .findViewById(R.id.iv_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkSearchActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(NetworkSearchActivity.class, intent).setup().get();
        // No search has been made yet, so there is no history to show.
        assertEquals(View.GONE, search.findViewById(R.id.history_section).getVisibility());
        RecyclerView recommend = search.findViewById(R.id.rv_recommend);
        // The single recommendation row comes from the one seeded search word.
        backend.await(() -> recommend.getAdapter() != null && recommend.getAdapter().getItemCount() == 1);

        NoteFollowTest.row(recommend, 0).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.tabLayout2).getVisibility());
        // For 唐诗, only the two titles containing it match: tab 0 shows both, tabs 1 and 2 show one
        // each, and tab 3 shows none.
        backend.await(() -> found(search, 0) == 2);
        backend.await(() -> found(search, 1) == 1);
        backend.await(() -> found(search, 2) == 1);
        backend.await(() -> found(search, 3) == 0);

        // the word is kept in the history, shown again once the box is cleared
        search.findViewById(R.id.et_clear).performClick();
        View history = search.findViewById(R.id.history_section);
        assertEquals(View.VISIBLE, history.getVisibility());
        EditText box = search.findViewById(R.id.et_search);
        box.setText("唐");
        search.findViewById(R.id.tv_search).performClick();
        // 唐 also matches 名览 through its body text 盛唐, so tab 0 now shows three.
        backend.await(() -> found(search, 0) == 3);
        search.findViewById(R.id.et_clear).performClick();
        RecyclerView tags = search.findViewById(R.id.rv_history);
        // There are two tags, one for each word searched, and the latest, 唐, comes first.
        assertEquals(2, tags.getAdapter().getItemCount());
        assertNotNull(withText(NoteFollowTest.row(tags, 0), "唐"));

        // 12 hits, 10 a page: 全部 shows the first page, and again once another tab has rebuilt its view
        box.setText("随笔");
        search.findViewById(R.id.tv_search).performClick();
        ViewPager pager = search.findViewById(R.id.viewpager);
        // The fragment reference is kept so the same object's view can be watched as the pager
        // drops and rebuilds it.
        Fragment all = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        backend.await(() -> all.getView() != null && NoteFeedsTest.titles(all).size() == 10);
        TabLayout tabs = search.findViewById(R.id.tabLayout2);
        // tab by tab to 讲书: the pager lets go of 全部's view
        tabs.getTabAt(1).view.performClick();
        tabs.getTabAt(2).view.performClick();
        assertNull(all.getView());
        tabs.getTabAt(0).view.performClick();
        backend.await(() -> all.getView() != null && NoteFeedsTest.titles(all).size() == 10);
        // After the rebuild the list starts with 随笔12, the last note added, so the first page is
        // shown again from its top.
        assertEquals("随笔12", NoteFeedsTest.titles(all).get(0));
    }
}
