/*
 * Declares the login screen's MVP contract: the View receives the results of login, user-info and
 * verification-code requests, and the Model issues those requests and delivers each outcome to a
 * CallObserver. The presenter pairs each Model call with the View callbacks.
 */
package cn.calsavia.android.ui.loginpassword.contract;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface LoginPasswordContract {
    interface View extends IView {
        void initAdapter(LoginBean loginBean);
        // 失败
        void onOneClickLoginFail(String errorMessage);
        void initUserInfo(LoginBean loginResponse);
        void initcode(DataBean dataBean);
    }

    interface Model extends IModel {
        void requestloginpassword(String user,String pwd, CallObserver<LoginBean> callBack);
        void requestOneClickLogin(String token, CallObserver<LoginBean> callBack);
        void requestUserInfo(CallObserver<LoginBean> callBack);
        void requestcode(String phone, int scene, CallObserver callBack);
        void requestLoginByCode(String mobile, String code, CallObserver<LoginBean> callBack);
    }
}
