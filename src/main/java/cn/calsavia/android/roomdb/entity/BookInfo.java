/*
 * Room entity for the BookInfo table, read and written whole by BookInfoDao_Impl, which binds its
 * nine fields in declaration order. The index on userId serves the per-scope queries, and the
 * (path, userId) index serves the lookups by path and by path plus scope.
 */
package cn.calsavia.android.roomdb.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One book on a shelf. userId is the shelf's scope (a user id or "guest"); id holds the time the
 * book was last opened.
 */
@Entity(tableName = "BookInfo", indices = {
        @Index(name = "index_bookinfo_scope", value = {"userId"}),
        @Index(name = "index_bookinfo_path_scope", value = {"path", "userId"})})
public class BookInfo {

    // A key of 0 marks an unsaved row: the insert turns it into NULL so SQLite assigns the next
    // key, which later queries read back.
    @PrimaryKey(autoGenerate = true)
    private int key;

    private String id;

    private String title;

    private String path;

    private String imagePath;

    private String userId;

    // Matched, with or without userId, by the DAO's remote lookups; a null value is stored as NULL
    // and no lookup can find it.
    private String remoteBookKey;

    private String remoteFileHash;

    // The column default 0 applies when a row is inserted without this column; a new object also
    // holds 0.
    @ColumnInfo(defaultValue = "0")
    private int syncState;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRemoteBookKey() {
        return remoteBookKey;
    }

    public void setRemoteBookKey(String remoteBookKey) {
        this.remoteBookKey = remoteBookKey;
    }

    public String getRemoteFileHash() {
        return remoteFileHash;
    }

    public void setRemoteFileHash(String remoteFileHash) {
        this.remoteFileHash = remoteFileHash;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }
}
