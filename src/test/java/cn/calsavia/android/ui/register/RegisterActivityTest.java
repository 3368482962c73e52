/*
 * Drives a new registration end to end against the stub backend. The test types the number and
 * asks for a code, then waits until the backend holds a code for that number. It then types that
 * code, ticks the agreement box and submits. Success is judged by three effects: a user record
 * exists on the backend, that record's id is stored under "userid" in SPUtils, and the next screen
 * started is MainActivity.
 */
package cn.calsavia.android.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** Registering a new number with the SMS code the server sent to it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void registerWithSmsCodeCreatesTheUser() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText("13700137000");
        activity.findViewById(R.id.btnSmsCode).performClick();
        // The code is produced asynchronously. Reading it before this wait could return null and
        // leave the code field empty.
        backend.await(() -> accounts.smsCode("13700137000") != null);

        ((EditText) activity.findViewById(R.id.editText2)).setText(accounts.smsCode("13700137000"));
        ((CheckBox) activity.findViewById(R.id.cb_register)).setChecked(true);
        activity.findViewById(R.id.btn_register).performClick();
        // The activity finishing marks the end of the register request, so the stored id and the
        // next screen are checked only after it.
        backend.await(activity::isFinishing);
        AccountRoutes.User user = accounts.user("13700137000");
        assertNotNull(user);
        assertEquals(String.valueOf(user.id), SPUtils.getInstance().getString("userid"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
