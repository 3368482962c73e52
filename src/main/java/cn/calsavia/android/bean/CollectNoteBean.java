/*
 * Pairs a favourite's note_id with a Note. note has no setter here, so it stays null unless it was
 * filled in with the rest.
 */
package cn.calsavia.android.bean;

import cn.calsavia.android.ui.note.model.Note;

public class CollectNoteBean {
    private int note_id;
    private Note note;

    public int getNote_id() {
        return note_id;
    }

    public Note getNote() {
        return note;
    }
}
