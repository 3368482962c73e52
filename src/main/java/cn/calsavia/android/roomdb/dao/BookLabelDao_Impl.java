/*
 * Implements BookLabelDao on a RoomDatabase using three statement adapters built once in the
 * constructor: one for insert, one for delete, one for update. Writes go through
 * DBUtil.performBlocking on a writable connection inside a transaction. Reads run read-only: they
 * prepare their SQL, bind arguments, map rows to BookLabelEntity by column name and close the
 * statement in a finally block. A null string is stored as SQL NULL, and a NULL column is read
 * back as null.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import cn.calsavia.android.roomdb.entity.BookLabelEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class BookLabelDao_Impl implements BookLabelDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BookLabelEntity> __insertAdapterOfBookLabelEntity;

  private final EntityDeleteOrUpdateAdapter<BookLabelEntity> __deleteAdapterOfBookLabelEntity;

  private final EntityDeleteOrUpdateAdapter<BookLabelEntity> __updateAdapterOfBookLabelEntity;

  /**
   * Each adapter supplies its SQL and how an entity fills the ? placeholders, and every call
   * reuses it.
   */
  public BookLabelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBookLabelEntity = new EntityInsertAdapter<BookLabelEntity>() {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. If id is the table's integer primary key,
        // SQLite then picks a new rowid, so an entity with id 0 gets a fresh key instead of
        // storing 0.
        return "INSERT OR ABORT INTO `booklabel` (`id`,`position`,`bookId`,`content`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BookLabelEntity entity) {
        // Placeholders are 1-based and follow the column list: 1 is id, 2 position, 3 bookId, 4
        // content.
        statement.bindLong(1, entity.getId());
        // A null field goes through bindNull, so it is stored as SQL NULL rather than as text.
        if (entity.getPosition() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPosition());
        }
        if (entity.getBookId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBookId());
        }
        if (entity.getContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getContent());
        }
      }
    };
    this.__deleteAdapterOfBookLabelEntity = new EntityDeleteOrUpdateAdapter<BookLabelEntity>() {
      @Override
      protected String createQuery() {
        // Deletion matches on id only, so the entity's other fields have no effect.
        return "DELETE FROM `booklabel` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BookLabelEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfBookLabelEntity = new EntityDeleteOrUpdateAdapter<BookLabelEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint, the clashing
        // rows are deleted before the update.
        return "UPDATE OR REPLACE `booklabel` SET `id` = ?,`position` = ?,`bookId` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BookLabelEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPosition() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPosition());
        }
        if (entity.getBookId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBookId());
        }
        if (entity.getContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getContent());
        }
        // The fifth placeholder is the WHERE id and repeats the id from slot 1, so this update
        // never moves a row to a new id.
        statement.bindLong(5, entity.getId());
      }
    };
  }

  @Override
  public void insert(final BookLabelEntity book) {
    // Runs on a writable connection inside a transaction, and blocks the calling thread until the
    // insert finishes.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfBookLabelEntity.insert(_connection, book);
      return null;
    });
  }

  @Override
  public void remove(final BookLabelEntity book) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handle returns a row count, but this method discards it, so callers cannot tell whether a
      // row was removed.
      __deleteAdapterOfBookLabelEntity.handle(_connection, book);
      return null;
    });
  }

  @Override
  public void update(final BookLabelEntity book) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfBookLabelEntity.handle(_connection, book);
      return null;
    });
  }

  @Override
  public List<BookLabelEntity> getBookLabelByBookId(final String bookId) {
    // Runs read-only and without a transaction; each call prepares the statement again.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "select * from booklabel where bookId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null bookId binds NULL, and bookId=NULL is never true in SQL, so the result is then an
        // empty list.
        if (bookId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, bookId);
        }
        // Column positions are looked up by name once per query; a missing column throws before
        // any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookId");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final List<BookLabelEntity> _result = new ArrayList<BookLabelEntity>();
        // step() moves to the next row and returns false after the last one, so zero matches give
        // an empty list, never null.
        while (_stmt.step()) {
          final BookLabelEntity _item;
          _item = new BookLabelEntity();
          final int _tmpId;
          // The stored id is read as a long and narrowed to int, which keeps only the low 32 bits
          // of larger values.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          final String _tmpPosition;
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null;
          } else {
            _tmpPosition = _stmt.getText(_columnIndexOfPosition);
          }
          _item.setPosition(_tmpPosition);
          final String _tmpBookId;
          if (_stmt.isNull(_columnIndexOfBookId)) {
            _tmpBookId = null;
          } else {
            _tmpBookId = _stmt.getText(_columnIndexOfBookId);
          }
          _item.setBookId(_tmpBookId);
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmpContent);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public BookLabelEntity getBookLabelByPosition(final String position) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "select * from booklabel where position=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As with bookId, a null position matches no row, so the method returns null.
        if (position == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, position);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookId");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final BookLabelEntity _result;
        // Only the first row is read; any further matching rows are ignored without error.
        if (_stmt.step()) {
          _result = new BookLabelEntity();
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _result.setId(_tmpId);
          final String _tmpPosition;
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null;
          } else {
            _tmpPosition = _stmt.getText(_columnIndexOfPosition);
          }
          _result.setPosition(_tmpPosition);
          final String _tmpBookId;
          if (_stmt.isNull(_columnIndexOfBookId)) {
            _tmpBookId = null;
          } else {
            _tmpBookId = _stmt.getText(_columnIndexOfBookId);
          }
          _result.setBookId(_tmpBookId);
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmpContent);
        } else {
          // No matching row gives null, not an empty entity.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public BookLabelEntity getBookLabelByBookIdAndPosition(final String bookId,
      final String position) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "select * from booklabel where bookId=? and position=? limit 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (bookId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, bookId);
        }
        // Placeholders are numbered in SQL order: bookId is 1, position is 2.
        _argIndex = 2;
        if (position == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, position);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookId");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final BookLabelEntity _result;
        if (_stmt.step()) {
          _result = new BookLabelEntity();
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _result.setId(_tmpId);
          final String _tmpPosition;
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null;
          } else {
            _tmpPosition = _stmt.getText(_columnIndexOfPosition);
          }
          _result.setPosition(_tmpPosition);
          final String _tmpBookId;
          if (_stmt.isNull(_columnIndexOfBookId)) {
            _tmpBookId = null;
          } else {
            _tmpBookId = _stmt.getText(_columnIndexOfBookId);
          }
          _result.setBookId(_tmpBookId);
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmpContent);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Empty because every column maps to int or String without a TypeConverter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
