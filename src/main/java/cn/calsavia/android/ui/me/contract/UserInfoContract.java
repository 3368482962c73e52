/*
 * Declares the MVP contract for the user-info editing screen. The model uploads a head picture or
 * a photo, fetches and edits user info, and saves a nickname with pictures, each reporting through
 * a CallObserver. The view receives upload results, the loaded user and the save result.
 */
package cn.calsavia.android.ui.me.contract;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.io.File;
import java.io.UnsupportedEncodingException;

public interface UserInfoContract {
    interface Model extends IModel {
        /**
         * Both upload methods take a raw CallObserver and may throw UnsupportedEncodingException,
         * so callers must handle it.
         */
        void uploadheadpic(String userId, File file, CallObserver callObserver) throws UnsupportedEncodingException;

        void uploadPhoto(File file, CallObserver callObserver) throws UnsupportedEncodingException;

        void getUserInfo(CallObserver<LoginBean> callObserver);

        void saveUserInfo(String nickname, String pictures, CallObserver<Object> callObserver);

        void editUserInfo(CallObserver<LoginBean> callObserver);
    }

    interface View extends IView {
        void uploadFile(DataBean serializable, int number);

        void uploadHead(Object serializable);

        void showUserInfo(LoginBean loginBean);

        void updateUserSuccess(Object serializable);
    }
}
