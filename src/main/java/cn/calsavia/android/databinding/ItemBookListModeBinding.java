/*
 * Base binding for the list-mode book item layout. It declares the same views and bean as
 * ItemBookListBinding, but every factory is tied to R.layout.item_book_list_mode. The constructor
 * only stores the views it is given. Subclasses supply setBean and the rebind logic, while the
 * static inflate and bind overloads route through ViewDataBinding with that layout id.
 */
package cn.calsavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.home.model.BookshelfDisplayItem;
import cn.calsavia.android.widgets.ShelfCoverImageView;

public abstract class ItemBookListModeBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout bookCoverContainer;
    @NonNull
    public final ImageView bookItemDownloadHint;
    @NonNull
    public final ShelfCoverImageView bookItemImg;
    @NonNull
    public final TextView bookItemProgress;
    @NonNull
    public final TextView bookItemTitle;
    @NonNull
    public final ImageView ivAudioBadge;
    @NonNull
    public final ImageView ivSelect;
    @NonNull
    public final ImageView ivSyncCloud;
    @NonNull
    public final ImageView ivSyncLock;
    @NonNull
    public final ProgressBar shelfProgress;
    @NonNull
    public final ProgressBar syncProgress;
    /**
     * Last value passed to setBean, returned by getBean. It stays null until setBean is first
     * called.
     */
    @Bindable
    protected BookshelfDisplayItem mBean;

    /**
     * The view arguments arrive already located and cast by the subclass. The order here fixes
     * which array slot each field receives.
     */
    protected ItemBookListModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout bookCoverContainer, ImageView bookItemDownloadHint,
        ShelfCoverImageView bookItemImg, TextView bookItemProgress, TextView bookItemTitle,
        ImageView ivAudioBadge, ImageView ivSelect, ImageView ivSyncCloud, ImageView ivSyncLock,
        ProgressBar shelfProgress, ProgressBar syncProgress) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookCoverContainer = bookCoverContainer;
        this.bookItemDownloadHint = bookItemDownloadHint;
        this.bookItemImg = bookItemImg;
        this.bookItemProgress = bookItemProgress;
        this.bookItemTitle = bookItemTitle;
        this.ivAudioBadge = ivAudioBadge;
        this.ivSelect = ivSelect;
        this.ivSyncCloud = ivSyncCloud;
        this.ivSyncLock = ivSyncLock;
        this.shelfProgress = shelfProgress;
        this.syncProgress = syncProgress;
    }

    public abstract void setBean(@Nullable BookshelfDisplayItem Bean);

    @Nullable
    public BookshelfDisplayItem getBean() {
        return mBean;
    }

    @NonNull
    public static ItemBookListModeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the deprecated overload with the app-wide default binding component. When
        // attachToRoot is false, root only supplies layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListModeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates item_book_list_mode and returns its binding. The result is
        // assumed to be an ItemBookListModeBinding subclass.
        return ViewDataBinding.<ItemBookListModeBinding>inflateInternal(inflater, R.layout.item_book_list_mode, root, attachToRoot, component);
    }

    @NonNull
    public static ItemBookListModeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListModeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Passes no parent and no attach, so the returned root is detached and its layout_
        // attributes are not applied as layout params.
        return ViewDataBinding.<ItemBookListModeBinding>inflateInternal(inflater, R.layout.item_book_list_mode, null, false, component);
    }

    @NonNull
    public static ItemBookListModeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListModeBinding bind(@NonNull View view, @Nullable Object component) {
        // For a view already inflated from item_book_list_mode. The cast expects the binding
        // registered for that layout to extend this class.
        return (ItemBookListModeBinding)bind(component, view, R.layout.item_book_list_mode);
    }
}
