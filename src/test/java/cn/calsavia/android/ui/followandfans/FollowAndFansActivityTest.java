/*
 * Seeds four users and their follow edges in the stub notes routes, signs in as the first user and
 * opens the follows and fans screen on its first tab. The test searches the follows list,
 * unfollows through a confirm dialog, switches the pager to the fans tab, follows a fan back and
 * opens that fan's page. The row helper looks up a row by the name shown in a given fragment's
 * list, so each wait reads the views as they are at that moment.
 */
package cn.calsavia.android.ui.followandfans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.MyNoteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/** The follows and fans lists of one's own page: search, unfollow, follow back and open a user's page. */
@RunWith(RobolectricTestRunner.class)
public class FollowAndFansActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Searches only fragments of the given class that have a view, lays out each list at 1080 by
     * 2400 so that its visible rows exist as children, and returns the first row whose title
     * equals name. It returns null when nothing matches, and rows below the laid-out height are
     * never found.
     */
    private static View row(FollowAndFansActivity activity, Class<? extends Fragment> tab, String name) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                RecyclerView rv = fragment.getView().findViewById(R.id.recycler_view);
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 2400);
                for (int i = 0; i < rv.getChildCount(); i++) {
                    TextView title = rv.getChildAt(i).findViewById(R.id.item_text_title);
                    if (title != null && name.equals(title.getText().toString())) {
                        return rv.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every user gets the same password; the nickname is set on the stub's record after the user
     * is added.
     */
    private AccountRoutes.User user(String mobile, String nickname) {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser(mobile, "secret1");
        user.nickname = nickname;
        return user;
    }

    @Test
    public void searchUnfollowFollowBackAndOpenAPage() throws Exception {
        AccountRoutes.User me = user("13800138000", "我");
        AccountRoutes.User friend = user("13800138001", "书友甲");
        AccountRoutes.User other = user("13800138002", "路人");
        AccountRoutes.User fan = user("13800138003", "书友乙");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // Follow edges are stored as follower>followed strings: me follows friend and other, and
        // fan follows me.
        notes.follows.add(me.id + ">" + friend.id);
        notes.follows.add(me.id + ">" + other.id);
        notes.follows.add(fan.id + ">" + me.id);
        backend.signIn(me);
        // A tabindex of 0 opens the follows tab first.
        FollowAndFansActivity activity = Robolectric.buildActivity(FollowAndFansActivity.class,
                new Intent().putExtra("tabindex", 0)).setup().get();
        assertEquals("我", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        backend.await(() -> row(activity, FollowFragment.class, "书友甲") != null && row(activity, FollowFragment.class, "路人") != null);

        // Submits the query on every follow fragment; only names containing it stay, so other's
        // row drops out while friend's remains.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowFragment) {
                ((SearchView) fragment.getView().findViewById(R.id.search_view)).setQuery("书友", true);
            }
        }
        backend.await(() -> row(activity, FollowFragment.class, "路人") == null);
        // On a followed row the follow button asks for confirmation, and the positive button then
        // unfollows.
        row(activity, FollowFragment.class, "书友甲").findViewById(R.id.item_btn_follow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unfollowing removes both the server edge and the row, while the follow of other is kept.
        backend.await(() -> !notes.follows(me.id, friend.id) && row(activity, FollowFragment.class, "书友甲") == null);
        assertTrue(notes.follows(me.id, other.id));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        backend.await(() -> row(activity, FandsFragment.class, "书友乙") != null);
        Button follow = row(activity, FandsFragment.class, "书友乙").findViewById(R.id.item_btn_follow);
        // A fan who has not been followed back shows the follow-back label, and the server holds
        // no me>fan edge before the click.
        assertEquals("回粉", follow.getText().toString());
        assertFalse(notes.follows(me.id, fan.id));
        follow.performClick();
        backend.await(() -> notes.follows(me.id, fan.id));

        row(activity, FandsFragment.class, "书友乙").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyNoteActivity.class.getName(), page.getComponent().getClassName());
        // The user's page receives the fan's id as a string extra.
        assertEquals(String.valueOf(fan.id), page.getStringExtra("userId"));
    }
}
