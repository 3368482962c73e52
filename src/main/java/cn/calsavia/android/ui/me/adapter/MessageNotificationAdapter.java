/*
 * Binds comment-notification rows for a RecyclerView. Each row shows the commenter's name and
 * avatar, an author tag, an action line, the comment text, an optional quoted reply, a date, the
 * like count and icon, and a note thumbnail. Like and reply taps go to the listener given at
 * construction, together with the row's current position. A tap on the row itself opens a note
 * detail screen.
 */
package cn.calsavia.android.ui.me.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.ui.note.LNoteDetailActivity;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class MessageNotificationAdapter extends BaseQuickAdapter<NoteComment, BaseViewHolder> implements LoadMoreModule {
    /**
     * May be null; every click handler checks it before calling, so a null listener turns those
     * taps into no-ops.
     */
    private OnMessageActionListener listener;

    public interface OnMessageActionListener {
        void onLikeClick(int position, NoteComment comment);
        void onReplyClick(int position, NoteComment comment);
    }

    public MessageNotificationAdapter(List<NoteComment> data, OnMessageActionListener listener) {
        super(R.layout.item_message_notification, data);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, NoteComment item) {
        ThemeUi.applyToTree(holder.itemView);
        // User info
        if (item.getUser() != null) {
            // Nickname
            String nickname = TextUtils.isEmpty(item.getUser().getUsername()) ? "未知用户" : item.getUser().getUsername();
            holder.setText(R.id.tv_nickname, nickname);

            // Avatar
            Glide.with(getContext())
                    .load(Constans.getImageUrl(item.getUser().getHeadPic()))
                    .placeholder(R.mipmap.note_avator_icon)
                    .error(R.mipmap.note_avator_icon)
                    .circleCrop()
                    .into((ImageView) holder.getView(R.id.iv_avatar));
        } else {
            holder.setText(R.id.tv_nickname, "未知用户");
            ImageView ivAvatar = holder.getView(R.id.iv_avatar);
            // Clearing the Glide request first stops an avatar load from this recycled row's
            // previous item from finishing later and replacing the placeholder.
            Glide.with(getContext()).clear(ivAvatar);
            ivAvatar.setImageResource(R.mipmap.note_avator_icon);
        }

        // Author tag
        holder.setGone(R.id.tv_tag_author, !"Y".equalsIgnoreCase(item.getAuthor()));

        // Action text
        if (item.getParentId() != null && item.getParentId() > 0) {
            holder.setText(R.id.tv_action, "回复了你的评论");
        } else {
            holder.setText(R.id.tv_action, "评论了你的笔记");
        }

        // Content
        holder.setText(R.id.tv_content, item.getContent());

        // Quoted content (replied comment preview)
        if (item.getRepliedComment() != null && !TextUtils.isEmpty(item.getRepliedComment().commentText)) {
            // Visibility is set in both branches because holders are recycled; a row bound earlier
            // with a quote would otherwise keep showing it.
            holder.setGone(R.id.ll_quoted, false);
            holder.setText(R.id.tv_quoted_content, item.getRepliedComment().commentText);
        } else {
            holder.setGone(R.id.ll_quoted, true);
        }

        // Time (extract date part)
        String createTime = item.getCreateTime();
        // Only the text before the first space is kept, so a "date time" value shows just its date
        // part. Null, empty or space-free values are shown unchanged.
        if (!TextUtils.isEmpty(createTime) && createTime.contains(" ")) {
            createTime = createTime.split(" ")[0];
        }
        holder.setText(R.id.tv_time, createTime);

        // Like count
        holder.setText(R.id.tv_like_count, String.valueOf(item.getLikeCount()));

        // Note thumbnail
        ImageView ivThumb = (ImageView) holder.getView(R.id.iv_note_thumbnail);
        // An empty or null pictures value hides the thumbnail; otherwise the image is loaded
        // center-cropped.
        if (!TextUtils.isEmpty(item.getPictures())) {
            ivThumb.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(Constans.getImageUrl(item.getPictures()))
                    .centerCrop()
                    .into(ivThumb);
        } else {
            ivThumb.setVisibility(View.GONE);
        }

        // Like icon state
        ImageView ivLike = holder.getView(R.id.iv_like);
        if (item.isLiked()) {
            ivLike.setImageResource(R.mipmap.note_collected);
        } else {
            ivLike.setImageResource(R.mipmap.ic_zan);
        }

        // Click listeners
        holder.getView(R.id.ll_like).setOnClickListener(v -> {
            if (listener != null) {
                // Position is read when the tap happens, not at bind time, so it follows later
                // moves. It can be -1 (RecyclerView.NO_POSITION) if the row has been removed.
                listener.onLikeClick(holder.getAdapterPosition(), item);
            }
        });

        holder.getView(R.id.tv_reply).setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyClick(holder.getAdapterPosition(), item);
            }
        });

        // Click note item to open detail
        holder.itemView.setOnClickListener(v -> {
            // Rows with no positive note id ignore the tap. A commentType of "2" opens
            // LNoteDetailActivity; any other value, null included, opens NoteDetailActivity.
            if (item.getNotesLiteratureId() > 0) {
                Intent intent;
                if ("2".equals(item.getCommentType())) {
                    intent = new Intent(getContext(), LNoteDetailActivity.class);
                } else {
                    intent = new Intent(getContext(), NoteDetailActivity.class);
                }
                intent.putExtra("noteId", String.valueOf(item.getNotesLiteratureId()));
                // Both ids are sent as strings, and userId is an empty string when the comment has
                // no user.
                intent.putExtra("userId", item.getUser() != null ? String.valueOf(item.getUser().getId()) : "");
                getContext().startActivity(intent);
            }
        });
    }
}
