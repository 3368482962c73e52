/*
 * Shows a bottom sheet of batch actions for some number of selected disk items and reports which
 * action row was tapped as one of the ACTION_ constants. The caller sets an OnActionClickListener
 * before showing it. Each action row calls the listener and then dismisses the sheet, while the
 * cancel row only dismisses.
 */
package cn.calsavia.android.ui.disk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;

/**
 * 网盘页批量操作面板（书架/移动/重命名/复制/删除/分享）。
 */
public class MultiActionDialog extends Dialog {
    /**
     * Codes handed to OnActionClickListener.onAction, one per action row bound in onCreate.
     */
    public static final int ACTION_BOOK = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_RENAME = 3;
    public static final int ACTION_COPY = 4;
    public static final int ACTION_DELETE = 5;
    public static final int ACTION_SHARE = 6;

    public interface OnActionClickListener {
        void onAction(int action);
    }

    private final Context context;
    private final int selectedCount;
    /**
     * May stay null; action taps then only close the sheet.
     */
    private OnActionClickListener onActionClickListener;

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.onActionClickListener = listener;
    }

    public MultiActionDialog(Context context, int selectedCount) {
        super(context);
        this.context = context;
        this.selectedCount = selectedCount;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Anchored at the bottom, full width and as tall as its content, with the decor padding
        // removed so the background reaches the screen edges; AdaptiveUtils.applyBottomSheetWindow
        // is applied last.
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
        window.getDecorView().setPadding(0, 0, 0, 0);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        AdaptiveUtils.applyBottomSheetWindow(getContext(), window);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_multi_action);
        TextView title = (TextView) findViewById(R.id.tv_multi_title);
        // The count is fixed at construction; for 3 items the title reads 已选 3 项.
        title.setText("已选 " + selectedCount + " 项");

        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bindAction(R.id.ll_book, ACTION_BOOK);
        bindAction(R.id.ll_move, ACTION_MOVE);
        bindAction(R.id.ll_rename, ACTION_RENAME);
        bindAction(R.id.ll_copy, ACTION_COPY);
        bindAction(R.id.ll_delete, ACTION_DELETE);
        bindAction(R.id.ll_share, ACTION_SHARE);
    }

    /**
     * Each row captures its own action code in its click handler. The listener is called first and
     * the sheet is dismissed afterwards, whether or not a listener is set.
     */
    private void bindAction(int viewId, final int action) {
        LinearLayout item = (LinearLayout) findViewById(viewId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionClickListener != null) {
                    onActionClickListener.onAction(action);
                }
                dismiss();
            }
        });
    }
}
