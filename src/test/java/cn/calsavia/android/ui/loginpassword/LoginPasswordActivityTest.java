/*
 * Covers the password and SMS sign-in screen against the backend held by StubServerRule. The tests
 * cover a correct password, an empty and then a wrong password, sign-in on behalf of the
 * add-to-shelf flow, an SMS code for an unregistered number, and the hidden one-key button. Each
 * test opens a fresh activity through open. signInWithPassword repeats the tab, field, checkbox
 * and button taps a user would make, so its ids must match the screen's layout.
 */
package cn.calsavia.android.ui.loginpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.register.RegisterActivity;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** Signing in with a password or an SMS code against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private LoginPasswordActivity open() {
        return Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The password tab is selected first because the phone and password fields used here belong to
     * it. The method returns right after the click, so callers wait on the backend for the
     * outcome.
     */
    private static void signInWithPassword(LoginPasswordActivity activity, String account, String password) {
        activity.findViewById(R.id.tv_tab_pwd).performClick();
        type(activity, R.id.et_pwd_phone, account);
        type(activity, R.id.editText2, password);
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void passwordSignsInAndOpensTheMainScreen() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        LoginPasswordActivity activity = open();
        signInWithPassword(activity, "13800138000", "secret1");
        backend.await(activity::isFinishing);
        assertEquals(String.valueOf(user.id), SPUtils.getInstance().getString("userid"));
        assertFalse(SPUtils.getInstance().getString("token").isEmpty());
        // On an ordinary sign-in, the main screen is the next activity started.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() throws Exception {
        backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        LoginPasswordActivity activity = open();
        signInWithPassword(activity, "13800138000", "");
        // An empty password is caught on the device. The toast appears at once and the request log
        // stays empty, so no await is needed here.
        assertEquals("密码为空或长度不够6位", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.server().requests().isEmpty());

        // The same activity is reused. A wrong password does reach the backend, and afterwards the
        // screen must stay open with no token saved.
        signInWithPassword(activity, "13800138000", "secret2");
        backend.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(SPUtils.getInstance().getString("token").isEmpty());
    }

    @Test
    public void signInToAddToTheShelfReturnsToTheCaller() throws Exception {
        backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        // With this flag set before the screen opens, a successful sign-in returns RESULT_OK to
        // its caller instead of starting the main screen. The flag is then reset to an empty
        // string.
        SPUtils.getInstance().putString("for_add_bookshelf", "1");
        LoginPasswordActivity activity = open();
        signInWithPassword(activity, "13800138000", "secret1");
        backend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", SPUtils.getInstance().getString("for_add_bookshelf"));
    }

    @Test
    public void smsCodeSignsInANewNumber() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        LoginPasswordActivity activity = open();
        // The number is not registered beforehand. Signing in by code is expected to create the
        // account, which accounts.user then finds.
        type(activity, R.id.editText1, "13900139000");
        Button getCode = activity.findViewById(R.id.btn_get_code);
        getCode.performClick();
        backend.await(() -> !getCode.isEnabled());
        // Only the S suffix of the countdown label is checked, not an exact number.
        assertTrue(getCode.getText().toString().endsWith("S"));

        type(activity, R.id.et_code, accounts.smsCode("13900139000"));
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);
        activity.findViewById(R.id.btn_code_login).performClick();
        backend.await(activity::isFinishing);
        AccountRoutes.User user = accounts.user("13900139000");
        assertNotNull(user);
        assertEquals(String.valueOf(user.id), SPUtils.getInstance().getString("userid"));
    }

    @Test
    public void oneKeySignInStaysHiddenWithoutTheCarrierSdk() {
        assertEquals(View.GONE, open().findViewById(R.id.btn_oneclick_login).getVisibility());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(View.GONE, register.findViewById(R.id.btn_oneclick).getVisibility());
    }
}
