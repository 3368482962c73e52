/*
 * Static helpers for an activity's status bar: making it transparent with content drawn
 * underneath, switching its icons between dark and light, and sizing a placeholder view to the
 * bar's height. setPaddingTop takes a colour from the background of the sibling just below the
 * placeholder and hands it to StatusBarInsets.applyToSpacer, which treats 0 as "no colour".
 * Backgrounds that are not a ColorDrawable are drawn into a 1x1 bitmap and the pixel is read.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

public class StatueBarUtils {

	/**
	 * 设置窗口为透明状态栏模式
	 * 
	 * @param activity
	 */
	public static void setTransparentForWindow(final Activity activity) {
		activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
		// setSystemUiVisibility replaces the whole flag set, so a LIGHT_STATUS_BAR flag set
		// earlier is cleared here; call setStatusBarTextColorBlack after this method, not before.
		activity.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/**
	 * 改变状态栏（字）为黑色
	 *
	 * @param activity 当前"活动"的上下文
	 */
	public static void setStatusBarTextColorBlack(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		// ORs into the current flags so the layout flags from setTransparentForWindow survive.
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/// 设置暗色模式 (darkMode 为 true 时状态栏图标为深色)
	public static void darkModeForM(Window window, boolean darkMode) {
		//首先清除透明状态栏 Flag, 状态栏设为透明
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// The colour set on the next line is only drawn while this flag is on and
		// FLAG_TRANSLUCENT_STATUS is off.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		//然后拿出当前 Flag
		int uiFlags = window.getDecorView().getSystemUiVisibility();
		if (darkMode) {
			uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			// Clearing the bit brings back light icons while keeping every other flag.
			uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		window.getDecorView().setSystemUiVisibility(uiFlags);
	}

	/**
	 * 把 View 作为状态栏高度占位, 常用于没有使用原生标题栏时, 需要设置高度延伸.
	 * 逻辑在 {@link StatusBarInsets#applyToSpacer}; 占位色取紧邻下方兄弟的背景色.
	 * 副作用: View 会被设置 WindowInsets 监听器.
	 * @param activity
	 * @param margin   占位控件, 高度被设为状态栏高度
	 */
	public static void setPaddingTop(final Activity activity, final View margin) {
		if (margin == null) {
			return;
		}
		// null means no opaque neighbour, and it becomes 0, which applyToSpacer reads as "leave
		// transparent and do not touch the window colour".
		Integer background = neighborBarColor(margin);
		StatusBarInsets.applyToSpacer(margin, background == null ? 0 : background);
	}

	/**
	 * 读 spacer 紧邻下方兄弟的背景色, 用作高度带的颜色.
	 * 只接受不透明的颜色; 没有兄弟、没有背景或颜色不透明度不足时返回 null (由调用方用透明).
	 */
	private static Integer neighborBarColor(View spacer) {
		ViewParent parent = spacer.getParent();
		if (!(parent instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) parent;
		int idx = group.indexOfChild(spacer);
		// The spacer is the last child when idx + 1 equals the count, e.g. index 2 of 3 children.
		if (idx < 0 || idx + 1 >= group.getChildCount()) {
			return null;
		}
		Drawable bg = group.getChildAt(idx + 1).getBackground();
		if (bg == null) {
			return null;
		}
		int color = sampleColor(bg);
		// Only fully opaque colours are accepted, so 0x80FFFFFF gives null.
		return Color.alpha(color) == 255 ? color : null;
	}

	/**
	 * 取背景的代表色: ColorDrawable 直接返回其色; 否则把 drawable 画到 1x1 位图问像素. 失败返回透明.
	 */
	private static int sampleColor(Drawable d) {
		if (d instanceof ColorDrawable) {
			return ((ColorDrawable) d).getColor();
		}
		try {
			// The sibling's drawable is shared with that view, so its bounds are saved here and
			// restored after the probe draw.
			Rect saved = d.copyBounds();
			Bitmap small = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(small);
			// Squeezing the drawable into a 1x1 area lets the single pixel stand for it.
			d.setBounds(0, 0, 1, 1);
			d.draw(canvas);
			int color = small.getPixel(0, 0);
			d.setBounds(saved);
			small.recycle();
			return color;
		} catch (Exception e) {
			// Transparent has alpha 0, so neighborBarColor turns it into null.
			return Color.TRANSPARENT;
		}
	}

}
