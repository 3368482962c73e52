/*
 * Reader page widget that turns touch events into page turns, text selection and panel display,
 * and stores highlight changes in the database. The constructor registers openers for hyperlink
 * and bookmark entities, which onTap reaches through openEntity. The inner Gestures class tracks
 * whether a drag is a page scroll or a selection-handle move and records the touch height that
 * showSelectionPanel uses. Panel, footer and toast updates that may come from other threads go
 * through onUiThread. Database reads and writes run through DbTasks, and text search runs on a
 * thread of its own before posting back to the view.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.text.extras.navigation.NavigationUtil;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.text.Position;
import org.zenvovel.text.entity.HyperlinkEntity;
import org.zenvovel.text.view.Highlighting;
import org.zenvovel.text.view.Region;
import org.zenvovel.text.widget.BookmarkHighlighting;
import org.zenvovel.text.widget.EntityOpener;
import org.zenvovel.text.widget.TextBookController;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.util.GlobalMetricsHelper;
import org.zenvovel.util.PageIndex;
import org.zenvovel.util.ViewUtil;
import org.zenvovel.widget.GestureListener;

/**
 * The reader's page view: taps turn pages or open the menu, a long press selects text for the
 * selection panel, a tap on a highlight opens its note panel. Bookmarks are stored through
 * TextBookControllerImpl and reported to BookNoteSyncManager, which also reads this widget from
 * its own thread.
 */
public class TextWidgetExt extends TextWidget {
    /**
     * Volatile because another thread reads it while the UI thread may set it.
     */
    private volatile String articleKey;
    /**
     * Built on first use and reused for every later selection.
     */
    private PopupWindow selectionPanel;
    /**
     * The toast on screen, if any; it is touched only inside onUiThread actions.
     */
    private Toast infoToast;
    /** Where the last touch went down or up, in widget pixels; the selection panel goes near it. */
    private int touchY;
    /**
     * Shared by every handle drawn; its color is set again on each draw.
     */
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextWidgetExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Openers are matched by entity class, so each entity type gets its own handler.
        registerOpener(new EntityOpener<HyperlinkEntity>(HyperlinkEntity.class) {
            @Override
            public void open(HyperlinkEntity entity, Region region) {
                openHyperlink(entity.hyperlink.Id);
            }
        });
        registerOpener(new EntityOpener<org.zenvovel.text.entity.BookmarkEntity>(org.zenvovel.text.entity.BookmarkEntity.class) {
            @Override
            public void open(org.zenvovel.text.entity.BookmarkEntity entity, Region region) {
                showBookmarkPanel(entity.bookmark);
            }
        });
    }

    @Override
    protected TextBookController createController(Book book) {
        // updateBookmarkStyle casts the controller back to TextBookControllerImpl, which holds
        // only because it is created here.
        return new TextBookControllerImpl(this, book);
    }

    /**
     * Called by BaseWidget's field initializer, before this class's fields are set: the listener
     * touches them only from its callbacks.
     */
    @Override
    protected GestureListener createGestureListener() {
        return new Gestures();
    }

    public Position currentReadingPosition() {
        return currentPosition(ContentType.main);
    }

    /** Redraws the highlights and keeps the reader on the page given (the one shown before). */
    public void reloadBookmarksKeepingCurrentPage(Position position) {
        reloadBookmarks();
        // A null position leaves the view wherever the reload put it; an equal one skips a
        // needless jump.
        if (position != null && !position.equals(bookTextView.getStartCursor())) {
            gotoPosition(position);
        }
    }

    /** The article being read, or null for a book; BookNoteSyncManager then asks the intent. */
    public String getArticleKey() {
        return articleKey;
    }

    public void setArticleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    public void updateBookmarkStyle(final Bookmark bookmark, int styleId) {
        // The style is set on the shared bookmark first, so the controller copy, the serialized
        // text and the reloaded highlights all carry it.
        bookmark.setStyleId(styleId);
        final TextBookControllerImpl controller = (TextBookControllerImpl) controller();
        if (controller != null) {
            controller.updateBookmarkSerialized(bookmark);
        }
        // Serialized on the calling thread, so the stored text reflects the bookmark as it is at
        // this call.
        final String serialized = SerializerUtil.serialize(bookmark);
        DbTasks.run(() -> {
            final BookmarkDao dao = MyApplication.getAppDatabase().bookmarkDao();
            final BookmarkEntity row = dao.getBookmarkById(bookmark.Uid);
            // A bookmark that has no row yet is skipped without error.
            if (row != null) {
                row.setBookmark(serialized);
                dao.update(row);
            }
        });
        reloadBookmarks();
        BookNoteSyncManager.onBookmarkStyleChanged(this, bookmark);
    }

    /** Stores the note written for a highlight in the bookmark row's tag. */
    public void addBookmarkWithTag(final Bookmark bookmark, final String tag) {
        DbTasks.run(() -> {
            final BookmarkDao dao = MyApplication.getAppDatabase().bookmarkDao();
            final BookmarkEntity row = dao.getBookmarkById(bookmark.Uid);
            // As above, a missing row means the tag is not stored.
            if (row != null) {
                row.setTag(tag);
                dao.update(row);
            }
        });
        BookNoteSyncManager.onBookmarkTagged(this, bookmark, tag);
    }

    @Override
    protected void showSelectionPanel() {
        final Activity activity = ViewUtil.findContainingActivity(this);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (selectionPanel == null) {
            // Created once per widget; later calls only move and re-show it.
            selectionPanel = createSelectionPanel();
        }
        final View content = selectionPanel.getContentView();
        // Measuring with UNSPECIFIED gives the bar's natural height before it has ever been shown,
        // which the placement below needs.
        content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final int[] location = new int[2];
        getLocationInWindow(location);
        // For example a density of 2 gives a gap of 56 pixels.
        final int gap = (int) (28 * getResources().getDisplayMetrics().density);
        // Above the finger when there is room, otherwise below it.
        int y = location[1] + touchY - content.getMeasuredHeight() - gap;
        // Example: widget top 100, touchY 300, panel height 120 and gap 56 give 100 + 300 - 120 -
        // 56 = 224, above the finger; touchY 50 gives -26, under the top, so y becomes 100 + 50 +
        // 56 = 206.
        if (y < location[1]) {
            y = location[1] + touchY + gap;
        }
        // Dismissing first lets a panel already on screen be shown again at the new place.
        selectionPanel.dismiss();
        selectionPanel.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    private PopupWindow createSelectionPanel() {
        final float d = getResources().getDisplayMetrics().density;
        final LinearLayout bar = new LinearLayout(getContext());
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE2B2F33);
        background.setCornerRadius(10 * d);
        bar.setBackground(background);
        // One listener serves all buttons and tells them apart by view id.
        final SelectionPanelListener listener = new SelectionPanelListener(this);
        // Ids and labels are paired by index, so the two arrays must stay the same length.
        final int[] ids = {
            R.id.selection_panel_button_copy, R.id.selection_panel_button_notebook,
            R.id.selection_panel_button_write_note, R.id.selection_panel_button_share,
            R.id.selection_panel_button_web_search,
        };
        final String[] labels = {"复制", "划线", "写想法", "分享", "搜索"};
        for (int i = 0; i < ids.length; i++) {
            final TextView button = new TextView(getContext());
            button.setId(ids[i]);
            button.setText(labels[i]);
            button.setTextColor(Color.WHITE);
            button.setTextSize(14);
            button.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (10 * d));
            button.setOnClickListener(listener);
            bar.addView(button);
        }
        return new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void hideSelectionPanel() {
        // The base class may hide the panel from a thread other than the UI thread.
        onUiThread(() -> {
            if (selectionPanel != null) {
                selectionPanel.dismiss();
            }
        });
    }

    /**
     * Searches off the UI thread, then goes to the nearest hit and shows the activity's search
     * footer (next and stop).
     */
    @Override
    public void searchInText(final String query) {
        // The activity is looked up before the thread starts; setVisible tolerates a null one.
        final Activity activity = ViewUtil.findContainingActivity(this);
        setVisible(activity, R.id.search_footer_progress, true);
        // The search itself runs off the UI thread; its count is handed back through post.
        new Thread(() -> {
            final int count = search(query);
            post(() -> {
                setVisible(activity, R.id.search_footer_progress, false);
                // The progress indicator is hidden in both cases; with no hits the footer buttons
                // are not shown.
                if (count == 0) {
                    showInfo("未找到“" + query + "”");
                    return;
                }
                // Moves to the hit nearest the current page before the next and stop buttons
                // appear.
                findClosest();
                showSearchPanel(activity);
            });
        }).start();
    }

    private void showSearchPanel(Activity activity) {
        if (activity == null) {
            return;
        }
        setVisible(activity, R.id.search_footer_buttons, true);
        final View next = activity.findViewById(R.id.search_footer_next);
        if (next != null) {
            // The listeners are set again on every search and replace the previous ones.
            next.setOnClickListener(v -> {
                if (canFindNext()) {
                    findNext();
                } else {
                    showInfo("已是最后一处");
                }
            });
        }
        final View stop = activity.findViewById(R.id.search_footer_stop);
        if (stop != null) {
            stop.setOnClickListener(v -> clearSearchResults());
        }
    }

    @Override
    protected void hideTextSearchPanel() {
        // May be called from a background thread, so the footer views are changed on the UI
        // thread.
        onUiThread(() -> {
            final Activity activity = ViewUtil.findContainingActivity(this);
            setVisible(activity, R.id.search_footer_buttons, false);
            setVisible(activity, R.id.search_footer_progress, false);
        });
    }

    @Override
    protected void showInfo(final String info) {
        showToast(info, Toast.LENGTH_SHORT);
    }

    @Override
    public void showPopup(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /** A null text only takes the last message away. */
    private void showToast(final String text, final int duration) {
        // Cancelling the old toast makes a new message replace it instead of waiting behind it.
        onUiThread(() -> {
            if (infoToast != null) {
                infoToast.cancel();
                infoToast = null;
            }
            if (text != null) {
                infoToast = Toast.makeText(getContext(), text, duration);
                infoToast.show();
            }
        });
    }

    @Override
    public void onContentUpdated() {
        // Refreshes the menu panel so it matches the new content.
        NavigationUtil.updatePanel(this);
    }

    /** A round handle hanging below each end of the selection. */
    @Override
    public void drawSelectionCursor(Canvas canvas, Point point, boolean isMiddle) {
        // For example 320 dpi gives a radius of 20 pixels.
        final float radius = GlobalMetricsHelper.instance(getContext()).dpi() / 16f;
        // OR-ing in 0xFF000000 makes the handle fully opaque whatever alpha the selection
        // background has.
        cursorPaint.setColor((int) colorProfile().selectionBackground.getValue() | 0xFF000000);
        // A stem a quarter of the radius wide rises two radii above the point, and the circle
        // below it is centered one radius down, so its top touches the point.
        canvas.drawRect(point.x - radius / 8, point.y - radius * 2, point.x + radius / 8, point.y, cursorPaint);
        canvas.drawCircle(point.x, point.y + radius, radius, cursorPaint);
    }

    /** Links into the book jump there (jumpBack returns); anything with a scheme opens outside. */
    private void openHyperlink(String id) {
        final TextBookController controller = controller();
        if (controller != null) {
            // The link is marked visited before it is opened, whichever way it opens.
            controller.markHyperlinkAsVisited(id);
        }
        // An id with "://" or a "mailto:" start is an external address; anything else is taken as
        // a place inside the book.
        if (id.contains("://") || id.startsWith("mailto:")) {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(id)));
            } catch (ActivityNotFoundException e) {
                showInfo("无法打开链接");
            }
        } else {
            jumpToFootnote(id);
        }
    }

    /** The note panel of a tapped highlight, with its note (the row's tag). */
    private void showBookmarkPanel(final Bookmark bookmark) {
        final Activity activity = ViewUtil.findContainingActivity(this);
        if (activity == null) {
            return;
        }
        // The note is read through DbTasks, and the panel is opened back on the UI thread through
        // post.
        DbTasks.run(() -> {
            final BookmarkEntity row = MyApplication.getAppDatabase().bookmarkDao().getBookmarkById(bookmark.Uid);
            // A missing row opens the panel with a null note.
            final String note = row == null ? null : row.getTag();
            post(() -> new SelectionPanelListener(this).openBookmarkPanel(activity, bookmark, bookmark.getText(), note));
        });
    }

    private void onUiThread(Runnable action) {
        // On the main thread the action runs at once, keeping order with the caller's own steps;
        // from elsewhere it is queued to the view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            post(action);
        }
    }

    private static void setVisible(Activity activity, int id, boolean visible) {
        // A null activity or a view id the activity lacks is ignored.
        final View view = activity == null ? null : activity.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Left third of the page turns back, right third forward, the middle opens the menu. Links
     * and highlights take the tap first; an open menu or selection is closed by it.
     */
    private void onTap(Point point) {
        // The order matters: an open menu or selection takes the tap first, then links, then
        // highlights, and only then the page zones.
        if (NavigationUtil.isShowing(this)) {
            NavigationUtil.hide(this);
            return;
        }
        if (selectionData() != null) {
            clearSelection();
            return;
        }
        if (openEntity(findRegion(point))) {
            return;
        }
        final Highlighting highlighting = findHighlighting(point);
        if (highlighting instanceof BookmarkHighlighting) {
            openBookmark(((BookmarkHighlighting) highlighting).bookmark);
            return;
        }
        // Example: a width of 1080 gives x below 360 turning back, x above 720 turning forward,
        // and 360 to 720 opening the menu.
        final int width = getWidth();
        if (point.x < width / 3) {
            startAnimatedScrolling(PageIndex.previous);
        } else if (point.x > width * 2 / 3) {
            startAnimatedScrolling(PageIndex.next);
        } else {
            NavigationUtil.show(this);
        }
    }

    private final class Gestures extends GestureListener {
        /**
         * Set on the first drag step and cleared on lift or cancel; while set, a long press does
         * not start a selection.
         */
        private boolean scrolling;

        private Point point(MotionEvent e) {
            return new Point((int) e.getX(), (int) e.getY());
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Recorded at touch-down so that a selection started by a long press gets its panel
            // near the finger.
            touchY = (int) e.getY();
            final Point point = point(e);
            // A touch on a selection handle grabs the handle and shows no touch feedback.
            if (!captureSelectionCursorAt(point)) {
                showTouchFeedback(point);
            }
            return true;
        }

        /** Taken at once, not after the double-tap wait: nothing here reacts to double taps. */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelTouchFeedback();
            // A tap on a selection handle only lets the handle go.
            if (!releaseSelectionCursor()) {
                onTap(point(e));
            }
            return true;
        }

        /** The second tap of a quick pair counts as a tap of its own, e.g. two page turns. */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only the lift of the second tap counts; its down and moves are passed over.
            return e.getActionMasked() == MotionEvent.ACTION_UP && onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            cancelTouchFeedback();
            final Point point = point(e2);
            // Dragging a selection handle wins over scrolling the page.
            if (moveSelectionCursorTo(point)) {
                return true;
            }
            // Without the first event there is no start point for manual scrolling.
            if (e1 == null) {
                return false;
            }
            // Manual scrolling starts once per gesture, from where the finger first went down.
            if (!scrolling) {
                scrolling = true;
                startManualScrolling(point(e1));
            }
            scrollManuallyTo(point);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            cancelTouchFeedback();
            // A long press that comes after a drag has begun does not start a selection.
            if (!scrolling) {
                initSelectionAt(point(e));
            }
        }

        /** Moves after a long press and every lift that no other callback took end up here. */
        @Override
        public void onMissingEvent(MotionEvent e) {
            final Point point = point(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    moveSelectionCursorTo(point);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The lift point becomes the panel height, so the panel shows near where the
                    // finger left the screen.
                    touchY = point.y;
                    cancelTouchFeedback();
                    // Letting go of a handle ends the gesture; otherwise a drag is finished by an
                    // animated scroll from the lift point.
                    if (!releaseSelectionCursor() && scrolling) {
                        startAnimatedScrolling(point);
                    }
                    // Reset here so the next gesture starts as a fresh tap.
                    scrolling = false;
                    break;
            }
        }
    }
}
