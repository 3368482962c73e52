/*
 * Binds follower rows into item_follow, drawing each row's button from attentionStatus and
 * reporting taps on the button and avatar as child clicks. createColorStateList builds the text
 * colors for both button states.
 */
package cn.calsavia.android.ui.followandfans.adapter;

import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.core.mvp.Constans;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class FansAdapter extends BaseQuickAdapter<FriendsBean.ListDTO, BaseViewHolder> implements LoadMoreModule {

    public FansAdapter(List<FriendsBean.ListDTO> data) {
        super(R.layout.item_follow, data);
        // Registering these ids sends taps on the button and avatar to the list's
        // OnItemChildClickListener.
        addChildClickViewIds(R.id.item_btn_follow);
        addChildClickViewIds(R.id.item_img_avatar);
    }

    /**
     * Android picks the first state set that the view's current states fully contain, so order
     * decides the color. Enabled and pressed gives pressed, enabled and focused gives focused, and
     * enabled alone gives def. Disabled but focused gives focused, disabled with only window focus
     * gives unable, and the empty set matches anything left and gives def.
     */
    public static ColorStateList createColorStateList(int def, int pressed,
                                                      int focused, int unable) {
        int[] colors = new int[]{pressed, focused, def, focused, unable, def};
        int[][] states = new int[6][];
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        states[2] = new int[]{android.R.attr.state_enabled};
        states[3] = new int[]{android.R.attr.state_focused};
        states[4] = new int[]{android.R.attr.state_window_focused};
        states[5] = new int[]{};
        return new ColorStateList(states, colors);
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
        // Only a failed load falls back to the default avatar; no placeholder is shown while the
        // image loads.
        Glide.with(item_img_avatar.getContext()).load(Constans.getImageUrl((String) item.headPic))
                .circleCrop()
                .error(R.mipmap.note_avator_icon)
                .into(item_img_avatar);

        // true shows the gray "已回粉" style and false shows the blue "回粉" style.
        if (item.attentionStatus) {
            item_btn_follow.setBackgroundResource(R.drawable.button_main_gray);
            item_btn_follow.setTextColor(createColorStateList(0xffE0E0E0, 0xff999999, 0xff808080, 0xffE0E0E0));
            item_btn_follow.setText("已回粉");
        } else {
            item_btn_follow.setBackgroundResource(R.drawable.button_main_blue);
            item_btn_follow.setTextColor(createColorStateList(0xff0A65EC, 0xff999999, 0xff0A65EC, 0xff0A65EC));
            item_btn_follow.setText("回粉");
        }
    }
}
