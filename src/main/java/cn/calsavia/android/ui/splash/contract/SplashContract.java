/*
 * Declares the splash screen's MVP pair: the model sends a version-update request to a callback
 * observer, and the view receives the returned data.
 */
package cn.calsavia.android.ui.splash.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface SplashContract {
    interface Model extends IModel {
        void requestUpdate(String version, CallObserver observer);

    }
    interface View extends IView {
        void responseUpdate(DataBean update);
    }
}
