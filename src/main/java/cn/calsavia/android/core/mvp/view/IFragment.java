/*
 * Adds view lookup by resource id to IActivity's setup hooks, for fragment screens.
 */
package cn.calsavia.android.core.mvp.view;

import android.view.View;

import androidx.annotation.IdRes;

public interface IFragment extends IActivity {

    <V extends View> V findViewById(@IdRes int id);
}
