/*
 * Binds the home fragment layout, which has no data variables. Its views are located once into a
 * 25-slot array and passed to FragmentHomeBinding, which keeps them as fields. Slot 0 holds the
 * root LinearLayout, and slots 1 to 24 come from the id table below. The dirty-flag methods follow
 * the ViewDataBinding rebind cycle, but executeBindings has no expressions to apply, so a rebind
 * only clears the flags.
 */
package cn.calsavia.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;

public class FragmentHomeBindingImpl extends FragmentHomeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array, and mapBindings fills a slot when
        // it meets a view with that id. The numbers must match the indexes the private constructor
        // casts: R.id.bookshelf_rv goes to slot 12, which is cast to XRecyclerView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.style_panel, 1);
        sViewsWithIds.put(R.id.search_view, 2);
        sViewsWithIds.put(R.id.addBook, 3);
        sViewsWithIds.put(R.id.title_accent_bar, 4);
        sViewsWithIds.put(R.id.tv_shelf_count, 5);
        sViewsWithIds.put(R.id.iv_style_switch, 6);
        sViewsWithIds.put(R.id.shelf_filter_bar, 7);
        sViewsWithIds.put(R.id.filter_all, 8);
        sViewsWithIds.put(R.id.filter_local, 9);
        sViewsWithIds.put(R.id.filter_online, 10);
        sViewsWithIds.put(R.id.filter_audio, 11);
        sViewsWithIds.put(R.id.bookshelf_rv, 12);
        sViewsWithIds.put(R.id.shelf_empty_box, 13);
        sViewsWithIds.put(R.id.shelf_empty_title, 14);
        sViewsWithIds.put(R.id.bookshelf_empty, 15);
        sViewsWithIds.put(R.id.shelf_empty_actions, 16);
        sViewsWithIds.put(R.id.btn_shelf_import, 17);
        sViewsWithIds.put(R.id.btn_shelf_online, 18);
        sViewsWithIds.put(R.id.selection_bar, 19);
        sViewsWithIds.put(R.id.selection_count, 20);
        sViewsWithIds.put(R.id.selection_sync, 21);
        sViewsWithIds.put(R.id.selection_upload, 22);
        sViewsWithIds.put(R.id.selection_delete, 23);
        sViewsWithIds.put(R.id.selection_cancel, 24);
    }

    public FragmentHomeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 25 is the slot count: the root plus the 24 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }
    private FragmentHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts each slot to the view type of the matching FragmentHomeBinding constructor
        // parameter, so a view in the layout with a different type throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.TextView) bindings[15]
            , (com.jcodecraeer.xrecyclerview.XRecyclerView) bindings[12]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ImageView) bindings[6]
            , (androidx.appcompat.widget.SearchView) bindings[2]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[7]
            , (android.view.View) bindings[1]
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the tag the layout placed on the root, which mapping has already used. setRootTag
        // then links root to this binding so later lookups on the view find it.
        this.homeRoot.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x1 and schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Keeps nothing and reports true for any variable id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With no expressions to evaluate, a pass only clears the flags, after which
            // hasPendingBindings returns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
