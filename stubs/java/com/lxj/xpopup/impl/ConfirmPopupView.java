// Stand-in for the XPopup library (com.lxj.xpopup): only the members this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

/** Title, text and cancel/confirm buttons, built in code (callers pass 0 for the layout). */
public class ConfirmPopupView extends CenterPopupView {
    CharSequence title, content, hint;
    private CharSequence cancelText = "取消", confirmText = "确定";
    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;

    /**
     * bindLayoutId is ignored, while XPopup inflates that layout instead of its default confirm
     * layout when the id is not 0.
     */
    public ConfirmPopupView(@NonNull Context context, int bindLayoutId) {
        super(context);
    }

    public void setCancelText(CharSequence text) {
        cancelText = text;
    }

    public void setConfirmText(CharSequence text) {
        confirmText = text;
    }

    public void setTitleContent(CharSequence title, CharSequence content, CharSequence hint) {
        this.title = title;
        this.content = content;
        this.hint = hint;
    }

    public void setListener(OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(20), dp(20), dp(8));
        box.setMinimumWidth(dp(280));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        box.setBackground(bg);
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = text(title, 17);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(tvTitle);
        }
        if (!TextUtils.isEmpty(content)) box.addView(text(content, 15));
        addBody(box);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        TextView cancel = text(cancelText, 15);
        cancel.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancel();
            dismiss();
        });
        TextView confirm = text(confirmText, 15);
        confirm.setTextColor(0xFF1E88E5);
        confirm.setOnClickListener(v -> {
            // The popup always closes after confirm here, while XPopup closes it only when
            // auto-dismiss is on.
            onConfirmClick();
            dismiss();
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        box.addView(buttons);
        addView(box);
    }

    /** Room for more views between the text and the buttons. */
    void addBody(LinearLayout box) {
    }

    void onConfirmClick() {
        if (confirmListener != null) confirmListener.onConfirm();
    }

    TextView text(CharSequence s, int sp) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(0xFF222222);
        tv.setPadding(dp(8), dp(10), dp(8), dp(10));
        return tv;
    }

    int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
