/*
 * Turns view actions into model requests and routes each result back to the view. All three login
 * flows report success through initAdapter and failure through onOneClickLoginFail. User info
 * reports through initUserInfo, and code requests report through initcode. The constructor creates
 * its own LoginPasswordModel for each presenter; mModel and mView come from BasePresenter.
 * Callbacks arrive on the main thread, as the model arranges.
 */
package cn.calsavia.android.ui.loginpassword.presenter;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.loginpassword.contract.LoginPasswordContract;
import cn.calsavia.android.ui.loginpassword.model.LoginPasswordModel;

public class LoginPasswordPresenter extends BasePresenter<LoginPasswordContract.Model, LoginPasswordContract.View> {


    public LoginPasswordPresenter(LoginPasswordContract.View mView) {
        super(new LoginPasswordModel(), mView);
    }

    public void loginPassword(String user,String pwd) {
        mModel.requestloginpassword(user,pwd,new CallObserver<LoginBean>() {

            @Override
            public void success(LoginBean bean) {
                // initAdapter receives the login result here, as it does for one-click and code
                // logins.
                mView.initAdapter(bean);
            }

            @Override
            public void fail(String msg) {
                mView.onOneClickLoginFail(msg);
            }
        });
    }

    public void loginOneClick(String token) {
        mModel.requestOneClickLogin(token, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean bean) {
                mView.initAdapter(bean);
            }

            @Override
            public void fail(String msg) {
                mView.onOneClickLoginFail(msg);
            }
        });
    }

    public void getUserInfo() {
        mModel.requestUserInfo(new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean bean) {
                mView.initUserInfo(bean);
            }

            @Override
            public void fail(String msg) {
                // A failure is also reported through initUserInfo, with null, so the view must
                // treat null as no user info.
                mView.initUserInfo(null);
            }
        });
    }

    public void getCode(String phone) {
        // Every code request from this presenter uses the fixed scene value 101.
        mModel.requestcode(phone, 101, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {
                mView.onOneClickLoginFail(msg);
            }

            @Override
            public void onNext(DataBean dataBean) {
                // The base handling runs first. initcode then gets the whole DataBean on every
                // onNext, so the view sees the response wrapper itself.
                super.onNext(dataBean);
                mView.initcode(dataBean);
            }
        });
    }

    public void loginByCode(String mobile, String code) {
        mModel.requestLoginByCode(mobile, code, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean bean) {
                mView.initAdapter(bean);
            }

            @Override
            public void fail(String msg) {
                mView.onOneClickLoginFail(msg);
            }
        });
    }
}
