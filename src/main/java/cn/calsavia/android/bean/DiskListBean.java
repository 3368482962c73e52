/*
 * Wraps a list of DiskBean entries under data; the list is null until filled.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class DiskListBean {
    private List<DiskBean> data;

    public List<DiskBean> getData() {
        return data;
    }
}
