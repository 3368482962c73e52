/*
 * Sends the user-profile screen's requests through Retrofit: fetching and editing user info, two
 * kinds of file upload, and saving one field as a type/value pair. Each method gets a network
 * client from HttpFactory and runs on the IO scheduler. Results are delivered on the main thread
 * to the caller's observer, which is subscribed directly. The two uploads share the same multipart
 * construction. They differ only in form field name ("file" versus "photo"), in the Api method
 * called, and in whether a user id is sent. No state is shared between calls.
 */
package cn.calsavia.android.ui.me.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.me.contract.UserInfoContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UserInfoModel extends BaseMode implements UserInfoContract.Model {

    @Override
    public void getUserInfo(CallObserver<LoginBean> observer) {
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void editUserInfo(CallObserver<LoginBean> observer) {
        // editUserInfo sends no data of its own; the Api method takes no arguments and returns a
        // LoginBean.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).editUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void uploadPhoto(File file, CallObserver observer) throws UnsupportedEncodingException {
        //创建 RequestBody，用于封装 构建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建MultipartBody.Part，用于添加到请求体里面
        MultipartBody.Part part = MultipartBody.Part.
                createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), body);


        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).uploadUserImages(part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void uploadheadpic(String userId, File file, CallObserver observer) throws UnsupportedEncodingException {
        //创建 RequestBody，用于封装 构建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //创建MultipartBody.Part，用于添加到请求体里面
        MultipartBody.Part part = MultipartBody.Part.
                createFormData("photo", URLEncoder.encode(file.getName(), "UTF-8"), body);


        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).uploadheadpic(userId, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void saveUserInfo(String type, String value, CallObserver<Object> observer) {
        // The whole edit is one type/value string pair, so each profile field is saved by a
        // separate request.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).saveUserInfo(type, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

}
