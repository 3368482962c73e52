/*
 * Persists the light/dark/system mode, an accent color and a one-shot shelf-return flag in a
 * private SharedPreferences file, and derives colors and drawables from them. Each read and write
 * goes through the application context from MyApplication; when that is null, getters return
 * defaults and setters skip the write. getMode normalizes the stored value, and isDarkMode,
 * getAccentColor and the drawable builders all build on it, so dark mode overrides the stored
 * accent. setMode stores the mode and then pushes it to AppCompat, while accent changes are only
 * stored and show up when callers rebuild their colors.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.app.AppCompatDelegate;

import cn.calsavia.android.MyApplication;

import com.google.android.material.navigation.NavigationBarView;

/**
 * 全局外观管理器：处理 Light / Dark / System 三种模式，
 * 持久化用户选择的强调色（书卷蓝或预设色板）与亮暗模式。
 */
public final class AppThemeManager {
    /**
     * Stored as-is by setMode; getMode maps anything outside 0..2 back to MODE_SYSTEM.
     */
    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_DARK = 2;

    /** 遗留模式，读取时迁移为浅色模式。 */
    private static final int MODE_EINK_LEGACY = 3;

    public static final int DEFAULT_ACCENT = 0xFF2F5BD0;  // 书卷蓝

    private static final String SP_NAME = "app_theme_v1";
    private static final String SP_KEY_MODE = "theme_mode";
    private static final String SP_KEY_ACCENT = "theme_accent";
    private static final String SP_KEY_ACCENT_CLEARED = "theme_accent_cleared";
    private static final String SP_KEY_PENDING_SHELF_RETURN = "theme_pending_shelf_return";

    /** 预设色板，与 PRESET_COLOR_NAMES 一一对应。 */
    public static final int[] PRESET_COLORS = {
            0xFF2F5BD0, // 书卷蓝
            0xFF2B4C8C, // 靛蓝
            0xFF35597F, // 石青
            0xFF2F7E86, // 青瓷
            0xFF2E6B4F, // 松绿
            0xFF4E7A5A, // 竹青
            0xFF5A7A8C, // 苍青
            0xFF6E5B3E, // 沉香
            0xFF7B5B43, // 茶褐
            0xFF9C5A3C, // 赭石
            0xFF9E3C3C, // 绛红
            0xFF6B4E71, // 紫檀
    };

    public static final String[] PRESET_COLOR_NAMES = {
            "书卷蓝",
            "靛蓝",
            "石青",
            "青瓷",
            "松绿",
            "竹青",
            "苍青",
            "沉香",
            "茶褐",
            "赭石",
            "绛红",
            "紫檀",
    };

    private AppThemeManager() {}

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored 3 is rewritten to MODE_LIGHT on first read so later reads see 1; any other
     * out-of-range value, such as 7, reads as MODE_SYSTEM without being rewritten.
     */
    public static int getMode() {
        MyApplication app = MyApplication.getContext();
        if (app == null) return MODE_SYSTEM;
        int m = sp(app).getInt(SP_KEY_MODE, MODE_SYSTEM);
        if (m == MODE_EINK_LEGACY) {
            sp(app).edit().putInt(SP_KEY_MODE, MODE_LIGHT).apply();
            return MODE_LIGHT;
        }
        return (m >= MODE_SYSTEM && m <= MODE_DARK) ? m : MODE_SYSTEM;
    }

    public static void setMode(int mode) {
        MyApplication app = MyApplication.getContext();
        if (app != null) {
            sp(app).edit().putInt(SP_KEY_MODE, mode).apply();
        }
        // Runs even when the context is null, so AppCompat still receives whatever getMode then
        // reports (MODE_SYSTEM in that case).
        applyNightMode();
    }

    /**
     * In dark mode the stored accent is ignored entirely, so the navigation bar and profile header
     * use one fixed color there.
     */
    public static int getAccentColor() {
        if (isDarkMode()) return 0xFF9AA0A6;
        return getStoredAccent();
    }

    /** 仅返回用户存储的强调色（不受暗黑模式影响）。 */
    public static int getStoredAccent() {
        MyApplication app = MyApplication.getContext();
        if (app == null) return DEFAULT_ACCENT;
        // The cleared flag defaults to true, so a user who never picked a color gets
        // DEFAULT_ACCENT even if an old accent value is still stored.
        if (sp(app).getBoolean(SP_KEY_ACCENT_CLEARED, true)) return DEFAULT_ACCENT;
        return sp(app).getInt(SP_KEY_ACCENT, DEFAULT_ACCENT);
    }

    public static void setAccentColor(int color) {
        MyApplication app = MyApplication.getContext();
        if (app != null) {
            sp(app).edit()
                    .putInt(SP_KEY_ACCENT, color)
                    .putBoolean(SP_KEY_ACCENT_CLEARED, false)
                    .apply();
        }
    }

    public static boolean isAccentCleared() {
        MyApplication app = MyApplication.getContext();
        if (app == null) return true;
        return sp(app).getBoolean(SP_KEY_ACCENT_CLEARED, true);
    }

    public static void clearAccent() {
        MyApplication app = MyApplication.getContext();
        if (app != null) {
            sp(app).edit().putBoolean(SP_KEY_ACCENT_CLEARED, true).apply();
        }
    }

    /** 已存的强调色若不在预设色板中，则重置为默认色并标记为已清除。 */
    public static void migrateLegacyAccent() {
        MyApplication app = MyApplication.getContext();
        // Compares the full ARGB int, so a color differing from a preset only in alpha counts as
        // non-preset and is reset.
        if (app == null || sp(app).getBoolean(SP_KEY_ACCENT_CLEARED, true)) return;
        int accent = sp(app).getInt(SP_KEY_ACCENT, DEFAULT_ACCENT);
        for (int preset : PRESET_COLORS) {
            if (preset == accent) return;
        }
        sp(app).edit()
                .putInt(SP_KEY_ACCENT, DEFAULT_ACCENT)
                .putBoolean(SP_KEY_ACCENT_CLEARED, true)
                .apply();
    }

    public static void setPendingShelfReturn(boolean pending) {
        MyApplication app = MyApplication.getContext();
        if (app != null) {
            sp(app).edit().putBoolean(SP_KEY_PENDING_SHELF_RETURN, pending).apply();
        }
    }

    /**
     * Read-and-clear: the first call after setPendingShelfReturn(true) returns true and resets the
     * flag, so later calls return false until it is set again.
     */
    public static boolean consumePendingShelfReturn() {
        MyApplication app = MyApplication.getContext();
        if (app == null) return false;
        boolean pending = sp(app).getBoolean(SP_KEY_PENDING_SHELF_RETURN, false);
        if (pending) {
            sp(app).edit().putBoolean(SP_KEY_PENDING_SHELF_RETURN, false).apply();
        }
        return pending;
    }

    /** 当前是否处于暗黑状态。 */
    public static boolean isDarkMode() {
        // MODE_LIGHT returns false here regardless of the device configuration.
        int mode = getMode();
        if (mode == MODE_DARK) return true;
        // In system mode, this is true when the AppCompat default is MODE_NIGHT_YES or the
        // device's own configuration is in night mode.
        if (mode != MODE_SYSTEM) return false;
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) return true;
        MyApplication app = MyApplication.getContext();
        return app != null && (app.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Maps the stored mode onto AppCompat's global setting; MODE_SYSTEM and any normalized
     * fallback become MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public static void applyNightMode() {
        int mode = getMode();
        int target;
        if (mode == MODE_LIGHT) target = AppCompatDelegate.MODE_NIGHT_NO;
        else if (mode == MODE_DARK) target = AppCompatDelegate.MODE_NIGHT_YES;
        else target = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // Setting an unchanged value is skipped, so repeated calls leave AppCompat's current state
        // untouched.
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target);
        }
    }

    /**
     * 给指定 Activity 注入当前外观（底栏着色）。
     */
    public static void applyToActivity(Activity activity, NavigationBarView navView) {
        if (activity == null || navView == null) return;
        int accent = getAccentColor();
        int normal = 0xFF8A8F99;
        // ColorStateList picks the first entry whose states match; the empty set matches
        // everything, so it must stay last or checked items would never get the accent.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] colors = new int[]{accent, normal};
        // Text and icons share one list, so checked items take the accent (or the dark-mode color)
        // and others take the fixed normal color.
        navView.setItemTextColor(new ColorStateList(states, colors));
        navView.setItemIconTintList(new ColorStateList(states, colors));
    }

    /** 页面顶部主色。 */
    public static int pageTopColor() {
        return isDarkMode() ? 0xFF1E1E1E : 0xFFF2F4F7;
    }

    /** 页面背景使用的渐变 Drawable。 */
    public static Drawable pageBackground(Context context) {
        // Dark mode returns a darker top-to-bottom pair; outside dark mode the same light pair is
        // returned whether or not an accent is set.
        if (isDarkMode()) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1E1E1E, 0xFF121212}
            );
        }
        if (isAccentCleared()) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFF2F4F7, 0xFFECEEF2}
            );
        }
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF2F4F7, 0xFFECEEF2}
        );
    }

    /** 以当前强调色生成柔和渐变。 */
    public static Drawable profileHeaderBackground() {
        // Darkens each channel to 62% for the start and lifts it to 70% plus 76.5 for the end; a
        // channel of 100 gives 62 and 146, and 255 gives 158 and 255, so the end never exceeds
        // 255.
        int accent = getAccentColor();
        int r = Color.red(accent), g = Color.green(accent), b = Color.blue(accent);
        int start = Color.rgb((int)(r*0.62f), (int)(g*0.62f), (int)(b*0.62f));
        int end = Color.rgb(Math.min(255,(int)(r*0.70f+76.5f)),Math.min(255,(int)(g*0.70f+76.5f)),Math.min(255,(int)(b*0.70f+76.5f)));
        return new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{start,end});
    }
}
