/*
 * Declares the contract for searching disk files and for renaming, deleting and sharing them. The
 * model reports each server reply through a CallObserver, and the view has one init callback for
 * the file list and one for the DataBean result of each operation.
 */
package cn.calsavia.android.ui.search.contract;

import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.util.List;

/**
 * 搜索相关的Contract接口
 */
public interface SearchContract {

    /**
     * Paging arguments here are ints, which SearchModel passes to the server without conversion.
     */
    interface Model extends IModel {
        // 搜索网盘文件
        void search(String fileName, int pageNum, int pageSize, CallObserver<DiskListBean> callback);

        // 重命名文件
        void renameFile(String name, String id, boolean isFile, CallObserver callback);

        // 删除文件
        void deleteFile(String folderId, String fileIds, CallObserver callback);

        // 分享文件
        void sharefile(String fileId, String userId, CallObserver callback);
    }

    interface View extends IView {
        // 初始化搜索结果
        void initAdapter(List<DiskBean> list, boolean isDataRefresh);

        // 初始化重命名结果
        void initRenameFile(DataBean dataBean);

        // 初始化删除结果
        void initDeleteFile(DataBean dataBean);

        // 初始化分享结果
        void initShareFile(DataBean dataBean, String d);
    }
}
