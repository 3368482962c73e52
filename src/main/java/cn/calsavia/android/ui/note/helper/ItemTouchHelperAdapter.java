package cn.calsavia.android.ui.note.helper;

/**
 * 列表拖拽回调处理接口
 */
public interface ItemTouchHelperAdapter {

	/**
	 *
	 * @param fromPosition 移动前的位置
	 * @param toPosition 移动后的位置
	 */
	void onItemMove(int fromPosition, int toPosition);

}
