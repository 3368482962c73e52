/*
 * Callback that receives a row's binding, its bean and its adapter position.
 */
package cn.calsavia.android.adapter;

import androidx.databinding.ViewDataBinding;

@FunctionalInterface
public interface BindingItemListen<T, B extends ViewDataBinding> {
    void onItemClick(B binding, T bean, int position);
}
