/*
 * Pairs a network search model, which fetches recommended keywords and paged search results and
 * reports them through CallObserver callbacks, with a view that receives those results.
 */
package cn.calsavia.android.ui.search.contract;

import cn.calsavia.android.bean.RecommendationSearchBean;
import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;

import java.util.List;

/**
 * 搜索相关的Contract接口
 */
public interface NetworkSearchContract {

    /**
     * Page number and size are passed as strings; NetworkSearchModel parses them into numbers.
     */
    interface Model extends IModel {
        // 推荐搜索关键词
        void getRecommendationSearch(CallObserver<List<RecommendationSearchBean>> callback);

        // 搜索文件
        void searchFiles(String userId, String pageNum, String pageSize, String searchKey, String type, CallObserver<SearchBean> callback);
    }

    /**
     * SearchFragment implements this view.
     */
    interface View extends IView {
        // 显示搜索结果
        void showSearchResults(SearchBean dataBean, boolean isDataRefresh);

        // 显示推荐搜索关键词
        void showRecommendationSearch(List<RecommendationSearchBean> dataBean, boolean isDataRefresh);
    }
}
