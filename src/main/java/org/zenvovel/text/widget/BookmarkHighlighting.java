/*
 * Turns a bookmark into a highlighted text range, taking colours from an optional style and never
 * drawing an outline. The range runs from the start of the bookmark's element to its stored end,
 * or to the bookmark position itself when no end has been set.
 */
package org.zenvovel.text.widget;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.view.SimpleHighlighting;

public final class BookmarkHighlighting extends SimpleHighlighting {
	public final Bookmark bookmark;
	private final HighlightingStyle style;

	/**
	 * Character index 0 makes the highlight begin at the start of the element, not at the
	 * bookmark's own character offset.
	 */
	private static Position startPosition(Bookmark bookmark) {
		return new FixedPosition(
			bookmark.getParagraphIndex(),
			bookmark.getElementIndex(),
			0
		);
	}

	private static Position endPosition(Bookmark bookmark) {
		final Position end = bookmark.getEnd();
		return end != null ? end : bookmark;
	}

	BookmarkHighlighting(Bookmark bookmark, HighlightingStyle style) {
		super(startPosition(bookmark), endPosition(bookmark));
		this.bookmark = bookmark;
		this.style = style;
	}

	@Override
	public long getBackgroundColor() {
		// Without a style, both colour getters return -1, the same value the outline always uses.
		return style != null ? style.backgroundColor : -1;
	}

	@Override
	public long getForegroundColor() {
		return style != null ? style.foregroundColor : -1;
	}

	@Override
	public long getOutlineColor() {
		return -1;
	}
}
