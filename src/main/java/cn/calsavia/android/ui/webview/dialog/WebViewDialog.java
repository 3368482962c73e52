/*
 * A bottom-sheet menu for the web page screen with two actions, Reload and Copy. Each action calls
 * the listener and then closes the sheet. The listener must be set before either row is tapped.
 * Views and handlers are built once in onCreate, and window placement and styling are reapplied in
 * every onStart.
 */
package cn.calsavia.android.ui.webview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.SubTheme;

public class WebViewDialog extends Dialog {

    private Context context;
    private LinearLayout ll_reload;
    private LinearLayout ll_copy;
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemReloadClick();
        void onItemCopyClick();
    }


    public WebViewDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window dialogWindow = this.getWindow();
        // Anchors the sheet to the bottom edge, with a 42% dim behind it and the sheet's enter and
        // exit animation style.
        dialogWindow.setGravity(Gravity.BOTTOM);
        // The background comes from a drawable resource instead of being transparent.
        dialogWindow.setBackgroundDrawableResource(R.drawable.ui_sub_sheet_top);
        dialogWindow.setDimAmount(0.42f);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setWindowAnimations(R.style.DiskSheetAnimation);
        DisplayMetrics d = new DisplayMetrics();
        this.getWindow().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(d); // 获取屏幕尺寸
        android.view.WindowManager.LayoutParams p =
                dialogWindow.getAttributes();
        // Full width and content height. setAttributes writes the changed attributes object back
        // so they take effect.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        AdaptiveUtils.applyBottomSheetWindow(context, dialogWindow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        // Views are looked up before initListener attaches handlers to them.
        initView();
        initData();
        initListener();
        SubTheme.apply(findViewById(android.R.id.content), context);
    }

    private void initListener() {
        ll_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it acts while the dialog is still showing.
                onItemClickListener.onItemReloadClick();
                dismiss();
            }
        });
        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemCopyClick();
                dismiss();
            }
        });
    }

    private void initView() {
        ll_reload = (LinearLayout) findViewById(R.id.ll_reload);
        ll_copy = (LinearLayout) findViewById(R.id.ll_copy);
    }

    private void initData() {
    }
}
