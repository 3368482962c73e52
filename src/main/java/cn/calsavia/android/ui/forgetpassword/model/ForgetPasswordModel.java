/*
 * Sends the two password-reset requests through the shared Retrofit API. One asks for a
 * verification code for a phone number, and the other submits the new password together with that
 * code. Each call runs on the IO scheduler and delivers to the caller's observer on the Android
 * main thread, so observer callbacks may update views directly.
 */
package cn.calsavia.android.ui.forgetpassword.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.forgetpassword.contract.ForgetPasswordContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 作用: 忘记密码
 */
public class ForgetPasswordModel extends BaseMode implements ForgetPasswordContract.Model {

    @Override
    public void requestcode(String phone, CallObserver observer) {
        // The fixed second argument 103 is passed to getCode unchanged on every request.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).getCode(phone, 103)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    @Override
    public void updatePwd(String cpacha ,String newPwd, String phone, CallObserver observer) {
        // The API takes phone, new password and code in that order, while this method receives the
        // code first.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).forgetPwd(phone, newPwd,cpacha)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

}
