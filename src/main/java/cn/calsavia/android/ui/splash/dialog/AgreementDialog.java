/*
 * Shows a consent dialog whose body text holds two tappable bracketed titles, each opening a
 * policy page in WebViewActivity. onCreate inflates the layout, then finds the views, styles the
 * text and attaches the button listeners, in that order, because the later steps use the views
 * found first. Tapping agree or disagree tells the optional listener which button was chosen and
 * then dismisses the dialog. What each choice means is left to whoever registered the listener.
 */
package cn.calsavia.android.ui.splash.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.AdaptiveUtils;

public class AgreementDialog extends Dialog {

    private TextView disagree, agree, tvAgreement;

    private OnItemClickListener onItemClickListener;

    private final Context context;

    /**
     * initData finds the two titles in this text by exact substring match, so the text here and
     * the literal titles in initData must stay identical.
     */
    private String agreement = "我们非常重视你的隐私和个人信息保护，为向你提供更好的服务和更优的客户体验，在您使用爱书猫App之前，请您务必认真阅读《爱书猫服务条款》《爱书猫隐私协议》全部条款，您同意并接受前述协议后可开始使用我们的服务。";

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The back key and outside taps are both disabled, so neither one closes the dialog; the two
     * buttons call dismiss themselves.
     */
    public AgreementDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each show. The later background resource replaces the transparent drawable set
        // first. The width comes from AdaptiveUtils with a 0.75 ratio, and the height follows the
        // content.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getWindow().setBackgroundDrawableResource(R.drawable.shape_message_dialog_corner);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = AdaptiveUtils.dialogWidthByRatio(getContext(), 0.75f);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        initView();
        initData();
        initListener();
    }

    /**
     * Each title that indexOf finds gets a colour span and a click span over the same half-open
     * range. A title that is not found returns -1 and stays plain. For example, a 9-character
     * title starting at index 40 is spanned over [40, 49).
     */
    private void initData() {
        SpannableString spannableString = new SpannableString(agreement);
        int startIndex = agreement.indexOf("《爱书猫服务条款》");
        int endIndex = -1;
        if (startIndex>=0) {
            endIndex = startIndex+"《爱书猫服务条款》".length();
        }

        int startIndex2 = agreement.indexOf("《爱书猫隐私协议》");
        int endIndex2 = -1;
        if (startIndex2>=0) {
            endIndex2 = startIndex2+"《爱书猫隐私协议》".length();
        }

        if (startIndex>=0&&endIndex>=0) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0099cc")),startIndex, endIndex
                    , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (startIndex2>=0&&endIndex2>=0) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0099cc")),startIndex2, endIndex2
                    , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Opens WebViewActivity from the dialog's context, passing the service-terms address and
        // page title as the "weburl" and "title" extras.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("weburl", "https://server.policy-host.example/api/policy?type=service");
                intent.putExtra("title", "服务条款");
                getContext().startActivity(intent);
            }

            // Keeps the span's link colouring but removes the default underline.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Same as the first span, but for the privacy policy address and title.
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("weburl", "https://server.policy-host.example/api/policy?type=privacy");
                intent.putExtra("title", "隐私协议");
                getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        if (startIndex>=0&&endIndex>=0)
        spannableString.setSpan(clickableSpan, startIndex, endIndex
                , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        if (startIndex2>=0&&endIndex2>=0)
        spannableString.setSpan(clickableSpan2, startIndex2, endIndex2
                , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the spans are drawn but
        // never receive clicks. The fully transparent highlight colour hides the tap highlight.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(spannableString);
        tvAgreement.setHighlightColor(Color.parseColor("#00000000"));
    }

    /**
     * Each button calls the listener first, if one is set, and then dismisses, so the callback
     * runs while the dialog is still showing.
     */
    private void initListener() {
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onAgree();
                }
                dismiss();
            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onDisAgree();
                }
                dismiss();
            }
        });
    }

    private void initView() {
        disagree = findViewById(R.id.disagree);
        agree = findViewById(R.id.agree);
        tvAgreement = findViewById(R.id.tv_agreement);
    }

    /**
     * Set through setOnItemClickListener. If no listener is set, both buttons only dismiss the
     * dialog.
     */
    public interface OnItemClickListener {
        void onAgree();

        void onDisAgree();
    }
}
