/*
 * Drives a button through a CountDownTimer. Each tick shows the remaining whole seconds and
 * disables the button, and finishing re-enables it with resend text. Both constructors register a
 * detach listener that cancels the timer when the button leaves the window.
 */
package cn.calsavia.android.util;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class CountDownTimerUtils extends CountDownTimer {

    private Button button;
    /**
     * Strings for Color.parseColor, such as "#FF0000". Null or empty leaves the text color
     * unchanged, which is always the case with the three-argument constructor.
     */
    private String enableTextColor;
    private String disableTextColor;

    public CountDownTimerUtils(Button mButton, long millisInFuture, long countDownInterval, String enableTextColor, String disableTextColor) {
        super(millisInFuture, countDownInterval);
        this.button = mButton;
        this.enableTextColor = enableTextColor;
        this.disableTextColor = disableTextColor;
        cancelWhenDetached();
    }

    public CountDownTimerUtils(Button mButton, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = mButton;
        cancelWhenDetached();
    }

    /** The countdown ends with its screen: once the button leaves the window, no tick reaches it. */
    private void cancelWhenDetached() {
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                cancel();
            }
        });
    }

    public void onTick(long millisUntilFinished) {
        // Integer division floors, so 59400 ms left shows "59S".
        button.setText(String.format(Locale.CHINA, "%dS", millisUntilFinished / 1000));
        button.setEnabled(false);
        if (!TextUtils.isEmpty(disableTextColor)) {
            button.setTextColor(Color.parseColor(disableTextColor));
        }
    }

    public void onFinish() {
        button.setText("重新发送");
        // Clickable is restored along with enabled, so the button takes taps again.
        button.setClickable(true);
        button.setEnabled(true);
        if (!TextUtils.isEmpty(enableTextColor)) {
            button.setTextColor(Color.parseColor(enableTextColor));
        }
    }
}
