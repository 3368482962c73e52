/*
 * Runs phone-and-SMS-code sign-in: the screen checks the phone number, the code and the agreement
 * box, then asks LoginPresenter to send a code or log in, and results come back through the
 * LoginContract.View callbacks. A login result with a positive id is saved at once; otherwise the
 * token is kept and a user-info request is made, whose result arrives in initUserInfo. Saving
 * writes the user data to SPUtils, then either returns RESULT_OK to the caller or opens
 * BookActivity, and finishes the screen. The loading indicator is shown before each request and
 * hidden in whichever callback ends that flow.
 */
package cn.calsavia.android.ui.logincode;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.logincode.contract.LoginContract;
import cn.calsavia.android.ui.logincode.presenter.LoginPresenter;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.register.RegisterActivity;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.CountDownTimerUtils;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;

import com.google.gson.Gson;

public class LoginCodeActivity extends BaseActivity<LoginPresenter> implements LoginContract.View {



    private Button btnSmsCode;

    private EditText editText2;

    private EditText editText1;

    private TextView tvPasswordlogin;

    private Button btnLogin;

    private CheckBox cb;

    private TextView tvService;

    private TextView tvPrivacy;

    private TextView tvRegister;

    /**
     * Reapplies the content column limit after a configuration change, but only when
     * limitContentWidthOnLargeScreen allows it for this screen.
     */
    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    public void initView() {
        editText1 = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        btnSmsCode = findViewById(R.id.btnSmsCode);
        btnLogin = findViewById(R.id.btn_login);
        View viewTop = findViewById(R.id.view_top);
        tvPasswordlogin = findViewById(R.id.tv_passwordlogin);
        tvRegister = findViewById(R.id.tv_register);
        cb = findViewById(R.id.cb);
        tvService = findViewById(R.id.tv_service);
        tvPrivacy = findViewById(R.id.tv_privacy);
        setTransparentForWindow(viewTop);
        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
        }
        // setTextSize(float) takes scaled pixels, so the code button's text follows the user's
        // font scale.
        btnSmsCode.setTextSize(13.5f);
        // The listeners read the views found above, so they are attached only after every
        // findViewById call.
        initListener();
    }

    @Override
    public void initData() {
        // The click handlers call mPresenter, so it must exist before the user can tap send or
        // login.
        mPresenter = new LoginPresenter(this);
    }

    @Override

    public void initcode(DataBean dataBean) {
        hideLoading();
        // Only code 0 counts as sent. Any other code, or null for a failed request, relabels the
        // button so the user can request again.
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
            // Forces full opacity on the accent colour for the countdown text, so an accent of
            // 0x80123456 becomes "#FF123456".
            String textColor = String.format("#%08X", 0xFF000000 | ContextCompat.getColor(this, R.color.ui_sub_accent));
            // Keeps the accent's RGB but sets the alpha to 0x33 for the background, so the same
            // accent gives "#33123456".
            String bgColor = String.format("#33%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.ui_sub_accent));
            // Counts down 60000 ms in 1000 ms steps on the code button, one tick per second for a
            // minute.
            new CountDownTimerUtils(btnSmsCode, 60000L, 1000L, textColor, bgColor).start();
        } else {
            btnSmsCode.setText("重新发送");
            Toast.makeText(this, "验证码发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initAdapter(LoginBean loginBean) {
        if (loginBean != null) {
            // The token is stored before either branch, so it is saved even when the id is missing
            // and user info has to be fetched. An empty token leaves any token stored earlier
            // untouched.
            if (!TextUtils.isEmpty(loginBean.getToken())) {
                SPUtils.getInstance().putString("token", loginBean.getToken());
            }
            // A null, zero or negative id sends the flow to the user-info request, which continues
            // in initUserInfo with the loading indicator still shown.
            if (loginBean.getId() != null && loginBean.getId() > 0) {
                saveUserDataAndFinish(loginBean);
            } else {
                mPresenter.getUserInfo();
            }
        } else {
            hideLoading();
        }
    }

    @Override
    public void initUserInfo(LoginBean loginBean) {
        if (loginBean != null) {
            saveUserDataAndFinish(loginBean);
        } else {
            hideLoading();
            Toast.makeText(this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the whole bean as JSON under userData. When the id is present, it also saves the id as
     * a string and the nickname under their own keys.
     */
    private void saveUserDataAndFinish(LoginBean loginBean) {
        hideLoading();
        String infos = new Gson().toJson(loginBean);
        SPUtils.getInstance().putString("userData", infos);
        if (loginBean.getId() != null) {
            SPUtils.getInstance().putString("userid", loginBean.getId().toString());
            SPUtils.getInstance().putString("username", loginBean.getNickname());
        }

        // A for_add_bookshelf value of "1" means the caller expects a result, so the flag is
        // cleared and RESULT_OK is set before finish; later logins then go to BookActivity. Any
        // other value, including the empty default, opens BookActivity instead.
        String forAddBookshelf = SPUtils.getInstance().getString("for_add_bookshelf", "");
        if ("1".equals(forAddBookshelf)) {
            Toast.makeText(LoginCodeActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
            SPUtils.getInstance().putString("for_add_bookshelf", "");
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(LoginCodeActivity.this, BookActivity.class);
            startActivity(intent);
            Toast.makeText(LoginCodeActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
        }
        finish();
    }


    private void initListener() {
        btnSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only phone check is a trimmed length of at least 11; the characters
                // themselves are not checked. The agreement box is checked only after the number
                // passes, so a bad number gets the number toast first.
                if (!TextUtils.isEmpty(editText1.getText().toString().trim()) && editText1.getText().toString().trim().length() >= 11) {
                    if (!cb.isChecked()) {
                        Toast.makeText(LoginCodeActivity.this, "请先勾选同意服务条款和隐私政策", Toast.LENGTH_SHORT).show();
                        highlightCheckBox();
                        return;
                    }
                    doSendSmsCode();
                } else {
                    Toast.makeText(LoginCodeActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(editText1.getText().toString().trim()) && editText1.getText().toString().trim().length() >= 11) {
                    // Checks run in the order phone, code of at least 6 trimmed characters, then
                    // agreement. Each failure shows its own toast and stops there.
                    if (!TextUtils.isEmpty(editText2.getText().toString().trim()) && editText2.getText().toString().trim().length() >= 6) {
                        if (!cb.isChecked()) {
                            Toast.makeText(LoginCodeActivity.this, "请先勾选同意服务条款和隐私政策", Toast.LENGTH_SHORT).show();
                            highlightCheckBox();
                            return;
                        }
                        doLogin();
                    } else {
                        Toast.makeText(LoginCodeActivity.this, "验证码为空或长度不够6位", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginCodeActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Uses untrimmed lengths, so spaces alone enable the button; the click handler's
                // trimmed checks still reject such input.
                boolean hasPhone = editText1.getText().toString().length() > 0;
                boolean hasCode = editText2.getText().toString().length() > 0;
                boolean agreed = cb.isChecked();
                btnLogin.setEnabled(hasPhone && hasCode && agreed);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        editText1.addTextChangedListener(textWatcher);
        editText2.addTextChangedListener(textWatcher);
        // Repeats the watcher's rule because ticking the box fires no text change; isChecked is
        // the box's new state. Both places must be changed together.
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean hasPhone = editText1.getText().toString().length() > 0;
            boolean hasCode = editText2.getText().toString().length() > 0;
            btnLogin.setEnabled(hasPhone && hasCode && isChecked);
        });
        tvService.setOnClickListener(v -> {
            Intent intent = new Intent(LoginCodeActivity.this, WebViewActivity.class);
            intent.putExtra("weburl", "https://policy.example/api/policy?type=service");
            intent.putExtra("title", "服务条款");
            startActivity(intent);
        });
        tvPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent(LoginCodeActivity.this, WebViewActivity.class);
            intent.putExtra("weburl", "https://policy.example/api/policy?type=privacy");
            intent.putExtra("title", "隐私条款");
            startActivity(intent);
        });
        // Switching to password login or to registration finishes this screen, so going back does
        // not return to it.
        tvPasswordlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginCodeActivity.this, LoginPasswordActivity.class);
                startActivity(intent);
                finish();
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginCodeActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    private void doSendSmsCode() {
        showLoading();
        // Sends the trimmed phone number with type 101 to the presenter; the result comes back in
        // initcode.
        mPresenter.getCode(editText1.getText().toString().trim(), 101);
    }

    private void doLogin() {
        showLoading();
        mPresenter.getLogin(editText1.getText().toString().trim(), editText2.getText().toString().trim());
    }

    /**
     * Scales the box up to 1.4 times over 150 ms, then back to normal size over another 150 ms, as
     * a cue to tick it.
     */
    private void highlightCheckBox() {
        cb.animate().scaleX(1.4f).scaleY(1.4f).setDuration(150)
                .withEndAction(() -> cb.animate().scaleX(1f).scaleY(1f).setDuration(150).start())
                .start();
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_login;
    }
}
