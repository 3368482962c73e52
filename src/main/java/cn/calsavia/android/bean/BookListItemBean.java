/*
 * Holds one cloud book entry as read-only values. Every field is private with a getter and no
 * setter, so no code in this class can change a value after the object has been filled.
 */
package cn.calsavia.android.bean;

/**
 * 云端书籍列表中的一项
 */
public class BookListItemBean {
    private String book_key;
    private String title;
    private String cover_path;
    private String file_hash;
    private String file_name;
    private String file_path;
    /**
     * Primitive long, so an entry without a size reads as 0 rather than null.
     */
    private long file_size;
    /**
     * is_delete, sync_policy and sync_status are plain ints with no named constants here, and a
     * missing value reads as 0.
     */
    private int is_delete;
    private int sync_policy;
    private int sync_status;

    public String getBook_key() {
        return book_key;
    }

    public String getTitle() {
        return title;
    }

    public String getCover_path() {
        return cover_path;
    }

    public String getFile_hash() {
        return file_hash;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public long getFile_size() {
        return file_size;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public int getSync_policy() {
        return sync_policy;
    }

    public int getSync_status() {
        return sync_status;
    }
}
