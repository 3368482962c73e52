/*
 * Room data access for the notes table. Notes are keyed by noteKey and linked to books by bookKey,
 * localBookKey, localFbBookId, or remoteBookKey with scope. Deletion here sets a deleted flag
 * instead of removing the row. List queries order by position, then by createdAt.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.calsavia.android.roomdb.entity.BookNoteEntity;

import java.util.List;

@SuppressWarnings("unused")
@Dao
public interface BookNoteDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(BookNoteEntity note);

    @Update
    int update(BookNoteEntity note);

    /**
     * Keeps only rows with deleted = 0; notes at the same position fall back to creation order.
     */
    @Query("SELECT * FROM notes WHERE bookKey = :bookKey AND deleted = 0 ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getActiveNotes(String bookKey);

    /**
     * Unlike the Active variant below, this also returns soft-deleted rows.
     */
    @Query("SELECT * FROM notes WHERE localBookKey = :localBookKey ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getByLocalBookKey(int localBookKey);

    @Query("SELECT * FROM notes WHERE localBookKey = :localBookKey AND deleted = 0 ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getActiveNotesByLocalBookKey(int localBookKey);

    @Query("SELECT * FROM notes WHERE localFbBookId = :localFbBookId ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getByLocalFbBookId(String localFbBookId);

    /**
     * Does not check deleted. It returns notes from every book whose localFbBookId is set and
     * non-empty.
     */
    @Query("SELECT * FROM notes WHERE localFbBookId IS NOT NULL AND localFbBookId != '' ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getAllActiveNotes();

    @Query("SELECT * FROM notes WHERE noteKey = :noteKey LIMIT 1")
    BookNoteEntity getByNoteKey(String noteKey);

    @Query("SELECT * FROM notes WHERE legacyBookmarkId = :legacyBookmarkId LIMIT 1")
    BookNoteEntity getByLegacyBookmarkId(String legacyBookmarkId);

    @Query("SELECT * FROM notes WHERE scope = :scope AND remoteBookKey = :remoteBookKey ORDER BY position ASC, createdAt ASC")
    List<BookNoteEntity> getByRemoteBookKey(String remoteBookKey, String scope);

    /**
     * Includes soft-deleted notes, because deleteByNoteKey sets needsSync = 1 along with deleted =
     * 1.
     */
    @Query("SELECT * FROM notes WHERE bookKey = :bookKey AND needsSync = 1")
    List<BookNoteEntity> getPendingSyncNotes(String bookKey);

    /**
     * The row stays in the table. Setting needsSync lets getPendingSyncNotes pick up the deletion.
     */
    @Query("UPDATE notes SET deleted = 1, needsSync = 1 WHERE noteKey = :noteKey")
    void deleteByNoteKey(String noteKey);

    /**
     * All five fields must match exactly; a null location never matches because SQL equality with
     * NULL is never true.
     */
    @Query("SELECT * FROM notes WHERE type = :type AND location = :location AND chapterIndex = :chapterIndex AND startPos = :startPos AND endPos = :endPos LIMIT 1")
    BookNoteEntity getByTypeAndLocation(int type, String location, int chapterIndex, int startPos, int endPos);
}
