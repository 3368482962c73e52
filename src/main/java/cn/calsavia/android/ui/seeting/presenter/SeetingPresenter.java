/*
 * Connects the settings view to SeetingModel. Each public method starts one request and maps the
 * observer callbacks onto view methods.
 */
package cn.calsavia.android.ui.seeting.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.seeting.contract.SeetingContract;
import cn.calsavia.android.ui.seeting.model.SeetingModel;

public class SeetingPresenter extends BasePresenter<SeetingContract.Model, SeetingContract.View> {


    public SeetingPresenter(SeetingContract.View mView) {
        // The model is always a new SeetingModel, so a presenter cannot be given a different
        // model.
        super(new SeetingModel(), mView);
    }

    public void deleteUser() {
        mModel.deleteUser(new CallObserver() {
            @Override
            public void onNext(DataBean result) {
                // The DataBean from onNext goes straight to the view's initAdapter, and the
                // success and fail overrides below do nothing.
                mView.initAdapter(result);
            }

            @Override
            public void success(Object bean) {
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    public void logout() {
        mModel.logout(new CallObserver() {


            @Override
            public void success(Object bean) {
                mView.logoutSuccess();
            }

            @Override
            public void fail(String msg) {
                // Failure also calls logoutSuccess, so the view goes ahead with local logout
                // whether or not the server request worked.
                mView.logoutSuccess();
            }
        });
    }
}
