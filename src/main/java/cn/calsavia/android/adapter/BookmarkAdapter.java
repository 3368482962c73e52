/*
 * Lists saved bookmarks as tagged rows. A non-blank user tag shows trimmed in the content line,
 * while the quote text and accent color come from deserializing the entity's stored bookmark
 * string. Each bind deserializes that string twice, once per helper. Both helpers turn any failure
 * into empty text or the style-5 chip color, so an unreadable record still renders.
 */
package cn.calsavia.android.adapter;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.calsavia.android.BookmarkStyleHelper;
import cn.calsavia.android.R;
import cn.calsavia.android.holder.IViewHolder;
import cn.calsavia.android.holder.ViewHolderImpl;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.SerializerUtil;

public class BookmarkAdapter extends BaseListAdapter<BookmarkEntity> {

    @Override
    protected IViewHolder<BookmarkEntity> createViewHolder(int viewType) {
        return new ViewHolderImpl<BookmarkEntity>() {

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
            public void onBind(BookmarkEntity data, int pos) {
                String tag = data == null ? null : data.getTag();
                String originalText = resolveOriginalText(data);
                int accentColor = resolveAccentColor(data);

                // Null, empty or whitespace-only tags hide the content view; otherwise the trimmed
                // tag is shown, e.g. " work " shows "work".
                if (TextUtils.isEmpty(tag) || TextUtils.getTrimmedLength(tag) == 0) {
                    tvContent.setVisibility(View.GONE);
                } else {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(tag.trim());
                }

                // A null text from the deserialized bookmark becomes "" here.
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
     * Returns the bookmark's own text. A null entity, an empty serialized string, a null result or
     * any Throwable while deserializing all give "".
     */
    private String resolveOriginalText(BookmarkEntity data) {
        if (data == null || TextUtils.isEmpty(data.getBookmark())) {
            return "";
        }
        try {
            Bookmark bookmark = SerializerUtil.deserializeBookmark(data.getBookmark());
            return bookmark == null ? "" : bookmark.getText();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Maps the deserialized bookmark's style id to a chip color, using style 5 when there is
     * nothing to parse, parsing yields null, or it throws.
     */
    private int resolveAccentColor(BookmarkEntity data) {
        if (data == null || TextUtils.isEmpty(data.getBookmark())) {
            return BookmarkStyleHelper.chipColor(5);
        }
        try {
            Bookmark bookmark = SerializerUtil.deserializeBookmark(data.getBookmark());
            return BookmarkStyleHelper.chipColor(bookmark == null ? 5 : bookmark.getStyleId());
        } catch (Throwable ignored) {
            return BookmarkStyleHelper.chipColor(5);
        }
    }

    /**
     * A new drawable per bind keeps rows from sharing one drawable whose color another row could
     * change.
     */
    private GradientDrawable buildAccentDrawable(int accentColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(999f);
        drawable.setColor(accentColor);
        return drawable;
    }
}
