/*
 * Presenter for file search, which creates its own SearchModel and sends it search, rename, delete
 * and share requests. Each reply goes to a matching View callback. Search results come through
 * success, and only their data part reaches the view. The other three requests override onNext
 * instead and hand the view the raw DataBean, so the view reads the server's status and message
 * itself.
 */
package cn.calsavia.android.ui.search.presenter;

import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.search.contract.SearchContract;
import cn.calsavia.android.ui.search.model.SearchModel;

public class SearchPresenter extends BasePresenter<SearchContract.Model, SearchContract.View> {

    public SearchPresenter(SearchContract.View mView) {
        super(new SearchModel(), mView);
    }

    /**
     * 搜索文件
     */
    public void search(String keyword, int page, int limit) {
        mModel.search(keyword, page, limit, new CallObserver<DiskListBean>() {
            @Override
            public void success(DiskListBean bean) {
                // getData() is called without a null check, so success must receive a non-null
                // DiskListBean.
                mView.initAdapter(bean.getData(), true);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 重命名文件
     */
    public void renameFile(String name, String id, boolean isFile) {
        // A raw CallObserver whose onNext is overridden so the complete DataBean reaches
        // initRenameFile; the success override stays empty. isFile goes to the model, which can
        // then tell a file rename from a folder rename.
        mModel.renameFile(name, id, isFile, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                mView.initRenameFile(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 删除文件
     */
    public void deleteFile(String folderIds, String fileIds) {
        // Folder ids and file ids travel as two separate strings, so one request can remove
        // folders and files together.
        mModel.deleteFile(folderIds, fileIds, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                mView.initDeleteFile(dataBean);
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 分享文件
     */
    public void shareFile(String fileId, String userId, String fileName) {
        // fileName is never sent to the model. The callback captures it only so initShareFile can
        // show it next to the server reply.
        mModel.sharefile(fileId, userId, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                mView.initShareFile(dataBean, fileName);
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
