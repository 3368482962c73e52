package org.zenvovel.text.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookLoader;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.widget.TextBookController;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.util.PageIndex;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.SelectionCursor;
import org.zenvovel.widget.GestureListener;

/**
 * A plain text book is opened in a text widget, laid out into pages, painted, paged forward and
 * back, searched and selected in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewLayoutTest {
	private static final class Widget extends TextWidget {
		Widget(Context context) {
			super(context);
		}

		@Override
		protected TextBookController createController(Book book) {
			return new TextBookController(getContext(), book) {
				public Position position() { return null; }
				public void storePosition(Position position) {}
				public List<HighlightingStyle> highlightingStyles() { return Collections.emptyList(); }
				public int defaultHighlightingStyleId() { return 0; }
				public void saveBookmark(Bookmark bookmark) {}
				public void deleteBookmark(Bookmark bookmark) {}
				public void iterateVisibleBookmarks(BookmarksConsumer consumer) {}
				public List<Bookmark> hiddenBookmarks() { return Collections.emptyList(); }
				public void markHyperlinkAsVisited(String hyperlinkId) {}
				public boolean isHyperlinkVisited(String hyperlinkId) { return false; }
			};
		}

		@Override
		protected GestureListener createGestureListener() {
			return new GestureListener() {};
		}
	}

	@Test
	public void opensPaintsAndTurnsPages() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 3; ++i) {
			text.append("第").append(i).append("章 开始\n");
			for (int j = 0; j < 30; ++j) {
				text.append("　　这是第").append(i).append("章的第").append(j)
					.append("段，它有足够多的汉字，用来检查分行、分页和两端对齐是否正确。Some English words follow here.\n");
			}
		}
		final Widget widget = open(context, "book.txt", text, 7);
		final View view = widget.bookTextView;
		assertNotNull(view.getModel());

		final Bitmap bitmap = Bitmap.createBitmap(720, widget.getMainAreaHeight(), Bitmap.Config.RGB_565);
		assertNotNull(widget.renderer(PageIndex.current).renderContent(bitmap));
		final WordCursor start = view.getStartCursor();
		final WordCursor end = view.getEndCursor();
		assertEquals(new FixedPosition(0, 0, 0), new FixedPosition(start));
		assertTrue(end.compareTo(start) > 0);
		assertFalse(view.canTurnTo(PageIndex.previous));
		assertTrue(view.canTurnTo(PageIndex.next));

		final PageInText first = view.pageInText(true);
		assertEquals(1, first.pageNo);
		assertTrue(first.total > 3);

		view.preparePage(PageIndex.next);
		view.onScrollingFinished(PageIndex.next);
		assertEquals(new FixedPosition(end), new FixedPosition(view.getStartCursor()));
		assertTrue(view.canTurnTo(PageIndex.previous));
		view.onScrollingFinished(PageIndex.previous);
		assertEquals(new FixedPosition(0, 0, 0), new FixedPosition(view.getStartCursor()));

		view.gotoPage(first.total);
		assertEquals(first.total, view.pageInText(true).pageNo);
		assertFalse(view.canTurnTo(PageIndex.next));
		view.preparePage(PageIndex.previous);
		view.onScrollingFinished(PageIndex.previous);
		assertTrue(view.canTurnTo(PageIndex.next));

		final FixedPosition middle = new FixedPosition(40, 0, 0);
		view.gotoPosition(middle.getParagraphIndex(), 0, 0);
		assertTrue(view.getStartCursor().compareTo(middle) <= 0);
		assertTrue(view.getEndCursor().compareTo(middle) > 0);

		assertEquals(3, view.search("章 开始"));
		view.gotoPosition(0, 0, 0);
		assertTrue(view.findNext());
		final int second = view.getStartCursor().getParagraphIndex();
		assertTrue(second > 0);
		assertTrue(view.findNext());
		assertTrue(view.getStartCursor().getParagraphIndex() > second);
		assertTrue(view.findPrevious());
		assertEquals(second, view.getStartCursor().getParagraphIndex());
		assertTrue(view.clearSearchResults());

		view.gotoPosition(1, 0, 0);
		assertNotNull(widget.renderer(PageIndex.current).renderContent(bitmap));
		assertTrue(view.initSelection(widget.leftMargin() + 100, widget.topMargin() + 10));
		view.moveSelectionCursorTo(SelectionCursor.Which.Right, widget.leftMargin() + 300, widget.topMargin() + 10);
		final SelectionData data = view.selectionData();
		assertNotNull(data);
		assertTrue(data.text(), data.text().length() > 3);

		final int[] plain = pixels(widget, bitmap);
		view.addHighlighting(new SimpleHighlighting(new FixedPosition(1, 0, 0), new FixedPosition(2, 0, 0)) {
			public long getBackgroundColor() { return 0xFFFFAA00L; }
			public long getForegroundColor() { return -1; }
			public long getOutlineColor() { return -1; }
		});
		assertFalse(java.util.Arrays.equals(plain, pixels(widget, bitmap)));

		final WordCursor endBefore = view.getEndCursor();
		widget.baseStyle().fontSize.setValue(widget.baseStyle().fontSize.getValue() + 8);
		widget.clearTextCaches();
		assertEquals(new FixedPosition(1, 0, 0), new FixedPosition(view.getStartCursor()));
		assertTrue(view.getEndCursor().compareTo(endBefore) < 0);

		final String contentDescription = widget.getContentDescription();
		assertTrue(contentDescription, contentDescription.contains("第1章的第0段"));
	}

	@Test
	public void countsPagesOfABookThatOpensWithALongParagraph() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final StringBuilder text = new StringBuilder();
		for (int j = 0; j < 200; ++j) {
			text.append("这是一个很长的段落，它有足够多的汉字。");
		}
		text.append("\n结尾。\n");
		final Widget widget = open(context, "long.txt", text, 8);
		final View view = widget.bookTextView;
		int pages = 1;
		while (view.canTurnTo(PageIndex.next)) {
			view.preparePage(PageIndex.next);
			view.onScrollingFinished(PageIndex.next);
			++pages;
		}
		// the estimate from the first paragraphs is close to the pages the text really takes
		final int total = view.pageInText(true).total;
		assertTrue(pages + " pages, estimated " + total, total < 3 * pages);
	}

	/** Writes the text to a file and opens it as a book in a 720 x 1280 widget. */
	private static Widget open(Context context, String name, CharSequence text, long id) throws Exception {
		final File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
		final Widget widget = new Widget(context);
		widget.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
		widget.layout(0, 0, 720, 1280);
		widget.setBook(BookLoader.fromFile(file.getPath(), context, id), null);
		return widget;
	}

	private static int[] pixels(TextWidget widget, Bitmap bitmap) {
		widget.renderer(PageIndex.current).renderContent(bitmap);
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}
}
