/*
 * Packs audio reading positions for one sync: AudioReadItemBean entries in update_data, a
 * sync_time long, and delete_data as an untyped List of Object, whose elements must be
 * type-checked before use.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class AudioReadSyncDataBean {
    private List<AudioReadItemBean> update_data;
    private List<Object> delete_data;
    private long sync_time;

    public List<AudioReadItemBean> getUpdate_data() {
        return update_data;
    }

    public void setUpdate_data(List<AudioReadItemBean> update_data) {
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
