/*
 * Adapter for an image picker whose last data element is treated as the add tile, while earlier
 * elements are chosen images with a close button. Taps on the close button reach the host as child
 * clicks. Drag reordering through ItemMoveCallback shifts items by adjacent swaps and refuses
 * drops onto the last slot, so the add tile stays at the end.
 */
package cn.calsavia.android.ui.note.adapter;

import android.widget.ImageView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.helper.ItemMoveCallback;
import cn.calsavia.android.ui.note.model.ImageInfo;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.Collections;
import java.util.List;

public class ImageAdapter extends BaseQuickAdapter<ImageInfo, BaseViewHolder> implements ItemMoveCallback {

    public ImageAdapter(List<ImageInfo> data) {
        super(R.layout.image_item_view, data);
        addChildClickViewIds(R.id.ivClose);
    }

    @Override
    protected void convert(BaseViewHolder holder, ImageInfo item) {
        List<ImageInfo> data = getData();
        // The position is found by searching the list with indexOf, not taken from the holder.
        int position = data.indexOf(item);
        // Only the last element is drawn as the add icon with its close button hidden, whatever
        // its path.
        if(position == data.size()-1){
            holder.setImageResource(R.id.ivAdd, R.mipmap.add_image).setGone(R.id.ivClose, true);
        }else {
            // 加载图片
            ImageView imageView = holder.getView(R.id.ivAdd);
            Glide.with(getContext())
                    .load(Constans.getImageUrl(item.getPath())).centerCrop()
                    .into(imageView);
            holder.setVisible(R.id.ivClose, true);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (toPosition == getData().size()-1) return;
        // Adjacent swaps move one element and shift the others. From 0 to 2, swap(0,1) then
        // swap(1,2) turns [A,B,C] into [B,C,A], which matches what notifyItemMoved tells the view.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(getData(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(getData(), i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }
}
