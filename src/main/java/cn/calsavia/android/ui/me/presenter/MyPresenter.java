/*
 * Presenter for the user's own page that passes requests for a DiskSizeBean, a head-picture
 * upload, the user's LoginBean and an UnreadCountBean to MyModel. Each method makes one model call
 * with a CallObserver and, on success, passes the result to one view method. Every view call is
 * guarded by a check that mView is still non-null. Failures reach no view method.
 */
package cn.calsavia.android.ui.me.presenter;

import cn.calsavia.android.bean.DiskSizeBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.me.contract.MyContract;
import cn.calsavia.android.ui.me.model.MyModel;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class MyPresenter extends BasePresenter<MyContract.Model, MyContract.View> {
    public MyPresenter(MyContract.View mView) {
        super(new MyModel(),mView);
    }

    /**
     * userid is passed unchanged to requestindex, and the DiskSizeBean it returns is what the view
     * builds its adapter from.
     */
    public void index(String userid){

        mModel.requestindex(userid,new CallObserver<DiskSizeBean>(){
        @Override
        public void success(DiskSizeBean bean) {
            if (mView != null) {
                mView.initAdapter(bean);
            }
        }
        @Override
        public void fail(String msg) {

        }
    });

    }

    /**
     * The UnsupportedEncodingException declared by the model upload is not caught here, so callers
     * must handle it. Note the argument order is swapped: this method takes file first, the model
     * takes userId first.
     */
    public void uploadheadpic(File file,String userId) throws UnsupportedEncodingException {
        mModel.uploadheadpic(userId,file,new CallObserver(){
            // onNext is overridden without calling super, so the view receives the whole DataBean
            // as delivered instead of an unwrapped payload.
            @Override
            public void onNext(DataBean dataBean) {
                if (mView != null) {
                    mView.initData(dataBean);
                }
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }


    /**
     * Takes no arguments; the model decides which user is fetched.
     */
    public void getUserInfo(){
        mModel.getUserInfo(new CallObserver<LoginBean>(){

            @Override
            public void success(LoginBean bean) {
                if (mView != null) {
                    mView.showUserInfo(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * Takes no arguments, and the UnreadCountBean reply is handed to the view unchanged.
     */
    public void getUnreadCount(){

        mModel.getUnreadCount(new CallObserver<UnreadCountBean>(){

            @Override
            public void success(UnreadCountBean bean) {
                if (mView != null) {
                    mView.showUnreadCount(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
