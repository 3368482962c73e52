/*
 * Opens the main screen on the me tab for a signed-in user. It checks that the profile name, note
 * count, fan count and unread badge come from the backend, and that the profile and settings rows
 * start their screens. The tab's view is reached through the navigation host's primary fragment.
 * That fragment exists only after the main looper has run its pending work.
 */
package cn.calsavia.android.ui.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.seeting.SeetingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountRoutes;
import stubserver.NotesRoutes;
import stubserver.StubServerRule;

/**
 * The me tab of a signed-in user shows the profile, counts and unread badge the server holds, and its entries open
 * their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void signedInMeTabShowsTheServersProfile() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        AccountRoutes.User reader = backend.area(AccountRoutes.class).addUser("13900139000", "secret2");
        NotesRoutes notes = backend.area(NotesRoutes.class);
        NotesRoutes.Note note = notes.addNote(user.id, 1, 0, "书摘", "内容");
        // A follow is stored as follower>followed. This entry makes the reader a fan of the user,
        // so the fan count becomes 1.
        notes.follows.add(reader.id + ">" + user.id);
        // The reader's comment on the user's note is what makes the unread badge visible.
        notes.addComment(note.id, reader.id, "写得好", 0, 0);
        backend.signIn(user);
        // The nickname is changed after signIn. Seeing it on screen shows that the tab fetched the
        // profile from the backend rather than using any copy made at sign-in.
        user.nickname = "书虫";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        // Idling the main looper lets the navigation host attach the me tab before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        View tab = host.getChildFragmentManager().getPrimaryNavigationFragment().getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_login).getVisibility());
        TextView name = tab.findViewById(R.id.username);
        backend.await(() -> "书虫".equals(name.getText().toString()));
        assertEquals("1", ((TextView) tab.findViewById(R.id.tv_stat_note)).getText().toString());
        assertEquals("1", ((TextView) tab.findViewById(R.id.tv_stat_fans)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_unread_count).getVisibility());

        tab.findViewById(R.id.ll_login).performClick();
        // Each tap is checked through the next started intent. No target activity is built.
        assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.rl_seeting).performClick();
        assertEquals(SeetingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
