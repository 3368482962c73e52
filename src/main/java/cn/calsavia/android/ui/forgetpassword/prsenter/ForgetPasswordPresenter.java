/*
 * Connects the password-reset view to ForgetPasswordModel. Each public method passes its arguments
 * to the model along with an anonymous CallObserver that turns responses into view callbacks.
 * Reset responses go to initAdapter and code responses go to initcode. In both cases a failure
 * arrives as null, so the view must handle a null DataBean.
 */
package cn.calsavia.android.ui.forgetpassword.prsenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.forgetpassword.contract.ForgetPasswordContract;
import cn.calsavia.android.ui.forgetpassword.model.ForgetPasswordModel;

public class ForgetPasswordPresenter extends BasePresenter<ForgetPasswordContract.Model, ForgetPasswordContract.View> {


    public ForgetPasswordPresenter(ForgetPasswordContract.View mView) {
        // Each presenter builds its own ForgetPasswordModel, which the base class keeps as mModel.
        super(new ForgetPasswordModel(), mView);
    }

    /**
     * The response reaches the view through onNext. fail runs only for a failed request, and
     * passes null.
     */
    public void updatePwd(String cpacha,String newPwd, String phone) {
        mModel.updatePwd(cpacha,newPwd, phone, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initAdapter(dataBean);
            }

            @Override
            public void fail(String msg) {
                mView.initAdapter(null);
            }
        });
    }

    /**
     * Requests a verification code for the phone number and reports the outcome through initcode.
     */
    public void getCode(String phone) {
        mModel.requestcode(phone, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                // Unlike the reset observer, this one keeps the base onNext behaviour before it
                // forwards the response to the view.
                super.onNext(dataBean);
                mView.initcode(dataBean);
            }

            // A non-zero code already reaches the view through onNext; only a failed request
            // is forwarded here, as null.
            @Override
            public void onError(Throwable e) {
                mView.initcode(null);
            }

            // Left empty, so a failure reported here produces no view callback.
            @Override
            public void fail(String msg) {

            }
        });
    }
}
