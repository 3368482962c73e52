/*
 * Room data access for BookInfo rows, looked up by key, local path, remote book key, remote file
 * hash and scope. Many lookups also filter on scope. Single-row methods return the first matching
 * row, or null when nothing matches.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.calsavia.android.roomdb.entity.BookInfo;

import java.util.List;

@SuppressWarnings("unused")
@Dao
public interface BookInfoDao {

    /**
     * ABORT makes an insert that breaks a uniqueness constraint throw instead of replacing the
     * row; the list insert below uses the same rule.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(BookInfo bookInfo);

    /**
     * Returns the number of rows matched by primary key, so 0 means the book is not stored.
     */
    @Update
    int update(BookInfo bookInfo);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertBookInfoList(List<BookInfo> bookInfos);

    @Update
    int updateBookInfoList(List<BookInfo> bookInfos);

    @Delete
    void deleteBookInfo(BookInfo bookInfo);

    @Delete
    void deleteAll(List<BookInfo> notes);

    /**
     * Returns how many rows were deleted, so 0 means nothing matched that key in that scope.
     */
    @Query("DELETE FROM BookInfo WHERE _key = :key AND scope = :scope")
    int deleteByKeyAndScope(int key, String scope);

    @Query("SELECT * FROM BookInfo WHERE _key = :key")
    BookInfo getBookInfoByKey(String key);

    @Query("SELECT * FROM BookInfo WHERE localPath = :path")
    BookInfo getBookInfoByPath(String path);

    /**
     * COALESCE treats a null lastReadTime as 0, so books never read sort after every book with a
     * positive read time.
     */
    @Query("SELECT * FROM BookInfo WHERE scope = :scope ORDER BY COALESCE(lastReadTime, 0) DESC")
    List<BookInfo> getBookInfosByScope(String scope);

    @Query("SELECT * FROM BookInfo WHERE scope = :scope AND remoteBookKey = :remoteBookKey LIMIT 1")
    BookInfo getBookInfoByRemoteBookKeyAndScope(String remoteBookKey, String scope);

    @Query("SELECT * FROM BookInfo WHERE scope = :scope AND remoteFileHash = :fileHash LIMIT 1")
    BookInfo getBookInfoByRemoteFileHashAndScope(String fileHash, String scope);

    @Query("SELECT * FROM BookInfo WHERE scope = :scope AND localPath = :path LIMIT 1")
    BookInfo getBookInfoByPathAndScope(String path, String scope);

    /**
     * Counts rows that share this local path under any other scope; 0 means only the given scope
     * uses the path.
     */
    @Query("SELECT COUNT(*) FROM BookInfo WHERE localPath = :path AND scope != :scope")
    int countOtherScopesByPath(String path, String scope);

    @Query("SELECT * FROM BookInfo WHERE remoteBookKey = :remoteBookKey LIMIT 1")
    BookInfo getBookInfoByRemoteBookKey(String remoteBookKey);

    @Query("SELECT * FROM BookInfo WHERE remoteFileHash = :fileHash LIMIT 1")
    BookInfo getBookInfoByRemoteFileHash(String fileHash);

    /**
     * The overload without a scope returns rows of every scope.
     */
    @Query("SELECT * FROM BookInfo WHERE scope = :scope")
    List<BookInfo> getAllBookInfo(String scope);

    @Query("SELECT * FROM BookInfo")
    List<BookInfo> getAllBookInfo();
}
