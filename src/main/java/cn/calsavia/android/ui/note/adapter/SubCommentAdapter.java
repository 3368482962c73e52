/*
 * Renders the replies under one top-level comment and sends like and reply taps to an
 * OnCommentClickListener. For each item, convert loads the avatar, builds a "user 回复 target"
 * header, shows the like count with a filled or empty icon, and fills in the content and date. The
 * header target is the reply user when one has a name, otherwise the top-level author name from
 * the constructor. The listener is read when a tap happens, so it may be set after binding.
 */
package cn.calsavia.android.ui.note.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.util.SPUtils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class SubCommentAdapter extends BaseQuickAdapter<NoteComment, BaseViewHolder>  implements LoadMoreModule {

    private String topLevelAuthorName; // 一级评论的作者名称
    private OnCommentClickListener listener;
    private String currentUserId;



    public SubCommentAdapter(List<NoteComment> data,String authorName) {
        super(R.layout.item_sub_comment, data);
        this.topLevelAuthorName = authorName;
        // Read once when the adapter is built, so a later change to the stored "userid" is not
        // seen here.
        currentUserId = SPUtils.getInstance().getString("userid");
    }

    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, NoteComment item) {
        ImageView imgCommentPic = holder.getView(R.id.ivCommentPic);
        NoteComment.UserBean user = item.getUser();

        // 设置用户信息
        if (user != null) {
            Glide.with(getContext())
                    .load(Constans.getImageUrl(user.getHeadPic()))
                    .centerCrop()
                    .circleCrop()
                    .error(R.mipmap.note_avator_icon)
                    .into(imgCommentPic);
            NoteComment.UserBean replyUser = item.getReplyUserInfo();
            // Example: user "Li" replying to "Wang" shows "Li 回复 Wang"; if no reply user has a
            // name but the top-level author is "Zhao", it shows "Li 回复 Zhao".
            if (replyUser != null && !TextUtils.isEmpty(replyUser.getUsername())) {
                holder.setText(R.id.tvCommentUser, user.getUsername()+" 回复 "+replyUser.getUsername());
            } else {
                if (!TextUtils.isEmpty(topLevelAuthorName)) {
                    holder.setText(R.id.tvCommentUser, user.getUsername()+" 回复 "+topLevelAuthorName);
                } else {
                    holder.setText(R.id.tvCommentUser, user.getUsername() != null ? user.getUsername() : "");
                }
            }
            holder.setText(R.id.tvLike, item.getLikeCount()+"");
        } else {
            // With no user, the default avatar is loaded and the header is cleared so a recycled
            // row keeps no earlier name.
            Glide.with(getContext())
                    .load(R.mipmap.note_avator_icon)
                    .into(imgCommentPic);

            holder.setText(R.id.tvCommentUser, "")
                    .setText(R.id.tvLike, item.getLikeCount()+"");
        }

        TextView tvLike = holder.getView(R.id.tvLike);
        // The icon is set in both branches because holders are recycled and would otherwise keep
        // the previous item's state.
        if (item.isLiked()) {
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.note_collected, 0, 0, 0);
        } else {
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.note_collect, 0, 0, 0);
        }

        // 点赞评论
        tvLike.setOnClickListener(v -> {
            if (listener != null) {
                String authorId = user != null ? String.valueOf(user.getId()) : "0";
                // The last argument is the requested new state: "0" when the comment is already
                // liked, "1" when it is not. The first argument is the comment author's id, or "0"
                // when there is no user.
                listener.onLike(authorId,item.getId()+"",item.isLiked()?"0":"1");
            }
        });

        // The author badge is hidden on every reply row.
        holder.setGone(R.id.tvAuthor,true);
        holder.setText(R.id.tvCommentContent, item.getContent() != null ? item.getContent() : "")
                .setText(R.id.tvCommentDate, item.getCreateTime() != null ? item.getCreateTime() : "");

        holder.getView(R.id.tvReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    String authorName = "";
                    if (user!=null) {
                        authorName = user.getUsername();
                    }
                    // With no user, the reply target gets an empty name and the id "0".
                    String authorId = user!=null?String.valueOf(user.getId()):"0";
                    listener.onReply(String.valueOf(item.getId()), authorName, authorId);

                }
            }
        });
    }


    /**
     * The host implements this to run the like and reply requests; the adapter only passes ids and
     * the new like state.
     */
    public interface OnCommentClickListener {
        void onLike(String listenerId,String subCommentId,String isLiked);
        void onReply(String parentCommentId, String parentAuthorName,String userId);
    }
}
