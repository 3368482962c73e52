/*
 * Fetches one page of a user's DiskBean list through the shared Retrofit API. The request runs on
 * the IO scheduler, and the result reaches the given observer on the Android main thread.
 */
package cn.calsavia.android.ui.home.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.home.contract.HomeContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class HomeModel extends BaseMode implements HomeContract.Model {

    @Override
    public void requestlist(String userid, String pageNum, String pageSize, CallObserver<List<DiskBean>> observer) {
        // User id and paging values are forwarded as strings, exactly as the caller supplied them.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class).list(userid,pageNum,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

}
