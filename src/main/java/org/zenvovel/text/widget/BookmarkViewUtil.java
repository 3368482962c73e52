/*
 * Works out and stores an end position for a bookmark that has none, by walking the words of the
 * view from the bookmark until its length is used up.
 */
package org.zenvovel.text.widget;

import org.zenvovel.book.Bookmark;
import org.zenvovel.text.view.Element;
import org.zenvovel.text.view.View;
import org.zenvovel.text.view.Word;
import org.zenvovel.text.view.WordCursor;

abstract class BookmarkViewUtil {
	static void findEnd(Bookmark bookmark, View view) {
		if (bookmark.getEnd() != null) {
			return;
		}
		WordCursor startCursor = view.getStartCursor();
		if (startCursor.isNull()) {
			startCursor = view.getEndCursor();
		}
		// With neither cursor set there is nothing to walk, so the end stays unset.
		if (startCursor.isNull()) {
			return;
		}

		final WordCursor cursor = new WordCursor(startCursor);
		cursor.moveTo(bookmark);
		Word lastWord = null;
		// Each word subtracts its length, and every word after the first also subtracts one for
		// the separating space. For example, length 9 over "the" and "quick" gives 9-3=6, then
		// 6-1-5=0, which stops the loop.
		search:
		for (int len = bookmark.getLength(); len > 0; ) {
			// skip to the next non-empty paragraph
			while (cursor.isEndOfParagraph()) {
				if (!cursor.nextParagraph()) {
					break search;
				}
			}
			final Element element = cursor.getElement();
			if (element instanceof Word) {
				if (lastWord != null) {
					--len; // space between words
				}
				lastWord = (Word)element;
				len -= lastWord.length();
			}
			cursor.nextWord();
		}
		// The end takes the cursor's current indices and the last counted word's length; if no
		// word was reached, the end stays null.
		if (lastWord != null) {
			bookmark.setEnd(
				cursor.getParagraphIndex(),
				cursor.getElementIndex(),
				lastWord.length()
			);
		}
	}
}
