/*
 * Requests version information for the splash screen. It builds the Api service from HttpFactory's
 * network Retrofit instance and calls checkVersion with the given version. The request runs on the
 * IO scheduler, and results reach the caller's observer on the Android main thread.
 */
package cn.calsavia.android.ui.splash.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.splash.contract.SplashContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashModel extends BaseMode implements SplashContract.Model {

    @Override
    public void requestUpdate(String version, CallObserver observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .checkVersion(version)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }
}
