/*
 * Holds one final reference for each of the 25 views of fragment_home, so the home fragment
 * reaches its controls without findViewById. Each static inflate or bind overload goes through
 * ViewDataBinding with R.layout.fragment_home and casts the result to this type.
 */
package cn.calsavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

/**
 * Views of fragment_home, in the order FragmentHomeBindingImpl passes them. The layout has no variables.
 */
public abstract class FragmentHomeBinding extends ViewDataBinding {
    @NonNull
    public final ImageButton addBook;
    @NonNull
    public final TextView bookshelfEmpty;
    /**
     * Typed as the XRecyclerView library class rather than a plain RecyclerView, so the layout
     * must declare that same class or the cast fails.
     */
    @NonNull
    public final XRecyclerView bookshelfRv;
    @NonNull
    public final TextView btnShelfImport;
    @NonNull
    public final TextView btnShelfOnline;
    @NonNull
    public final TextView filterAll;
    @NonNull
    public final TextView filterAudio;
    @NonNull
    public final TextView filterLocal;
    @NonNull
    public final TextView filterOnline;
    @NonNull
    public final LinearLayout homeRoot;
    @NonNull
    public final ImageView ivStyleSwitch;
    /**
     * This is the androidx.appcompat SearchView, not android.widget.SearchView, so the layout
     * element must use the appcompat class.
     */
    @NonNull
    public final SearchView searchView;
    @NonNull
    public final LinearLayout selectionBar;
    @NonNull
    public final TextView selectionCancel;
    @NonNull
    public final TextView selectionCount;
    @NonNull
    public final TextView selectionDelete;
    @NonNull
    public final TextView selectionSync;
    @NonNull
    public final TextView selectionUpload;
    @NonNull
    public final LinearLayout shelfEmptyActions;
    @NonNull
    public final LinearLayout shelfEmptyBox;
    @NonNull
    public final TextView shelfEmptyTitle;
    @NonNull
    public final LinearLayout shelfFilterBar;
    /**
     * Typed only as View, so callers must cast it to use any container or subclass methods. The
     * same holds for titleAccentBar.
     */
    @NonNull
    public final View stylePanel;
    @NonNull
    public final View titleAccentBar;
    @NonNull
    public final TextView tvShelfCount;

    /**
     * Parameters follow the fields in alphabetical order. Many share a type, such as the
     * TextViews, so two swapped arguments would compile and silently put the wrong view in a
     * field.
     */
    protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageButton addBook, TextView bookshelfEmpty, XRecyclerView bookshelfRv, TextView btnShelfImport, TextView btnShelfOnline, TextView filterAll, TextView filterAudio, TextView filterLocal, TextView filterOnline, LinearLayout homeRoot, ImageView ivStyleSwitch, SearchView searchView, LinearLayout selectionBar, TextView selectionCancel, TextView selectionCount, TextView selectionDelete, TextView selectionSync, TextView selectionUpload, LinearLayout shelfEmptyActions, LinearLayout shelfEmptyBox, TextView shelfEmptyTitle, LinearLayout shelfFilterBar, View stylePanel, View titleAccentBar, TextView tvShelfCount) {
        // The local field count comes from the subclass, which keeps the number of observed values
        // it tracks.
        super(_bindingComponent, _root, _localFieldCount);
        this.addBook = addBook;
        this.bookshelfEmpty = bookshelfEmpty;
        this.bookshelfRv = bookshelfRv;
        this.btnShelfImport = btnShelfImport;
        this.btnShelfOnline = btnShelfOnline;
        this.filterAll = filterAll;
        this.filterAudio = filterAudio;
        this.filterLocal = filterLocal;
        this.filterOnline = filterOnline;
        this.homeRoot = homeRoot;
        this.ivStyleSwitch = ivStyleSwitch;
        this.searchView = searchView;
        this.selectionBar = selectionBar;
        this.selectionCancel = selectionCancel;
        this.selectionCount = selectionCount;
        this.selectionDelete = selectionDelete;
        this.selectionSync = selectionSync;
        this.selectionUpload = selectionUpload;
        this.shelfEmptyActions = shelfEmptyActions;
        this.shelfEmptyBox = shelfEmptyBox;
        this.shelfEmptyTitle = shelfEmptyTitle;
        this.shelfFilterBar = shelfFilterBar;
        this.stylePanel = stylePanel;
        this.titleAccentBar = titleAccentBar;
        this.tvShelfCount = tvShelfCount;
    }

    /**
     * Uses the default binding component. attachToRoot true adds the view to root at once, while
     * false uses root only for layout params.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, root, attachToRoot, component);
    }

    /**
     * With no parent, the root element's layout_ attributes are dropped.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, null, false, component);
    }

    /**
     * The view must be the root of an inflated fragment_home, or binding fails.
     */
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id picks the binding class, so the cast holds for this layout.
        return (FragmentHomeBinding)bind(component, view, R.layout.fragment_home);
    }
}
