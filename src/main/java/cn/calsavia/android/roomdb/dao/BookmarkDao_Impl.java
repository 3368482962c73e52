/*
 * Maps BookmarkEntity objects to and from rows of the `bookmark` table through one RoomDatabase,
 * with five text columns: id, bookmark, tag, bookId and position. The constructor builds three
 * statement adapters: one for insert, one for delete and one for update. The insert, remove and
 * update methods hand those adapters a connection inside a blocking write transaction. The two
 * getters prepare a select, bind one key, read the rows back into new entities and close the
 * statement before returning.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import cn.calsavia.android.roomdb.entity.BookmarkEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkDao_Impl implements BookmarkDao {
  // The database every method runs against; each call opens its own connection scope through
  // DBUtil.performBlocking, so no statement or connection is held between calls.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BookmarkEntity> __insertAdapterOfBookmarkEntity;

  private final EntityDeleteOrUpdateAdapter<BookmarkEntity> __deleteAdapterOfBookmarkEntity;

  private final EntityDeleteOrUpdateAdapter<BookmarkEntity> __updateAdapterOfBookmarkEntity;

  public BookmarkDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBookmarkEntity = new EntityInsertAdapter<BookmarkEntity>() {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint conflict, such as a duplicate key, fail the statement with
        // an exception instead of replacing or skipping the existing row.
        return "INSERT OR ABORT INTO `bookmark` (`id`,`bookmark`,`tag`,`bookId`,`position`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final BookmarkEntity entity) {
        // Each nullable getter is bound as SQL NULL rather than text, and the positions 1 to 5
        // must stay in the same order as the column list in the INSERT text above.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getBookmark() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getBookmark());
        }
        if (entity.getTag() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTag());
        }
        if (entity.getBookId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getBookId());
        }
        if (entity.getPosition() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPosition());
        }
      }
    };
    this.__deleteAdapterOfBookmarkEntity = new EntityDeleteOrUpdateAdapter<BookmarkEntity>() {
      @Override
      protected String createQuery() {
        // Only the id is matched, so the other fields of the passed entity do not matter; a null
        // id binds NULL, and `id = NULL` is never true in SQL, so nothing is deleted.
        return "DELETE FROM `bookmark` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final BookmarkEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfBookmarkEntity = new EntityDeleteOrUpdateAdapter<BookmarkEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint held by another
        // row, SQLite deletes that other row and keeps this update instead of failing.
        return "UPDATE OR REPLACE `bookmark` SET `id` = ?,`bookmark` = ?,`tag` = ?,`bookId` = ?,`position` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final BookmarkEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getBookmark() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getBookmark());
        }
        if (entity.getTag() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTag());
        }
        if (entity.getBookId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getBookId());
        }
        if (entity.getPosition() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPosition());
        }
        // Slot 6 feeds the WHERE clause with the same id written in slot 1, so this update can
        // never move a row to a new id; it only rewrites the row already keyed by that id.
        if (entity.getId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getId());
        }
      }
    };
  }

  @Override
  public void insert(final BookmarkEntity book) {
    // The flags false, true ask Room for a writable connection inside a transaction; returning
    // null just satisfies the block's required return value.
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      this.__insertAdapterOfBookmarkEntity.insert(_connection, book);
      return null;
    });
  }

  @Override
  public void remove(final BookmarkEntity book) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      this.__deleteAdapterOfBookmarkEntity.handle(_connection, book);
      return null;
    });
  }

  @Override
  public void update(final BookmarkEntity book) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      this.__updateAdapterOfBookmarkEntity.handle(_connection, book);
      return null;
    });
  }

  @Override
  public List<BookmarkEntity> getBookmarkByBookId(final String bookId) {
    final String _sql = "select * from bookmark where bookId=?";
    // The flags true, false ask for a read-only connection with no transaction, since the query
    // only reads.
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null bookId binds NULL, and `bookId = NULL` matches no row, so the method then returns
        // an empty list.
        if (bookId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, bookId);
        }
        // Column positions are resolved once, before stepping, from the result of `select *`; a
        // missing column throws here instead of failing in the middle of the loop.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBookmark = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmark");
        final int _columnIndexOfTag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tag");
        final int _columnIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookId");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        // With no matching rows the loop never runs and the caller gets this empty list, never
        // null.
        final List<BookmarkEntity> _result = new ArrayList<BookmarkEntity>();
        while (_stmt.step()) {
          final BookmarkEntity _item;
          _item = new BookmarkEntity();
          final String _tmpId;
          // Every column is checked with isNull first, so a NULL cell becomes a null field and not
          // an empty string.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _item.setId(_tmpId);
          final String _tmpBookmark;
          if (_stmt.isNull(_columnIndexOfBookmark)) {
            _tmpBookmark = null;
          } else {
            _tmpBookmark = _stmt.getText(_columnIndexOfBookmark);
          }
          _item.setBookmark(_tmpBookmark);
          final String _tmpTag;
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null;
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag);
          }
          _item.setTag(_tmpTag);
          final String _tmpBookId;
          if (_stmt.isNull(_columnIndexOfBookId)) {
            _tmpBookId = null;
          } else {
            _tmpBookId = _stmt.getText(_columnIndexOfBookId);
          }
          _item.setBookId(_tmpBookId);
          final String _tmpPosition;
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null;
          } else {
            _tmpPosition = _stmt.getText(_columnIndexOfPosition);
          }
          _item.setPosition(_tmpPosition);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // the mapping throws.
        _stmt.close();
      }
    });
  }

  @Override
  public BookmarkEntity getBookmarkById(final String id) {
    final String _sql = "select * from bookmark where id=?";
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As with bookId, a null id binds NULL, matches nothing, and leads to the null result
        // below.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBookmark = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmark");
        final int _columnIndexOfTag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tag");
        final int _columnIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookId");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final BookmarkEntity _result;
        // Only the first row is read; if several rows carried the same id, the rest would be
        // ignored without any error.
        if (_stmt.step()) {
          _result = new BookmarkEntity();
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _result.setId(_tmpId);
          final String _tmpBookmark;
          if (_stmt.isNull(_columnIndexOfBookmark)) {
            _tmpBookmark = null;
          } else {
            _tmpBookmark = _stmt.getText(_columnIndexOfBookmark);
          }
          _result.setBookmark(_tmpBookmark);
          final String _tmpTag;
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null;
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag);
          }
          _result.setTag(_tmpTag);
          final String _tmpBookId;
          if (_stmt.isNull(_columnIndexOfBookId)) {
            _tmpBookId = null;
          } else {
            _tmpBookId = _stmt.getText(_columnIndexOfBookId);
          }
          _result.setBookId(_tmpBookId);
          final String _tmpPosition;
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null;
          } else {
            _tmpPosition = _stmt.getText(_columnIndexOfPosition);
          }
          _result.setPosition(_tmpPosition);
        } else {
          // No matching row gives null, so callers must check for null before using the result.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every column is bound and read as plain text, with no type
  // conversion.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
