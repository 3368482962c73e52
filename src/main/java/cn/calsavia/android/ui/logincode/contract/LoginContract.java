/*
 * Declares the login screen's model and view contracts. The model sends code, login and user-info
 * requests that answer through CallObserver callbacks, and the view receives a DataBean for the
 * code request and LoginBean objects for login and user info.
 */
package cn.calsavia.android.ui.logincode.contract;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface LoginContract {

    interface Model extends IModel {
        void requestcode(String phone, int type, CallObserver callObserver);

        void requestlogin(String phone, String code, CallObserver<LoginBean> callObserver);

        void requestUserInfo(CallObserver<LoginBean> callObserver);
    }


    interface View extends IView {
        void initAdapter(LoginBean loginBean);

        void initcode(DataBean dataBean);

        void initUserInfo(LoginBean loginBean);
    }
}
