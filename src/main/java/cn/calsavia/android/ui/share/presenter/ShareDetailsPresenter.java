/*
 * Connects the share-details view to its own ShareDetailsModel and forwards each request's
 * arguments unchanged. Both requests pass a CallObserver whose success and fail bodies are empty,
 * so only onNext reaches the view, handing the DataBean to initAddFile2. A failure produces no
 * view update from this class.
 */
package cn.calsavia.android.ui.share.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.share.contract.ShareDetailsContract;
import cn.calsavia.android.ui.share.model.ShareDetailsModel;

public class ShareDetailsPresenter extends BasePresenter<
        ShareDetailsContract.Model,
        ShareDetailsContract.View> {

    public ShareDetailsPresenter(ShareDetailsContract.View view) {
        // The model is constructed here rather than passed in, so each presenter gets its own
        // instance.
        super(new ShareDetailsModel(), view);
    }

    public void addFile2(String userid, String name, String size, String md5,
                          String contentType, String originalName, String suffix) {
        mModel.addfile2(userid, name, size, md5, contentType, originalName, suffix,
                new CallObserver() {
                    @Override
                    public void success(Object obj) {
                    }

                    @Override
                    public void fail(String msg) {
                    }

                    @Override
                    public void onNext(DataBean bean) {
                        mView.initAddFile2(bean);
                    }
                });
    }

    public void fileSave(int folderId, int fileId) {
        mModel.fileSave(folderId, fileId, new CallObserver() {
            @Override
            public void success(Object obj) {
            }

            @Override
            public void fail(String msg) {
            }

            @Override
            public void onNext(DataBean bean) {
                // The view receives this result through initAddFile2 as well, so it has to tell
                // the two responses apart from the DataBean itself.
                mView.initAddFile2(bean);
            }
        });
    }
}
