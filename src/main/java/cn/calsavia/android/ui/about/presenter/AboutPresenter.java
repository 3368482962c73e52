/*
 * Connects the about view to an AboutModel, created in the constructor, and forwards version-check
 * replies back to that view.
 */
package cn.calsavia.android.ui.about.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.about.contract.AboutContract;
import cn.calsavia.android.ui.about.model.AboutModel;

public class AboutPresenter extends BasePresenter<AboutContract.Model, AboutContract.View> {
    public AboutPresenter(AboutContract.View mView) {
        super(new AboutModel(), mView);
    }

    public void requestUpdate(String type) {
        // Only onNext reaches the view; success and fail are empty, so results that arrive through
        // those callbacks change nothing on screen.
        mModel.requestUpdate(type, new CallObserver() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.responseUpdate(dataBean);
            }

            @Override
            public void fail(String failMessage) {
            }
        });
    }
}
