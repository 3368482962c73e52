/*
 * Walks the security centre through each number-verified action against the stub backend, for one
 * user that open() creates and signs in. confirmMobile answers whatever code dialog is showing.
 * step wraps the final action of a row and waits for a new success toast. Each row therefore runs
 * in the same order: click it, answer any preliminary code dialog, then run the last submit inside
 * step. Results are read back from the backend's user record and from the masked number on screen.
 * The second test deletes the account and expects the token to be empty and the login screen to be
 * started.
 */
package cn.calsavia.android.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** The security centre: each step is checked by the SMS code the server sent to the number. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCenterActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Backend record for the signed-in user; its password and mobile fields are read after a step
     * to see what the server stored.
     */
    private AccountRoutes.User user;
    private SecurityCenterActivity activity;

    /**
     * Must run first in each test. The user is added and signed in before the activity is built,
     * so the screen loads with that session.
     */
    private void open() {
        user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        activity = Robolectric.buildActivity(SecurityCenterActivity.class).setup().get();
    }

    /** Asks for a code in the open mobile dialog (for its number, or the one given) and submits it. */
    private void confirmMobile(String mobile) throws Exception {
        // The dialog opened by the most recent click; the helper assumes one is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.et_new_mobile);
        // With null, the number already shown in the dialog is used; this is how the current
        // number is confirmed before a change.
        if (mobile != null) {
            number.setText(mobile);
        }
        Button getCode = dialog.findViewById(R.id.btn_get_code);
        getCode.performClick();
        // A button label ending in "s" is taken to mean the countdown has started, so the code
        // request has gone out and the backend can be asked for the code.
        backend.await(() -> getCode.getText().toString().endsWith("s"));
        ((EditText) dialog.findViewById(R.id.et_sms_code)).setText(backend.area(AccountRoutes.class).smsCode(number.getText().toString()));
        dialog.findViewById(R.id.btn_submit).performClick();
    }

    /** Runs the step and waits for the screen to report it done. */
    private void step(ThrowingRunnable submit) throws Throwable {
        // The count is taken before the action so that a success toast left over from an earlier
        // step cannot satisfy the wait.
        int toasts = ShadowToast.shownToastCount();
        submit.run();
        // Waits for both a new toast and the latest toast reading "操作成功".
        backend.await(() -> ShadowToast.shownToastCount() > toasts && "操作成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setPasswordVerifyAndChangeTheNumber() throws Throwable {
        open();
        // 13800138000 is shown with its first three and last four digits kept and the middle four
        // replaced by asterisks.
        assertEquals("138****8000", ((TextView) activity.findViewById(R.id.tv_mobile)).getText().toString());

        activity.findViewById(R.id.rl_set_password).performClick();
        // The current number is confirmed first; only then is the password dialog the latest
        // dialog.
        confirmMobile(null);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_input)).setText("newpass1");
        step(() -> password.findViewById(R.id.btn_confirm).performClick());
        assertEquals("newpass1", user.password);

        activity.findViewById(R.id.rl_verify_mobile).performClick();
        step(() -> confirmMobile(null));

        activity.findViewById(R.id.rl_change_mobile).performClick();
        // Changing the number takes two code dialogs. The first confirms the current number; the
        // second, run inside step, gets a code for the new number and submits it.
        confirmMobile(null);
        step(() -> confirmMobile("13900139000"));
        assertEquals("13900139000", user.mobile);
        assertEquals("139****9000", ((TextView) activity.findViewById(R.id.tv_mobile)).getText().toString());

        activity.findViewById(R.id.rl_bind_mobile).performClick();
        confirmMobile(null);
        step(() -> confirmMobile("13700137000"));
        // Binding goes through the same two dialogs and replaces the stored number again, from
        // 13900139000 to 13700137000.
        assertEquals("13700137000", user.mobile);
    }

    @Test
    public void deletingTheAccountSignsOut() throws Exception {
        open();
        activity.findViewById(R.id.rl_delete_account).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.et_confirm_input)).setText("确定注销账号");
        confirm.findViewById(R.id.btn_ok).performClick();
        backend.await(activity::isFinishing);
        assertNull(backend.area(AccountRoutes.class).user("13800138000"));
        // An empty token shows that the device session was cleared as well as the backend record.
        assertTrue(SPUtils.getInstance().getString("token").isEmpty());
        assertEquals(LoginPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
