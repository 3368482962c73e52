/*
 * Connects the move screen's view to a MoveModel it creates itself. Each public method forwards to
 * the model method of the same purpose and passes an anonymous CallObserver that routes the result
 * to one View callback. Listing calls deliver bean.getData() through success. Create, move/copy
 * and save deliver the whole DataBean through onNext. Every fail handler is empty, so errors never
 * reach the view from here.
 */
package cn.calsavia.android.ui.move.presenter;

import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.move.contract.MoveContract;
import cn.calsavia.android.ui.move.model.MoveModel;

public class MovePresenter extends BasePresenter<MoveContract.Model, MoveContract.View> {

    public MovePresenter(MoveContract.View mView) {
        // mModel and mView are the fields BasePresenter keeps for the model and view passed here.
        super(new MoveModel(), mView);
    }

    public void list(String userid, String pageNum, String pageSize, String moveFolderId) {
        mModel.requestlist(userid, pageNum, pageSize, moveFolderId, new CallObserver<DiskListBean>() {
            @Override
            public void success(DiskListBean bean) {
                // Only the list inside DiskListBean is handed on, not the rest of the response.
                mView.initAdapter(bean.getData());
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void list2(String userid, String pageNum, String pageSize, String folderId, String moveFolderId) {
        mModel.requestlist2(userid, pageNum, pageSize, folderId, moveFolderId, new CallObserver<DiskListBean>() {
            @Override
            public void success(DiskListBean bean) {
                // Routing to initAdapter2 lets the view tell a folder listing from the one list
                // fetches.
                mView.initAdapter2(bean.getData());
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void newFileDisk1(String userid, String name) {
        mModel.newFileDisk1(userid, name, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                mView.initFile1(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void newFileDisk2(String userid, String parentid, String name) {
        mModel.newFileDisk2(userid, parentid, name, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                mView.initFile2(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void mcFile(String userid, boolean isMove, String fileIds, String folderIds, String targetFolderId) {
        mModel.mcFile(userid, isMove, fileIds, folderIds, targetFolderId, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                // Both move and copy results arrive here, so the view must remember isMove itself
                // to tell them apart.
                mView.initmcFile(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void saveFile(int folderId, int fileId) {
        mModel.saveFile(folderId, fileId, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                // The view gets the save outcome as the raw DataBean, as with folder creation.
                mView.initSaveFile(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
