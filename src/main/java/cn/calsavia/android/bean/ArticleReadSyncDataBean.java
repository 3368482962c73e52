/*
 * Packs article reading positions for one sync: ArticleReadItemBean entries in update_data, a
 * sync_time long, and a delete_data list.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class ArticleReadSyncDataBean {
    private List<ArticleReadItemBean> update_data;
    /**
     * Declared as a List of Object with no element type, so a reader must check each element's
     * runtime type before casting.
     */
    private List<Object> delete_data;
    private long sync_time;

    public List<ArticleReadItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<ArticleReadItemBean> update_data) {
        this.update_data = update_data;
    }

    public List<Object> getDelete_data() {
        return delete_data;
    }

    public void setDelete_data(List<Object> delete_data) {
        this.delete_data = delete_data;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }
}
