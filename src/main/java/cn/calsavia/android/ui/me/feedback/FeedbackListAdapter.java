package cn.calsavia.android.ui.me.feedback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FeedbackListBean;

import java.util.List;

/**
 * 反馈列表适配器
 */
public class FeedbackListAdapter extends RecyclerView.Adapter<FeedbackListAdapter.VH> {

    /**
     * The caller's list is stored as given, not copied, so later changes to it appear only after
     * the caller notifies this adapter.
     */
    private final List<FeedbackListBean.FeedbackItemBean> list;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public FeedbackListAdapter(List<FeedbackListBean.FeedbackItemBean> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback_list, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        FeedbackListBean.FeedbackItemBean item = list.get(position);

        // 反馈类型
        String typeText;
        int typeColor;
        // Types 1 and 2 are the only named kinds. Every other value, including 0 and negatives, is
        // shown as "其他".
        if (item.type == 1) {
            typeText = "Bug反馈";
            typeColor = 0xFFFF6B6B;
        } else if (item.type == 2) {
            typeText = "产品建议";
            typeColor = 0xFF4ECDC4;
        } else {
            typeText = "其他";
            typeColor = 0xFF95A5A6;
        }
        holder.tvType.setText(typeText);
        // The colour tints the background drawable of tv_type, not its text, so the layout must
        // give that view a background.
        holder.tvType.getBackground().setTint(typeColor);

        // 状态
        String statusText;
        int statusColor;
        // Status 0 is pending and 1 is replied. Any other value is shown as closed.
        if (item.status == 0) {
            statusText = "待处理";
            statusColor = 0xFFFF9800;
        } else if (item.status == 1) {
            statusText = "已回复";
            statusColor = 0xFF4CAF50;
        } else {
            statusText = "已关闭";
            statusColor = 0xFF9E9E9E;
        }
        holder.tvStatus.setText(statusText);
        holder.tvStatus.setTextColor(statusColor);

        // 内容
        holder.tvContent.setText(item.content);

        // 时间
        holder.tvTime.setText(item.create_time);

        // 消息数量
        holder.tvMsgCount.setText("共" + item.message_count + "条消息");

        // 未读标识
        holder.tvUnread.setVisibility(item.has_unread ? View.VISIBLE : View.GONE);

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // With no listener set, a tap on the row does nothing.
            if (listener != null) {
                listener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvStatus;
        TextView tvContent;
        TextView tvTime;
        TextView tvMsgCount;
        /**
         * Only the visibility of this view is changed, so it is kept as a plain View.
         */
        View tvUnread;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMsgCount = itemView.findViewById(R.id.tv_msg_count);
            tvUnread = itemView.findViewById(R.id.tv_unread);
        }
    }
}
