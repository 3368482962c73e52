/*
 * A bottom-sheet action menu for one saved website: it shows the site's name and URL, and the
 * Open, Edit and Delete rows each pass the same bean to the listener. Every row closes the sheet
 * after its callback, whether or not a listener is set. Window styling is applied in onStart,
 * while the views and handlers are set up once in onCreate.
 */
package cn.calsavia.android.ui.webview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.SubTheme;

public class WebItemDialog extends Dialog {
    private final Context context;
    /**
     * May be null. initData then leaves the title and URL rows unset, and the callbacks receive
     * null.
     */
    private final WebBean webBean;
    private TextView tvTitle;
    private TextView tvUrl;
    private LinearLayout llOpen;
    private LinearLayout llEdit;
    private LinearLayout llDelete;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onOpenClick(WebBean webBean);
        void onEditClick(WebBean webBean);
        void onDeleteClick(WebBean webBean);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public WebItemDialog(Context context, WebBean webBean) {
        super(context);
        this.context = context;
        this.webBean = webBean;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // getWindow can return null, in which case no styling is applied.
        if (window == null) return;
        // A transparent window background leaves only the sheet layout's own background visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // Dims the content behind to 42%. The flag on the next line turns dimming on.
        window.setDimAmount(0.42f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.DiskSheetAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width and content height. The attributes object is written back with setAttributes
        // so the change is applied.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        AdaptiveUtils.applyBottomSheetWindow(context, window);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_web_item_sheet);
        initView();
        initData();
        initListener();
        SubTheme.apply(findViewById(android.R.id.content), context);
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_sheet_title);
        tvUrl = findViewById(R.id.tv_sheet_url);
        llOpen = findViewById(R.id.ll_open);
        llEdit = findViewById(R.id.ll_edit);
        llDelete = findViewById(R.id.ll_delete);
    }

    private void initData() {
        if (webBean == null) return;
        String name = webBean.getName();
        // Null name and URL become empty strings, so no stale text is left in the sheet.
        tvTitle.setText(name == null ? "" : name);
        String url = webBean.getUrl();
        tvUrl.setText(url == null ? "" : url);
    }

    private void initListener() {
        llOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onOpenClick(webBean);
                }
                // Dismissing after the callback lets the listener still act while the sheet is
                // open, and the sheet closes even with no listener set.
                dismiss();
            }
        });

        llEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onEditClick(webBean);
                }
                dismiss();
            }
        });

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onDeleteClick(webBean);
                }
                dismiss();
            }
        });
    }
}
