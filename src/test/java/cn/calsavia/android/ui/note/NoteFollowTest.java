/*
 * Tests the notes tab's follow page. A signed-in user who follows nobody sees the no-follow panel
 * with recommended users. Following one of them and reopening the tab fills the feed with only
 * that user's notes, loaded over two pages. row, which lays a RecyclerView out and returns the
 * view at a position, is shared with the other note tests.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.openNotesTab;
import static cn.calsavia.android.ui.note.NoteFeedsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.ui.note.model.FollowNoteBean;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** Following nobody shows the recommended users; after following one, the feed lists that user's notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteFollowTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /** The row's view at the adapter position, after laying the list out. */
    public static View row(RecyclerView list, int position) {
        // The list is measured and laid out at a fixed 1080×1920 so that view holders are bound.
        // Only positions that fit in that height have a holder for
        // findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static NoteFollowFragment followTab(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ViewPager pager = shown(fm, NoteMainFragment.class, null).getView().findViewById(R.id.viewpager);
        // The follow page is index 0 of the notes pager; it must be current for shown to find it.
        pager.setCurrentItem(0);
        return shown(fm, NoteFollowFragment.class, null);
    }

    private static List<?> data(NoteFollowFragment tab, int listId) {
        RecyclerView list = tab.getView().findViewById(listId);
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    @Test
    public void followARecommendedUserThenSeeTheirNotes() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User me = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User writer = accounts.addUser("13800000002", "secret2");
        AccountRoutes.User other = accounts.addUser("13800000003", "secret3");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // The writer gets 17 notes, more than one page, and one other user gets a single note that
        // must never reach the feed.
        for (int i = 1; i <= 17; i++) {
            notes.addNote(writer.id, 1, 0, "笔记" + i, "正文");
        }
        notes.addNote(other.id, 1, 0, "别人的笔记", "正文");
        backend.signIn(me);

        NoteFollowFragment tab = followTab(NoteFeedsTest.openNotesTab());
        // The two recommended users are the writer and the other author; the writer comes first,
        // which is why row 0's follow button is clicked.
        backend.await(() -> data(tab, R.id.rv_list_recommend).size() == 2);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.ll_no_follow).getVisibility());
        assertEquals(writer.id, ((RecommendListBean.RecommendItem) data(tab, R.id.rv_list_recommend).get(0)).getId());

        row(tab.getView().findViewById(R.id.rv_list_recommend), 0).findViewById(R.id.tv_follow).performClick();
        backend.await(() -> notes.follows(me.id, writer.id));

        // A fresh MainActivity reloads the follow page, now with the follow recorded on the
        // backend.
        NoteFollowFragment again = followTab(openNotesTab());
        backend.await(() -> data(again, R.id.rv_list).size() == 15);
        RecyclerView feed = again.getView().findViewById(R.id.rv_list);
        feed.scrollToPosition(15);
        // After scrolling to position 15, idling 100 ms runs any delayed callback so the next page
        // request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        backend.await(() -> data(again, R.id.rv_list).size() >= 17);
        List<String> titles = new ArrayList<>();
        for (Object note : data(again, R.id.rv_list)) {
            titles.add(((FollowNoteBean.ListDTO) note).getTitle());
        }
        // 15 + 2 = 17 titles, newest first: 笔记17 at the head and 笔记1 last.
        assertEquals("笔记17", titles.get(0));
        assertEquals(17, titles.size());
        assertEquals("笔记1", titles.get(16));
        assertTrue(!titles.contains("别人的笔记"));
    }
}
