/*
 * A bottom sheet with a text field prefilled from the constructor string and a send button.
 * Sending non-empty text marks the popup as sent, passes the text to onSend and destroys the
 * popup. Any dismissal without a send hands the current draft to onCallBack and clears the field,
 * so a caller can keep an unsent draft and pass it to the next popup.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.calsavia.android.R;

import com.blankj.utilcode.util.ToastUtils;
import com.lxj.xpopup.core.BottomPopupView;

public class InputPopup extends BottomPopupView
{

    private EditText mEtInput;
    private TextView mTvSend;

    private OnSendListener onSendListener;

    private final String input;
    /**
     * Set on a successful send so that onDismiss skips the draft callback.
     */
    private boolean isSend;

    public InputPopup(@NonNull Context context, String input)
    {
        super(context);
        this.input = input;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        mEtInput = findViewById(R.id.et_input);
        mTvSend = findViewById(R.id.tv_send);
        mEtInput.setText(input);
        // Places the cursor at the end of the prefilled text; input must be non-null because its
        // length is read here.
        mEtInput.setSelection(input.length());
        mTvSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String s = mEtInput.getText().toString();
                // Empty text shows a toast asking for content and leaves the popup open without
                // calling the listener.
                if (TextUtils.isEmpty(s))
                {
                    ToastUtils.showShort("请输入发送的内容");
                    return;
                }
                // The flag is set before destroy so that, if teardown runs onDismiss, the sent
                // text is not reported again as a draft.
                isSend = true;
                if (onSendListener!=null){
                    onSendListener.onSend(s);
                }
                destroy();
            }
        });
    }

    @Override
    protected void onDismiss()
    {
        super.onDismiss();
        // After a send, onDismiss neither reports the text nor clears the field.
        if (isSend)return;
        if (onSendListener!=null){
            onSendListener.onCallBack(mEtInput.getText().toString());
        }
        mEtInput.setText("");
    }

    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.popup_input;
    }

    /**
     * onSend receives the text that was sent; onCallBack receives the unsent draft when the popup
     * closes any other way.
     */
    public interface OnSendListener
    {
        void onSend(String input);
        void onCallBack(String input);
    }
}
