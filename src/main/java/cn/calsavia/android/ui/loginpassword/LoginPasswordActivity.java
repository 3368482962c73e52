/*
 * Login screen with two tabs, verification-code login and password login, plus an optional
 * one-click login. Each login button first validates its own fields. If the agreement checkbox is
 * unticked, the button opens a dialog whose confirm action ticks the box and then runs the same
 * login step. Results come back through the LoginPasswordContract.View callbacks. initAdapter
 * stores the token and either finishes straight away or, when no user id came back, asks the
 * presenter for user info, which arrives in initUserInfo. saveUserDataAndFinish then persists the
 * user and either returns RESULT_OK to the add-to-bookshelf caller or opens MainActivity.
 */
package cn.calsavia.android.ui.loginpassword;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.PendingSyncRetryManager;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.forgetpassword.ForgetPasswordActivity;
import cn.calsavia.android.ui.loginpassword.contract.LoginPasswordContract;
import cn.calsavia.android.ui.loginpassword.presenter.LoginPasswordPresenter;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.CountDownTimerUtils;
import cn.calsavia.android.util.OneKeyLoginManager;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.Gson;

public class LoginPasswordActivity extends BaseActivity<LoginPasswordPresenter> implements LoginPasswordContract.View {
    /**
     * Phone field of the code form; read by both the get-code and code-login buttons.
     */
    private EditText editText1;
    /**
     * Password field of the password form; its trimmed text must be at least 6 characters before
     * login is sent.
     */
    private EditText editText2;
    private EditText etPwdPhone;   // 密码登录用手机号
    private EditText etCode;       // 验证码
    private Button btnLogin;       // 密码登录按钮
    private Button btnCodeLogin;   // 验证码登录按钮
    private Button btnGetCode;     // 获取验证码按钮
    private Button btnOneclickLogin; // 一键登录按钮
    private TextView tvForgetpassword; // 忘记密码
    private TextView tv_service;
    private TextView tv_privacy;
    private CheckBox cb;
    private ImageView ivEye;

    // 表单区域
    private LinearLayout layoutCodeBody;
    private LinearLayout layoutPwdBody;

    // tab 头部
    private TextView tvTabCode;
    private TextView tvTabPwd;
    private View viewIndicatorCode;
    private View viewIndicatorPwd;

    /**
     * Drives the eye toggle; true means editText2 shows the password as plain text.
     */
    private boolean pwdVisible = false;
    /** 当前展示的表单：0=code(验证码登录), 1=pwd(密码登录) */
    private int currentForm = 0;

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    protected void onAdaptiveConfigurationChanged(android.content.res.Configuration newConfig) {
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_loginpassword;
    }

    @Override
    public void initView() {
        editText1 = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        etPwdPhone = findViewById(R.id.et_pwd_phone);
        etCode = findViewById(R.id.et_code);
        btnLogin = findViewById(R.id.btn_login);
        btnCodeLogin = findViewById(R.id.btn_code_login);
        btnGetCode = findViewById(R.id.btn_get_code);
        btnOneclickLogin = findViewById(R.id.btn_oneclick_login);
        View topView = findViewById(R.id.view_top);
        tvForgetpassword = findViewById(R.id.tv_forgetpassword);
        tv_service = findViewById(R.id.tv_service);
        tv_privacy = findViewById(R.id.tv_privacy);
        cb = findViewById(R.id.cb);

        layoutCodeBody = findViewById(R.id.layout_code_body);
        layoutPwdBody = findViewById(R.id.layout_pwd_body);

        tvTabCode = findViewById(R.id.tv_tab_code);
        tvTabPwd = findViewById(R.id.tv_tab_pwd);
        viewIndicatorCode = findViewById(R.id.view_indicator_code);
        viewIndicatorPwd = findViewById(R.id.view_indicator_pwd);

        ImageView ivBack = findViewById(R.id.iv_back);
        ivEye = findViewById(R.id.iv_eye);

        // Lays the top view out under a transparent system window area.
        setTransparentForWindow(topView);

        ivBack.setOnClickListener(v -> finish());

        // 不支持一键登录SDK时隐藏按钮
        if (!OneKeyLoginManager.isSdkSupported()) {
            btnOneclickLogin.setVisibility(View.GONE);
        }

        initListener();
        // The code form is the default tab each time the views are set up.
        showCodeForm();
    }

    @Override
    public void initData() {
        // mPresenter is only assigned here; the click handlers read it at click time, so it must
        // exist before the user can tap a button.
        mPresenter = new LoginPasswordPresenter(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared one-click login singleton once this screen is gone.
        OneKeyLoginManager.getInstance().release();
    }

    private void initListener() {
        // 密码登录：未勾选则弹窗（点击确认勾选并执行登录）
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPwdPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(LoginPasswordActivity.this, "请输入账号/手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length is checked on the trimmed text: for example "12345 " trims to 5
                // characters and is rejected.
                if (TextUtils.isEmpty(editText2.getText().toString().trim())
                        || editText2.getText().toString().trim().length() < 6) {
                    Toast.makeText(LoginPasswordActivity.this, "密码为空或长度不够6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Validation has already passed here, so the dialog's confirm action can call
                // doPwdLogin without checking again.
                if (!cb.isChecked()) {
                    showAgreeDialog(() -> doPwdLogin());
                    return;
                }
                doPwdLogin();
            }
        });

        // 验证码登录：未勾选则弹窗
        btnCodeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editText1.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(LoginPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                String code = etCode.getText().toString().trim();
                // Codes shorter than 6 characters are rejected; longer ones are passed on
                // unchanged.
                if (TextUtils.isEmpty(code) || code.length() < 6) {
                    Toast.makeText(LoginPasswordActivity.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!cb.isChecked()) {
                    showAgreeDialog(() -> doCodeLogin());
                    return;
                }
                doCodeLogin();
            }
        });

        // 获取验证码
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editText1.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(LoginPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // No loading indicator is shown for this request; the outcome arrives in initcode.
                mPresenter.getCode(phone);
            }
        });

        // 一键登录：未勾选则弹窗
        btnOneclickLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cb.isChecked()) {
                    showAgreeDialog(() -> doOneclickLogin());
                    return;
                }
                doOneclickLogin();
            }
        });

        // tab 切换
        tvTabCode.setOnClickListener(v -> showCodeForm());
        tvTabPwd.setOnClickListener(v -> showPwdForm());

        // 密码显隐
        ivEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdVisible = !pwdVisible;
                // Swapping the input type switches between masked and visible password text while
                // keeping the text class.
                editText2.setInputType(pwdVisible
                        ? (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        : (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Moves the cursor back to the end after the input type is replaced.
                editText2.setSelection(editText2.getText().length());
                ivEye.setImageResource(pwdVisible ? R.drawable.ic_login_eye : R.drawable.ic_login_eye_off);
            }
        });

        //服务条款
        tv_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginPasswordActivity.this, WebViewActivity.class);
                intent.putExtra("weburl", "https://server.reader.example/api/policy?type=service");
                intent.putExtra("title", "服务条款");
                startActivity(intent);
            }
        });

        //隐私协议
        tv_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginPasswordActivity.this, WebViewActivity.class);
                intent.putExtra("weburl", "https://server.reader.example/api/policy?type=privacy");
                intent.putExtra("title", "隐私协议");
                startActivity(intent);
            }
        });

        // Shared by the three text fields below; it only calls updateLoginButtonState, so the
        // buttons stay enabled whatever is typed. etCode has no watcher.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        };

        editText1.addTextChangedListener(watcher);
        editText2.addTextChangedListener(watcher);
        etPwdPhone.addTextChangedListener(watcher);

        // 协议勾选状态变化时更新按钮状态
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> updateLoginButtonState());

        tvForgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginPasswordActivity.this, ForgetPasswordActivity.class));
                // This screen is closed once the reset screen opens, so going back from it does
                // not return here.
                finish();
            }
        });
    }

    /**
     * Re-reads the fields instead of taking the values checked in the click handler, because the
     * dialog path runs this later.
     */
    private void doPwdLogin() {
        String phone = etPwdPhone.getText().toString().trim();
        showLoading();
        mPresenter.loginPassword(phone, editText2.getText().toString().trim());
    }

    private void doCodeLogin() {
        String phone = editText1.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        showLoading();
        mPresenter.loginByCode(phone, code);
    }

    private void doOneclickLogin() {
        showLoading();
        // The loading indicator is hidden on both SDK outcomes. On success the token goes to the
        // presenter, whose result comes back through the view callbacks.
        OneKeyLoginManager.getInstance().login(LoginPasswordActivity.this, new OneKeyLoginManager.Callback() {
            @Override
            public void onSuccess(String token) {
                hideLoading();
                mPresenter.loginOneClick(token);
            }

            @Override
            public void onFail(String msg) {
                hideLoading();
                // An empty failure message shows no toast, so a silent failure just hides the
                // loading indicator.
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(LoginPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 弹出协议同意提示，未勾选时使用。确认后勾选并执行 onConfirmed。 */
    private void showAgreeDialog(Runnable onConfirmed) {
        // Span ranges are character offsets in this string: 《 of 《服务条款》 is at index 7 and the span
        // ends before index 13. The second span, 14 to 20, covers 《隐私政策》 exactly, with 和 at index
        // 13 left out. Editing this text means recomputing both ranges.
        String hint = "请先阅读并同意《服务条款》和《隐私政策》后再登录";
        SpannableString content = new SpannableString(hint);
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openServiceTerms();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.brand_main));
                ds.setUnderlineText(true);
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 《服务条款》
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.brand_main));
                ds.setUnderlineText(true);
            }
        }, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 《隐私政策》

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage(content)
                .setPositiveButton("确认", (dialogInterface, which) -> {
                    // Confirming ticks the box first, so a later click goes straight to login
                    // without the dialog.
                    cb.setChecked(true);
                    if (onConfirmed != null) {
                        onConfirmed.run();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // The dialog must be shown before its message TextView can be found.
        dialog.show();
        TextView tvMsg = dialog.findViewById(android.R.id.message);
        if (tvMsg != null) {
            // Without LinkMovementMethod the ClickableSpans ignore taps; highlight colour 0 stops
            // the tapped link from being tinted.
            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            tvMsg.setHighlightColor(0);
        }
    }

    private void openServiceTerms() {
        // Sends the same weburl and title extras as the tv_service click handler.
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("weburl", "https://server.reader.example/api/policy?type=service");
        intent.putExtra("title", "服务条款");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        // Sends the same weburl and title extras as the tv_privacy click handler.
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("weburl", "https://server.reader.example/api/policy?type=privacy");
        intent.putExtra("title", "隐私协议");
        startActivity(intent);
    }

    /** 切换到验证码登录表单 */
    private void showCodeForm() {
        // Each form switch sets the style of both tabs, so the result does not depend on which tab
        // was shown before.
        currentForm = 0;
        layoutCodeBody.setVisibility(View.VISIBLE);
        layoutPwdBody.setVisibility(View.GONE);
        btnCodeLogin.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);
        tvTabCode.setTextColor(getResources().getColor(R.color.brand_main));
        tvTabCode.setTextSize(16);
        tvTabCode.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvTabPwd.setTextColor(getResources().getColor(R.color.text_third));
        tvTabPwd.setTextSize(16);
        tvTabPwd.setTypeface(android.graphics.Typeface.DEFAULT);
        viewIndicatorCode.setVisibility(View.VISIBLE);
        viewIndicatorPwd.setVisibility(View.GONE);
    }

    /** 切换到密码登录表单 */
    private void showPwdForm() {
        // Mirror of showCodeForm: shows the password body and btnLogin, and moves the bold brand
        // colour and the indicator to the password tab.
        currentForm = 1;
        layoutCodeBody.setVisibility(View.GONE);
        layoutPwdBody.setVisibility(View.VISIBLE);
        btnCodeLogin.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);
        tvTabPwd.setTextColor(getResources().getColor(R.color.brand_main));
        tvTabPwd.setTextSize(16);
        tvTabPwd.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvTabCode.setTextColor(getResources().getColor(R.color.text_third));
        tvTabCode.setTextSize(16);
        tvTabCode.setTypeface(android.graphics.Typeface.DEFAULT);
        viewIndicatorPwd.setVisibility(View.VISIBLE);
        viewIndicatorCode.setVisibility(View.GONE);
    }

    private void updateLoginButtonState() {
        // 所有按钮始终可点击，未勾选协议时点击会弹窗提示
    }

    @Override
    public void initcode(DataBean dataBean) {
        hideLoading();
        // Only a non-null response with code 0 counts as sent. A null from a failed request, or
        // any other code, just relabels the button so the user can try again.
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
            // Counts down 60000 ms in 1000 ms steps, so the button shows 60 ticks, using the two
            // colour strings for its normal and dimmed states.
            CountDownTimerUtils timerUtils = new CountDownTimerUtils(btnGetCode, 60000, 1000, "#3D6EF7", "#803D6EF7");
            timerUtils.start();
        } else {
            btnGetCode.setText("重新获取");
        }
    }

    @Override
    public void initAdapter(LoginBean loginBean) {
        if (loginBean != null) {
            // The token is stored even when user info still has to be fetched, so the follow-up
            // getUserInfo request can use it.
            if (!TextUtils.isEmpty(loginBean.getToken())) {
                SPUtils.getInstance().putString("token", loginBean.getToken());
            }
            Integer userId = loginBean.getId();
            // An id that is null or not positive, such as 0, means the login response carried no
            // user, so the loading indicator stays up during the extra request.
            if (userId != null && userId > 0) {
                // 登录接口已返回用户信息，直接保存并结束
                saveUserDataAndFinish(loginBean);
            } else {
                // 登录接口未返回用户 id，通过 getUserInfo 获取用户信息
                mPresenter.getUserInfo();
            }
        } else {
            // A failed login only hides the loading indicator here; no message is shown.
            hideLoading();
        }
    }

    @Override
    public void initUserInfo(LoginBean userInfo) {
        // On success saveUserDataAndFinish hides the loading indicator itself; only the failure
        // branch hides it here and tells the user.
        if (userInfo != null) {
            saveUserDataAndFinish(userInfo);
        } else {
            hideLoading();
            Toast.makeText(this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOneClickLoginFail(String msg) {
        hideLoading();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void saveUserDataAndFinish(LoginBean loginBean) {
        hideLoading();
        // The whole bean is saved as JSON under "userData" even when it has no id.
        String userJson = new Gson().toJson(loginBean);
        SPUtils.getInstance().putString("userData", userJson);
        // userid, username and the pending-sync retry start only when an id is present; with a
        // null id just userData is written.
        if (loginBean.getId() != null) {
            SPUtils.getInstance().putString("userid", loginBean.getId().toString());
            SPUtils.getInstance().putString("username", loginBean.getNickname());
            PendingSyncRetryManager.onUserLoggedIn(this);
        }

        // 检查是否是从加入书架流程跳转过来的
        String forAddBookshelf = SPUtils.getInstance().getString("for_add_bookshelf", "");

        // The flag is read from shared preferences, so it must have been set to "1" before this
        // screen was opened.
        if ("1".equals(forAddBookshelf)) {
            // 登录成功，返回上一页
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            // Clearing the flag makes the next login go to MainActivity instead of returning here
            // again.
            SPUtils.getInstance().putString("for_add_bookshelf", "");
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The normal path starts MainActivity and closes this screen, so back does not return to
        // the login form.
        startActivity(new Intent(LoginPasswordActivity.this, MainActivity.class));
        Toast.makeText(LoginPasswordActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
