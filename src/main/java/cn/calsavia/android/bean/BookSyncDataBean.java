/*
 * Groups one round of book sync data: changed entries in update_data as BookListItemBean, removed
 * books in delete_data as BookDeletedItemBean with key, delete_time and file_hash, and a sync_time
 * long.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class BookSyncDataBean {
    private List<BookListItemBean> update_data;
    private List<BookDeletedItemBean> delete_data;
    private long sync_time;

    public List<BookListItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<BookListItemBean> update_data) {
        this.update_data = update_data;
    }

    public List<BookDeletedItemBean> getDelete_data() {
        return delete_data;
    }

    public void setDelete_data(List<BookDeletedItemBean> delete_data) {
        this.delete_data = delete_data;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }
}
