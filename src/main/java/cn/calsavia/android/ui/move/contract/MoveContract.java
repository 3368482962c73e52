/*
 * Declares the two sides of the move/copy screen's MVP contract. Model methods start requests
 * whose results reach a CallObserver; View methods receive listing pages and the outcome of folder
 * creation, move or copy, and save.
 */
package cn.calsavia.android.ui.move.contract;

import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.util.List;

public interface MoveContract {
    interface Model extends IModel {
        void newFileDisk1(String userid, String name, CallObserver callObserver);

        void newFileDisk2(String userid, String parentid, String name, CallObserver callObserver);

        /**
         * Numeric arguments are strings here; the model parses them.
         */
        void requestlist(String userid, String pageNum, String pageSize, String moveFolderId, CallObserver<DiskListBean> callObserver);

        void requestlist2(String userid, String pageNum, String pageSize, String folderId, String moveFolderId, CallObserver<DiskListBean> callObserver);

        /**
         * fileIds and folderIds are each a single string, and targetFolderId may be empty.
         */
        void mcFile(String userid, boolean isMove, String fileIds, String folderIds, String targetFolderId, CallObserver callObserver);

        void saveFile(int folderId, int fileId, CallObserver callObserver);
    }

    interface View extends IView {
        /**
         * initAdapter receives the listing from requestlist, and initAdapter2 the listing from
         * requestlist2.
         */
        void initAdapter(List<DiskBean> listBean);

        void initAdapter2(List<DiskBean> listBean);

        void initFile1(DataBean dataBean);

        void initFile2(DataBean dataBean);

        void initmcFile(DataBean dataBean);

        void initSaveFile(DataBean dataBean);
    }
}
