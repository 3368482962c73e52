/*
 * Asks the home model for one page of disk entries and hands the list to the view's initAdapter.
 * It builds its own HomeModel and passes it with the view to BasePresenter, whose mModel and mView
 * it then uses.
 */
package cn.calsavia.android.ui.home.presenter;

import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.home.contract.HomeContract;
import cn.calsavia.android.ui.home.model.HomeModel;

import java.util.List;

public class HomePresenter extends BasePresenter<HomeContract.Model, HomeContract.View> {

    public HomePresenter(HomeContract.View mView) {
        super(new HomeModel(), mView);
    }

    /**
     * All three arguments are strings and go to requestlist unchanged; only the success callback
     * reaches the view.
     */
    public void list(String userid, String pageNum, String pageSize) {
        mModel.requestlist(userid, pageNum, pageSize, new CallObserver<List<DiskBean>>() {
            @Override
            public void success(List<DiskBean> disks) {
                mView.initAdapter(disks);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
