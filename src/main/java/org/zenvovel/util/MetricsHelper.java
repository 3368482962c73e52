/*
 * Wraps the display metrics of a context's resources, giving the density in dpi and the width and
 * height in pixels as those metrics report them.
 */
package org.zenvovel.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class MetricsHelper {
	private final DisplayMetrics metrics;

	public MetricsHelper(Context context) {
		metrics = context.getResources().getDisplayMetrics();
	}

	public int displayDPI() {
		return metrics.densityDpi;
	}

	public int widthInPixels() {
		return metrics.widthPixels;
	}

	public int heightInPixels() {
		return metrics.heightPixels;
	}
}
