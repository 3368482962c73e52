/*
 * Binds one recommended user per row: the avatar, a display name (nickname, else username) and a
 * horizontal strip of up to three note covers. A cover is the first picture path of a note. Notes
 * without a usable path are skipped, and collection stops once three paths are found. Each bind
 * builds a fresh anonymous child adapter over that list. Tapping any cover opens MyNoteActivity
 * with the recommended item's id rather than a note id.
 */
package cn.calsavia.android.ui.note.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.MyNoteActivity;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FollowRecommendAdapter extends BaseQuickAdapter<RecommendListBean.RecommendItem, BaseViewHolder> implements LoadMoreModule {
    public FollowRecommendAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecommendListBean.RecommendItem item) {
        // findView may return null, so the strip is skipped when the layout has no such view.
        RecyclerView rvList = helper.findView(R.id.rv_list);
        List<String> imgList = new ArrayList<>();
        if (item.getNote() != null) {
            for (RecommendListBean.RecommendNote note : item.getNote()) {
                if (note.getPicture() != null && !note.getPicture().isEmpty()) {
                    String path = note.getPicture().get(0).getPath();
                    if (path != null && !path.isEmpty()) {
                        imgList.add(path);
                    }
                }
                // For notes [with picture, none, with picture, with picture, with picture], the
                // first, third and fourth pictures are used.
                if (imgList.size() >= 3) break;
            }
        }
        if (rvList != null) {
            if (imgList.isEmpty()) {
                rvList.setVisibility(View.GONE);
            }else{
                rvList.setVisibility(View.VISIBLE);
                // A recycled row keeps its layout manager, so one is attached only the first time.
                if (rvList.getLayoutManager() == null) {
                    rvList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                }
                // A new adapter on each bind replaces the one from the view's previous item.
                BaseQuickAdapter<String, BaseViewHolder> childAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_follow_recommend_child, imgList) {
                    @Override
                    protected void convert(BaseViewHolder helper, String data) {
                        ImageView imageView = helper.findView(R.id.iv_img);
                        if(imageView!=null){
                            Glide.with(getContext()).load(Constans.getImageUrl(data)).centerCrop().into(imageView);
                        }
                        helper.itemView.setOnClickListener(v -> {
                            //跳转MyNoteActivity
                            MyNoteActivity.startActivity(getContext(), String.valueOf(item.getId()));
                        });
                    }
                };
                rvList.setAdapter(childAdapter);
            }
        }
        // 加载头像
        ImageView ivHead = helper.findView(R.id.iv_img);
        Glide.with(getContext())
                .load(Constans.getImageUrl(item.getHead_pic()))
                .error(R.mipmap.note_avator_icon)
                .centerCrop().circleCrop()
                .into(ivHead);

        // 设置名称
        helper.setText(R.id.tv_name, TextUtils.isEmpty(item.getNickname()) ? item.getUsername() : item.getNickname());
    }
}
