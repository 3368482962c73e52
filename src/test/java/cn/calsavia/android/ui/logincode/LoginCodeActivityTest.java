/*
 * Drives the SMS sign-in screen end to end. A user is registered on the backend, the number is
 * typed and a code is requested. The code the backend issued is then typed back to sign in, and
 * the stored user id and token are checked.
 */
package cn.calsavia.android.ui.logincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.calsavia.android.R;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** The SMS sign-in screen: the code is sent, the countdown runs and the code signs the user in. */
@RunWith(RobolectricTestRunner.class)
public class LoginCodeActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void smsCodeSignsIn() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User user = accounts.addUser("13800138000", "secret1");
        LoginCodeActivity activity = Robolectric.buildActivity(LoginCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText("13800138000");
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);
        Button send = activity.findViewById(R.id.btnSmsCode);
        send.performClick();
        // The send button turns disabled when the countdown starts. Waiting for that guarantees
        // the label already holds the first countdown value when it is compared.
        backend.await(() -> !send.isEnabled());
        assertEquals("59S", send.getText().toString());

        ((EditText) activity.findViewById(R.id.editText2)).setText(accounts.smsCode("13800138000"));
        activity.findViewById(R.id.btn_login).performClick();
        // A successful sign-in finishes the activity. After that, the stored userid must equal the
        // backend user's id and a non-empty token must be saved.
        backend.await(activity::isFinishing);
        assertEquals(String.valueOf(user.id), SPUtils.getInstance().getString("userid"));
        assertFalse(SPUtils.getInstance().getString("token").isEmpty());
    }
}
