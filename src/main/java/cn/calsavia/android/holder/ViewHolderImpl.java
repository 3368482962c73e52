/*
 * Item holder base: createItemView inflates the subclass's layout into the parent without
 * attaching it and keeps that view, and findById searches only inside it.
 */
package cn.calsavia.android.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Item holder that inflates getItemLayoutId() and finds its views in that item.
 */
public abstract class ViewHolderImpl<T> implements IViewHolder<T> {

    /**
     * Set by createItemView, so calling findById before that throws a NullPointerException.
     */
    private View itemView;

    protected abstract int getItemLayoutId();

    @Override
    public View createItemView(ViewGroup parent) {
        // false leaves adding the view to the list. With true, inflate would return the parent
        // instead of the item.
        itemView = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
        return itemView;
    }

    protected <V extends View> V findById(int id) {
        return itemView.findViewById(id);
    }

    /**
     * Does nothing by default, and subclasses override it for click handling.
     */
    @Override
    public void onClick() {
    }
}
