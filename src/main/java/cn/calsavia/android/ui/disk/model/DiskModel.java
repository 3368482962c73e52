/*
 * Sends the disk screen's requests to the server through the Api interface, built from
 * HttpFactory's NETWORK Retrofit instance. Every method follows one chain: build the Api, call one
 * endpoint, run the request on the RxJava io scheduler, and deliver the result on the Android main
 * thread, so the CallObserver passed in can touch views directly. No state is kept between calls.
 * Only uploadFile and shareAdd reshape their arguments before sending them; the other methods pass
 * them through unchanged.
 */
package cn.calsavia.android.ui.disk.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.bean.DiskShareAddBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.disk.contract.DiskContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class DiskModel extends BaseMode implements DiskContract.Model {

    @Override
    public void requestList(int wpId, int page, int pageSize, CallObserver<DiskListBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpList(wpId, page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void uploadFile(Integer folderId, File file, CallObserver<Object> observer) throws UnsupportedEncodingException {
        // The whole file goes into one multipart part named "file", and its name is URL-encoded as
        // UTF-8, so "my report.pdf" is sent as "my+report.pdf".
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(
                "file",
                URLEncoder.encode(file.getName(), "UTF-8"),
                requestFile
        );
        // A null folderId is sent as an empty text part rather than left out, so the request
        // always carries both parts.
        RequestBody rbFolderId = RequestBody.create(
                MediaType.parse("text/plain"),
                folderId == null ? "" : String.valueOf(folderId)
        );
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFileAdd(rbFolderId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void folderAdd(Integer parentId, String name, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFolderAdd(parentId, name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void renameFolder(int id, String newName, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFolderRename(id, newName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void renameFile(int id, String newName, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFileRename(id, newName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void delete(String folderIds, String fileIds, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpDel(folderIds, fileIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void move(String folderIds, String fileIds, int targetFolderId, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpMove(folderIds, fileIds, targetFolderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void copy(String folderIds, String fileIds, int targetFolderId, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpCopy(folderIds, fileIds, targetFolderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void shareAdd(String wpIds, CallObserver<DiskShareAddBean> observer) {
        // Only the first comma-separated id is parsed: " 12, 34 " gives fileIdValue 12. A null,
        // blank or non-numeric first id leaves the value at 0, because the NumberFormatException
        // is swallowed.
        int fileIdValue = 0;
        if (wpIds != null && !wpIds.trim().isEmpty()) {
            try {
                fileIdValue = Integer.parseInt(wpIds.trim().split(",")[0].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // The whole trimmed string is sent as well ("12, 34" in the example above), with null
        // turned into an empty string.
        String fileNoValue = wpIds == null ? "" : wpIds.trim();
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpShareAdd(fileIdValue, fileNoValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void searchList(String keyword, int page, int pageSize, CallObserver<DiskListBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpSearchList(keyword, page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
