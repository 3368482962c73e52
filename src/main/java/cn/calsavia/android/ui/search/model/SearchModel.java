/*
 * Sends disk file search, rename, delete and share requests to the NETWORK product's API. Each
 * method builds the Retrofit Api, runs the call on the io scheduler, delivers on the Android main
 * thread and subscribes the caller's CallObserver directly, so the callback receives the server
 * reply with no conversion.
 */
package cn.calsavia.android.ui.search.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.search.contract.SearchContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 搜索模型实现类
 */
public class SearchModel extends BaseMode implements SearchContract.Model {

    /**
     * Page number and size go to wpSearchList as given, with none of the zero-based shift that
     * NetworkSearchModel applies.
     */
    @Override
    public void search(String fileName, int pageNum, int pageSize, CallObserver<DiskListBean> callback) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpSearchList(fileName, pageNum, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    @Override
    public void renameFile(String name, String id, boolean isFile, CallObserver callback) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .renameFile(name, id, isFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * fileIds is one string handed to the endpoint as given, together with the folder id.
     */
    @Override
    public void deleteFile(String folderId, String fileIds, CallObserver callback) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .deleteFile(folderId, fileIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    @Override
    public void sharefile(String fileId, String userId, CallObserver callback) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .sharefile(fileId, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }
}
