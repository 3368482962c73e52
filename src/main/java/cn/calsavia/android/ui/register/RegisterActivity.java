/*
 * Runs the SMS-code sign-up screen: it checks the phone number and code typed into editText1 and
 * editText2, asks RegisterPresenter for a code or a registration, and gets the outcome back
 * through the RegisterContract.View callbacks. One-click login is a second path: it first gets a
 * token from OneKeyLoginManager and then passes it to the presenter. A successful registration or
 * one-click login stores data in SPUtils, opens MainActivity and finishes this screen; user fields
 * are stored and PendingSyncRetryManager is notified only when the bean has an id. initView looks
 * up every view before initListener wires them, so each listener can use the fields.
 */
package cn.calsavia.android.ui.register;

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

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.PendingSyncRetryManager;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.forgetpassword.ForgetPasswordActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.register.contract.RegisterContract;
import cn.calsavia.android.ui.register.presenter.RegisterPresenter;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.CountDownTimerUtils;
import cn.calsavia.android.util.OneKeyLoginManager;
import cn.calsavia.android.util.SPUtils;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

public class RegisterActivity extends BaseActivity<RegisterPresenter> implements RegisterContract.View {


    /**
     * Every view field is null until initView assigns it, and the listeners read the fields again
     * on each event.
     */
    private EditText editText1;
    private EditText editText2;
    private Button btnSmsCode;
    private Button btnRegister;
    private Button btnOneClick;
    private TextView tvPasswordlogin;
    private TextView tvCodelogin;
    private CheckBox cbRegisterAgree;
    private TextView tvRegisterService;
    private TextView tvRegisterPrivacy;

    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        // The content-column width cap is applied again on each configuration change, but only
        // when the base class reports that large-screen limiting is on.
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    public void initView() {
        editText1 = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        btnSmsCode = findViewById(R.id.btnSmsCode);
        btnRegister = findViewById(R.id.btn_register);
        btnOneClick = findViewById(R.id.btn_oneclick);
        // The click listener is still attached later, but a GONE button cannot be tapped.
        if (!OneKeyLoginManager.isSdkSupported()) {
            btnOneClick.setVisibility(View.GONE);
        }
        View viewTop = findViewById(R.id.view_top);

        // 密码登录 / 验证码登录 文本链接
        tvPasswordlogin = findViewById(R.id.tv_passwordlogin);
        tvCodelogin = findViewById(R.id.tv_codelogin);

        // 注册同意协议相关
        cbRegisterAgree = findViewById(R.id.cb_register);
        tvRegisterService = findViewById(R.id.tv_register_service);
        tvRegisterPrivacy = findViewById(R.id.tv_register_privacy);

        // initListener is called last because it uses every field found above.
        setTransparentForWindow(viewTop);
        initListener();
    }

    private void initListener() {
        // 获取验证码 点击事件
        btnSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so surrounding spaces neither fail the empty check nor
                // reach the mobile-number regex.
                String phone = editText1.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入手机号!!!");
                    return;
                }
                if (!RegexUtils.isMobileExact(phone)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                    return;
                }
                // The loading indicator stays up until initcode hides it; 102 is passed unchanged
                // as the type argument.
                showLoading();
                mPresenter.getCode(phone, 102);
            }
        });

        // 注册
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement box is checked first, so an unchecked box is reported before any
                // phone or code error.
                if (!cbRegisterAgree.isChecked()) {
                    ToastUtils.showShort("请勾选同意服务条款和隐私条款");
                    return;
                }

                String phone = editText1.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入手机号!!!");
                    return;
                }
                if (!RegexUtils.isMobileExact(phone)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                    return;
                }
                String code = editText2.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showShort("请输入验证码!!!");
                    return;
                }
                // Only a minimum length is enforced: "12345" is rejected here, while "1234567" is
                // sent on.
                if(code.length() < 6) {
                    ToastUtils.showShort("请输入正确的验证码!!!");
                    return;
                }
                showLoading();
                mPresenter.codeRegister(phone, code);
            }
        });
        // 文本监听
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both inputs share this watcher, so a keystroke in either field checks all three
                // conditions again; the lengths are not trimmed, so a field holding only spaces
                // counts as filled.
                boolean phoneFilled = editText1.getText().toString().length() > 0;
                boolean codeFilled = editText2.getText().toString().length() > 0;
                boolean agreeChecked = cbRegisterAgree.isChecked();
                btnRegister.setEnabled(phoneFilled && codeFilled && agreeChecked);
            }
        };
        editText1.addTextChangedListener(textWatcher);
        editText2.addTextChangedListener(textWatcher);

        // 协议勾选框改变时，刷新注册按钮可用状态
        cbRegisterAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This applies the watcher's rule using the new checked state; without it, ticking the
            // box after typing would leave the button disabled until the next edit.
            boolean phoneFilled = editText1.getText().toString().length() > 0;
            boolean codeFilled = editText2.getText().toString().length() > 0;
            btnRegister.setEnabled(phoneFilled && codeFilled && isChecked);
        });

        // 服务条款点击 -> WebViewActivity
        tvRegisterService.setOnClickListener(v -> {
            // The policy page address and its heading are passed as the "weburl" and "title"
            // extras.
            Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
            intent.putExtra("weburl", "https://policy-host.example/api/policy?type=service");
            intent.putExtra("title", "服务条款");
            startActivity(intent);
        });

        // 隐私条款点击 -> WebViewActivity
        tvRegisterPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
            intent.putExtra("weburl", "https://policy-host.example/api/policy?type=privacy");
            intent.putExtra("title", "隐私条款");
            startActivity(intent);
        });

        // 跳转到密码登录界面
        tvPasswordlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginPassword = new Intent(RegisterActivity.this, LoginPasswordActivity.class);
                startActivity(loginPassword);
                // Finishing removes this screen, so going back from password login does not return
                // here.
                finish();
            }
        });

        // 跳转到 ForgetPasswordActivity
        tvCodelogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ForgetPasswordActivity and closes this screen, like the password-login
                // link.
                Intent codeLogin = new Intent(RegisterActivity.this, ForgetPasswordActivity.class);
                startActivity(codeLogin);
                finish();
            }
        });

        // 一键登录
        btnOneClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-click login needs the same agreement box as registration but skips the phone
                // and code checks.
                if (!cbRegisterAgree.isChecked()) {
                    ToastUtils.showShort("请勾选同意服务条款和隐私条款");
                    return;
                }
                showLoading();
                OneKeyLoginManager.getInstance().login(RegisterActivity.this, new OneKeyLoginManager.Callback() {
                    @Override
                    public void onSuccess(String token) {
                        // This closes the spinner for the SDK step; the server result for the
                        // token arrives later in onOneClickLoginSuccess or onOneClickLoginFail.
                        hideLoading();
                        mPresenter.oneClickLogin(token);
                    }

                    @Override
                    public void onFail(String msg) {
                        hideLoading();
                        ToastUtils.showShort(msg);
                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        // Every handler that calls mPresenter depends on this assignment having run first.
        mPresenter = new RegisterPresenter(this);
    }

    @Override
    protected void onDestroy() {
        // The shared OneKeyLoginManager instance is released after the base cleanup whenever this
        // screen is destroyed.
        super.onDestroy();
        // 释放一键登录 SDK 资源
        OneKeyLoginManager.getInstance().release();
    }

    @Override
    public void initcode(DataBean bean) {
        hideLoading();
        // A null bean and any nonzero code both count as failure. On success, btnSmsCode gets a
        // countdown of 60000 ms in 1000 ms steps, which is 60 ticks.
        if (bean != null && bean.code == 0) {
            Toast.makeText(this,"验证码发送成功",0).show();
            CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(btnSmsCode,60000L,1000L,"#3399FF","#803399FF");
            mCountDownTimerUtils.start();

        } else {
            // On failure the button is only relabelled, and no countdown is started here.
            btnSmsCode.setText("重新发送");
            Toast.makeText(this,"验证码发送失败",0).show();
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_register;
    }

    /**
     * Handles the code-registration result: any non-null bean counts as success, even one with no
     * token.
     */
    @Override
    public void initAdapter(LoginBean loginBean) {
        hideLoading();
        if (loginBean != null) {
            Toast.makeText(this,"注册成功",Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(loginBean.getToken())) {
                SPUtils.getInstance().putString("token",loginBean.getToken());
            }
            // The user data, id, nickname and sync notification all need a non-null id, so a bean
            // that has a token but no id stores only the token.
            if (loginBean.getId() != null) {
                Gson gson = new Gson();
                String userDataJson = gson.toJson(loginBean);
                SPUtils.getInstance().putString("userData",userDataJson);
                SPUtils.getInstance().putString("userid",loginBean.getId().toString());
                SPUtils.getInstance().putString("username",loginBean.getNickname());
                PendingSyncRetryManager.onUserLoggedIn(this);
            }
            Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            Toast.makeText(this,"注册失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 一键登录成功回调
     */
    @Override
    public void onOneClickLoginSuccess(LoginBean loginBean) {
        hideLoading();
        // Unlike registration, this success path needs a non-empty token. userData is stored
        // whenever the token is, while the id-based keys still need a non-null id.
        if (loginBean != null && !TextUtils.isEmpty(loginBean.getToken())) {
            SPUtils.getInstance().putString("token", loginBean.getToken());
            Gson gson = new Gson();
            String userDataJson = gson.toJson(loginBean);
            SPUtils.getInstance().putString("userData", userDataJson);
            if (loginBean.getId() != null) {
                SPUtils.getInstance().putString("userid", loginBean.getId().toString());
                SPUtils.getInstance().putString("username", loginBean.getNickname());
                PendingSyncRetryManager.onUserLoggedIn(this);
            }
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            Toast.makeText(this, "一键登录失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOneClickLoginFail(String msg) {
        // This only hides loading and shows the message, so the user stays on this screen.
        hideLoading();
        ToastUtils.showShort(msg);
    }
}
