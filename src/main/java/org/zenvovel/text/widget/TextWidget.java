/*
 * Shows a book's text as pages in an abstract Android view that keeps two text views: one for the
 * main model and one for other models such as footnote content, with activeView pointing at the
 * one on screen. Drawing goes through the bitmap manager, whose renderers paint pages of the
 * active view. After a static draw, a single-thread executor lays out and renders the next and
 * previous pages, and a finished page turn stores the reading position and shifts the per-page
 * rendering logs. Subclasses supply the controller through createController. Position, bookmark
 * and table-of-contents calls do nothing useful until setBook has installed a controller.
 */
package org.zenvovel.text.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.format.BookException;
import org.zenvovel.text.BookLoadingInProgressException;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.TextInterface;
import org.zenvovel.text.TextLabel;
import org.zenvovel.text.entity.BookmarkEntity;
import org.zenvovel.text.entity.Entity;
import org.zenvovel.text.entity.HyperlinkEntity;
import org.zenvovel.text.entity.VideoEntity;
import org.zenvovel.text.view.AutoScrollingMode;
import org.zenvovel.text.view.Highlighting;
import org.zenvovel.text.view.ParagraphCursor;
import org.zenvovel.text.view.Region;
import org.zenvovel.text.view.SelectionData;
import org.zenvovel.text.view.TextBuildTraverser;
import org.zenvovel.text.view.View;
import org.zenvovel.text.view.WordCursor;
import org.zenvovel.text.view.hyphenation.Hyphenator;
import org.zenvovel.text.view.style.BaseStyle;
import org.zenvovel.text.view.style.StyleCollection;
import org.zenvovel.text.view.util.AutoTextSnippet;
import org.zenvovel.text.widget.footer.FooterNewStyle;
import org.zenvovel.text.widget.footer.FooterOldStyle;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.util.ComparisonUtil;
import org.zenvovel.util.GlobalMetricsHelper;
import org.zenvovel.util.PageIndex;
import org.zenvovel.util.TimerHelper;
import org.zenvovel.view.PageInText;
import org.zenvovel.view.Painter;
import org.zenvovel.view.PainterWithLog;
import org.zenvovel.view.RenderingLog;
import org.zenvovel.view.SelectionCursor;
import org.zenvovel.view.options.ColorProfile;
import org.zenvovel.widget.AnimationProvider;
import org.zenvovel.widget.BaseWidget;
import org.zenvovel.widget.BitmapManager;
import org.zenvovel.widget.Footer;
import org.zenvovel.widget.footer.FooterBase;

public abstract class TextWidget extends BaseWidget {
	/**
	 * Supplies the models, footnote labels and table of contents for the book that setController
	 * hands it.
	 */
	private final TextInterface text;
	public final View bookTextView = new View(this);
	/**
	 * Holds a non-main model chosen by id, for example the content a footnote label points into.
	 */
	final View secondaryView = new View(this);
	/**
	 * Volatile because it is read on the preparation thread and inside renderers, so each task
	 * copies it into a local once and keeps that one view for its whole run.
	 */
	public volatile View activeView = bookTextView;

	/**
	 * Set only by jumpToFootnote after a jump within the main model; jumpBack reads it and always
	 * resets it.
	 */
	private volatile JumpInfo jumpInfo;

	public TextWidget(Context context) {
		super(context);
		text = new TextInterface(context);
		init();
	}

	public TextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = new TextInterface(context);
		init();
	}

	public TextWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		text = new TextInterface(context);
		init();
	}

	public TextWidget(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		text = new TextInterface(context);
		init();
	}

	private void init() {
		// Lets the view take focus in touch mode and receive clicks and long clicks.
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);
	}

	public final boolean isMainContentSelected() {
		return activeView == bookTextView;
	}

	/**
	 * Returns false when the main content is already shown; otherwise switches back and returns
	 * true, which jumpBack counts as one back step.
	 */
	public final boolean returnToMainContent() {
		if (isMainContentSelected()) {
			return false;
		}
		selectTextContent(null);
		return true;
	}

	/**
	 * Selection and search results are cleared first. A null id selects the main view and returns
	 * true; an id with no model leaves the main view active and returns false.
	 */
	private boolean selectTextContent(String modelId) {
		clearView();
		if (modelId != null) {
			final TextInterface.Model model = text.modelNoThrow(modelId);
			// The model is set even when it is null, so a failed lookup also empties the secondary
			// view.
			secondaryView.setModel(model, null);
			if (model != null) {
				setBookmarkHighlightings(secondaryView);
				activeView = secondaryView;
				return true;
			} else {
				activeView = bookTextView;
				return false;
			}
		} else {
			activeView = bookTextView;
			return true;
		}
	}

	@Override
	protected void drawScreenshot(Canvas canvas) {
		final Painter painter = new Painter(
			getContext(),
			new Painter.Geometry(getWidth(), getHeight(), getWidth(), getHeight(), 0, 0),
			0
		);
		final ColorProfile cp = colorProfile();
		painter.clear(canvas, cp);
		final TextBookController controller = controller();
		if (controller != null) {
			painter.setTextColor(cp.regularText.getValue());
			RenderingLog.playFromFile(getContext(), controller.book.getId(), canvas, painter);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// In a layout editor preview nothing is drawn, since no book is loaded there.
		if (isInEditMode()) {
			return;
		}
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Runs on every draw so the bitmap cache always matches the current width and main area
		// height.
		bitmapManager.setDimensions(getWidth(), getMainAreaHeight());

		final AnimationProvider animator = getAnimationProvider();
		// Static modes show the cached current page; scrolling modes let the animator compose
		// frames of both pages and then draw the footer over them.
		switch (animator.getMode()) {
			case NoScrolling:
			case PreManualScrolling:
				onDrawStatic(canvas);
				onContentUpdated();
				break;
			case ManualScrolling:
			case AnimatedScrollingForward:
			case AnimatedScrollingBackward:
			case TerminatedScrollingForward:
			case TerminatedScrollingBackward:
				animator.draw(canvas);
				drawFooter(canvas, animator);
				break;
		}
	}

	/**
	 * One thread, so page preparation and scroll-finish handling run one at a time in the order
	 * they were submitted.
	 */
	private final ExecutorService preparationService = Executors.newSingleThreadExecutor();

	private void onDrawStatic(Canvas canvas) {
		// When the current page bitmap cannot be drawn, the replayed screenshot is painted instead
		// and no neighbour pages are prepared.
		if (!bitmapManager.drawBitmap(renderer(PageIndex.current), canvas, 0, 0, paint)) {
			drawScreenshot(canvas);
			return;
		}
		final boolean hasFooter = drawFooter(canvas, null);
		// Posting first moves the work out of the drawing pass; the executor then runs it off the
		// UI thread.
		post(() -> preparationService.execute(() -> {
			final View view = activeView;
			// With no footer drawn, page position info is computed here on the worker and a
			// repaint is requested.
			if (!hasFooter) {
				view.pageInText(true);
				repaint();
			}
			// Neighbour pages are rendered ahead only while no vertical shift is set; during line
			// scrolling renderer ids carry the shift value.
			if (verticalShift == null) {
				preparePage(view, PageIndex.next);
				preparePage(view, PageIndex.previous);
			}
		}));
	}

	private void preparePage(View view, PageIndex pageIndex) {
		// The view lays out the page first, then requesting the bitmap makes the manager render it
		// ahead of need.
		view.preparePage(pageIndex);
		bitmapManager.setDimensions(getWidth(), getMainAreaHeight());
		bitmapManager.getBitmap(renderer(pageIndex));
	}

	public void startManualScrolling(Point point) {
		getAnimationProvider().startManualScrolling(point.x, point.y);
	}

	public void scrollManuallyTo(Point point) {
		// The drag moves the page only if the page it points toward can be reached; otherwise the
		// frame stays as it is.
		final AnimationProvider provider = getAnimationProvider();
		final PageIndex pageToScrollTo = provider.getPageToScrollTo(point.x, point.y);
		if (canTurnTo(pageToScrollTo)) {
			provider.scrollTo(point.x, point.y);
			repaint();
		}
	}

	public void startAnimatedScrolling(PageIndex pageIndex) {
		// Asking for the current page starts no animation.
		if ((pageIndex != PageIndex.current) && canTurnTo(pageIndex)) {
			getAnimationProvider().startAnimatedScrolling(pageIndex);
		}
	}

	public void startAnimatedScrolling(Point point) {
		// On release, animates toward the target page if it can be reached, else ends the scroll
		// where it is.
		final AnimationProvider provider = getAnimationProvider();
		final PageIndex pageToScrollTo = provider.getPageToScrollTo(point.x, point.y);
		if (canTurnTo(pageToScrollTo)) {
			provider.startAnimatedScrolling(point.x, point.y);
		} else {
			provider.terminate();
		}
	}

	@Override
	public void onAnimationEnd(PageIndex pageIndex) {
		// Queued on the preparation executor so it runs after pending page preparation; the view
		// is updated and the position stored before the animator is terminated and a repaint
		// requested, and onContentUpdated is posted back to the UI thread.
		preparationService.execute(() -> {
			onScrollingFinished(pageIndex);
			getAnimationProvider().terminate2();
			repaint();
			post(this::onContentUpdated);
		});
	}

	/**
	 * Synchronized on the widget, the same lock renderers hold when storing logs, so the slot
	 * rotation is not interleaved with a renderer's put.
	 */
	private synchronized void onScrollingFinished(PageIndex pageIndex) {
		activeView.onScrollingFinished(pageIndex);
		TextBookController controller = controller();
		if (controller != null) {
			controller.storePosition(currentPosition(ContentType.main));
		}
		if (isMainContentSelected()) {
			// Rotates logs with the turn: from {previous: A, current: B, next: C}, turning to next
			// gives {previous: B, current: C} with no next entry, since that page has not been
			// rendered yet.
			switch (pageIndex) {
				case next:
					logs.put(PageIndex.previous, logs.get(PageIndex.current));
					logs.put(PageIndex.current, logs.get(PageIndex.next));
					logs.remove(PageIndex.next);
					break;
				case previous:
					logs.put(PageIndex.next, logs.get(PageIndex.current));
					logs.put(PageIndex.current, logs.get(PageIndex.previous));
					logs.remove(PageIndex.previous);
					break;
			}
			// Writing the new current page's log to file keeps the replayable screenshot in step
			// with what is shown.
			final RenderingLog log = logs.get(PageIndex.current);
			if ((controller != null) && (log != null)) {
				log.writeToFile(getContext(), controller.book.getId());
			}
		}
	}

	private boolean showScrollbarAsProgress() {
		// Only the scrollerAsProgress indicator type turns the scrollbar into a progress bar.
		switch (progressIndicatorType()) {
			case scrollerAsProgress:
				return true;
			default:
				return false;
		}
	}

	private int scrollbarThumbPosition(View view, PageIndex pageIndex) {
		// In progress mode the thumb is anchored at 0, so its length grows with reading instead of
		// the thumb moving.
		return showScrollbarAsProgress() ? 0 : view.charsBeforeStartOfPage(pageIndex);
	}

	private int scrollbarThumbLength(View view, PageIndex pageIndex) {
		// For a page spanning chars 1000 to 1500 this gives 500 normally and 1500 in progress
		// mode; it is never below 1.
		return Math.max(
			1,
			view.charsBeforeEndOfPage(pageIndex)
				- (showScrollbarAsProgress() ? 0 : view.charsBeforeStartOfPage(pageIndex))
		);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		if (!isScrollbarShown()) {
			return 0;
		}
		final View view = activeView;
		final AnimationProvider animator = getAnimationProvider();
		// During a turn the values of both pages are blended by scrolled percent: lengths 500 and
		// 300 at 40% give (500*60 + 300*40)/100 = 420.
		if (animator.inProgress()) {
			final int thickness = scrollbarThumbLength(view, PageIndex.current);
			final int anotherThickness = scrollbarThumbLength(view, animator.getPageToScrollTo());
			final int percent = animator.getScrolledPercent();
			return (thickness * (100 - percent) + anotherThickness * percent) / 100;
		} else {
			return scrollbarThumbLength(view, PageIndex.current);
		}
	}

	@Override
	protected int computeVerticalScrollOffset() {
		if (!isScrollbarShown()) {
			return 0;
		}
		final View view = activeView;
		final AnimationProvider animator = getAnimationProvider();
		if (animator.inProgress()) {
			final int thickness = scrollbarThumbPosition(view, PageIndex.current);
			final int anotherThickness = scrollbarThumbPosition(view, animator.getPageToScrollTo());
			final int percent = animator.getScrolledPercent();
			return (thickness * (100 - percent) + anotherThickness * percent) / 100;
		} else {
			return scrollbarThumbPosition(view, PageIndex.current);
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The scroll range is the active view's total character count, matching the char-based
		// offset and extent.
		return isScrollbarShown() ? activeView.charsTotal() : 0;
	}

	public void setBook(Book book) throws BookException {
		// Opens the book at the position its controller reports; a null book closes the current
		// one.
		final TextBookController controller = book != null ? createController(book) : null;
		setController(
			controller,
			controller != null ? controller.position() : null
		);
	}

	/**
	 * Same as above but opens at the given position.
	 */
	public void setBook(Book book, Position position) throws BookException {
		setController(
			book != null ? createController(book) : null,
			position
		);
	}

	/**
	 * Volatile because it is read from the preparation thread and renderers; null means no book is
	 * open.
	 */
	private volatile TextBookController _controller;

	private void setController(TextBookController controller, Position position) throws BookException {
		// The controller is published and a repaint requested before loading, so the widget shows
		// an empty state meanwhile.
		clearView();
		_controller = controller;
		repaint();

		if (controller != null) {
			text.setBook(controller.book);
			TextInterface.Model model;
			// The model lookup throws while the book is still loading, so this loop retries every
			// 50 ms and blocks the calling thread until loading ends.
			while (true) {
				try {
					model = text.model(null);
					break;
				} catch (BookLoadingInProgressException e) {
					try {
						Thread.sleep(50);
					} catch (Throwable t) {
					}
				}
			}

			if (model != null) {
				// Hyphenation for the book's language is loaded before the model is handed to the
				// view.
				Hyphenator.instance(getContext()).load(controller.book.getLanguage());
				bookTextView.setModel(model, position);
				setBookmarkHighlightings(bookTextView);
				preparePage(bookTextView, PageIndex.current);
			} else {
				// Without a main model the controller is dropped, so controller() reports that no
				// book is open.
				_controller = null;
				bookTextView.setModel(null, null);
			}
		} else {
			bookTextView.setModel(null, null);
		}
		// Whatever the outcome, the main view becomes active, the secondary view is emptied and
		// the cached table of contents is dropped so it is reloaded for this book.
		selectTextContent(null);
		secondaryView.setModel(null, null);
		toc = null;
		repaint();
	}

	@Override
	public final Book book() {
		final TextBookController controller = controller();
		return controller != null ? controller.book : null;
	}

	public final TextBookController controller() {
		return _controller;
	}

	public enum ContentType {
		main, secondary, active
	}

	/**
	 * Timer task that keeps turning the view it was created on while a selection cursor is dragged
	 * to an edge, registering itself with the timer helper at 400 on construction.
	 */
	private class Scroller implements Runnable {
		/**
		 * Captured at creation so updateScroller can tell when the active view has changed since.
		 */
		private final View view = activeView;
		private final boolean scrollsForward;
		private final Point pt;

		private Scroller(boolean scrollsForward, Point pt) {
			this.scrollsForward = scrollsForward;
			// A private copy, which updateScroller later moves with set instead of replacing the
			// task.
			this.pt = new Point(pt);
			TimerHelper.instance().addTimerTask(this, 400);
		}

		@Override
		public void run() {
			// At the start or end of the text it does nothing but stays registered until
			// stopScrolling.
			if (!view.canTurnTo(scrollsForward ? PageIndex.next : PageIndex.previous)) {
				return;
			}

			view.turnPage(scrollsForward, 2, 1);
			view.preparePaintInfo();
			// The selection is stretched to the stored point on the new layout, and the resulting
			// mode decides whether scrolling continues.
			final AutoScrollingMode mode = view.expandSelectionTo(pt.x, pt.y);
			updateScroller(pt, mode);
			repaint();
		}

		private void stopScrolling() {
			TimerHelper.instance().removeTimerTask(this);
		}
	}

	private volatile Scroller scroller;
	/**
	 * Guards scroller; the nested stopScroller call inside updateScroller works because Java
	 * monitors are reentrant.
	 */
	private final Object scrollerLock = new Object();

	private void stopScroller() {
		synchronized (scrollerLock) {
			if (scroller != null) {
				scroller.stopScrolling();
				scroller = null;
			}
		}
	}

	private void updateScroller(Point pt, AutoScrollingMode mode) {
		// Keeps at most one scroller: it is replaced when the active view changed or the direction
		// flips, keeps running with an updated point for the same direction, and stops for none.
		synchronized (scrollerLock) {
			if ((scroller != null) && (scroller.view != activeView)) {
				stopScroller();
			}
			switch (mode) {
				case forward:
					if ((scroller != null) && !scroller.scrollsForward) {
						stopScroller();
					}
					if (scroller == null) {
						scroller = new Scroller(true, pt);
					} else {
						scroller.pt.set(pt.x, pt.y);
					}
					break;
				case back:
					if ((scroller != null) && scroller.scrollsForward) {
						stopScroller();
					}
					if (scroller == null) {
						scroller = new Scroller(false, pt);
					} else {
						scroller.pt.set(pt.x, pt.y);
					}
					break;
				case none:
					stopScroller();
					break;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only width changes clear the text caches and logs; a height-only change keeps them.
		if (oldw != w) {
			clearTextCaches();
		}
	}

	@Override
	public String getContentDescription() {
		// Returns the text between the main view's start and end cursors; any failure yields an
		// empty string.
		try {
			final TextBuildTraverser traverser = new TextBuildTraverser(activeView);
			traverser.traverse(bookTextView.getStartCursor(), bookTextView.getEndCursor());
			return traverser.getText();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Rendering log per page slot of the main view, touched only under the widget lock.
	 */
	private final Map<PageIndex,RenderingLog> logs = new HashMap<>();

	@Override
	public BitmapManager.Renderer renderer(final PageIndex pageIndex) {
		// Active view and shift are snapshotted when the renderer is made, so its id and painted
		// content agree even if either changes before rendering.
		final View view = activeView;
		final Integer shift = verticalShift;
		final int shiftValue = (shift != null) ? shift : 0;

		return new BitmapManager.Renderer() {
			@Override
			public String id() {
				return view.pageId(pageIndex, shiftValue);
			}

			@Override
			public String renderContent(Bitmap bitmap) {
				final Painter painter;
				// Only unshifted renders get a logging painter, so line-scroll frames never
				// replace the stored screenshot log.
				if (shift == null) {
					painter = createPainterWithLog();
				} else {
					painter = createPainter();
				}

				final String id = view.paintContent(
					new Canvas(bitmap), pageIndex, painter, shiftValue
				);
				// A log is kept only for main-view pages that painted successfully (non-null id);
				// a current page's log is also written to file at once.
				if (view == bookTextView && id != null && painter instanceof PainterWithLog) {
					PainterWithLog lo = (PainterWithLog) painter;
					synchronized (TextWidget.this) {
						logs.put(pageIndex, lo.log);
					}
					final TextBookController controller = controller();
					if ((controller != null) && (pageIndex == PageIndex.current)) {
						lo.log.writeToFile(
							getContext(), controller.book.getId()
						);
					}
				}
				return id;
			}

			@Override
			public void renderExtras(Canvas canvas) {
				// Selection is painted through renderExtras, separately from the page content.
				view.paintSelection(canvas, pageIndex);
			}
		};
	}

	public boolean initSelectionAt(Point point) {
		// Refused while a cursor is already being dragged. If a selection starts at the point, the
		// panel is hidden and, when a cursor handle is found there, dragging it begins and may
		// start auto-scrolling.
		if (activeView.getSelectionCursorInMovement() != null) {
			return false;
		}

		if (activeView.initSelection(point.x, point.y)) {
			hideSelectionPanel();

			final SelectionCursor.Which found = activeView.findSelectionCursor(point.x, point.y);
			if (found != null) {
				final AutoScrollingMode mode =
					activeView.moveSelectionCursorTo(found, point.x, point.y);
				updateScroller(point, mode);
			}
			repaint();
			return true;
		}

		return false;
	}

	public boolean moveSelectionCursorTo(Point point) {
		final SelectionCursor.Which which = activeView.getSelectionCursorInMovement();
		if (which != null) {
			final AutoScrollingMode mode = activeView.moveSelectionCursorTo(which, point.x, point.y);
			updateScroller(point, mode);
			repaint();
			return true;
		}
		return false;
	}

	public boolean releaseSelectionCursor() {
		// Releasing stops auto-scrolling, and the selection panel comes back only when at least
		// one word is selected.
		if (activeView.getSelectionCursorInMovement() == null) {
			return false;
		}

		stopScroller();
		activeView.releaseSelectionCursor();
		repaint();
		if (getCountOfSelectedWords() > 0) {
			showSelectionPanel();
		}
		return true;
	}

	public final boolean deactivateSelection() {
		// Both this and clearSelection always stop auto-scrolling and hide the panel, but repaint
		// only when the view reports a change.
		stopScroller();
		hideSelectionPanel();
		if (activeView.deactivateSelection()) {
			repaint();
			return true;
		}
		return false;
	}

	public final boolean clearSelection() {
		stopScroller();
		hideSelectionPanel();
		if (activeView.clearSelection()) {
			repaint();
			return true;
		}
		return false;
	}

	public boolean captureSelectionCursorAt(Point point) {
		// The grab radius is a quarter of the screen dpi, passed as its square: 320 dpi gives 80
		// and 6400.
		final float w = GlobalMetricsHelper.instance(getContext()).dpi() / 4;
		final SelectionCursor.Which which =
			activeView.findSelectionCursor(point.x, point.y, w * w);
		if (which != null) {
			hideSelectionPanel();
			final AutoScrollingMode mode =
				activeView.moveSelectionCursorTo(which, point.x, point.y);
			updateScroller(point, mode);
			repaint();
			return true;
		}
		return false;
	}

	public SelectionData selectionData() {
		return activeView.selectionData();
	}

	@Deprecated
	public String getSelectedText() {
		final SelectionData data = activeView.selectionData();
		return data != null ? data.text() : null;
	}

	public int getCountOfSelectedWords() {
		// Counts words between the selection's start and end; with no selection it is 0.
		final SelectionData data = activeView.selectionData();
		if (data == null) {
			return 0;
		}

		final WordCountTraverser traverser = new WordCountTraverser(activeView);
		traverser.traverse(data.start, data.end);
		return traverser.getCount();
	}

	public final void findClosest() {
		// The search navigation methods repaint only when the view reports that it moved to a
		// result.
		if (activeView.findClosest()) {
			repaint();
		}
	}

	public final boolean canFindNext() {
		return activeView.canFindNext();
	}

	public final void findNext() {
		if (activeView.findNext()) {
			repaint();
		}
	}

	public final boolean canFindPrevious() {
		return activeView.canFindPrevious();
	}

	public final void findPrevious() {
		if (activeView.findPrevious()) {
			repaint();
		}
	}

	public final boolean hasSearchResults() {
		return activeView.hasSearchResults();
	}

	public final boolean clearSearchResults() {
		// The search panel is hidden even when there were no results to clear.
		hideTextSearchPanel();
		if (activeView.clearSearchResults()) {
			repaint();
			return true;
		}
		return false;
	}

	public final int search(String text) {
		return activeView.search(text);
	}

	public Bookmark addBookmarkFromSelection() {
		return addBookmarkFromSelection(selectionData());
	}

	public Bookmark addBookmarkFromSelection(SelectionData data) {
		// Needs both an open book and a selection; the bookmark uses the active view's model id
		// and the default style, is visible, and is saved through the controller before being
		// returned, otherwise null.
		final TextBookController controller = controller();
		if ((controller != null) && (data != null)) {
			final Bookmark bookmark = new Bookmark(
				controller.book,
				activeView.getModel().id,
				data,
				controller.defaultHighlightingStyleId(),
				true
			);
			controller.saveBookmark(bookmark);
			return bookmark;
		}
		return null;
	}

	@Override
	public void showTouchFeedback(Point point) {
		// Any previous feedback highlight is removed first; a hyperlink or video region under the
		// point gets a new one, and a repaint happens if anything was added or removed.
		final boolean removed =
			activeView.removeHighlightings(TouchFeedbackHighlighting.class);
		final Region region = activeView.findRegion(point.x, point.y,
			Region.typeFilter(HyperlinkEntity.class, VideoEntity.class));
		if (region != null) {
			activeView.addHighlighting(new TouchFeedbackHighlighting(activeView, region.entity));
			repaint();
		} else if (removed) {
			repaint();
		}
	}

	@Override
	public void cancelTouchFeedback() {
		if (activeView.removeHighlightings(TouchFeedbackHighlighting.class)) {
			repaint();
		}
	}

	public void clearTextCaches() {
		// Drops the layout caches of both views and, under the widget lock, every rendering log.
		bookTextView.clearCaches();
		secondaryView.clearCaches();
		synchronized (this) {
			logs.clear();
		}
	}

	public void reloadBookmarks() {
		setBookmarkHighlightings(bookTextView);
		setBookmarkHighlightings(secondaryView);
		repaint();
	}

	private void setBookmarkHighlightings(final View view) {
		// Replaces the view's bookmark highlightings with the visible bookmarks of its own model.
		// Styles are looked up by id, so an unknown id gives a null style; a bookmark with no end
		// gets one computed against this view first, and a repaint follows each list the
		// controller hands over.
		final TextBookController controller = controller();
		final TextInterface.Model model = view.getModel();
		if ((controller != null) && (model != null)) {
			view.removeHighlightings(BookmarkHighlighting.class);

			final HashMap<Integer,HighlightingStyle> map = new HashMap<>();
			for (HighlightingStyle s: controller.highlightingStyles()) {
				map.put(s.Id, s);
			}

			controller.iterateVisibleBookmarks(bookmarks -> {
				for (Bookmark b: bookmarks) {
					if (ComparisonUtil.equal(model.id, b.ModelId)) {
						if (b.getEnd() == null) {
							BookmarkViewUtil.findEnd(b, view);
						}
						view.addHighlighting(new BookmarkHighlighting(
							b, map.get(b.getStyleId())
						));
					}
				}
				repaint();
			});
		}
	}

	/**
	 * Null means not yet loaded; a plain Object records that the book has no table of contents, so
	 * the lookup is not repeated until setController resets it.
	 */
	private volatile Object toc;

	@Override
	public final TableOfContents tableOfContents() {
		if (controller() == null) {
			return null;
		}

		if (toc == null) {
			toc = text.tableOfContents();
			if (toc == null) {
				toc = new Object();
			}
		}
		final Object current = toc;
		return (current instanceof TableOfContents) ? (TableOfContents) current : null;
	}

	@Override
	public HashMap<Integer, Integer> pageMap(TableOfContents toc) {
		final HashMap<Integer, Integer> map = new HashMap<>();
		for (TOCTree tocTree: toc.root) {
			if ((tocTree.Reference != null) && (tocTree.Reference != -1)) {
				map.put(tocTree.Reference, bookTextView.pageNoFromParagraph(tocTree.Reference, true));
			}
		}
		return map;
	}

	@Override
	public Integer currentTOCReference() {
		WordCursor startCursor = bookTextView.getStartCursor();
		if (startCursor == null) {
			return null;
		}
		return startCursor.getParagraphIndex()
				+ (startCursor.isEndOfParagraph() ? 1 : 0);
	}

	public TOCTree currentTOCElement() {
		final TableOfContents toc = tableOfContents();
		if (toc == null) {
			return null;
		}

		final Integer reference = currentTOCReference();
		return reference == null ? null : toc.findTreeByReference(reference);
	}

	private void addHiddenBookmark(TextBookController controller, Bookmark bookmark) {
		// Equal older hidden bookmarks are deleted before saving, then the list is sorted with the
		// time comparator and everything from index 3 on is deleted, so five entries lose the
		// fourth and fifth.
		if (bookmark != null) {
			final List<Bookmark> oldBookmarks = controller.hiddenBookmarks();
			for (Bookmark b: oldBookmarks) {
				if (bookmark.equals(b)) {
					controller.deleteBookmark(b);
				}
			}
			controller.saveBookmark(bookmark);

			final List<Bookmark> bookmarks = new ArrayList<>(controller.hiddenBookmarks());
			Collections.sort(bookmarks, new Bookmark.ByTimeComparator());
			for (int i = 3; i < bookmarks.size(); ++i) {
				controller.deleteBookmark(bookmarks.get(i));
			}
		}
	}

	private void addHiddenBookmark(WordCursor cursor) {
		// A null model id marks a main-content position; the snippet length limit is 30 and the
		// bookmark is hidden.
		final TextBookController controller = controller();
		if ((controller != null) && (cursor != null) && !cursor.isNull()) {
			addHiddenBookmark(
				controller,
				new Bookmark(
					controller.book,
					null,
					AutoTextSnippet.create(cursor, 30),
					controller.defaultHighlightingStyleId(),
					false
				)
			);
		}
	}

	private void addHiddenBookmark() {
		// Only main content positions are recorded as hidden bookmarks.
		final TextBookController controller = controller();
		if ((controller != null) && isMainContentSelected()) {
			addHiddenBookmark(controller,
				createBookmark(30, false));
		}
	}

	public Bookmark createBookmark(int maxLength, boolean isVisible) {
		// Returns null without a controller or when the active view's start cursor is a null
		// cursor.
		final TextBookController controller = controller();
		final View view = activeView;
		final WordCursor startCursor = view.getStartCursor();
		if ((controller == null) || startCursor.isNull()) {
			return null;
		}
		return new Bookmark(
			controller.book,
			view.getModel().id,
			AutoTextSnippet.create(startCursor, maxLength),
			controller.defaultHighlightingStyleId(),
			isVisible
		);
	}

	public AutoTextSnippet footnoteData(String footnoteId) {
		// Resolves the label to its model and paragraph. A snippet with limit 140 is returned when
		// it reaches the end of the text; otherwise a shorter one with limit 100 is returned.
		final TextLabel label = text.label(footnoteId);
		if (label == null) {
			return null;
		}
		final TextInterface.Model footnoteModel = text.modelNoThrow(label.modelId);
		if (footnoteModel == null) {
			return null;
		}
		final WordCursor cursor = new WordCursor(new ParagraphCursor(footnoteModel, label.paragraphIndex));
		AutoTextSnippet content = AutoTextSnippet.create(cursor, 140);
		if (content.containsEndOfText) {
			return content;
		}
		return AutoTextSnippet.create(cursor, 100);
	}

	public void jumpToFootnote(String footnoteId) {
		final TextLabel label = text.label(footnoteId);
		if (label != null) {
			jumpInfo = null;
			// A label without a model id lies in the main model; any other label opens the
			// secondary view at its paragraph.
			if (label.modelId == null) {
				final FixedPosition position =
					new FixedPosition(label.paragraphIndex, 0, 0);
				// Captured before jumpTo, which switches back to the main content, so JumpInfo is
				// recorded only for jumps made from main content.
				final boolean isMainContentSelected = isMainContentSelected();
				if (jumpTo(position) && isMainContentSelected) {
					jumpInfo = new JumpInfo(position);
				}
			} else {
				selectTextContent(label.modelId);
				secondaryView.gotoPosition(label.paragraphIndex, 0, 0);
				repaint();
			}
		}
	}

	public boolean jumpTo(Position position) {
		// Already at that position on main content: nothing happens and false is returned.
		// Otherwise the old place is saved as a hidden bookmark, the main view moves and becomes
		// active, and the position is stored.
		if (isMainContentSelected() && position.equals(bookTextView.getStartCursor())) {
			return false;
		}
		addHiddenBookmark();
		bookTextView.gotoPosition(position);
		returnToMainContent();
		repaint();
		final TextBookController controller = controller();
		if (controller != null) {
			controller.storePosition(currentPosition(ContentType.main));
		}
		return true;
	}

	public boolean jumpFrom(Position position) {
		// Does not move the view; it records the given position as a hidden bookmark when it
		// differs from the main view's start, then stores the current position.
		final WordCursor cursor = activeView.wordCursor(position);
		if (cursor == null) {
			return false;
		}
		if (isMainContentSelected() && !cursor.equals(bookTextView.getStartCursor())) {
			addHiddenBookmark(cursor);
		}
		final TextBookController controller = controller();
		if (controller != null) {
			controller.storePosition(currentPosition(ContentType.main));
		}
		repaint();
		return true;
	}

	@Override
	public boolean jumpBack() {
		// Leaving secondary content counts as the back step. Otherwise the step needs a footnote
		// jump under 120000 ms (two minutes) old whose target is still the main view's start; then
		// the first hidden bookmark is deleted and visited. The finally block means each JumpInfo
		// is usable only once.
		try {
			if (returnToMainContent()) {
				repaint();
				return true;
			}

			final JumpInfo info = jumpInfo;
			if ((info == null) || (info.timestamp + 120000 < System.currentTimeMillis())) {
				return false;
			}
			if (!info.position.equals(bookTextView.getStartCursor())) {
				return false;
			}
			final TextBookController controller = controller();
			if (controller == null) {
				return false;
			}
			final List<Bookmark> list = controller.hiddenBookmarks();
			if (list.isEmpty()) {
				return false;
			}
			final Bookmark bookmark = list.get(0);
			controller.deleteBookmark(bookmark);
			gotoBookmark(bookmark, true);
			return true;
		} finally {
			jumpInfo = null;
		}
	}

	@Override
	public void gotoBookmark(Bookmark bookmark) {
		gotoBookmark(bookmark, true);
	}

	public void gotoBookmark(Bookmark bookmark, boolean exact) {
		// For a main-content bookmark the current spot is saved as a hidden bookmark first; for
		// another model the method stops if that model cannot be selected.
		final String modelId = bookmark.ModelId;
		if (modelId == null) {
			addHiddenBookmark();
			returnToMainContent();
		} else {
			if (!selectTextContent(modelId)) {
				return;
			}
		}

		// Exact goes to the stored position; otherwise the view moves to the bookmark's
		// highlighted range, built with no style.
		if (exact) {
			activeView.gotoPosition(bookmark);
		} else {
			activeView.gotoHighlighting(new BookmarkHighlighting(bookmark, null));
		}
		repaint();

		final TextBookController controller = controller();
		if (controller != null) {
			controller.storePosition(currentPosition(ContentType.main));
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Nothing is saved in edit mode.
		return isInEditMode() ? null : new TextWidgetState(super.onSaveInstanceState(), this);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!isInEditMode()) {
			// The cast assumes the state came from onSaveInstanceState above. The book is reopened
			// at the saved main position, and the secondary model is then re-selected and moved to
			// its saved position.
			TextWidgetState s = (TextWidgetState) state;
			super.onRestoreInstanceState(s.getSuperState());
			try {
				setBook(s.book, s.mainViewPosition);
				if (s.isMainContentSelected) {
					selectTextContent(null);
				} else {
					selectTextContent(s.secondaryModelId);
					secondaryView.gotoPosition(s.secondaryViewPosition);
				}
				repaint();
			} catch (BookException e) {
				Log.e("TextWidget", "Cannot restore book state", e);
			}
		}
	}

	public FixedPosition currentPosition(ContentType contentType) {
		switch (contentType) {
			// The default case falls through to active.
			default:
			case active:
				return currentPosition(activeView);
			case main:
				return currentPosition(bookTextView);
			case secondary:
				return currentPosition(secondaryView);
		}
	}

	private FixedPosition currentPosition(View view) {
		// Null when the view has no start cursor or only a null cursor.
		final WordCursor cursor = view.getStartCursor();
		if (cursor != null && !cursor.isNull()) {
			return new FixedPosition(cursor);
		} else {
			return null;
		}
	}

	/**
	 * Kept in registration order; openEntity stops at the first opener that handles the region.
	 */
	private final List<EntityOpener> openers = new ArrayList<>();

	public final void registerOpener(EntityOpener opener) {
		openers.add(opener);
	}

	public List<EntityOpener> openersFor(Class<? extends Entity>... classes) {
		// List.contains compares with equals, so an opener matches only when its class is exactly
		// one of those given, not a subclass.
		final List<Class<? extends Entity>> list = Arrays.asList(classes);
		final List<EntityOpener> result = new ArrayList<>();
		for (EntityOpener opener: openers) {
			if (list.contains(opener.clz)) {
				result.add(opener);
			}
		}
		return result;
	}

	public boolean openEntity(Region region) {
		if ((region == null) || (region.entity == null)) {
			return false;
		}
		for (EntityOpener opener: openers) {
			if (opener.openRegion(region)) {
				return true;
			}
		}
		return false;
	}

	public boolean openBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			return false;
		}
		// The bookmark is wrapped as an entity and given to the first matching opener that accepts
		// it, with null as the second argument.
		final BookmarkEntity entity = new BookmarkEntity(bookmark);
		for (EntityOpener o: openersFor(BookmarkEntity.class)) {
			if (o.accepts(entity)) {
				o.open(entity, null);
				return true;
			}
		}
		return false;
	}

	@Override
	public void clearView() {
		// Also stops auto-scrolling and drops selection and search results.
		super.clearView();
		stopScroller();
		clearSelection();
		clearSearchResults();
	}

	/**
	 * Pixel offset of line-by-line scrolling, null when pages are aligned; verticalVelocity holds
	 * the last change in that offset.
	 */
	private volatile Integer verticalShift;
	private volatile Integer verticalVelocity;

	@Override
	public final PageInText pageInText() {
		return activeView.pageInText(true);
	}

	public final void gotoPage(int page) {
		activeView.gotoPage(page);
		repaint();
		final TextBookController controller = controller();
		if (controller != null) {
			controller.storePosition(currentPosition(ContentType.main));
		}
	}

	public final void gotoPosition(Position position) {
		if (position != null) {
			activeView.gotoPosition(position);
			repaint();
		}
	}

	public final Region findRegion(Point pt) {
		return activeView.findRegion(pt.x, pt.y);
	}

	public final Highlighting findHighlighting(Point pt) {
		return activeView.findHighlighting(pt.x, pt.y);
	}

	public final boolean canTurnTo(PageIndex pageIndex) {
		return activeView.canTurnTo(pageIndex);
	}

	public void unsetVerticalShift() {
		// Snaps the view when line scrolling ends. With positive velocity the view turns forward
		// only past 90% of the first line height, otherwise past 10%: for a 40 px line that is 36
		// against 4. The shift and velocity are then cleared and the position stored.
		final Integer savedShift = verticalShift;
		if (savedShift != null) {
			final View mainView = activeView;
			final int height = mainView.firstLineHeight();
			final Integer velocity = verticalVelocity;
			if ((velocity != null) && (height >= 0) && mainView.canTurnTo(PageIndex.next)) {
				if (velocity > 0) {
					if (Math.abs(savedShift) > height * 9 / 10) {
						mainView.turnPage(true, 2, 1);
					}
				} else {
					if (Math.abs(savedShift) > height / 10) {
						mainView.turnPage(true, 2, 1);
					}
				}
			}

			mainView.preparePaintInfo();
			verticalShift = null;
			verticalVelocity = null;
			repaint();
			final TextBookController controller = controller();
			if (controller != null) {
				controller.storePosition(currentPosition(ContentType.main));
			}
		}
	}

	public int setVerticalShift(int shift) {
		// A negative shift scrolls forward, and the view must be able to scroll a line that way.
		// Whole lines are consumed by turning: -95 with 40 px lines turns forward twice and keeps
		// -15, while +30 turns back once and keeps -10. The leftover is stored and returned.
		final View mainView = activeView;
		final boolean forward = shift < 0;
		if (mainView.canScrollLine(forward)) {
			final Integer savedShift = verticalShift;
			final int aShift = (savedShift != null) ? savedShift : 0;
			if (shift != aShift) {
				verticalVelocity = shift - aShift;
				if (shift > 0) {
					while (shift > 0) {
						mainView.turnPage(false, 2, 1);
						final int height = mainView.firstLineHeight();
						if (height <= 0) {
							break;
						}
						shift -= height;
					}
				} else if (shift < aShift) {
					int height = mainView.firstLineHeight();
					while ((height > 0) && (shift < -height)) {
						mainView.turnPage(true, 2, 1);
						shift += height;
						height = mainView.firstLineHeight();
					}
				}
				verticalShift = shift;
				repaint();
			}
		}
		return shift;
	}

	public StyleCollection styleCollection() {
		// Styles always come from the collection named "Base".
		return StyleCollection.get(getContext(), "Base");
	}

	public BaseStyle baseStyle() {
		return styleCollection().baseStyle;
	}

	private FooterBase footer;

	@Override
	public Footer getFooter() {
		switch (progressIndicatorType()) {
			case footer:
				if (!(footer instanceof FooterNewStyle)) {
					if (footer != null) {
						TimerHelper.instance().removeTimerTask(footer.UpdateTask);
					}
					footer = new FooterNewStyle(this);
					TimerHelper.instance().addTimerTask(footer.UpdateTask, 15000);
				}
				break;
			case footerOldStyle:
				if (!(footer instanceof FooterOldStyle)) {
					if (footer != null) {
						TimerHelper.instance().removeTimerTask(footer.UpdateTask);
					}
					footer = new FooterOldStyle(this);
					TimerHelper.instance().addTimerTask(footer.UpdateTask, 15000);
				}
				break;
			default:
				if (footer != null) {
					TimerHelper.instance().removeTimerTask(footer.UpdateTask);
					footer = null;
				}
				break;
		}

		return footer;
	}

	/**
	 * Subclasses build the controller for a book; setBook calls this for each non-null book.
	 */
	protected abstract TextBookController createController(Book book);

	/**
	 * The jump target and its creation time, which jumpBack checks against its two-minute window.
	 */
	private static class JumpInfo {
		final Position position;
		final long timestamp;

		JumpInfo(Position position) {
			this.position = position;
			this.timestamp = System.currentTimeMillis();
		}
	}
}
