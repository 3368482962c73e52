package org.zenvovel.text;

import android.content.Context;

/**
 * Loads the format library whose native methods (TextPluginCollection.nativePlugins and free)
 * hand out the format plugins.
 */
public final class NativeFormats {
	private static boolean loaded;

	private NativeFormats() {
	}

	public static synchronized void initLibrary(Context context) {
		if (!loaded) {
			System.loadLibrary("NativeFormats");
			loaded = true;
		}
	}
}
