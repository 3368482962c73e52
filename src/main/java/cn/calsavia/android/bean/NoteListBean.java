/*
 * Holds one page of notes with read-only paging values and a Note list. has_more is stored rather
 * than derived from current_page and last_page. With pages counted from 1, total 45 and per_page
 * 20 fill pages 1 to 3, and the third page holds 5 notes.
 */
package cn.calsavia.android.bean;

import cn.calsavia.android.ui.note.model.Note;

import java.util.List;

/**
 * 分页的笔记列表，页码从 1 开始
 */
public class NoteListBean {
    private int total;
    private int per_page;
    private int current_page;
    private int last_page;
    private boolean has_more;
    private List<Note> data;

    public int getTotal() {
        return total;
    }

    public int getPer_page() {
        return per_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public List<Note> getData() {
        return data;
    }
}
