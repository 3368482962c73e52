/*
 * Configures ItemTouchHelper for drag-only reordering. ItemTouchHelper asks getMovementFlags for
 * each holder and calls onMove while a drag passes over targets; onMove hands the from/to
 * positions to the adapter's onItemMove. onSelectedChanged and clearView tell holders that
 * implement ItemHolderMoveCallback when their drag starts and ends.
 */
package cn.calsavia.android.ui.note.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag in any direction for a list whose adapter implements {@link ItemMoveCallback};
 * the last item (the add tile) stays in place. No swipe.
 */
public class TestItemTouchHelperCallback extends ItemTouchHelper.Callback {

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Returns no flags when the adapter cannot take moves or the holder is the last row. With
        // 4 items, position 3 cannot be picked up.
        if (!(adapter instanceof ItemMoveCallback)
                || viewHolder.getAdapterPosition() == adapter.getItemCount() - 1) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Refuses a drop onto the last position, so no item can take the add tile's place.
        if (!(adapter instanceof ItemMoveCallback)
                || target.getAdapterPosition() == adapter.getItemCount() - 1) {
            return false;
        }
        ((ItemMoveCallback) adapter).onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied.
        return true;
    }

    /**
     * Never called, because getMovementFlags gives swipe flags of 0.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Fires only when a drag begins, not for other state changes such as idle.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ItemHolderMoveCallback) {
            ((ItemHolderMoveCallback) viewHolder).onItemHolderMoveStart();
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // clearView runs once the interaction is over, so this is where the holder hears its drag
        // has ended.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemHolderMoveCallback) {
            ((ItemHolderMoveCallback) viewHolder).onItemHolderMoveEnd();
        }
    }
}
