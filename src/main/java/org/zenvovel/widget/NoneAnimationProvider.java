package org.zenvovel.widget;

import android.graphics.Canvas;

import org.zenvovel.util.PageIndex;

/**
 * Turns pages at once: the current page stays until the turn is done.
 */
public final class NoneAnimationProvider extends AnimationProvider {
	public NoneAnimationProvider(BaseWidget widget) {
		super(widget);
	}

	@Override
	protected long animationDuration(int distance) {
		return 0;
	}

	@Override
	protected void drawInternal(Canvas canvas, PageIndex page) {
		drawPage(canvas, getMode() == Mode.TerminatedScrollingForward ? page : PageIndex.current, 0, 0);
	}
}
