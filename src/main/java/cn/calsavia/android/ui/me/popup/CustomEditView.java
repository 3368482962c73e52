/*
 * Shows a centered XPopup dialog with a text field prefilled with the given string. Confirm passes
 * the trimmed text to an optional listener and closes the dialog; cancel just closes it. The
 * constructor stores the text and setListener attaches the callback. onCreate wires the views from
 * the layout.
 */
package cn.calsavia.android.ui.me.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.calsavia.android.R;

import com.blankj.utilcode.util.ToastUtils;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * 带输入框的居中弹窗
 */
public class CustomEditView extends CenterPopupView {
    /**
     * Used as the field's initial text, not as a placeholder hint.
     */
    private String mHint;
    private OnEditListener listener;

    public CustomEditView(Context context, String hint) {
        super(context);
        this.mHint = hint;
    }

    /**
     * Returns this so the listener can be chained onto construction before the popup is shown.
     */
    public CustomEditView setListener(OnEditListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initView();
    }

    private void initView() {
        EditText editText = findViewById(R.id.editText);
        editText.setText(mHint);
        // Moves the cursor to the end of the prefilled text. The guard skips this for null or
        // empty text, where length() would fail or there is nothing to pass.
        if (!TextUtils.isEmpty(mHint))
            editText.setSelection(mHint.length());
        Button btn = findViewById(R.id.btn_Sure);
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String trim = editText.getText().toString().trim();
                // Whitespace-only input trims to empty, so a toast is shown and the dialog stays
                // open.
                if (TextUtils.isEmpty(trim)) {
                    ToastUtils.showShort("请输入");
                    return;
                }
                // The listener is optional; without one the dialog still closes and the input is
                // discarded.
                if (listener != null)
                    listener.onEdit(trim);
                dismiss();
            }
        });
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must contain editText, btn_Sure and btn_cancel, which initView looks up by
        // id.
        return R.layout.custom_edit_view;
    }

    public interface OnEditListener {
        void onEdit(String content);
    }
}
