/*
 * Checks a user's page reached by tapping an avatar in the notes feed, once as another user and
 * once as the signed-in author. openAuthorPage moves the notes tab's pager to its third page and
 * waits for that feed to list something. It then taps the first row's avatar and builds the page
 * from the intent that tap launched. listed counts what one of the page's tabs shows. The first
 * test seeds the author's work, one fan and one like, then checks the header figures, the tab
 * counts and the follow button; the second checks the own-page controls and the fans shortcut.
 */
package cn.calsavia.android.ui.note;

import static cn.calsavia.android.ui.note.NoteFeedsTest.shown;
import static cn.calsavia.android.ui.note.NoteFollowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.followandfans.FollowAndFansActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** A user's page opened from a feed avatar: profile, notes, articles and collections, follow toggle, follows and fans. */
@RunWith(RobolectricTestRunner.class)
public class MyNoteTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private static Activity openAuthorPage(StubServerRule backend) throws Exception {
        MainActivity main = NoteFeedsTest.openNotesTab();
        ViewPager pager = shown(main.getSupportFragmentManager(), NoteMainFragment.class, null).getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        backend.await(() -> shown(main.getSupportFragmentManager(), NoteFragment.class, "-1") != null
                && !NoteFeedsTest.titles(shown(main.getSupportFragmentManager(), NoteFragment.class, "-1")).isEmpty());
        RecyclerView feed = shown(main.getSupportFragmentManager(), NoteFragment.class, "-1").getView().findViewById(R.id.recyclerView);
        // Tapping the avatar view inside the row, not the row itself, is what leads to the user's
        // page.
        row(feed, 0).findViewById(R.id.ivPic).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyNoteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyNoteActivity.class, intent).setup().get();
    }

    private static int listed(Activity page, int tab) {
        ViewPager pager = page.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        // instantiateItem hands back the fragment the pager holds for that position, so its list
        // can be read without building another.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // The adapter's data is counted, not the visible rows, so items scrolled off screen still
        // count.
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    @Test
    public void anotherUsersPageListsTheirWorkAndFollows() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User author = accounts.addUser("13800000001", "secret1");
        AccountRoutes.User me = accounts.addUser("13800000002", "secret2");
        AccountRoutes.User fan = accounts.addUser("13800000003", "secret3");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        notes.addNote(author.id, 2, 0, "文献一", "正文");
        notes.addNote(author.id, 1, 0, "笔记一", "正文").likes.add(fan.id);
        notes.addNote(author.id, 1, 0, "笔记二", "正文").collects.add(me.id);
        // A follow is stored as follower id, '>', followed id, which makes the fan a follower of
        // the author.
        notes.follows.add(fan.id + ">" + author.id);
        backend.signIn(me);

        Activity page = openAuthorPage(backend);
        TextView nick = page.findViewById(R.id.tvNick);
        backend.await(() -> author.nickname.equals(nick.getText().toString()));
        // the page's own header (back, avatar, follow) has no action bar over it
        assertNull(((AppCompatActivity) page).getSupportActionBar());
        // Both figures are 1: one stored follow of the author and one like on the author's notes.
        assertEquals("1", ((TextView) page.findViewById(R.id.tvFans)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.tvPraise)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tvEditInfo).getVisibility());
        // The counts follow from the setup: two notes added with 1 as their second argument, one
        // with 2, and one collected by the viewer; each check is awaited because the lists fill as
        // their requests answer.
        backend.await(() -> listed(page, 0) == 2);
        backend.await(() -> listed(page, 1) == 1);
        backend.await(() -> listed(page, 2) == 1);

        TextView follow = page.findViewById(R.id.tvAttentionInfo);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        // The server record and the button label are checked together, so the wait ends only when
        // both the request and the screen agree.
        backend.await(() -> notes.follows(me.id, author.id) && "已关注".equals(follow.getText().toString()));
    }

    @Test
    public void ownPageOpensFollowsAndFans() throws Exception {
        AccountRoutes.User author = backend.area(AccountRoutes.class).addUser("13800000001", "secret1");
        backend.area(NotesRoutes.class).addNote(author.id, 1, 0, "笔记一", "正文");
        backend.signIn(author);

        Activity page = openAuthorPage(backend);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvEditInfo).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tvAttentionInfo).getVisibility());
        page.findViewById(R.id.llFans).performClick();
        Intent fans = shadowOf(page).getNextStartedActivity();
        assertEquals(FollowAndFansActivity.class.getName(), fans.getComponent().getClassName());
        // Defaulting to -1 makes a missing extra fail the check; 1 is the tab the fans shortcut
        // asks for.
        assertEquals(1, fans.getIntExtra("tabindex", -1));
    }
}
