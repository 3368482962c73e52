/*
 * Checks that MainActivity's bottom navigation follows the tab extras, both on the launch intent
 * and on intents sent to the running activity. It also checks that the me tab offers sign-in to a
 * guest and shows the profile of a user signed in on the stub backend. Each test builds the
 * activity through Robolectric. currentTab drains the main looper before reading the nav host's
 * primary fragment, so every assertion sees only navigation that has already run.
 */
package cn.calsavia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.calsavia.android.ui.find.FindFragment;
import cn.calsavia.android.ui.home.HomeFragment;
import cn.calsavia.android.ui.me.MyFragment;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.note.NoteMainFragment;

import com.google.android.material.navigation.NavigationBarView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** The goto_tab and goto_bookshelf extras open the tab they name, at start and on a new intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {

    /**
     * Each test gets its own stub backend; the second test registers a user on it and signs that
     * user in.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Tab switches are posted rather than done at once, so the looper is idled first; otherwise
     * the primary fragment would still be the previous tab.
     */
    private static Fragment currentTab(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        // The primary navigation fragment of the nav host's child manager is the destination
        // currently shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void extrasOpenTheNamedTab() {
        // The padded, capitalised " Me " must still open the me tab, so the activity does not need
        // an exact lowercase name.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, " Me ")).setup();
        MainActivity activity = controller.get();
        NavigationBarView bar = activity.findViewById(R.id.nav_view);
        assertEquals(MyFragment.class, currentTab(activity).getClass());
        assertEquals(R.id.navigation_me, bar.getSelectedItemId());

        // newIntent delivers to the already running activity, which covers the second path into
        // tab selection.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "find"));
        assertEquals(FindFragment.class, currentTab(activity).getClass());

        // The bookshelf extra alone lands on the home tab, and the bar's selection follows it.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_GOTO_BOOKSHELF, true));
        assertEquals(HomeFragment.class, currentTab(activity).getClass());
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());

        // With both extras the named tab wins, as it is switched one frame after the bookshelf.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_GOTO_BOOKSHELF, true)
                .putExtra(MainActivity.EXTRA_GOTO_TAB, "notes"));
        assertEquals(NoteMainFragment.class, currentTab(activity).getClass());

        // An unrecognised name leaves the current notes tab in place rather than switching
        // anywhere.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "unknown"));
        assertEquals(NoteMainFragment.class, currentTab(activity).getClass());
    }

    @Test
    public void meTabOffersSignInToGuestsAndShowsTheSignedInProfile() throws Exception {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        // Called only to drain the looper, so the me tab's views exist before they are read.
        currentTab(guest);
        assertEquals(View.VISIBLE, guest.findViewById(R.id.ll_nologin).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.ll_login).getVisibility());
        guest.findViewById(R.id.ll_nologin).performClick();
        assertEquals(LoginPasswordActivity.class.getName(),
                shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // The nickname is set after sign-in but before the activity is built, so the profile the
        // screen loads already carries it.
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        user.nickname = "读书人";
        MainActivity member = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        currentTab(member);
        assertEquals(View.VISIBLE, member.findViewById(R.id.ll_login).getVisibility());
        TextView name = member.findViewById(R.id.username);
        // The profile arrives asynchronously from the backend, so the name is polled rather than
        // asserted once.
        backend.await(() -> "读书人".equals(name.getText().toString()));
    }
}
