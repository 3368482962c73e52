/*
 * Runs the about screen's version check as a Retrofit request built from the NETWORK product of
 * HttpFactory.
 */
package cn.calsavia.android.ui.about.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.about.contract.AboutContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AboutModel extends BaseMode implements AboutContract.Model {
    @Override
    public void requestUpdate(String type, CallObserver observer) {
        // The request runs on the RxJava io scheduler and the observer is called on the Android
        // main thread, so it may touch views directly.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .checkVersion(type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
