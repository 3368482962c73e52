/*
 * Declares the settings screen's model–view contract: the model sends delete-account and logout
 * requests and reports back through a CallObserver, and the view receives the delete result or a
 * logout signal.
 */
package cn.calsavia.android.ui.seeting.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface SeetingContract {


    interface Model extends IModel {
        void deleteUser(CallObserver observer);

        void logout(CallObserver observer);
    }


    interface View extends IView {
        void initAdapter(DataBean bean);

        void logoutSuccess();


    }
}
