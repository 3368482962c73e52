/*
 * Lists book label entities as numbered lines, each showing its one-based position and then the
 * label content.
 */
package cn.calsavia.android.adapter;

import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.holder.IViewHolder;
import cn.calsavia.android.holder.ViewHolderImpl;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;

public class BookPositionAdapter extends BaseListAdapter<BookLabelEntity> {

    @Override
    protected IViewHolder<BookLabelEntity> createViewHolder(int viewType) {
        return new ViewHolderImpl<BookLabelEntity>() {

            private TextView tvContent;

            @Override
            public void initView() {
                tvContent = (TextView) findById(R.id.tv_content);
            }

            @Override
            public void onBind(BookLabelEntity data, int pos) {
                // pos is zero-based, so the first row reads "1. <content>"; a null content prints
                // as "null" through String.format.
                tvContent.setText(String.format("%s. %s", (pos + 1),data.getContent()));
            }

            @Override
            protected int getItemLayoutId() {
                return R.layout.item_book_position;
            }
        };
    }
}
