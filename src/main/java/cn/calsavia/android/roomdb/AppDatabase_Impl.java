/*
 * Room database for four tables. createOpenDelegate supplies the SQL that creates and drops them
 * and the column and index shapes Room compares against on open. The invalidation tracker,
 * clearAllTables and the type-converter map name the same tables or their DAOs, and each DAO
 * accessor builds its implementation once per database instance. A table added or renamed must
 * change in the create, drop, validate, tracker and clear lists together.
 */
package cn.calsavia.android.roomdb;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import cn.calsavia.android.roomdb.dao.BookInfoDao;
import cn.calsavia.android.roomdb.dao.BookInfoDao_Impl;
import cn.calsavia.android.roomdb.dao.BookLabelDao;
import cn.calsavia.android.roomdb.dao.BookLabelDao_Impl;
import cn.calsavia.android.roomdb.dao.BookNoteDao;
import cn.calsavia.android.roomdb.dao.BookNoteDao_Impl;
import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.dao.BookmarkDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Schema version 11: the tables as MyApplication's migrations leave them. On open, the schema
 * found is checked against this one, so a migration that leaves a table different fails.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile, so a thread that skips the lock in bookInfoDao still sees a fully built DAO.
  private volatile BookInfoDao _bookInfoDao;

  private volatile BookNoteDao _bookNoteDao;

  private volatile BookLabelDao _bookLabelDao;

  private volatile BookmarkDao _bookmarkDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The two hash arguments must equal the value that createAllTables writes into
    // room_master_table, or Room refuses to open the file as this schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(11, "c50be738cf2f3dda4488ec7064586d03", "c50be738cf2f3dda4488ec7064586d03") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // syncState is NOT NULL with DEFAULT 0, so inserts may leave it out. Validation below
        // expects the same default.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `BookInfo` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `title` TEXT, `path` TEXT, `imagePath` TEXT, `userId` TEXT, `remoteBookKey` TEXT, `remoteFileHash` TEXT, `syncState` INTEGER NOT NULL DEFAULT 0)");
        // The names and column order of both indices must match the indices expected in
        // onValidateSchema.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_bookinfo_scope` ON `BookInfo` (`userId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_bookinfo_path_scope` ON `BookInfo` (`path`, `userId`)");
        // The TEXT primary key has no autoincrement, so callers must supply unique noteKey values.
        // Integer columns are NOT NULL without defaults, so every insert must give them a value.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `booknote` (`noteKey` TEXT NOT NULL, `localBookKey` INTEGER NOT NULL, `localFbBookId` TEXT, `remoteBookKey` TEXT, `legacyBookmarkId` TEXT, `type` INTEGER NOT NULL, `content` TEXT, `selectedText` TEXT, `prefixText` TEXT, `suffixText` TEXT, `progress` TEXT, `chapIdx` INTEGER NOT NULL, `chapterTitle` TEXT, `anchorText` TEXT, `markType` INTEGER NOT NULL, `lineColor` TEXT, `startPara` INTEGER NOT NULL, `startElmt` INTEGER NOT NULL, `startChar` INTEGER NOT NULL, `endPara` INTEGER NOT NULL, `endElmt` INTEGER NOT NULL, `endChar` INTEGER NOT NULL, `modelId` TEXT, `styleId` INTEGER NOT NULL, `bookmarkData` TEXT, `deleted` INTEGER NOT NULL, `syncAction` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `userId` TEXT, PRIMARY KEY(`noteKey`))");
        // The id is assigned by SQLite when a row is inserted without one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `booklabel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` TEXT, `bookId` TEXT, `content` TEXT)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `bookmark` (`id` TEXT NOT NULL, `bookmark` TEXT, `tag` TEXT, `bookId` TEXT, `position` TEXT, PRIMARY KEY(`id`))");
        // A single fixed row holds the identity hash, and INSERT OR REPLACE keeps it single.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c50be738cf2f3dda4488ec7064586d03')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops the four data tables but leaves room_master_table.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `BookInfo`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `booknote`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `booklabel`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `bookmark`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each open, so observers hear of writes to the four tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes full-text sync triggers before migrations run. With no shadow tables registered,
        // there are none to remove.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Capacity 9 is BookInfo's column count: key, seven TEXT columns and syncState.
        final Map<String, TableInfo.Column> _columnsBookInfo = new HashMap<String, TableInfo.Column>(9);
        // NOT NULL, primary-key position 1 and no default.
        _columnsBookInfo.put("key", new TableInfo.Column("key", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        putText(_columnsBookInfo, "id", "title", "path", "imagePath", "userId", "remoteBookKey", "remoteFileHash");
        // The expected default "0" must match the database's DEFAULT 0, so a migration that adds
        // syncState without that default fails here.
        _columnsBookInfo.put("syncState", new TableInfo.Column("syncState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.Index> _indicesBookInfo = new HashSet<TableInfo.Index>(2);
        _indicesBookInfo.add(new TableInfo.Index("index_bookinfo_scope", false, Arrays.asList("userId"), Arrays.asList("ASC")));
        _indicesBookInfo.add(new TableInfo.Index("index_bookinfo_path_scope", false, Arrays.asList("path", "userId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoBookInfo = new TableInfo("BookInfo", _columnsBookInfo, new HashSet<TableInfo.ForeignKey>(0), _indicesBookInfo);
        // Reads the columns and indices the file actually has.
        final TableInfo _existingBookInfo = TableInfo.read(connection, "BookInfo");
        // Validation stops at the first mismatching table, and the message shows the expected and
        // found shapes.
        if (!_infoBookInfo.equals(_existingBookInfo)) {
          return new RoomOpenDelegate.ValidationResult(false, "BookInfo(cn.calsavia.android.roomdb.entity.BookInfo).\n"
              + " Expected:\n" + _infoBookInfo + "\n Found:\n" + _existingBookInfo);
        }
        // 29 columns: noteKey, 14 nullable TEXT columns and 14 NOT NULL INTEGER columns.
        final Map<String, TableInfo.Column> _columnsBooknote = new HashMap<String, TableInfo.Column>(29);
        _columnsBooknote.put("noteKey", new TableInfo.Column("noteKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        putText(_columnsBooknote, "localFbBookId", "remoteBookKey", "legacyBookmarkId", "content", "selectedText", "prefixText",
            "suffixText", "progress", "chapterTitle", "anchorText", "lineColor", "modelId", "bookmarkData", "userId");
        for (String _name : new String[] {"localBookKey", "type", "chapIdx", "markType", "startPara", "startElmt", "startChar",
            "endPara", "endElmt", "endChar", "styleId", "deleted", "syncAction", "updateTime"}) {
          _columnsBooknote.put(_name, new TableInfo.Column(_name, "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        }
        // Expects no foreign keys and no indices on booknote.
        final TableInfo _infoBooknote = new TableInfo("booknote", _columnsBooknote, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingBooknote = TableInfo.read(connection, "booknote");
        if (!_infoBooknote.equals(_existingBooknote)) {
          return new RoomOpenDelegate.ValidationResult(false, "booknote(cn.calsavia.android.roomdb.entity.BookNoteEntity).\n"
              + " Expected:\n" + _infoBooknote + "\n Found:\n" + _existingBooknote);
        }
        // 4 columns: id plus three nullable TEXT columns.
        final Map<String, TableInfo.Column> _columnsBooklabel = new HashMap<String, TableInfo.Column>(4);
        _columnsBooklabel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        putText(_columnsBooklabel, "position", "bookId", "content");
        final TableInfo _infoBooklabel = new TableInfo("booklabel", _columnsBooklabel, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingBooklabel = TableInfo.read(connection, "booklabel");
        if (!_infoBooklabel.equals(_existingBooklabel)) {
          return new RoomOpenDelegate.ValidationResult(false, "booklabel(cn.calsavia.android.roomdb.entity.BookLabelEntity).\n"
              + " Expected:\n" + _infoBooklabel + "\n Found:\n" + _existingBooklabel);
        }
        // 5 columns: the TEXT id key plus four nullable TEXT columns.
        final Map<String, TableInfo.Column> _columnsBookmark = new HashMap<String, TableInfo.Column>(5);
        _columnsBookmark.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        putText(_columnsBookmark, "bookmark", "tag", "bookId", "position");
        final TableInfo _infoBookmark = new TableInfo("bookmark", _columnsBookmark, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingBookmark = TableInfo.read(connection, "bookmark");
        if (!_infoBookmark.equals(_existingBookmark)) {
          return new RoomOpenDelegate.ValidationResult(false, "bookmark(cn.calsavia.android.roomdb.entity.BookmarkEntity).\n"
              + " Expected:\n" + _infoBookmark + "\n Found:\n" + _existingBookmark);
        }
        // Reached only when all four tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  /**
   * Nullable TEXT columns that are not part of the primary key.
   */
  private static void putText(final Map<String, TableInfo.Column> columns, final String... names) {
    // Each column is nullable, has no primary-key position and has no default value.
    for (String _name : names) {
      columns.put(_name, new TableInfo.Column(_name, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    }
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, because there are no full-text shadow tables and no views.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // A table left out of this list would not notify observers when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BookInfo", "booknote", "booklabel", "bookmark");
  }

  @Override
  public void clearAllTables() {
    // false because none of the four tables declares a foreign key.
    super.performClear(false, "BookInfo", "booknote", "booklabel", "bookmark");
  }

  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    final Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new HashMap<KClass<?>, List<KClass<?>>>();
    // An empty list means the DAO needs no type converters.
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(BookInfoDao.class), new ArrayList<KClass<?>>());
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(BookNoteDao.class), new ArrayList<KClass<?>>());
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(BookLabelDao.class), new ArrayList<KClass<?>>());
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(BookmarkDao.class), new ArrayList<KClass<?>>());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // No auto-migration specs, so every schema change depends on migrations supplied elsewhere.
    return new HashSet<KClass<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public BookInfoDao bookInfoDao() {
    // The fast path returns the built DAO without taking the lock.
    if (_bookInfoDao != null) {
      return _bookInfoDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock, because two threads can both see null above. Only one DAO is
        // then built.
        if(_bookInfoDao == null) {
          _bookInfoDao = new BookInfoDao_Impl(this);
        }
        return _bookInfoDao;
      }
    }
  }

  @Override
  public BookNoteDao bookNoteDao() {
    // Same double-checked pattern as bookInfoDao.
    if (_bookNoteDao != null) {
      return _bookNoteDao;
    } else {
      synchronized(this) {
        if(_bookNoteDao == null) {
          _bookNoteDao = new BookNoteDao_Impl(this);
        }
        return _bookNoteDao;
      }
    }
  }

  @Override
  public BookLabelDao bookLabelDao() {
    // Same double-checked pattern as bookInfoDao.
    if (_bookLabelDao != null) {
      return _bookLabelDao;
    } else {
      synchronized(this) {
        if(_bookLabelDao == null) {
          _bookLabelDao = new BookLabelDao_Impl(this);
        }
        return _bookLabelDao;
      }
    }
  }

  @Override
  public BookmarkDao bookmarkDao() {
    // Same double-checked pattern as bookInfoDao.
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized(this) {
        if(_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao_Impl(this);
        }
        return _bookmarkDao;
      }
    }
  }
}
