/*
 * A bookmark with no end position covers only itself, as start and end.
 */
package org.zenvovel.text.entity;

import org.zenvovel.book.Bookmark;

public final class BookmarkEntity extends Entity {
	public final Bookmark bookmark;

	public BookmarkEntity(Bookmark bookmark) {
		super(bookmark, bookmark.getEnd() != null ? bookmark.getEnd() : bookmark);
		this.bookmark = bookmark;
	}
}
