/*
 * Links the register view to a `RegisterModel` it creates itself. Each public method starts one
 * model request and turns the result into a view callback. Registration and code login share
 * `initAdapter`: it gets the `LoginBean` on success and null on failure, so the view must test for
 * null. `getCode` hooks `onNext`/`onError` instead of `success`/`fail` to pass the raw `DataBean`
 * wrapper. One-click login has its own success and failure callbacks that carry the message.
 */
package cn.calsavia.android.ui.register.presenter;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.register.contract.RegisterContract;
import cn.calsavia.android.ui.register.model.RegisterModel;

public class RegisterPresenter extends BasePresenter<RegisterContract.Model, RegisterContract.View> {

    public RegisterPresenter(RegisterContract.View mView) {
        // `mModel` and `mView`, used by every method below, are the model built here and the view
        // passed in, held by `BasePresenter`.
        super(new RegisterModel(), mView);
    }

    /**
     * 注册
     * @param mobile
     * @param password
     * @param code
     */
    public void register(String mobile,String password,String code){
        mModel.requestregister(mobile, password, code, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean loginBean) {
                mView.initAdapter(loginBean);
            }

            @Override
            public void fail(String message) {
                // The failure message is dropped; null is the view's only sign that registration
                // failed.
                mView.initAdapter(null);
            }

        });
    }

    /**
     * 验证码登录
     * @param mobile
     * @param code
     */
    public void codeRegister(String mobile, String code) {
        mModel.requestCodeRegister(mobile, code, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean loginBean) {
                mView.initAdapter(loginBean);
            }

            @Override
            public void fail(String message) {
                // Same contract as `register`: null means the code login failed and no message is
                // passed on.
                mView.initAdapter(null);
            }
        });
    }

    public void getCode(String phone,int type) {
        // The `success` and `fail` overrides stay empty because the view is driven from `onNext`
        // and `onError` instead.
        mModel.requestcode(phone, type, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean value) {
                // `super.onNext` runs before the view sees the value, so the base observer's own
                // handling still happens. The view then gets the whole `DataBean`, whatever its
                // code.
                super.onNext(value);
                mView.initcode(value);
            }

            // A non-zero code already reaches the view through onNext; only a failed request
            // is forwarded here, as null.
            @Override
            public void onError(Throwable e) {
                // `super.onError` is not called, so the view's null is the only reaction to a
                // transport error here.
                mView.initcode(null);
            }

            @Override
            public void fail(String message) {

            }
        });
    }

    public void oneClickLogin(String accessToken) {
        // This flow forwards failures through its own callback, so the view must handle
        // both outcomes.
        mModel.requestOneClickLogin(accessToken, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean loginBean) {
                mView.onOneClickLoginSuccess(loginBean);
            }

            @Override
            public void fail(String msg) {
                mView.onOneClickLoginFail(msg);
            }
        });
    }
    
}
