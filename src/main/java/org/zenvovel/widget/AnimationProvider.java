package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

import org.zenvovel.util.Direction;
import org.zenvovel.util.PageIndex;
import org.zenvovel.widget.options.PageTurningOptions;

/**
 * Turns pages on a BaseWidget. A turn is a drag from a start point to an end point: the finger
 * moves the end point by hand, and an animation moves it on until the turn is complete (or back to
 * the start when the turn is given up). When the animation stops the widget gets onAnimationEnd
 * with the page now shown, and terminate2 ends the turn once the widget has moved its pages.
 */
public abstract class AnimationProvider {
	public enum Mode {
		NoScrolling,
		PreManualScrolling,
		ManualScrolling,
		AnimatedScrollingForward,
		AnimatedScrollingBackward,
		TerminatedScrollingForward,
		TerminatedScrollingBackward
	}

	protected final BaseWidget widget;

	private volatile Mode mode = Mode.NoScrolling;
	private PageIndex pageToScrollTo = PageIndex.current;

	protected Direction direction = Direction.rightToLeft;
	protected int width;
	protected int height;
	protected int startX;
	protected int startY;
	protected int endX;
	protected int endY;

	private long animationStart;
	private long animationDuration;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;

	protected AnimationProvider(BaseWidget widget) {
		this.widget = widget;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Stops at once, whatever is going on.
	 */
	public final void terminate() {
		mode = Mode.NoScrolling;
		pageToScrollTo = PageIndex.current;
	}

	/**
	 * Ends a turn whose animation has finished.
	 */
	public final void terminate2() {
		if (mode == Mode.TerminatedScrollingForward || mode == Mode.TerminatedScrollingBackward) {
			terminate();
		}
	}

	public final boolean inProgress() {
		return mode != Mode.NoScrolling && mode != Mode.PreManualScrolling;
	}

	protected Direction direction() {
		return PageTurningOptions.instance(widget.getContext()).flickPageTurningDirection.getValue();
	}

	/**
	 * How far the end point moves from the start for a complete turn.
	 */
	protected int travel() {
		return direction.isHorizontal ? width : height;
	}

	private void setup() {
		direction = direction();
		width = widget.getWidth();
		height = widget.getMainAreaHeight();
	}

	public final void startManualScrolling(int x, int y) {
		if (mode != Mode.NoScrolling && mode != Mode.PreManualScrolling) {
			return;
		}
		setup();
		mode = Mode.PreManualScrolling;
		startX = endX = x;
		startY = endY = y;
	}

	public final void scrollTo(int x, int y) {
		if (mode == Mode.PreManualScrolling || mode == Mode.ManualScrolling) {
			mode = Mode.ManualScrolling;
			endX = x;
			endY = y;
		}
	}

	/**
	 * The page a drag from the start point to (x, y) turns to.
	 */
	public final PageIndex getPageToScrollTo(int x, int y) {
		switch (direction) {
			default:
			case rightToLeft:
				return x < startX ? PageIndex.next : PageIndex.previous;
			case leftToRight:
				return x > startX ? PageIndex.next : PageIndex.previous;
			case up:
				return y < startY ? PageIndex.next : PageIndex.previous;
			case down:
				return y > startY ? PageIndex.next : PageIndex.previous;
		}
	}

	public final PageIndex getPageToScrollTo() {
		switch (mode) {
			case NoScrolling:
			case PreManualScrolling:
				return PageIndex.current;
			case ManualScrolling:
				return getPageToScrollTo(endX, endY);
			default:
				return pageToScrollTo;
		}
	}

	/**
	 * The sign of the end point's move along the axis for a turn to the page.
	 */
	protected final int sign(PageIndex page) {
		final boolean forward = page == PageIndex.next;
		switch (direction) {
			default:
			case rightToLeft:
			case up:
				return forward ? -1 : 1;
			case leftToRight:
			case down:
				return forward ? 1 : -1;
		}
	}

	/**
	 * How far the end point has moved towards the page being turned to.
	 */
	protected final int shift() {
		return direction.isHorizontal ? endX - startX : endY - startY;
	}

	public final int getScrolledPercent() {
		final int travel = travel();
		return travel > 0 ? Math.min(100, Math.abs(shift()) * 100 / travel) : 0;
	}

	/**
	 * A whole turn, as after a tap: it starts at the edge the page leaves by.
	 */
	public final void startAnimatedScrolling(PageIndex page) {
		if (page == PageIndex.current || (mode != Mode.NoScrolling && mode != Mode.PreManualScrolling)) {
			return;
		}
		setup();
		pageToScrollTo = page;
		final int sign = sign(page);
		startX = endX = direction.isHorizontal ? (sign < 0 ? width : 0) : width / 2;
		startY = endY = direction.isHorizontal ? height : (sign < 0 ? height : 0);
		animate(Mode.AnimatedScrollingForward, true);
	}

	/**
	 * Ends a drag at (x, y): the turn is completed when the finger went far enough, otherwise the
	 * page goes back.
	 */
	public final void startAnimatedScrolling(int x, int y) {
		if (mode != Mode.ManualScrolling) {
			terminate();
			return;
		}
		endX = x;
		endY = y;
		pageToScrollTo = getPageToScrollTo(x, y);
		final float minDistance =
			PageTurningOptions.instance(widget.getContext()).resolvedMinForwardFlickDistance(widget.getContext());
		final boolean complete = Math.abs(shift()) >= Math.min(minDistance, travel() / 2);
		animate(complete ? Mode.AnimatedScrollingForward : Mode.AnimatedScrollingBackward, complete);
	}

	private void animate(Mode animationMode, boolean complete) {
		fromX = endX;
		fromY = endY;
		toX = endX;
		toY = endY;
		final int target = complete ? sign(pageToScrollTo) * travel() : 0;
		if (direction.isHorizontal) {
			toX = startX + target;
		} else {
			toY = startY + target;
		}
		animationDuration = animationDuration(Math.abs(direction.isHorizontal ? toX - fromX : toY - fromY));
		animationStart = SystemClock.uptimeMillis();
		mode = animationMode;
		widget.postInvalidate();
	}

	/**
	 * Milliseconds for the end point to cover the distance: a whole turn takes from 700 ms at
	 * speed 1 down to 155 ms at speed 15.
	 */
	protected long animationDuration(int distance) {
		final int speed = PageTurningOptions.instance(widget.getContext()).animationSpeed.getValue();
		return 2800L / (speed + 3) * distance / Math.max(1, travel());
	}

	/**
	 * Moves an animation on to the current time; at its end the widget is told which page is
	 * shown now.
	 */
	private void advance() {
		final long elapsed = SystemClock.uptimeMillis() - animationStart;
		if (elapsed >= animationDuration) {
			endX = toX;
			endY = toY;
			if (mode == Mode.AnimatedScrollingForward) {
				mode = Mode.TerminatedScrollingForward;
				widget.onAnimationEnd(pageToScrollTo);
			} else {
				mode = Mode.TerminatedScrollingBackward;
				widget.onAnimationEnd(PageIndex.current);
			}
		} else {
			final float t = (float) elapsed / animationDuration;
			final float eased = 1 - (1 - t) * (1 - t);
			endX = fromX + Math.round((toX - fromX) * eased);
			endY = fromY + Math.round((toY - fromY) * eased);
			widget.postInvalidate();
		}
	}

	public final void draw(Canvas canvas) {
		if (mode == Mode.AnimatedScrollingForward || mode == Mode.AnimatedScrollingBackward) {
			advance();
		}
		final PageIndex page = getPageToScrollTo();
		if (page == PageIndex.current || mode == Mode.TerminatedScrollingBackward) {
			drawPage(canvas, PageIndex.current, 0, 0);
		} else {
			drawInternal(canvas, page);
		}
	}

	/**
	 * Draws a frame of the turn to the page, previous or next.
	 */
	protected abstract void drawInternal(Canvas canvas, PageIndex page);

	public void drawFooterBitmap(Canvas canvas, Bitmap footerBitmap, int y) {
		canvas.drawBitmap(footerBitmap, 0, y, widget.paint);
	}

	protected final boolean drawPage(Canvas canvas, PageIndex page, int left, int top) {
		return widget.bitmapManager.drawBitmap(widget.renderer(page), canvas, left, top, widget.paint);
	}

	protected final Bitmap pageBitmap(PageIndex page) {
		return widget.bitmapManager.getBitmap(widget.renderer(page));
	}
}
