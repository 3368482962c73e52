/*
 * Defines the password-reset screen's contract: the Model sends a verification-code request and a
 * password update, each reporting through a CallObserver, and the View receives each result or an
 * error message.
 */
package cn.calsavia.android.ui.seeting.update.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface UpdateContract {
    interface Model extends IModel{
        void  updatePwd(String cpacha, String newPwd, String phone, CallObserver callObserver);
        void requestcode(String phone, CallObserver callObserver);
    }
    interface View extends IView {
        void initAdapter(DataBean dataBean);
        void onRequestFail(String errorMsg);
        void initcode(DataBean dataBean);
    }
}
