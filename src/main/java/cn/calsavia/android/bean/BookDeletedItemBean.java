/*
 * Names one deleted book by book_key, with a delete_time long (0 when unset) and a file_hash
 * string. It is the element type of BookSyncDataBean's delete_data list.
 */
package cn.calsavia.android.bean;

public class BookDeletedItemBean {
    private String book_key;
    private long delete_time;
    private String file_hash;

    public String getBook_key() {
        return book_key;
    }

    public void setBook_key(String book_key) {
        this.book_key = book_key;
    }

    public long getDelete_time() {
        return delete_time;
    }

    public void setDelete_time(long delete_time) {
        this.delete_time = delete_time;
    }

    public String getFile_hash() {
        return file_hash;
    }

    public void setFile_hash(String file_hash) {
        this.file_hash = file_hash;
    }
}
