/*
 * Account security screen that shows the bound phone number masked and runs SMS-verified flows
 * through chained dialogs. Each flow starts in showVerifyDialog. It hands the number and code
 * through an OnVerified callback to a second step: a password dialog, a new-number dialog, or a
 * direct callApi. Requests run on an io thread and report back on the main thread with a toast.
 * currentMobile is the shared state. It is read from the stored userData at creation, shown by
 * bindCurrentMobile, and replaced after a successful change or bind. Deleting the account clears
 * stored login keys and opens the login screen.
 */
package cn.calsavia.android.ui.security;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.calsavia.android.ActiivtyStack;
import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubDialogs;
import cn.calsavia.android.util.SubTheme;

import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * 账号安全中心：展示当前绑定手机号，支持设置密码、更换手机号、绑定手机号、验证手机号、注销账号。
 */
public class SecurityCenterActivity extends AppCompatActivity implements CustomAdapt {

    /** 注销确认时需输入的文字 */
    private static final String CONFIRM_DELETE_TEXT = "确定注销账号";

    /**
     * Clickable rows, one per flow; each opens its first dialog.
     */
    private LinearLayout rlSetPassword;
    private LinearLayout rlChangeMobile;
    private LinearLayout rlBindMobile;
    private LinearLayout rlVerifyMobile;
    private LinearLayout rlDeleteAccount;

    /**
     * Starts empty, which the screen treats as no bound number. It prefills the first dialog and
     * is overwritten after a successful change or bind.
     */
    private String currentMobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_center);

        View viewTop = findViewById(R.id.view_top);
        // Status bar styling and top padding are applied only when the layout contains view_top.
        if (viewTop != null) {
            StatueBarUtils.setTransparentForWindow(this);
            StatueBarUtils.darkModeForM(getWindow(), !AppThemeManager.isDarkMode());
            StatueBarUtils.setPaddingTop(this, viewTop);
        }
        AdaptiveUtils.applyContentColumnLimit(this);

        ImageView ivBack = findViewById(R.id.iv_back);
        rlSetPassword = findViewById(R.id.rl_set_password);
        rlChangeMobile = findViewById(R.id.rl_change_mobile);
        rlBindMobile = findViewById(R.id.rl_bind_mobile);
        rlVerifyMobile = findViewById(R.id.rl_verify_mobile);
        rlDeleteAccount = findViewById(R.id.rl_delete_account);

        ivBack.setOnClickListener(v -> finish());

        // 设置密码：流程1，验证原手机号 → 设置密码
        rlSetPassword.setOnClickListener(v ->
                showVerifyDialog("设置密码", 103, (mobile, code) -> showSetPasswordDialog(mobile, code)));

        // 更换手机号：流程2，验证原手机号 → 输入新手机号+验证码 → changeMobile
        rlChangeMobile.setOnClickListener(v ->
                showVerifyDialog("更换手机号", 103, (mobile, code) -> showNewMobileDialog("更换手机号", 104, mobile, code)));

        // 绑定手机号：流程3，验证原手机号 → 输入新手机号+验证码 → bindMobile
        rlBindMobile.setOnClickListener(v ->
                showVerifyDialog("绑定手机号", 103, (mobile, code) -> showNewMobileDialog("绑定手机号", 105, mobile, code)));

        // 验证手机号：流程4，获取验证码 → 验证 → verifyMobile
        rlVerifyMobile.setOnClickListener(v ->
                showVerifyDialog("验证手机号", 103, (mobile, code) -> callApi("verifyMobile", mobile, code, null, null)));

        // 注销账号：用户输入确认文字后执行注销
        if (rlDeleteAccount != null) {
            // deleteAccount is passed as a method reference, so no delete request starts unless
            // SubDialogs invokes it after the danger dialog.
            rlDeleteAccount.setOnClickListener(v -> SubDialogs.confirmDangerInput(this,
                    "注销账号",
                    "注销后将永久删除账号、云端书架、笔记与同步数据，且无法恢复。本机已下载的书籍不受影响。",
                    CONFIRM_DELETE_TEXT,
                    "请输入下方文字以继续",
                    "确定注销",
                    "取消",
                    this::deleteAccount));
        }

        // Order matters: the stored number must be loaded before bindCurrentMobile reads
        // currentMobile, or the label would always say no number is bound.
        loadCurrentMobile();
        bindCurrentMobile();
        SubTheme.apply(this);
    }

    /** 脱敏展示当前绑定的手机号，无手机号时提示 */
    private void bindCurrentMobile() {
        TextView tvMobile = findViewById(R.id.tv_mobile);
        // Layouts without tv_mobile skip the label silently.
        if (tvMobile == null) return;
        if (TextUtils.isEmpty(currentMobile)) {
            tvMobile.setText("未绑定手机号");
        } else {
            String masked = maskMobile(currentMobile);
            tvMobile.setText(masked);
        }
    }

    /** 手机号脱敏：前3位 + **** + 后4位 */
    private String maskMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) return mobile;
        // Numbers of 11 or more characters keep the first three and the last four; for example
        // "12345678901" becomes "123****8901". Shorter values, such as "12345", come back
        // unmasked.
        if (mobile.length() >= 11) {
            return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
        }
        return mobile;
    }

    /** 从本地 userData 读取当前账号手机号 */
    private void loadCurrentMobile() {
        // Any failure is swallowed and leaves currentMobile as it was: stored data that is not a
        // JSON object, or a mobile value that cannot be read as a string. A JSON null mobile is
        // skipped without an exception.
        try {
            String userData = SPUtils.getInstance().getString("userData");
            if (!TextUtils.isEmpty(userData)) {
                JsonObject obj = new JsonParser().parse(userData).getAsJsonObject();
                if (obj.has("mobile") && !obj.get("mobile").isJsonNull()) {
                    currentMobile = obj.get("mobile").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** 请求注销账号接口；成功后清除登录并跳转登录页 */
    private void deleteAccount() {
        // A fresh Api client is built for each request from the NETWORK product type; the same
        // pattern appears in getCode and callApi.
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.deleteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    // This check is looser than the other requests: either code 0 or a message of
                    // exactly "success" counts as deleted.
                    if (bean != null && (bean.code == 0 || "success".equals(bean.msg))) {
                        Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show();
                        clearLoginStateAndToLogin();
                    } else {
                        // On failure the server message is shown if present, otherwise a generic
                        // text; the user stays logged in.
                        Toast.makeText(this, bean != null && bean.msg != null ? bean.msg : "注销失败", Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> Toast.makeText(this, "网络异常，请重试", Toast.LENGTH_SHORT).show());
    }

    /** 清除登录信息并跳转到登录页，结束当前栈 */
    private void clearLoginStateAndToLogin() {
        // The four stored login keys are removed first, then the activity stack is cleared, and
        // only then is the login screen started.
        SPUtils.getInstance().remove("userid");
        SPUtils.getInstance().remove("imageurl");
        SPUtils.getInstance().remove("userData");
        SPUtils.getInstance().remove("token");
        ActiivtyStack.getScreenManager().clearAllActivity();
        startActivity(new Intent(this, LoginPasswordActivity.class));
        finish();
    }

    /**
     * Carries the number and code confirmed in the first dialog to the next step. Those values are
     * only length- and format-checked locally; the server sees them later, when callApi sends them
     * again.
     */
    private interface OnVerified {
        void run(String mobile, String code);
    }

    /**
     * 第一步弹窗：输入原手机号并获取短信验证码。
     */
    private void showVerifyDialog(String title, int scene, OnVerified onVerified) {
        // The same dialog_bind_mobile layout also serves the new-number step; inflating with a
        // null root leaves it unattached until setView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bind_mobile, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvSub = view.findViewById(R.id.tv_dialog_sub);
        EditText etMobile = view.findViewById(R.id.et_new_mobile);
        EditText etCode = view.findViewById(R.id.et_sms_code);
        Button btnGetCode = view.findViewById(R.id.btn_get_code);
        Button btnSubmit = view.findViewById(R.id.btn_submit);

        tvTitle.setText(title);
        if (tvSub != null) tvSub.setText("验证码将发送至当前绑定的手机号");
        // The field is prefilled but stays editable, so the number that is used is whatever the
        // field holds at click time, not currentMobile.
        if (!TextUtils.isEmpty(currentMobile)) {
            etMobile.setText(currentMobile);
            etMobile.setSelection(currentMobile.length());
        }

        // A cancelable dialog dropped with back or outside tap ends the flow without calling
        // onVerified.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
        dialog.show();
        SubDialogs.cardWindow(dialog);
        SubTheme.apply(view);

        btnGetCode.setOnClickListener(v -> {
            String mobile = etMobile.getText().toString().trim();
            if (TextUtils.isEmpty(mobile) || !RegexUtils.isMobileExact(mobile)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // The button is disabled before the request so repeated taps cannot send several
            // codes. getCode enables it again on failure, or startCountDown does once the
            // countdown ends.
            btnGetCode.setEnabled(false);
            getCode(mobile, scene, btnGetCode);
        });

        btnSubmit.setOnClickListener(v -> {
            String mobile = etMobile.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            // Submit does not require a code to have been requested; it checks only the number
            // format and the code length.
            if (TextUtils.isEmpty(mobile) || !RegexUtils.isMobileExact(mobile)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any code of six or more characters passes; digits are not enforced, so "abcdef" is
            // accepted here.
            if (TextUtils.isEmpty(code) || code.length() < 6) {
                Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is dismissed before the callback, so the next dialog or request starts on
            // a screen with no dialog left open.
            dialog.dismiss();
            onVerified.run(mobile, code);
        });
    }

    /**
     * 第二步弹窗（更换/绑定手机号）：输入新手机号和验证码；提交后 oldMobile 为第一步的 mobile，oldCode 为第一步验证码。
     */
    private void showNewMobileDialog(String title, int scene, String oldMobile, String oldCode) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bind_mobile, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvSub = view.findViewById(R.id.tv_dialog_sub);
        EditText etMobile = view.findViewById(R.id.et_new_mobile);
        EditText etCode = view.findViewById(R.id.et_sms_code);
        Button btnGetCode = view.findViewById(R.id.btn_get_code);
        Button btnSubmit = view.findViewById(R.id.btn_submit);

        tvTitle.setText(title);
        // Unlike the first step, nothing is prefilled, because this step expects a different
        // number.
        if (tvSub != null) tvSub.setText("请填写新手机号，验证码将发送至该号码");

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
        dialog.show();
        SubDialogs.cardWindow(dialog);
        SubTheme.apply(view);

        btnGetCode.setOnClickListener(v -> {
            String newMobile = etMobile.getText().toString().trim();
            if (TextUtils.isEmpty(newMobile) || !RegexUtils.isMobileExact(newMobile)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            btnGetCode.setEnabled(false);
            // The code goes to the new number with this step's scene: 104 for a change, 105 for a
            // bind, as set in onCreate.
            getCode(newMobile, scene, btnGetCode);
        });

        btnSubmit.setOnClickListener(v -> {
            String newMobile = etMobile.getText().toString().trim();
            String newCode = etCode.getText().toString().trim();
            if (TextUtils.isEmpty(newMobile) || !RegexUtils.isMobileExact(newMobile)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(newCode) || newCode.length() < 6) {
                Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // Only scene 104 selects changeMobile; any other value, such as 105, selects
            // bindMobile.
            String action = scene == 104 ? "changeMobile" : "bindMobile";
            // 第一步 verify → 第二步 verify → callApi(action, oldMobile, oldCode, newMobile, newCode)
            callApi(action, oldMobile, oldCode, newMobile, newCode);
        });
    }

    /**
     * 流程1 第二步，设置密码弹窗。
     */
    private void showSetPasswordDialog(String mobile, String code) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sub_input, null);
        EditText etInput = view.findViewById(R.id.et_input);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
        dialog.show();
        SubDialogs.cardWindow(dialog);
        SubTheme.apply(view);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Confirm validates the password before closing, so the dialog stays open after a rejected
        // password.
        btnConfirm.setOnClickListener(v -> {
            String password = etInput.getText().toString().trim();
            // The password is trimmed before the check: "  abc12  " becomes "abc12", whose length
            // of 5 is rejected.
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // newMobile is null, so after success callApi leaves the stored number alone; the
            // password goes in the pwdOrNewCode slot.
            callApi("setPassword", mobile, code, null, password);
        });
    }

    /**
     * 发送短信验证码。scene=103 验证原手机号，104 更换手机号，105 绑定手机号。
     */
    private void getCode(String mobile, int scene, Button btn) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.getCode(mobile, scene)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    // Only code 0 counts as sent; any other code, or a null body, re-enables the
                    // button with the server message or a fallback text.
                    if (bean != null && bean.code == 0) {
                        Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        startCountDown(btn);
                    } else {
                        btn.setEnabled(true);
                        Toast.makeText(this, bean != null && bean.msg != null ? bean.msg : "发送失败", Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> {
                    btn.setEnabled(true);
                    Toast.makeText(this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * 验证码按钮 60 秒倒计时。
     */
    private void startCountDown(final Button btn) {
        // The handler uses the main looper so the button can be updated from the runnable. The
        // one-element array lets the anonymous Runnable change the counter.
        Handler handler = new Handler(Looper.getMainLooper());
        final int[] countDown = {60};
        btn.setText(countDown[0] + "s");
        btn.setEnabled(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Trace: the immediate post turns 60 into 59 at once. Each further tick one second
                // later decrements again. When the value reaches 0 the button reads "重新获取" and is
                // enabled, about 59 seconds after the first tick.
                countDown[0]--;
                if (countDown[0] > 0) {
                    btn.setText(countDown[0] + "s");
                    handler.postDelayed(this, 1000);
                } else {
                    btn.setText("重新获取");
                    btn.setEnabled(true);
                }
            }
        };
        // post rather than postDelayed, so the "60s" set just above is replaced by "59s" almost
        // immediately.
        handler.post(runnable);
    }

    /**
     * 调用 verifyMobile / changeMobile / bindMobile / setPassword 接口。
     * setPassword 时 mobile=原手机号，code=原手机号验证码，pwdOrNewCode=新密码；changeMobile/bindMobile 时 pwdOrNewCode=新手机号验证码。
     * code=0 表示成功。
     */
    private void callApi(String action, String mobile, String code, String newMobile, String pwdOrNewCode) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        Observable<DataBean> req;
        // The action string picks the endpoint; an unknown action returns without any request or
        // toast.
        switch (action) {
            case "verifyMobile":
                req = api.verifyMobile(mobile, code);
                break;
            case "changeMobile":
                // Change and bind send both pairs: the old number with its code from step one, and
                // the new number with its own code.
                req = api.changeMobile(mobile, code, newMobile, pwdOrNewCode);
                break;
            case "bindMobile":
                req = api.bindMobile(mobile, code, newMobile, pwdOrNewCode);
                break;
            case "setPassword":
                req = api.setPassword(mobile, code, pwdOrNewCode);
                break;
            default:
                return;
        }
        req.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    // Success means code 0 only; the message is ignored on success.
                    if (bean != null && bean.code == 0) {
                        Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                        // newMobile is non-null only for change and bind, so verifyMobile and
                        // setPassword never touch the stored number.
                        if (newMobile != null) {
                            // The in-memory number is updated before the stored JSON. If userData
                            // is missing or unparsable, the save is skipped silently, but the
                            // label still shows the new number for this screen.
                            currentMobile = newMobile;
                            try {
                                JsonObject userData = new JsonParser().parse(SPUtils.getInstance().getString("userData")).getAsJsonObject();
                                userData.addProperty("mobile", newMobile);
                                SPUtils.getInstance().putString("userData", userData.toString());
                            } catch (Exception ignored) {
                            }
                            bindCurrentMobile();
                        }
                    } else {
                        Toast.makeText(this, bean != null && bean.msg != null ? bean.msg : "操作失败", Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> Toast.makeText(this, "网络异常，请重试", Toast.LENGTH_SHORT).show());
    }

    @Override
    public float getSizeInDp() {
        // Gives AutoSize the design width in dp; the value comes from AdaptiveUtils for this
        // activity.
        return AdaptiveUtils.autoSizeDesignWidthDp(this);
    }

    @Override
    public boolean isBaseOnWidth() {
        // true makes AutoSize scale this screen by width rather than height.
        return true;
    }
}
