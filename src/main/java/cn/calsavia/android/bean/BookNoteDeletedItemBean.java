/*
 * Names one deleted note by note_key and delete_time. Both BookNoteSyncDataBean and
 * ArticleNoteSyncDataBean use it for their delete_data lists.
 */
package cn.calsavia.android.bean;

public class BookNoteDeletedItemBean {
    private String note_key;
    private long delete_time;

    public String getNote_key() {
        return note_key;
    }

    public void setNote_key(String note_key) {
        this.note_key = note_key;
    }

    public long getDelete_time() {
        return delete_time;
    }

    public void setDelete_time(long delete_time) {
        this.delete_time = delete_time;
    }
}
