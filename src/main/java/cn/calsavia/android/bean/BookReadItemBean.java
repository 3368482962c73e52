/*
 * Holds one reading position in a book, keyed by read_key and book_key. The position is a single
 * para_idx, elem_idx and char_idx point, with a progress string, anchor_text, a source string and
 * an update_time. Apart from the key and the extra source field, it matches ArticleReadItemBean
 * field for field. The int indexes default to 0 when unset.
 */
package cn.calsavia.android.bean;

public class BookReadItemBean {
    private String read_key;
    private String book_key;
    private int para_idx;
    private int elem_idx;
    private int char_idx;
    private String progress;
    private String anchor_text;
    /**
     * A free-form String that no shown code reads or checks, so any value, including null, passes
     * through unchanged.
     */
    private String source;
    private long update_time;

    public String getRead_key() {
        return read_key;
    }

    public void setRead_key(String read_key) {
        this.read_key = read_key;
    }

    public String getBook_key() {
        return book_key;
    }

    public void setBook_key(String book_key) {
        this.book_key = book_key;
    }

    public int getPara_idx() {
        return para_idx;
    }

    public void setPara_idx(int para_idx) {
        this.para_idx = para_idx;
    }

    public int getElem_idx() {
        return elem_idx;
    }

    public void setElem_idx(int elem_idx) {
        this.elem_idx = elem_idx;
    }

    public int getChar_idx() {
        return char_idx;
    }

    public void setChar_idx(int char_idx) {
        this.char_idx = char_idx;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getAnchor_text() {
        return anchor_text;
    }

    public void setAnchor_text(String anchor_text) {
        this.anchor_text = anchor_text;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }
}
