/*
 * Sizes and rearranges UI for the current window. It reads screenWidthDp, screenHeightDp and
 * smallestScreenWidthDp from the Configuration and maps them to width and height size classes.
 * From those it derives grid column counts, maximum widths for content, list items, dialogs and
 * popups, and header heights. The apply methods write these numbers into LayoutParams or Window
 * attributes, and two of them turn a vertical LinearLayout into side-by-side columns on wide
 * tablet windows. Two WeakHashMaps hold a signature per Activity so callers can decide in
 * onConfigurationChanged whether to recreate, and onActivityDestroyed drops those entries.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.WeakHashMap;

import me.jessyan.autosize.AutoSizeConfig;

/**
 * 窗口尺寸自适应工具集。
 *
 * 用 `Configuration.screenWidthDp` 判断窗口尺寸（手机 / 平板 / 宽窗口），把列数、内容最大宽度、
 * 弹窗宽度等随窗口调整。
 */
public final class AdaptiveUtils {

    /**
     * Only static members exist, so instances are never needed.
     */
    private AdaptiveUtils() {}

    /** 窗口宽度 dp（Configuration.screenWidthDp，随分屏/横竖屏/平板动态变化）。 */
    public static int windowWidthDp(Context ctx) {
        return ctx.getResources().getConfiguration().screenWidthDp;
    }

    /** 窗口高度 dp。 */
    public static int windowHeightDp(Context ctx) {
        return ctx.getResources().getConfiguration().screenHeightDp;
    }

    /** 最小宽度 dp（smallestScreenWidthDp）。 */
    public static int smallestWidthDp(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * 设备是否「平板」（smallestScreenWidthDp >= 600）。
     */
    public static boolean isTablet(Context ctx) {
        // The smallest width does not change on rotation, so a device counts as a tablet in both
        // orientations.
        return smallestWidthDp(ctx) >= 600;
    }

    /** 是否是宽窗口（>= 840dp，可用三栏/双栏布局）。 */
    public static boolean isWideWindow(Context ctx) {
        return windowWidthDp(ctx) >= 840;
    }

    /** 窗口是否横屏。 */
    public static boolean isLandscape(Context ctx) {
        // Compares dp sizes instead of reading Configuration.orientation, so a square window
        // counts as portrait and a wide split-screen pane counts as landscape.
        return windowWidthDp(ctx) > windowHeightDp(ctx);
    }

    /** 窗口宽度尺寸等级（COMPACT<600 / MEDIUM 600-840 / EXPANDED 840-1200 / LARGE 1200-1600 / XLARGE >=1600）。 */
    public static int widthSizeClass(Context ctx) {
        return widthSizeClass(windowWidthDp(ctx));
    }

    /** 窗口高度尺寸等级（COMPACT<480 / MEDIUM 480-900 / EXPANDED >=900）。 */
    public static int heightSizeClass(Context ctx) {
        return heightSizeClass(windowHeightDp(ctx));
    }

    /** dp → px（用当前配置）。 */
    public static int dp2px(Context ctx, float dp) {
        // Uses the measured ratio from pxPerDp rather than density alone. At 2.625 px/dp, 16dp
        // gives 42px after rounding.
        return Math.round(dp * pxPerDp(ctx));
    }

    /** 当前窗口的真实 px/dp 缩放（优先按 widthPixels 与 screenWidthDp 求得，否则用 density）。 */
    public static float pxPerDp(Context ctx) {
        // Dividing the real pixel width by the reported dp width gives the ratio DisplayMetrics
        // currently holds. For example, 1080px over 411dp is about 2.63. The density field is used
        // only when either value is zero or missing.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int widthDp = ctx.getResources().getConfiguration().screenWidthDp;
        if (widthDp > 0 && dm.widthPixels > 0) {
            return dm.widthPixels / (float) widthDp;
        }
        return dm.density;
    }

    /** px → dp（用当前配置）。 */
    public static int px2dp(Context ctx, float px) {
        // Inverse of dp2px with the same ratio, so a px value round-trips to within one unit of
        // rounding.
        return Math.round(px / pxPerDp(ctx));
    }

    /** 布局 signature：尺寸等级、最小宽度、密度与方向。 */
    private static final WeakHashMap<Activity, Integer> LAYOUT_SIGNATURES = new WeakHashMap<>();

    /** 屏幕密度 signature（densityDpi）。 */
    private static final WeakHashMap<Activity, Integer> DENSITY_SIGNATURES = new WeakHashMap<>();

    /**
     * 判断是否需要 recreate 重建 Activity 来响应 Configuration 变化（横竖屏旋转、窗口跨入/跳出
     * tablet 等布局相关变化）。
     */
    public static boolean shouldRecreateForLayout(Activity activity, Configuration newConfig) {
        // The signature packs every field that layoutSignature mixes in, so a change in any one of
        // them reports true.
        return shouldRecreate(activity, LAYOUT_SIGNATURES, layoutSignature(newConfig));
    }

    /** densityDpi 变化时是否需要重建。 */
    public static boolean shouldRecreateForDensity(Activity activity, Configuration newConfig) {
        return shouldRecreate(activity, DENSITY_SIGNATURES, newConfig.densityDpi);
    }

    /** 判断流程：读 prev；落笔；若 prev 存在且 ≠ 新值则重建（prev == null 是首次记录，不重建）。 */
    private static boolean shouldRecreate(Activity activity, WeakHashMap<Activity, Integer> map, int signature) {
        // The first call for an Activity only records the value and returns false. A repeated
        // identical value also returns false, so only a real change triggers a recreate. Comparing
        // the boxed prev with the int signature unboxes it, so the values themselves are compared,
        // not references.
        Integer prev = map.get(activity);
        if (prev == null) {
            map.put(activity, signature);
            return false;
        }
        if (prev != signature) {
            map.put(activity, signature);
            return true;
        }
        return false;
    }

    /**
     * 影响「布局/资源集选择」的字段。sizeClass、smallestWidthDp、densityDpi、横竖屏方向都参与。
     */
    private static int layoutSignature(Configuration config) {
        // Mixes the fields with a base-31 polynomial. The multiplications may wrap around int
        // range, which does no harm because the result is only compared for equality with the
        // previous one.
        int wSize = widthSizeClass(config.screenWidthDp);
        int hSize = heightSizeClass(config.screenHeightDp);
        int dpi = config.densityDpi;
        int swdp = config.smallestScreenWidthDp;
        int ori = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        return ((((wSize * 31 + hSize) * 31 + swdp) * 31 + dpi) * 31) + ori;
    }

    /** Activity#onDestroy 时清理，避免 WeakHashMap 里残留 entry。 */
    public static void onActivityDestroyed(Activity activity) {
        // Call this from onDestroy so a recreated Activity of the same class starts with no stale
        // entry and its first check records afresh.
        LAYOUT_SIGNATURES.remove(activity);
        DENSITY_SIGNATURES.remove(activity);
    }

    // ----------------------------------------------------------------------
    // 网格列数：按"窗口可用宽度 / 目标单元宽度"自动算列数，平板就多列、屏幕很宽就列很多。
    // ----------------------------------------------------------------------

    /**
     * 按窗口可用宽度自动算 GridView / StaggeredGridView 的列数。
     *
     * @param itemMinDp 每个单元最小宽度（dp）
     * @param itemMaxDp 每个单元最大宽度（dp），单元超过它时增加列数
     * @param itemGapDp 单元之间的间距（dp）
     * @param hPaddingDp 容器左右内边距合计（dp）
     * @param maxSpan 列数上限（<= 1 表示无上限）
     */
    public static int gridSpanCount(Context ctx, float itemMinDp, float itemMaxDp, float itemGapDp,
                                    float hPaddingDp, int maxSpan) {
        // Horizontal padding is taken off the window width first. A zero or negative remainder, or
        // a non-positive itemMinDp, gives one column.
        int widthDp = windowWidthDp(ctx) - Math.round(hPaddingDp);
        if (widthDp <= 0 || itemMinDp <= 0) {
            return 1;
        }
        // 列数 = (w + gap) / (item + gap)，直接用 dp 计算。
        float widthWithGap = widthDp + itemGapDp;
        // Adding one gap to the width accounts for n cells having only n-1 gaps between them.
        // byMin is the most columns that keep each cell at least itemMinDp wide.
        int byMin = Math.max(1, (int) Math.floor(widthWithGap / (itemMinDp + itemGapDp)));
        // byMax is the fewest columns that keep each cell at most itemMaxDp wide. When itemMaxDp
        // is not larger than itemMinDp it falls back to byMin.
        int byMax = itemMaxDp > itemMinDp
                ? (int) Math.ceil(widthWithGap / (itemMaxDp + itemGapDp)) : byMin;
        // Example with window 800dp, padding 64, gap 16, cells 120 to 210: width with gap is 752,
        // byMin is floor(752/136)=5, byMax is ceil(752/226)=4, so span is 5.
        int span = Math.max(byMin, byMax);
        // A maxSpan of 0 or 1 disables the cap, so a cap of exactly one column cannot be expressed
        // here.
        if (maxSpan > 1 && span > maxSpan) {
            span = maxSpan;
        }
        return Math.max(1, span);
    }

    /** 只按最小单元宽度计算，无上限。 */
    public static int gridSpanCount(Context ctx, float itemMinDp, float itemGapDp, float hPaddingDp) {
        // Passing the same value as minimum and maximum makes byMax equal byMin, and maxSpan 0
        // removes the cap.
        return gridSpanCount(ctx, itemMinDp, itemMinDp, itemGapDp, hPaddingDp, 0);
    }

    /** 书架列数：手机竖屏 3 列；手机横屏 3-6 列；平板 ≥ 4 列。 */
    public static int shelfSpanCount(Context ctx) {
        if (isTablet(ctx)) {
            // Wide windows reserve 80dp of padding instead of 64. The floor of 4 applies even when
            // the width would give fewer columns, for example with the 800dp case above giving 5,
            // max(4, 5) is 5.
            int byWidth = gridSpanCount(ctx, 120f, 210f, 16f, isWideWindow(ctx) ? 80f : 64f, 14);
            return Math.max(4, byWidth);
        }
        if (isLandscape(ctx)) {
            // 手机横屏：单元 100-160dp，至少 3 列，最多 6 列。
            int byWidth = gridSpanCount(ctx, 100f, 160f, 16f, 32f, 6);
            return Math.max(3, byWidth);
        }
        return 3;
    }

    /** 瀑布流列数：手机竖屏 2；手机横屏与平板按宽度计算，2-10 列。 */
    public static int waterfallSpanCount(Context ctx) {
        if (isTablet(ctx)) {
            // The clamp to 2 to 10 bounds the tablet result on both sides. The landscape phone
            // branch only sets a floor and relies on maxSpan for its upper bound.
            return Math.min(10, Math.max(2, gridSpanCount(ctx, 170f, 300f, 12f, 0f, 10)));
        }
        if (isLandscape(ctx)) {
            int byWidth = gridSpanCount(ctx, 170f, 300f, 12f, 24f, 10);
            return Math.max(2, byWidth);
        }
        return 2;
    }

    /** 图片选择网格列数：手机 4；平板 6；平板宽窗口 8。 */
    public static int imagePickerSpanCount(Context ctx) {
        if (isTablet(ctx)) {
            int size = widthSizeClass(ctx);
            // EXPANDED, LARGE and XLARGE all compare at least SIZE_EXPANDED, because the size
            // constants rise with width.
            return size >= SIZE_EXPANDED ? 8 : 6;
        }
        return 4;
    }

    /**
     * 列表项最大宽度（px）：平板 / 宽窗口上给列表单项一个行宽上限，居中铺排更好读。
     *
     * <p>窄窗口：0（不限）。</p>
     */
    public static int listItemMaxWidthPx(Context ctx) {
        int sizeClass = widthSizeClass(ctx);
        if (sizeClass == SIZE_COMPACT) return 0;
        // EXPANDED 及以上 760dp；MEDIUM 640dp。
        int targetPx = sizeClass >= SIZE_EXPANDED ? dp2px(ctx, 760f) : dp2px(ctx, 640f);
        return clampToWindowPx(ctx, targetPx);
    }

    /**
     * 给某个 View 设置最大宽度并水平居中（FrameLayout / LinearLayout 用 gravity，
     * ConstraintLayout 用左右约束 + bias 居中）。
     *
     * <p>maxWidthPx<=0 表示不限宽（match_parent）。</p>
     *
     * @return 实际设置的宽度（px，不限宽时为 MATCH_PARENT）；0 表示 no-op（view 还没 LayoutParams）。
     */
    public static int applyMaxWidth(View view, int maxWidthPx) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet attached to a parent has no LayoutParams, and 0 reports that nothing was
        // changed.
        if (lp == null) return 0;
        if (maxWidthPx > 0) {
            // The first clamp uses whatever widths exist now. The posted re-clamp repeats it after
            // layout, when parent widths are known.
            maxWidthPx = clampToAvailable(view, maxWidthPx);
            scheduleReclamp(view, maxWidthPx);
        }
        if (maxWidthPx <= 0) {
            // Non-positive input becomes MATCH_PARENT (-1), which is also what the method returns
            // in that case.
            maxWidthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.width = maxWidthPx;
        // Only these three LayoutParams types get centering. Any other parent type receives the
        // width alone.
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
        } else if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;
            // Constraining both sides to the parent with a bias of 0.5 centers a fixed-width child
            // in a ConstraintLayout.
            cl.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.horizontalBias = 0.5f;
        }
        // setLayoutParams is needed to request a new layout pass. Changing the fields alone would
        // not trigger one.
        view.setLayoutParams(lp);
        return maxWidthPx;
    }

    /**
     * View 的可用宽度（px）。
     * 优先级：parent.getWidth() - parent padding > root.getWidth() > MATCH_PARENT 时的自身 width。
     * 返回 0 表示都没拿到。
     */
    public static int availableWidthPx(View view) {
        if (view == null) return 0;
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View p = (View) parent;
            int pw = p.getWidth();
            if (pw > 0) {
                // The parent's inner width is its width minus left and right padding. If the
                // padding uses up the whole width, the root view's width is tried next.
                int parentLimit = pw - p.getPaddingLeft() - p.getPaddingRight();
                if (parentLimit > 0) return parentLimit;
            }
        }
        View rootView = view.getRootView();
        // Falls back to the whole window's root width when the parent has not been laid out yet.
        if (rootView != null && rootView.getWidth() > 0) return rootView.getWidth();
        // 兜底：MATCH_PARENT 时用自身已测量的宽度。
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                && view.getWidth() > 0) {
            return view.getWidth();
        }
        return 0;
    }

    /**
     * 把 desired 宽度夹到「父 view 的可用宽度」以内。
     */
    private static int clampToAvailable(View view, int desiredPx) {
        int available = availableWidthPx(view);
        // An unknown available width (0) leaves the desired value unchanged instead of forcing 0.
        if (available > 0 && desiredPx > available) return available;
        return desiredPx;
    }

    /**
     * 异步二次校准：首次设置时 parent 可能还没完成布局，这里在下一帧按真实可用宽度再夹一次。
     */
    private static void scheduleReclamp(View view, int wantPx) {
        // Runs after the current layout pass. The LayoutParams are rewritten only when the newly
        // clamped width differs, which avoids a needless relayout.
        view.post(() -> {
            int real = clampToAvailable(view, wantPx);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && lp.width != real) {
                lp.width = real;
                view.setLayoutParams(lp);
            }
        });
    }

    /**
     * 按当前窗口的 size class 查表得出内容最大宽度（px）。
     */
    public static int contentMaxWidthPx(Context ctx) {
        int sizeClass = widthSizeClass(ctx);
        int maxWidthPx;
        switch (sizeClass) {
            case SIZE_COMPACT:
                // 手机：已占满全宽，不设限。
                return 0;
            case SIZE_MEDIUM:
                // Example for MEDIUM with a 700dp window at 2.625 px/dp: 640dp is 1680px, below
                // the 1838px window width, so 1680 is returned.
                maxWidthPx = dp2px(ctx, 640f);
                break;
            case SIZE_EXPANDED:
                maxWidthPx = dp2px(ctx, 720f);
                break;
            case SIZE_LARGE:
                maxWidthPx = dp2px(ctx, 800f);
                break;
            default:
                maxWidthPx = dp2px(ctx, 960f);
                break;
        }
        // 上限不能超过屏幕宽度（DisplayMetrics.widthPixels）。
        return clampToWindowPx(ctx, maxWidthPx);
    }

    /** 把限宽夹到 DisplayMetrics.widthPixels 以内。 */
    private static int clampToWindowPx(Context ctx, int desiredPx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // A widthPixels of zero or less is treated as unknown and leaves the desired value as it
        // is.
        if (dm.widthPixels > 0 && desiredPx > dm.widthPixels) {
            return dm.widthPixels;
        }
        return desiredPx;
    }

    /** 给主内容 view 套最大宽度。 */
    public static void applyContentMaxWidth(View contentView) {
        if (contentView == null) return;
        int maxPx = contentMaxWidthPx(contentView.getContext());
        // Compact windows return 0 and are left untouched, so no MATCH_PARENT width is forced onto
        // the view.
        if (maxPx > 0) applyMaxWidth(contentView, maxPx);
    }

    /**
     * Value is in dp and goes through dp2px before use.
     */
    private static final int BOTTOM_NAV_MAX_W = 600;

    /** 底部导航栏最大宽度（px）：平板 600dp，手机 0（不限）。 */
    public static int bottomNavMaxWidthPx(Context ctx) {
        if (isTablet(ctx)) {
            return clampToWindowPx(ctx, dp2px(ctx, BOTTOM_NAV_MAX_W));
        }
        return 0;
    }

    /**
     * 平板宽窗口下把个人页的纵向 LinearLayout 改成横向、子项等分。
     *
     * @return 已是或已改为横向时 true。
     */
    public static boolean applyProfileWideLayout(Activity activity, int rightId) {
        // Requires both a tablet and a window at least 840dp wide. It returns false rather than
        // reverting a layout that was already made horizontal.
        if (!isTablet(activity) || !isWideWindow(activity)) return false;
        View view = activity.findViewById(rightId);
        if (!(view instanceof LinearLayout)) return false;
        LinearLayout layout = (LinearLayout) view;
        // Returning true for an already horizontal layout makes repeated calls, for example after
        // a configuration change, no-ops.
        if (layout.getOrientation() == LinearLayout.HORIZONTAL) return true;
        if (layout.getChildCount() < 2) return false;
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.TOP);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each child gets brand-new params with width 0 and weight 1, so all children share
            // the width equally. Any margins or weights from the layout XML are replaced.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.topMargin = dp2px(activity, 12f);
            if (i > 0) {
                lp.leftMargin = dp2px(activity, 16f);
            }
            layout.getChildAt(i).setLayoutParams(lp);
        }
        return true;
    }

    /** 详情页头图最大高度（px）：平板取屏高 45% 与 min(屏宽, 520dp) 的较小值，且不低于 160dp；手机 0。 */
    public static int detailHeaderMaxHeightPx(Context ctx) {
        if (!isTablet(ctx)) return 0;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Example: 1600px high, 2560px wide, at 2 px/dp gives 45% height = 720 and min(2560, 1040)
        // = 1040. min(720, 1040) = 720, which is above the 320px floor.
        int byHeight = Math.round(dm.heightPixels * 0.45f);
        int byWidth = Math.min(dm.widthPixels, dp2px(ctx, 520f));
        return Math.max(dp2px(ctx, 160f), Math.min(byHeight, byWidth));
    }

    /** 给详情页头图套高度上限。 */
    public static void applyDetailHeaderHeight(View header) {
        if (header == null || header.getLayoutParams() == null) return;
        int maxHeightPx = detailHeaderMaxHeightPx(header.getContext());
        if (maxHeightPx <= 0) return;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Skips setLayoutParams when the height already matches, avoiding a redundant layout
        // request.
        if (lp.height != maxHeightPx) {
            lp.height = maxHeightPx;
            header.setLayoutParams(lp);
        }
    }

    /**
     * 平板上详情页底栏：阅读按钮去掉 weight、固定 320dp 宽，底栏内容居中。
     *
     * @param activity     当前 Activity。
     * @param bottomBarId  底栏 LinearLayout id。
     * @param readButtonId 阅读按钮 id；0 表示没有。
     */
    public static void applyDetailBottomBarLimit(Activity activity, int bottomBarId, int readButtonId) {
        if (!isTablet(activity)) return;
        if (readButtonId != 0) {
            View readBtn = activity.findViewById(readButtonId);
            if (readBtn != null) {
                ViewGroup.LayoutParams lp = readBtn.getLayoutParams();
                // Weight and width are only adjusted when the button sits directly in a
                // LinearLayout. Setting weight to 0 lets the fixed 320dp width take effect.
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.weight = 0f;
                    llp.width = dp2px(activity, 320f);
                    readBtn.setLayoutParams(llp);
                }
            }
        }
        View container = activity.findViewById(bottomBarId);
        if (container instanceof LinearLayout) {
            ((LinearLayout) container).setGravity(Gravity.CENTER);
        }
    }

    /**
     * 平板宽窗口下详情页改为双栏：头图（及指示点）放左栏，原滚动正文放右栏。
     *
     * @param activity 当前 Activity。
     * @param rootId   纵向根 LinearLayout id。
     * @param headerId 头图 id。
     * @param dotsId   指示点 id；0 表示没有。
     * @return 已是或已改为双栏时 true。
     */
    public static boolean applyDetailTwoPane(Activity activity, int rootId, int headerId, int dotsId) {
        // Same gate as the profile layout: tablet and a window at least 840dp wide.
        if (!isTablet(activity) || !isWideWindow(activity)) return false;
        View rootView = activity.findViewById(rootId);
        View header = activity.findViewById(headerId);
        if (!(rootView instanceof LinearLayout) || header == null) {
            return false;
        }
        LinearLayout root = (LinearLayout) rootView;
        // A horizontal root means the split has already been done, so the call reports success
        // without touching the tree again.
        if (root.getOrientation() == LinearLayout.HORIZONTAL) {
            return true;
        }

        // 找到根下第一个滚动容器作为右栏正文。
        View scroll = null;
        // Only direct children of root are searched, and the first scroll container found becomes
        // the right pane.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof NestedScrollView || child instanceof ScrollView) {
                scroll = child;
                break;
            }
        }
        if (scroll == null || !(header.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup headerParent = (ViewGroup) header.getParent();
        // Left pane width is 42% of the screen capped at 420dp. For example, 2560px gives 1075,
        // and at 2 px/dp the cap of 840 wins.
        int leftWidth = Math.min(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.42f),
                dp2px(activity, 420f));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        // The header has to leave its current parent before addView, since a view can have only
        // one parent.
        headerParent.removeView(header);
        // Height 0 with weight 1 lets the header fill the left column above the dots.
        left.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (dotsId != 0) {
            View dots = activity.findViewById(dotsId);
            if (dots != null && dots.getParent() instanceof ViewGroup) {
                ((ViewGroup) dots.getParent()).removeView(dots);
                left.addView(dots, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // The index is taken before removal so the new panes row goes back into the slot the
        // scroll view held.
        int scrollIndex = root.indexOfChild(scroll);
        root.removeView(scroll);
        LinearLayout panes = new LinearLayout(activity);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpPanes = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        panes.addView(left, new LinearLayout.LayoutParams(leftWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 lets the right pane take everything left over after the
        // fixed-width left pane.
        LinearLayout.LayoutParams lpRight = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        lpRight.leftMargin = dp2px(activity, 8f);
        panes.addView(scroll, lpRight);
        root.addView(panes, Math.max(0, scrollIndex), lpPanes);
        return true;
    }

    // ----------------------------------------------------------------------
    // 分组栏 / 弹窗：按比例缩放以适应窗口。
    // ----------------------------------------------------------------------

    /**
     * Dialog 宽度上限：手机两侧各留 30dp（至少 240dp）；更宽窗口两侧留 24dp，并限到 560/640dp。
     */
    public static int dialogMaxWidthPx(Context ctx) {
        // All results are in px. Margins are subtracted from the window's pixel width before the
        // dp cap is applied.
        int windowWpx = ctx.getResources().getDisplayMetrics().widthPixels;
        int margin24 = dp2px(ctx, 24f);
        int sizeClass = widthSizeClass(ctx);
        switch (sizeClass) {
            case SIZE_COMPACT:
                // 手机：保留两侧 30dp 余量。
                return Math.max(dp2px(ctx, 240f), windowWpx - dp2px(ctx, 30f) * 2);
            case SIZE_MEDIUM:
                return Math.min(windowWpx - margin24 * 2, dp2px(ctx, 560f));
            default:
                // EXPANDED 及更宽：限到 640dp。
                return Math.min(windowWpx - margin24 * 2, dp2px(ctx, 640f));
        }
    }

    /** 「按窗口宽度比例」算 Dialog 宽度（仍保留比例，但又受 maxWidth 上限）。 */
    public static int dialogWidthByRatio(Context ctx, float ratio) {
        int windowWpx = ctx.getResources().getDisplayMetrics().widthPixels;
        // The cast truncates toward zero. Compact windows use the ratio alone, while wider ones
        // are also capped by dialogMaxWidthPx.
        int byRatio = (int) (windowWpx * ratio);
        if (widthSizeClass(ctx) == SIZE_COMPACT) return byRatio;
        return Math.min(byRatio, dialogMaxWidthPx(ctx));
    }

    /**
     * 给 Dialog 套最大宽度。
     *
     * <p>如果 dialog 已经设了显式的宽度（<= maxWidth），保持不动；否则设为 maxWidth。</p>
     */
    public static void applyDialogMaxWidth(Dialog dialog) {
        Window win = dialog.getWindow();
        if (win == null) return;
        int maxWidthPx = dialogMaxWidthPx(dialog.getContext());
        WindowManager.LayoutParams lp = win.getAttributes();
        // MATCH_PARENT and WRAP_CONTENT are negative, so they fail the lp.width > 0 test and get
        // replaced, as does any explicit width above the cap.
        if (lp != null && lp.width > 0 && lp.width <= maxWidthPx) return;
        int widthLp = maxWidthPx;
        // Height is always reset to WRAP_CONTENT whenever the width is replaced.
        win.setLayout(widthLp, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 平板：底部弹窗限到 dialogMaxWidthPx 并底部居中显示。
     * 手机：保持铺满宽度、贴底（标准底部弹窗语义）。
     */
    public static void applyBottomSheetMaxWidth(Dialog dialog) {
        Window win = dialog.getWindow();
        if (win == null) return;
        Context ctx = dialog.getContext();
        if (isTablet(ctx)) {
            int maxWidthPx = dialogMaxWidthPx(ctx);
            // The size is written through setLayout before gravity, so the window is capped in
            // width and anchored to the bottom center.
            win.setLayout(maxWidthPx, WindowManager.LayoutParams.WRAP_CONTENT);
            win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            // 手机上明确保持铺满。
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            win.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * PopupWindow 按窗口宽度缩放：宽度 = min(desiredPx, dialogMaxWidthPx)；desiredPx<=0 时取上限。
     */
    public static int popupWidthPx(Context ctx, int desiredPx) {
        // A desiredPx of zero or less means no preference and yields the full cap.
        int maxWidthPx = dialogMaxWidthPx(ctx);
        if (desiredPx <= 0) return maxWidthPx;
        return Math.min(desiredPx, maxWidthPx);
    }

    /**
     * 平板上给窗口套 bottom-sheet 风格：宽度限到 dialogMaxWidthPx，底部居中。手机不动。
     */
    public static void applyBottomSheetWindow(Context ctx, Window win) {
        if (win == null) return;
        if (!isTablet(ctx)) return;
        // Only the width is changed here. The height stays as the window already had it, unlike
        // applyBottomSheetMaxWidth.
        WindowManager.LayoutParams lp = win.getAttributes();
        if (lp != null) {
            lp.width = dialogMaxWidthPx(ctx);
            win.setAttributes(lp);
        }
        win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * 给 Activity 整窗套「居中限宽」：适合不希望在平板上随窗口无限铺满的页面。手机不动。
     *
     * @param activity    当前 Activity。
     * @param widthRatio  占窗口宽度比例（0~1）。
     * @param maxWidthDp  上限（dp）。
     */
    public static void applySizedWindow(Activity activity, float widthRatio, float maxWidthDp) {
        if (!isTablet(activity)) return;
        Window win = activity.getWindow();
        if (win == null) return;
        // Example: 2560px at ratio 0.6 gives 1536, and a 700dp cap at 2 px/dp is 1400, so the
        // window becomes 1400px wide, centered, with content height.
        int w = Math.round(activity.getResources().getDisplayMetrics().widthPixels * widthRatio);
        w = Math.min(w, dp2px(activity, maxWidthDp));
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = w;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        win.setGravity(Gravity.CENTER);
    }

    /** 调试辅助：用于日志确认当前窗口尺寸状态。 */
    public static String describe(Context ctx) {
        // Reports the raw size class integers, not their constant names.
        return "window=" + windowWidthDp(ctx) + "x" + windowHeightDp(ctx) + "dp"
                + " sw=" + smallestWidthDp(ctx) + "dp"
                + " widthClass=" + widthSizeClass(ctx)
                + " heightClass=" + heightSizeClass(ctx)
                + " isTablet=" + isTablet(ctx);
    }

    /** 宽度尺寸等级（按 >= 阈值比较，相邻档不重叠）。 */
    public static final int SIZE_COMPACT = 0;
    /**
     * The size values rise with width, and callers rely on comparisons such as >= SIZE_EXPANDED.
     */
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_EXPANDED = 2;
    public static final int SIZE_LARGE = 3;
    public static final int SIZE_XLARGE = 4;

    /** 高度尺寸等级。 */
    public static final int HEIGHT_COMPACT = 0;
    public static final int HEIGHT_MEDIUM = 1;
    public static final int HEIGHT_EXPANDED = 2;

    /**
     * Thresholds are checked from widest down, so each boundary belongs to the upper class. For
     * example, 840dp is EXPANDED while 839dp is MEDIUM.
     */
    public static int widthSizeClass(int widthDp) {
        if (widthDp >= 1600) return SIZE_XLARGE;
        if (widthDp >= 1200) return SIZE_LARGE;
        if (widthDp >= 840) return SIZE_EXPANDED;
        if (widthDp >= 600) return SIZE_MEDIUM;
        return SIZE_COMPACT;
    }

    /**
     * For example, 480dp is MEDIUM and 479dp is COMPACT.
     */
    public static int heightSizeClass(int heightDp) {
        if (heightDp >= 900) return HEIGHT_EXPANDED;
        if (heightDp >= 480) return HEIGHT_MEDIUM;
        return HEIGHT_COMPACT;
    }

    // ----------------------------------------------------------------------
    // AndroidAutoSize 设计基准宽度。
    // ----------------------------------------------------------------------

    /**
     * AutoSize 手机端设计基准宽度（dp）。
     */
    public static final float AUTOSIZE_DESIGN_WIDTH_DP = 420f;

    /**
     * AutoSize 设计基准宽度（dp）：手机固定用 {@link #AUTOSIZE_DESIGN_WIDTH_DP}；
     * 平板用屏幕宽度（优先取 AutoSizeConfig，否则取 DisplayMetrics.widthPixels）除以 px/dp 缩放，
     * 即按真实窗口 dp 宽度设计，不再被手机基准压缩。
     */
    public static float autoSizeDesignWidthDp(Context ctx) {
        // 手机（sw < 600dp）一律用设计基准 420。
        if (!isTablet(ctx)) return AUTOSIZE_DESIGN_WIDTH_DP;
        // Any Throwable from AutoSizeConfig, including one from a library that is not set up, is
        // swallowed, and DisplayMetrics is used instead.
        float screenWidthPx = 0f;
        try {
            screenWidthPx = AutoSizeConfig.getInstance().getScreenWidth();
        } catch (Throwable ignored) {
        }
        if (screenWidthPx <= 0) {
            screenWidthPx = ctx.getResources().getDisplayMetrics().widthPixels;
        }
        float densityX = pxPerDp(ctx);
        // If no positive width or ratio can be found, the phone baseline is returned so callers
        // never divide by zero. Example: 2560px at 2 px/dp gives 1280dp.
        if (screenWidthPx <= 0 || densityX <= 0) return AUTOSIZE_DESIGN_WIDTH_DP;
        return screenWidthPx / densityX;
    }

    // ----------------------------------------------------------------------
    // 内容列限宽：平板 / 宽窗口时给页面主体列套 contentMaxWidthPx 并居中。
    // ----------------------------------------------------------------------

    /**
     * 给一个 view 树里的「逻辑内容列」套最大宽度；不破坏列表/网格内部滚动。
     *
     * <p>判定依据：在给定 root 下不超过 depth=6，寻找第一个 ScrollView/NestedScrollView，
     * 若它唯一的子级是 ViewGroup 且其中不含 RecyclerView/ListView/GridView/ViewPager，
     * 就把该子级当作页面主体列套限宽。找不到 → 跳过。</p>
     *
     * @param pageRoot 页面根 View（通常是 R.layout 的 root 或 activity 的 contentView）。
     * @return applyMaxWidth 的返回值；0 表示 no-op。
     */
    public static int applyContentColumnLimit(View pageRoot) {
        if (pageRoot == null) return 0;
        // The size class is checked before walking the tree, so compact windows return 0 without
        // traversal.
        int maxWidthPx = contentMaxWidthPx(pageRoot.getContext());
        if (maxWidthPx <= 0) return 0;
        View logicalColumn = findContentColumn(pageRoot, 0);
        if (logicalColumn == null) return 0;
        return applyMaxWidth(logicalColumn, maxWidthPx);
    }

    /** 便利：从 Activity 取 android.R.id.content 的第一个子 View，复用上面的逻辑。 */
    public static int applyContentColumnLimit(Activity activity) {
        // The cast assumes android.R.id.content is a ViewGroup. Its first child is treated as the
        // page root.
        ViewGroup contentRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        if (contentRoot == null || contentRoot.getChildCount() == 0) return 0;
        return applyContentColumnLimit(contentRoot.getChildAt(0));
    }

    private static View findContentColumn(View root, int depth) {
        // The root is depth 0, so at most seven levels are examined.
        if (root == null || depth > 6) return null;
        // A scroll container ends this branch whether or not it yields a column. Scroll containers
        // nested inside it are never examined, but later siblings of it still are.
        if (isScrollContainer(root)) {
            // 滚动容器本身不套限宽，只给它唯一的 child 套限宽。
            ViewGroup g = (ViewGroup) root;
            // Containers with zero or several children give no column, because the single-child
            // content of a scroll view is what gets limited.
            if (g.getChildCount() == 1) {
                View child = g.getChildAt(0);
                // 子级内含列表/网格/ViewPager 时不套限宽。
                if (child instanceof ViewGroup && !containsCollection((ViewGroup) child, 0)) {
                    return child;
                }
            }
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                // Depth-first, pre-order search. The first match among the children wins, and
                // later siblings are skipped.
                View column = findContentColumn(child, depth + 1);
                if (column != null) return column;
            }
        }
        return null;
    }

    private static boolean isScrollContainer(View v) {
        // HorizontalScrollView is not a ScrollView subclass, so it is not matched here.
        return v instanceof ScrollView
                || v instanceof NestedScrollView;
    }

    /** depth 限制避免在很深的 View 树上过度遍历。 */
    private static boolean containsCollection(ViewGroup g, int depth) {
        // Depths 0 to 4 are scanned, so collections more than five levels below the scroll child
        // go unnoticed.
        if (depth > 4) return false;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // instanceof also matches subclasses of these collection views.
            if (c instanceof RecyclerView
                    || c instanceof ListView
                    || c instanceof GridView
                    || c instanceof ViewPager) {
                return true;
            }
            if (c instanceof ViewGroup && containsCollection((ViewGroup) c, depth + 1)) {
                return true;
            }
        }
        return false;
    }

}
