/*
 * Declares the share-details MVP pair: the Model starts two network calls, one adding a file
 * record and one saving a file into a folder, each reporting through a CallObserver, and the View
 * receives a resulting DataBean through initAddFile2.
 */
package cn.calsavia.android.ui.share.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface ShareDetailsContract {
    interface View extends IView {
        void initAddFile2(DataBean bean);
    }

    interface Model extends IModel {
        void addfile2(String userid, String name, String size, String md5,
                       String contentType, String originalName, String suffix,
                       CallObserver observer);

        void fileSave(int folderId, int fileId, CallObserver observer);
    }
}
