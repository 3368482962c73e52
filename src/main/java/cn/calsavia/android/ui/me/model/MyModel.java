/*
 * Sends the "my" page's requests through Retrofit: an index lookup by id returning DiskSizeBean, a
 * head-picture upload, the current user's info and an unread count. Every method builds the
 * request from HttpFactory's network client and subscribes on the IO scheduler. It observes on the
 * main thread and subscribes the caller's observer directly, so the raw response bean reaches it
 * unchanged. No state is kept between calls.
 */
package cn.calsavia.android.ui.me.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskSizeBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.me.contract.MyContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MyModel extends BaseMode implements MyContract.Model {

    @Override
    public void requestindex(String id, CallObserver<DiskSizeBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).index(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    @Override
    public void uploadheadpic(String userId,File file, CallObserver observer) throws UnsupportedEncodingException {
        //创建 RequestBody，用于封装 构建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建MultipartBody.Part，用于添加到请求体里面
        MultipartBody.Part part = MultipartBody.Part.
                createFormData("photo", URLEncoder.encode(file.getName(), "UTF-8"), body);


        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).uploadheadpic(userId,part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);


    }

    @Override
    public void getUserInfo(CallObserver<LoginBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getUnreadCount(CallObserver<UnreadCountBean> observer) {
        // The Api method called here is getBeiRead, and its result is delivered as
        // UnreadCountBean.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).getBeiRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
