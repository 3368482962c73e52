/*
 * Draws the same side-by-side slide as the plain slide turn, plus a grey line at the seam between
 * the pages; the footer keeps the base drawing, so it does not move.
 */
package org.zenvovel.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.zenvovel.util.PageIndex;

/**
 * Both pages move together with a thin line between them; the footer stays in place.
 */
public final class SlideOldStyleAnimationProvider extends AnimationProvider {
	private final Paint linePaint = new Paint();

	public SlideOldStyleAnimationProvider(BaseWidget widget) {
		super(widget);
		linePaint.setColor(0xFF7F7F7F);
	}

	@Override
	protected void drawInternal(Canvas canvas, PageIndex page) {
		final int offset = shift();
		final int other = offset - sign(page) * travel();
		// The seam is the larger offset, the left or top edge of the later page: e.g. offset -300
		// and other 780 give 780; going back, 300 and -780 give 300.
		final int border = Math.max(offset, other);
		if (direction.isHorizontal) {
			drawPage(canvas, PageIndex.current, offset, 0);
			drawPage(canvas, page, other, 0);
			canvas.drawLine(border, 0, border, height, linePaint);
		} else {
			drawPage(canvas, PageIndex.current, 0, offset);
			drawPage(canvas, page, 0, other);
			canvas.drawLine(0, border, width, border, linePaint);
		}
	}
}
