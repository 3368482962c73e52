/*
 * Sends each login-screen request through the shared Retrofit client. Every method builds the Api
 * interface from the NETWORK product's Retrofit instance, runs the call on the RxJava io scheduler
 * and delivers the result on the Android main thread to the supplied CallObserver. Methods return
 * at once and keep no state, so results arrive only later through the observer, never as a return
 * value.
 */
package cn.calsavia.android.ui.loginpassword.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.loginpassword.contract.LoginPasswordContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class LoginPasswordModel extends BaseMode implements LoginPasswordContract.Model {


    @Override
    public void requestloginpassword(String user, String pwd, CallObserver<LoginBean> callBack) {
        // The Api service is built again on each call. The returned Observable does nothing until
        // subscribe is reached.
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .loginPassworld(user, pwd, "account")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);

    }

    @Override
    public void requestOneClickLogin(String token, CallObserver<LoginBean> callBack) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .loginOneClick(token, "oneclick")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);

    }

    @Override
    public void requestUserInfo(CallObserver<LoginBean> callBack) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);

    }

    @Override
    public void requestcode(String phone, int scene, CallObserver callBack) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getCode(phone, scene)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);
    }

    @Override
    public void requestLoginByCode(String mobile, String code, CallObserver<LoginBean> callBack) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .loginByCode(mobile, code, "code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);
    }
}
