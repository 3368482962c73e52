/*
 * Pairs the website screen's View callbacks with its Model operations. Each Model call delivers
 * its result through a CallObserver, and the presenter forwards that result to the matching View
 * method (for example, getWebDetail to onGetWebDetail).
 */
package cn.calsavia.android.ui.webview.contract;

import cn.calsavia.android.bean.NavigationListBean;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public interface WebContract {
    interface View extends IView {
        void initweb(List<WebBean> web);

        void initAddWeb(DataBean bean);
        void onGetWebDetail(WebBean bean);
        void onSaveWebEdit(DataBean bean);

        void initDelteweb(DataBean bean);

        void initimportfile(DataBean dataBean);
    }

    interface Model extends IModel {

        /**
         * Pages the website list by page number and page size (rows).
         */
        void navigationWebsite(int page, int rows, CallObserver<NavigationListBean> observer);
        void getWebDetail(int lid,CallObserver<WebBean> observer);
        /**
         * Two addWeb overloads: this one takes a parent id only, while the next also takes the
         * whether flag.
         */
        void addWeb(String name, String weburl, String UpperId, CallObserver observer);

        void addWeb(String name, String weburl, int whether, String id, CallObserver observer);
        /**
         * Edits the entry identified by lid, using the same fields as the five-argument addWeb.
         */
        void saveWebEdit(int lid, String name, String weburl, int whether, String id, CallObserver observer);

        void deleteweb(int bmIds, CallObserver observer);

        /**
         * Declares UnsupportedEncodingException, so callers must handle it when encoding the file
         * upload.
         */
        void importfile(File file, CallObserver observer) throws UnsupportedEncodingException;
    }
}
