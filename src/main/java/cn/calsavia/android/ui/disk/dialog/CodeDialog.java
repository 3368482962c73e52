/*
 * Shows a share code in a centred dialog, optionally with how long it stays valid, and lets the
 * user copy it. Values given to the constructor and setExpireSeconds are held in fields and
 * written to the views once onCreate has looked them up. setExpireSeconds may also be called
 * afterwards, and then it updates the text directly. Copying stores the code under the current
 * user id in SPUtils, puts it on the system clipboard, shows a toast and closes the dialog.
 */
package cn.calsavia.android.ui.disk.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;

public class CodeDialog extends Dialog {
    private String code;
    private String fileName;
    private TextView tvCode;
    private Button btCopy;
    private ImageView ivBack;
    private TextView tvExpire;
    private Context context;
    /**
     * Lifetime of the code in seconds; zero or less means no expiry text is written.
     */
    private int expireSeconds = 0;

    public CodeDialog(Context context, String code, String fileName) {
        super(context);
        this.context = context;
        this.code = code;
        this.fileName = fileName;
    }

    /** 设置过期时长，控件已显示时同步刷新 */
    public void setExpireSeconds(int seconds) {
        this.expireSeconds = seconds;
        // Refreshes the text whenever the view exists, including while the dialog is hidden.
        // Otherwise the stored value waits for initData.
        if (tvExpire != null) tvExpire.setText(formatExpire(seconds));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // 居中显示
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.drawable.ui_disk_dialog_bg);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Taps outside the window do not close it.
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is taken as a 0.86 ratio through AdaptiveUtils, and height follows the content.
        layoutParams.width = AdaptiveUtils.dialogWidthByRatio(getContext(), 0.86f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_code);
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
        // 顶部右上角 × 同义关闭
        View btClose = findViewById(R.id.bt_code_close);
        // The close button may be absent from the layout, so it is only wired when findViewById
        // finds it.
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dismiss(); }
            });
        }
        btCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userid = SPUtils.getInstance().getString("userid");
                // With a user id saved, the code is kept in SPUtils with that id as the key, so
                // each user keeps their own last copied code; without one, only the clipboard copy
                // happens.
                if (!TextUtils.isEmpty(userid)){
                    SPUtils.getInstance().putString(userid,code);
                }
                copyToClipboard(context, code);
                dismiss();
            }
        });
    }

    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);

        // Toast提示
        Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
    }

    private void initData() {
        if (!TextUtils.isEmpty(code)){
            tvCode.setText(code+"");
        }
        // Non-positive values leave tvExpire with whatever text the layout gives it.
        if (expireSeconds > 0) tvExpire.setText(formatExpire(expireSeconds));
    }

    /**
     * Picks the largest whole unit. Days are checked before hours, so 86400 gives 1天 even though
     * it also divides by 3600; 7200 gives 2小时, and 90, which fits neither, gives 90秒.
     */
    private String formatExpire(int seconds) {
        if (seconds <= 0) return "";
        try {
            if (seconds % 86400 == 0) return (seconds / 86400) + "天";
            if (seconds % 3600 == 0) return (seconds / 3600) + "小时";
            return seconds + "秒";
        } catch (Exception e) {
            return "";
        }
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvCode = findViewById(R.id.tv_code);
        tvExpire = findViewById(R.id.tv_expire);
        btCopy = findViewById(R.id.bt_copy);
        // The copy button takes the shared primary button shape, tinted with the app's current
        // accent colour.
        btCopy.setBackgroundResource(R.drawable.ui_disk_btn_primary);
        btCopy.setBackgroundTintList(ColorStateList.valueOf(AppThemeManager.getAccentColor()));
    }
}
