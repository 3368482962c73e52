/*
 * Keeps one menu state per TextWidget, stored as a view tag, and moves it through attach, show,
 * tab selection and hide. On first use, show inflates the two bars into the activity's content
 * frame. Each show then clears any panel left open, records the reading position, colours the
 * bars, refreshes their text and slides them in. A tab tap inflates that tab's panel into the host
 * inside the bottom bar, binds it and animates its height. updatePanel is the shared refresh step,
 * run after binding, after a bookmark toggle and from outside; it does nothing while the menu is
 * hidden.
 */
package cn.calsavia.text.extras.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.calsavia.text.extras.R;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;
import org.zenvovel.util.ViewUtil;
import org.zenvovel.view.PageInText;

/**
 * The reader's menu: a top bar and a bottom tab bar laid over the activity, with one of the five
 * panels (目录, 笔记, 进度, 字体, 外观) opened above the tabs. Clicks go to the host's
 * OnClickListener.
 */
public final class NavigationUtil {
    /**
     * The four arrays are indexed by the same tab number 0 to 4, so a tab's panel layout, item,
     * icon and label must sit at the same position in each.
     */
    private static final int[] PANEL_LAYOUTS = {
        R.layout.fbreader_menu_panel_toc, R.layout.fbreader_menu_panel_notes,
        R.layout.fbreader_menu_panel_progress, R.layout.fbreader_menu_panel_font,
        R.layout.fbreader_menu_panel_appearance,
    };
    private static final int[] TAB_ITEMS = {
        R.id.read_item_category, R.id.read_item_notes, R.id.read_item_progress,
        R.id.read_item_font, R.id.read_item_sun,
    };
    private static final int[] TAB_ICONS = {
        R.id.iv_item_books, R.id.iv_item_notes, R.id.iv_item_progress,
        R.id.iv_item_settings, R.id.iv_item_appearance,
    };
    private static final int[] TAB_TEXTS = {
        R.id.read_tv_category, R.id.read_tv_notes, R.id.read_tv_progress,
        R.id.read_tv_font, R.id.read_tv_sun,
    };
    /**
     * Shared by the bar slides and the panel height animations.
     */
    private static final long ANIMATION_MS = 220;


    /**
     * Per-widget state: tab is -1 and panel is null whenever no panel is open. labelIcon caches
     * the bookmark drawable last set and starts at 0, so the first refresh always sets the image.
     */
    private static final class Menu {
        final Activity activity;
        final OnClickListener listener;
        View top;
        View bottom;
        View panel;
        int tab = -1;
        boolean showing;
        /** Where the reader was when the menu opened; the progress panel's reset goes back here. */
        FixedPosition openedAt;
        int labelIcon;

        Menu(Activity activity, OnClickListener listener) {
            this.activity = activity;
            this.listener = listener;
        }
    }

    private NavigationUtil() {
    }

    /**
     * Binds the widget to its activity and the host callbacks; the bars are inflated on the first
     * show.
     */
    public static void attach(Activity activity, TextWidget tv, OnClickListener listener) {
        // Re-attaching takes the old bars out of the content frame first, so two sets never stack;
        // the new Menu inflates its own on the next show.
        final Menu old = menuOf(tv);
        if (old != null) {
            removeBars(old);
        }
        // Kept on the widget itself, so the menu and its activity go with the widget.
        tv.setTag(R.layout.fbreader_navigation_panel, new Menu(activity, listener));
    }

    private static Menu menuOf(TextWidget tv) {
        // The layout id serves only as a tag key; a widget that was never attached gives null,
        // which every public method treats as no menu.
        return (Menu) tv.getTag(R.layout.fbreader_navigation_panel);
    }

    public static boolean isShowing(TextWidget tv) {
        final Menu menu = menuOf(tv);
        return menu != null && menu.showing;
    }

    public static void show(final TextWidget tv) {
        final Menu menu = menuOf(tv);
        if (menu == null || menu.showing) {
            return;
        }
        // top also serves as the inflated flag, since both bars are created together.
        if (menu.top == null) {
            inflateBars(menu, tv);
        }
        if (menu.panel != null) {
            // Each opening starts with the tabs only; the panel left open last time is dropped.
            final ViewGroup host = (ViewGroup) menu.panel.getParent();
            // The panel's parent is the host inside the bottom bar; its height goes back to
            // wrap_content so the emptied host collapses instead of keeping a fixed height.
            host.removeAllViews();
            final ViewGroup.LayoutParams lp = host.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            host.setLayoutParams(lp);
            menu.panel = null;
            menu.tab = -1;
        }
        menu.showing = true;
        // Taken before any navigation from the menu, so the reset button can compare against this
        // position and return to it.
        menu.openedAt = tv.currentPosition(TextWidget.ContentType.main);
        menu.listener.onHideTtsMini();
        restyle(menu, tv);
        updatePanel(tv);
        // The top bar starts shifted up and the bottom bar shifted down by the same distance; both
        // slide to zero.
        final float shift = ReaderMenuStyle.barShift(menu.top);
        slideIn(menu.top, -shift);
        slideIn(menu.bottom, shift);
    }

    public static void hide(TextWidget tv) {
        final Menu menu = menuOf(tv);
        if (menu == null || !menu.showing) {
            return;
        }
        menu.showing = false;
        final float shift = ReaderMenuStyle.barShift(menu.top);
        slideOut(menu.top, -shift);
        slideOut(menu.bottom, shift);
        // The mini TTS control that show hid comes back only while TTS is still active.
        if (menu.listener.isTtsActive()) {
            menu.listener.onShowTtsMini();
        }
    }

    /** Binds the open panel again, e.g. after a jump or an added note changed what it shows. */
    public static void rebindCurrentPanel(TextWidget tv) {
        final Menu menu = menuOf(tv);
        if (menu == null || !menu.showing) {
            return;
        }
        restyle(menu, tv);
        // restyle runs first and bindPanel ends with stylePanel, so the open panel also takes the
        // new colours.
        if (menu.panel != null) {
            bindPanel(menu, tv);
        }
        updatePanel(tv);
    }

    /** Refreshes what follows the reading position: titles, bookmark flag, progress slider. */
    public static void updatePanel(TextWidget tv) {
        final Menu menu = menuOf(tv);
        if (menu == null || !menu.showing) {
            return;
        }
        final Book book = tv.book();
        setText((TextView) ViewUtil.findView(menu.top, R.id.tv_book_title), book == null ? "" : book.getTitle());
        final TOCTree chapter = tv.currentTOCElement();
        setText((TextView) ViewUtil.findView(menu.top, R.id.tv_chapter_top),
                chapter == null || chapter.Text == null ? "" : chapter.Text);
        final ImageView label = (ImageView) ViewUtil.findView(menu.top, R.id.iv_label_top);
        final int labelIcon = menu.listener.isCurrentPageBookmarked()
                ? R.drawable.ic_reader_bookmark_filled : R.drawable.ic_reader_bookmark_outline;
        // The image changes only when the bookmark state flips, because this refresh runs often.
        if (label != null && labelIcon != menu.labelIcon) {
            menu.labelIcon = labelIcon;
            label.setImageResource(labelIcon);
        }

        final PageInText page = tv.pageInText();
        // Only the progress panel holds these ids; with another panel or none, the lookups find
        // nothing and the null checks skip them.
        final SeekBar slider = (SeekBar) ViewUtil.findView(menu.panel, R.id.navigation_slider);
        if (slider != null && page != null) {
            // Slider progress starts at 0 and pages at 1, as bindProgress reads it back.
            slider.setMax(Math.max(0, page.total - 1));
            slider.setProgress(page.pageNo - 1);
        }
        setText((TextView) ViewUtil.findView(menu.panel, R.id.navigation_text),
                page == null ? "" : page.pageNo + " / " + page.total);
        final View reset = ViewUtil.findView(menu.panel, R.id.navigation_reset_button);
        if (reset != null) {
            final FixedPosition now = tv.currentPosition(TextWidget.ContentType.main);
            // INVISIBLE rather than GONE keeps the button's space, so the panel does not shift
            // when the button appears.
            reset.setVisibility(menu.openedAt != null && !menu.openedAt.equals(now) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Jumps delta chapters from the current one in the flattened table of contents. */
    public static void gotoChapter(TextWidget tv, int delta) {
        final TableOfContents toc = tv.tableOfContents();
        if (toc == null) {
            return;
        }
        final List<TOCTree> chapters = new ArrayList<>();
        // Flattened in order, so neighbouring entries across nesting levels count as consecutive
        // chapters; indexOf matches the current element with equals.
        ReaderMenuPanels.collectToc(toc.root, chapters);
        final int current = chapters.indexOf(tv.currentTOCElement());
        // Before the first chapter only a forward step leads anywhere: to the first chapter.
        final int target = current < 0 ? (delta > 0 ? 0 : -1) : current + delta;
        if (target < 0 || target >= chapters.size()) {
            return;
        }
        tv.jumpTo(new FixedPosition(chapters.get(target).Reference, 0, 0));
    }

    private static void inflateBars(final Menu menu, final TextWidget tv) {
        final ViewGroup content = (ViewGroup) menu.activity.findViewById(android.R.id.content);
        final LayoutInflater inflater = LayoutInflater.from(menu.activity);
        // Inflated against content with attachToRoot false so the XML layout params resolve, then
        // added with FrameLayout params that pin one bar to the top and the other to the bottom.
        menu.top = inflater.inflate(R.layout.fbreader_navigation_panel, content, false);
        menu.bottom = inflater.inflate(R.layout.fbreader_navigation_bottom, content, false);
        content.addView(menu.top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        content.addView(menu.bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        menu.top.setVisibility(View.GONE);
        menu.bottom.setVisibility(View.GONE);

        final View statusBar = ViewUtil.findView(menu.top, R.id.status_bar);
        // The root insets are null before the content view is attached to a window; in that case
        // the status bar spacer keeps its XML height.
        final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
        if (statusBar != null && insets != null) {
            final ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            // The spacer takes the status bar's height, so the top bar's controls sit below the
            // status bar.
            lp.height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            statusBar.setLayoutParams(lp);
        }

        final OnClickListener listener = menu.listener;
        onClick(menu.top, R.id.ivBack, v -> listener.onExitReader());
        onClick(menu.top, R.id.iv_label_top, v -> {
            listener.onClickLabel();
            // The listener toggles the bookmark, and this refresh swaps the icon to match.
            updatePanel(tv);
        });
        onClick(menu.top, R.id.iv_search_top, v -> askSearch(menu, tv));
        for (int i = 0; i < TAB_ITEMS.length; i++) {
            // Copied into a final local so each lambda keeps its own tab index.
            final int tab = i;
            onClick(menu.bottom, TAB_ITEMS[i], v -> selectTab(menu, tv, tab));
        }
        onClick(menu.bottom, R.id.read_tv_tts, v -> {
            // hide runs before onOpenTts, so its isTtsActive check sees the state from before TTS
            // opens.
            hide(tv);
            listener.onOpenTts();
        });
        // The bars take their own touches, so taps on them never reach the page below.
        menu.top.setClickable(true);
        menu.bottom.setClickable(true);
    }

    private static void removeBars(Menu menu) {
        // top and bottom are inflated together, so checking top covers both.
        if (menu.top != null) {
            ((ViewGroup) menu.top.getParent()).removeView(menu.top);
            ((ViewGroup) menu.bottom.getParent()).removeView(menu.bottom);
        }
    }

    /** Opens the tab's panel, or folds it away when that tab is already open. */
    private static void selectTab(final Menu menu, TextWidget tv, int tab) {
        final ViewGroup host = (ViewGroup) ViewUtil.findView(menu.bottom, R.id.reader_panel_host);
        if (host == null) {
            return;
        }
        // Each animation starts from the host's current height, so a tap during a running
        // animation continues from where it is.
        final int from = host.getHeight();
        if (tab == menu.tab) {
            // Cleared before the fold starts, so the end action can tell whether another tab was
            // opened in the meantime.
            menu.tab = -1;
            menu.panel = null;
            ReaderMenuStyle.animatePanelHeight(host, from, 0, ANIMATION_MS, false, () -> {
                // Another tab may have been opened while this one folded.
                if (menu.tab == -1) {
                    host.removeAllViews();
                }
            });
            restyleTabs(menu, tv);
            return;
        }
        menu.tab = tab;
        // A panel that is still folding is dropped at once.
        host.removeAllViews();
        menu.panel = LayoutInflater.from(menu.activity).inflate(PANEL_LAYOUTS[tab], host, false);
        host.addView(menu.panel);
        bindPanel(menu, tv);
        updatePanel(tv);
        restyleTabs(menu, tv);
        // Measured after binding and restyling, so the target height fits the bound content.
        final int to = ReaderMenuStyle.contentHeight(host);
        ReaderMenuStyle.animatePanelHeight(host, from, to, ANIMATION_MS, true, () -> {
            // Back to wrap_content, so a rebind that changes the panel's content resizes it.
            final ViewGroup.LayoutParams lp = host.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            host.setLayoutParams(lp);
        });
    }

    private static void bindPanel(Menu menu, TextWidget tv) {
        final View panel = menu.panel;
        final OnClickListener listener = menu.listener;
        // This runs only while a panel is open, so menu.tab is 0 to 4 here.
        switch (menu.tab) {
            case 0:
                ReaderMenuPanels.bindToc(panel, tv, listener);
                break;
            case 1:
                ReaderMenuPanels.bindNotes(panel, tv, listener);
                break;
            case 2:
                ReaderMenuPanels.bindProgress(panel, tv, listener);
                // Returns to the position recorded by show; the refresh then hides the button
                // again, since the position now matches.
                onClick(panel, R.id.navigation_reset_button, v -> {
                    if (menu.openedAt != null) {
                        tv.jumpTo(menu.openedAt);
                        updatePanel(tv);
                    }
                });
                break;
            case 3:
                ReaderMenuPanels.bindFont(panel, tv, listener);
                break;
            case 4:
                ReaderMenuPanels.bindAppearance(panel, tv, listener);
                break;
        }
        // Styling comes after binding, so views created by the bind step are coloured too.
        ReaderMenuStyle.stylePanel(panel, tv, listener.accentColor());
    }

    /** Colours the bars after the reader's colour profile. */
    private static void restyle(Menu menu, TextWidget tv) {
        final int accent = menu.listener.accentColor();
        ReaderMenuStyle.stylePanel(menu.top, tv, accent);
        ReaderMenuStyle.stylePanel(menu.bottom, tv, accent);
        final int surface = ReaderMenuStyle.surface(tv);
        setBackground(menu.top, R.id.reader_top_bar, surface);
        setBackground(menu.top, R.id.status_bar, surface);
        setBackground(menu.bottom, R.id.reader_bottom_bar, surface);
        setBackground(menu.top, R.id.reader_top_line, ReaderMenuStyle.line(tv));
        setBackground(menu.bottom, R.id.reader_bottom_line, ReaderMenuStyle.line(tv));
        ReaderMenuStyle.tintText((TextView) ViewUtil.findView(menu.bottom, R.id.read_tv_tts), ReaderMenuStyle.ink2(tv));
        restyleTabs(menu, tv);
    }

    /** The open tab is drawn in the accent colour, the others in ink. */
    private static void restyleTabs(Menu menu, TextWidget tv) {
        final int accent = menu.listener.accentColor();
        for (int i = 0; i < TAB_ITEMS.length; i++) {
            // Icons of tabs that are not open take ink and their labels ink2, while the open tab's
            // icon and label both take the accent; after show, tab is −1, so every tab is drawn
            // unselected.
            final int color = i == menu.tab ? accent : ReaderMenuStyle.ink(tv);
            ReaderMenuStyle.tintIcon((ImageView) ViewUtil.findView(menu.bottom, TAB_ICONS[i]), color);
            ReaderMenuStyle.tintText((TextView) ViewUtil.findView(menu.bottom, TAB_TEXTS[i]),
                    i == menu.tab ? accent : ReaderMenuStyle.ink2(tv));
        }
    }

    private static void askSearch(Menu menu, final TextWidget tv) {
        // The menu closes before the dialog opens, so the search runs over the bare page.
        hide(tv);
        final EditText input = new EditText(menu.activity);
        input.setSingleLine(true);
        input.setHint("输入要查找的内容");
        new AlertDialog.Builder(menu.activity)
                .setTitle("全文搜索")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", (dialog, which) -> {
                    final String query = input.getText().toString().trim();
                    // After trim, blank or whitespace-only queries are dropped.
                    if (!query.isEmpty()) {
                        tv.searchInText(query);
                    }
                })
                .show();
    }

    private static void slideIn(View bar, float from) {
        // Cancelling first stops a running slide-out, whose end action would otherwise hide the
        // bar after it is shown again; the view animator runs an end action only when an animation
        // ends normally.
        bar.animate().cancel();
        bar.setVisibility(View.VISIBLE);
        bar.setAlpha(0f);
        bar.setTranslationY(from);
        bar.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_MS).start();
    }

    private static void slideOut(final View bar, float to) {
        bar.animate().cancel();
        bar.animate().alpha(0f).translationY(to).setDuration(ANIMATION_MS)
                .withEndAction(() -> bar.setVisibility(View.GONE)).start();
    }

    private static void onClick(View root, int id, View.OnClickListener l) {
        final View view = ViewUtil.findView(root, id);
        // Missing ids are skipped, so a layout without one of the controls still binds.
        if (view != null) {
            view.setOnClickListener(l);
        }
    }

    private static void setText(TextView view, String text) {
        // Only a real change is written, since updatePanel runs after every page drawn.
        if (view != null && !text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }

    private static void setBackground(View root, int id, int color) {
        final View view = ViewUtil.findView(root, id);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }
}
