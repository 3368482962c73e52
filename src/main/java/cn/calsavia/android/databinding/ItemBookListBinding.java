/*
 * Base binding for the book list item layout. It holds the item's views as final fields and the
 * bound BookshelfDisplayItem, and offers static factories that inflate or bind
 * R.layout.item_book_list. ItemBookListBindingImpl and ItemBookListBindingSw600dpImpl extend it
 * and implement setBean, so callers work with this type whichever variant was created. Every
 * inflate and bind overload ends in a ViewDataBinding call keyed by that layout id.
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

public abstract class ItemBookListBinding extends ViewDataBinding {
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
     * Last value passed to a subclass's setBean. getBean reads it back, and the subclass rebind
     * reads it to fill the title.
     */
    @Bindable
    protected BookshelfDisplayItem mBean;

    /**
     * Only stores the views. The subclass constructor casts them from the mapped view array and
     * then schedules the first bind.
     */
    protected ItemBookListBinding(Object _bindingComponent, View _root, int _localFieldCount,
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
        // Returns null until a subclass's setBean stores a value.
        return mBean;
    }

    @NonNull
    public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component. With attachToRoot false, root only supplies
        // layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemBookListBinding>inflateInternal(inflater, R.layout.item_book_list, root, attachToRoot, component);
    }

    @NonNull
    public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Passes no parent and no attach, so the root comes back detached and its layout_
        // attributes are not turned into layout params.
        return ViewDataBinding.<ItemBookListBinding>inflateInternal(inflater, R.layout.item_book_list, null, false, component);
    }

    @NonNull
    public static ItemBookListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemBookListBinding bind(@NonNull View view, @Nullable Object component) {
        // For a view already inflated from item_book_list. The cast assumes the binding found for
        // that layout is an ItemBookListBinding subclass.
        return (ItemBookListBinding)bind(component, view, R.layout.item_book_list);
    }
}
