/*
 * Turns the model's paragraphs into lines, caching them per paragraph index for one column width,
 * then fills pages: forward from a known start or backward from a known end, in one or two
 * columns. Lines on a laid-out page become positioned areas, which drive painting, highlighting,
 * hit testing, hyperlink and video regions, and the selection handles. Turning pages rotates the
 * previous, current and next pages, and neighbours are derived from the current page's ends only
 * when asked for. Page numbers come from an estimated characters-per-page figure. A counter bumped
 * on every layout or highlighting change goes into page ids.
 */
package org.zenvovel.text.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextMark;
import org.zenvovel.text.entity.Entity;
import org.zenvovel.text.entity.HyperlinkEntity;
import org.zenvovel.text.entity.VideoEntity;
import org.zenvovel.text.view.hyphenation.Hyphenator;
import org.zenvovel.text.widget.TextBookController;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.util.GlobalMetricsHelper;
import org.zenvovel.util.PageIndex;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.SelectionCursor;
import org.zenvovel.view.options.ColorProfile;
import org.zenvovel.view.options.ViewOptions;

/**
 * Lays a model out into lines and pages and paints them. It keeps three pages (previous, current
 * and next), the highlightings, the search marks and the selection. Every public method holds the
 * view's monitor.
 */
public class View {
	/**
	 * Each fitting mode carries the string resource id of its label; getImageFitting below always
	 * answers covers.
	 */
	public enum ImageFitting {
		none(R.string.fbreader_image_kind_none),
		covers(R.string.fbreader_image_kind_covers),
		all(R.string.fbreader_image_kind_all);

		public final int stringResourceId;

		ImageFitting(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	/**
	 * The turnPage mode that moves by lines instead of pages.
	 */
	private static final int SCROLL_LINES = 2;

	/**
	 * Supplies the margins, size, painter, context, colour profile and controller used throughout
	 * layout and painting.
	 */
	public final TextWidget widget;

	private TextInterface.Model model;
	/**
	 * Built from the model and the current search marks; it is rebuilt whenever either changes, so
	 * paragraph cursors from an old manager fail the identity check in paragraphLines.
	 */
	private CursorManager cursorManager;
	/**
	 * Search hits; only search and clearSearchResults replace the list, and setModel empties it.
	 */
	private List<TextMark> marks = Collections.emptyList();

	private Page previousPage = new Page();
	private Page currentPage = new Page();
	private Page nextPage = new Page();

	/**
	 * Later entries take precedence, because highlightingAt scans from the end.
	 */
	private final List<Highlighting> highlightings = new ArrayList<>();
	/**
	 * The selection runs from selectionStart to selectionEnd, end excluded; both are null when
	 * nothing is selected.
	 */
	private Position selectionStart;
	private Position selectionEnd;
	private SelectionCursor.Which cursorInMovement;

	/**
	 * Paragraph line lists keyed by paragraph index, at most 300 entries, valid only for the width
	 * held in lineCacheWidth.
	 */
	private final LruCache<Integer,ParagraphLines> lineCache = new LruCache<>(300);
	/**
	 * -1 means no layout has been done yet, so the first layout always clears the cache.
	 */
	private int lineCacheWidth = -1;
	/**
	 * Per-paragraph hyperlink tables; weak keys let an entry go once its paragraph cursor is no
	 * longer referenced.
	 */
	private final Map<ParagraphCursor,Hyperlink[]> hyperlinks = new WeakHashMap<>();
	/**
	 * -1 means no estimate yet; charsPerPage(true) computes it on demand.
	 */
	private int charsPerPage = -1;
	/**
	 * Part of every page id, so cached bitmaps are dropped when the layout or the highlightings
	 * change.
	 */
	private int version;

	public View(TextWidget widget) {
		this.widget = widget;
	}

	public synchronized void setModel(TextInterface.Model model, Position position) {
		this.model = model;
		marks = Collections.emptyList();
		// A null model leaves no cursor manager, so wordCursor and every layout path return early.
		cursorManager = model != null ? new CursorManager(model, marks) : null;
		highlightings.clear();
		selectionStart = selectionEnd = null;
		cursorInMovement = null;
		clearLayout();
		// An empty model leaves all three pages unknown; otherwise reading opens at the given
		// position or at the start of the text.
		if (model != null && model.size > 0) {
			moveCurrentTo(position != null ? position : new FixedPosition(0, 0, 0));
		}
	}

	public synchronized TextInterface.Model getModel() {
		return model;
	}

	public synchronized void clearCaches() {
		if (model != null) {
			cursorManager = new CursorManager(model, marks);
		}
		// Taken before clearLayout replaces the pages, so the reader stays at the same text after
		// caches are rebuilt.
		final WordCursor start = currentPage.start;
		clearLayout();
		if (!start.isNull()) {
			moveCurrentTo(new FixedPosition(start));
		}
	}

	private void clearLayout() {
		lineCache.evictAll();
		hyperlinks.clear();
		charsPerPage = -1;
		// Bumping the counter changes every page id, so bitmaps painted for the old layout are not
		// reused.
		++version;
		previousPage = new Page();
		currentPage = new Page();
		nextPage = new Page();
	}

	// ---------------------------------------------------------------- geometry

	public int leftMargin() {
		return widget.leftMargin();
	}

	public int rightMargin() {
		return widget.rightMargin();
	}

	public int topMargin() {
		return widget.topMargin();
	}

	public int bottomMargin() {
		return widget.bottomMargin();
	}

	public int spaceBetweenColumns() {
		return ViewOptions.instance(widget.getContext()).spaceBetweenColumns.getValue();
	}

	public ImageFitting getImageFitting() {
		return ImageFitting.covers;
	}

	/**
	 * Pictures take the paper colour: on a light page their white is darkened to it, on a dark
	 * page their black is lightened to it.
	 */
	public Painter.ColorAdjustingMode getAdjustingModeForImages() {
		// Weights 3, 6 and 1 sum to 10, so comparing with 128 * 10 tests the weighted average of
		// the red, green and blue bytes against 128; the masks ignore any alpha byte.
		final long bg = widget.colorProfile().backgroundColor();
		final long luminance = ((bg >> 16) & 0xFF) * 3 + ((bg >> 8) & 0xFF) * 6 + (bg & 0xFF);
		// White gives 255 * 10 = 2550, at least 1280, so images are darkened; black gives 0 and
		// images are lightened.
		return luminance >= 128 * 10
			? Painter.ColorAdjustingMode.darkenToBackground
			: Painter.ColorAdjustingMode.lightenToBackground;
	}

	public long getHighlightingBackgroundColor() {
		return widget.colorProfile().highlightingBackground.getValue();
	}

	public long getHighlightingForegroundColor() {
		return widget.colorProfile().highlightingForeground.getValue();
	}

	/**
	 * A wrapper for measuring outside painting; null while the widget has no size yet.
	 */
	private PainterWrapper layoutWrapper() {
		// Layout needs a sized widget; callers treat null as nothing to do for now.
		if (widget.getWidth() <= 0 || widget.getMainAreaHeight() <= 0) {
			return null;
		}
		return new PainterWrapper(this, widget.createPainter());
	}

	// ---------------------------------------------------------------- cursors and moving

	public synchronized WordCursor getStartCursor() {
		return new WordCursor(currentPage.start);
	}

	public synchronized WordCursor getEndCursor() {
		// The end is only known once the page is laid out, so prepare runs first.
		prepare(currentPage);
		return new WordCursor(currentPage.end);
	}

	public synchronized WordCursor wordCursor(Position position) {
		// No cursor exists for a missing or empty model.
		if (cursorManager == null || model.size == 0) {
			return null;
		}
		// Starts at paragraph 0 and lets moveTo jump to the position.
		final WordCursor cursor = new WordCursor(cursorManager.get(0));
		cursor.moveTo(position);
		return cursor;
	}

	private void moveCurrentTo(Position position) {
		final WordCursor cursor = wordCursor(position);
		if (cursor == null) {
			return;
		}
		// A fresh page with only its start known; both neighbours are dropped because they were
		// derived from the old page's ends.
		currentPage = new Page();
		currentPage.start.setCursor(cursor);
		currentPage.state = Page.START_KNOWN;
		previousPage = new Page();
		nextPage = new Page();
	}

	public synchronized void gotoPosition(Position position) {
		if (position != null) {
			moveCurrentTo(position);
		}
	}

	public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		moveCurrentTo(new FixedPosition(paragraphIndex, elementIndex, charIndex));
	}

	public synchronized void gotoHighlighting(Highlighting highlighting) {
		// The page is kept when the highlighting's start is already visible.
		if (!isOnCurrentPage(highlighting.getStartPosition())) {
			moveCurrentTo(highlighting.getStartPosition());
		}
	}

	private boolean isOnCurrentPage(Position position) {
		prepare(currentPage);
		// The end is exclusive, except that a page reaching the end of the text also holds its end
		// position.
		return currentPage.state == Page.READY
			&& currentPage.start.compareTo(position) <= 0
			&& (currentPage.end.compareTo(position) > 0 || currentPage.end.isEndOfText());
	}

	// ---------------------------------------------------------------- pages

	public synchronized void preparePaintInfo() {
		prepare(currentPage);
	}

	public synchronized void preparePage(PageIndex pageIndex) {
		prepare(page(pageIndex));
	}

	/**
	 * The page, with its neighbours derived from the current page when they are not known yet.
	 */
	private Page page(PageIndex pageIndex) {
		switch (pageIndex) {
			// Any index other than previous or next falls through to the current page.
			default:
			case current:
				return currentPage;
			case previous:
				prepare(currentPage);
				// The previous page ends where the current one starts and is later filled
				// backward; there is none before the start of the text.
				if (previousPage.state == Page.NOTHING && currentPage.state == Page.READY
						&& !currentPage.start.isStartOfText()) {
					previousPage.end.setCursor(currentPage.start);
					previousPage.state = Page.END_KNOWN;
				}
				return previousPage;
			case next:
				prepare(currentPage);
				// The next page starts where the current one ends and is filled forward; there is
				// none after the end of the text.
				if (nextPage.state == Page.NOTHING && currentPage.state == Page.READY
						&& !currentPage.end.isEndOfText()) {
					nextPage.start.setCursor(currentPage.end);
					nextPage.state = Page.START_KNOWN;
				}
				return nextPage;
		}
	}

	public synchronized boolean canTurnTo(PageIndex pageIndex) {
		prepare(currentPage);
		// Nothing can be turned to until the current page has been laid out.
		if (currentPage.state != Page.READY) {
			return false;
		}
		switch (pageIndex) {
			case previous:
				return !currentPage.start.isStartOfText();
			case next:
				return !currentPage.end.isEndOfText();
			default:
				return true;
		}
	}

	public synchronized void onScrollingFinished(PageIndex pageIndex) {
		switch (pageIndex) {
			case next:
				// page() derives the neighbour first, so shifting works even if it was never
				// prepared; at the end of the text it stays unknown and nothing moves.
				if (page(PageIndex.next).state != Page.NOTHING) {
					previousPage = currentPage;
					// The page on the far side is discarded and will be derived again when needed.
					currentPage = nextPage;
					nextPage = new Page();
				}
				break;
			case previous:
				// Mirror of the forward case: the old current page becomes the next page.
				if (page(PageIndex.previous).state != Page.NOTHING) {
					nextPage = currentPage;
					currentPage = previousPage;
					previousPage = new Page();
				}
				break;
		}
	}

	/**
	 * With the line mode the page start moves by count lines, otherwise by count pages.
	 */
	public synchronized void turnPage(boolean forward, int mode, int count) {
		prepare(currentPage);
		if (currentPage.state != Page.READY) {
			return;
		}
		if (mode != SCROLL_LINES) {
			// Each step is one page shift, and the loop stops early at either end of the text.
			for (int i = 0; i < count && canTurnTo(forward ? PageIndex.next : PageIndex.previous); ++i) {
				onScrollingFinished(forward ? PageIndex.next : PageIndex.previous);
			}
			return;
		}
		final WordCursor start;
		if (forward) {
			// Moving forward by count lines starts at line count of this page, for example the
			// third line for count 2, or at the page end when count reaches the number of lines.
			start = count < currentPage.lines.size()
				? currentPage.lines.get(count).startCursor() : new WordCursor(currentPage.end);
		} else {
			start = linesBack(currentPage.start, count);
		}
		// linesBack gives null only when the widget has no size or the page no start.
		if (start != null) {
			moveCurrentTo(start);
			// Laid out at once so the new page and its neighbours are ready for the next call.
			prepare(currentPage);
		}
	}

	public synchronized int firstLineHeight() {
		prepare(currentPage);
		// -1 tells the caller there is no line to measure.
		return currentPage.lines.isEmpty() ? -1 : currentPage.lines.get(0).fullHeight;
	}

	public synchronized boolean canScrollLine(boolean forward) {
		return canTurnTo(forward ? PageIndex.next : PageIndex.previous);
	}

	private WordCursor linesBack(WordCursor from, int count) {
		final PainterWrapper w = layoutWrapper();
		if (w == null || from.isNull()) {
			return null;
		}
		final WordCursor cursor = new WordCursor(from);
		while (count > 0) {
			final List<LineInfo> lines = paragraphLines(cursor.getParagraphCursor(), w);
			// Counts the lines of this paragraph that start before the cursor; with the cursor at
			// the start of line index 2, two lines lie before it and one step back lands on line
			// index 1.
			int i = linesBefore(lines, cursor);
			while (i > 0 && count > 0) {
				--i;
				--count;
				cursor.moveTo(lines.get(i).startElement, lines.get(i).startChar);
			}
			// At the start of the text the cursor stays where it got to, even if fewer lines than
			// asked were passed.
			if (count > 0 && !cursor.previousParagraph()) {
				break;
			}
			if (count > 0) {
				// From the end of the previous paragraph its lines all count as lying before the
				// cursor.
				cursor.moveToParagraphEnd();
			}
		}
		return cursor;
	}

	private void prepare(Page page) {
		// An unknown page, a missing model or an unsized widget leave the page as it is.
		if (page.state == Page.NOTHING || model == null) {
			return;
		}
		final PainterWrapper w = layoutWrapper();
		if (w == null) {
			return;
		}
		prepare(page, w, 0);
	}

	/**
	 * extraHeight lets paintContent lay out a page taller than the text area for a shifted view.
	 */
	private void prepare(Page page, PainterWrapper w, int extraHeight) {
		final int width = w.getTextColumnWidth();
		final int height = w.getTextAreaHeight() + extraHeight;
		final boolean twoColumns = widget.showsTwoPages();
		// A page laid out for another width, height or column count is refilled from its start;
		// for the current page the neighbours are dropped because their ends came from the old
		// layout.
		if (page.state == Page.READY
				&& (page.width != width || page.height != height || page.twoColumns != twoColumns)) {
			page.state = Page.START_KNOWN;
			if (page == currentPage) {
				previousPage = new Page();
				nextPage = new Page();
			}
		}
		if (page.state == Page.READY || page.state == Page.NOTHING) {
			return;
		}
		// Line breaks depend only on the column width, so the cache survives height and column
		// changes.
		if (lineCacheWidth != width) {
			lineCache.evictAll();
			lineCacheWidth = width;
		}
		page.width = width;
		page.height = height;
		page.twoColumns = twoColumns;
		// The old areas belong to the old lines and are rebuilt lazily by areas().
		page.areas = null;
		if (page.state == Page.START_KNOWN) {
			fillForward(page, w);
		} else {
			fillBackward(page, w);
		}
	}

	private void fillForward(Page page, PainterWrapper w) {
		page.lines.clear();
		final WordCursor cursor = new WordCursor(page.start);
		// A start at the end of a paragraph is moved into the next paragraph, unless it is the
		// last one.
		if (cursor.isEndOfParagraph() && !cursor.getParagraphCursor().isLast()) {
			cursor.nextParagraph();
		}
		List<LineInfo> lines = paragraphLines(cursor.getParagraphCursor(), w);
		// Snaps the start back to the beginning of the line holding it. With lines starting at
		// (0,0), (5,0) and (9,2), a cursor at (7,0) has two lines before it and is not a line
		// start, so index 1 and start (5,0); a cursor at (5,0) also gives index 1.
		int index = Math.max(0, linesBefore(lines, cursor) - (isLineStart(lines, cursor) ? 0 : 1));
		if (index < lines.size()) {
			cursor.moveTo(lines.get(index).startElement, lines.get(index).startChar);
		}
		page.start.setCursor(cursor);
		final int columns = page.twoColumns ? 2 : 1;
		page.secondColumn = -1;
		columns:
		for (int column = 0; column < columns; ++column) {
			if (column == 1) {
				page.secondColumn = page.lines.size();
			}
			int used = 0;
			boolean any = false;
			while (true) {
				for (; index < lines.size(); ++index) {
					final LineInfo line = lines.get(index);
					// A line that would overflow ends the column, unless the column is still
					// empty, so each column takes at least one line even when it is taller than
					// the page.
					if (any && used + line.fullHeight > page.height) {
						// The cursor marks where the next column, or the next page, begins.
						cursor.moveTo(line.startElement, line.startChar);
						continue columns;
					}
					page.lines.add(line);
					used += line.fullHeight;
					any = true;
				}
				cursor.moveToParagraphEnd();
				// The end of the text ends the page with the cursor at the last paragraph's end.
				if (!cursor.nextParagraph()) {
					break columns;
				}
				// Paragraphs like an end of section are skipped; if the page already has lines it
				// ends here, so the next page opens after the break.
				while (cursor.getParagraphCursor().isLikeEndOfSection()) {
					if (!cursor.nextParagraph()) {
						cursor.moveToParagraphEnd();
						break columns;
					}
					if (!page.lines.isEmpty()) {
						break columns;
					}
				}
				lines = paragraphLines(cursor.getParagraphCursor(), w);
				index = 0;
			}
		}
		// Without a second column, secondColumn is the line count, so no line is placed in the
		// right column.
		if (page.secondColumn < 0) {
			page.secondColumn = page.lines.size();
		}
		page.end.setCursor(cursor);
		page.state = Page.READY;
	}

	private void fillBackward(Page page, PainterWrapper w) {
		// Lines are gathered backward from the known end, right column first, each column list
		// being put in front of the one after it.
		final WordCursor cursor = new WordCursor(page.end);
		final int columns = page.twoColumns ? 2 : 1;
		final List<List<LineInfo>> filled = new ArrayList<>();
		boolean startOfText = false;
		columns:
		for (int column = 0; column < columns; ++column) {
			final List<LineInfo> columnLines = new ArrayList<>();
			filled.add(0, columnLines);
			int used = 0;
			while (true) {
				final List<LineInfo> lines = paragraphLines(cursor.getParagraphCursor(), w);
				// Lines of this paragraph that start before the cursor are taken from the last one
				// upward, each moving the cursor to its own start.
				for (int i = linesBefore(lines, cursor) - 1; i >= 0; --i) {
					final LineInfo line = lines.get(i);
					// The first line that does not fit ends the column; the cursor stays at the
					// start of the last line taken.
					if (!columnLines.isEmpty() && used + line.fullHeight > page.height) {
						continue columns;
					}
					columnLines.add(0, line);
					used += line.fullHeight;
					cursor.moveTo(line.startElement, line.startChar);
				}
				// Reaching the start of the text means this page is the first one, and it is laid
				// out forward further down.
				if (!cursor.previousParagraph()) {
					startOfText = true;
					break columns;
				}
				boolean hasLines = false;
				for (List<LineInfo> l : filled) {
					hasLines |= !l.isEmpty();
				}
				if (cursor.getParagraphCursor().isLikeEndOfSection()) {
					// A section break before lines already gathered ends the page just after the
					// break, matching what fillForward does going the other way.
					if (hasLines) {
						cursor.nextParagraph();
						break columns;
					}
					// With nothing gathered yet the break is stepped over; if it is the text's
					// first paragraph the page starts at the text start.
					if (!cursor.previousParagraph()) {
						cursor.nextParagraph();
						startOfText = true;
						break columns;
					}
				}
				// From the end of the previous paragraph, every one of its lines is a candidate in
				// the next round.
				cursor.moveToParagraphEnd();
			}
		}
		if (startOfText) {
			// The first page is always laid out forward from the start of the text.
			cursor.moveToParagraph(0);
			page.start.setCursor(cursor);
			fillForward(page, w);
			return;
		}
		page.lines.clear();
		for (List<LineInfo> l : filled) {
			page.lines.addAll(l);
		}
		// a left column left empty by a section break gives its place to the right one
		page.secondColumn = filled.size() == 2 && !filled.get(0).isEmpty() ? filled.get(0).size() : page.lines.size();
		// An empty page starts where the backward walk stopped.
		page.start.setCursor(page.lines.isEmpty() ? cursor : page.lines.get(0).startCursor());
		page.state = Page.READY;
	}

	/**
	 * The number of lines of the paragraph that start before the cursor.
	 */
	private static int linesBefore(List<LineInfo> lines, WordCursor cursor) {
		// Lines are in text order, so counting stops at the first line that does not start before
		// the cursor.
		int count = 0;
		for (LineInfo line : lines) {
			if (line.startElement < cursor.getElementIndex()
					|| (line.startElement == cursor.getElementIndex() && line.startChar < cursor.getCharIndex())) {
				++count;
			} else {
				break;
			}
		}
		return count;
	}

	private static boolean isLineStart(List<LineInfo> lines, WordCursor cursor) {
		for (LineInfo line : lines) {
			// True only when the cursor is exactly at a line's first element and character.
			if (line.startElement == cursor.getElementIndex() && line.startChar == cursor.getCharIndex()) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- line layout

	private static final class ParagraphLines {
		/**
		 * Kept so paragraphLines can reject a cached entry built from another cursor for the same
		 * index.
		 */
		final ParagraphCursor paragraph;
		final List<LineInfo> lines;

		ParagraphLines(ParagraphCursor paragraph, List<LineInfo> lines) {
			this.paragraph = paragraph;
			this.lines = lines;
		}
	}

	private List<LineInfo> paragraphLines(ParagraphCursor paragraph, PainterWrapper w) {
		final ParagraphLines cached = lineCache.get(paragraph.index);
		// The identity check rejects lines cached for a paragraph cursor from an earlier cursor
		// manager.
		if (cached != null && cached.paragraph == paragraph) {
			return cached.lines;
		}
		final List<LineInfo> lines = new ArrayList<>();
		final int length = paragraph.getParagraphLength();
		// Each paragraph is laid out from its base style; the wrapper's style then carries from
		// line to line as style changes are applied.
		w.resetTextStyle();
		int element = 0;
		int charIndex = 0;
		while (element < length) {
			final LineInfo line = layoutLine(paragraph, element, charIndex, w);
			// A line that took nothing is forced to cover one element, so the loop always
			// advances; a line stuck at (4,0) ends at (5,0).
			if (line.endElement == element && line.endChar == charIndex) {
				line.endElement = element + 1;
				line.endChar = 0;
			}
			lines.add(line);
			element = line.endElement;
			charIndex = line.endChar;
		}
		lineCache.put(paragraph.index, new ParagraphLines(paragraph, lines));
		return lines;
	}

	/**
	 * Applies style changes at the start of a line and skips leading spaces, giving the first
	 * element that lands on the line.
	 */
	private int skipLineStart(ParagraphCursor paragraph, int element, PainterWrapper w) {
		final int length = paragraph.getParagraphLength();
		while (element < length) {
			final Element e = paragraph.getElement(element);
			if (w.isStyleChangeElement(e)) {
				w.applyStyleChangeElement(e);
			} else if (e != Element.HSpace) {
				break;
			}
			++element;
		}
		return element;
	}

	/**
	 * The end of the piece of a word that starts at from: the pieces are single characters in
	 * CJK text and whole words otherwise.
	 */
	private int nextPieceEnd(boolean[] mask, int from, int end) {
		// The mask marks indexes where a break is allowed; the piece runs to the next such index.
		// With breaks allowed only at 3 in a six-letter word, a piece from 0 ends at 3.
		int b = from + 1;
		while (b < end && !mask[b]) {
			++b;
		}
		return Math.min(b, end);
	}

	private LineInfo layoutLine(ParagraphCursor paragraph, int startElement, int startChar, PainterWrapper w) {
		// The line keeps the style in force at its start, so lineAreas can replay it without
		// redoing earlier lines.
		final LineInfo line = new LineInfo(paragraph, startElement, startChar, w.getTextStyle());
		final Hyphenator hyphenator = Hyphenator.instance(widget.getContext());
		final int length = paragraph.getParagraphLength();
		int e = skipLineStart(paragraph, startElement, w);
		// A continuation line resumes inside a cut word only when no elements were skipped before
		// it.
		int c = e == startElement ? startChar : 0;
		final Style style = w.getTextStyle();
		final TextMetrics metrics = w.metrics();
		// Only the line at element 0, char 0 is the paragraph's first line and gets the first-line
		// indent and space before.
		final boolean first = startElement == 0 && startChar == 0;
		line.leftIndent = style.getLeftIndent(metrics) + (first ? style.getFirstLineIndent(metrics) : 0);
		line.maxWidth = w.getTextColumnWidth() - line.leftIndent - style.getRightIndent(metrics);
		line.alignment = style.getAlignment();
		line.spaceBefore = first ? style.getSpaceBefore(metrics) : 0;
		Style lastStyle = style;
		int width = 0;
		int pendingSpace = 0;
		boolean any = false;
		finish:
		for (; e < length; ++e, c = 0) {
			final Element element = paragraph.getElement(e);
			if (w.isStyleChangeElement(element)) {
				w.applyStyleChangeElement(element);
				continue;
			}
			if (element == Element.HSpace) {
				// Spaces before the first content are dropped; the rest wait in pendingSpace and
				// count only once something follows, so trailing spaces never widen the line.
				if (any) {
					pendingSpace += w.getTextStyle().isHidden() ? 0 : w.painter.getSpaceWidth();
				}
				continue;
			}
			if (element instanceof Word) {
				final Word word = (Word)element;
				final boolean[] mask = hyphenator.breakMask(word, false);
				for (int a = c; a < word.length(); ) {
					final int b = nextPieceEnd(mask, a, word.length());
					final int pw = w.getWordWidth(word, a, b - a, false);
					// The piece does not fit: a hyphenated cut is tried first, then breaking
					// before the piece, then cutting the piece itself.
					if (width + pendingSpace + pw > line.maxWidth) {
						if (w.isHyphenationPossible()) {
							final boolean[] hmask = hyphenator.breakMask(word, true);
							// Break points are tried from the piece's end backward, so the longest
							// part that fits wins; k > a keeps at least one character on this
							// line.
							for (int k = b - 1; k > a; --k) {
								// needsHyphen decides whether a hyphen sign is drawn, and the
								// sign's width is included when measuring.
								final boolean sign = hmask[k] && hyphenator.needsHyphen(word, k);
								if (hmask[k] && width + pendingSpace + w.getWordWidth(word, a, k - a, sign) <= line.maxWidth) {
									width += pendingSpace + w.getWordWidth(word, a, k - a, sign);
									line.addHeight(w, word);
									line.hyphen = sign;
									c = k;
									break finish;
								}
							}
						}
						// Once the line has content the piece moves whole to the next line, which
						// resumes at char a.
						if (any) {
							c = a;
							break finish;
						}
						// a piece wider than the line is cut where it stops fitting
						int k = a + 1;
						// Takes characters while one more still fits, keeping at least one so
						// layout always advances.
						while (k < b && width + w.getWordWidth(word, a, k + 1 - a, false) <= line.maxWidth) {
							++k;
						}
						width += w.getWordWidth(word, a, k - a, false);
						line.addHeight(w, word);
						c = k;
						break finish;
					}
					width += pendingSpace + pw;
					pendingSpace = 0;
					any = true;
					lastStyle = w.getTextStyle();
					line.addHeight(w, word);
					a = b;
				}
				continue;
			}
			// A non-breaking space is as wide as a space (zero in hidden text) and never ends the
			// line; other elements are measured by the wrapper.
			final int pw = element == Element.NBSpace
				? (w.getTextStyle().isHidden() ? 0 : w.painter.getSpaceWidth())
				: w.getElementWidth(element, 0);
			// A non-word element that overflows a line with content starts the next line.
			if (any && width + pendingSpace + pw > line.maxWidth && element != Element.NBSpace) {
				break;
			}
			width += pendingSpace + pw;
			pendingSpace = 0;
			any = true;
			lastStyle = w.getTextStyle();
			line.addHeight(w, element);
		}
		// endElement and endChar are exclusive; endChar is 0 once the paragraph is used up.
		line.endElement = Math.min(e, length);
		line.endChar = e < length ? c : 0;
		line.isLast = line.endElement >= length;
		// Space after comes from the style of the last element placed, and only on the paragraph's
		// last line.
		line.spaceAfter = line.isLast ? lastStyle.getSpaceAfter(metrics) : 0;
		// The height a line takes on the page: space before, ascent height, descent and space
		// after.
		line.fullHeight = line.spaceBefore + line.height + line.descent + line.spaceAfter;
		return line;
	}

	/**
	 * A laid-out line from (startElement, startChar) up to the exclusive (endElement, endChar),
	 * with its indent, room, alignment and vertical sizes.
	 */
	private static final class LineInfo {
		final ParagraphCursor paragraph;
		final int startElement;
		final int startChar;
		final Style startStyle;
		int endElement;
		int endChar;
		/**
		 * True when the line ends inside a word at a cut that shows a hyphen sign.
		 */
		boolean hyphen;
		boolean isLast;
		int leftIndent;
		int maxWidth;
		byte alignment;
		int height;
		int descent;
		int spaceBefore;
		int spaceAfter;
		int fullHeight;

		LineInfo(ParagraphCursor paragraph, int startElement, int startChar, Style startStyle) {
			this.paragraph = paragraph;
			this.startElement = startElement;
			this.startChar = startChar;
			this.startStyle = startStyle;
		}

		/**
		 * The line is as tall as its tallest element and as deep as its deepest descent.
		 */
		void addHeight(PainterWrapper w, Element element) {
			height = Math.max(height, w.getElementHeight(element));
			descent = Math.max(descent, w.getElementDescent(element));
		}

		WordCursor startCursor() {
			final WordCursor cursor = new WordCursor(paragraph);
			cursor.moveTo(startElement, startChar);
			return cursor;
		}
	}

	private static final class Page {
		/**
		 * NOTHING: not known at all; START_KNOWN: to be filled forward; END_KNOWN: to be filled
		 * backward; READY: laid out.
		 */
		static final int NOTHING = 0;
		static final int READY = 1;
		static final int START_KNOWN = 2;
		static final int END_KNOWN = 3;

		final WordCursor start = new WordCursor((ParagraphCursor)null);
		final WordCursor end = new WordCursor((ParagraphCursor)null);
		final ArrayList<LineInfo> lines = new ArrayList<>();
		/**
		 * Index of the first line drawn in the right column; equal to the line count when there is
		 * none.
		 */
		int secondColumn;
		int state = NOTHING;
		/**
		 * Size and column mode the page was laid out for; prepare refills it when any of them
		 * changes.
		 */
		int width;
		int height;
		boolean twoColumns;
		/**
		 * Positioned areas, built lazily and reset whenever the lines change.
		 */
		List<Area> areas;
	}

	/**
	 * A laid out element (or a piece of a word) on a page. x0..x1 and y0..y1 span its line;
	 * the text itself rises ascent above the baseline.
	 */
	private static final class Area {
		final int paragraph;
		final int element;
		final int charIndex;
		final int length;
		final Element el;
		final Style style;
		final boolean hyphen;
		final Hyperlink hyperlink;
		/**
		 * Width of the spaces before this area on its line; the first area on a line always has 0.
		 */
		int spaceBefore;
		int width;
		int x0;
		int x1;
		int y0;
		int y1;
		int baseline;
		int ascent;

		Area(int paragraph, int element, int charIndex, int length, Element el, Style style, boolean hyphen, Hyperlink hyperlink) {
			this.paragraph = paragraph;
			this.element = element;
			this.charIndex = charIndex;
			this.length = length;
			this.el = el;
			this.style = style;
			this.hyphen = hyphen;
			this.hyperlink = hyperlink;
		}

		Position start() {
			return new FixedPosition(paragraph, element, charIndex);
		}

		Position end() {
			return new FixedPosition(paragraph, element, charIndex + length);
		}

		int distance2(int x, int y) {
			// Squared distance from the point to the area's box, zero inside it: for x0 = 10, x1 =
			// 20, y0 = 0, y1 = 5 and the point (25, 8), dx = 5 and dy = 3, giving 34.
			final int dx = x < x0 ? x0 - x : (x > x1 ? x - x1 : 0);
			final int dy = y < y0 ? y0 - y : (y > y1 ? y - y1 : 0);
			return dx * dx + dy * dy;
		}
	}

	private Hyperlink[] hyperlinks(ParagraphCursor paragraph) {
		// One slot per element index, holding the hyperlink covering that element or null.
		Hyperlink[] links = hyperlinks.get(paragraph);
		if (links == null) {
			links = new Hyperlink[paragraph.getParagraphLength()];
			for (int i = 0; i < links.length; ++i) {
				final Element e = paragraph.getElement(i);
				if (e instanceof HyperlinkControlElement) {
					final Hyperlink h = ((HyperlinkControlElement)e).hyperlink;
					for (int index : h.elementIndexes()) {
						// Indexes past the paragraph's end are ignored.
						if (index < links.length) {
							links[index] = h;
						}
					}
				}
			}
			hyperlinks.put(paragraph, links);
		}
		return links;
	}

	private List<Area> areas(Page page, PainterWrapper w) {
		// Areas are computed once per layout and kept on the page for painting and hit tests.
		if (page.areas == null) {
			final List<Area> areas = new ArrayList<>();
			final int columnWidth = w.getTextColumnWidth();
			int y = topMargin();
			for (int i = 0; i < page.lines.size(); ++i) {
				// The right column starts again at the top margin.
				if (i == page.secondColumn && page.twoColumns) {
					y = topMargin();
				}
				final int x = leftMargin()
					+ (page.twoColumns && i >= page.secondColumn ? columnWidth + spaceBetweenColumns() : 0);
				final LineInfo line = page.lines.get(i);
				final int top = y + line.spaceBefore;
				lineAreas(line, x, top, w, areas);
				// Advancing by the full height includes the next line's space before, which top
				// already adds.
				y += line.fullHeight;
			}
			page.areas = areas;
		}
		return page.areas;
	}

	private void lineAreas(LineInfo line, int x, int top, PainterWrapper w, List<Area> out) {
		final ParagraphCursor paragraph = line.paragraph;
		final Hyperlink[] links = hyperlinks(paragraph);
		final Hyphenator hyphenator = Hyphenator.instance(widget.getContext());
		final List<Area> areas = new ArrayList<>();
		// Replays the line from the style recorded at its start, matching the pass layoutLine
		// made.
		w.setTextStyle(line.startStyle);
		int e = skipLineStart(paragraph, line.startElement, w);
		int c = e == line.startElement ? line.startChar : 0;
		int pendingSpace = 0;
		// The end element is included only while c is below endChar, that is, for a word cut at
		// the line's end.
		for (; e < line.endElement || (e == line.endElement && c < line.endChar); ++e, c = 0) {
			final Element element = paragraph.getElement(e);
			if (element == null) {
				break;
			}
			if (w.isStyleChangeElement(element)) {
				w.applyStyleChangeElement(element);
				continue;
			}
			if (element == Element.HSpace) {
				// As in layoutLine, leading spaces are dropped and the rest are carried as
				// spaceBefore of the next area.
				if (!areas.isEmpty()) {
					pendingSpace += w.getTextStyle().isHidden() ? 0 : w.painter.getSpaceWidth();
				}
				continue;
			}
			final Style style = w.getTextStyle();
			final Hyperlink link = e < links.length ? links[e] : null;
			if (element instanceof Word) {
				final Word word = (Word)element;
				// Only the end element is cut at the line's end char; every other word is taken to
				// its end.
				final int end = e == line.endElement ? line.endChar : word.length();
				final boolean[] mask = hyphenator.breakMask(word, false);
				for (int a = c; a < end; ) {
					final int b = nextPieceEnd(mask, a, end);
					// The hyphen sign goes only on the last piece of the word cut at the line's
					// end.
					final boolean hyphen = line.hyphen && e == line.endElement && b == end;
					final Area area = new Area(paragraph.index, e, a, b - a, word, style, hyphen, link);
					area.width = w.getWordWidth(word, a, b - a, hyphen);
					area.ascent = w.painter.getStringHeight();
					area.spaceBefore = pendingSpace;
					pendingSpace = 0;
					areas.add(area);
					a = b;
				}
				continue;
			}
			final Area area = new Area(paragraph.index, e, 0, 1, element, style, false, link);
			area.width = element == Element.NBSpace
				? (style.isHidden() ? 0 : w.painter.getSpaceWidth())
				: w.getElementWidth(element, 0);
			area.ascent = w.getElementHeight(element);
			area.spaceBefore = pendingSpace;
			pendingSpace = 0;
			areas.add(area);
		}

		int used = 0;
		int spaces = 0;
		for (int i = 0; i < areas.size(); ++i) {
			final Area a = areas.get(i);
			// The first area's spaceBefore is always 0, so skipping it changes nothing; spaces
			// counts the gaps that hold a space.
			used += a.width + (i > 0 ? a.spaceBefore : 0);
			if (i > 0 && a.spaceBefore > 0) {
				++spaces;
			}
		}
		// Room left on the line; negative when a single piece wider than the line was cut to fit.
		final int free = line.maxWidth - used;
		x += line.leftIndent;
		int gaps = 0;
		switch (line.alignment) {
			case Style.ALIGN_RIGHT:
				x += free;
				break;
			case Style.ALIGN_CENTER:
				x += free / 2;
				break;
			case Style.ALIGN_JUSTIFY:
				// Only lines that are not a paragraph's last are justified; without spaces the
				// room goes between every pair of areas.
				if (!line.isLast && free > 0) {
					gaps = spaces > 0 ? spaces : areas.size() - 1;
				}
				break;
		}
		final int baseline = top + line.height;
		int distributed = 0;
		int gap = 0;
		for (int i = 0; i < areas.size(); ++i) {
			final Area a = areas.get(i);
			if (i > 0) {
				x += a.spaceBefore;
				if (gaps > 0 && (spaces == 0 || a.spaceBefore > 0)) {
					++gap;
					// Shares are cumulative so rounding loses no pixels: free 10 over 3 gaps gives
					// 3, 3 and 4.
					final int share = free * gap / gaps - distributed;
					distributed += share;
					x += share;
				}
			}
			a.x0 = x;
			// x1 is inclusive, so an area of width w covers x0 through x0 + w - 1.
			a.x1 = x + a.width - 1;
			a.y0 = top;
			// Every area spans its whole line from top to descent below the baseline, whatever its
			// own height.
			a.y1 = baseline + line.descent;
			a.baseline = baseline;
			x += a.width;
			out.add(a);
		}
	}

	// ---------------------------------------------------------------- painting

	public synchronized String pageId(PageIndex pageIndex, int shift) {
		final Page page = page(pageIndex);
		prepare(page);
		if (page.state != Page.READY) {
			return null;
		}
		// The id changes with the layout counter, model, page bounds, shift, size and colour
		// profile, so a cached bitmap matches only an identical page.
		return version + ":" + model.id + ":" + page.start + ":" + page.end + ":" + shift + ":"
			+ page.width + "x" + page.height + ":" + widget.colorProfile().name;
	}

	/**
	 * Paints the page and gives its id, or null when there is no such page. A shift (never
	 * positive) moves the current page up by part of its first line and shows as much of the
	 * following text below.
	 */
	public synchronized String paintContent(Canvas canvas, PageIndex pageIndex, Painter painter, int shift) {
		final ColorProfile profile = widget.colorProfile();
		// The canvas is cleared even when there is no page to paint.
		painter.clear(canvas, profile);
		final Page page = page(pageIndex);
		if (page.state == Page.NOTHING || model == null) {
			return null;
		}
		final PainterWrapper w = new PainterWrapper(this, painter);
		// Laid out with the given painter rather than a fresh layout wrapper.
		prepare(page, w, 0);
		if (page.state != Page.READY) {
			return null;
		}
		// The id is taken before the shifted page is built and depends on the shift value.
		final String id = pageId(pageIndex, shift);
		// A shift of -20 lays a page 20 px taller from the same start and draws it 20 px higher,
		// clipped to the text area, so the top of the first line goes out of view and more text
		// shows below.
		if (shift != 0 && pageIndex == PageIndex.current) {
			final Page shifted = new Page();
			shifted.start.setCursor(page.start);
			shifted.state = Page.START_KNOWN;
			prepare(shifted, w, -shift);
			canvas.save();
			canvas.clipRect(0, topMargin(), painter.getWidth(), painter.getHeight() - bottomMargin());
			canvas.translate(0, shift);
			paint(canvas, shifted, w, profile);
			canvas.restore();
		} else {
			paint(canvas, page, w, profile);
		}
		return id;
	}

	private void paint(Canvas canvas, Page page, PainterWrapper w, ColorProfile profile) {
		final List<Area> areas = areas(page, w);
		// A copy, so the list used during painting stays fixed.
		final List<Highlighting> hs = new ArrayList<>(highlightings);
		final Painter painter = w.painter;
		final TextBookController controller = widget.controller();

		// Backgrounds and underlines are painted in a first pass so that text drawn in the second
		// pass lies on top of them.
		Area previous = null;
		for (Area area : areas) {
			final Highlighting h = highlightingAt(hs, area);
			// -1 means the highlighting has no colour of that kind.
			if (h != null && h.getBackgroundColor() != -1) {
				// When the previous area on the same line has the same highlighting, the
				// background starts just after it, filling the space between the two.
				final int x0 = previous != null && previous.baseline == area.baseline
					&& highlightingAt(hs, previous) == h ? previous.x1 + 1 : area.x0;
				painter.setFillColor(h.getBackgroundColor());
				painter.fillRectangle(canvas, x0, area.baseline - area.ascent, area.x1, area.y1);
			}
			if (h != null && h.getOutlineColor() != -1) {
				painter.setLineColor(h.getOutlineColor());
				painter.drawLine(canvas, area.x0, area.y1, area.x1, area.y1);
			}
			previous = area;
		}

		for (Area area : areas) {
			w.setTextStyle(area.style);
			if (area.el instanceof Word) {
				// Text colour: a highlighting's foreground beats a hyperlink colour, which beats
				// regular text; visited links are asked of the controller.
				long color = profile.regularText.getValue();
				if (area.hyperlink != null) {
					color = controller != null && controller.isHyperlinkVisited(area.hyperlink.Id)
						? profile.visitedHyperlinkText.getValue() : profile.hyperlinkText.getValue();
				}
				final Highlighting h = highlightingAt(hs, area);
				if (h != null && h.getForegroundColor() != -1) {
					color = h.getForegroundColor();
				}
				w.drawWord(
					canvas, area.x0, area.baseline - area.style.getVerticalAlign(w.metrics()),
					(Word)area.el, area.charIndex, area.length, area.hyphen, color
				);
			} else if (area.el instanceof ImageElement) {
				w.drawImageElement(canvas, area.x0, area.baseline, (ImageElement)area.el);
			} else if (area.el instanceof VideoElement) {
				w.drawVideoElement(canvas, area.x0, area.baseline - area.ascent, area.x1, area.baseline, (VideoElement)area.el);
			}
		}
	}

	private static Highlighting highlightingAt(List<Highlighting> list, Area area) {
		final Position start = area.start();
		final Position end = area.end();
		// Scans from the end so the most recently added overlapping highlighting is chosen.
		for (int i = list.size() - 1; i >= 0; --i) {
			final Highlighting h = list.get(i);
			// Half-open ranges: the highlighting overlaps when it starts before the area's end and
			// ends after its start.
			if (h.getStartPosition().compareTo(end) < 0 && h.getEndPosition().compareTo(start) > 0) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Draws the selection over the page bitmap, with a handle at each end that lies on this page.
	 */
	public synchronized void paintSelection(Canvas canvas, PageIndex pageIndex) {
		if (selectionStart == null) {
			return;
		}
		final Page page = page(pageIndex);
		final PainterWrapper w = layoutWrapper();
		if (page.state == Page.NOTHING || w == null) {
			return;
		}
		prepare(page, w, 0);
		if (page.state != Page.READY) {
			return;
		}
		final Paint paint = new Paint();
		paint.setColor((int)widget.colorProfile().selectionBackground.getValue());
		// The selection colour is drawn with alpha 0x66 so the page shows through.
		paint.setAlpha(0x66);
		Area first = null;
		Area last = null;
		for (Area area : areas(page, w)) {
			if (area.start().compareTo(selectionEnd) < 0 && area.end().compareTo(selectionStart) > 0) {
				// x1 is inclusive, so the rectangle's right edge is x1 + 1.
				canvas.drawRect(area.x0, area.y0, area.x1 + 1, area.y1, paint);
				if (first == null) {
					first = area;
				}
				last = area;
			}
		}
		// A handle is drawn only when that end of the selection lies on this page.
		if (first != null && first.start().compareTo(selectionStart) <= 0) {
			widget.drawSelectionCursor(canvas, new Point(first.x0, first.y1), false);
		}
		if (last != null && last.end().compareTo(selectionEnd) >= 0) {
			widget.drawSelectionCursor(canvas, new Point(last.x1, last.y1), false);
		}
	}

	// ---------------------------------------------------------------- page numbers

	public synchronized int charsTotal() {
		// The text length through the last paragraph, or 0 without text.
		return model != null && model.size > 0 ? model.textLengthToEndOfParagraph(model.size - 1) : 0;
	}

	public synchronized int charsBeforeStartOfPage(PageIndex pageIndex) {
		final Page page = page(pageIndex);
		prepare(page);
		return charsBefore(page.start);
	}

	public synchronized int charsBeforeEndOfPage(PageIndex pageIndex) {
		final Page page = page(pageIndex);
		prepare(page);
		// A page that cannot be laid out counts up to its start.
		return page.state == Page.READY ? charsBefore(page.end) : charsBefore(page.start);
	}

	private int charsBefore(WordCursor cursor) {
		if (cursor.isNull()) {
			return 0;
		}
		final int p = cursor.getParagraphIndex();
		// Characters in all earlier paragraphs plus the offset inside this one.
		final int before = p > 0 ? model.textLengthToEndOfParagraph(p - 1) : 0;
		return before + paragraphOffset(cursor);
	}

	/**
	 * The text offset of the cursor inside its paragraph, counted the way the model counts it.
	 */
	private int paragraphOffset(WordCursor cursor) {
		final ParagraphCursor paragraph = cursor.getParagraphCursor();
		// Uses the first word at or after the cursor; the char index counts only when that word is
		// the cursor's own element.
		for (int i = cursor.getElementIndex(); i < paragraph.getParagraphLength(); ++i) {
			final Element e = paragraph.getElement(i);
			if (e instanceof Word) {
				return ((Word)e).paragraphOffset + (i == cursor.getElementIndex() ? cursor.getCharIndex() : 0);
			}
		}
		// With no word after the cursor, the offset is the paragraph's whole length.
		final int p = paragraph.index;
		return model.textLengthToEndOfParagraph(p) - (p > 0 ? model.textLengthToEndOfParagraph(p - 1) : 0);
	}

	/**
	 * An estimate of the characters on a page: the first paragraphs of the text (about 3000
	 * characters) are laid out and their height is scaled to the text area. -1 while unknown and
	 * compute is false.
	 */
	private int charsPerPage(boolean compute) {
		if (charsPerPage <= 0 && compute && model != null && model.size > 0) {
			final PainterWrapper w = layoutWrapper();
			if (w != null) {
				if (lineCacheWidth != w.getTextColumnWidth()) {
					lineCache.evictAll();
					lineCacheWidth = w.getTextColumnWidth();
				}
				int height = 0;
				int p = 0;
				// Paragraphs are laid out from the first one until the text through them reaches
				// 3000 characters.
				for (; p < model.size; ++p) {
					for (LineInfo line : paragraphLines(cursorManager.get(p), w)) {
						height += line.fullHeight;
					}
					if (model.textLengthToEndOfParagraph(p) >= 3000) {
						break;
					}
				}
				// If the loop runs through every paragraph, p equals model.size and is clamped to
				// the last index.
				final int chars = model.textLengthToEndOfParagraph(Math.min(p, model.size - 1));
				final int columns = widget.showsTwoPages() ? 2 : 1;
				// Scales to the text area, counting both columns: 3000 characters in 6000 px of
				// lines with a 1200 px area and one column give 600 per page; long arithmetic
				// keeps the product from overflowing.
				charsPerPage = height > 0
					? Math.max(1, (int)((long)chars * columns * w.getTextAreaHeight() / height)) : 1;
			}
		}
		return charsPerPage;
	}

	private int pagesTotal(int cpp) {
		// Rounds up, with at least one page: 2500 characters at 600 per page give 5.
		return Math.max(1, (charsTotal() + cpp - 1) / cpp);
	}

	/**
	 * With compute false nothing is measured, and null comes back while the page size is not
	 * known yet.
	 */
	public synchronized PageInText pageInText(boolean compute) {
		final int cpp = charsPerPage(compute);
		if (cpp <= 0) {
			return null;
		}
		if (compute) {
			prepare(currentPage);
		}
		final int total = pagesTotal(cpp);
		// A page reaching the end of the text always shows as the last one, whatever the estimate
		// says.
		if (currentPage.state == Page.READY && currentPage.end.isEndOfText()) {
			return new PageInText(total, total);
		}
		// 1250 characters before the page at 600 per page gives page 3, capped at the total.
		return new PageInText(Math.min(total, charsBefore(currentPage.start) / cpp + 1), total);
	}

	public synchronized int pageNoFromParagraph(int paragraphIndex, boolean compute) {
		final int cpp = charsPerPage(compute);
		if (cpp <= 0 || model == null) {
			return 0;
		}
		// The page estimate for the text before the paragraph, capped at the total.
		final int chars = paragraphIndex > 0 ? model.textLengthToEndOfParagraph(paragraphIndex - 1) : 0;
		return Math.min(pagesTotal(cpp), chars / cpp + 1);
	}

	/**
	 * The first page is the one the text opens at, and the last one ends with the text's last
	 * line. Any other goes to the line that holds the character a third into the page's share of
	 * the text, so the page number shown afterwards is the one asked for.
	 */
	public synchronized void gotoPage(int page) {
		final int cpp = charsPerPage(true);
		if (cpp <= 0) {
			return;
		}
		if (page <= 1) {
			moveCurrentTo(new FixedPosition(0, 0, 0));
		} else if (page >= pagesTotal(cpp)) {
			final WordCursor end = wordCursor(new FixedPosition(model.size - 1, 0, 0));
			end.moveToParagraphEnd();
			moveCurrentTo(end);
			currentPage.end.setCursor(end);
			currentPage.state = Page.END_KNOWN;
		} else {
			// For page 3 at 600 per page the target is 1200 + 200 = 1400, clamped into the text.
			final int target = Math.min(charsTotal() - 1, Math.max(0, (page - 1) * cpp + cpp / 3));
			gotoTextOffset(model.findParagraphByTextLength(target + 1), -1, target);
		}
	}

	/**
	 * Goes to a character given by its offset in the paragraph, or (offset -1) in the text.
	 */
	private void gotoTextOffset(int paragraphIndex, int offset, int textOffset) {
		if (model == null || model.size == 0) {
			return;
		}
		// The paragraph index is clamped into the model; with offset -1 the paragraph offset is
		// the text offset minus all earlier paragraphs.
		paragraphIndex = Math.max(0, Math.min(paragraphIndex, model.size - 1));
		if (offset < 0) {
			offset = textOffset - (paragraphIndex > 0 ? model.textLengthToEndOfParagraph(paragraphIndex - 1) : 0);
		}
		final ParagraphCursor paragraph = cursorManager.get(paragraphIndex);
		int element = 0;
		int charIndex = 0;
		for (int i = 0; i < paragraph.getParagraphLength(); ++i) {
			final Element e = paragraph.getElement(i);
			if (e instanceof Word) {
				final Word word = (Word)e;
				// Stops at the first word reaching past the offset; words at 0 (length 5) and 6
				// (length 4) with offset 7 give the second word at char 1. Past every word, the
				// end of the last word is used.
				if (word.paragraphOffset + word.length() > offset) {
					element = i;
					charIndex = Math.max(0, offset - word.paragraphOffset);
					break;
				}
				element = i;
				charIndex = word.length();
			}
		}
		moveCurrentTo(new FixedPosition(paragraphIndex, element, charIndex));
	}

	// ---------------------------------------------------------------- search

	public synchronized int search(String text) {
		if (model == null || text == null || text.isEmpty()) {
			return 0;
		}
		// Replaces the marks, then rebuilds the cursors so paragraphs are built with them; returns
		// how many were found.
		marks = model.search(text, true);
		rebuildCursors();
		return marks.size();
	}

	private void rebuildCursors() {
		// Like clearCaches, but leaves the characters-per-page estimate and reopens at the current
		// page's start.
		cursorManager = new CursorManager(model, marks);
		final WordCursor start = currentPage.start;
		final Position position = start.isNull() ? null : new FixedPosition(start);
		lineCache.evictAll();
		hyperlinks.clear();
		++version;
		previousPage = new Page();
		currentPage = new Page();
		nextPage = new Page();
		if (position != null) {
			moveCurrentTo(position);
		}
	}

	private TextMark startMark() {
		// An empty page yields offset 0.
		return new TextMark(currentPage.start.getParagraphIndex(), currentPage.start.isNull() ? 0 : paragraphOffset(currentPage.start), 0);
	}

	private TextMark endMark() {
		prepare(currentPage);
		return new TextMark(currentPage.end.getParagraphIndex(), currentPage.end.isNull() ? 0 : paragraphOffset(currentPage.end), 0);
	}

	private TextMark nextMark() {
		final TextMark end = endMark();
		// At the end of the text no later mark is reported.
		if (currentPage.end.isEndOfText()) {
			return null;
		}
		for (TextMark mark : marks) {
			// The first mark in the list at or after the page's end.
			if (mark.compareTo(end) >= 0) {
				return mark;
			}
		}
		return null;
	}

	private TextMark previousMark() {
		final TextMark start = startMark();
		TextMark found = null;
		for (TextMark mark : marks) {
			// The last mark in the list before the page's start.
			if (mark.compareTo(start) < 0) {
				found = mark;
			}
		}
		return found;
	}

	private void gotoMark(TextMark mark) {
		// Marks hold paragraph offsets, so the text offset argument is not used.
		gotoTextOffset(mark.ParagraphIndex, mark.Offset, 0);
	}

	public synchronized boolean findClosest() {
		final TextMark start = startMark();
		final TextMark end = endMark();
		for (TextMark mark : marks) {
			if (mark.compareTo(start) >= 0) {
				// The first mark from the page's start on: if it is on this page, or the page
				// reaches the end of the text, the view stays and false comes back.
				if (mark.compareTo(end) < 0 || currentPage.end.isEndOfText()) {
					return false;
				}
				gotoMark(mark);
				return true;
			}
		}
		// With no mark from the page's start on, the last one before it is shown.
		final TextMark previous = previousMark();
		if (previous != null) {
			gotoMark(previous);
			return true;
		}
		return false;
	}

	public synchronized boolean canFindNext() {
		return nextMark() != null;
	}

	public synchronized boolean findNext() {
		final TextMark mark = nextMark();
		if (mark == null) {
			return false;
		}
		gotoMark(mark);
		return true;
	}

	public synchronized boolean canFindPrevious() {
		return previousMark() != null;
	}

	public synchronized boolean findPrevious() {
		final TextMark mark = previousMark();
		if (mark == null) {
			return false;
		}
		gotoMark(mark);
		return true;
	}

	public synchronized boolean hasSearchResults() {
		return !marks.isEmpty();
	}

	public synchronized boolean clearSearchResults() {
		if (marks.isEmpty()) {
			return false;
		}
		marks = Collections.emptyList();
		rebuildCursors();
		return true;
	}

	// ---------------------------------------------------------------- highlightings and regions

	public synchronized void addHighlighting(Highlighting highlighting) {
		highlightings.add(highlighting);
		// The counter change alters page ids, so pages are repainted with the new highlighting.
		++version;
	}

	public synchronized boolean removeHighlightings(Class<? extends Highlighting> type) {
		boolean removed = false;
		// Removing from the end keeps the indexes of unvisited entries valid.
		for (int i = highlightings.size() - 1; i >= 0; --i) {
			if (type.isInstance(highlightings.get(i))) {
				highlightings.remove(i);
				removed = true;
			}
		}
		if (removed) {
			++version;
		}
		return removed;
	}

	/**
	 * The area at the point, or the nearest one within a sixth of an inch.
	 */
	private Area areaAt(int x, int y, float maxDistance2) {
		final PainterWrapper w = layoutWrapper();
		if (w == null || model == null) {
			return null;
		}
		prepare(currentPage, w, 0);
		if (currentPage.state != Page.READY) {
			return null;
		}
		Area found = null;
		long best = Long.MAX_VALUE;
		for (Area area : areas(currentPage, w)) {
			final int d = area.distance2(x, y);
			// The nearest area within the limit; on ties the earlier one is kept.
			if (d < best && d <= maxDistance2) {
				best = d;
				found = area;
			}
		}
		return found;
	}

	private float touchDistance2() {
		// A sixth of an inch in pixels, squared: at 480 dpi that is 80 px, so 6400.
		final float d = GlobalMetricsHelper.instance(widget.getContext()).dpi() / 6f;
		return d * d;
	}

	public synchronized Highlighting findHighlighting(int x, int y) {
		final Area area = areaAt(x, y, touchDistance2());
		return area != null ? highlightingAt(highlightings, area) : null;
	}

	public synchronized Region findRegion(int x, int y) {
		return findRegion(x, y, null);
	}

	/**
	 * The hyperlink or video nearest to the point, within a sixth of an inch, that the filter
	 * accepts. Its region bounds all of its parts on the page.
	 */
	public synchronized Region findRegion(int x, int y, Region.Filter filter) {
		final PainterWrapper w = layoutWrapper();
		if (w == null || model == null) {
			return null;
		}
		prepare(currentPage, w, 0);
		if (currentPage.state != Page.READY) {
			return null;
		}
		final List<Object> keys = new ArrayList<>();
		final List<Area[]> spans = new ArrayList<>();
		final List<int[]> bounds = new ArrayList<>();
		for (Area area : areas(currentPage, w)) {
			// Areas are grouped by their video element or hyperlink; areas with neither are
			// skipped.
			final Object key = area.el instanceof VideoElement ? area.el : area.hyperlink;
			if (key == null) {
				continue;
			}
			final int index = keys.indexOf(key);
			if (index < 0) {
				keys.add(key);
				// Each group keeps its first and last area and a box growing to cover all of them.
				spans.add(new Area[] { area, area });
				bounds.add(new int[] { area.x0, area.y0, area.x1, area.y1 });
			} else {
				spans.get(index)[1] = area;
				final int[] b = bounds.get(index);
				b[0] = Math.min(b[0], area.x0);
				b[1] = Math.min(b[1], area.y0);
				b[2] = Math.max(b[2], area.x1);
				b[3] = Math.max(b[3], area.y1);
			}
		}
		final List<Region> regions = new ArrayList<>();
		for (int i = 0; i < keys.size(); ++i) {
			final Object key = keys.get(i);
			final Area[] span = spans.get(i);
			final int[] b = bounds.get(i);
			final Entity entity = key instanceof VideoElement
				? new VideoEntity((VideoElement)key, span[0].start())
				: new HyperlinkEntity((Hyperlink)key, span[0].start(), span[1].end());
			regions.add(new Region(entity, b[0], b[1], b[2], b[3]));
		}
		Region found = null;
		float best = touchDistance2();
		for (Region region : regions) {
			if (filter != null && !filter.accepts(region)) {
				continue;
			}
			final int d = region.distance2(x, y);
			// Regions accepted by the filter compete on distance within the touch limit; with <=,
			// a later region wins a tie.
			if (d <= best) {
				best = d;
				found = region;
			}
		}
		return found;
	}

	// ---------------------------------------------------------------- selection

	public synchronized SelectionCursor.Which getSelectionCursorInMovement() {
		return cursorInMovement;
	}

	public synchronized boolean initSelection(int x, int y) {
		final Area area = areaAt(x, y, touchDistance2());
		// A selection starts only on a word, covering the piece touched.
		if (area == null || !(area.el instanceof Word)) {
			return false;
		}
		selectionStart = area.start();
		selectionEnd = area.end();
		cursorInMovement = null;
		return true;
	}

	private Point cursorPoint(SelectionCursor.Which which) {
		final PainterWrapper w = layoutWrapper();
		// Handles are placed from the current page's areas as last laid out; null when that end is
		// not on the page.
		if (selectionStart == null || w == null || currentPage.state != Page.READY) {
			return null;
		}
		Area first = null;
		Area last = null;
		for (Area area : areas(currentPage, w)) {
			if (area.start().compareTo(selectionEnd) < 0 && area.end().compareTo(selectionStart) > 0) {
				if (first == null) {
					first = area;
				}
				last = area;
			}
		}
		if (which == SelectionCursor.Which.Left) {
			return first != null && first.start().compareTo(selectionStart) <= 0 ? new Point(first.x0, first.y1) : null;
		}
		return last != null && last.end().compareTo(selectionEnd) >= 0 ? new Point(last.x1, last.y1) : null;
	}

	public synchronized SelectionCursor.Which findSelectionCursor(int x, int y) {
		return findSelectionCursor(x, y, Float.MAX_VALUE);
	}

	public synchronized SelectionCursor.Which findSelectionCursor(int x, int y, float maxDistance2) {
		SelectionCursor.Which found = null;
		// The nearest handle within the limit; the two-argument form sets no limit.
		float best = maxDistance2;
		for (SelectionCursor.Which which : SelectionCursor.Which.values()) {
			final Point p = cursorPoint(which);
			if (p != null) {
				final float d = (float)(p.x - x) * (p.x - x) + (float)(p.y - y) * (p.y - y);
				if (d <= best) {
					best = d;
					found = which;
				}
			}
		}
		return found;
	}

	/**
	 * Moves the given end of the selection to the text at the point; when it passes the other
	 * end the two swap. Near the top or bottom edge it asks for scrolling.
	 */
	public synchronized AutoScrollingMode moveSelectionCursorTo(SelectionCursor.Which which, int x, int y) {
		if (selectionStart == null) {
			return AutoScrollingMode.none;
		}
		cursorInMovement = which;
		// No distance limit here, so the nearest area always moves the handle.
		final Area area = areaAt(x, y, Float.MAX_VALUE);
		if (area != null) {
			if (which == SelectionCursor.Which.Left) {
				// When the left handle passes the right end, the piece that ended the selection
				// becomes its new start and the moving handle becomes the right one.
				if (area.start().compareTo(selectionEnd) >= 0) {
					selectionStart = pieceBoundary(selectionEnd, false);
					selectionEnd = area.end();
					cursorInMovement = SelectionCursor.Which.Right;
				} else {
					selectionStart = area.start();
				}
			} else {
				// Mirror case: the right handle passing the left end makes it the new left handle.
				if (area.end().compareTo(selectionStart) <= 0) {
					selectionEnd = pieceBoundary(selectionStart, true);
					selectionStart = area.start();
					cursorInMovement = SelectionCursor.Which.Left;
				} else {
					selectionEnd = area.end();
				}
			}
		}
		// Dragging above the text area, or below it, asks for scrolling while a page lies that
		// way.
		if (y < topMargin() && canTurnTo(PageIndex.previous)) {
			return AutoScrollingMode.back;
		}
		if (y > widget.getMainAreaHeight() - bottomMargin() && canTurnTo(PageIndex.next)) {
			return AutoScrollingMode.forward;
		}
		return AutoScrollingMode.none;
	}

	/**
	 * The other end of the piece of text that starts (or, with fromStart false, ends) at the
	 * position, so a selection whose ends swap keeps the piece it had.
	 */
	private Position pieceBoundary(Position position, boolean fromStart) {
		final PainterWrapper w = layoutWrapper();
		if (w != null && currentPage.state == Page.READY) {
			for (Area area : areas(currentPage, w)) {
				// Looks for the area on the current page with that start, or end, and returns its
				// opposite end.
				if ((fromStart ? area.start() : area.end()).equals(position)) {
					return fromStart ? area.end() : area.start();
				}
			}
		}
		return position;
	}

	public synchronized AutoScrollingMode expandSelectionTo(int x, int y) {
		// Without a handle already moving, the selection grows by its right end.
		return moveSelectionCursorTo(
			cursorInMovement != null ? cursorInMovement : SelectionCursor.Which.Right, x, y
		);
	}

	public synchronized void releaseSelectionCursor() {
		cursorInMovement = null;
	}

	/**
	 * Ends the selection: the handles go and the range is dropped.
	 */
	public synchronized boolean deactivateSelection() {
		return clearSelection();
	}

	public synchronized boolean clearSelection() {
		final boolean had = selectionStart != null;
		selectionStart = selectionEnd = null;
		cursorInMovement = null;
		return had;
	}

	public synchronized SelectionData selectionData() {
		// An empty or reversed range has no data.
		if (selectionStart == null || selectionStart.compareTo(selectionEnd) >= 0) {
			return null;
		}
		final TextBuildTraverser traverser = new TextBuildTraverser(this);
		// The selected text is collected with single blanks between words and line breaks between
		// paragraphs.
		traverser.traverse(selectionStart, selectionEnd);
		return new SelectionData(selectionStart, selectionEnd, traverser.getText());
	}
}
