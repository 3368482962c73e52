/*
 * Draws a slide turn: the current page is offset by how far the drag has moved and the target page
 * follows one travel behind it, and on horizontal turns the footer bitmap is drawn at both
 * offsets.
 */
package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.zenvovel.util.PageIndex;

/**
 * Both pages move together, side by side or one above the other, the footer with them.
 */
public final class SlideAnimationProvider extends AnimationProvider {
	public SlideAnimationProvider(BaseWidget widget) {
		super(widget);
	}

	@Override
	protected void drawInternal(Canvas canvas, PageIndex page) {
		final int offset = shift();
		// E.g. rightToLeft, width 1080, drag 300 to the left towards next: sign -1, other = -300 +
		// 1080 = 780, so the next page starts at the current page's right edge.
		final int other = offset - sign(page) * travel();
		if (direction.isHorizontal) {
			drawPage(canvas, PageIndex.current, offset, 0);
			drawPage(canvas, page, other, 0);
		} else {
			drawPage(canvas, PageIndex.current, 0, offset);
			drawPage(canvas, page, 0, other);
		}
	}

	@Override
	public void drawFooterBitmap(Canvas canvas, Bitmap footerBitmap, int y) {
		final PageIndex page = getPageToScrollTo();
		// Vertical turns and frames with no turn draw the footer once, unmoved.
		if (!direction.isHorizontal || page == PageIndex.current) {
			super.drawFooterBitmap(canvas, footerBitmap, y);
			return;
		}
		final int offset = shift();
		canvas.drawBitmap(footerBitmap, offset, y, widget.paint);
		canvas.drawBitmap(footerBitmap, offset - sign(page) * travel(), y, widget.paint);
	}
}
