/*
 * A Position whose three indexes are read once at construction and kept, so it stays put when the
 * position it was copied from later changes.
 */
package org.zenvovel.text;

public final class FixedPosition extends Position {
	public final int ParagraphIndex;
	public final int ElementIndex;
	public final int CharIndex;

	public FixedPosition(int paragraphIndex, int elementIndex, int charIndex) {
		ParagraphIndex = paragraphIndex;
		ElementIndex = elementIndex;
		CharIndex = charIndex;
	}

	/**
	 * Copies any Position's current indexes; ordering, equality and hashing then come from
	 * Position.
	 */
	public FixedPosition(Position position) {
		this(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
	}

	@Override
	public int getParagraphIndex() {
		return ParagraphIndex;
	}

	@Override
	public int getElementIndex() {
		return ElementIndex;
	}

	@Override
	public int getCharIndex() {
		return CharIndex;
	}
}
