/*
 * Sends the settings network calls. Each method builds the Api interface from the shared
 * HttpFactory's Retrofit instance, runs the request on the RxJava io scheduler and delivers
 * results on the Android main thread. Because of that, the CallObserver it is given can update
 * views directly.
 */
package cn.calsavia.android.ui.seeting.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.seeting.contract.SeetingContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SeetingModel extends BaseMode implements SeetingContract.Model {

    @Override
    public void deleteUser(CallObserver observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Subscribing here starts the request at once; the observer passed in by the presenter
        // receives every outcome.
        api.deleteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void logout(CallObserver observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
