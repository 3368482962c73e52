package org.zenvovel.text.entity;

import org.zenvovel.text.Position;

/**
 * Something in the text that a tap can open: a link, a video, a bookmark. It covers the text from
 * start to end, both included.
 */
public abstract class Entity {
	public final Position start;
	public final Position end;

	protected Entity(Position start, Position end) {
		this.start = start;
		this.end = end;
	}
}
