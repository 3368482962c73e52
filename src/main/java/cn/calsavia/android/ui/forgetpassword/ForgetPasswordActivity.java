/*
 * Runs the password reset screen: the user enters a phone number, requests an SMS code, then
 * submits that code with a new password through ForgetPasswordPresenter. Click handlers validate
 * input and show a loading indicator before each presenter call, and the presenter's answers
 * arrive in initcode and initAdapter, which hide it again. A successful reset clears the activity
 * stack and opens the password login screen; two links leave for registration or password login
 * instead.
 */
package cn.calsavia.android.ui.forgetpassword;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calsavia.android.ActiivtyStack;
import cn.calsavia.android.R;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.forgetpassword.contract.ForgetPasswordContract;
import cn.calsavia.android.ui.forgetpassword.prsenter.ForgetPasswordPresenter;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.register.RegisterActivity;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.CountDownTimerUtils;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity<ForgetPasswordPresenter> implements ForgetPasswordContract.View {


    private Button btnSmsCode;
    private TextView tvRegister;
    private Button btnRegister;
    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    private TextView tvForgetpassword;
    private View viewTop;

    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        // limitContentWidthOnLargeScreen always returns true here, so the content column limit is
        // reapplied on every configuration change.
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        tvForgetpassword = (TextView) findViewById(R.id.tv_forgetpassword);
        tvRegister = (TextView) findViewById(R.id.tv_register);
        setTransparentForWindow(viewTop);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        btnSmsCode = (Button) findViewById(R.id.btnSmsCode);
        btnRegister = (Button) findViewById(R.id.btn_register);
        // Listeners are attached only after every view is looked up, since they read these fields.
        initListener();
    }

    private void initListener() {
        btnSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取验证码
                String phone = editText1.getText().toString();
                // An empty number is rejected first, then RegexUtils.isMobileExact checks the
                // format; both cases show a toast and send no request.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入手机号!!!");
                    return;
                }
                if (!RegexUtils.isMobileExact(phone)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                    return;
                } else {
                    //调用接口获取验证码  通知presenter 做相应的处理
                    showLoading();
                    // The loading indicator shown here is hidden in initcode when the presenter
                    // answers.
                    mPresenter.getCode(phone);
                }

            }
        });


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editText1.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入手机号!!!");
                    return;
                }
                if (!RegexUtils.isMobileExact(phone)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                    return;
                }

                // The password is trimmed before its length check, so "  12345  " counts as 5
                // characters and is rejected.
                String pwd = editText3.getText().toString().trim();
                if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                    ToastUtils.showShort("请输入不少于6位的密码!!!");
                    return;
                }
                // The code is not trimmed and must be at least 6 characters; longer input passes
                // this check.
                String code = editText2.getText().toString();
                if (TextUtils.isEmpty(code) || code.length() < 6) {
                    ToastUtils.showShort("请输入正确的验证码!!!");
                    return;
                }

                //调用接口 修改密码
                showLoading();
                // Arguments go in the order code, password, phone.
                mPresenter.updatePwd(code, pwd, phone);
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables submission only while all three fields are non-empty; lengths are
                // untrimmed here, so spaces enable the button, but the click handler still applies
                // the stricter checks above.
                btnRegister.setEnabled(editText1.getText().toString().length() > 0 &&
                        editText2.getText().toString().length() > 0 &&
                        editText3.getText().toString().length() > 0);
            }
        };

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ForgetPasswordActivity.this, RegisterActivity.class));
                // finish() closes this screen once registration is started, so it is not left open
                // beneath it.
                finish();
            }
        });


        tvForgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ForgetPasswordActivity.this, LoginPasswordActivity.class));
                finish();
            }
        });


        // One watcher serves all three fields, recomputing the button state after any edit.
        editText1.addTextChangedListener(watcher);
        editText2.addTextChangedListener(watcher);
        editText3.addTextChangedListener(watcher);

    }

    @Override
    public void initData() {
        // The presenter is created here with this activity as its view.
        mPresenter = new ForgetPasswordPresenter(this);
    }

    @Override
    public void initcode(DataBean dataBean) {
        hideLoading();
        // Only a non-null DataBean with code 0 counts as sent; it starts a 60000 ms countdown
        // ticking every 1000 ms on btnSmsCode.
        if (dataBean != null && dataBean.code == 0) {
            ToastUtils.showShort("验证码发送成功");
            CountDownTimerUtils countDownTimerUtils = new CountDownTimerUtils(btnSmsCode, 60000, 1000, "#3D6EF7", "#803D6EF7");
            countDownTimerUtils.start();
        } else {
            // On failure the button text is changed to a resend prompt so the user can try again.
            btnSmsCode.setText("重新发送");
            ToastUtils.showShort("验证码发送失败");
        }
    }


    @Override
    public void initAdapter(DataBean dataBean) {
        hideLoading();
        // null stands for a failed request.
        ToastUtils.showShort(dataBean != null ? dataBean.msg : "网络请求异常");
        // Navigation happens only when msg is exactly "success"; any other message is just shown
        // as a toast and the form stays open.
        if (dataBean != null && dataBean.msg.equals("success")) {
            // The stack is cleared before the login screen is started, and finish() then closes
            // this screen as well.
            ActiivtyStack.getScreenManager().clearAllActivity();
            startActivity(new Intent(ForgetPasswordActivity.this, LoginPasswordActivity.class));
            finish();

        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_forget_password;
    }

}
