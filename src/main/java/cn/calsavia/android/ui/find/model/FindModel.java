/*
 * Fetches the share details for an extraction code over the network and hands the result to an
 * observer supplied by the caller.
 */
package cn.calsavia.android.ui.find.model;

import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.find.contract.FindContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FindModel extends BaseMode implements FindContract.Model {


    @Override
    public void getByCode(String code, CallObserver<DiskShareInfoBean> observer) {
        Log.d("sssp1111", "getByCode: "+code);
        // The request runs on the IO scheduler. The observer's callbacks are delivered on the
        // Android main thread, so the caller can update views from them directly.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpShareInfo(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

}
