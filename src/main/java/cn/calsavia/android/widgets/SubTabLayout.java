/*
 * Shows a sideways-scrolling row of chips, with one trailing «细分» chip that sits outside the
 * scroller, and tracks which chip is selected. addTab builds each chip and adds it both to the
 * inner row and to the tabs list. select is the only path that changes the selection: it repaints
 * the old and new chips, shows or hides the trailing chip from the item's more flag, and scrolls
 * the new chip into view. paint and paintMore draw from accentColor and normalColor, so
 * setAccentColor repaints everything. The listeners fire only on taps, never when addTab selects a
 * chip.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import cn.calsavia.android.R;

/**
 * Row of sub-category chips that scrolls sideways, with a «细分» entry at the end for the
 * selected chip when it has a further level. The first chip added is selected.
 */
public class SubTabLayout extends LinearLayout {

    private static final String MORE_TEXT = "细分";

    /**
     * Holds the chips; it sits inside scrollView, so only this row scrolls while moreView stays
     * fixed at the right edge.
     */
    private final LinearLayout tabRow;
    private final HorizontalScrollView scrollView;
    private final TextView moreView;
    private final List<TabItem> tabs = new ArrayList<>();
    /**
     * Null before the first addTab and after clearTab; the chip clicks and moreView's click
     * compare against it by identity.
     */
    private TabItem selectTab;
    private int accentColor;
    private final int normalColor;
    private OnTabSelectListener onTabSelectListener;
    private OnMoreClickListener onMoreClickListener;

    public SubTabLayout(Context context) {
        this(context, null);
    }

    public SubTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        accentColor = ContextCompat.getColor(context, R.color.ui_sub_accent);
        normalColor = ContextCompat.getColor(context, R.color.ui_home_ink2);

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        tabRow.setPadding(dp(8), dp(6), dp(8), dp(6));
        scrollView.addView(tabRow);
        // Zero width with weight 1 gives the scroller whatever width moreView leaves, so the
        // trailing chip is not pushed off screen.
        addView(scrollView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        moreView = createChip(MORE_TEXT);
        moreView.setVisibility(GONE);
        moreView.setOnClickListener(v -> {
            if (onMoreClickListener != null && selectTab != null) {
                onMoreClickListener.onMoreClick(selectTab);
            }
        });
        LayoutParams moreParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        moreParams.rightMargin = dp(8);
        addView(moreView, moreParams);
        // The trailing chip is painted only here and in setAccentColor, so it gets its outline
        // before any chip exists.
        paintMore();
    }

    public void addTab(int id, String name, boolean more) {
        TabItem item = new TabItem(id, name, more);
        item.view = createChip(name);
        item.view.setOnClickListener(v -> {
            // A tap on the chip that is already selected does nothing and fires no listener.
            if (item != selectTab) {
                select(item);
                if (onTabSelectListener != null) {
                    onTabSelectListener.onTabSelect(item.id, item.name);
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(8);
        tabRow.addView(item.view, params);
        tabs.add(item);
        if (selectTab == null) {
            select(item);
        } else {
            paint(item);
        }
    }

    /**
     * Drops every chip and the selection but keeps both listeners and the accent colour, so the
     * next addTab selects its chip again.
     */
    public void clearTab() {
        tabs.clear();
        tabRow.removeAllViews();
        selectTab = null;
        moreView.setVisibility(GONE);
    }

    public TabItem getSelectTab() {
        return selectTab;
    }

    /** Shows the «细分» entry with {@code text}, or hides it. */
    public void setMoreState(boolean show, String text) {
        moreView.setText(text);
        moreView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        for (TabItem tab : tabs) {
            paint(tab);
        }
        paintMore();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        onMoreClickListener = listener;
    }

    private void select(TabItem item) {
        TabItem old = selectTab;
        selectTab = item;
        if (old != null) {
            paint(old);
        }
        paint(item);
        // Each selection sets the trailing chip's text back to «细分», replacing any text passed to
        // setMoreState.
        setMoreState(item.more, MORE_TEXT);
        // Posted so the chip's left edge is read later, after a chip that was just added has had a
        // chance to be laid out. The 16dp leaves room before the chip: a chip at 200px with
        // density 2 scrolls to 200 − 32 = 168, and a result below zero becomes 0.
        scrollView.post(() -> scrollView.smoothScrollTo(Math.max(0, item.view.getLeft() - dp(16)), 0));
    }

    private TextView createChip(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(5), dp(12), dp(5));
        view.setSingleLine(true);
        return view;
    }

    private void paint(TabItem tab) {
        boolean selected = tab == selectTab;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14));
        background.setColor(selected ? withAlpha(accentColor, 0x1F) : Color.TRANSPARENT);
        tab.view.setBackground(background);
        tab.view.setTextColor(selected ? accentColor : normalColor);
    }

    private void paintMore() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), withAlpha(accentColor, 0x66));
        moreView.setBackground(background);
        moreView.setTextColor(accentColor);
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts alpha in the top byte: withAlpha(0xFF3366CC, 0x1F) is
        // 0x1F3366CC, a faint tint of the same hue; alpha is expected in 0..255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private int dp(float value) {
        // Converts dp to whole pixels, rounding: dp(8) at density 2.75 is 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * addTab sets view once; more decides whether selecting this item shows the trailing chip, and
     * id and name go to OnTabSelectListener.
     */
    public static class TabItem {
        private final int id;
        private final String name;
        private final boolean more;
        private TextView view;

        TabItem(int id, String name, boolean more) {
            this.id = id;
            this.name = name;
            this.more = more;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public interface OnTabSelectListener {
        void onTabSelect(int id, String name);
    }

    public interface OnMoreClickListener {
        void onMoreClick(TabItem current);
    }
}
