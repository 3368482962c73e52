package org.zenvovel.book;

import java.util.Comparator;
import java.util.UUID;

import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.view.SelectionData;
import org.zenvovel.text.view.util.AutoTextSnippet;

/**
 * A marked range of a book: the bookmark itself is its start position, getEnd() its end (null
 * until worked out from the text). Hidden bookmarks (isVisible false) remember places left by
 * jumps; visible ones are the reader's highlights and notes.
 */
public final class Bookmark extends Position {
	final long id;
	public final String Uid;
	final String versionUid;
	public final long BookId;
	final String bookTitle;
	private final String text;
	final String originalText;
	final long created;
	final long modified;
	final long accessed;
	public final String ModelId;
	private final int paragraphIndex;
	private final int elementIndex;
	private final int charIndex;
	private FixedPosition end;
	private int styleId;
	public final boolean isVisible;

	/**
	 * End indexes below 0 mean the end is not known yet.
	 */
	public Bookmark(long id, String uid, String versionUid, long bookId, String bookTitle, String text, String originalText,
			long created, long modified, long accessed, String modelId,
			int startParagraph, int startElement, int startChar,
			int endParagraph, int endElement, int endChar,
			boolean isVisible, int styleId) {
		this.id = id;
		Uid = uid;
		this.versionUid = versionUid;
		BookId = bookId;
		this.bookTitle = bookTitle;
		this.text = text;
		this.originalText = originalText;
		this.created = created;
		this.modified = modified;
		this.accessed = accessed;
		ModelId = modelId;
		paragraphIndex = startParagraph;
		elementIndex = startElement;
		charIndex = startChar;
		if (endParagraph >= 0) {
			end = new FixedPosition(endParagraph, endElement, endChar);
		}
		this.isVisible = isVisible;
		this.styleId = styleId;
	}

	public Bookmark(Book book, String modelId, SelectionData selection, int styleId, boolean isVisible) {
		this(book, modelId, selection.start, selection.end, selection.text(), styleId, isVisible);
	}

	public Bookmark(Book book, String modelId, AutoTextSnippet snippet, int styleId, boolean isVisible) {
		this(book, modelId, snippet.start, snippet.end, snippet.getText(), styleId, isVisible);
	}

	private Bookmark(Book book, String modelId, Position start, Position end, String text, int styleId, boolean isVisible) {
		this(-1, UUID.randomUUID().toString(), UUID.randomUUID().toString(), book.getId(), book.getTitle(), text, null,
			System.currentTimeMillis(), 0, 0, modelId,
			start.getParagraphIndex(), start.getElementIndex(), start.getCharIndex(),
			end != null ? end.getParagraphIndex() : -1,
			end != null ? end.getElementIndex() : -1,
			end != null ? end.getCharIndex() : -1,
			isVisible, styleId);
	}

	@Override
	public int getParagraphIndex() {
		return paragraphIndex;
	}

	@Override
	public int getElementIndex() {
		return elementIndex;
	}

	@Override
	public int getCharIndex() {
		return charIndex;
	}

	public Position getEnd() {
		return end;
	}

	public void setEnd(int paragraphIndex, int elementIndex, int charIndex) {
		end = new FixedPosition(paragraphIndex, elementIndex, charIndex);
	}

	public String getText() {
		return text;
	}

	/**
	 * The length of the marked text in characters, spaces between words included.
	 */
	public int getLength() {
		return text != null ? text.length() : 0;
	}

	public int getStyleId() {
		return styleId;
	}

	public void setStyleId(int styleId) {
		this.styleId = styleId;
	}

	long latestTimestamp() {
		return Math.max(created, Math.max(modified, accessed));
	}

	/**
	 * Newest first, by the latest of the creation, modification and access times.
	 */
	public static class ByTimeComparator implements Comparator<Bookmark> {
		public int compare(Bookmark bm0, Bookmark bm1) {
			return Long.compare(bm1.latestTimestamp(), bm0.latestTimestamp());
		}
	}
}
