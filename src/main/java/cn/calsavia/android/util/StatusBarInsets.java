/*
 * Pads a root, pads a header or sizes a spacer by the status bar's top inset, and keeps the
 * window's status bar colour in step. Each entry point registers an insets listener and posts a
 * one-shot pass; the root and spacer also repeat the pass on every layout change. Each pass calls
 * an overwrite-style apply method with the result of requiredTopInset. Base paddings and heights
 * are recorded once in weak-keyed maps, so repeated passes give base plus inset instead of a
 * growing sum. While the inset is positive the window bar is made transparent and a view-drawn
 * band shows the colour; at 0 the window bar itself is painted.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.blankj.utilcode.util.BarUtils;

import java.util.WeakHashMap;

/**
 * 状态栏 inset 的处理层.
 * <ul>
 *   <li>{@link #topInset} —— 从 insets 取状态栏顶部高度.</li>
 *   <li>{@link #applyToRoot} —— 根布局挂载点: 设置根 padding + 绘制 TopBandDrawable
 *       色带 + 同步 window 状态栏颜色.</li>
 *   <li>{@link #applyToHeader} —— 页头挂载点: 把 inset 加到基础 padding (及固定高度) 上.</li>
 *   <li>{@link #applyToSpacer} —— 占位 spacer: 高度置为 inset 并着色.</li>
 * </ul>
 */
public final class StatusBarInsets {

	/** 各 View 在应用 inset 前的基础 padding: 覆写式应用前由此还原再加 inset, 杜绝累加鼓包. */
	private static final WeakHashMap<View, Integer> BASE_PADDING = new WeakHashMap<>();
	/** 各 View 增高前的基础高度: 让 LayoutParams.height 永远相对基础高度计算. */
	private static final WeakHashMap<View, Integer> BASE_HEIGHT = new WeakHashMap<>();

	/**
	 * Static-only holder.
	 */
	private StatusBarInsets() {}

	/**
	 * 从已请求的 insets 取状态栏顶部高度.
	 *
	 * @param insets 当前 WindowInsets (可为 null)
	 * @return 状态栏高度 (px), insets 为 null 时为 0
	 */
	public static int topInset(WindowInsetsCompat insets) {
		if (insets == null) {
			return 0;
		}
		// Clamped so a negative top never reaches padding or height arithmetic.
		return Math.max(
				insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
				0
		);
	}

	/**
	 * 立即可得的状态栏高度.
	 *
	 * 不依赖异步 WindowInsets: 已附着时取 1, 未附着时取 2:
	 *  1. View.getRootWindowInsets().getSystemWindowInsetTop()
	 *  2. BarUtils.getStatusBarHeight()
	 */
	private static int rawTopInset(View view) {
		// An attached view can read its insets synchronously, which is what lets the posted and
		// layout passes run without an insets object.
		if (view != null && view.getRootWindowInsets() != null) {
			return Math.max(view.getRootWindowInsets().getSystemWindowInsetTop(), 0);
		}
		// Before the view is attached, getRootWindowInsets is null, so the BarUtils height is used
		// instead.
		return BarUtils.getStatusBarHeight();
	}

	/**
	 * Subtracts how far the content view already sits below the screen top, then clamps at 0.
	 * Example: raw 72 with content at y 0 gives 72. With content at y 72 it gives 0, and then the
	 * listener's insets top is used if insets were passed.
	 */
	public static int requiredTopInset(View view, WindowInsetsCompat insets) {
		if (view == null) {
			return 0;
		}
		int raw = rawTopInset(view) - systemAppliedOffset(view);
		raw = Math.max(0, raw);
		return raw <= 0 && insets != null ? Math.max(0, topInset(insets)) : raw;
	}

	/**
	 * Returns 0 when there is no activity or window, or when the view is the content view itself,
	 * so nothing is subtracted.
	 */
	private static int systemAppliedOffset(View view) {
		Activity activity = findActivity(view.getContext());
		if (activity == null) {
			return 0;
		}
		Window window = activity.getWindow();
		if (window == null) {
			return 0;
		}
		View content = window.getDecorView().findViewById(android.R.id.content);
		if (content == null || content == view) {
			return 0;
		}
		return Math.max(locationY(content), 0);
	}

	private static int locationY(View view) {
		int[] location = new int[2];
		// location receives x then y; only y is needed.
		view.getLocationOnScreen(location);
		return location[1];
	}

	/**
	 * 根布局挂载点. 按根布局首个子类型分支:
	 * ScrollView/NestedScrollView 滚动根 —— padding 加在内部滚动子; 非滚动根 —— 加在根 padding.
	 * 注册 OnApplyWindowInsetsListener, 并同步 window.statusBarColor.
	 */
	public static void applyToRoot(final View root, final int bandColor) {
		if (root == null) {
			return;
		}
		// Recorded before any pass so every pass starts from the original padding.
		rememberBasePadding(root);
		// The insets are returned unconsumed so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				applyRootPadding(v, bandColor, requiredTopInset(v, insets));
				return insets;
			}
		});
		// Runs after the current frame, when the root is usually attached, so a value exists even
		// if no insets callback arrives.
		root.post(new Runnable() {
			@Override
			public void run() {
				applyRootPadding(root, bandColor, requiredTopInset(root, null));
			}
		});
		// 布局变化时用立即可得的高度重套一次 padding, 不依赖 insets 回调
		root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
				applyRootPadding(v, bandColor, requiredTopInset(v, null));
			}
		});
		// A layout change can move the content view, so the offset is recomputed there from
		// immediately available values.
		requestInsets(root);
	}

	/**
	 * 页头挂载点: 在基础顶部 padding 上加 inset; 页头有固定高度时同样加高.
	 */
	public static void applyToHeader(final View header, final int statusBarColor) {
		if (header == null) {
			return;
		}
		// The header has no layout-change listener, so it updates only from insets callbacks and
		// the single posted pass.
		rememberBasePadding(header);
		ViewCompat.setOnApplyWindowInsetsListener(header, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				applyHeaderPadding(v, statusBarColor, requiredTopInset(v, insets));
				return insets;
			}
		});
		header.post(new Runnable() {
			@Override
			public void run() {
				applyHeaderPadding(header, statusBarColor, requiredTopInset(header, null));
			}
		});
		requestInsets(header);
	}

	/**
	 * 占位 spacer 挂载点: 高度置 inset, 背景为 {@code barColor}, 并同步 window.statusBarColor.
	 * {@code barColor = 0} 时背景透明且不改状态栏颜色.
	 */
	public static void applyToSpacer(final View spacer, final int barColor) {
		if (spacer == null) {
			return;
		}
		// No base is recorded for the spacer because its height is set absolutely to the inset.
		ViewCompat.setOnApplyWindowInsetsListener(spacer, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				applySpacerHeight(v, barColor, requiredTopInset(v, insets));
				return insets;
			}
		});
		spacer.post(new Runnable() {
			@Override
			public void run() {
				applySpacerHeight(spacer, barColor, requiredTopInset(spacer, null));
			}
		});
		spacer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
				applySpacerHeight(v, barColor, requiredTopInset(v, null));
			}
		});
		requestInsets(spacer);
	}

	// ---- 内部应用 ----

	private static void applyRootPadding(View root, int bandColor, int top) {
		boolean scrollRoot = false;
		View scrollChild = null;
		// Only child 0 is examined; e.g. a FrameLayout whose first child is a NestedScrollView
		// counts as a scroll root.
		if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
			View first = ((ViewGroup) root).getChildAt(0);
			if (first instanceof ScrollView || first instanceof NestedScrollView) {
				scrollRoot = true;
				scrollChild = first;
			}
		}
		// 滚动根: 根不加 inset, 由内部滚动子承接
		int basePadding = BASE_PADDING.containsKey(root) ? BASE_PADDING.get(root) : 0;
		// Example: base 8 and top 72 give 80 for a plain root; a scroll root keeps 8 and passes
		// the 72 to its scroll child.
		int rootPadding = basePadding + (scrollRoot ? 0 : top);
		if (root.getPaddingTop() != rootPadding) {
			root.setPadding(root.getPaddingLeft(), rootPadding, root.getPaddingRight(), root.getPaddingBottom());
		}
		if (scrollRoot) {
			// The scroll child is never registered by applyToRoot, so its base is captured lazily
			// on the first pass.
			int scrollBase = BASE_PADDING.containsKey(scrollChild) ? BASE_PADDING.get(scrollChild)
					: scrollChild.getPaddingTop();
			if (!BASE_PADDING.containsKey(scrollChild)) {
				BASE_PADDING.put(scrollChild, scrollChild.getPaddingTop());
			}
			int scrollPadding = scrollBase + top;
			if (scrollChild.getPaddingTop() != scrollPadding) {
				scrollChild.setPadding(scrollChild.getPaddingLeft(), scrollPadding,
						scrollChild.getPaddingRight(), scrollChild.getPaddingBottom());
			}
		}
		// A foreground draws over the children, so the band covers content scrolled into the top
		// strip. An existing band only has its height updated and keeps its original colour.
		Drawable fg = root.getForeground();
		if (top > 0) {
			if (fg instanceof TopBandDrawable) {
				((TopBandDrawable) fg).setBandHeight(top);
			} else {
				root.setForeground(new TopBandDrawable(bandColor, top));
			}
		} else if (fg instanceof TopBandDrawable) {
			// Only a band created here is removed; any other foreground is left alone.
			root.setForeground(null);
		}
		syncStatusBar(root, top, bandColor);
	}

	private static void applyHeaderPadding(View header, int statusBarColor, int top) {
		// 覆写式: 基础 padding + inset, 避免重复应用时累加
		int basePadding = BASE_PADDING.containsKey(header) ? BASE_PADDING.get(header) : 0;
		int headerPadding = basePadding + top;
		if (header.getPaddingTop() != headerPadding) {
			header.setPadding(header.getPaddingLeft(), headerPadding, header.getPaddingRight(), header.getPaddingBottom());
		}
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		// Negative MATCH_PARENT or WRAP_CONTENT heights are skipped and grow through padding
		// alone. For a fixed 56 with top 72 the height becomes 128, always measured from the
		// stored 56.
		if (lp != null && lp.height > 0) {
			int base = BASE_HEIGHT.containsKey(header) ? BASE_HEIGHT.get(header) : lp.height;
			if (!BASE_HEIGHT.containsKey(header)) {
				BASE_HEIGHT.put(header, base);
			}
			int withInset = base + top;
			if (lp.height != withInset) {
				lp.height = withInset;
				header.setLayoutParams(lp);
			}
		}
		syncStatusBar(header, top, statusBarColor);
	}

	private static void applySpacerHeight(View spacer, int barColor, int top) {
		ViewGroup.LayoutParams lp = spacer.getLayoutParams();
		// An inset of 0 collapses the spacer to zero height.
		if (lp != null && lp.height != top) {
			lp.height = top;
			spacer.setLayoutParams(lp);
		}
		if (top > 0 && barColor != Color.TRANSPARENT) {
			spacer.setBackgroundColor(barColor);
		} else {
			spacer.setBackgroundColor(Color.TRANSPARENT);
		}
		// barColor 为 0 时不改状态栏颜色
		if (barColor != Color.TRANSPARENT) {
			syncStatusBar(spacer, top, barColor);
		}
	}

	/**
	 * Only the first call stores a value, so later calls made after padding has been changed
	 * cannot overwrite the base.
	 */
	private static void rememberBasePadding(View view) {
		if (!BASE_PADDING.containsKey(view)) {
			BASE_PADDING.put(view, view.getPaddingTop());
		}
	}

	/**
	 * 顶部 inset > 0 时状态栏设为透明, 露出下面的色带; inset == 0 时直接用 bandColor 着色.
	 * bandColor 为 0 时不处理.
	 */
	public static void syncStatusBar(View any, int top, int bandColor) {
		// Color.TRANSPARENT is 0, the shared "no colour" value.
		if (bandColor == Color.TRANSPARENT) {
			return;
		}
		Activity activity = findActivity(any.getContext());
		if (activity == null) {
			return;
		}
		Window window = activity.getWindow();
		if (window == null) {
			return;
		}
		try {
			// Example: top 72 makes the bar transparent so the band shows through; top 0 paints
			// the bar with bandColor directly.
			window.setStatusBarColor(top > 0 ? Color.TRANSPARENT : bandColor);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Requests once now and once after a post, so a view that is not yet attached still gets a
	 * dispatch once attached.
	 */
	public static void requestInsets(final View view) {
		if (view == null) {
			return;
		}
		ViewCompat.requestApplyInsets(view);
		view.post(new Runnable() {
			@Override
			public void run() {
				ViewCompat.requestApplyInsets(view);
			}
		});
	}

	public static Activity findActivity(Context context) {
		// Unwraps wrappers such as themed contexts until it reaches an Activity; a base that is
		// not a ContextWrapper ends the loop with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * 顶部状态栏区色带: 用单色填充顶部 {@code bandHeight} 像素, 盖住根布局顶部为状态栏留出的区域.
	 */
	static final class TopBandDrawable extends Drawable {
		private final Paint paint = new Paint();
		private int bandHeight;

		/**
		 * The colour is fixed here; setBandHeight changes only the height.
		 */
		TopBandDrawable(int color, int bandHeight) {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			this.bandHeight = bandHeight;
		}

		void setBandHeight(int height) {
			if (bandHeight == height) {
				return;
			}
			bandHeight = height;
			// Asks the host view to redraw with the new height.
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			if (bandHeight <= 0) {
				return;
			}
			Rect b = getBounds();
			// Only the strip from the top edge to top + bandHeight is filled; the rest of the
			// bounds stays undrawn.
			canvas.drawRect(b.left, b.top, b.right, b.top + bandHeight, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because most of the bounds are left clear.
			return PixelFormat.TRANSLUCENT;
		}
	}

}
