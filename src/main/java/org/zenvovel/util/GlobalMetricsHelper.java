/*
 * Keeps one instance per process, built on the first call from the application context; its
 * density is read once through MetricsHelper, and later calls ignore their context.
 */
package org.zenvovel.util;

import android.content.Context;

/**
 * The display density, read once for the application.
 */
public final class GlobalMetricsHelper {
	private static volatile GlobalMetricsHelper _instance;

	public static GlobalMetricsHelper instance(Context context) {
		if (_instance == null) {
			_instance = new GlobalMetricsHelper(context.getApplicationContext());
		}
		return _instance;
	}

	private final int dpi;

	private GlobalMetricsHelper(Context context) {
		dpi = new MetricsHelper(context).displayDPI();
	}

	public int dpi() {
		return dpi;
	}
}
