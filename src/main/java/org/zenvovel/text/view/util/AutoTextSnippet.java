/*
 * Walks words and spaces from a start cursor across paragraphs, collecting text until the limit is
 * reached or the text ends. It records where the snippet starts and where its last word piece
 * ends.
 */
package org.zenvovel.text.view.util;

import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.view.Element;
import org.zenvovel.text.view.Word;
import org.zenvovel.text.view.WordCursor;

/**
 * The text that starts at a cursor, cut after whole words once maxLength characters are reached.
 * containsEndOfText tells that the text ended before the limit.
 */
public final class AutoTextSnippet {
	public final Position start;
	public final Position end;
	public final boolean containsEndOfText;
	private final String text;

	private AutoTextSnippet(Position start, Position end, String text, boolean containsEndOfText) {
		this.start = start;
		this.end = end;
		this.text = text;
		this.containsEndOfText = containsEndOfText;
	}

	public String getText() {
		return text;
	}

	public static AutoTextSnippet create(WordCursor startCursor, int maxLength) {
		final WordCursor cursor = new WordCursor(startCursor);
		final Position start = new FixedPosition(cursor);
		final StringBuilder builder = new StringBuilder();
		Position end = start;
		boolean endOfText = false;
		boolean pendingSpace = false;
		// The limit is checked only between words, so a whole word is appended even when it
		// overruns: with maxLength 10 and "Hello" collected, " wonderful" makes 15 characters. A
		// maxLength of 0 or less gives empty text with end equal to start.
		while (builder.length() < maxLength) {
			if (cursor.isEndOfParagraph()) {
				if (!cursor.nextParagraph()) {
					endOfText = true;
					break;
				}
				// A paragraph break, like a run of spaces, becomes a single space that is written
				// only before a later word, so the text never starts or ends with a space.
				pendingSpace = builder.length() > 0;
				continue;
			}
			final Element element = cursor.getElement();
			if (element instanceof Word) {
				final Word word = (Word)element;
				final int from = cursor.getCharIndex();
				if (pendingSpace) {
					builder.append(' ');
					pendingSpace = false;
				}
				final int room = maxLength - builder.length();
				// Only a first word is cut: with maxLength 5, "extraordinary" gives "extra", and
				// end gets char index 5.
				final int to = word.length() - from > room && builder.length() == 0
					? from + room : word.length();
				builder.append(word.string, from, to);
				end = new FixedPosition(cursor.getParagraphIndex(), cursor.getElementIndex(), to);
			} else if (element == Element.HSpace || element == Element.NBSpace) {
				pendingSpace = builder.length() > 0;
			}
			cursor.nextWord();
		}
		return new AutoTextSnippet(start, end, builder.toString(), endOfText);
	}
}
