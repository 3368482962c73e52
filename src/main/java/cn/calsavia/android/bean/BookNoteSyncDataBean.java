/*
 * Groups one round of book-note sync data: changed notes in update_data as BookNoteItemBean,
 * removals in delete_data as BookNoteDeletedItemBean, and a sync_time long. Each list is null
 * until set.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class BookNoteSyncDataBean {
    private List<BookNoteItemBean> update_data;
    private List<BookNoteDeletedItemBean> delete_data;
    private long sync_time;

    public List<BookNoteItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<BookNoteItemBean> update_data) {
        this.update_data = update_data;
    }

    public List<BookNoteDeletedItemBean> getDelete_data() {
        return delete_data;
    }

    public void setDelete_data(List<BookNoteDeletedItemBean> delete_data) {
        this.delete_data = delete_data;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }
}
