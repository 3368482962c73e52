package org.zenvovel.text;

/**
 * A place in a text model: paragraph, element (word) and character inside the element. Positions
 * of different classes are equal when the three indexes are.
 */
public abstract class Position implements Comparable<Position> {
	public abstract int getParagraphIndex();
	public abstract int getElementIndex();
	public abstract int getCharIndex();

	public int compareTo(Position position) {
		final int p0 = getParagraphIndex();
		final int p1 = position.getParagraphIndex();
		if (p0 != p1) {
			return p0 < p1 ? -1 : 1;
		}
		final int e0 = getElementIndex();
		final int e1 = position.getElementIndex();
		if (e0 != e1) {
			return e0 < e1 ? -1 : 1;
		}
		return Integer.compare(getCharIndex(), position.getCharIndex());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Position)) {
			return false;
		}
		final Position position = (Position)other;
		return getParagraphIndex() == position.getParagraphIndex()
			&& getElementIndex() == position.getElementIndex()
			&& getCharIndex() == position.getCharIndex();
	}

	@Override
	public int hashCode() {
		return (getParagraphIndex() << 16) + (getElementIndex() << 8) + getCharIndex();
	}

	/**
	 * Gives "ClassName [p, e, c]"; BookNoteSyncManager and the reader parse the numbers inside the
	 * brackets back.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + getParagraphIndex() + ", " + getElementIndex() + ", " + getCharIndex() + "]";
	}
}
