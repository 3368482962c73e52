package org.zenvovel.text.view;

/**
 * A fixed run of Length space widths. One shared instance per length.
 */
public final class FixedHSpaceElement extends Element {
	private static final FixedHSpaceElement[] cache = new FixedHSpaceElement[16];

	public final short Length;

	private FixedHSpaceElement(short length) {
		Length = length;
	}

	static synchronized FixedHSpaceElement getElement(short length) {
		if (length < 0 || length >= cache.length) {
			return new FixedHSpaceElement(length);
		}
		if (cache[length] == null) {
			cache[length] = new FixedHSpaceElement(length);
		}
		return cache[length];
	}
}
