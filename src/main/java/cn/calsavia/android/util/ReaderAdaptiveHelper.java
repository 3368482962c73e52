/*
 * Chooses between one and two text columns and a side-margin width for the reader, based on
 * whether the device counts as a tablet, its orientation and a stored column mode. The results are
 * written into the reader's ViewOptions and PageTurningOptions, after which the TextWidget can be
 * re-laid-out at its current position. applyAdaptiveLayout and onWindowSizeChanged run the same
 * sequence of columns, then margins, then animation, and the latter also reflows. Margins are
 * changed automatically only while the left margin still equals the last value this code applied,
 * or, if nothing was ever recorded, the legacy default. State lives in the private
 * "reader_adaptive" preferences file: column mode, a two-page flag and the last automatic margin.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import org.zenvovel.config.IntegerRangeOption;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.view.options.ViewOptions;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.options.PageTurningOptions;

/**
 * 阅读器自适应布局：手机单页 / 平板双页，窗口尺寸变化时即时重排，
 * 并在用户未自定义时自动设置边距。
 */
public final class ReaderAdaptiveHelper {

    /**
     * Gap between the two columns, capped at SDK_MARGIN_MAX_PX in both applyColumns and
     * computeMarginPx so the two always agree.
     */
    private static final int COLUMN_GAP_DP = 32;
    /**
     * Last margin in px that this class applied; absent means no automatic margin has been
     * recorded yet.
     */
    private static final String KEY_AUTO_MARGIN = "auto_margin_px";
    private static final String KEY_COLUMN_MODE = "column_mode";
    private static final String KEY_TWO_PAGE = "two_page";
    /**
     * Used only to recognise the legacy default margin when no automatic value is recorded.
     */
    private static final float LEGACY_MARGIN_RATIO = 0.042F;
    private static final int MIN_MARGIN_DP = 16;
    /**
     * Width each column should keep; the margins absorb whatever screen width is left.
     */
    private static final int TARGET_COLUMN_DP = 480;

    private static final String TAG = "ReaderAdaptive";

    /** 分栏模式：跟随屏幕自动 / 强制单页 / 强制双页。 */
    public static final int MODE_AUTO = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    /**
     * Indexed by the MODE_ constants, 0 to 2.
     */
    public static final String[] COLUMN_MODE_NAMES = {"自动", "单页", "双页"};

    /** 边距与分栏间距的像素上限。 */
    public static final int SDK_MARGIN_MAX_PX = 300;

    private ReaderAdaptiveHelper() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("reader_adaptive", Context.MODE_PRIVATE);
    }

    /** 进入阅读器：写入分栏，按分栏宽度自动设置边距，必要时降级翻页动画。 */
    public static void applyAdaptiveLayout(Context ctx, TextWidget view) {
        boolean preferTwo = isTwoPagePreferred(ctx);
        // Columns are written first because the margin calculation depends on the column count;
        // the animation is adjusted last.
        applyColumns(ctx, preferTwo);
        applyMarginsIfNotCustomized(ctx, currentColumns(ctx, preferTwo));
        int cols = currentColumns(ctx, preferTwo);
        degradeAnimationForTwoPage(ctx, view, cols > 1);
    }

    /**
     * 窗口尺寸变化（折叠展开 / 旋转 / 分屏）：重新计算分栏与边距，
     * 然后即时重排并保留当前位置。
     */
    public static void onWindowSizeChanged(Context ctx, TextWidget view) {
        // A null view returns before any options or preferences change.
        if (view == null) {
            return;
        }
        boolean isLarge = isTwoPagePreferred(ctx);
        applyColumns(ctx, isLarge);
        int cols = currentColumns(ctx, isLarge);
        applyMarginsIfNotCustomized(ctx, cols);
        degradeAnimationForTwoPage(ctx, view, cols > 1);
        // Runs after every option is written, so the relayout uses the new columns and margins.
        reflow(view);
        Log.i(TAG, "window size changed -> columns=" + cols + " | " + AdaptiveUtils.describe(ctx));
    }

    /** 重排当前页面：清缓存 -> 回跳活动位置 -> requestLayout/invalidate。 */
    public static void reflow(TextWidget view) {
        try {
            // Page and text caches are dropped before jumpTo so the current position is paginated
            // again under the new layout; any exception is only logged.
            view.resetPageCache();
            view.clearTextCaches();
            FixedPosition pos = view.currentPosition(TextWidget.ContentType.active);
            if (pos != null) {
                view.jumpTo(pos);
            }
            view.requestLayout();
            view.invalidate();
            view.postInvalidateOnAnimation();
        } catch (Exception e) {
            Log.e(TAG, "reflow failed", e);
        }
    }

    /** 平板默认偏好双页；若用户选择单页，则以用户选择为准。 */
    public static boolean isTwoPagePreferred(Context ctx) {
        // Phones never get two pages, whatever mode is stored.
        if (!AdaptiveUtils.isTablet(ctx)) {
            return false;
        }
        if (getColumnMode(ctx) == MODE_SINGLE) {
            return false;
        }
        // Defaults to true, so a tablet with no saved choice prefers two pages; setColumnMode
        // keeps this flag equal to mode != MODE_SINGLE.
        return prefs(ctx).getBoolean(KEY_TWO_PAGE, true);
    }

    public static void setTwoPagePreferred(Context ctx, boolean twoPage) {
        // true maps to MODE_AUTO, not MODE_DOUBLE, so this never forces columns in portrait.
        setColumnMode(ctx, twoPage ? MODE_AUTO : MODE_SINGLE);
    }

    public static int getColumnMode(Context ctx) {
        // 未知值按"自动"处理
        int m = prefs(ctx).getInt(KEY_COLUMN_MODE, MODE_AUTO);
        // Any stored value other than 1 or 2 is read as MODE_AUTO.
        if (m != MODE_SINGLE && m != MODE_DOUBLE) {
            m = MODE_AUTO;
        }
        return m;
    }

    public static void setColumnMode(Context ctx, int mode) {
        // The raw mode is stored without checking; getColumnMode normalises it on read.
        prefs(ctx).edit()
                .putInt(KEY_COLUMN_MODE, mode)
                .putBoolean(KEY_TWO_PAGE, mode != MODE_SINGLE)
                .apply();
    }

    /**
     * 写入阅读器分栏设置；分栏间距取 min(上限, 32dp)，与 {@link #computeMarginPx} 使用同一间距。
     */
    public static void applyColumns(Context ctx, boolean twoPage) {
        ViewOptions vo = ViewOptions.instance(ctx);
        // Both the caller's preference and the tablet check must hold, otherwise columns are
        // turned off.
        if (twoPage && AdaptiveUtils.isTablet(ctx)) {
            int mode = getColumnMode(ctx);
            // 强制双页：横竖屏都分栏；自动：仅横屏分栏
            vo.twoColumnView.setValue(mode == MODE_DOUBLE
                    ? ViewOptions.Orientation.both : ViewOptions.Orientation.horizontal);
            // Example: if dp2px turns 32dp into 64px, the gap is min(300, 64) = 64.
            int gap = Math.min(SDK_MARGIN_MAX_PX, AdaptiveUtils.dp2px(ctx, COLUMN_GAP_DP));
            vo.spaceBetweenColumns.setValue(gap);
        } else {
            // The column gap is left as it was when switching to a single column.
            vo.twoColumnView.setValue(ViewOptions.Orientation.none);
        }
    }

    /** 当前分栏数。 */
    public static int currentColumns(Context ctx, boolean twoPage) {
        if (!twoPage || !AdaptiveUtils.isTablet(ctx)) {
            return 1;
        }
        int mode = getColumnMode(ctx);
        if (mode == MODE_SINGLE) {
            return 1;
        }
        if (mode == MODE_DOUBLE) {
            return 2;
        }
        // In AUTO mode, two columns only in landscape, matching Orientation.horizontal set in
        // applyColumns.
        return AdaptiveUtils.isLandscape(ctx) ? 2 : 1;
    }

    /**
     * 仅当边距仍是自动值（用户未手动调整过）才按分栏宽度自动设边距，
     * 保证旋转/折叠不丢失用户自定义边距。返回已应用的边距像素，未应用返回 -1。
     */
    public static int applyMarginsIfNotCustomized(Context ctx, int columns) {
        ViewOptions vo = ViewOptions.instance(ctx);
        IntegerRangeOption left = vo.leftMargin;
        IntegerRangeOption right = vo.rightMargin;
        int current = left.getValue();

        SharedPreferences sp = prefs(ctx);
        // Integer.MIN_VALUE stands for "never recorded".
        int lastAuto = sp.getInt(KEY_AUTO_MARGIN, Integer.MIN_VALUE);
        // 有上次自动值时与之比较；否则按旧版默认比例推断
        boolean customized = lastAuto == Integer.MIN_VALUE
                ? !isLegacyDefaultMargin(ctx, current)
                : current != lastAuto;
        if (customized) {
            return -1; // 用户自定义边距，保持不变
        }
        int autoPx = computeMarginPx(ctx, columns);
        // Writes only on a change, yet the value is still recorded below so later comparisons have
        // a reference.
        if (current != autoPx) {
            left.setValue(autoPx);
            if (right != null) {
                right.setValue(autoPx);
            }
        }
        // 登记自动值，供下次判断用户是否改过边距
        sp.edit().putInt(KEY_AUTO_MARGIN, autoPx).apply();
        Log.i(TAG, "auto margin=" + autoPx + "px columns=" + columns
                + " | " + AdaptiveUtils.describe(ctx));
        return autoPx;
    }

    /**
     * 边距 = (屏宽 − 栏宽 × 栏数 − 分栏间距 × (栏数−1)) / 2，
     * 夹紧到 [min(16dp, 上限), 上限]。
     */
    public static int computeMarginPx(Context ctx, int columns) {
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int col = AdaptiveUtils.dp2px(ctx, TARGET_COLUMN_DP);
        // A column count of zero or less is treated as one.
        int c = Math.max(1, columns);
        int gap = Math.min(SDK_MARGIN_MAX_PX, AdaptiveUtils.dp2px(ctx, COLUMN_GAP_DP));
        // Example: if dp2px yields 960 for 480dp and 64 for 32dp, a 2560px width with 2 columns
        // gives (2560 - 1920 - 64) / 2 = 288, inside the clamp; a width narrower than the columns
        // gives a negative value and the minimum wins.
        int outer = (width - col * c - gap * (c - 1)) / 2;
        int max = SDK_MARGIN_MAX_PX;
        // The minimum is capped at the maximum so the clamp range is never empty.
        int min = Math.min(AdaptiveUtils.dp2px(ctx, MIN_MARGIN_DP), max);
        return Math.max(min, Math.min(max, outer));
    }

    /**
     * 不管用户是否改过边距，强制按自适应公式重设左右边距，
     * 并登记自动值，让后续旋转/进出阅读器继续自动调整。
     *
     * @return 重设后的边距像素
     */
    public static int resetMarginsToAdaptiveDefault(Context ctx, int columns) {
        ViewOptions vo = ViewOptions.instance(ctx);
        int autoPx = computeMarginPx(ctx, columns);
        vo.leftMargin.setValue(autoPx);
        vo.rightMargin.setValue(autoPx);
        // Recording the value makes applyMarginsIfNotCustomized treat this margin as automatic
        // from now on.
        prefs(ctx).edit().putInt(KEY_AUTO_MARGIN, autoPx).apply();
        Log.i(TAG, "reset margin to adaptive default = " + autoPx + "px columns=" + columns);
        return autoPx;
    }

    /** 无自动值记录时，按旧版默认（屏宽 4.2%，夹紧 16~64dp）推断当前是否为默认值。 */
    private static boolean isLegacyDefaultMargin(Context ctx, int currentPx) {
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Example: width 1080 gives round(45.36) = 45px, then clamped between the px values of
        // 16dp and 64dp.
        int legacy = Math.round(dm.widthPixels * LEGACY_MARGIN_RATIO);
        int max = AdaptiveUtils.dp2px(ctx, 64.0F);
        int min = AdaptiveUtils.dp2px(ctx, MIN_MARGIN_DP);
        int defaulted = Math.max(min, Math.min(max, legacy));
        // Only an exact match counts as the legacy default; any other value is treated as
        // customized.
        return currentPx == defaulted;
    }

    /** 诊断信息：当前边距的 px/dp、可选范围与分栏设置。 */
    public static String describeMargin(Context ctx) {
        ViewOptions vo = ViewOptions.instance(ctx);
        int px = vo.leftMargin.getValue();
        float density = ctx.getResources().getDisplayMetrics().density;
        // Locale.US keeps the number format stable; px / density gives the margin in dp.
        return String.format(Locale.US, "margin=%dpx(%.0fdp) range=[%d,%d] twoColumn=%s",
                px, px / density, vo.leftMargin.minValue, vo.leftMargin.maxValue, vo.twoColumnView.getValue());
    }

    /** 阅读时保持屏幕常亮。 */
    public static void keepScreenOn(Activity activity) {
        // The flag is only added here; nothing in this class clears it.
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 双页时把 curl（仿真卷角）翻页动画改为 shift（平移），写入翻页设置。
     */
    public static void degradeAnimationForTwoPage(Context ctx, TextWidget view, boolean twoColumns) {
        // A single column leaves the animation alone; once switched to shift, it is not switched
        // back to curl when returning to one column.
        if (!twoColumns) return;
        try {
            PageTurningOptions opts = PageTurningOptions.instance(ctx);
            // Only curl is replaced; every other animation type stays as it is.
            if (opts.animation.getValue() == AnimationType.curl) {
                opts.animation.setValue(AnimationType.shift);
                Log.i(TAG, "curl animation degraded to shift for two-column reading");
            }
        } catch (Exception e) {
            Log.e(TAG, "degradeAnimationForTwoPage failed", e);
        }
    }

    /** 当前 widget 是否显示两页；出错时返回 false。 */
    public static boolean isTwoPageShowing(TextWidget view) {
        try {
            // Any exception from the widget is reported as false.
            return view.showsTwoPages();
        } catch (Exception e) {
            return false;
        }
    }
}
