/*
 * Implements BookInfoDao over Room's connection API. Three adapters built in the constructor hold
 * the fixed INSERT, DELETE and UPDATE statements for whole BookInfo rows. Every other method
 * prepares its own SQL, binds its arguments, steps the statement and maps rows through the shared
 * converter at the bottom. Writes call DBUtil.performBlocking with read-only false and
 * in-transaction true; reads pass read-only true and run outside a transaction. Each hand-written
 * query closes its statement in a finally block, so a failing bind or step still releases it.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import cn.calsavia.android.roomdb.entity.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs on the version-11 schema: the scope is the userId column, the file is path, and the time a
 * book was last opened is kept in id. Each method runs blocking on the calling thread.
 */
@SuppressWarnings("unchecked")
public final class BookInfoDao_Impl implements BookInfoDao {
  /**
   * Database whose connections every method borrows through DBUtil.performBlocking.
   */
  private final RoomDatabase __db;

  /**
   * Shared by insert and insertBookInfoList. It uses INSERT OR ABORT, so a constraint clash throws
   * instead of replacing or skipping the row.
   */
  private final EntityInsertAdapter<BookInfo> __insertAdapterOfBookInfo;

  /**
   * Deletes match on key only, so the other fields of the passed BookInfo are ignored; a key with
   * no row deletes nothing.
   */
  private final EntityDeleteOrUpdateAdapter<BookInfo> __deleteAdapterOfBookInfo;

  /**
   * The key is both SET and matched in WHERE. Binding the same value to both leaves the key
   * unchanged and rewrites every other column.
   */
  private final EntityDeleteOrUpdateAdapter<BookInfo> __updateAdapterOfBookInfo;

  public BookInfoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBookInfo = new EntityInsertAdapter<BookInfo>() {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns key 0 into NULL so SQLite assigns a new key.
        return "INSERT OR ABORT INTO `BookInfo` (`key`,`id`,`title`,`path`,`imagePath`,`userId`,`remoteBookKey`,`remoteFileHash`,`syncState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      // Parameter order follows the column list, and each nullable text field binds NULL when its
      // getter returns null. With nullif, a key of 0 gets a generated key. Any other key is
      // inserted as given and aborts if that key already exists.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final BookInfo entity) {
        statement.bindLong(1, entity.getKey());
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPath());
        }
        if (entity.getImagePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getImagePath());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getUserId());
        }
        if (entity.getRemoteBookKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRemoteBookKey());
        }
        if (entity.getRemoteFileHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getRemoteFileHash());
        }
        // syncState is a primitive int, so it is always bound as a number, 0 when never set.
        statement.bindLong(9, entity.getSyncState());
      }
    };
    this.__deleteAdapterOfBookInfo = new EntityDeleteOrUpdateAdapter<BookInfo>() {
      @Override
      protected String createQuery() {
        return "DELETE FROM `BookInfo` WHERE `key` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final BookInfo entity) {
        statement.bindLong(1, entity.getKey());
      }
    };
    this.__updateAdapterOfBookInfo = new EntityDeleteOrUpdateAdapter<BookInfo>() {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `BookInfo` SET `key` = ?,`id` = ?,`title` = ?,`path` = ?,`imagePath` = ?,`userId` = ?,`remoteBookKey` = ?,`remoteFileHash` = ?,`syncState` = ? WHERE `key` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final BookInfo entity) {
        statement.bindLong(1, entity.getKey());
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPath());
        }
        if (entity.getImagePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getImagePath());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getUserId());
        }
        if (entity.getRemoteBookKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRemoteBookKey());
        }
        if (entity.getRemoteFileHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getRemoteFileHash());
        }
        statement.bindLong(9, entity.getSyncState());
        // Parameter 10 is the WHERE key; an entity whose key has no row updates nothing.
        statement.bindLong(10, entity.getKey());
      }
    };
  }

  @Override
  public void insert(final BookInfo bookInfo) {
    // The insert runs in a write transaction. An abort rolls it back and the exception propagates
    // to the caller.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfBookInfo.insert(_connection, bookInfo);
      return null;
    });
  }

  @Override
  public int update(final BookInfo bookInfo) {
    // Returns the number of rows changed: 1 when the key exists, 0 otherwise.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __updateAdapterOfBookInfo.handle(_connection, bookInfo);
    });
  }

  @Override
  public void insertBookInfoList(final List<BookInfo> bookInfos) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // All rows go in one transaction, so an abort on the third of five rows also undoes the
      // first two.
      __insertAdapterOfBookInfo.insert(_connection, bookInfos);
      return null;
    });
  }

  @Override
  public int updateBookInfoList(final List<BookInfo> bookInfos) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Sums the rows changed over the list. An entity missing from the table adds 0, so 3
      // entities with 2 stored keys return 2.
      return __updateAdapterOfBookInfo.handleMultiple(_connection, bookInfos);
    });
  }

  @Override
  public void deleteBookInfo(final BookInfo bookInfo) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfBookInfo.handle(_connection, bookInfo);
      return null;
    });
  }

  @Override
  public void deleteAll(final List<BookInfo> notes) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Each entity is deleted by key within one transaction; keys with no row are passed over
      // without error.
      __deleteAdapterOfBookInfo.handleMultiple(_connection, notes);
      return null;
    });
  }

  @Override
  public int deleteByKeyAndScope(final int key, final String scope) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Both key and scope must match, so a key from another scope deletes nothing. A null scope
      // binds NULL, and userId = NULL is never true in SQL, so nothing is deleted and 0 is
      // returned.
      final String _sql = "DELETE FROM BookInfo WHERE `key` = ? AND userId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, key);
        if (scope == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, scope);
        }
        _stmt.step();
        // Reads from the connection the number of rows this delete changed: 1 or 0, since key is
        // unique.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByKey(final String key) {
    // Read-only and outside a transaction, as in every query method below.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // key arrives as text. The INTEGER affinity of the key column converts a numeric string
      // before comparing, so "12" finds key 12, while a non-numeric string finds nothing and the
      // method returns null.
      final String _sql = "SELECT * FROM BookInfo WHERE `key` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (key == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, key);
        }
        final BookInfo _result;
        // Only the first row is read; key is unique, so there is at most one.
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByPath(final String path) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // No scope filter and no LIMIT: if the same path is stored under several scopes, whichever
      // row SQLite yields first is returned.
      final String _sql = "SELECT * FROM BookInfo WHERE path = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (path == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, path);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<BookInfo> getBookInfosByScope(final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // id holds text, so it is cast to a number for sorting. Ids "1700", "25" and NULL sort as
      // 1700, 25, 0, largest first, where a text sort would put "25" before "1700". Text that does
      // not start with digits casts to 0 and sorts with the NULLs at the end.
      final String _sql = "SELECT * FROM BookInfo WHERE userId = ? ORDER BY COALESCE(CAST(id AS INTEGER), 0) DESC";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (scope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, scope);
        }
        final List<BookInfo> _result = new ArrayList<BookInfo>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_BookInfo(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByRemoteBookKeyAndScope(final String remoteBookKey, final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // LIMIT 1 returns an arbitrary match if a scope holds several rows with this remote key; a
      // null argument matches nothing.
      final String _sql = "SELECT * FROM BookInfo WHERE userId = ? AND remoteBookKey = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (scope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, scope);
        }
        if (remoteBookKey == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, remoteBookKey);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByRemoteFileHashAndScope(final String fileHash, final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Same shape as the remote-key lookup above: a null hash or scope matches no row.
      final String _sql = "SELECT * FROM BookInfo WHERE userId = ? AND remoteFileHash = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (scope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, scope);
        }
        if (fileHash == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, fileHash);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByPathAndScope(final String path, final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Exact lookup on both columns of the (path, userId) index.
      final String _sql = "SELECT * FROM BookInfo WHERE userId = ? AND path = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (scope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, scope);
        }
        if (path == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, path);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int countOtherScopesByPath(final String path, final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Counts rows with this path in other scopes. Rows with a NULL userId are never counted,
      // because NULL != ? is not true; a null scope makes every comparison unknown and the count
      // 0.
      final String _sql = "SELECT COUNT(*) FROM BookInfo WHERE path = ? AND userId != ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (path == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, path);
        }
        if (scope == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, scope);
        }
        final int _result;
        // COUNT(*) always yields one row; the 0 branch only covers a step that returns false.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByRemoteBookKey(final String remoteBookKey) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Searches across all scopes, unlike getBookInfoByRemoteBookKeyAndScope.
      final String _sql = "SELECT * FROM BookInfo WHERE remoteBookKey = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (remoteBookKey == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, remoteBookKey);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookInfo getBookInfoByRemoteFileHash(final String fileHash) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM BookInfo WHERE remoteFileHash = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (fileHash == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, fileHash);
        }
        final BookInfo _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_BookInfo(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<BookInfo> getAllBookInfo(final String scope) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Rows of one scope in no set order; getBookInfosByScope returns them sorted by id.
      final String _sql = "SELECT * FROM BookInfo WHERE userId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (scope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, scope);
        }
        final List<BookInfo> _result = new ArrayList<BookInfo>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_BookInfo(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<BookInfo> getAllBookInfo() {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Every row of every scope.
      final String _sql = "SELECT * FROM BookInfo";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<BookInfo> _result = new ArrayList<BookInfo>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_BookInfo(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
  /**
   * Maps the current row to a new BookInfo. Column indexes are looked up by name on each call and
   * a missing column throws, so any query using this must select all nine columns, as SELECT *
   * does. NULL text columns leave the field null, and key is narrowed from long to int.
   */
  private static BookInfo __entityStatementConverter_BookInfo(@NonNull final SQLiteStatement statement) {
    final BookInfo _entity = new BookInfo();
    final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "key");
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
    final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
    final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "path");
    final int _columnIndexOfImagePath = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "imagePath");
    final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "userId");
    final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remoteBookKey");
    final int _columnIndexOfRemoteFileHash = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remoteFileHash");
    final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "syncState");
    _entity.setKey((int) (statement.getLong(_columnIndexOfKey)));
    if (!statement.isNull(_columnIndexOfId)) {
      _entity.setId(statement.getText(_columnIndexOfId));
    }
    if (!statement.isNull(_columnIndexOfTitle)) {
      _entity.setTitle(statement.getText(_columnIndexOfTitle));
    }
    if (!statement.isNull(_columnIndexOfPath)) {
      _entity.setPath(statement.getText(_columnIndexOfPath));
    }
    if (!statement.isNull(_columnIndexOfImagePath)) {
      _entity.setImagePath(statement.getText(_columnIndexOfImagePath));
    }
    if (!statement.isNull(_columnIndexOfUserId)) {
      _entity.setUserId(statement.getText(_columnIndexOfUserId));
    }
    if (!statement.isNull(_columnIndexOfRemoteBookKey)) {
      _entity.setRemoteBookKey(statement.getText(_columnIndexOfRemoteBookKey));
    }
    if (!statement.isNull(_columnIndexOfRemoteFileHash)) {
      _entity.setRemoteFileHash(statement.getText(_columnIndexOfRemoteFileHash));
    }
    // A NULL syncState reads as 0.
    _entity.setSyncState((int) (statement.getLong(_columnIndexOfSyncState)));
    return _entity;
  }

  /**
   * Empty, because no BookInfo column needs a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
