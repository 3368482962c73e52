/*
 * Runs the forgot-password screen against the stub account routes, and again with the stub server
 * stopped. The first test asks for a code, tries a code that differs from the one sent, then the
 * right one, and follows the login intent. It then checks that the old password is refused and
 * that the new one stores a token. The second test checks the failure toasts and the resend label
 * when no server answers. toastText reads a toast's text whether it is set directly or sits inside
 * a custom view.
 */
package cn.calsavia.android.ui.forgetpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** Resetting a forgotten password: a wrong code is refused, then the new password signs in and the old one does not; with no server, both steps say so. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the latest toast, also when it is shown through a custom view (ToastUtils). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            // A custom toast view may be the TextView itself, or a layout that holds one under the
            // standard message id.
            TextView text = toast.getView() instanceof TextView ? (TextView) toast.getView() : toast.getView().findViewById(android.R.id.message);
            if (text != null) {
                return text.getText().toString();
            }
        }
        // Falls back to Robolectric's record of plain toast text when no custom view text is
        // found.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        accounts.addUser("13800138000", "oldpass1");
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(activity, R.id.editText1, "13800138000");
        activity.findViewById(R.id.btnSmsCode).performClick();
        // The stub records the code it sent for each number, so the test can read it once the
        // request has gone through.
        backend.await(() -> accounts.smsCode("13800138000") != null);
        String code = accounts.smsCode("13800138000");

        // Picks six digits that differ from the sent code, so the first attempt is sure to be
        // wrong.
        type(activity, R.id.editText2, code.equals("000000") ? "111111" : "000000");
        type(activity, R.id.editText3, "newpass1");
        activity.findViewById(R.id.btn_register).performClick();
        backend.await(() -> "验证码错误或已失效".equals(toastText()));
        // A refused code keeps the screen open for another try.
        assertFalse(activity.isFinishing());

        type(activity, R.id.editText2, code);
        activity.findViewById(R.id.btn_register).performClick();
        // A successful reset finishes the screen and starts the password login screen.
        backend.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPasswordActivity.class.getName(), next.getComponent().getClassName());

        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class, next).setup().get();
        // The login is done on the password tab, with the checkbox ticked.
        login.findViewById(R.id.tv_tab_pwd).performClick();
        type(login, R.id.et_pwd_phone, "13800138000");
        type(login, R.id.editText2, "oldpass1");
        ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        backend.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.editText2, "newpass1");
        login.findViewById(R.id.btn_login).performClick();
        backend.await(login::isFinishing);
        // A successful login stores a non-empty token in shared preferences.
        assertFalse(SPUtils.getInstance().getString("token").isEmpty());
    }

    @Test
    public void withNoServerTheCodeAndTheResetReportTheirFailure() throws Exception {
        // Stopping the stub server before the screen opens makes every request fail.
        backend.server().stop();
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(activity, R.id.editText1, "13800138000");
        activity.findViewById(R.id.btnSmsCode).performClick();
        backend.await(() -> "验证码发送失败".equals(toastText()));
        // After a failed send, the code button offers to send again.
        assertEquals("重新发送", ((TextView) activity.findViewById(R.id.btnSmsCode)).getText().toString());

        type(activity, R.id.editText2, "123456");
        type(activity, R.id.editText3, "newpass1");
        activity.findViewById(R.id.btn_register).performClick();
        backend.await(() -> "网络请求异常".equals(toastText()));
        assertFalse(activity.isFinishing());
    }
}
