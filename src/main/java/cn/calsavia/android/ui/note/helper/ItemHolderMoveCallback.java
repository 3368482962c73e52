package cn.calsavia.android.ui.note.helper;

/**
 * 对应的ViewHolder状态变更回调
 */
public interface ItemHolderMoveCallback {

    /**
     * 当前ViewHolder的状态切换到可拖拽状态，可在这里执行ViewHolder的视图变化代码
     */
    public void onItemHolderMoveStart();

    /**
     * 当前ViewHolder的状态切换到停止拖拽状态，可在这里执行ViewHolder的视图变化代码
     */
    public void onItemHolderMoveEnd();

}
