package org.zenvovel.view;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A painter that also records the fonts and strings it draws, so the page can be redrawn later
 * from the log alone.
 */
public final class PainterWithLog extends Painter {
	public final RenderingLog log = new RenderingLog();

	public PainterWithLog(Context context, Geometry geometry, int scrollbarWidth) {
		super(context, geometry, scrollbarWidth);
	}

	@Override
	protected void setFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean smallCaps) {
		log.addFont(family, size, bold, italic, underline, strikeThrough, smallCaps);
		super.setFont(family, size, bold, italic, underline, strikeThrough, smallCaps);
	}

	@Override
	public void drawString(Canvas canvas, int x, int y, String string, int offset, int length) {
		log.addString(x, y, string.substring(offset, offset + length));
		super.drawString(canvas, x, y, string, offset, length);
	}
}
