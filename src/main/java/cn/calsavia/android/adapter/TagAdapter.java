/*
 * Shows a list of tag strings, one text row each, and reports the tapped tag's string to an
 * optional listener.
 */
package cn.calsavia.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    /**
     * Used directly, so the list given must be non-null; changes to it show only after a notify
     * call on this adapter.
     */
    private List<String> tagList;
    private OnItemClickListener onItemClickListener;

    public TagAdapter(List<String> tagList) {
        this.tagList = tagList;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        String tag = tagList.get(position);
        holder.tagText.setText(tag);

        // The lambda captures this row's tag string, so a tap reports the value bound then; the
        // listener field is read on each tap, so one set later is still used.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(tag);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String tag);
    }

    /**
     * Finds the text view once per holder so each bind only sets the text.
     */
    static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagText = (TextView) itemView.findViewById(R.id.tag_text);
        }
    }
}
