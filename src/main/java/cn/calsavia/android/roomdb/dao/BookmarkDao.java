/*
 * Room data access for bookmark rows: insert, delete and update by entity, and lookup by bookId or
 * id.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.calsavia.android.roomdb.entity.BookmarkEntity;

import java.util.List;

@Dao
public interface BookmarkDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(BookmarkEntity book);

    @Delete
    void remove(BookmarkEntity book);

    @Update
    void update(BookmarkEntity book);

    /**
     * Sorted by chapterIndex only, so the order of bookmarks within one chapter is not fixed.
     */
    @Query("select * from bookmark where bookId=:bookId order by chapterIndex")
    List<BookmarkEntity> getBookmarkByBookId(String bookId);

    @Query("select * from bookmark where id=:id")
    BookmarkEntity getBookmarkById(String id);
}
