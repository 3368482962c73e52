/*
 * Presenter for user-info editing that uploads photos and head pictures, reads, edits and saves
 * user fields through UserInfoModel, and forwards each result to the view. Every callback checks
 * that mView is non-null before using it. The two upload methods catch the
 * UnsupportedEncodingException their model calls can throw and print its stack trace, so callers
 * never see that exception.
 */
package cn.calsavia.android.ui.me.presenter;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.me.contract.UserInfoContract;
import cn.calsavia.android.ui.me.model.UserInfoModel;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class UserInfoPresenter extends BasePresenter<UserInfoContract.Model,UserInfoContract.View>{
    public UserInfoPresenter(UserInfoContract.View mView) {
        super(new UserInfoModel(),mView);
    }

    /**
     * idx is never sent to the model; the callbacks keep it so that each outcome reaches the view
     * tagged with the photo slot it belongs to.
     */
    public void uploadPhoto(final File file, final int idx){
        try {
            mModel.uploadPhoto(file,new CallObserver(){
                // onNext is overridden without calling super, so the view receives the whole
                // DataBean together with idx.
                @Override
                public void onNext(DataBean dataBean) {
                    if (mView != null) {
                        mView.uploadFile(dataBean,idx);
                    }

                }

                @Override
                public void success(Object bean) {

                }

                @Override
                public void fail(String msg) {
                    // A failure reports null with the same idx, so the view must treat a null
                    // DataBean as a failed upload for that slot.
                    if (mView != null) {
                        mView.uploadFile(null, idx);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // If the exception is thrown, no upload starts and neither uploadFile call is made, so
            // the view hears nothing for this idx.
            e.printStackTrace();
        }

    }

    /**
     * The returned LoginBean goes to showUserInfo, the same view method that editUserInfo uses.
     */
    public void getUserInfo(){

        mModel.getUserInfo(new CallObserver<LoginBean>(){

            @Override
            public void success(LoginBean s) {
                if (mView != null) {
                    mView.showUserInfo(s);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
    /**
     * Takes no arguments; the edited LoginBean from the model is shown through showUserInfo, so
     * the view redraws the same way after an edit as after a load.
     */
    public void editUserInfo(){

        mModel.editUserInfo(new CallObserver<LoginBean>(){

            @Override
            public void success(LoginBean s) {
                if (mView != null) {
                    mView.showUserInfo(s);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
    public void uploadheadpic(String userId, File pic){
        try {
            mModel.uploadheadpic(userId,pic,new CallObserver(){

                @Override
                public void onNext(Object o) {

                }

                @Override
                public void success(Object bean) {
                    // The success payload reaches uploadHead untyped, as Object, so the view must
                    // cast it.
                    if (mView != null) {
                        mView.uploadHead(bean);
                    }
                }

                @Override
                public void fail(String msg) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            // As in uploadPhoto, the exception is only printed and the view gets no uploadHead
            // call.
            e.printStackTrace();
        }

    }
    /**
     * scene and content go to the model unchanged, and the untyped reply is passed to
     * updateUserSuccess.
     */
    public void saveUserInfo(String scene,String content){

        mModel.saveUserInfo(scene,content,new CallObserver<Object>(){

            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.updateUserSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });

    }
}
