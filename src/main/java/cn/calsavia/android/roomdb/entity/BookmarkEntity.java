/*
 * Room entity for the bookmark table, keyed by a string the caller supplies rather than a
 * generated number.
 */
package cn.calsavia.android.roomdb.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A reader highlight or note: bookmark is the serialized bookmark, position its place in the book.
 */
@Entity(tableName = "bookmark")
public class BookmarkEntity {

    @PrimaryKey
    @NonNull
    private String id = "";

    private String bookmark;

    private String tag;

    /**
     * Stored as text, unlike BookInfo's integer key.
     */
    private String bookId;

    private String position;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
