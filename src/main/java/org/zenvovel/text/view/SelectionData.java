package org.zenvovel.text.view;

import org.zenvovel.text.Position;

/**
 * The selected range, both ends included, and its text.
 */
public final class SelectionData {
	public final Position start;
	public final Position end;
	private final String text;

	SelectionData(Position start, Position end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public String text() {
		return text;
	}
}
