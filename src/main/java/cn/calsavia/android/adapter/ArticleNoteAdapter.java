/*
 * Binds ArticleNoteItemBean rows: each bound row hides or shows the trimmed content, fills the
 * quote line from the first non-empty text source, and paints a rounded accent strip in the item's
 * line color. The view holder made for each row calls the adapter's resolve helpers on every bind.
 * The helpers keep no state and treat a null item as empty.
 */
package cn.calsavia.android.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.calsavia.android.BookmarkStyleHelper;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.ArticleNoteItemBean;
import cn.calsavia.android.holder.IViewHolder;
import cn.calsavia.android.holder.ViewHolderImpl;

public class ArticleNoteAdapter extends BaseListAdapter<ArticleNoteItemBean> {

    @Override
    protected IViewHolder<ArticleNoteItemBean> createViewHolder(int viewType) {
        // initView caches the three child views once per holder, and onBind reuses them for
        // whichever item is bound next.
        return new ViewHolderImpl<ArticleNoteItemBean>() {

            private TextView tvContent;
            private TextView tvBookmark;
            private View accentView;

            @Override
            public void initView() {
                tvContent = (TextView) findById(R.id.tv_content);
                tvBookmark = (TextView) findById(R.id.tv_bookmark);
                accentView = findById(R.id.view_accent);
            }

            @Override
            public void onBind(ArticleNoteItemBean data, int pos) {
                String title = resolveTitle(data);
                String originalText = resolveOriginalText(data);
                int accentColor = resolveAccentColor(data);

                // An empty title collapses the content view instead of leaving a blank line;
                // VISIBLE is set again because a recycled holder may have been hidden by an
                // earlier item.
                if (TextUtils.isEmpty(title)) {
                    tvContent.setVisibility(View.GONE);
                } else {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(title);
                }

                tvBookmark.setText(TextUtils.isEmpty(originalText) ? "" : originalText);
                accentView.setBackground(buildAccentDrawable(accentColor));
            }

            @Override
            protected int getItemLayoutId() {
                return R.layout.item_book_tag;
            }
        };
    }

    /**
     * Returns the trimmed content, or "" when the bean is null or its content is empty or only
     * whitespace; e.g. "  hi " gives "hi" and "   " gives "".
     */
    private String resolveTitle(ArticleNoteItemBean data) {
        if (data == null || TextUtils.isEmpty(data.getContent()) || TextUtils.getTrimmedLength(data.getContent()) == 0) {
            return "";
        }
        return data.getContent().trim();
    }

    /**
     * Picks the shown text in priority order: text, then anchor_text, then prefix followed by
     * suffix. With prefix "ab", suffix "cd" and both others empty the result is "abcd", and with
     * all four empty it is "".
     */
    private String resolveOriginalText(ArticleNoteItemBean data) {
        if (data == null) {
            return "";
        }
        if (!TextUtils.isEmpty(data.getText())) {
            return data.getText();
        }
        if (!TextUtils.isEmpty(data.getAnchor_text())) {
            return data.getAnchor_text();
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(data.getPrefix())) {
            builder.append(data.getPrefix());
        }
        if (!TextUtils.isEmpty(data.getSuffix())) {
            builder.append(data.getSuffix());
        }
        return builder.toString();
    }

    /**
     * Null or empty input gives the style-5 chip color; otherwise the string is trimmed and given
     * a leading '#', so "0xFF8800" and "FF8800" both become "#FF8800".
     */
    private int resolveAccentColor(ArticleNoteItemBean data) {
        String raw = data == null ? null : data.getLine_color();
        if (TextUtils.isEmpty(raw)) {
            return BookmarkStyleHelper.chipColor(5);
        }

        String normalized = raw.trim();
        if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
            normalized = "#" + normalized.substring(2);
        } else if (!normalized.startsWith("#")) {
            normalized = "#" + normalized;
        }

        // Pure red is treated like an unset color and mapped to the default chip color.
        if ("#FF0000".equalsIgnoreCase(normalized)) {
            return BookmarkStyleHelper.chipColor(5);
        }

        // Since normalized always starts with '#', only 6 or 8 hex digits parse; e.g. "#12" throws
        // and falls back to the chip color.
        try {
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ignored) {
            return BookmarkStyleHelper.chipColor(5);
        }
    }

    /**
     * Builds a new filled rectangle on every bind, with a very large corner radius so the corners
     * round as far as the view's size allows.
     */
    private GradientDrawable buildAccentDrawable(int accentColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(999f);
        drawable.setColor(accentColor);
        return drawable;
    }
}
