// Stand-in for the Matisse library (com.zhihu.matisse, the app's changed copy): only the members this app calls.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** A picked item; this copy also takes a web picture by URL (isNetPic). */
public class Item implements Parcelable {
    public final long id;
    public final Uri uri;
    public final long size;
    public final long duration;
    public boolean isNetPic;

    public Item(long id, String url, long size, long duration) {
        this.id = id;
        this.uri = Uri.parse(url);
        this.size = size;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Item)) return false;
        Item other = (Item) o;
        return id == other.id && uri.equals(other.uri) && size == other.size
                && duration == other.duration && isNetPic == other.isNetPic;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri, size, duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uri.toString());
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeInt(isNetPic ? 1 : 0);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            Item item = new Item(in.readLong(), in.readString(), in.readLong(), in.readLong());
            item.isNetPic = in.readInt() == 1;
            return item;
        }

        @Override
        public Item[] newArray(int n) {
            return new Item[n];
        }
    };
}
