/*
 * Sends four account requests (SMS code, registration, code login and one-click login) to the
 * network API. Each method gets the Retrofit `Api` through the HTTP factory and runs one request
 * on the IO scheduler. Results reach the caller's `CallObserver` on the Android main thread, so
 * observers can update views directly.
 */
package cn.calsavia.android.ui.register.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.register.contract.RegisterContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegisterModel extends BaseMode implements RegisterContract.Model {
    @Override
    public void requestcode(String mobile,int type, CallObserver observer) {
        // The `Api` service is obtained through the factory on every call rather than held in a
        // field. `subscribeOn`/`observeOn` keep the network work off the main thread while the
        // observer callbacks run on it.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .getCode(mobile,type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void requestregister(String mobile, String password, String code, CallObserver observer) {
        // The observer is a raw `CallObserver`, so the response type is not checked here; the
        // presenter passes a `CallObserver` of `LoginBean`.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .register(
                        mobile, password,code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void requestCodeRegister(String mobile, String code, CallObserver<LoginBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .loginByCode(mobile, code, "code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void requestOneClickLogin(String accessToken, CallObserver<LoginBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .loginOneClick(accessToken, "oneclick")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
