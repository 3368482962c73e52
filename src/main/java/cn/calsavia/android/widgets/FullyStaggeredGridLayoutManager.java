/*
 * Measures a staggered grid inside wrap-content or unbounded parents by measuring its children
 * itself. When both measure specs are EXACTLY, it defers to the superclass. Otherwise onMeasure
 * measures each position through measureChild, or reuses fixed sizes after setChildSize, and
 * stores one height per item. It then replays shortest-column placement to find the tallest
 * column, adds padding and caps the result to the spec limits. measureChild marks each child's
 * decoration insets dirty by reflection; the flag and field involved are static, so one failed
 * access turns this off for every instance.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.reflect.Field;

public class FullyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * Index of the width entry in childDimensions and in the array measureChild fills;
     * CHILD_HEIGHT below is the height entry.
     */
    private static final int CHILD_WIDTH = 0;
    private static final int CHILD_HEIGHT = 1;
    /**
     * Cross-axis-free size (height when vertical, width when horizontal) that initChildDimensions
     * seeds before any child is measured.
     */
    private static final int DEFAULT_CHILD_SIZE = 100;
    /**
     * Static, so a single failed reflective lookup or write disables insets marking across all
     * instances.
     */
    private static boolean canMakeInsetsDirty = true;

    private static Field insetsDirtyField;
    /**
     * Column count for the height pass in onMeasure; assigned only in the constructors.
     */
    private int spanCount = 0;
    /**
     * Last measured or seeded child size, shared across positions, so a position that is not
     * measured keeps the previous item's values.
     */
    private final int[] childDimensions = new int[2];
    private int childSize = DEFAULT_CHILD_SIZE;
    /**
     * When true, onMeasure measures no child and reuses whatever childDimensions already holds.
     */
    private boolean hasChildSize;
    private final Rect tmpRect = new Rect();
    /**
     * One height per adapter position, reallocated on each onMeasure that does not return early;
     * entries past an early break stay 0.
     */
    private int[] childColumnDimensions;

    public FullyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
        this.spanCount = spanCount;
    }

    public FullyStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.spanCount = getSpanCount();
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = MeasureSpec.getMode(widthSpec);
        final int heightMode = MeasureSpec.getMode(heightSpec);
        final int widthSize = MeasureSpec.getSize(widthSpec);
        final int heightSize = MeasureSpec.getSize(heightSpec);

        final boolean hasWidthSizeConstraints = widthMode != MeasureSpec.UNSPECIFIED;
        final boolean hasHeightSizeConstraints = heightMode != MeasureSpec.UNSPECIFIED;

        // Despite the names, these are true only for EXACTLY specs, where the final size is
        // already fixed.
        final boolean exceededWidthBound = hasWidthSizeConstraints && widthMode == MeasureSpec.EXACTLY;
        final boolean exceededHeightBound = hasHeightSizeConstraints && heightMode == MeasureSpec.EXACTLY;
        final int unexpectedEmptyBoundsSpec = makeUnspecifiedSpec();

        if (exceededWidthBound && exceededHeightBound) {

            // can finalize both dimensions, job done
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = (getOrientation() == RecyclerView.VERTICAL);
        // Seeds the cached sizes with the available cross size and childSize only when both
        // entries are still zero.
        initChildDimensions(widthSize, heightSize, vertical);

        // Clears scrapped views before children are fetched one by one from the recycler for
        // measuring.
        recycler.clear();
        final int stateItemCount = state.getItemCount();
        final int adapterItemCount = getItemCount();

        childColumnDimensions = new int[adapterItemCount];
        int width = 0;
        int height = 0;

        // positions beyond the state's item count are not measured
        for (int i = 0; i < adapterItemCount; i++) {
            if (vertical) {
                if (false == hasChildSize) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, widthSize, unexpectedEmptyBoundsSpec, childDimensions);
                    } else {
                        logMeasureWarning(i);
                    }
                }
                // A position that was skipped or failed to measure records the previous item's
                // height, because childDimensions is shared.
                childColumnDimensions[i] = childDimensions[CHILD_HEIGHT];
                if (i == 0) {
                    // The grid width comes from the first item, which measureChild sized against
                    // the full available width.
                    width = childDimensions[CHILD_WIDTH];
                }
                if (hasHeightSizeConstraints && height >= heightSize) {
                    break;
                }
            } else {
                if (false == hasChildSize) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, unexpectedEmptyBoundsSpec, heightSize, childDimensions);
                    } else {
                        logMeasureWarning(i);
                    }
                }
                // Horizontal grids add item widths up, take their height from the first item and
                // stop once the width limit is reached.
                width += childDimensions[CHILD_WIDTH];
                if (i == 0) {
                    height = childDimensions[CHILD_HEIGHT];
                }
                if (hasWidthSizeConstraints && width >= widthSize) {
                    break;
                }
            }
        }
        int maxHeight = 0;
        int[] sumHeight = new int[spanCount];
        // 根据不同列分别计算高度
        for (int i = 0; i < adapterItemCount; i++) {
            // The first spanCount items fill columns in order, and each later item goes to the
            // shortest column, the first one on ties; with 2 columns and heights 100, 50, 30, 70
            // the columns go 100/50, then 100/80, then 100/150.
            int columnIndex = (i % spanCount);
            if (i < spanCount) {
                sumHeight[columnIndex] += childColumnDimensions[i];
            } else {
                if (columnIndex < spanCount) {
                    int minHeight = sumHeight[0];
                    int minIndex = 0;
                    for (int j = 0; j < spanCount; j++) {
                        if (minHeight > sumHeight[j]) {
                            minIndex = j;
                            minHeight = sumHeight[j];
                        }
                    }
                    sumHeight[minIndex] += childColumnDimensions[i];
                }
            }
        }
        // sort column heights in descending order so the tallest comes first
        for (int i = 0; i < spanCount; i++) {
            for (int j = 0; j < spanCount - i - 1; j++) {
                if (sumHeight[j] < sumHeight[j + 1]) {
                    int temp = sumHeight[j];
                    sumHeight[j] = sumHeight[j + 1];
                    sumHeight[j + 1] = temp;
                }
            }
        }
        maxHeight = sumHeight[0];


        // exact dimensions are taken as given; otherwise the measured size is capped to the limits
        if (exceededWidthBound) {
            // Example: an AT_MOST width of 500 with a measured 480 plus padding of 16 and 16 gives
            // 512, which is capped to 500.
            width = widthSize;
        } else {
            width += (getPaddingLeft() + getPaddingRight());
            if (hasWidthSizeConstraints) {
                width = Math.min(width, widthSize);
            }
        }
        if (exceededHeightBound) {
            height = heightSize;
        } else {
            // maxHeight applies only to vertical grids; horizontal grids use the first item's
            // height, and padding is added before the cap.
            height = (vertical ? maxHeight : height) + (getPaddingTop() + getPaddingBottom());
            if (hasHeightSizeConstraints) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);
    }

    private void initChildDimensions(int width, int height, boolean vertical) {
        // Once a child has been measured, its sizes persist across measure passes until
        // setOrientation zeroes them.
        if (childDimensions[CHILD_WIDTH] != 0 || childDimensions[CHILD_HEIGHT] != 0) {
            return;
        }
        if (vertical) {
            childDimensions[CHILD_WIDTH] = width;
            childDimensions[CHILD_HEIGHT] = childSize;
        } else {
            childDimensions[CHILD_WIDTH] = childSize;
            childDimensions[CHILD_HEIGHT] = height;
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // childDimensions can be null here if setOrientation runs from the superclass constructor,
        // before this class's field initializers.
        if (childDimensions != null) {
            // A new orientation swaps which axis holds the seeded size, so both entries are zeroed
            // and initChildDimensions re-seeds them on the next measure.
            if (getOrientation() != orientation) {
                childDimensions[CHILD_WIDTH] = 0;
                childDimensions[CHILD_HEIGHT] = 0;
            }
        }
        super.setOrientation(orientation);
    }

    public void clearChildSize() {
        // setChildSize sets hasChildSize to true, so the flag must be cleared afterwards to switch
        // per-child measuring back on.
        setChildSize(DEFAULT_CHILD_SIZE);
        hasChildSize = false;
    }

    public void setChildSize(int childSize) {
        // This turns child measuring off; a new layout is requested only when the size changes,
        // and childSize takes effect only when childDimensions is re-seeded.
        hasChildSize = true;
        if (this.childSize != childSize) {
            this.childSize = childSize;
            requestLayout();
        }
    }

    /**
     * Replicates measureChildWithMargins for one position and writes its decorated size plus
     * margins into dimensions; if the recycler has no view for the position, dimensions keep their
     * earlier values.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSize, int heightSize, int[] dimensions) {
        final View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        final int widthMargin = p.leftMargin + p.rightMargin;
        final int heightMargin = p.topMargin + p.bottomMargin;

        // force the decoration insets to be recalculated for this child
        makeInsetsDirty(p);
        calculateItemDecorationsForChild(child, tmpRect);

        // decoration *must* be measured before calling these four methods
        final int widthDecoration = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int heightDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // normally these things are done inside measureChildWithMargins, which we're replicating here
        int widthSpec = getChildMeasureSpec(widthSize, widthPadding + widthMargin + widthDecoration, p.width, canScrollHorizontally());
        int heightSpec = getChildMeasureSpec(heightSize, heightPadding + heightMargin + heightDecoration, p.height, canScrollVertically());
        child.measure(widthSpec, heightSpec);

        // finally we have a size for the child
        dimensions[CHILD_WIDTH] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        dimensions[CHILD_HEIGHT] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;

        // The insets are marked dirty again so the later real layout recomputes decorations rather
        // than reusing the measuring pass's values.
        makeInsetsDirty(p);
        // Returns the measured view to the recycler so the real layout can reuse it.
        recycler.recycleView(child);
    }

    private void logMeasureWarning(int child) {
        // intentionally empty: positions beyond the state's item count are skipped
    }

    @SuppressWarnings ("ConstantConditions")
    private static void makeInsetsDirty(RecyclerView.LayoutParams p) {
        if (false == canMakeInsetsDirty) {
            return;
        }
        try {
            // The field is looked up once and cached statically; a failed lookup or write calls
            // onMakeInsertDirtyFailed, which disables all later attempts.
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(p, true);
        } catch (NoSuchFieldException e) {
            onMakeInsertDirtyFailed();
        } catch (IllegalAccessException e) {
            onMakeInsertDirtyFailed();
        }
    }

    private static void onMakeInsertDirtyFailed() {
        canMakeInsetsDirty = false;
    }

    /**
     * A spec with no size limit, passed to measureChild for the axis along which children may
     * grow.
     */
    public static int makeUnspecifiedSpec() {
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

}
