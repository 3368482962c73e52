package org.zenvovel.text.view;

import org.zenvovel.text.Position;

/**
 * A movable position inside a model: a paragraph cursor, an element of it and a character of
 * that element. A cursor with no paragraph is null.
 */
public final class WordCursor extends Position {
	private ParagraphCursor paragraphCursor;
	private int elementIndex;
	private int charIndex;

	public WordCursor(ParagraphCursor paragraphCursor) {
		this.paragraphCursor = paragraphCursor;
	}

	public WordCursor(WordCursor cursor) {
		setCursor(cursor);
	}

	void setCursor(WordCursor cursor) {
		paragraphCursor = cursor.paragraphCursor;
		elementIndex = cursor.elementIndex;
		charIndex = cursor.charIndex;
	}

	void setCursor(ParagraphCursor cursor) {
		paragraphCursor = cursor;
		elementIndex = 0;
		charIndex = 0;
	}

	public boolean isNull() {
		return paragraphCursor == null;
	}

	ParagraphCursor getParagraphCursor() {
		return paragraphCursor;
	}

	@Override
	public int getParagraphIndex() {
		return paragraphCursor != null ? paragraphCursor.index : 0;
	}

	@Override
	public int getElementIndex() {
		return elementIndex;
	}

	@Override
	public int getCharIndex() {
		return charIndex;
	}

	/**
	 * Null at the end of a paragraph and for a null cursor.
	 */
	public Element getElement() {
		return paragraphCursor != null ? paragraphCursor.getElement(elementIndex) : null;
	}

	boolean isStartOfParagraph() {
		return elementIndex == 0 && charIndex == 0;
	}

	public boolean isEndOfParagraph() {
		return paragraphCursor == null || elementIndex >= paragraphCursor.getParagraphLength();
	}

	boolean isStartOfText() {
		return paragraphCursor != null && paragraphCursor.isFirst() && isStartOfParagraph();
	}

	boolean isEndOfText() {
		return paragraphCursor != null && paragraphCursor.isLast() && isEndOfParagraph();
	}

	public void nextWord() {
		++elementIndex;
		charIndex = 0;
	}

	public boolean nextParagraph() {
		if (paragraphCursor == null || paragraphCursor.isLast()) {
			return false;
		}
		setCursor(paragraphCursor.next());
		return true;
	}

	boolean previousParagraph() {
		if (paragraphCursor == null || paragraphCursor.isFirst()) {
			return false;
		}
		setCursor(paragraphCursor.previous());
		return true;
	}

	/**
	 * Steps to the next element, across paragraph ends; false at the end of the text.
	 */
	public boolean next() {
		if (paragraphCursor == null) {
			return false;
		}
		if (!isEndOfParagraph()) {
			nextWord();
			if (!isEndOfParagraph()) {
				return true;
			}
		}
		return nextParagraph();
	}

	void moveToParagraphStart() {
		elementIndex = 0;
		charIndex = 0;
	}

	void moveToParagraphEnd() {
		if (paragraphCursor != null) {
			elementIndex = paragraphCursor.getParagraphLength();
			charIndex = 0;
		}
	}

	void moveToParagraph(int index) {
		if (paragraphCursor != null && index != paragraphCursor.index) {
			final int size = paragraphCursor.cursorManager.model.size;
			setCursor(paragraphCursor.cursorManager.get(Math.max(0, Math.min(index, size - 1))));
		}
		moveToParagraphStart();
	}

	public void moveTo(Position position) {
		moveToParagraph(position.getParagraphIndex());
		moveTo(position.getElementIndex(), position.getCharIndex());
	}

	/**
	 * Clamps to the paragraph: past the last element is the paragraph end, and the char index
	 * counts only inside a word.
	 */
	void moveTo(int elementIndex, int charIndex) {
		if (paragraphCursor == null) {
			return;
		}
		final int length = paragraphCursor.getParagraphLength();
		if (elementIndex >= length) {
			this.elementIndex = length;
			this.charIndex = 0;
			return;
		}
		this.elementIndex = Math.max(0, elementIndex);
		final Element element = getElement();
		this.charIndex = element instanceof Word
			? Math.max(0, Math.min(charIndex, ((Word)element).length())) : 0;
	}
}
