/*
 * Declares the MVP contract for the network-disk screen. Model implementations send each disk
 * request and report its outcome through the CallObserver they are given. The View receives list
 * pages, operation results and share data to display.
 */
package cn.calsavia.android.ui.disk.contract;

import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.bean.DiskShareAddBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public interface DiskContract {

    interface Model extends IModel {
        void uploadFile(Integer pid, File file, CallObserver<Object> observer) throws UnsupportedEncodingException;

        void folderAdd(Integer pid, String foldername,CallObserver<Object> observer);

        /**
         * Lists one page of a folder's contents; page and pageSize select the slice, the same
         * paging that searchList takes for its results.
         */
        void requestList(int folderId ,int page ,int pageSize, CallObserver<DiskListBean> observer);

        /**
         * File ids and folder ids are separate strings, so one call can remove both kinds of item.
         */
        void delete(String fileIds, String folderIds,CallObserver<Object> observer);

        void renameFolder(int folderId, String folderName,CallObserver<Object> observer);

        void renameFile(int folderId, String fileName,CallObserver<Object> observer);

        void shareAdd(String id,CallObserver<DiskShareAddBean> observer);

        void searchList(String searchFolder, int i, int pageSize, CallObserver<DiskListBean> callObserver);

        /**
         * mode is passed along with the source and target folder strings; move and copy share the
         * same parameter shape.
         */
        void move(String fromFolder, String toFolder, int mode,CallObserver<Object> observer);

        void copy(String fromFolder, String toFolder, int mode,CallObserver<Object> observer);
    }

    interface View extends IView {

        void initAdapter(List<DiskBean> listBean, boolean isLoadMore);

        void initFileAdd(DataBean bean);

        void initDelete(DataBean bean);

        void initRename(DataBean rename);

        void initShareAdd(DiskShareAddBean shareadd,String name);
        void initMoveCopy(DataBean copy);
    }
}
