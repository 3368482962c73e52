/*
 * Declares the MVP contract for the personal-center screen. The model uploads a head picture for a
 * user, requests disk-size data by a string argument, and fetches the unread count and the user
 * info, each through a CallObserver. The view has matching display callbacks for these results.
 */
package cn.calsavia.android.ui.me.contract;

import cn.calsavia.android.bean.DiskSizeBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.io.File;
import java.io.UnsupportedEncodingException;

public interface MyContract {
    interface Model extends IModel {
        /**
         * Declares UnsupportedEncodingException, so every caller must catch or rethrow it.
         */
        void uploadheadpic(String userId, File file, CallObserver callObserver) throws UnsupportedEncodingException;

        void requestindex(String str, CallObserver<DiskSizeBean> callObserver);

        void getUnreadCount(CallObserver<UnreadCountBean> callObserver);

        void getUserInfo(CallObserver<LoginBean> callObserver);
    }

    interface View extends IView {
        void initData(DataBean serializable);

        void initAdapter(DiskSizeBean diskSizeBean);

        void showUserInfo(LoginBean loginBean);

        void showUnreadCount(UnreadCountBean bean);
    }
}
