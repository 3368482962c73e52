/*
 * Links the splash view to SplashModel. requestUpdate passes the version to the model along with a
 * new CallObserver for each call. Every DataBean that reaches onNext first goes through the base
 * observer's onNext and is then handed to the view's responseUpdate.
 */
package cn.calsavia.android.ui.splash.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.splash.contract.SplashContract;
import cn.calsavia.android.ui.splash.model.SplashModel;

public class SplashPresenter extends BasePresenter<SplashContract.Model, SplashContract.View> {

    public SplashPresenter(SplashContract.View mView) {
        super(new SplashModel(), mView);
    }

    public void requestUpdate(String version) {
        mModel.requestUpdate(version, new CallObserver() {
            @Override
            public void fail(String error) {

            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean data) {
                // The base handling runs before the view sees the data; mView is the view passed
                // to the constructor.
                super.onNext(data);
                mView.responseUpdate(data);
            }
        });
    }
}
