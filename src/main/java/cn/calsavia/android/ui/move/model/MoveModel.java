/*
 * Each method builds the Api Retrofit service through HttpFactory with ProductType.NETWORK and
 * calls one endpoint. It subscribes on the io scheduler and delivers results to the given observer
 * on the Android main thread. String arguments that carry numbers are parsed with Integer.parseInt
 * on the calling thread before the request exists, so an empty or non-numeric string throws
 * NumberFormatException and nothing is sent.
 */
package cn.calsavia.android.ui.move.model;

import android.text.TextUtils;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.move.contract.MoveContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MoveModel extends BaseMode implements MoveContract.Model {
    /**
     * Sends a null parent id with the folder name.
     */
    public void newFileDisk1(String userid, String name, CallObserver callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFolderAdd(null, name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * parentid is parsed first; for example "12" is sent as 12.
     */
    public void newFileDisk2(String userid, String parentid, String name, CallObserver callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFolderAdd(Integer.parseInt(parentid), name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * The folder id sent is always 0; for example pageNum "1" and pageSize "20" produce wpList(0,
     * 1, 20).
     */
    public void requestlist(String userid, String pageNum, String pageSize, String moveFolderId, CallObserver<DiskListBean> callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpList(0, Integer.parseInt(pageNum), Integer.parseInt(pageSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Same as requestlist but lists the parsed folderId; for example "5", "1", "20" produce
     * wpList(5, 1, 20).
     */
    public void requestlist2(String userid, String pageNum, String pageSize, String folderId, String moveFolderId, CallObserver<DiskListBean> callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpList(Integer.parseInt(folderId), Integer.parseInt(pageNum), Integer.parseInt(pageSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    public void mcFile(String userid, boolean isMove, String fileIds, String folderIds, String targetFolderId, CallObserver callObserver) {
        // Null or empty becomes a null Integer and is passed on as is; "7" becomes 7. This runs
        // before the branch, so move and copy treat the target the same way.
        Integer tf = TextUtils.isEmpty(targetFolderId) ? null : Integer.parseInt(targetFolderId);
        // Both branches send folderIds first, then fileIds, then the target; only the endpoint
        // differs.
        if (isMove) {//移动
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .wpMove(folderIds, fileIds, tf)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        } else {//复制
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit()
                    .create(Api.class)
                    .wpCopy(folderIds, fileIds, tf)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        }
    }

    /**
     * Ids are already ints, so nothing is parsed here.
     */
    public void saveFile(int folderId, int fileId, CallObserver callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .wpFileSave(folderId, fileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }
}
