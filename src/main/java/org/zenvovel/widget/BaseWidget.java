/*
 * An abstract Android reader view that ties together touch gestures, screen brightness, text
 * margins, footer drawing and page-turn animation, leaving the book, pages, renderer, footer and
 * table of contents to subclasses. Touch events go to a scale detector first and reach the gesture
 * detector only while no scale is in progress; both report to one listener that the subclass
 * builds. Brightness is split between the window brightness level and a paint color level that
 * dims the picture below 25 percent. The animation provider is rebuilt lazily whenever the
 * configured animation type changes and is stopped on every size change, while attach, detach and
 * visibility changes start and stop a shared timer.
 */
package org.zenvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.GestureDetectorCompat;

import java.util.HashMap;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.util.PageIndex;
import org.zenvovel.util.ScreenBrightnessUtil;
import org.zenvovel.util.TimerHelper;
import org.zenvovel.util.ViewUtil;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.PainterWithLog;
import org.zenvovel.view.options.ColorProfile;
import org.zenvovel.view.options.EInkOptions;
import org.zenvovel.view.options.FooterOptions;
import org.zenvovel.view.options.ViewOptions;
import org.zenvovel.widget.options.PageTurningOptions;

public abstract class BaseWidget extends View {
	private final GestureDetectorCompat gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private volatile Insets extraInsets;

	/**
	 * Shared with the subclasses as the page bitmap cache; resetPageCache empties it.
	 */
	protected final BitmapManager bitmapManager = new BitmapManager(3);
	/**
	 * Paint used to blit page and footer bitmaps; setScreenBrightness pushes the dimming color
	 * level into it.
	 */
	protected final Paint paint = new Paint();

	public BaseWidget(Context context) {
		super(context);
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, gestureListener);
	}

	public BaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, gestureListener);
	}

	public BaseWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, gestureListener);
	}

	public BaseWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, gestureListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TimerHelper.instance().startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		TimerHelper.instance().stopTimer();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Runs the shared timer only while the window is visible, so it stops when the view is
		// hidden without being detached.
		if (visibility == VISIBLE) {
			TimerHelper.instance().startTimer();
		} else {
			TimerHelper.instance().stopTimer();
		}
	}

	public boolean showsTwoPages() {
		// horizontal gives two pages only in landscape, vertical in portrait or square, both
		// always; any other setting gives one page.
		switch (ViewOptions.instance(getContext()).twoColumnView.getValue()) {
			default:
				return false;
			case horizontal:
				return getWidth() > getHeight();
			case vertical:
				return getWidth() <= getHeight();
			case both:
				return true;
		}
	}

	public void setExtraTextInsets(Insets insets) {
		// Null clears the extra insets; either way a repaint is requested only when the stored
		// value actually changes.
		if (insets == null) {
			if (extraInsets != null) {
				extraInsets = insets;
				repaint();
			}
		} else {
			if (!insets.equals(extraInsets)) {
				extraInsets = insets;
				repaint();
			}
		}
	}

	public int leftMargin() {
		// Reads the volatile field once so the null check and the use see the same insets object.
		Insets insets = extraInsets;
		return ViewOptions.instance(getContext()).leftMargin.getValue() +
			(insets != null ? insets.left : 0);
	}

	public int rightMargin() {
		Insets insets = extraInsets;
		return ViewOptions.instance(getContext()).rightMargin.getValue() +
			(insets != null ? insets.right : 0);
	}

	public int topMargin() {
		Insets insets = extraInsets;
		return ViewOptions.instance(getContext()).topMargin.getValue() +
			(insets != null ? insets.top : 0);
	}

	public int bottomMargin() {
		Insets insets = extraInsets;
		return ViewOptions.instance(getContext()).bottomMargin.getValue() +
			(insets != null ? insets.bottom : 0);
	}

	/**
	 * Initialized before any constructor body runs, so the detectors at construction receive a
	 * non-null listener; createGestureListener is therefore called while subclass fields are still
	 * unset.
	 */
	private final GestureListener gestureListener = createGestureListener();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			// Events that the gesture detector does not consume are passed to onMissingEvent;
			// returning true keeps all events of the gesture coming to this view.
			if (!gestureDetector.onTouchEvent(event)) {
				gestureListener.onMissingEvent(event);
			}
		}
		return true;
	}

	protected abstract GestureListener createGestureListener();

	public FooterOptions footerOptions() {
		return FooterOptions.get(getContext(), "Base");
	}

	public ColorProfile colorProfile() {
		return ColorProfile.currentProfile(getContext());
	}

	public final ColorProfile colorProfile(String profileName) {
		return ColorProfile.get(getContext(), profileName);
	}

	public final void setColorProfileName(String profileName) {
		ViewOptions.instance(getContext()).colorProfileName.setValue(profileName);
	}

	/**
	 * Null means no dimming; otherwise a value from 96 (at 0 percent) up to 248 (at 24 percent)
	 * set by setScreenBrightness.
	 */
	protected volatile Integer colorLevel;

	public final void setScreenBrightness(int percent, boolean showToast) {
		Activity activity = ViewUtil.findContainingActivity(this);
		if (activity != null) {
			ViewOptions viewOptions = ViewOptions.instance(activity);
			int minLevel = viewOptions.minScreenBrightnessLevel.getValue();
			// Clamps to the range from the configured minimum to 100; when the minimum is 25 or
			// more the dimming branch below is never taken.
			if (percent < minLevel) {
				percent = minLevel;
			} else if (percent > 100) {
				percent = 100;
			}

			final float brightnessLevel;
			final Integer oldColorLevel = this.colorLevel;

			// below 25% the screen stays at minimal brightness and the picture is dimmed via color level
			if (percent >= 25) {
				// With minLevel 10 and percent 60 this gives 0.1 + 0.35 * 90 / 75 = 0.52; percent
				// 100 gives exactly 1.0.
				brightnessLevel = 0.01f * minLevel + 0.01f * (percent - 25) * (100 - minLevel) / 75;
				this.colorLevel = null;
			} else {
				// With percent 10 this gives 96 + 1590 / 25 = 96 + 63 = 159 using integer
				// division.
				this.colorLevel = 96 + Math.max(percent, 0) * 159 / 25;
				brightnessLevel = 0.01f * minLevel;
			}

			ScreenBrightnessUtil.setLevel(activity, brightnessLevel);

			if (oldColorLevel != this.colorLevel) {
				// Applies the new color level (or null when leaving dimming) to the shared paint
				// and schedules a redraw.
				WidgetUtil.setColorLevel(paint, this.colorLevel);
				postInvalidate();
			}

			// The clamped percent is what gets stored, not the requested value.
			viewOptions.screenBrightnessLevel.setValue(percent);

			if (showToast) {
				showInfo(percent + "%");
			}
		}
	}

	public final int getScreenBrightness() {
		Activity activity = ViewUtil.findContainingActivity(this);
		if (activity == null) {
			// Without a containing activity the brightness cannot be read, so a fixed 50 is
			// returned.
			return 50;
		} else if (colorLevel != null) {
			// Inverse of the dimming formula with integer truncation: colorLevel 159 gives 63 * 25
			// / 159 = 9, not the 10 that produced it.
			return (colorLevel - 96) * 25 / 159;
		} else {
			int minLevel = ViewOptions.instance(activity).minScreenBrightnessLevel.getValue();
			Float level = ScreenBrightnessUtil.level(activity);
			if (level == null) {
				level = 0.5f;
			}
			// Inverse of the window brightness formula: with minLevel 10 and level 0.52 it gives
			// 25 + 75 * 0.42 / 0.9, about 60, truncated to int; an unknown level is taken as 0.5.
			return 25 + (int) (75 * (level - 0.01f * minLevel) / (0.01f * (100 - minLevel)));
		}
	}

	protected void hideSelectionPanel() {
	}

	protected void showSelectionPanel() {
	}

	protected void hideTextSearchPanel() {
	}

	public void searchInText(String query) {
	}

	private Integer myBatteryLevel;

	public Integer getBatteryLevel() {
		return myBatteryLevel;
	}

	public void setBatteryLevel(int percent) {
		// The first reported level is always stored; later calls redraw only when the value
		// differs.
		if (myBatteryLevel == null || percent != myBatteryLevel) {
			myBatteryLevel = percent;
			postInvalidate();
		}
	}

	protected final ViewOptions.ProgressIndicatorType progressIndicatorType() {
		return ViewOptions.instance(getContext()).indicatorType.getValue();
	}

	protected final boolean isScrollbarShown() {
		switch (progressIndicatorType()) {
			case scroller:
			case scrollerAsProgress:
				return true;
			default:
				return false;
		}
	}

	private Bitmap myFooterBitmap;

	/**
	 * Returns true when there is no footer; otherwise returns whatever footer.paint reports.
	 */
	protected final boolean drawFooter(Canvas canvas, AnimationProvider animator) {
		final Footer footer = getFooter();
		if (footer == null) {
			myFooterBitmap = null;
			return true;
		}
		final int w = getWidth();
		final int h = footer.height();

		// The footer bitmap is reused across frames and recreated only when the view width or
		// footer height changes.
		if (myFooterBitmap != null &&
				(myFooterBitmap.getWidth() != w ||
						myFooterBitmap.getHeight() != h)) {
			myFooterBitmap = null;
		}
		if (myFooterBitmap == null) {
			// RGB_565 has no alpha channel, so the footer bitmap is opaque.
			myFooterBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		// Geometry places the footer area just below the main area; the scrollbar width is
		// reserved only for scroller indicator types.
		final Painter painter = new Painter(
			getContext(),
			new Painter.Geometry(
				w, getHeight(),
				w, h,
				0, getMainAreaHeight()
			),
			isScrollbarShown() ? getVerticalScrollbarWidth() : 0
		);
		final boolean result = footer.paint(new Canvas(myFooterBitmap), painter);
		final int footerTopY = getMainAreaHeight();
		// During a page-turn animation the animation provider draws the footer bitmap; otherwise
		// it is drawn directly at the top of the footer area.
		if (animator != null) {
			animator.drawFooterBitmap(canvas, myFooterBitmap, footerTopY);
		} else {
			canvas.drawBitmap(myFooterBitmap, 0, footerTopY, paint);
		}
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Stops any page-turn animation in progress when the view is resized.
		getAnimationProvider().terminate();
	}

	public final int getMainAreaHeight() {
		final int h = getHeight();
		final Footer footer = getFooter();
		// For example a 1000 pixel high view with a 40 pixel footer leaves 960 for the main area.
		return footer != null ? h - footer.height() : h;
	}

	protected AnimationType getAnimationType() {
		// E-ink screens always get no animation, whatever the page-turning setting is.
		if (EInkOptions.instance(getContext()).screenIsEInk.getValue()) {
			return AnimationType.none;
		} else {
			return PageTurningOptions.instance(getContext()).animation.getValue();
		}
	}


	private AnimationProvider myAnimationProvider;
	private AnimationType myAnimationType;
	private int myStoredLayerType = -1;

	protected final AnimationProvider getAnimationProvider() {
		final AnimationType type = getAnimationType();
		// Builds a new provider on first use and each time the configured animation type differs
		// from the one in use.
		if (myAnimationProvider == null || myAnimationType != type) {
			myAnimationType = type;
			// Puts back the layer type saved when curl was chosen, so the software layer curl
			// forces does not outlive it.
			if (myStoredLayerType != -1) {
				setLayerType(myStoredLayerType, null);
			}
			switch (type) {
				case none:
					myAnimationProvider = new NoneAnimationProvider(this);
					break;
				case curl:
					// Saves the current layer type before forcing software rendering for curl.
					myStoredLayerType = getLayerType();
					myAnimationProvider = new CurlAnimationProvider(this);
					setLayerType(LAYER_TYPE_SOFTWARE, null);
					break;
				case slide:
					myAnimationProvider = new SlideAnimationProvider(this);
					break;
				case slideOldStyle:
					myAnimationProvider = new SlideOldStyleAnimationProvider(this);
					break;
				case shift:
					myAnimationProvider = new ShiftAnimationProvider(this);
					break;
			}
		}
		return myAnimationProvider;
	}

	protected void drawScreenshot(Canvas canvas) {
		// Clears the whole view area, footer included, using the current color profile.
		new Painter(
			getContext(),
			new Painter.Geometry(
				getWidth(), getHeight(),
				getWidth(), getHeight(),
				0, 0
			),
			0
		).clear(canvas, colorProfile());
	}

	public void resetPageCache() {
		// Evicts every cached page bitmap so the next draw renders pages again.
		bitmapManager.reset();
	}

	public void showProgressIndicator() {
	}

	public void hideProgressIndicator() {
	}

	protected void showInfo(String info) {
	}

	public abstract void onAnimationEnd(PageIndex pageIndex);

	public final void showPopup(int resourceId) {
		showPopup(getContext().getString(resourceId));
	}

	public boolean hidePopup() {
		return false;
	}

	public void showPopup(String text) {
	}

	public void clearView() {
		showInfo(null);
	}

	public void repaint() {
		postInvalidate();
	}

	public final Painter createPainter() {
		// Geometry covers only the main area above the footer, with scrollbar width reserved for
		// scroller indicator types.
		return new Painter(
			getContext(),
			new Painter.Geometry(
				getWidth(), getHeight(),
				getWidth(), getMainAreaHeight(),
				0, 0
			),
			isScrollbarShown() ? getVerticalScrollbarWidth() : 0
		);
	}

	public final PainterWithLog createPainterWithLog() {
		// Same geometry as createPainter, built as a PainterWithLog.
		return new PainterWithLog(
			getContext(),
			new Painter.Geometry(
				getWidth(), getHeight(),
				getWidth(), getMainAreaHeight(),
				0, 0
			),
			isScrollbarShown() ? getVerticalScrollbarWidth() : 0
		);
	}

	public void onContentUpdated() {
	}

	public void drawSelectionCursor(Canvas canvas, Point point, boolean isMiddle) {
	}

	public abstract Book book();

	public abstract PageInText pageInText();

	public abstract BitmapManager.Renderer renderer(PageIndex pageIndex);

	public abstract TableOfContents tableOfContents();

	public abstract void cancelTouchFeedback();

	public abstract boolean jumpBack();

	public abstract HashMap<Integer, Integer> pageMap(TableOfContents toc);

	public abstract Integer currentTOCReference();

	public abstract void gotoBookmark(Bookmark bookmark);

	public abstract void showTouchFeedback(Point point);

	protected abstract Footer getFooter();
}
