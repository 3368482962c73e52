/*
 * Drives the app's launch path under Robolectric with native graphics. A launcher intent starts
 * SplashActivity, and the first test walks the consent dialog, its privacy link, agreement, the
 * main screen and each bottom tab. The second test covers refusing consent, a stored consent and a
 * stale session. screen draws the activity, plus a dimmed, centred dialog when one is given, into
 * a PNG under SCREENS. currentTab reads the navigation host's primary fragment, and the tab
 * assertions depend on it. backend.await is used wherever a check depends on a server reply.
 */
package cn.calsavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import cn.calsavia.android.ui.find.FindFragment;
import cn.calsavia.android.ui.home.HomeFragment;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.me.MyFragment;
import cn.calsavia.android.ui.note.NoteMainFragment;
import cn.calsavia.android.ui.splash.SplashActivity;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServerRule;

/**
 * The program's start: SplashActivity, the consent dialog, the main screen and its four tabs, with a PNG
 * of each screen under target/screens/ ({@code mvn -B test -Dtest=StartTest}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Each test gets its own stub backend, which supplies the policy page, the bookshelf data and
     * the cover images this flow loads.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Screenshots go to the screens folder under the build.dir system property, or under target
     * when it is unset; screen creates the folder on first use.
     */
    private static final File SCREENS = new File(System.getProperty("build.dir", "target"), "screens");

    /**
     * Uses the same action and category as a home-screen launch, so SplashActivity takes its
     * normal start path.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every posted or delayed task that
     * falls due within it; the 700 ms calls below cover the splash screen's delay before it starts
     * the next screen.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Captures what the user sees: the activity's decor view drawn into an ARGB bitmap of the same
     * size. The 100 ms idle first lets pending layout and drawing run. When dialog is non-null, a
     * translucent black scrim is laid over the activity and the dialog's decor view is drawn
     * centred on it. For example, a 1080x2400 root with a 900x600 dialog shifts the canvas by (90,
     * 900).
     */
    private static void screen(Activity activity, Dialog dialog, String name) throws Exception {
        idleFor(100);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // mkdirs does nothing when the folder exists, and FileOutputStream overwrites an earlier
        // PNG of the same name, so reruns replace the old screenshots.
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * MainActivity hosts its tabs in one NavHostFragment, and the child manager's primary
     * navigation fragment is the destination on screen. This is only valid once MainActivity has
     * been set up.
     */
    private static Fragment currentTab(FragmentActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void firstLaunchAsksConsentThenOpensTheMainScreenAndItsTabs() throws Exception {
        // setup() runs the lifecycle through resume and makes the activity visible, so on a first
        // launch the consent dialog is already showing when getLatestDialog is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        TextView text = consent.findViewById(R.id.tv_agreement);
        // The agreement text carries exactly two clickable spans, and the test uses the second as
        // the privacy-policy link.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertTrue(text.getText().toString().contains("请您务必认真阅读"));
        screen(splash, consent, "1-consent");

        // Clicking the span only records a started intent; Robolectric does not launch it, so
        // WebViewActivity is built by hand from that intent to check its title and the URL its
        // WebView loaded.
        links[1].onClick(text);
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("隐私协议", page.getStringExtra("title"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("隐私协议", web.getSupportActionBar().getTitle());
        assertEquals("https://server.policy-host.example/api/policy?type=privacy",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        screen(web, null, "2-privacy-policy");

        // Agreeing stores true under the key "agress" in the utility library's SPUtils, which is a
        // different class from the app's own SPUtils used at the end of the next test. It also
        // dismisses the dialog, and after the splash delay it starts MainActivity and finishes the
        // splash.
        consent.findViewById(R.id.agree).performClick();
        assertTrue(com.blankj.utilcode.util.SPUtils.getInstance().getBoolean("agress"));
        assertFalse(consent.isShowing());
        idleFor(700);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The bookshelf counts as ready only once HomeFragment is the primary fragment and the
        // first book item's cover drawable has loaded, and that loading depends on the backend's
        // replies.
        backend.await(() -> currentTab(activity) instanceof HomeFragment
                && activity.<ImageView>findViewById(R.id.book_item_img) != null
                && activity.<ImageView>findViewById(R.id.book_item_img).getDrawable() != null);
        screen(activity, null, "3-bookshelf");

        // Each row holds a bottom-navigation item id, the fragment class expected after tapping it
        // and the screenshot name; the final row returns to home to check that the shelf comes
        // back.
        Object[][] tabs = {
                {R.id.navigation_dashboard, FindFragment.class, "4-find"},
                {R.id.navigation_notifications, NoteMainFragment.class, "5-notes"},
                {R.id.navigation_me, MyFragment.class, "6-me"},
                {R.id.navigation_home, HomeFragment.class, "7-bookshelf-again"}};
        for (Object[] tab : tabs) {
            activity.findViewById((Integer) tab[0]).performClick();
            // The 100 ms idle lets the navigation transaction commit before currentTab reads the
            // new primary fragment.
            idleFor(100);
            assertEquals(tab[1], currentTab(activity).getClass());
            screen(activity, null, (String) tab[2]);
        }
    }

    @Test
    public void refusingEndsTheAppAndAcceptedConsentIsNotAskedAgain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // Disagreeing must finish the splash and leave the consent flag unset or false.
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(com.blankj.utilcode.util.SPUtils.getInstance().getBoolean("agress"));

        com.blankj.utilcode.util.SPUtils.getInstance().put("agress", true);
        // The reset is needed because getLatestDialog would otherwise still return the dialog from
        // the first launch, and the assertNull below would fail.
        ShadowDialog.reset();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Answering the notification prompt starts nothing more.
        again.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the permission answer and the splash delay, every started intent is drained and
        // the MainActivity starts are counted; exactly one shows that the permission result did
        // not launch a second MainActivity.
        idleFor(700);
        int mains = 0;
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                mains++;
            }
        }
        assertEquals(1, mains);

        // A session kept from before the sign-in backend changed is cleared, and sign-in opens instead.
        SPUtils.getInstance().putInt("authBackendGeneration", 0);
        // Generation 0 with a stored token and userid stands for a session from before; the launch
        // must clear both values, record generation 1 and open password sign-in instead of the
        // main screen.
        SPUtils.getInstance().putString("token", "old-token");
        SPUtils.getInstance().putString("userid", "7");
        SplashActivity legacy = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertEquals(LoginPasswordActivity.class.getName(), shadowOf(legacy).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SPUtils.getInstance().getString("token", ""));
        assertEquals("", SPUtils.getInstance().getString("userid", ""));
        assertEquals(1, SPUtils.getInstance().getInt("authBackendGeneration", 0));
    }
}
