package org.zenvovel.util.provider;

/**
 * One row per byte, in a single integer column.
 */
public class ByteArrayCursor extends IntArrayCursor {
	public ByteArrayCursor(byte[] data) {
		super(widen(data));
	}

	private static int[] widen(byte[] data) {
		final int[] values = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			values[i] = data[i];
		}
		return values;
	}
}
