/*
 * Shows bookshelf items in either the default item layout or a list-mode layout, picked by one
 * flag that switches every row at once. Each bind sets the bean on the generic binding, applies
 * the theme to the row's view tree, then passes the row to an optional listener. The diff rules
 * match BookShelfAdapter's, so refreshDataDiff behaves the same in both modes.
 */
package cn.calsavia.android.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DiffUtil;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.util.ThemeUi;

public class BookShelfFlexibleAdapter extends RecyclerAdapter<BookshelfDisplayItem, ViewDataBinding> {

    private final BindingItemListen<BookshelfDisplayItem, ViewDataBinding> itemListen;
    /**
     * False by default, so rows start with the item_book_list layout.
     */
    private boolean listMode;

    public BookShelfFlexibleAdapter(Context context, BindingItemListen<BookshelfDisplayItem, ViewDataBinding> itemListen) {
        super(context);
        this.itemListen = itemListen;
    }

    public void setListMode(boolean listMode) {
        // Only a real change triggers a full rebind, which is needed because every row's view
        // type, and so its layout, changes.
        if (this.listMode != listMode) {
            this.listMode = listMode;
            notifyDataSetChanged();
        }
    }

    public boolean isListMode() {
        return listMode;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, 1 in list mode and 0 otherwise, which getLayoutResId maps
        // to a layout.
        return listMode ? 1 : 0;
    }

    @Override
    protected void onBindItem(ViewDataBinding binding, BookshelfDisplayItem bean, int position) {
        // Uses the untyped setVariable because the two layouts generate different binding classes;
        // the bean goes under variable id 1 in whichever layout was inflated.
        binding.setVariable(1, bean);
        binding.executePendingBindings();
        // Runs after the pending bindings are applied, so the tree it walks already holds this
        // bean's values.
        ThemeUi.applyToTree(binding.getRoot());
        // Here the listener is optional, unlike in BookShelfAdapter.
        if (itemListen != null) {
            itemListen.onItemClick(binding, bean, position);
        }
    }

    @Override
    protected DiffUtil.ItemCallback<BookshelfDisplayItem> getDiffCallback() {
        return new DiffUtil.ItemCallback<BookshelfDisplayItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull BookshelfDisplayItem oldItem, @NonNull BookshelfDisplayItem newItem) {
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                // A positive local key equal on both sides is enough; zero or negative keys fall
                // through to comparing resource key, remote key and local path.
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
                // Any change in title, cover path, progress, update time or local flag makes the
                // row bind again.
                return TextUtils.equals(oldItem.getTitle(), newItem.getTitle())
                        && TextUtils.equals(oldItem.getCoverPath(), newItem.getCoverPath())
                        && oldItem.getProgress() == newItem.getProgress()
                        && oldItem.getUpdateTime() == newItem.getUpdateTime()
                        && oldItem.isLocal() == newItem.isLocal();
            }
        };
    }

    @Override
    protected int getLayoutResId(int viewType) {
        // View type 1 means list mode; any other type uses the default layout.
        if (viewType == 1) {
            return R.layout.item_book_list_mode;
        }
        return R.layout.item_book_list;
    }
}
