/*
 * Screen for resetting a password with an SMS code. initView finds the views, attaches the
 * listeners and applies the theme, and initData creates the UpdatePresenter and sets an optional
 * title from the intent. The code button checks the phone number and new password, then asks the
 * presenter for a code, and initcode starts a 60-second countdown when the code is sent. The
 * submit button checks all three fields and calls updatePwd, and initAdapter treats a "success"
 * message as a finished reset: it clears the stored user id and the activity stack and opens the
 * password login screen.
 */
package cn.calsavia.android.ui.seeting.update;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.ActiivtyStack;
import cn.calsavia.android.R;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.seeting.update.contract.UpdateContract;
import cn.calsavia.android.ui.seeting.update.presenter.UpdatePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.CountDownTimerUtils;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.SubTheme;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;

public class UpdateActivity extends BaseActivity<UpdatePresenter> implements UpdateContract.View {

    private ImageView ivBack;
    private TextView tvTitle;
    private View viewTop;
    private EditText editText1;
    private EditText editText2;
    private Button btnSmsCode;
    private EditText editText3;
    private Button btnRegister;

    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.title);
        setTransparentForWindow(viewTop);
        editText1 = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        editText3 = findViewById(R.id.editText3);
        btnSmsCode = findViewById(R.id.btnSmsCode);
        btnRegister = findViewById(R.id.btn_register);
        // Listeners read mPresenter only when clicked, so it must be set by initData before the
        // first click.
        initListener();
        SubTheme.apply(this);
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        // limitContentWidthOnLargeScreen always returns true here, so every configuration change
        // reapplies the content width limit.
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    private void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateActivity.this.finish();
            }
        });
        //获取验证码
        btnSmsCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The phone number is not trimmed, so a trailing space makes isMobileExact fail
                // and shows the wrong-number toast.
                String mobile = editText1.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtils.showShort("请输入手机号!!!");
                } else if (!RegexUtils.isMobileExact(mobile)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                } else {
                    // The new password is checked before a code is requested, so the user cannot
                    // start the countdown with an empty or short password; for example "12345" (5
                    // characters) stops here.
                    String pwd = editText3.getText().toString().trim();
                    if (TextUtils.isEmpty(pwd)) {
                        ToastUtils.showShort("请输入新密码!!!");

                    } else if (pwd.length() < 6) {
                        ToastUtils.showShort("请输入不少于6位的密码!!!");

                    } else {
                        // The loading indicator shown here is hidden by initcode or onRequestFail
                        // when the presenter answers.
                        showLoading();
                        //获取验证码
                        mPresenter.getCode(mobile);
                    }
                }
            }
        });


        //提交
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //提交
                String mobile = editText1.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtils.showShort("请输入手机号!!!");
                    return;
                } else if (!RegexUtils.isMobileExact(mobile)) {
                    ToastUtils.showShort("请输入正确的手机号!!!");
                    return;
                }


                // Checks run in a fixed order (phone, password, then code), and each failure
                // returns after one toast, so only the first problem is reported.
                String pwd = editText3.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtils.showShort("请输入新密码!!!");
                    return;
                } else if (pwd.length() < 6) {
                    ToastUtils.showShort("请输入不少于6位的密码!!!");
                    return;
                }


                String edit2 = editText2.getText().toString();
                if (TextUtils.isEmpty(edit2)) {
                    ToastUtils.showShort("请输入验证码!!!");
                    return;
                } else if (edit2.length() < 4) {
                    ToastUtils.showShort("请输入正确的验证码!!!");
                    return;
                }

                //修改密码
                showLoading();
                mPresenter.updatePwd(edit2, pwd, mobile);
            }
        });


        // One watcher is shared by all three fields, so any edit re-checks every field. Submit is
        // enabled only while all three are non-empty, and full validation is left to the click
        // handler.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Raw lengths are used, so a field holding only spaces still counts as filled
                // here, but the trimmed password check at submit catches it.
                btnRegister.setEnabled(editText1.getText().toString().length() > 0 && editText2.getText().toString().length() > 0 && editText3.getText().toString().length() > 0);
            }
        };
        editText1.addTextChangedListener(textWatcher);
        editText2.addTextChangedListener(textWatcher);
        editText3.addTextChangedListener(textWatcher);
    }


    @Override
    public void initData() {
        mPresenter = new UpdatePresenter(this);
        // The title extra is optional; when it is missing or empty, the layout's default title
        // stays.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void onRequestFail(String msg) {
        hideLoading();
        // An empty or null message hides the loading indicator without showing a toast.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initcode(DataBean bean) {
        hideLoading();
        // A code of 0 means the SMS was sent; any other code leaves the button ready for another
        // try.
        if (bean.code == 0) {
            Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
            // 验证码倒计时
            int color = AppThemeManager.getAccentColor() & 0x00FFFFFF;
            String color1 = String.format("#%06X", color);
            String color2 = String.format("#80%06X", color);
            CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(btnSmsCode, 60000, 1000, color1, color2);
            mCountDownTimerUtils.start();
        } else {
            btnSmsCode.setText("重新发送");
            Toast.makeText(this, "验证码发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initAdapter(DataBean bean) {
        hideLoading();
        // Success is judged by the message text, not by bean.code; any other message is only shown
        // as a toast and the user stays on this screen.
        if (bean.msg.equals("success")) {
            Toast.makeText(this, "" + bean.msg, Toast.LENGTH_SHORT).show();
            // The stored "userid" is removed and all activities are cleared before login opens, so
            // the user must sign in again with the new password.
            SPUtils.getInstance().remove("userid");
            ActiivtyStack.getScreenManager().clearAllActivity();
            Intent intent = new Intent(UpdateActivity.this, LoginPasswordActivity.class);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "" + bean.msg, Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    public int bandLayout() {
        return R.layout.activity_update;
    }
}
