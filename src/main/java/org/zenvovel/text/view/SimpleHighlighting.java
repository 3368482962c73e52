/*
 * A highlighting whose ends are copied into FixedPosition, so intersects works on the indexes as
 * they were when it was made.
 */
package org.zenvovel.text.view;

import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;

/**
 * A highlighting between two fixed positions, both included.
 */
public abstract class SimpleHighlighting extends Highlighting {
	private final Position start;
	private final Position end;

	/**
	 * Subclasses only supply the colours.
	 */
	protected SimpleHighlighting(Position start, Position end) {
		this.start = new FixedPosition(start);
		this.end = new FixedPosition(end);
	}

	@Override
	public final Position getStartPosition() {
		return start;
	}

	@Override
	public final Position getEndPosition() {
		return end;
	}
}
