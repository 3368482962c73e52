/*
 * Binds followed-user rows into the same item_follow layout as FansAdapter, using ColorUtil for
 * the button colors and its own button labels. Taps on the button and avatar are registered as
 * child clicks, which FollowFragment handles to follow, unfollow or open the notes screen.
 */
package cn.calsavia.android.ui.followandfans.adapter;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.util.ColorUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class FollowAdapter extends BaseQuickAdapter<FriendsBean.ListDTO, BaseViewHolder> implements LoadMoreModule {

    public FollowAdapter(List<FriendsBean.ListDTO> data) {
        super(R.layout.item_follow, data);
        addChildClickViewIds(R.id.item_btn_follow);
        addChildClickViewIds(R.id.item_img_avatar);
    }

    @Override
    protected void convert(BaseViewHolder holder, FriendsBean.ListDTO item) {
        ImageView item_img_avatar = holder.getView(R.id.item_img_avatar);
        TextView item_text_title = holder.getView(R.id.item_text_title);
        TextView item_text_info = holder.getView(R.id.item_text_info);
        Button item_btn_follow = holder.getView(R.id.item_btn_follow);
        holder.getView(R.id.item_line);
        item_text_title.setText("" + item.nickname);
        item_text_info.setText("记录生活 好好生活 珍惜生活");
        // The default avatar shows both while the image loads and when loading fails; circleCrop
        // then clips the result to a circle.
        RequestBuilder<Drawable> rb = Glide.with(item_img_avatar.getContext()).load(Constans.getImageUrl((String) item.headPic))
                .placeholder(R.mipmap.note_avator_icon)
                .error(R.mipmap.note_avator_icon);
        rb.circleCrop()
                .into(item_img_avatar);

        // The flag that FollowFragment sets on load and toggles on taps picks the gray "已关注" look
        // or the blue "关注" look.
        if (item.attentionStatus) {
            item_btn_follow.setBackgroundResource(R.drawable.button_main_gray);
            item_btn_follow.setTextColor(ColorUtil.createColorStateList(0xffE0E0E0, 0xff999999, 0xff808080, 0xffE0E0E0));
            item_btn_follow.setText("已关注");
        } else {
            item_btn_follow.setBackgroundResource(R.drawable.button_main_blue);
            item_btn_follow.setTextColor(ColorUtil.createColorStateList(0xff0A65EC, 0xff999999, 0xff0A65EC, 0xff0A65EC));
            item_btn_follow.setText("关注");
        }
    }

}
