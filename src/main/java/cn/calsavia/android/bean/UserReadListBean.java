/*
 * A Gson-mapped page of a user's reading records: paging counters plus a list of Item entries,
 * each naming keys for a book, article, resource or audio and a position inside it. An optional
 * nested ResBean carries display data for that resource. Fields without an annotation bind to JSON
 * keys of exactly the same name. The implicit no-argument constructor lets any key missing from
 * the JSON leave its field at the Java default (0, false or null).
 */
package cn.calsavia.android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserReadListBean {

    private int total;
    private int per_page;
    private int current_page;
    private int last_page;
    /**
     * Reported by the server and kept separately from the page counters, so nothing here derives
     * it from current_page and last_page.
     */
    private boolean has_more;
    /**
     * Stays null, not an empty list, when the response has no "data" key, so callers must check it
     * before iterating.
     */
    private List<Item> data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPer_page() {
        return per_page;
    }

    public void setPer_page(int per_page) {
        this.per_page = per_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public List<Item> getData() {
        return data;
    }

    public void setData(List<Item> data) {
        this.data = data;
    }

    /**
     * One reading record: which content it refers to and where the reader stopped, down to
     * paragraph, element and character indexes.
     */
    public static class Item {
        private int res_type;
        private int para_idx;
        private String book_key;
        private String read_key;
        private String article_key;
        private String res_key;
        private String audio_key;

        /**
         * Gson reads this from either "note_id" or "node_id" and always writes "note_id"; an
         * absent key leaves 0.
         */
        @SerializedName(value = "note_id", alternate = "node_id")
        private int noteId;
        /**
         * Gson reads either "char_idex" or "char_idx", but serialising writes the primary name
         * "char_idex".
         */
        @SerializedName(value = "char_idex", alternate = "char_idx")
        private int charIdx;

        /**
         * Kept as a double, so fractional progress from the JSON is not truncated.
         */
        private double progress;
        private String anchor_text;
        /**
         * A long, so a large epoch-style number does not overflow an int during parsing.
         */
        private long update_time;
        /**
         * Null when the record's JSON has no "res" object.
         */
        private ResBean res;

        /**
         * Bound to the JSON key "elem_idx" even though it is declared after the annotated fields;
         * Gson matches by name, not by order.
         */
        private int elem_idx;

        public int getRes_type() {
            return res_type;
        }

        public void setRes_type(int res_type) {
            this.res_type = res_type;
        }

        public String getRead_key() {
            return read_key;
        }

        public void setRead_key(String read_key) {
            this.read_key = read_key;
        }

        public String getRes_key() {
            return res_key;
        }

        public void setRes_key(String res_key) {
            this.res_key = res_key;
        }

        public String getBook_key() {
            return book_key;
        }

        public void setBook_key(String book_key) {
            this.book_key = book_key;
        }

        public String getArticle_key() {
            return article_key;
        }

        public void setArticle_key(String article_key) {
            this.article_key = article_key;
        }

        public String getAudio_key() {
            return audio_key;
        }

        public void setAudio_key(String audio_key) {
            this.audio_key = audio_key;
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

        public int getNoteId() {
            return noteId;
        }

        public void setNoteId(int noteId) {
            this.noteId = noteId;
        }

        public int getCharIdx() {
            return charIdx;
        }

        public void setCharIdx(int charIdx) {
            this.charIdx = charIdx;
        }

        public double getProgress() {
            return progress;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public String getAnchor_text() {
            return anchor_text;
        }

        public void setAnchor_text(String anchor_text) {
            this.anchor_text = anchor_text;
        }

        public long getUpdate_time() {
            return update_time;
        }

        public void setUpdate_time(long update_time) {
            this.update_time = update_time;
        }

        public ResBean getRes() {
            return res;
        }

        public void setRes(ResBean res) {
            this.res = res;
        }
    }

    /**
     * Display data for the resource an Item points at.
     */
    public static class ResBean {
        /**
         * Reads "node_id", "noteId" or "note_id" into one field and writes back only "node_id".
         */
        @SerializedName(value = "node_id", alternate = {"noteId", "note_id"})
        private int nodeId;

        private String cover_path;
        private String title;
        /**
         * Reuses the user type nested in BookshelfItemBean, so both beans parse the same user
         * shape.
         */
        private BookshelfItemBean.UserBean user;

        public int getNodeId() {
            return nodeId;
        }

        public void setNodeId(int nodeId) {
            this.nodeId = nodeId;
        }

        public String getCover_path() {
            return cover_path;
        }

        public void setCover_path(String cover_path) {
            this.cover_path = cover_path;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public BookshelfItemBean.UserBean getUser() {
            return user;
        }

        public void setUser(BookshelfItemBean.UserBean user) {
            this.user = user;
        }
    }

}
