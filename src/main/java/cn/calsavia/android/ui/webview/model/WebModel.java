/*
 * Issues the web-navigation REST calls. Each method gets the Api service from the NETWORK
 * product's Retrofit instance and invokes one endpoint. It runs the request on the RxJava io
 * scheduler and delivers the result to the supplied CallObserver on the Android main thread. No
 * state is kept between calls, so the methods can be called in any order. The short addWeb
 * overload delegates to the full one, and importfile builds a multipart body before entering the
 * same pipeline.
 */
package cn.calsavia.android.ui.webview.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.NavigationListBean;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.webview.contract.WebContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class WebModel extends BaseMode implements WebContract.Model {
    @Override
    public void navigationWebsite(int page, int limit, CallObserver<NavigationListBean> observer) {
        // Subscribing on io keeps the network call off the UI thread, and observeOn moves the
        // callbacks back to the main thread so the observer can touch views.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .navigationWebsite(page,limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getWebDetail(int id, CallObserver<WebBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .getWebDetail(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void saveWebEdit(int id, String url, String name, int sort, String icoPic, CallObserver observer) {

        // The arguments are reordered for the Api method, which takes name before url and sort
        // last, so keep this mapping in step with that declaration.
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .saveWebEdit(id,name,url,icoPic,sort)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void addWeb(String url, String name, int sort, String icoPic, CallObserver observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .addweb(name,url,icoPic,sort)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void addWeb(String url, String name, String icoPic, CallObserver observer) {
       // Sort becomes 0 when the caller gives none.
       this.addWeb(url,name,0,icoPic,observer);
    }

    @Override
    public void importfile(File file, CallObserver observer) throws UnsupportedEncodingException {
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        file
                );

        // The file name is URL-encoded as UTF-8 so that non-ASCII names fit the multipart header.
        // Form encoding rules apply, so a space becomes '+'. The checked exception from encode
        // propagates to the caller.
        String filename = URLEncoder.encode(file.getName(),"UTF-8");

        // The upload is sent under the form field name "file".
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", filename, requestFile);

        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .importfile(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void deleteweb(int id, CallObserver observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .deleteweb(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
