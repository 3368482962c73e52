package org.zenvovel.view;

/**
 * The two handles at the ends of a text selection.
 */
public final class SelectionCursor {
	public enum Which {
		Left,
		Right
	}

	private SelectionCursor() {
	}
}
