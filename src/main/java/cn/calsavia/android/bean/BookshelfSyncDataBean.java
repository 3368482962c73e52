/*
 * Groups one round of bookshelf sync data: changed shelves in update_data as BookshelfItemBean,
 * removals in delete_data as BookshelfDeletedItemBean, and a sync_time long. Both lists stay null
 * until set.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class BookshelfSyncDataBean {
    private List<BookshelfItemBean> update_data;
    private List<BookshelfDeletedItemBean> delete_data;
    private long sync_time;

    public List<BookshelfItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<BookshelfItemBean> update_data) {
        this.update_data = update_data;
    }

    public List<BookshelfDeletedItemBean> getDelete_data() {
        return delete_data;
    }

    public void setDelete_data(List<BookshelfDeletedItemBean> delete_data) {
        this.delete_data = delete_data;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }
}
