/*
 * Carries one note attached to an article as a flat set of fields: keys, an int type, text and
 * content strings, a chapter index and title, anchor text, prefix and suffix, a line_color string,
 * an update_time, and a start and end triple of paragraph, elmt and char offsets. Gson's
 * SerializedName lets prefix, suffix and start_para be read under an alternate key, but they are
 * always written under the primary one. hasPosition is the only method with logic, and it uses the
 * six offsets to decide whether the note has a position at all.
 */
package cn.calsavia.android.bean;

import com.google.gson.annotations.SerializedName;

public class ArticleNoteItemBean {
    private String note_key;
    private String article_key;
    private int type;
    private String content;
    private String progress;
    private int chap_idx;
    private String chapter_title;
    private String anchor_text;
    /**
     * Reads either "prefix" or "Prefix". If both appear in one object, Gson keeps whichever it
     * reads last, and it writes only "prefix".
     */
    @SerializedName(value = "prefix", alternate = "Prefix")
    private String prefix;
    @SerializedName(value = "suffix", alternate = "Suffix")
    private String suffix;
    private String text;
    private String line_color;
    /**
     * Stays 0 when the key is absent, so an unset note sorts before any positive time.
     */
    private long update_time;
    /**
     * Also accepts start_par on input, so data spelled either way fills this field; output always
     * uses start_para.
     */
    @SerializedName(value = "start_para", alternate = "start_par")
    private int start_para;
    private int start_elmt;
    private int start_char;
    private int end_para;
    private int end_elmt;
    private int end_char;

    public String getNote_key() {
        return note_key;
    }

    public void setNote_key(String note_key) {
        this.note_key = note_key;
    }

    public String getArticle_key() {
        return article_key;
    }

    public void setArticle_key(String article_key) {
        this.article_key = article_key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLine_color() {
        return line_color;
    }

    public void setLine_color(String line_color) {
        this.line_color = line_color;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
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

    /**
     * True when at least one of the six offsets is above zero. Missing offsets keep the int
     * default 0, so a note without any reports false. For example, start_para 0, start_char 0,
     * end_char 12 gives true. All zeros or all negatives give false, so a range that really starts
     * and ends at offset 0 looks unpositioned.
     */
    public boolean hasPosition() {
        return start_para > 0 || start_elmt > 0 || start_char > 0
                || end_para > 0 || end_elmt > 0 || end_char > 0;
    }
}
