/*
 * Represents one cloud-disk entry, either a file or a folder, with name variants, size fields and
 * a creation time. It is Serializable, so a whole entry can be passed as one object. Most fields
 * have setters, so list code can rename, resize or retype an entry in place.
 */
package cn.calsavia.android.bean;

import java.io.Serializable;

/**
 * 网盘文件或文件夹，type 为 "file" 时是文件，其余为文件夹；select 只在本地列表中使用
 */
public class DiskBean implements Serializable {
    private int id;
    /**
     * Testing with "file".equals(type) lets a null type count as a folder instead of throwing.
     */
    private String type;
    private String name;
    /**
     * displayName, sizes, displaySize and create_time have getters but no setters. They do not
     * follow setName or setSize, so after a rename they still show the old values.
     */
    private String displayName;
    private String original_name;
    private String suffix;
    /**
     * Boxed Long: null means no size was given, which differs from 0. Unboxing a null, as in long
     * n = getSize(), throws NullPointerException.
     */
    private Long size;
    private String sizes;
    private String displaySize;
    private String create_time;
    /**
     * Starts false on every new instance and is changed only through setSelect.
     */
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOriginal_name() {
        return original_name;
    }

    public void setOriginal_name(String original_name) {
        this.original_name = original_name;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getSizes() {
        return sizes;
    }

    public String getDisplaySize() {
        return displaySize;
    }

    public String getCreate_time() {
        return create_time;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
