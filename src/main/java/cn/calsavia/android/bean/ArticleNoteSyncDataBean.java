/*
 * Groups one round of article-note sync data: notes to add or change in update_data, removals in
 * delete_data, and a sync_time long. Removals reuse BookNoteDeletedItemBean, which holds a
 * note_key and a delete_time. Either list is null until set.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class ArticleNoteSyncDataBean {
    private List<ArticleNoteItemBean> update_data;
    private List<BookNoteDeletedItemBean> delete_data;
    private long sync_time;

    public List<ArticleNoteItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<ArticleNoteItemBean> update_data) {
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
