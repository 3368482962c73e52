/*
 * Paints the old-style footer, 20 dp tall. The page, clock and battery text is drawn first, flush
 * with the right margin. Its measured width then decides where the progress line, vertically
 * centred, has to stop.
 */
package org.zenvovel.widget.footer;

import android.graphics.Canvas;

import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.options.FooterOptions;
import org.zenvovel.widget.BaseWidget;

/**
 * A progress line with a tick at each chapter start, and page, clock and battery on its right.
 */
public abstract class FooterOldStyle extends FooterBase {
	protected FooterOldStyle(BaseWidget widget) {
		super(widget);
	}

	@Override
	public int height() {
		return dp(20);
	}

	@Override
	protected void paint(Canvas canvas, Painter painter, FooterOptions options, PageInText page) {
		final int left = widget.leftMargin();
		final int right = painter.getWidth() - widget.rightMargin();
		final int middle = height() / 2;
		// Centres the text's height within the full footer height, so text and line share the
		// vertical middle.
		final int baseline = (height() + painter.getStringHeight()) / 2 - painter.getDescent();

		final String info = info(options, page);
		final int infoWidth = painter.getStringWidth(info);
		painter.drawString(canvas, right - infoWidth, baseline, info, 0, info.length());

		// The 10 dp gap is only left when there is info text; if the text is wider than the space,
		// lineRight falls to left or below and drawProgressLine draws nothing.
		final int lineRight = right - infoWidth - (info.isEmpty() ? 0 : dp(10));
		drawProgressLine(canvas, painter, options, page, left, lineRight, middle);
	}
}
