/*
 * Wraps a list of RecommendationSearchBean entries under data; the list is null until filled.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class RecommendSearchListBean {
    private List<RecommendationSearchBean> data;

    public List<RecommendationSearchBean> getData() {
        return data;
    }
}
