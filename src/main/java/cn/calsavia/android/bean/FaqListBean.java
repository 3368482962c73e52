/*
 * Wraps FAQ article summaries under list rather than data; the list is null until filled.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class FaqListBean {
    private List<FaqArticleBean> list;

    public List<FaqArticleBean> getList() {
        return list;
    }
}
