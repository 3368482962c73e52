/*
 * Models a note category with an optional list of child categories of the same type. It implements
 * Parcelable so a category, with its whole subtree, can travel between screens in a Bundle or
 * Intent. Reading and writing must handle the fields in exactly the same order.
 */
package cn.calsavia.android.ui.note.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 笔记分类，subTypes 为下级分类；选择分类页以 Parcelable 返回
 */
public class NoteType implements Parcelable {
    private int id;
    private String createTime;
    private String updateTime;
    private String name;
    private int parentId;
    /**
     * Recursive: each child may have its own subTypes.
     */
    private List<NoteType> subTypes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public List<NoteType> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(List<NoteType> subTypes) {
        this.subTypes = subTypes;
    }

    /**
     * A public no-argument constructor lets code create instances outside of parcel reading.
     */
    public NoteType() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them: id, createTime, updateTime, name,
     * parentId, subTypes. Any reordering or insertion must be done on both sides.
     */
    protected NoteType(Parcel in) {
        id = in.readInt();
        createTime = in.readString();
        updateTime = in.readString();
        name = in.readString();
        parentId = in.readInt();
        // Children are rebuilt through the same CREATOR, so the whole tree comes back. A list
        // written as null reads back as null.
        subTypes = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        dest.writeString(name);
        dest.writeInt(parentId);
        dest.writeTypedList(subTypes);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public static final Creator<NoteType> CREATOR = new Creator<NoteType>() {
        @Override
        public NoteType createFromParcel(Parcel in) {
            return new NoteType(in);
        }

        @Override
        public NoteType[] newArray(int size) {
            return new NoteType[size];
        }
    };
}
