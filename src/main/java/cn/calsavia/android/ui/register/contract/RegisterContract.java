/*
 * Declares both sides of the register screen's MVP contract: Model sends the requests and reports
 * back through CallObserver, and View receives the results.
 */
package cn.calsavia.android.ui.register.contract;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface RegisterContract {
    interface Model extends IModel{

        /**
         * 根据手机号获取验证码
         */
        void requestcode(String tel, int type,CallObserver callBackListener);

        /**
         * 根据手机号和验证码注册
         */
        void requestregister(String tel, String smsCode, String smsTmplId, CallObserver<LoginBean> callBackListener);

        // 短信验证码注册
        void requestCodeRegister(String tel, String smsCode, CallObserver<LoginBean> callBackListener);

        // 一键登录
        void requestOneClickLogin(String credential, CallObserver<LoginBean> callBackListener);
    }

    interface View extends IView{

        void initcode(DataBean dataBean);
        /**
         * Delivers the registration result; RegisterActivity's version treats a null bean as
         * failure.
         */
        void initAdapter(LoginBean loginBean);
        // 一键登录成功回调
        void onOneClickLoginSuccess(LoginBean loginBean);
        // 一键登录失败回调
        void onOneClickLoginFail(String msg);
    }
}
