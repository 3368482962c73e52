package org.zenvovel.widget;

import android.graphics.Canvas;

import org.zenvovel.view.Painter;

/**
 * The strip drawn under the page area.
 */
public interface Footer {
	int height();

	/**
	 * Returns false when some of the information was not ready, so the widget computes it and
	 * asks for another paint.
	 */
	boolean paint(Canvas canvas, Painter painter);
}
