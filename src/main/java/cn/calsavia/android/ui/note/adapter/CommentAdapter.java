/*
 * Binds one top-level note comment per row: the avatar, name, like count with a tinted icon,
 * content, date, an author badge and a preview of its first reply. Clicks are forwarded as string
 * ids to two listener interfaces that the host sets. The note author id and the logged-in user id
 * (read from SPUtils under "userid") decide the badge and whether a long press may delete. setId
 * replaces both ids and rebinds every row. Rows with more than one reply get a link that hands the
 * comment, count and first reply to the sub-comment listener.
 */
package cn.calsavia.android.ui.note.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class CommentAdapter extends BaseQuickAdapter<NoteComment, BaseViewHolder> {
    /**
     * Ids arrive as strings. When the comment has no user, the callbacks receive an empty name and
     * the user id "0".
     */
    public interface OnCommentClickListener {
        void onReply(String commentId, String replyUserName, String replyUserId);
        void onSubReply(String commentId, String subCommentId, String replyUserName, String replyUserId);
        void onLike(String replyUserId,String commentId, String likeFlag);
        void onDelete(String commentId);
    }

    // 子评论列表点击回调接口
    public interface OnSubCommentClickListener {
        /**
         * commentId is an int here, unlike the string ids of OnCommentClickListener. username is
         * the parent comment author's name, or "" when it has none.
         */
        void onViewMoreReplies(int commentId, int totalCount, NoteComment firstSubComment,String username);
    }

    private OnCommentClickListener listener;
    /**
     * Kept as a string so it can be compared with user ids built by string concatenation in
     * convert.
     */
    private String noteAuthorId; // 笔记作者ID
    /**
     * Read at construction and read again in setId. The long-press delete check compares against
     * it.
     */
    private String currentUserId; // 当前登录用户ID
    private OnSubCommentClickListener subCommentClickListener;

    public void setOnCommentClickListener(OnCommentClickListener l) {
        this.listener = l;
    }

    // 设置子评论点击监听器
    public void setOnSubCommentClickListener(OnSubCommentClickListener l) {
        this.subCommentClickListener = l;
    }

    /**
     * The author id comes in as an int and is turned into a string once, so the comparisons in
     * convert stay string-based.
     */
    public CommentAdapter(List<NoteComment> data,int noteAuthorId) {
        super(R.layout.note_comment_view, data);
        this.noteAuthorId = String.valueOf(noteAuthorId);
        this.currentUserId = SPUtils.getInstance().getString("userid");
    }

    @Override
    protected void convert(BaseViewHolder holder, NoteComment data) {
        ImageView imageView = holder.getView(R.id.ivCommentPic);
        NoteComment.UserBean user = data.getUser();
        // Without a user, the default avatar is shown and the name is left empty, but the like
        // count is still set.
        if (user != null) {
            Glide.with(getContext())
                    .load(Constans.getImageUrl(user.getHeadPic())).centerCrop().circleCrop().error(R.mipmap.note_avator_icon)
                    .into(imageView);
            holder.setText(R.id.tvCommentUser, user.getUsername()!=null?user.getUsername():"")
                .setText(R.id.tvLike, ""+data.getLikeCount());
        } else {
            Glide.with(getContext()).load(R.mipmap.note_avator_icon).into(imageView);
            holder.setText(R.id.tvCommentUser, "")
                .setText(R.id.tvLike, ""+data.getLikeCount());
        }

        TextView tvLike = holder.getView(R.id.tvLike);
        Drawable d = getContext().getDrawable(R.drawable.ic_ui_detail_like);
        if (d != null) {
            // 14 dp is converted to pixels, so density 2.0 gives a 28×28 px icon. Bounds must be
            // set because setCompoundDrawables uses the drawable's own bounds.
            int sz = Math.round(14f * getContext().getResources().getDisplayMetrics().density);
            d.setBounds(0, 0, sz, sz);
            d.setTint(data.isLiked()
                    ? AppThemeManager.getAccentColor()
                    : ContextCompat.getColor(getContext(), R.color.ui_detail_ink2));
        }
        tvLike.setCompoundDrawables(d, null, null, null);
        tvLike.setCompoundDrawablePadding(Math.round(4f * getContext().getResources().getDisplayMetrics().density));
        // The liked state is captured at bind time. A click sends "0" when the comment is already
        // liked and "1" otherwise. The row does not update itself, so the host must change the
        // data and rebind before the next click can flip the state.
        boolean isLiked = data.isLiked();
        tvLike.setOnClickListener(view -> {
            if (listener != null) {
                String userId = user != null ? String.valueOf(user.getId()) : "0";
                listener.onLike(userId, data.getId() + "",isLiked?"0":"1");
            }
        });

        // author 标签显示判断
        if (user != null && noteAuthorId.equals(user.getId()+"")) {
            holder.setVisible(R.id.tvAuthor, true);
        } else {
            holder.setGone(R.id.tvAuthor, true);
        }
        holder.setText(R.id.tvCommentContent, data.getContent()!=null?data.getContent():"")
        .setText(R.id.tvCommentDate, data.getCreateTime()!=null?data.getCreateTime():"");

        // 回复按钮点击
        holder.getView(R.id.tvReply).setOnClickListener(v -> {
            if (listener != null) {
                String userName = user != null ? user.getUsername() : "";
                String userId = user != null ? String.valueOf(user.getId()) : "0";
                listener.onReply(String.valueOf(data.getId()), userName, userId);
            }
        });

        // 长按删除
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                // Delete is offered only to the comment's writer or the note's author. The handler
                // returns true in every case, so the long press is consumed even when nothing
                // happens.
                boolean isCurrentUserLeave = user != null && (currentUserId.equals(String.valueOf(user.getId())));
                boolean isNoteAuthor = currentUserId.equals(noteAuthorId);
                if (isCurrentUserLeave || isNoteAuthor) {
                    listener.onDelete(String.valueOf(data.getId()));
                }
            }
            return true;
        });

        // 二级回复
        NoteComment sub = data.getFirstSubComment();
        TextView tvMoreReplies = holder.getView(R.id.tvViewMoreReplies);
        if (sub != null) {
            holder.setVisible(R.id.formContainer, true);
            String username = "";
            // The parent author's name is the fallback reply target in the label and is also
            // passed to onViewMoreReplies.
            if(data.getUser()!=null){
                username = data.getUser().getUsername();
            }
            holder.setText(R.id.tvFromContent,sub.getContent()!=null?sub.getContent():"")
                    .setText(R.id.tvFromDate,sub.getCreateTime()!=null?sub.getCreateTime():"");
            NoteComment.UserBean subUser = sub.getUser();
            if(subUser!=null){
                holder.setVisible(R.id.ivFrom, true);
                Glide.with(getContext())
                        .load(Constans.getImageUrl(subUser.getHeadPic())).centerCrop().circleCrop().error(R.mipmap.note_avator_icon)
                        .into((ImageView) holder.getView(R.id.ivFrom));

                holder.setVisible(R.id.tvFromUser, true);
                // 如果有回复用户信息，显示回复关系
                NoteComment.UserBean replyUserInfo = sub.getReplyUserInfo();
                // The label takes the form "B 回复 C". C is the reply's target user when present,
                // else the parent author. Only B is shown when neither exists, for example "Li"
                // alone when the parent has no username.
                if (replyUserInfo != null&&replyUserInfo.getUsername()!=null) {
                    holder.setText(R.id.tvFromUser, subUser.getUsername() + " 回复 " + replyUserInfo.getUsername());
                } else {
                    // 回复的是一级评论
                    if(!TextUtils.isEmpty(username)) {
                        holder.setText(R.id.tvFromUser, subUser.getUsername() + " 回复 " + username);
                    }else{
                        holder.setText(R.id.tvFromUser, subUser.getUsername());
                    }
                }
            } else {
                holder.setGone(R.id.ivFrom, true);
                holder.setGone(R.id.tvFromUser, true);
            }

            // In the preview, the author badge and comment count stay hidden and the date is
            // always shown.
            holder.setGone(R.id.tvFromAuthor, true);

            holder.setGone(R.id.tvFromComment,true);
            holder.setVisible(R.id.tvFromDate,true);
            holder.getView(R.id.tvFromReply).setOnClickListener(v -> {
                if (listener != null) {
                    String userName = subUser != null ? subUser.getUsername() : "";
                    String userId = subUser != null ? String.valueOf(subUser.getId()) : "0";
                    // The parent comment id is sent together with the reply's id, so the host
                    // knows both levels of the thread.
                    listener.onSubReply(String.valueOf(data.getId()), String.valueOf(sub.getId()), userName, userId);
                }
            });

            // 设置"查看更多回复"
            int totalCount = data.getSubCommentCount();
            // With one reply, the preview already shows everything. With 5 replies, the link reads
            // "查看全部5条回复 >".
            if (totalCount > 1) {
                // 如果子评论总数大于1，显示"查看更多回复"
                tvMoreReplies.setVisibility(View.VISIBLE);
                tvMoreReplies.setText("查看全部" + totalCount + "条回复 >");
                // username is reassigned above, so the lambda needs this effectively final copy.
                String finalUsername = username;
                tvMoreReplies.setOnClickListener(v -> {
                    if (subCommentClickListener != null) {
                        subCommentClickListener.onViewMoreReplies(data.getId(),totalCount, sub, finalUsername);
                    }
                });
            } else {
                tvMoreReplies.setVisibility(View.GONE);
            }
        } else {
            // Without any reply, the preview block and the link are both hidden so that recycled
            // rows don't keep old reply content.
            holder.setGone(R.id.formContainer, true);
            // 隐藏"查看更多回复"
            tvMoreReplies.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps in a new note author and re-reads the current user, then rebinds all rows so the
     * badges and delete rights follow.
     */
    public void setId(int id){
        this.noteAuthorId = String.valueOf(id);
        this.currentUserId = SPUtils.getInstance().getString("userid");
        notifyDataSetChanged();
    }
}
