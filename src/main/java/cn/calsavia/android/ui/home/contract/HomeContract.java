/*
 * Declares the home screen's two sides. The model fetches one page of a user's DiskBean list into
 * a typed observer, and the view takes the resulting list.
 */
package cn.calsavia.android.ui.home.contract;

import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.util.List;

public interface HomeContract {
    interface Model extends IModel {
        /**
         * Page number and page size are strings and are passed on unconverted.
         */
        void requestlist(String userid, String pageNum, String pageSize, CallObserver<List<DiskBean>> observer);
    }

    interface View extends IView {
        void initAdapter(List<DiskBean> bean);
    }
}
