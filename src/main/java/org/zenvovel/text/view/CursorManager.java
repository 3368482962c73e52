package org.zenvovel.text.view;

import androidx.collection.LruCache;

import java.util.List;

import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextMark;

/**
 * Builds and keeps the paragraph cursors of one model, with the search marks laid over its words.
 */
final class CursorManager {
	final TextInterface.Model model;
	final List<TextMark> marks;
	private final LruCache<Integer,ParagraphCursor> cache = new LruCache<>(200);

	CursorManager(TextInterface.Model model, List<TextMark> marks) {
		this.model = model;
		this.marks = marks;
	}

	synchronized ParagraphCursor get(int index) {
		ParagraphCursor cursor = cache.get(index);
		if (cursor == null) {
			cursor = new ParagraphCursor(this, index);
			cache.put(index, cursor);
		}
		return cursor;
	}
}
