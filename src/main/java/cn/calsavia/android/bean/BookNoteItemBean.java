/*
 * Carries one note attached to a book: note and book keys, type and mark_type ints, text and
 * content strings, progress, chapter index and title, anchor text, a line_color string, prefix and
 * suffix, start and end triples of para, elmt and char offsets, and an update_time. Its fields
 * match ArticleNoteItemBean except for book_key in place of article_key and the added mark_type.
 * Unlike that class, it has no start_par alternate and no hasPosition method, so callers that need
 * to test for a position must check the six offsets themselves.
 */
package cn.calsavia.android.bean;

import com.google.gson.annotations.SerializedName;

public class BookNoteItemBean {
    private String note_key;
    private String book_key;
    private int type;
    private String text;
    private String content;
    private String progress;
    private int chap_idx;
    private String chapter_title;
    private String anchor_text;
    /**
     * Separate from type. Both are plain ints that default to 0 when absent, so 0 cannot be told
     * apart from unset.
     */
    private int mark_type;
    private String line_color;
    /**
     * Reads "prefix" or "Prefix" and always writes "prefix". If an object has both keys, Gson
     * keeps the one it reads last.
     */
    @SerializedName(alternate = "Prefix", value = "prefix")
    private String prefix;
    @SerializedName(alternate = "Suffix", value = "suffix")
    private String suffix;
    /**
     * Carries no alternate name. A payload that spells this key start_par leaves start_para at 0
     * here, although ArticleNoteItemBean would read it.
     */
    private int start_para;
    private int start_elmt;
    private int start_char;
    private int end_para;
    private int end_elmt;
    private int end_char;
    /**
     * A long that stays 0 when absent, so an unset note sorts before any positive time.
     */
    private long update_time;

    public String getNote_key() {
        return note_key;
    }

    public void setNote_key(String note_key) {
        this.note_key = note_key;
    }

    public String getBook_key() {
        return book_key;
    }

    public void setBook_key(String book_key) {
        this.book_key = book_key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public int getChap_idx() {
        return chap_idx;
    }

    public void setChap_idx(int chap_idx) {
        this.chap_idx = chap_idx;
    }

    public String getChapter_title() {
        return chapter_title;
    }

    public void setChapter_title(String chapter_title) {
        this.chapter_title = chapter_title;
    }

    public String getAnchor_text() {
        return anchor_text;
    }

    public void setAnchor_text(String anchor_text) {
        this.anchor_text = anchor_text;
    }

    public int getMark_type() {
        return mark_type;
    }

    public void setMark_type(int mark_type) {
        this.mark_type = mark_type;
    }

    public String getLine_color() {
        return line_color;
    }

    public void setLine_color(String line_color) {
        this.line_color = line_color;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getStart_para() {
        return start_para;
    }

    public void setStart_para(int start_para) {
        this.start_para = start_para;
    }

    public int getStart_elmt() {
        return start_elmt;
    }

    public void setStart_elmt(int start_elmt) {
        this.start_elmt = start_elmt;
    }

    public int getStart_char() {
        return start_char;
    }

    public void setStart_char(int start_char) {
        this.start_char = start_char;
    }

    public int getEnd_para() {
        return end_para;
    }

    public void setEnd_para(int end_para) {
        this.end_para = end_para;
    }

    public int getEnd_elmt() {
        return end_elmt;
    }

    public void setEnd_elmt(int end_elmt) {
        this.end_elmt = end_elmt;
    }

    public int getEnd_char() {
        return end_char;
    }

    public void setEnd_char(int end_char) {
        this.end_char = end_char;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }
}
