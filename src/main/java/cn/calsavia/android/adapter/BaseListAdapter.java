/*
 * RecyclerView adapter that keeps its own copy of the items and lets a subclass build each row
 * through an IViewHolder chosen by view type. A row's IViewHolder builds its view and sets up its
 * children once at creation, then receives the item and position on every bind. Click handlers are
 * set again on each bind and read the holder's adapter position at click time, so a row that has
 * moved reports its current place and a row being removed ignores the click.
 */
package cn.calsavia.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cn.calsavia.android.holder.IViewHolder;

/**
 * RecyclerView adapter over a list whose rows are built by an {@link IViewHolder}; reports item
 * clicks and long clicks with the row's position.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.Holder<T>> {

    /**
     * refreshItems copies into this list, so later changes to the caller's list are not seen until
     * the next refresh.
     */
    private final List<T> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    protected abstract IViewHolder<T> createViewHolder(int viewType);

    @NonNull
    @Override
    public Holder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        IViewHolder<T> viewHolder = createViewHolder(viewType);
        View itemView = viewHolder.createItemView(parent);
        // initView runs after createItemView, since it needs the view that call built.
        viewHolder.initView();
        return new Holder<>(itemView, viewHolder);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder<T> holder, int position) {
        holder.viewHolder.onBind(items.get(position), position);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // The row's own onClick runs before the adapter-level listener.
            holder.viewHolder.onClick();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, pos);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Without a listener the long click returns false and is left unconsumed.
            return pos != RecyclerView.NO_POSITION && onItemLongClickListener != null
                    && onItemLongClickListener.onItemLongClick(v, pos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void refreshItems(List<T> list) {
        items.clear();
        // A null list empties the adapter.
        if (list != null) {
            items.addAll(list);
        }
        // Every visible row is rebound, which also sets its click handlers again.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int pos);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View itemView, int pos);
    }

    /**
     * Pairs RecyclerView's holder with the IViewHolder that builds and binds that row.
     */
    public static class Holder<T> extends RecyclerView.ViewHolder {
        final IViewHolder<T> viewHolder;

        Holder(View itemView, IViewHolder<T> viewHolder) {
            super(itemView);
            this.viewHolder = viewHolder;
        }
    }
}
