/*
 * Shows a centred text-entry dialog used to create or name a disk item, with a title, an optional
 * subtitle, a character counter and an optional save-file checkbox. Setters can be called before
 * or after show(). Each stores its value in a field and, if onCreate has already found the views,
 * applies it at once; otherwise initData applies the stored values when the dialog is created. The
 * field's border follows focus, the counter follows every text change, and the keyboard Done
 * action acts like pressing the confirm button.
 */
package cn.calsavia.android.ui.disk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;

public class NewDiskDialog extends Dialog {
    private EditText etDiskname;
    private Button btNew;
    private Button btCancel;
    private String hintname;
    private String butname;
    private String titleText;
    private String subtitle;
    private String prefill;

    private TextView tvTitle;
    private TextView tvSub;
    private TextView tvCounter;
    /**
     * Only shown as the limit in the counter text; nothing in this class stops longer input.
     */
    private static final int MAX_LEN = 60;

    // 保存文件复选框；默认隐藏，由调用方按需打开
    private CheckBox ckSaveFile;
    /**
     * Remembered so initData can apply it when setSaveOptionVisible is called before the views
     * exist.
     */
    private boolean saveOptionVisible = false;

    public NewDiskDialog(Context context, String hintname, String butname) {
        super(context);
        this.hintname = hintname;
        this.butname = butname;
    }

    /** 设置主标题 */
    public void setTitleText(String title) { this.titleText = title; if (tvTitle != null && !TextUtils.isEmpty(title)) tvTitle.setText(title); }

    /** 设置副标题；非空时显示 */
    public void setSubtitle(String sub) { this.subtitle = sub; if (tvSub != null && !TextUtils.isEmpty(sub)) { tvSub.setText(sub); tvSub.setVisibility(View.VISIBLE); } }

    /** 预填 EditText，光标置于末尾 */
    public void setPrefill(String text) {
        this.prefill = text;
        if (etDiskname != null && !TextUtils.isEmpty(text)) {
            etDiskname.setText(text);
            etDiskname.setSelection(etDiskname.getText().length());
        }
    }

    /**
     * 显示或隐藏保存文件复选框；
     * 勾选状态通过 {@link #isSaveChecked()} 取回。
     */
    public void setSaveOptionVisible(boolean show) {
        this.saveOptionVisible = show;
        if (ckSaveFile != null) ckSaveFile.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** 用户是否勾选了保存文件复选框 */
    public boolean isSaveChecked() { return ckSaveFile != null && ckSaveFile.isChecked(); }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(R.drawable.ui_disk_dialog_bg);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = AdaptiveUtils.dialogWidthByRatio(getContext(), 0.86f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // 软键盘弹出时调整布局大小，初始不自动弹出软键盘
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailog_disk);
        initView();
        initData();
        initListener();
    }

    /**
     * An empty hint or button text keeps the layout's defaults.
     */
    private void initData() {
        if (!TextUtils.isEmpty(hintname)){
            etDiskname.setHint(hintname);
        }
        if (!TextUtils.isEmpty(butname)){
            btNew.setText(butname);
        }
        if (!TextUtils.isEmpty(titleText)) tvTitle.setText(titleText);
        if (!TextUtils.isEmpty(subtitle)) { tvSub.setText(subtitle); tvSub.setVisibility(View.VISIBLE); }
        if (!TextUtils.isEmpty(prefill)) {
            etDiskname.setText(prefill);
            etDiskname.setSelection(etDiskname.getText().length());
        }
        // 保存文件复选框：默认隐藏，由调用方在 show() 前 setSaveOptionVisible(true) 打开
        ckSaveFile.setVisibility(saveOptionVisible ? View.VISIBLE : View.GONE);
        // Sets the counter from any prefilled text; a prefill of 5 characters shows 5 / 60.
        updateCounter();
    }

    private void initListener() {
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        etDiskname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) { applyFieldFocus(hasFocus); }
        });
        etDiskname.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Counting in onTextChanged keeps the counter in step with each edit, including the
            // setText done by setPrefill.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateCounter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // 软键盘 Done 等同于点确认
        etDiskname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Triggers whatever click handling the confirm button has, the same as a tap,
                    // and returning true consumes the action; other editor actions fall through to
                    // the default handling.
                    btNew.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * When unfocused, the field goes back to the layout drawable with its tint cleared. When
     * focused, it gets a new rounded, card-coloured shape with a 1.5dp accent stroke, built fresh
     * on each focus gain so it picks up the current accent colour.
     */
    private void applyFieldFocus(boolean focused) {
        if (!focused) {
            etDiskname.setBackgroundResource(R.drawable.ui_disk_field);
            etDiskname.setBackgroundTintList(null);
        } else {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(13));
            d.setColor(ContextCompat.getColor(getContext(), R.color.ui_disk_card));
            d.setStroke(dp2(1.5f), AppThemeManager.getAccentColor());
            etDiskname.setBackground(d);
        }
    }

    private void updateCounter() {
        if (tvCounter == null) return;
        // Treats a null Editable as length 0.
        int len = etDiskname.getText() == null ? 0 : etDiskname.getText().length();
        tvCounter.setText(len + " / " + MAX_LEN);
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, 13dp is 35.75 + 0.5 = 36.25,
     * giving 36.
     */
    private int dp(float v) { return (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Same conversion but never below 1 pixel, so a thin stroke stays visible: at density 0.3,
     * 1.5dp gives 0.95, truncated to 0, then raised to 1.
     */
    private int dp2(float v) { return Math.max(1, (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f)); }

    private void initView() {
        etDiskname = findViewById(R.id.et_diskname);
        btNew = findViewById(R.id.bt_new);
        btCancel = findViewById(R.id.bt_dlg_cancel);
        tvTitle = findViewById(R.id.tv_dlg_title);
        tvSub = findViewById(R.id.tv_dlg_sub);
        tvCounter = findViewById(R.id.tv_dlg_counter);
        ckSaveFile = findViewById(R.id.ck_save_file);
        // The confirm button uses the shared primary shape tinted with the accent colour.
        btNew.setBackgroundResource(R.drawable.ui_disk_btn_primary);
        btNew.setBackgroundTintList(ColorStateList.valueOf(AppThemeManager.getAccentColor()));
    }
}
