/*
 * Paints the new-style footer, 24 dp tall. The progress line runs between the two margins at y = 3
 * dp. Under it the page, clock and battery text sits flush with the right margin. The chapter
 * title starts at the left margin on the same baseline and is cut to the width that is left.
 */
package org.zenvovel.widget.footer;

import android.graphics.Canvas;

import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.options.FooterOptions;
import org.zenvovel.widget.BaseWidget;

/**
 * A thin progress line on top, and under it the chapter title on the left; page, clock and
 * battery on the right.
 */
public abstract class FooterNewStyle extends FooterBase {
	protected FooterNewStyle(BaseWidget widget) {
		super(widget);
	}

	@Override
	public int height() {
		return dp(24);
	}

	@Override
	protected void paint(Canvas canvas, Painter painter, FooterOptions options, PageInText page) {
		final int left = widget.leftMargin();
		final int right = painter.getWidth() - widget.rightMargin();
		// Centres the text in the band between 4 dp and the bottom, under the line's fill, which
		// spans 2 to 4 dp; at density 2, height 48, dp(4) 8, text height 30 and descent 7 give (48
		// + 8 + 30) / 2 - 7 = 36.
		final int baseline = (height() + dp(4) + painter.getStringHeight()) / 2 - painter.getDescent();
		drawProgressLine(canvas, painter, options, page, left, right, dp(3));

		final String info = info(options, page);
		final int infoWidth = painter.getStringWidth(info);
		painter.drawString(canvas, right - infoWidth, baseline, info, 0, info.length());

		final String title = chapterTitle();
		if (title != null) {
			// Keeps a 16 dp gap before the info text; when the title has no room, fit shrinks it
			// to the ellipsis alone.
			final String shown = fit(painter, title, right - left - infoWidth - dp(16));
			painter.drawString(canvas, left, baseline, shown, 0, shown.length());
		}
	}
}
