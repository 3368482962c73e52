/*
 * Declares the MVP contract for the follow and fans lists: Model implementations issue network
 * requests and hand each result to the given CallObserver, while the View is told the outcome
 * through these callbacks. The presenter turns a Model list result into one FriendsBean page for
 * initAdapter, calls refreshAdapter after a follow change succeeds, and calls onNetFail when a
 * request fails.
 */
package cn.calsavia.android.ui.followandfans.contract;

import cn.calsavia.android.bean.FansListBean;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface FollowAndFansContract {

    interface Model extends IModel {
        void requestcode(String code, CallObserver call);

        void requestlogin(String code, String phone, CallObserver<LoginBean> call);

        void requestFans(String userid, String keyword, int pageNum, int pagsize, CallObserver<FansListBean> call);

        void requestFollow(String userid, String keyword, int pageNum, int pagsize, CallObserver<FollowListBean> call);

        void addFriendships(String userid, String friendships, CallObserver<Object> call);

        void delFriendships(String userid, String friendships, CallObserver<Object> call);
    }

    interface View extends IView {

        void onNetFail();

        /**
         * 验证码
         *
         * @param dataBean
         */
        void initcode(DataBean dataBean);

        /**
         * Receives one page of either list, already reduced to the shared FriendsBean shape.
         */
        void initAdapter(FriendsBean data);

        void refreshAdapter();

    }
}
