/*
 * Binds bookshelf display items into data-bound book rows and supplies the diff rules that
 * RecyclerAdapter.refreshDataDiff uses for shelf updates. On each bind the item is pushed into the
 * binding. The item and its binding then go to the caller's listener, which can wire up clicks or
 * extra view state.
 */
package cn.calsavia.android.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;

public class BookShelfAdapter extends RecyclerAdapter<BookshelfDisplayItem, ItemBookListBinding> {

    private final BindingItemListen<BookshelfDisplayItem, ItemBookListBinding> itemListen;
    private Context context;

    public BookShelfAdapter(Context context, BindingItemListen<BookshelfDisplayItem, ItemBookListBinding> itemListen) {
        super(context);
        this.itemListen = itemListen;
        this.context = context;
    }

    @Override
    protected DiffUtil.ItemCallback<BookshelfDisplayItem> getDiffCallback() {
        return new DiffUtil.ItemCallback<BookshelfDisplayItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull BookshelfDisplayItem oldItem, @NonNull BookshelfDisplayItem newItem) {
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                // A positive local key equal on both sides decides at once; otherwise the items
                // match only when resource key, remote book key and local path all match, with
                // TextUtils.equals treating two nulls as equal.
                if (oldItem.getLocalKey() > 0 && oldItem.getLocalKey() == newItem.getLocalKey()) {
                    return true;
                }
                return TextUtils.equals(oldItem.getResKey(), newItem.getResKey())
                        && TextUtils.equals(oldItem.getRemoteBookKey(), newItem.getRemoteBookKey())
                        && TextUtils.equals(oldItem.getLocalPath(), newItem.getLocalPath());
            }

            @Override
            public boolean areContentsTheSame(@NonNull BookshelfDisplayItem oldItem, @NonNull BookshelfDisplayItem newItem) {
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                // Contents count as equal only when title, cover path, progress, update time and
                // the local flag all match; any difference makes DiffUtil report a change so the
                // row is bound again.
                return TextUtils.equals(oldItem.getTitle(), newItem.getTitle())
                        && TextUtils.equals(oldItem.getCoverPath(), newItem.getCoverPath())
                        && oldItem.getProgress() == newItem.getProgress()
                        && oldItem.getUpdateTime() == newItem.getUpdateTime()
                        && oldItem.isLocal() == newItem.isLocal();
            }
        };
    }

    @Override
    protected void onBindItem(ItemBookListBinding binding, BookshelfDisplayItem bean, int position) {
        binding.setBean(bean);
        // Applies the bean now instead of on the next frame, so the listener sees views already
        // filled and a recycled row does not show the old item's data.
        binding.executePendingBindings();
        // The listener runs on every bind, not on a tap, and is called without a null check, so
        // the constructor must receive a non-null one.
        itemListen.onItemClick(binding,bean, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected int getLayoutResId(int viewType) {
        return R.layout.item_book_list;
    }
}
