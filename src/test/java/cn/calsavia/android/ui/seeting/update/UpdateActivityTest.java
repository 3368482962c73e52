/*
 * Changes a password through UpdateActivity for a user signed in with an old password. The test
 * fills the number and the new password, asks for an SMS code and waits until the backend holds
 * it. It then enters the code and submits. The test passes when the backend record holds the new
 * password and the login screen is the next screen started.
 */
package cn.calsavia.android.ui.seeting.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** Changing the password from the settings' "修改密码" row with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void changePasswordWithSmsCode() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User user = accounts.addUser("13800138000", "oldpass1");
        backend.signIn(user);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class).putExtra("title", "修改密码");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.editText3)).setText("newpass1");
        activity.findViewById(R.id.btnSmsCode).performClick();
        backend.await(() -> accounts.smsCode("13800138000") != null);

        ((EditText) activity.findViewById(R.id.editText2)).setText(accounts.smsCode("13800138000"));
        activity.findViewById(R.id.btn_register).performClick();
        // The activity finishing marks the end of submission; the password is read from the
        // backend record only after it.
        backend.await(activity::isFinishing);
        assertEquals("newpass1", user.password);
        assertEquals(LoginPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
