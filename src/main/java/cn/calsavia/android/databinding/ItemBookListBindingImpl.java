/*
 * Binds the book list item layout to a BookshelfDisplayItem, writing only the item's title into
 * bookItemTitle. The other views are passed to the base class for callers to set up. setBean
 * records the item and raises a dirty bit, and executeBindings later reads and clears the bits and
 * sets the text. Each method that reads or writes the bits does so under the object lock.
 */
package cn.calsavia.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.R;

public class ItemBookListBindingImpl extends ItemBookListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 2 to 11 come from these view ids. Slots 0 and 1, which the constructor reads as
        // the root ConstraintLayout and bookItemTitle, are not listed here, but the 12-slot array
        // still holds them.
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

    public ItemBookListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemBookListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
        this.bookItemTitle.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets flag 0x2, so the first pass writes the title before any bean exists, leaving it
        // null.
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
        // Variable id 1 is cast and routed to setBean, and any other id is refused with false.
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
        this.mBean = Bean;
        synchronized(this) {
            // Bit 0x1 marks the bean as changed, and the OR keeps any bit already pending.
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of property id 1 before scheduling the rebind.
        notifyPropertyChanged(1);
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
            // Copying and zeroing under the lock means a setBean that arrives during this pass
            // raises the bit again, so the next pass picks it up.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        cn.calsavia.android.ui.home.model.BookshelfDisplayItem bean = mBean;
        java.lang.String beanTitle = null;

        // 0x3 covers both the bean bit and the invalidate bit. After setBean the flags are 0x1,
        // and 0x1 & 0x3 = 1, so the title is read. After invalidateAll they are 0x2, which is also
        // nonzero.
        if ((dirtyFlags & 0x3L) != 0) {

                // A null bean leaves beanTitle null, so the title text is set to null.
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
