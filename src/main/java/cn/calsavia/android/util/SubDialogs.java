/*
 * Builds themed confirmation dialogs from inflated layouts and sizes their windows as centered
 * cards of a computed width. confirm and confirmDanger both delegate to show; the only difference
 * is whether the OK button gets the danger background and text colors. confirmDangerInput inflates
 * its own layout and keeps OK disabled until the typed text matches a required string. Each
 * builder calls show() on the dialog, then sizes its window with cardWindow, wires the buttons,
 * applies SubTheme to the content view and returns the dialog that is already showing.
 */
package cn.calsavia.android.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;

/**
 * 设置子页弹窗工具。
 * <p>
 * 统一的确认弹窗(大圆角卡片 + 全局主题)。
 */
public final class SubDialogs {

    /** 定宽上限(dp):手机上近乎铺满(只留窄边距);大屏居中成小卡。 */
    private static final int CARD_MAX_WIDTH_DP = 360;

    private SubDialogs() {
    }

    /** 将弹窗设为缩边居中的定宽卡片。 */
    public static void cardWindow(Dialog dialog) {
        cardWindow(dialog, CARD_MAX_WIDTH_DP);
    }

    /** 同 {@link #cardWindow(Dialog)},允许调用方指定该弹窗的设计宽。 */
    public static void cardWindow(Dialog dialog, int maxWidthDp) {
        // A null dialog, or one without a window, is left untouched with no error.
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        // 卡片圆角由弹窗内容布局自身承担;窗口底透明,否则默认窗口底会露出四角。
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The height stays WRAP_CONTENT, so only the width is fixed and the card grows with its
        // content.
        window.setLayout(cardWidth(dialog.getContext(), maxWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /** 按默认设计宽与屏宽算出的定宽卡片宽(px)。 */
    public static int cardWidth(Context context) {
        return cardWidth(context, CARD_MAX_WIDTH_DP);
    }

    /**
     * 按屏宽与设计宽算出卡片宽(px):
     * <ul>
     *   <li>上限 = min(屏宽-24dp×2, maxDp) → 小屏近乎铺满、大屏居中成卡;</li>
     *   <li>下限 240dp。</li>
     * </ul>
     * maxDp 由调用方按该弹窗自身设计给出。
     */
    public static int cardWidth(Context context, int maxDp) {
        // Takes the smaller of screen width minus 24dp on each side and the design width, but
        // never goes below 240dp. At density 2.75, 1080px wide and maxDp 360: margins 132, cap
        // 990, min(948, 990) = 948, then max(948, 660) = 948. At density 1 and 240px wide:
        // min(192, 360) = 192, and the 240px floor wins even though it fills the whole screen.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int margins = Math.round(24f * dm.density) * 2;
        int cap = Math.round(maxDp * dm.density);
        return Math.max(Math.min(dm.widthPixels - margins, cap), Math.round(240f * dm.density));
    }

    /** 一般内容型二次确认。 */
    public static AlertDialog confirm(Context context, String title, String msg,
                                      String okText, String cancelText, Runnable onOk) {
        return show(context, title, msg, okText, cancelText, onOk, false);
    }

    /** 破坏性操作二次确认:确认按钮以红色强调。 */
    public static AlertDialog confirmDanger(Context context, String title, String msg,
                                            String okText, String cancelText, Runnable onOk) {
        return show(context, title, msg, okText, cancelText, onOk, true);
    }

    /**
     * 破坏性操作输入确认:只有输入框内容(去首尾空白后)等于 requiredText 时确认按钮才可点。
     */
    public static AlertDialog confirmDangerInput(Context context, String title, String msg,
                                                 final String requiredText, String typedHint,
                                                 String okText, String cancelText,
                                                 final Runnable onOk) {
        // Unlike show, this needs a separate layout because it adds an input field and a prompt
        // line.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_sub_confirm_input, null);

        TextView tvTitle = v.findViewById(R.id.tv_dialog_title);
        TextView tvMsg = v.findViewById(R.id.tv_dialog_msg);
        TextView tvTyped = v.findViewById(R.id.tv_dialog_typed);
        final EditText etInput = v.findViewById(R.id.et_confirm_input);
        AppCompatButton btnCancel = v.findViewById(R.id.btn_cancel);
        final AppCompatButton btnOk = v.findViewById(R.id.btn_ok);

        tvTitle.setText(title);
        tvMsg.setText(msg);
        // When no hint is given, the prompt is built from requiredText, and the same text also
        // serves as the field's placeholder.
        tvTyped.setText(TextUtils.isEmpty(typedHint) ? "请输入：" + requiredText : typedHint);
        etInput.setHint(requiredText);

        btnOk.setBackgroundResource(R.drawable.ui_sub_btn_danger);
        btnOk.setTextColor(ContextCompat.getColorStateList(context, R.color.ui_sub_btn_text));
        btnOk.setText(okText);
        // OK starts disabled and is re-enabled only by the text watcher, which fires only after
        // the user edits the field.
        btnOk.setEnabled(false);

        if (TextUtils.isEmpty(cancelText)) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(cancelText);
        }

        // setCancelable(true) lets back or an outside tap close the dialog without running onOk,
        // just like the cancel button.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(v)
                .setCancelable(true)
                .create();
        dialog.show();
        cardWindow(dialog);

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The match is exact and case-sensitive after trimming, so " DELETE " enables OK
                // for "DELETE" but "delete" does not.
                boolean match = s != null && requiredText.contentEquals(s.toString().trim());
                btnOk.setEnabled(match);
            }
        });

        btnCancel.setOnClickListener(vv -> dialog.dismiss());
        btnOk.setOnClickListener(vv -> {
            // Re-checks the typed text at click time instead of trusting the enabled state alone.
            // The dialog is dismissed before onOk runs.
            if (requiredText.contentEquals(etInput.getText().toString().trim())) {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });

        SubTheme.apply(v);
        return dialog;
    }

    /**
     * Shared body of confirm and confirmDanger. danger only switches the OK button's background
     * and text color, and the title, message and button texts are set as given.
     */
    private static AlertDialog show(Context context, String title, String msg,
                                    String okText, String cancelText,
                                    Runnable onOk, boolean danger) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_sub_confirm, null);

        TextView tvTitle = v.findViewById(R.id.tv_dialog_title);
        TextView tvMsg = v.findViewById(R.id.tv_dialog_msg);
        AppCompatButton btnCancel = v.findViewById(R.id.btn_cancel);
        AppCompatButton btnOk = v.findViewById(R.id.btn_ok);

        tvTitle.setText(title);
        tvMsg.setText(msg);
        // When danger is false, the OK button keeps the look defined in the layout.
        if (danger) {
            btnOk.setBackgroundResource(R.drawable.ui_sub_btn_danger);
            btnOk.setTextColor(ContextCompat.getColorStateList(context, R.color.ui_sub_btn_text));
        }
        btnOk.setText(okText);
        // A null or empty cancelText removes the cancel button from the layout (GONE), leaving
        // only OK.
        if (TextUtils.isEmpty(cancelText)) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(cancelText);
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(v)
                .setCancelable(true)
                .create();
        dialog.show();
        // 定宽居中:不做则弹窗贴满屏左右
        cardWindow(dialog);

        btnCancel.setOnClickListener(vv -> dialog.dismiss());
        btnOk.setOnClickListener(vv -> {
            // Dismisses first, then runs the optional callback, so onOk runs after the dialog has
            // started closing.
            dialog.dismiss();
            if (onOk != null) {
                onOk.run();
            }
        });
        // 应用全局主题配色
        SubTheme.apply(v);
        return dialog;
    }
}
