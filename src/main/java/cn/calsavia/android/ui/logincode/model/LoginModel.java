/*
 * Wraps the three login requests (send a verification code, log in with a code, fetch the current
 * user) behind LoginContract.Model. Each method builds an Api proxy from HttpFactory's NETWORK
 * Retrofit instance, runs the call on the RxJava io scheduler and delivers results on the Android
 * main thread, so the caller's CallObserver may touch views directly. Nothing is cached or shared
 * between calls; each call creates its own proxy and subscription.
 */
package cn.calsavia.android.ui.logincode.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.logincode.contract.LoginContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class LoginModel extends BaseMode implements LoginContract.Model {

    @Override
    public void requestcode(String phone, int type, CallObserver callObserver) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .getCode(phone,type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    @Override
    public void requestlogin(String phone,String code,CallObserver<LoginBean> callObserver) {
        // The third argument to loginByCode is always the fixed string "code"; callers supply only
        // the phone and the code.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .loginByCode(phone,code,"code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    @Override
    public void requestUserInfo(CallObserver<LoginBean> callObserver) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

}
