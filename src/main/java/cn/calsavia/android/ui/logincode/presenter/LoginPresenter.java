/*
 * Connects a LoginContract.View to LoginModel: each public method fires one model request and maps
 * the CallObserver callbacks onto a single view method. A null argument to the view means the
 * request failed. getLogin reports through initAdapter, getUserInfo through initUserInfo, and
 * getCode through initcode. mModel and mView are reached through BasePresenter after the
 * constructor hands it a new LoginModel and the view.
 */
package cn.calsavia.android.ui.logincode.presenter;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.logincode.contract.LoginContract;
import cn.calsavia.android.ui.logincode.model.LoginModel;

public class LoginPresenter extends BasePresenter<LoginContract.Model, LoginContract.View> {
    public LoginPresenter(LoginContract.View view) {
        super(new LoginModel(), view);
    }


    public void getLogin(String phone, String code) {
        mModel.requestlogin(phone, code, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean dataBean) {
                mView.initAdapter(dataBean);
            }

            @Override
            public void fail(String msg) {
                mView.initAdapter(null);
            }
        });
    }

    public void getCode(String phone, int scene){
        mModel.requestcode(phone, scene, new CallObserver() {
            @Override
            public void success(Object o) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                // The view gets every response that reaches onNext, whatever its code, so initcode
                // must check the code itself. super.onNext is called first so the base observer
                // still sees the value.
                super.onNext(dataBean);
                mView.initcode(dataBean);
            }

            // A non-zero code already reaches the view through onNext; only a failed request
            // is forwarded here, as null.
            @Override
            public void onError(Throwable e) {
                mView.initcode(null);
            }

            @Override
            public void fail(String msg) {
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
                mView.initUserInfo(null);
            }
        });
    }

}
