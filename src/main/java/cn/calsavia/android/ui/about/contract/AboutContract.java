/*
 * Declares the about screen's MVP pair: the model starts a version check for a type and reports to
 * a CallObserver, and the view receives the reply through responseUpdate.
 */
package cn.calsavia.android.ui.about.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface AboutContract {

    interface Model extends IModel {
        void requestUpdate(String type,CallObserver observer);
    }

    interface View extends IView {
        void responseUpdate(DataBean dataBean);
    }
}
