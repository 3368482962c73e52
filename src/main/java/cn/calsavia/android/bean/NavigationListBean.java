/*
 * Wraps a list of WebBean entries under data; the list is null until filled.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class NavigationListBean {
    private List<WebBean> data;

    public List<WebBean> getData() {
        return data;
    }
}
