package org.zenvovel.widget;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

public abstract class WidgetUtil {
	/**
	 * Dims everything drawn with the paint: each channel is scaled by level/255. Null removes
	 * the dimming.
	 */
	public static void setColorLevel(Paint paint, Integer level) {
		if (level != null) {
			paint.setColorFilter(new LightingColorFilter(Color.rgb(level, level, level), 0));
		} else {
			paint.setColorFilter(null);
		}
	}
}
