/*
 * Models a category level holding an id, a name and child categories; the children are NoteType,
 * not NoteType2.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

/**
 * 二级分类
 */
public class NoteType2 {
    private int id;
    private String name;
    private List<NoteType> subTypes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<NoteType> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(List<NoteType> subTypes) {
        this.subTypes = subTypes;
    }
}
