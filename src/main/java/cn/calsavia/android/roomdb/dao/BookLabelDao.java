/*
 * Room data access for booklabel rows, each tied to a bookId and a position string.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.calsavia.android.roomdb.entity.BookLabelEntity;

import java.util.List;

@Dao
public interface BookLabelDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(BookLabelEntity book);

    @Delete
    void remove(BookLabelEntity book);

    /**
     * With REPLACE, an update that breaks a uniqueness constraint removes the clashing row instead
     * of failing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(BookLabelEntity book);

    @Query("select * from booklabel where bookId=:bookId")
    List<BookLabelEntity> getBookLabelByBookId(String bookId);

    /**
     * Not limited to one book; if several rows share the position, only one is returned.
     */
    @Query("select * from booklabel where position=:position")
    BookLabelEntity getBookLabelByPosition(String position);

    @Query("select * from booklabel where bookId=:bookId and position=:position limit 1")
    BookLabelEntity getBookLabelByBookIdAndPosition(String bookId, String position);
}
