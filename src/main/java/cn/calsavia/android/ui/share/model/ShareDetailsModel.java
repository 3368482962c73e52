/*
 * Implements both share-details requests by creating the Api Retrofit service from the NETWORK
 * product of HttpFactory and subscribing the caller's observer to the returned stream. Each
 * request runs on the RxJava io scheduler and delivers on the Android main thread, so the
 * observer's callbacks can update views directly. Nothing is cached here; every call builds the
 * service again and starts a new request.
 */
package cn.calsavia.android.ui.share.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.share.contract.ShareDetailsContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ShareDetailsModel extends BaseMode implements ShareDetailsContract.Model {
    @Override
    public void addfile2(String userid, String name, String size, String md5,
                          String contentType, String originalName, String suffix,
                          CallObserver observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .addFile2(userid, name, size, md5, contentType, originalName, suffix)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void fileSave(int folderId, int fileId, CallObserver observer) {
        // Same pipeline as addfile2; only the Api method and its two ids differ.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                .create(Api.class)
                .wpFileSave(folderId, fileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
