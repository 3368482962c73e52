package org.zenvovel.text.widget;

import android.content.Context;

import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.text.Position;

/**
 * What a TextWidget needs from the app for the open book: where reading stopped, the bookmarks
 * and their styles, and the visited links.
 */
public abstract class TextBookController {
	protected final Context applicationContext;
	public final Book book;

	protected TextBookController(Context context, Book book) {
		this.applicationContext = context.getApplicationContext();
		this.book = book;
	}

	/**
	 * The stored reading position, or null when there is none.
	 */
	public abstract Position position();

	public abstract void storePosition(Position position);

	public abstract List<HighlightingStyle> highlightingStyles();

	public abstract int defaultHighlightingStyleId();

	public abstract void saveBookmark(Bookmark bookmark);

	public abstract void deleteBookmark(Bookmark bookmark);

	/**
	 * Hands the visible bookmarks to the consumer, possibly in several batches.
	 */
	public abstract void iterateVisibleBookmarks(BookmarksConsumer consumer);

	public abstract List<Bookmark> hiddenBookmarks();

	public abstract void markHyperlinkAsVisited(String hyperlinkId);

	public abstract boolean isHyperlinkVisited(String hyperlinkId);

	public interface BookmarksConsumer {
		void accept(List<Bookmark> bookmarks);
	}
}
