package org.zenvovel.util;

/**
 * Colours are kept as ARGB values in a long; -1 stands for "no colour".
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	public static long fromRgb(int red, int green, int blue) {
		return 0xFF000000L | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}
}
