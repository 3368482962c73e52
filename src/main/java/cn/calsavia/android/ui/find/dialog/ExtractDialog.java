/*
 * Dialog that collects a share code and hands it to a listener. onCreate inflates the layout and
 * wires the back icon and the open button. onStart centres the window, sets its background, and
 * sizes it to 90% of the width through AdaptiveUtils, with the height wrapping its content.
 */
package cn.calsavia.android.ui.find.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;

public class ExtractDialog  extends Dialog {

    private ImageView ivBack;
    private Context context;
    private Button btOpen;
    private EditText et;

    private OnItemClickListener onItemClickListener;
    /**
     * The listener may stay unset; the open button then only validates the input and dismisses.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.onItemClickListener=mOnItemClickListener;
    }

    public ExtractDialog(Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Window attributes are set here, after onCreate has set the content view, and they are
        // reapplied each time the dialog starts.
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_edit);
        DisplayMetrics d = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕尺寸
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = AdaptiveUtils.dialogWidthByRatio(getContext(), 0.9f); // 宽度
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(p);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_extract);
        // initView must run first because initData and initListener attach click handlers to the
        // views it looks up.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    private void initData() {
        btOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed input shorter than four characters shows a toast and keeps the dialog
                // open. Input of four or more characters goes to the listener, and the dialog
                // closes after the callback returns.
                String code=et.getText().toString().trim();
                if (code.length()<4){
                    Toast.makeText(context,"请输入4位取件码",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (onItemClickListener!=null)onItemClickListener.onItemClick(code);
                dismiss();
            }
        });
    }
    private void initView() {
        ivBack=findViewById(R.id.iv_back);
        btOpen=findViewById(R.id.bt_open);
        et=findViewById(R.id.et);
    }

    public interface OnItemClickListener{
        void onItemClick(String code);
    }
}
