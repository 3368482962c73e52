/*
 * Holds a comment page as a total and that page's NoteComment list. The total is a separate
 * number, so it need not equal data.size().
 */
package cn.calsavia.android.bean;

import cn.calsavia.android.ui.note.model.NoteComment;

import java.util.List;

/**
 * 分页的评论列表
 */
public class NoteCommentListBean {
    private int total;
    private List<NoteComment> data;

    public int getTotal() {
        return total;
    }

    public List<NoteComment> getData() {
        return data;
    }
}
