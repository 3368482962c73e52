/*
 * Runs the extraction flow for the find screen. It shows a loading state, asks FindModel for the
 * share details of a code, then hides the loading state and either passes the data to the view or
 * shows a toast with a message.
 */
package cn.calsavia.android.ui.find.presenter;

import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.find.contract.FindContract;
import cn.calsavia.android.ui.find.model.FindModel;

public class FindPresenter extends BasePresenter<FindContract.Model, FindContract.View> {


    public FindPresenter(FindContract.View mView) {
        // Each presenter builds and owns its own FindModel and keeps the view it was given.
        super(new FindModel(),mView);
    }


    public void extract(String code) {
        mView.showLoading();
        mModel.getByCode(code, new CallObserver<DiskShareInfoBean>() {
            @Override
            public void success(DiskShareInfoBean data) {
                mView.hideLoading();
                mView.extractSuccess(data);
            }

            @Override
            public void fail(String s) {
                // Loading is hidden before the message is chosen, so the spinner stops on failures
                // as well as on success.
                mView.hideLoading();
                // JSON parse errors mean the code matched nothing usable
                if(s!=null&&(s.contains("BEGIN_OBJECT")||s.contains("JsonSyntaxException")||s.contains("java.util.ArrayList"))){
                    // Failures whose text matches one of the three markers get this fixed prompt.
                    // Any other message, null included, goes to the else branch and is shown as it
                    // is.
                    mView.showToast("提取码错误或资源不存在");
                }else{
                    mView.showToast(s);
                }
            }

            @Override
            public void onNext(DataBean<DiskShareInfoBean> shareBeanDataBean) {
                // Defers to CallObserver's own handling without changes.
                super.onNext(shareBeanDataBean);
            }
        });
    }


}
