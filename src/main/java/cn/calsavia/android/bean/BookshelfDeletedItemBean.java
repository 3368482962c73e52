/*
 * Names one deleted bookshelf by bookshelf_key and a delete_time long, which is 0 when unset. It
 * is the element type of BookshelfSyncDataBean's delete list.
 */
package cn.calsavia.android.bean;

public class BookshelfDeletedItemBean {
    private String bookshelf_key;
    private long delete_time;

    public String getBookshelf_key() {
        return bookshelf_key;
    }

    public void setBookshelf_key(String bookshelf_key) {
        this.bookshelf_key = bookshelf_key;
    }

    public long getDelete_time() {
        return delete_time;
    }

    public void setDelete_time(long delete_time) {
        this.delete_time = delete_time;
    }
}
