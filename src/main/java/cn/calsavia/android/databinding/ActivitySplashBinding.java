/*
 * Typed access to the splash layout's views. Every inflate and bind overload ends in
 * ViewDataBinding with R.layout.activity_splash, and the binding that comes back is cast to this
 * type.
 */
package cn.calsavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;

/**
 * Views of activity_splash. The layout has no variables.
 */
public abstract class ActivitySplashBinding extends ViewDataBinding {
    @NonNull
    public final TextView splSlogan;

    /**
     * Protected, so instances come from the factories, and the subclass passes in the view it
     * found.
     */
    protected ActivitySplashBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView splSlogan) {
        super(_bindingComponent, _root, _localFieldCount);
        this.splSlogan = splSlogan;
    }

    /**
     * attachToRoot true adds the inflated view to root at once. False uses root only to resolve
     * the layout params.
     */
    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivitySplashBinding>inflateInternal(inflater, R.layout.activity_splash, root, attachToRoot, component);
    }

    /**
     * With no parent, the root element's layout_ attributes are not turned into layout params.
     */
    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<ActivitySplashBinding>inflateInternal(inflater, R.layout.activity_splash, null, false, component);
    }

    /**
     * The view must be the root of an inflated activity_splash, or binding fails.
     */
    @NonNull
    public static ActivitySplashBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivitySplashBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id decides which binding class is created, so the cast holds for this layout.
        return (ActivitySplashBinding)bind(component, view, R.layout.activity_splash);
    }
}
