/*
 * Checks that theme choices made from settings are kept and applied. openTheme goes me tab →
 * settings → theme, and back() returns the theme screen's result to settings, which must close on
 * it. The test applies one choice per round, first dark mode, then light mode, then the third
 * preset accent, and checks AppCompat's default night mode, the settings subtitle and the nav
 * bar's checked text colour in a fresh MainActivity. The fixtures clear AppCompat's static
 * delegate list before each test and reset the night mode after it, because both are process-wide.
 * The second test sets the device to night and expects system mode with a fixed nav colour.
 */
package cn.calsavia.android.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.seeting.SeetingActivity;
import cn.calsavia.android.util.AppThemeManager;

import com.google.android.material.navigation.NavigationBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collection;

import stubserver.StubServerRule;

/** Theme, from the me tab's settings: the mode and the accent colour are kept and colour the app. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * These three are set by openTheme and read by back. themeIntent is the intent settings sent
     * for a result, needed to route the result back to it.
     */
    private MainActivity main;
    private SeetingActivity settings;
    private Intent themeIntent;

    /**
     * Builds a fresh MainActivity and SeetingActivity on each call, so the fields always refer to
     * the latest pair. The theme screen is built from the intent that settings started for a
     * result.
     */
    private ThemeSettingsActivity openTheme() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_seeting).performClick();
        settings = Robolectric.buildActivity(SeetingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.rl_theme).performClick();
        ShadowActivity.IntentForResult start = shadowOf(settings).getNextStartedActivityForResult();
        themeIntent = start.intent;
        return Robolectric.buildActivity(ThemeSettingsActivity.class, themeIntent).setup().get();
    }

    /** Hands the theme screen's result back to settings, which closes on it. */
    private void back(ThemeSettingsActivity theme) {
        // The theme screen must have finished itself before its result code is delivered to
        // settings.
        assertTrue(theme.isFinishing());
        shadowOf(settings).receiveResult(themeIntent, shadowOf(theme).getResultCode(), null);
        assertTrue(settings.isFinishing());
    }

    /**
     * Activities of earlier tests in this sandbox are never destroyed and stay in AppCompat's list of
     * delegates, where a change of night mode would recreate them; only this test's activities should be.
     */
    @Before
    public void forgetEarlierActivities() throws Exception {
        // A private static field read by reflection; get(null) is used because it is static.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void restoreNightMode() {
        // The default night mode is static and process-wide, so it is reset to keep later tests
        // from starting in a chosen mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void modesAndAccentColoursAreKeptAndColourTheApp() {
        ThemeSettingsActivity theme = openTheme();
        ((LinearLayout) theme.findViewById(R.id.ll_mode)).getChildAt(4).performClick();
        back(theme);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        theme = openTheme();
        // Reopening shows that the settings subtitle reflects the dark choice that was kept.
        assertEquals("当前：暗色主题 · 界面色可自定义", ((TextView) settings.findViewById(R.id.tv_theme_sub)).getText().toString());
        ((LinearLayout) theme.findViewById(R.id.ll_mode)).getChildAt(2).performClick();
        back(theme);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        theme = openTheme();
        // ll_colors holds rows of swatches; the third swatch of the first row must select
        // PRESET_COLORS[2].
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) theme.findViewById(R.id.ll_colors)).getChildAt(0);
        firstRow.getChildAt(2).performClick();
        back(theme);
        assertEquals(AppThemeManager.PRESET_COLORS[2], AppThemeManager.getAccentColor());

        // Only a MainActivity built after the change is checked, and its nav bar's checked text
        // uses the kept accent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ColorStateList text = ((NavigationBarView) again.findViewById(R.id.nav_view)).getItemTextColor();
        assertEquals(AppThemeManager.PRESET_COLORS[2], text.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        // The mode picked last, child 2 of ll_mode, reads back as mode 1.
        assertEquals(1, AppThemeManager.getMode());
    }

    @Test
    public void systemModeFollowsADarkDevice() {
        // The "+night" qualifier makes the device configuration dark. With no mode chosen, the
        // mode stays MODE_SYSTEM and the checked nav text is 0xFF9AA0A6 rather than an accent.
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppThemeManager.MODE_SYSTEM, AppThemeManager.getMode());
        ColorStateList text = ((NavigationBarView) dark.findViewById(R.id.nav_view)).getItemTextColor();
        assertEquals(0xFF9AA0A6, text.getColorForState(new int[]{android.R.attr.state_checked}, 0));
    }
}
