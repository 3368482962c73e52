/*
 * Implements the contract's Model. Both calls build the Api service from the NETWORK HttpFactory
 * product and run the request on an RxJava io thread. Results are delivered to the caller's
 * CallObserver on the Android main thread, so the observer may touch views directly.
 */
package cn.calsavia.android.ui.seeting.update.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.seeting.update.contract.UpdateContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UpdateModel extends BaseMode implements UpdateContract.Model {


    @Override
    public void requestcode(String phone, CallObserver callObserver) {
        // The phone number is sent together with the fixed value 103 as the second getCode
        // argument.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .getCode(phone, 103)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    @Override
    public void  updatePwd(String cpacha, String newPwd, String phone, CallObserver callObserver) {
        // forgetPwd takes phone, new password and code, in a different order from this method's
        // own parameters.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .forgetPwd(phone,newPwd,cpacha)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);

    }
}
