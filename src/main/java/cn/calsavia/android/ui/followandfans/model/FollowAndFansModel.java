/*
 * Implements the follow-and-fans Model by building a Retrofit Api client through HttpFactory on
 * each call and subscribing the caller's CallObserver to the returned stream. Each request runs on
 * the RxJava IO scheduler and delivers its result on the Android main thread, so the presenter's
 * callbacks can update views directly. The methods share no state; the list requests adjust page
 * numbers and blank keywords before sending, and the follow changes parse the target id from a
 * string.
 */
package cn.calsavia.android.ui.followandfans.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FansListBean;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FollowAndFansModel extends BaseMode implements FollowAndFansContract.Model {
    @Override
    public void requestcode(String code, CallObserver call) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getCode(code, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
    }

    @Override
    public void requestlogin(String code, String phone, CallObserver<LoginBean> call) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .login1(code,phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
    }

    @Override
    public void requestFans(String userid, String nickname, int pageNum, int pageSize, CallObserver<FansListBean> call) {
        // A null, empty or whitespace-only keyword becomes null, so a search box holding only
        // spaces is sent the same way as no search at all.
        if(nickname == null || nickname.trim().isEmpty()){
            nickname = null;
        }

        // Callers count pages from 0 while the request counts from 1: pageNum 0 asks for page 1,
        // and the presenter subtracts 1 from current_page to get back to 0.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .fenList(pageNum+1,pageSize,nickname)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);

    }

    @Override
    public void requestFollow(String userid, String nickname, int pageNum, int pageSize, CallObserver<FollowListBean> call) {
        if(nickname == null || nickname.trim().isEmpty()){
            nickname = null;
        }
        // Uses the same zero-based to one-based page shift as requestFans, e.g. pageNum 2 requests
        // page 3.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .followList(pageNum+1,pageSize,nickname)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
    }

    @Override
    public void addFriendships(String userid, String friendships, CallObserver<Object> call) {
        // friendships must be a decimal integer string; Integer.parseInt throws
        // NumberFormatException on null or non-numeric input before any request is made, so the
        // observer is not called in that case.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .addFriendships(Integer.parseInt(friendships))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
    }

    @Override
    public void delFriendships(String userid, String friendships, CallObserver<Object> call) {
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .delFriendships(Integer.parseInt(friendships))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
    }
}
