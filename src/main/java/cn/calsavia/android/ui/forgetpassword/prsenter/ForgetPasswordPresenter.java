package cn.calsavia.android.ui.forgetpassword.prsenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.forgetpassword.contract.ForgetPasswordContract;
import cn.calsavia.android.ui.forgetpassword.model.ForgetPasswordModel;

public class ForgetPasswordPresenter extends BasePresenter<ForgetPasswordContract.Model, ForgetPasswordContract.View> {


    /**
     * Each presenter builds its own ForgetPasswordModel.
     */
    public ForgetPasswordPresenter(ForgetPasswordContract.View mView) {
        super(new ForgetPasswordModel(), mView);
    }

    /**
     * Only onNext reaches the view. success and fail do nothing here, so a failed request gives
     * the view no callback.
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

            }
        });
    }

    public void getCode(String phone) {
        mModel.requestcode(phone, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                // Unlike updatePwd, this keeps CallObserver's own onNext handling before passing
                // the response to the view.
                super.onNext(dataBean);
                mView.initcode(dataBean);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
