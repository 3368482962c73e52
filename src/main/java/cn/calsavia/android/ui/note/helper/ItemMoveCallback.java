/*
 * Implemented by an adapter to swap its data when an item moves from one position to another.
 */
package cn.calsavia.android.ui.note.helper;

/**
 * 对应的Adapter实现接口，实现交换数据位置功能
 */
public interface ItemMoveCallback {

    public void onItemMove(int fromPosition, int toPosition);

}
