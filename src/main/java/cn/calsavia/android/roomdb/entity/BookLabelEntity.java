/*
 * Room entity for the booklabel table: an auto-numbered row tying a position string and its
 * content to a bookId.
 */
package cn.calsavia.android.roomdb.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved reading position (shown as a bookmark): position is a FixedPosition string.
 */
@Entity(tableName = "booklabel")
public class BookLabelEntity {

    /**
     * Left at 0 on a new object so Room generates the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String position;

    /**
     * Stored as text, unlike BookInfo's integer key.
     */
    private String bookId;

    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
