/*
 * Binds the wide-screen variant of the book list item layout to a BookshelfDisplayItem. Only the
 * title text is written from the item, and the other views are exposed through ItemBookListBinding
 * for callers. A bean change raises a dirty bit under the object lock and schedules a rebind.
 * executeBindings then snapshots and clears the bits and copies the bean's title into
 * bookItemTitle.
 */
package cn.calsavia.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;

public class ItemBookListBindingSw600dpImpl extends ItemBookListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The id-to-slot table matches ItemBookListBindingImpl's exactly, so the same base-class
        // fields receive the same views in either variant. Slot 0 (the root) and slot 1 (the
        // title) are absent here but are still read from the 12-slot array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.book_cover_container, 2);
        sViewsWithIds.put(R.id.book_item_img, 3);
        sViewsWithIds.put(R.id.book_item_download_hint, 4);
        sViewsWithIds.put(R.id.iv_sync_lock, 5);
        sViewsWithIds.put(R.id.iv_sync_cloud, 6);
        sViewsWithIds.put(R.id.sync_progress, 7);
        sViewsWithIds.put(R.id.iv_audio_badge, 8);
        sViewsWithIds.put(R.id.iv_select, 9);
        sViewsWithIds.put(R.id.book_item_progress, 10);
        sViewsWithIds.put(R.id.shelf_progress, 11);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ItemBookListBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemBookListBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (cn.calsavia.android.widgets.ShelfCoverImageView) bindings[3]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ProgressBar) bindings[11]
            , (android.widget.ProgressBar) bindings[7]
            );
        // Clears the layout tags on the title and root, then links root to this binding with
        // setRootTag.
        this.bookItemTitle.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The field starts with all bits set. This call narrows it to 0x2 and requests the first
        // pass, which writes a null title because no bean is set yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // Only variable id 1 is accepted, and the value is cast to BookshelfDisplayItem, so
        // another type throws ClassCastException.
        if (1 == variableId) {
            setBean((cn.calsavia.android.ui.home.model.BookshelfDisplayItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setBean(@Nullable cn.calsavia.android.ui.home.model.BookshelfDisplayItem Bean) {
        // The field is assigned before the lock is taken, and only the flag update is
        // synchronized.
        this.mBean = Bean;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // Calls the superclass requestRebind directly rather than any override.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing in one locked step keeps a concurrent setBean from being lost:
            // its bit lands in the fresh field and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        cn.calsavia.android.ui.home.model.BookshelfDisplayItem bean = mBean;
        java.lang.String beanTitle = null;

        // For example, flags 0x1 (bean changed) or 0x2 (full invalidate) each give a nonzero
        // result against 0x3, so the title is recomputed. Flags of 0 skip both blocks.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null bean the title stays null, so the text is cleared.
                if (bean != null) {
                    // read bean.title
                    beanTitle = bean.getTitle();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.bookItemTitle, beanTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bean
        flag 1 (0x2L): null
    flag mapping end*/
}
