/*
 * Four directions, of which only leftToRight and rightToLeft are horizontal.
 */
package org.zenvovel.util;

public enum Direction {
	leftToRight(true), rightToLeft(true), up(false), down(false);

	public final boolean isHorizontal;

	Direction(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}
}
