/*
 * Loads each image path of its list into the center-cropped iv_img of the child layout. No click
 * handling is attached.
 */
package cn.calsavia.android.ui.note.adapter;

import android.widget.ImageView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class FollowRecommendChildAdapter extends BaseQuickAdapter<String, BaseViewHolder> implements LoadMoreModule {
    public FollowRecommendChildAdapter() {
        super(R.layout.item_follow_recommend_child);
    }

    @Override
    protected void convert(BaseViewHolder helper, String path) {
        ImageView imageView = helper.findView(R.id.iv_img);
        Glide.with(getContext()).load(Constans.getImageUrl(path)).centerCrop().into(imageView);
    }
}
