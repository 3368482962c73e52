/*
 * Declares what a list item holder supplies: its view, setup, per-position binding and click
 * handling.
 */
package cn.calsavia.android.holder;

import android.view.View;
import android.view.ViewGroup;

    public interface IViewHolder<T> {
        View createItemView(ViewGroup parent);

        void initView();

        void onBind(T t, int position);

        void onClick();
    }
