/*
 * A vertical staggered grid whose vertical scrolling can be switched off through scrollEnabled.
 * The constructor registers a scroll listener on the given RecyclerView that clears span
 * assignments after every scroll. onLayoutChildren looks up RecyclerView's non-public
 * markItemDecorInsetsDirty method through reflection and caches it in a public field. Before
 * passes that run simple animations, and in requestSimpleAnimationsInNextLayout, that method is
 * invoked on the RecyclerView. Index errors during layout and any exception during scrolling are
 * swallowed, and a failed scroll reports zero distance.
 */
package cn.calsavia.android.widgets;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExploreStaggeredGridLayoutManager extends StaggeredGridLayoutManager
{
    /**
     * Read by canScrollVertically; false blocks vertical scrolling even when the grid has content
     * to scroll.
     */
    public boolean scrollEnabled;
    public final RecyclerView recyclerView;
    /**
     * Assigned on each layout pass while markInsetsDirtyFailed is false, and null before the first
     * pass, so requestSimpleAnimationsInNextLayout invokes nothing until a layout has run.
     */
    public Method markItemDecorInsetsDirtyMethod;
    /**
     * Set once the reflective lookup throws NoSuchMethodException, which stops every later lookup.
     */
    public boolean markInsetsDirtyFailed;

    public ExploreStaggeredGridLayoutManager(int spanCount, RecyclerView recyclerView)
    {
        super(spanCount, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView = recyclerView;
        scrollEnabled = true;
        init();
    }

    private void init()
    {
        // The listener checks the RecyclerView's current layout manager at each scroll instead of
        // referring to this instance, so it acts on whichever StaggeredGridLayoutManager is
        // attached at the time.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)
                {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // Clears the stored span-to-item mapping after every scroll, so the next layout
                // assigns spans afresh instead of keeping earlier placements.
                layoutManager.invalidateSpanAssignments();
                }
            }
        });
    }

    @Override
    public final boolean supportsPredictiveItemAnimations()
    {
        // With predictive animations off, this manager only sees simple item animations, the case
        // onLayoutChildren checks with willRunSimpleAnimations.
        return false;
    }

    @Override
    public final boolean canScrollVertically()
    {
        // Both conditions must hold, so setting scrollEnabled to true never makes a grid
        // scrollable that the superclass would not scroll.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if (!markInsetsDirtyFailed)
        {
            try
            {
                // getDeclaredMethod either returns the method or throws, so the null check below
                // is only a guard; the lookup is repeated on every pass until it fails once.
                markItemDecorInsetsDirtyMethod = RecyclerView.class.getDeclaredMethod("markItemDecorInsetsDirty");
                if (markItemDecorInsetsDirtyMethod != null)
                    markItemDecorInsetsDirtyMethod.setAccessible(true);
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
                markInsetsDirtyFailed = true;
            }
        }

        // Decoration insets are marked dirty only when this pass animates, so item offsets are
        // recomputed before the animated layout.
        if (state.willRunSimpleAnimations())
        {
            try
            {
                if (markItemDecorInsetsDirtyMethod != null)
                    markItemDecorInsetsDirtyMethod.invoke(recyclerView);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        // Any IndexOutOfBoundsException from the superclass layout is dropped, so that pass ends
        // without its layout result instead of crashing.
        try
        {
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException e)
        {
        }
    }

    @Override
    public final void requestSimpleAnimationsInNextLayout()
    {
        // The superclass request comes first; the cached method is then invoked only if a layout
        // pass has already looked it up.
        super.requestSimpleAnimationsInNextLayout();
        try
        {
            if (markItemDecorInsetsDirtyMethod != null)
                markItemDecorInsetsDirtyMethod.invoke(recyclerView);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        try
        {
            // Any exception raised while scrolling becomes a scroll of 0 pixels, which tells
            // RecyclerView that nothing moved.
            return super.scrollVerticallyBy(dy, recycler, state);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

}
