/*
 * Walks the range with a word cursor taken from the view and hands each word, or the part of a cut
 * word inside the range, to processWord. Spaces go to processSpace and each paragraph break inside
 * the range to processEndOfParagraph, whose default bodies do nothing. No break is reported after
 * the range's last paragraph.
 */
package org.zenvovel.text.view;

import org.zenvovel.text.Position;

/**
 * Walks the elements of a view's model between two positions, the start included and the end not. Words cut by
 * either position are handed over as the part inside the range.
 */
public abstract class TextTraverser {
	private final View view;

	protected TextTraverser(View view) {
		this.view = view;
	}

	protected abstract void processWord(Word word);

	protected void processSpace() {
	}

	protected void processEndOfParagraph() {
	}

	public void traverse(Position from, Position to) {
		// A missing bound, or a view without a usable cursor, ends the walk before any hook is
		// called.
		if (from == null || to == null) {
			return;
		}
		final WordCursor cursor = view.wordCursor(from);
		if (cursor == null || cursor.isNull()) {
			return;
		}
		final int toParagraph = to.getParagraphIndex();
		final int toElement = to.getElementIndex();
		while (true) {
			final int p = cursor.getParagraphIndex();
			if (p > toParagraph) {
				break;
			}
			if (cursor.isEndOfParagraph()) {
				// In the end paragraph, or at the text's last paragraph, the walk stops instead of
				// moving on.
				if (p == toParagraph || !cursor.nextParagraph()) {
					break;
				}
				processEndOfParagraph();
				continue;
			}
			final int e = cursor.getElementIndex();
			if (p == toParagraph && e > toElement) {
				break;
			}
			final Element element = cursor.getElement();
			if (element instanceof Word) {
				Word word = (Word)element;
				final int start = cursor.getCharIndex();
				// Only the end element is cut at the end position's character index. For the word
				// "reading", with the cursor at char 2 and the end at char 5, the piece "adi" is
				// passed with its paragraph offset moved on by 2.
				final int end = (p == toParagraph && e == toElement)
					? Math.min(to.getCharIndex(), word.length()) : word.length();
				if (start > 0 || end < word.length()) {
					word = new Word(word.string.substring(start, Math.max(start, end)), word.paragraphOffset + start);
				}
				if (word.length() > 0) {
					processWord(word);
				}
			} else if (element == Element.HSpace || element == Element.NBSpace) {
				processSpace();
			}
			cursor.nextWord();
		}
	}
}
