/*
 * Binds a list of NoteType categories to select_cate_item rows, writing each category's name into
 * tvName.
 */
package cn.calsavia.android.ui.note.adapter;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.model.NoteType;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class SelectCateAdapter extends BaseQuickAdapter<NoteType, BaseViewHolder> {

    public SelectCateAdapter(List<NoteType> typeList) {
        super(R.layout.select_cate_item,typeList);
    }

    @Override
    protected void convert(BaseViewHolder holder, NoteType item) {
        holder.setText(R.id.tvName,item.getName());
    }
}
