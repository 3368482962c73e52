/*
 * Pairs the view callback that receives an extracted share with the model call that looks a share
 * up by code and reports the result through a CallObserver.
 */
package cn.calsavia.android.ui.find.contract;

import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

public interface FindContract {
        interface View extends IView {
                void extractSuccess(DiskShareInfoBean bean);
        }
        interface Model extends IModel {
                void getByCode(String code,CallObserver<DiskShareInfoBean> callObserver);
        }
}
