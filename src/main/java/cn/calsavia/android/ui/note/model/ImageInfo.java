/*
 * Stores one note picture's metadata in public fields with accessor methods. The boxed Integer
 * fields are null when unset, so callers must null-check before unboxing.
 */
package cn.calsavia.android.ui.note.model;

/**
 * 笔记图片；上传时以 {path, sort, width, height} 序列化进 note_picture
 */
public class ImageInfo {
    /**
     * The fields are public, so code can bypass the accessors and read or write them directly.
     */
    public Integer id;
    public String createTime;
    public String updateTime;
    public Integer noteId;
    public String path;
    public Integer sort;
    public Integer width;
    public Integer height;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * createTime and updateTime have setters but no getters.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getNoteId() {
        return noteId;
    }

    public void setNoteId(Integer noteId) {
        this.noteId = noteId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * Width and height are nullable, so layouts that size themselves from them need a fallback.
     */
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
