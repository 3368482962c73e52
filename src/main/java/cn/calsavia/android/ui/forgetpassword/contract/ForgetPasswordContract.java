/*
 * Declares the password-reset screen's two sides. The model sends a reset or a code request and
 * reports the response to an observer. The view receives each response as a DataBean.
 */
package cn.calsavia.android.ui.forgetpassword.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface ForgetPasswordContract {
    interface Model extends IModel {
        /**
         * The code argument comes first here and in the presenter, but the model reorders it for
         * the API call.
         */
        void updatePwd(String cpacha,String newPwd, String phone, CallObserver observer);
        void requestcode(String phone,CallObserver observer);
    }

    interface View extends IView {
        void initAdapter(DataBean dataBean);

        void initcode(DataBean dataBean);
    }
}
