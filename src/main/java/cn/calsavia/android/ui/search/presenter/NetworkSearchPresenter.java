/*
 * Presenter for the network book search screen: it creates its own NetworkSearchModel and forwards
 * two requests to it, book search and recommended searches. On success each result goes straight
 * to the matching view method with the flag true.
 */
package cn.calsavia.android.ui.search.presenter;

import cn.calsavia.android.bean.RecommendationSearchBean;
import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.search.contract.NetworkSearchContract;
import cn.calsavia.android.ui.search.model.NetworkSearchModel;

import java.util.List;

public class NetworkSearchPresenter extends BasePresenter<NetworkSearchContract.Model, NetworkSearchContract.View> {

    public NetworkSearchPresenter(NetworkSearchContract.View mView) {
        super(new NetworkSearchModel(), mView);
    }

    /**
     * 搜索书籍
     */
    public void searchFiles(String userid, String pageNum, String pageSize, String search, String type) {
        // All five arguments go to the model as strings, unchanged. The whole SearchBean is handed
        // to the view on success.
        mModel.searchFiles(userid, pageNum, pageSize, search, type, new CallObserver<SearchBean>() {
            @Override
            public void success(SearchBean bean) {
                mView.showSearchResults(bean, true);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 获取推荐搜索
     */
    public void getRecommendationSearch() {
        mModel.getRecommendationSearch(new CallObserver<List<RecommendationSearchBean>>() {
            @Override
            public void success(List<RecommendationSearchBean> list) {
                // The list is passed on exactly as the model delivered it; nothing here filters or
                // reorders it.
                mView.showRecommendationSearch(list, true);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
