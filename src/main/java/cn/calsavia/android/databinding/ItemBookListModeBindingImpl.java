/*
 * Binds one bookshelf list row. It finds the row's views once, keeps the current
 * BookshelfDisplayItem and copies its title into the title TextView. Setters set bits in
 * mDirtyFlags and ask for a rebind. executeBindings later takes and clears those bits under the
 * object's lock, and it updates the view only when a relevant bit is set.
 */
package cn.calsavia.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemBookListModeBindingImpl extends ItemBookListModeBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings fills. Slots 0 and 1 are not
        // listed here; the constructor reads them as the root layout and the title view.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(cn.calsavia.android.R.id.book_cover_container, 2);
        sViewsWithIds.put(cn.calsavia.android.R.id.book_item_img, 3);
        sViewsWithIds.put(cn.calsavia.android.R.id.iv_select, 4);
        sViewsWithIds.put(cn.calsavia.android.R.id.iv_sync_lock, 5);
        sViewsWithIds.put(cn.calsavia.android.R.id.iv_sync_cloud, 6);
        sViewsWithIds.put(cn.calsavia.android.R.id.sync_progress, 7);
        sViewsWithIds.put(cn.calsavia.android.R.id.iv_audio_badge, 8);
        sViewsWithIds.put(cn.calsavia.android.R.id.book_item_download_hint, 9);
        sViewsWithIds.put(cn.calsavia.android.R.id.book_item_progress, 10);
        sViewsWithIds.put(cn.calsavia.android.R.id.shelf_progress, 11);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ItemBookListModeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the size of the bindings array: slot 0 is the root, slot 1 the title, and slots 2
        // to 11 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemBookListModeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the slot given in sViewsWithIds. For example, book_item_img was put
        // at 3, so bindings[3] is cast to ShelfCoverImageView.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.ImageView) bindings[9]
            , (cn.calsavia.android.widgets.ShelfCoverImageView) bindings[3]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ProgressBar) bindings[11]
            , (android.widget.ProgressBar) bindings[7]
            );
        // The title and root views have their tags cleared once they are held in fields.
        this.bookItemTitle.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Every binding starts stale, so the first executeBindings sets the title even if setBean
        // is never called; bean is then null and the title gets null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, because bit 0x2 alone is enough: executeBindings
                // tests the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the all-ones starting value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the only one this binding accepts. Any other id changes nothing and
        // returns false, so the caller can tell it was not applied.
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
            // OR keeps an earlier 0x2 from invalidateAll if no rebind has run yet.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field change notices never trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and reset in one locked step. A setBean from another thread after this
        // point sets a fresh bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        cn.calsavia.android.ui.home.model.BookshelfDisplayItem bean = mBean;
        java.lang.String beanTitle = null;

        // 0x3 covers both the bean bit and the invalidate-all bit. After setBean the flags are
        // 0x1; 0x1 & 0x3 is 1, so the title is read again.
        if ((dirtyFlags & 0x3L) != 0) {

                if (bean != null) {
                    // read bean.title
                    beanTitle = bean.getTitle();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // When bean is null this still runs, passing a null title rather than skipping the
            // call.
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
