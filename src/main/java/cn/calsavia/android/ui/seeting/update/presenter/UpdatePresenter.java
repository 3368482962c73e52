/*
 * Connects the reset-password View to an UpdateModel that it creates itself. Each public method
 * forwards to the model with an anonymous CallObserver. That observer sends a DataBean from
 * onNext, or an error message from fail, back to the View. Responses arrive on the main thread
 * because the model observes there.
 */
package cn.calsavia.android.ui.seeting.update.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.seeting.update.contract.UpdateContract;
import cn.calsavia.android.ui.seeting.update.model.UpdateModel;

public class UpdatePresenter extends BasePresenter<UpdateContract.Model, UpdateContract.View> {

    public UpdatePresenter(UpdateContract.View mView) {
        super(new UpdateModel(), mView);
    }

    public void updatePwd(String cpacha, String newPwd, String phone) {
        mModel.updatePwd(cpacha, newPwd, phone, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String errorMsg) {
                mView.onRequestFail(errorMsg);
            }

            @Override
            public void onNext(DataBean dataBean) {
                // The update response is reported through initAdapter, not through a dedicated
                // callback.
                mView.initAdapter(dataBean);
            }
        });
    }
    public void getCode(String phone) {
        mModel.requestcode(phone,new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String errorMsg) {
                mView.onRequestFail(errorMsg);
            }

            @Override
            public void onNext(DataBean dataBean) {
                // Runs CallObserver's own onNext handling before notifying the View; the updatePwd
                // observer skips this call.
                super.onNext(dataBean);
                mView.initcode(dataBean);
            }
        });
    }
}
