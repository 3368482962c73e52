package org.zenvovel.text.view;

import org.zenvovel.text.Position;

/**
 * A coloured range of the text. A colour of -1 is not drawn.
 */
public abstract class Highlighting {
	public abstract Position getStartPosition();
	public abstract Position getEndPosition();
	public abstract long getBackgroundColor();
	public abstract long getForegroundColor();
	public abstract long getOutlineColor();

	boolean intersects(Position start, Position end) {
		return getStartPosition().compareTo(end) <= 0 && getEndPosition().compareTo(start) >= 0;
	}
}
