/*
 * Checks the find tab of the main screen in both sign-in states. openFindTab builds the main
 * activity, taps the dashboard navigation item and idles the main looper so the tab is shown. When
 * signed in, the usage line must match the stub disk's used bytes as gigabytes of a 20 GB quota,
 * and the disk, web collection and extract entries must open their screens or dialog. When signed
 * out, every entry starts the password sign-in screen.
 */
package cn.calsavia.android.ui.find;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.disk.DiskActivity;
import cn.calsavia.android.ui.find.dialog.ExtractDialog;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.webview.WebPageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.StubServerRule;

/** The find tab: signed in it shows the disk's usage and opens its three entries; signed out each asks for sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FindTabTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private MainActivity openFindTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_dashboard).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signedInShowsUsageAndOpensTheEntries() {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        MainActivity activity = openFindTab();

        // The expected text is formatted with Locale.US so the decimal separator is a dot; for
        // example, 536870912 used bytes gives 0.50 / 20 GB.
        long used = backend.area(DiskRoutes.class).used(user.id);
        assertEquals(String.format(Locale.US, "%.2f / 20 GB", used / (1024d * 1024d * 1024d)),
                ((TextView) activity.findViewById(R.id.tv_find_usage)).getText().toString());

        activity.findViewById(R.id.rl_byDisk).performClick();
        Intent disk = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiskActivity.class.getName(), disk.getComponent().getClassName());
        // The disk screen receives its title as a string extra.
        assertEquals("我的网盘", disk.getStringExtra("title"));

        activity.findViewById(R.id.rl_webcollect).performClick();
        assertEquals(WebPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ll_extract_top).performClick();
        assertEquals(ExtractDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void signedOutAsksForSignIn() {
        MainActivity activity = openFindTab();
        // getNextStartedActivity consumes the intent it returns, so each pass of the loop checks
        // only the screen started by its own click.
        for (int id : new int[]{R.id.rl_byDisk, R.id.rl_webcollect, R.id.ll_extract_top}) {
            activity.findViewById(id).performClick();
            assertEquals(LoginPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
