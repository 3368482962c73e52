/*
 * Stores and reads notes in the booknote table through Room's SQLiteStatement API, mapping each
 * row to and from a BookNoteEntity of 29 columns. Writes go through two adapters built once in the
 * constructor: insert() is an upsert via INSERT OR REPLACE, update() rewrites the row matched by
 * noteKey, and deleteByNoteKey() removes a row outright. Each read method prepares a fresh SELECT
 * *, binds its arguments, looks up every column index by name, then steps through the rows,
 * building one entity per row through setters. Every DAO method runs inside DBUtil.performBlocking
 * on the shared db handle, so the caller waits until the statement is finished. The column order
 * used in the SQL strings, in both bind methods and in every read block must stay the same.
 */
package cn.calsavia.android.roomdb.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import cn.calsavia.android.roomdb.entity.BookNoteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Final class whose only state is three final fields set once in the constructor: the database
 * handle and the two write adapters. No call writes to them afterwards, so two calls share nothing
 * of this object's own besides those three references.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BookNoteDao_Impl implements BookNoteDao {
    // Database handle passed to every DBUtil.performBlocking call. The connection that each lambda
    // receives comes from it, and the lambdas only prepare and close statements on that
    // connection; they never open or close the connection themselves.
    private final RoomDatabase db;

    // Adapter behind insert(). It supplies its SQL through createQuery and fills in one entity's
    // values through bind. Built once in the constructor and reused by every insert call, so
    // changing the column list means editing both methods inside it.
    private final EntityInsertAdapter<BookNoteEntity> insertAdapter;

    // Adapter behind update(). Its handle method binds the entity, runs the UPDATE OR REPLACE, and
    // returns the number of rows changed, which update() passes straight back to its caller.
    private final EntityDeleteOrUpdateAdapter<BookNoteEntity> updateAdapter;

    // Stores the database and wires the two write adapters. No SQL runs here; each adapter only
    // prepares its statement when insert() or update() later hands it a connection.
    public BookNoteDao_Impl(@NonNull final RoomDatabase database) {
        this.db = database;
        this.insertAdapter = new EntityInsertAdapter<BookNoteEntity>() {
            @Override
            @NonNull
            protected String createQuery() {
                // With OR REPLACE, an insert whose key or any unique column collides with an
                // existing row makes SQLite delete that row first and then insert this one.
                // insert() therefore acts as an upsert instead of failing with a constraint error.
                // The 29 backticked columns are listed in exactly the order that bind fills
                // placeholders 1 to 29, so a column added, dropped or moved here has to be
                // mirrored in bind.
                return "INSERT OR REPLACE INTO `booknote` (`noteKey`,`localBookKey`,`localFbBookId`,`remoteBookKey`,`legacyBookmarkId`,`type`,`content`,`selectedText`,`prefixText`,`suffixText`,`progress`,`chapIdx`,`chapterTitle`,`anchorText`,`markType`,`lineColor`,`startPara`,`startElmt`,`startChar`,`endPara`,`endElmt`,`endChar`,`modelId`,`styleId`,`bookmarkData`,`deleted`,`syncAction`,`updateTime`,`userId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Copies one entity into the prepared statement. Placeholder numbers are 1-based and
            // follow the column list in createQuery. Nullable text fields get an explicit
            // bindNull, because bindText needs a real string. The int and long getters always go
            // through bindLong, so those columns never receive NULL from this path.
            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                    @NonNull final BookNoteEntity entity) {
                // A null noteKey is written as SQL NULL. The statement itself does not reject it,
                // so any rule against a missing key has to come from the table definition.
                if (entity.getNoteKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getNoteKey());
                }
                // The int from getLocalBookKey widens to long with no loss. The read methods cast
                // it back with (int), so a value such as 12 makes the round trip unchanged.
                statement.bindLong(2, entity.getLocalBookKey());
                if (entity.getLocalFbBookId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getLocalFbBookId());
                }
                if (entity.getRemoteBookKey() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, entity.getRemoteBookKey());
                }
                if (entity.getLegacyBookmarkId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, entity.getLegacyBookmarkId());
                }
                // type is stored as a plain integer. getByTypeAndLocation later compares it with
                // exact equality, so the same numeric value must be used when a note is saved and
                // when it is looked up.
                statement.bindLong(6, entity.getType());
                if (entity.getContent() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindText(7, entity.getContent());
                }
                if (entity.getSelectedText() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindText(8, entity.getSelectedText());
                }
                if (entity.getPrefixText() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindText(9, entity.getPrefixText());
                }
                if (entity.getSuffixText() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindText(10, entity.getSuffixText());
                }
                // progress is handed to SQLite as text, not as a number, and is read back with
                // getText. If such strings are ever compared or sorted as text, '10' comes before
                // '9', because the comparison goes character by character.
                if (entity.getProgress() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindText(11, entity.getProgress());
                }
                statement.bindLong(12, entity.getChapIdx());
                if (entity.getChapterTitle() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindText(13, entity.getChapterTitle());
                }
                if (entity.getAnchorText() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindText(14, entity.getAnchorText());
                }
                // markType is bound as an integer alongside lineColor below, which is text. The
                // two are stored independently, and no query in this DAO filters on either of
                // them.
                statement.bindLong(15, entity.getMarkType());
                if (entity.getLineColor() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindText(16, entity.getLineColor());
                }
                // The six position integers are bound as start paragraph, element and character,
                // then end paragraph, element and character. getByTypeAndLocation matches on the
                // three start values only, so two notes that differ only in their end position
                // look identical to that lookup.
                statement.bindLong(17, entity.getStartPara());
                statement.bindLong(18, entity.getStartElmt());
                statement.bindLong(19, entity.getStartChar());
                // End values occupy placeholders 20 to 22. Swapping any two of these binds would
                // store, for example, the end character in endPara, with no error raised, because
                // all three are plain integers.
                statement.bindLong(20, entity.getEndPara());
                statement.bindLong(21, entity.getEndElmt());
                statement.bindLong(22, entity.getEndChar());
                if (entity.getModelId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindText(23, entity.getModelId());
                }
                // styleId is bound as an integer, while modelId just above is text. Keeping the
                // getter and the bind method in agreement matters, because bindLong cannot take a
                // string and bindText cannot take an int.
                statement.bindLong(24, entity.getStyleId());
                if (entity.getBookmarkData() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindText(25, entity.getBookmarkData());
                }
                // deleted is written as an integer flag. The active-note queries keep only rows
                // where it equals 0, so any non-zero value hides the note from them.
                // getByLocalBookKey, getByLocalFbBookId and the other plain lookups still return
                // the note.
                statement.bindLong(26, entity.getDeleted());
                // syncAction drives getPendingSyncNotes, which selects rows where this value is
                // not 0. Saving a note with 0 here takes it out of that pending list, and any
                // non-zero value puts it in.
                statement.bindLong(27, entity.getSyncAction());
                // updateTime is a long, bound with no narrowing. It is the sort key of the ordered
                // queries: newest first in the active lists and oldest first in the pending list.
                statement.bindLong(28, entity.getUpdateTime());
                // A null userId is stored as NULL. The user-filtered queries accept NULL or empty
                // owners alongside the requested user, so such a note shows up whichever user is
                // passed to them.
                if (entity.getUserId() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindText(29, entity.getUserId());
                }
            }
        };
        // Built like the insert adapter, but its statement has one extra placeholder. Positions 1
        // to 29 carry the new column values, and position 30 carries the noteKey used in the WHERE
        // clause.
        this.updateAdapter = new EntityDeleteOrUpdateAdapter<BookNoteEntity>() {
            @Override
            @NonNull
            protected String createQuery() {
                // The row is found by noteKey, and every column is overwritten, noteKey included.
                // OR REPLACE means that if the new values collide with a unique constraint held by
                // a different row, SQLite deletes that other row instead of aborting. If no row
                // has this noteKey, nothing changes and the reported count is 0.
                return "UPDATE OR REPLACE `booknote` SET `noteKey` = ?,`localBookKey` = ?,`localFbBookId` = ?,`remoteBookKey` = ?,`legacyBookmarkId` = ?,`type` = ?,`content` = ?,`selectedText` = ?,`prefixText` = ?,`suffixText` = ?,`progress` = ?,`chapIdx` = ?,`chapterTitle` = ?,`anchorText` = ?,`markType` = ?,`lineColor` = ?,`startPara` = ?,`startElmt` = ?,`startChar` = ?,`endPara` = ?,`endElmt` = ?,`endChar` = ?,`modelId` = ?,`styleId` = ?,`bookmarkData` = ?,`deleted` = ?,`syncAction` = ?,`updateTime` = ?,`userId` = ? WHERE `noteKey` = ?";
            }

            // Binds the full entity for the UPDATE. The SET columns reuse the insert adapter's
            // slots 1 to 29, and slot 30 is added for the row match.
            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                    @NonNull final BookNoteEntity entity) {
                // Slots 1 to 29 repeat the insert adapter's binding exactly. A column bound at a
                // different index here would silently write its value into the wrong column, so
                // the two bind methods must be edited together.
                if (entity.getNoteKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getNoteKey());
                }
                statement.bindLong(2, entity.getLocalBookKey());
                if (entity.getLocalFbBookId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getLocalFbBookId());
                }
                if (entity.getRemoteBookKey() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, entity.getRemoteBookKey());
                }
                if (entity.getLegacyBookmarkId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, entity.getLegacyBookmarkId());
                }
                // type again fills slot 6, as in the insert adapter. UPDATE rewrites it like any
                // other column, so an update can turn a note of one type into another.
                statement.bindLong(6, entity.getType());
                if (entity.getContent() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindText(7, entity.getContent());
                }
                if (entity.getSelectedText() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindText(8, entity.getSelectedText());
                }
                if (entity.getPrefixText() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindText(9, entity.getPrefixText());
                }
                if (entity.getSuffixText() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindText(10, entity.getSuffixText());
                }
                if (entity.getProgress() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindText(11, entity.getProgress());
                }
                // chapIdx fills slot 12 with bindLong, just as on insert. The read methods cast it
                // back to int when the row is loaded.
                statement.bindLong(12, entity.getChapIdx());
                if (entity.getChapterTitle() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindText(13, entity.getChapterTitle());
                }
                if (entity.getAnchorText() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindText(14, entity.getAnchorText());
                }
                statement.bindLong(15, entity.getMarkType());
                if (entity.getLineColor() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindText(16, entity.getLineColor());
                }
                // The start and end positions are rewritten in full on every update. A caller that
                // only wants to change content must still supply the current position values, or
                // the row gets whatever the entity holds, zeros included.
                statement.bindLong(17, entity.getStartPara());
                statement.bindLong(18, entity.getStartElmt());
                statement.bindLong(19, entity.getStartChar());
                statement.bindLong(20, entity.getEndPara());
                statement.bindLong(21, entity.getEndElmt());
                statement.bindLong(22, entity.getEndChar());
                if (entity.getModelId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindText(23, entity.getModelId());
                }
                // styleId goes into slot 24, and bookmarkData, text or NULL, goes into slot 25
                // below. Every field is always sent, so an entity loaded with a null bookmarkData
                // writes NULL back.
                statement.bindLong(24, entity.getStyleId());
                if (entity.getBookmarkData() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindText(25, entity.getBookmarkData());
                }
                // deleted, syncAction and updateTime are overwritten with whatever the entity
                // holds. update() does not bump updateTime or change syncAction by itself, so the
                // caller must set them before calling it.
                statement.bindLong(26, entity.getDeleted());
                statement.bindLong(27, entity.getSyncAction());
                statement.bindLong(28, entity.getUpdateTime());
                if (entity.getUserId() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindText(29, entity.getUserId());
                }
                // Slot 30 reuses the entity's own noteKey for the WHERE match, so SET and WHERE
                // receive the same key and update() cannot move a note to a new key. A null key
                // binds NULL, and since noteKey = NULL is never true, nothing is updated and the
                // count is 0.
                if (entity.getNoteKey() == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindText(30, entity.getNoteKey());
                }
            }
        };
    }

    // Runs the insert adapter inside performBlocking. The flags are false for read-only and true
    // for in-transaction, so the write happens in a transaction and the caller waits for it. Any
    // SQLite error from the adapter propagates to the caller, and the write transaction around it
    // is not committed.
    @Override
    public void insert(final BookNoteEntity bookNote) {
        DBUtil.performBlocking(this.db, false, true, (_connection) -> {
            // The adapter prepares its INSERT on this connection, binds the entity and executes
            // it. The lambda then returns null, because insert() has no result to hand back.
            this.insertAdapter.insert(_connection, bookNote);
            return null;
        });
    }

    // Returns how many rows the UPDATE changed: the number whose noteKey matched, or 0 when none
    // did. A 0 result is the only signal that the note was not in the table, because no exception
    // is raised in that case.
    @Override
    public int update(final BookNoteEntity bookNote) {
        // Same write-transaction flags as insert(). The count returned by updateAdapter.handle
        // becomes the value of performBlocking, and so the return value of update().
        return DBUtil.performBlocking(this.db, false, true, (_connection) -> {
            return this.updateAdapter.handle(_connection, bookNote);
        });
    }

    // Looks up one note by noteKey. It returns a fully populated entity, or null when no row
    // matches.
    @Override
    public BookNoteEntity getByNoteKey(final String noteKey) {
        // LIMIT 1 stops after the first match. With no ORDER BY, if several rows share a noteKey,
        // SQLite picks which one comes first.
        final String _sql = "SELECT * FROM booknote WHERE noteKey = ? LIMIT 1";
        // The flags are true for read-only and false for in-transaction, so this lookup runs
        // without opening a write transaction. The lambda's return value, an entity or null,
        // becomes the method's result.
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            // A fresh statement is prepared for every call and closed in the finally block below.
            // That way it is released whether the row mapping returns normally or throws.
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                // The counter starts at 1 because SQLite placeholders are 1-based. This query has
                // only one placeholder, so the counter is never advanced.
                int _argIndex = 1;
                // Binding NULL turns the test into noteKey = NULL, which SQL never treats as true.
                // So getByNoteKey(null) returns null even if some row has a NULL noteKey.
                if (noteKey == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, noteKey);
                }
                // Column positions are resolved by name once, before stepping, because SELECT *
                // returns columns in table order and this code does not assume that order. A
                // missing column makes getColumnIndexOrThrow throw instead of silently reading the
                // wrong slot.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                // _result is declared final but not initialised. Each branch of the if/else
                // assigns it exactly once, which the compiler checks for a final local.
                final BookNoteEntity _result;
                // step() moves to the first result row and returns false when there is none. That
                // false branch is the only way this method returns null.
                if (_stmt.step()) {
                    // The entity is built through its no-argument constructor and then filled
                    // field by field. Every field present in the table is set from the row;
                    // nothing keeps a constructor default.
                    _result = new BookNoteEntity();
                    final String _tmpNoteKey;
                    // Text columns are tested with isNull first, so that SQL NULL becomes a Java
                    // null rather than whatever getText would produce for an empty cell.
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _result.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    // SQLite integers are 64-bit, and the (int) cast keeps only the low 32 bits. A
                    // stored 4294967297 (2^32 + 1) would come back as 1, and an integer column
                    // holding NULL is read as 0, since no isNull check guards it.
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _result.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _result.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _result.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _result.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _result.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _result.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _result.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _result.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _result.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _result.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _result.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _result.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _result.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _result.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _result.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _result.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _result.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _result.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _result.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _result.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _result.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _result.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _result.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _result.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _result.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _result.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    // updateTime is read as a full long with no cast, so unlike the int columns
                    // above it cannot wrap. For example, a value larger than 2147483647 survives
                    // unchanged.
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _result.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _result.setUserId(_tmpUserId);
                } else {
                    // No row matched, so the caller receives null. Callers must null-check the
                    // result before using it.
                    _result = null;
                }
                return _result;
            } finally {
                // Closing the statement in finally releases it even when a column lookup throws.
                // The connection itself stays under performBlocking's control.
                _stmt.close();
            }
        });
    }

    // Finds the note carrying a given legacyBookmarkId. It follows the same single-row pattern as
    // getByNoteKey but is keyed on a different column. A null argument returns null, because a
    // NULL parameter can never satisfy =.
    @Override
    public BookNoteEntity getByLegacyBookmarkId(final String bookmarkId) {
        // If several notes share a legacyBookmarkId, LIMIT 1 returns only one of them. With no
        // ORDER BY, SQLite chooses which.
        final String _sql = "SELECT * FROM booknote WHERE legacyBookmarkId = ? LIMIT 1";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // The argument is named bookmarkId here but is compared with the legacyBookmarkId
                // column. A null value is bound as NULL and therefore matches no row.
                if (bookmarkId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, bookmarkId);
                }
                // These 29 lookups depend only on the result's column names, not on any row. They
                // are valid for the whole statement even when step() finds nothing.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final BookNoteEntity _result;
                // One step() at most: a second matching row, if it existed, would never be read,
                // in line with the LIMIT 1 in the query.
                if (_stmt.step()) {
                    _result = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _result.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _result.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _result.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _result.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _result.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _result.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _result.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _result.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _result.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _result.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _result.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    // chapIdx is narrowed to int like the other int fields. A chapter index
                    // written from an int getter reads back unchanged.
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _result.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _result.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _result.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _result.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _result.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _result.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _result.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _result.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _result.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _result.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _result.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _result.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _result.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _result.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    // deleted is copied as stored, and this lookup does not filter on it. A
                    // soft-deleted note is still returned, so callers must check the flag
                    // themselves when that matters.
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _result.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _result.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _result.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _result.setUserId(_tmpUserId);
                } else {
                    // No note has this legacyBookmarkId, so the method yields null rather than an
                    // empty entity.
                    _result = null;
                }
                return _result;
            } finally {
                // Statement released here on every exit path, mirroring getByNoteKey.
                _stmt.close();
            }
        });
    }

    // Finds a note by its type, its book's localFbBookId and its start position: paragraph,
    // element and character. The end position plays no part in the match. Returns null when
    // nothing matches or when localFbBookId is null.
    @Override
    public BookNoteEntity getByTypeAndLocation(final int type, final String localFbBookId,
            final int startPara, final int startElmt, final int startChar) {
        // All five conditions are joined with AND, so a row must pass every one. With LIMIT 1 and
        // no ORDER BY, if two notes of the same type start at the same spot in the same book, only
        // one of them is returned, picked by SQLite.
        final String _sql = "SELECT * FROM booknote WHERE type = ? AND localFbBookId = ? AND startPara = ? AND startElmt = ? AND startChar = ? LIMIT 1";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // type is a primitive int, so it cannot be null and is bound directly with
                // bindLong in slot 1.
                _stmt.bindLong(_argIndex, type);
                // The counter is set explicitly before each bind, following the left-to-right
                // order of the five placeholders: type, localFbBookId, startPara, startElmt,
                // startChar. If the WHERE clause were reordered without renumbering, startPara
                // would be compared against the type value with no error.
                _argIndex = 2;
                // A null localFbBookId makes the second condition localFbBookId = NULL, which is
                // never true. The whole query then returns no row, whatever the numeric arguments
                // are.
                if (localFbBookId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, localFbBookId);
                }
                _argIndex = 3;
                // The three start values are bound as long from int parameters. Any int, negative
                // ones included, is compared exactly; for example, startPara 5 matches only rows
                // storing 5.
                _stmt.bindLong(_argIndex, startPara);
                _argIndex = 4;
                _stmt.bindLong(_argIndex, startElmt);
                _argIndex = 5;
                _stmt.bindLong(_argIndex, startChar);
                // The columns used in the filter are read back from the row too, not copied from
                // the arguments. The returned entity reflects what is stored.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final BookNoteEntity _result;
                // A true step() here means some note of this type starts at exactly this
                // paragraph, element and character in this book.
                if (_stmt.step()) {
                    _result = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _result.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _result.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _result.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _result.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _result.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    // type is read back through the same (int) narrowing as when it is written.
                    // Notes saved from an int getter compare equal to the type argument.
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _result.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _result.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _result.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _result.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _result.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _result.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _result.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _result.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _result.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _result.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _result.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    // startPara, startElmt and startChar come back as int, the same width as this
                    // method's parameters. The values read here are the ones the WHERE clause just
                    // compared.
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _result.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _result.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _result.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    // The end position is read but never tested by this query, so it can differ
                    // freely between notes that share a start.
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _result.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _result.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _result.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _result.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _result.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _result.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _result.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _result.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _result.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _result.setUserId(_tmpUserId);
                } else {
                    // No note starts at that position, so the caller gets null.
                    _result = null;
                }
                return _result;
            } finally {
                // Closing in finally covers the case where a bind call or a column lookup throws
                // before any row is read.
                _stmt.close();
            }
        });
    }

    // Returns every note whose localFbBookId equals the argument, deleted ones included, in no
    // guaranteed order. The list is empty, never null, when nothing matches or when the argument
    // is null.
    @Override
    public List<BookNoteEntity> getByLocalFbBookId(final String localFbBookId) {
        // There is no ORDER BY and no deleted filter. The list mixes soft-deleted and active notes
        // in whatever order SQLite produces them.
        final String _sql = "SELECT * FROM booknote WHERE localFbBookId = ?";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null localFbBookId binds NULL, and the = comparison then matches nothing. The
                // result is an empty list rather than the notes whose localFbBookId is NULL.
                if (localFbBookId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, localFbBookId);
                }
                // The indexes are resolved once, before the loop, so that each of the rows below
                // reuses them instead of repeating the name search.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                // The list is created before stepping, so a query with no rows still returns an
                // empty ArrayList. Each call returns a new, mutable list.
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Each step() advances one row, and the loop ends when step() returns false after
                // the last row. Each pass builds its own entity, so no two list elements are the
                // same object.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    // Created inside the loop on purpose: reusing one entity across rows would
                    // make every list element point at the last row's values.
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    // localBookKey is narrowed to int here too. Values above 2147483647 would
                    // wrap, since (int) keeps only the low 32 bits.
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Each entity is appended in the order the rows came back, which this query
                    // leaves to SQLite.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // The statement is closed after the whole result has been copied into entities.
                // The returned list does not depend on the statement staying open.
                _stmt.close();
            }
        });
    }

    // Same list shape as getByLocalFbBookId, but filtered on the integer localBookKey. There is no
    // null case, because the parameter is a primitive int.
    @Override
    public List<BookNoteEntity> getByLocalBookKey(final int localBookKey) {
        // No deleted filter and no ORDER BY, so soft-deleted notes are included and the order is
        // unspecified. getActiveNotesByLocalBookKey is the filtered, sorted variant.
        final String _sql = "SELECT * FROM booknote WHERE localBookKey = ?";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // The int key is bound with bindLong in slot 1. An argument of 0 matches rows
                // storing 0, and is not treated as "no filter".
                _stmt.bindLong(_argIndex, localBookKey);
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Loops over every row matching the book key. An unknown key simply leaves the
                // list empty.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    // deleted is returned as stored, so callers can tell soft-deleted notes apart
                    // within this unfiltered list.
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Appended in SQLite's order. Any sorting the caller needs must happen on the
                    // returned list.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Released once all rows have been read; the returned list no longer depends on
                // this statement.
                _stmt.close();
            }
        });
    }

    // Returns a book's notes whose deleted flag is 0, newest updateTime first. It differs from
    // getByLocalBookKey only by that filter and the ordering.
    @Override
    public List<BookNoteEntity> getActiveNotesByLocalBookKey(final int localBookKey) {
        // deleted = 0 is a literal, so only the exact value 0 counts as active, and any non-zero
        // value excludes the row. For example, rows with updateTime 300, 100 and 200 come back as
        // 300, 200, 100. Rows with equal times have no fixed order between them.
        final String _sql = "SELECT * FROM booknote WHERE deleted = 0 AND localBookKey = ? ORDER BY updateTime DESC";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // Only one placeholder here: the deleted test is written into the SQL, so the book
                // key is the sole bound value.
                _stmt.bindLong(_argIndex, localBookKey);
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Rows arrive already sorted by the ORDER BY clause, so appending them in loop
                // order preserves newest-first.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    // Because of the WHERE filter, the deleted value read here is 0 for every row
                    // this method returns.
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    // updateTime is the same value the ORDER BY used. Adjacent list entries are
                    // non-increasing in it.
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Appending keeps SQLite's descending order, so the first list element is the
                    // most recently updated note.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Closed whether or not the loop finishes.
                _stmt.close();
            }
        });
    }

    // Lists a remote book's notes that belong to the given user or to no user (NULL or empty
    // userId), soft-deleted ones included, in no set order.
    @Override
    public List<BookNoteEntity> getByRemoteBookKey(final String remoteBookKey, final String userId) {
        // The parenthesised OR group lets unowned notes appear for any user. With userId null,
        // userId = ? can never be true, so only NULL-owner and empty-owner rows match. For
        // example, a row owned by u1 is returned for u1 but not for u2 or for null.
        final String _sql = "SELECT * FROM booknote WHERE remoteBookKey = ? AND (userId = ? OR userId IS NULL OR userId = '')";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null remoteBookKey makes the first condition remoteBookKey = NULL, which never
                // holds. The list comes back empty whatever userId is.
                if (remoteBookKey == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, remoteBookKey);
                }
                // The counter moves to 2 for the userId placeholder inside the parentheses, which
                // is the second ? in the SQL text.
                _argIndex = 2;
                // A null userId is bound as NULL rather than skipped, so the placeholder count
                // stays at two. The first of the three OR tests is then simply never true.
                if (userId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, userId);
                }
                // The column set is the same as in every other query here, so the returned
                // entities have the same shape whichever filter produced them.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Each matching row, owned or unowned, becomes one entity. Nothing here removes
                // notes that the caller's user does not own but that have no owner.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        // remoteBookKey is read back from the row, and for every returned row it
                        // equals the argument under SQL's = comparison.
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        // userId is read back as stored, so a caller can tell a note owned by the
                        // requested user from an unowned one (null or empty) in the same list.
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // The list keeps SQLite's row order, which this query does not fix.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Statement closed after the last row, on both the normal and the exceptional
                // path.
                _stmt.close();
            }
        });
    }

    // Returns all non-deleted notes visible to one user, meaning rows with that userId plus rows
    // with a NULL or empty userId, newest first.
    @Override
    public List<BookNoteEntity> getActiveNotes(final String userId) {
        // Combines deleted = 0 with the same owner test as getByRemoteBookKey. AND binds tighter
        // than OR, which is why the owner tests are wrapped in parentheses. Without them, every
        // unowned row would match even when deleted, because the clause would read (deleted = 0
        // AND userId = ?) OR userId IS NULL OR userId = ''.
        final String _sql = "SELECT * FROM booknote WHERE deleted = 0 AND (userId = ? OR userId IS NULL OR userId = '') ORDER BY updateTime DESC";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // Passing null here still returns the unowned active notes, since only the userId
                // = ? branch fails for a NULL parameter.
                if (userId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, userId);
                }
                // Name-based lookup again, so changing the SELECT to name columns explicitly would
                // still work, provided all 29 names stay present.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Rows come back newest first, since the ORDER BY is applied before any row is
                // stepped.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    // type is carried through as an int; this method does not filter or group by
                    // it.
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    // markType is read with the same (int) narrowing as type. A stored value
                    // outside the int range would wrap rather than fail.
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    // The same updateTime that ordered the rows is copied onto each entity, so the
                    // caller can re-sort or compare them without another query.
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Each entity joins the list in newest-first order.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Released on every path, as in the other readers.
                _stmt.close();
            }
        });
    }

    // Returns every note whose deleted flag is 0, whatever its owner, newest first. Unlike
    // getActiveNotes, it takes no user, so notes belonging to any user are included.
    @Override
    public List<BookNoteEntity> getAllActiveNotes() {
        // There are no placeholders, so nothing is bound. The statement goes straight from prepare
        // to the column lookups.
        final String _sql = "SELECT * FROM booknote WHERE deleted = 0 ORDER BY updateTime DESC";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                // No _argIndex is declared in this method, because there is nothing to bind. The
                // name lookups follow directly.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Can return a long list, since the only filter is the deleted flag. Every
                // matching row is materialised into memory before the method returns.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    // Narrowed to int like the other int fields; for example, a stored 7 is
                    // returned as 7.
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Entities are appended newest first, matching the ORDER BY.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // The statement is closed only after every row has been copied.
                _stmt.close();
            }
        });
    }

    // Lists notes whose syncAction is non-zero, for the given user or for unowned rows, oldest
    // updateTime first. Deleted rows are not filtered out, so a note flagged deleted but still
    // carrying a syncAction appears here too.
    @Override
    public List<BookNoteEntity> getPendingSyncNotes(final String userId) {
        // Ascending order puts the earliest change first: updateTime 100, 300 and 200 come back as
        // 100, 200, 300. A row with syncAction 0 is excluded, and so is one whose syncAction is
        // NULL, since NULL != 0 is not true in SQL.
        final String _sql = "SELECT * FROM booknote WHERE syncAction != 0 AND (userId = ? OR userId IS NULL OR userId = '') ORDER BY updateTime ASC";
        return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // As in getActiveNotes, a null userId still yields the pending unowned rows, but
                // never rows owned by a named user.
                if (userId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, userId);
                }
                // The full row is loaded, not just the key and action, so each returned entity can
                // be written back through update() once its state has changed.
                final int _columnIndexOfNoteKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteKey");
                final int _columnIndexOfLocalBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localBookKey");
                final int _columnIndexOfLocalFbBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localFbBookId");
                final int _columnIndexOfRemoteBookKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteBookKey");
                final int _columnIndexOfLegacyBookmarkId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "legacyBookmarkId");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfSelectedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "selectedText");
                final int _columnIndexOfPrefixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prefixText");
                final int _columnIndexOfSuffixText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "suffixText");
                final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
                final int _columnIndexOfChapIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapIdx");
                final int _columnIndexOfChapterTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chapterTitle");
                final int _columnIndexOfAnchorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anchorText");
                final int _columnIndexOfMarkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "markType");
                final int _columnIndexOfLineColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineColor");
                final int _columnIndexOfStartPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startPara");
                final int _columnIndexOfStartElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startElmt");
                final int _columnIndexOfStartChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startChar");
                final int _columnIndexOfEndPara = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endPara");
                final int _columnIndexOfEndElmt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endElmt");
                final int _columnIndexOfEndChar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endChar");
                final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
                final int _columnIndexOfStyleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "styleId");
                final int _columnIndexOfBookmarkData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bookmarkData");
                final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
                final int _columnIndexOfSyncAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncAction");
                final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
                final List<BookNoteEntity> _result = new ArrayList<BookNoteEntity>();
                // Rows come in ascending updateTime order, so iterating the returned list handles
                // older changes before newer ones.
                while (_stmt.step()) {
                    final BookNoteEntity _item;
                    _item = new BookNoteEntity();
                    final String _tmpNoteKey;
                    if (_stmt.isNull(_columnIndexOfNoteKey)) {
                        _tmpNoteKey = null;
                    } else {
                        _tmpNoteKey = _stmt.getText(_columnIndexOfNoteKey);
                    }
                    _item.setNoteKey(_tmpNoteKey);
                    final int _tmpLocalBookKey;
                    _tmpLocalBookKey = (int) (_stmt.getLong(_columnIndexOfLocalBookKey));
                    _item.setLocalBookKey(_tmpLocalBookKey);
                    final String _tmpLocalFbBookId;
                    if (_stmt.isNull(_columnIndexOfLocalFbBookId)) {
                        _tmpLocalFbBookId = null;
                    } else {
                        _tmpLocalFbBookId = _stmt.getText(_columnIndexOfLocalFbBookId);
                    }
                    _item.setLocalFbBookId(_tmpLocalFbBookId);
                    final String _tmpRemoteBookKey;
                    if (_stmt.isNull(_columnIndexOfRemoteBookKey)) {
                        _tmpRemoteBookKey = null;
                    } else {
                        _tmpRemoteBookKey = _stmt.getText(_columnIndexOfRemoteBookKey);
                    }
                    _item.setRemoteBookKey(_tmpRemoteBookKey);
                    final String _tmpLegacyBookmarkId;
                    if (_stmt.isNull(_columnIndexOfLegacyBookmarkId)) {
                        _tmpLegacyBookmarkId = null;
                    } else {
                        _tmpLegacyBookmarkId = _stmt.getText(_columnIndexOfLegacyBookmarkId);
                    }
                    _item.setLegacyBookmarkId(_tmpLegacyBookmarkId);
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    _item.setType(_tmpType);
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    _item.setContent(_tmpContent);
                    final String _tmpSelectedText;
                    if (_stmt.isNull(_columnIndexOfSelectedText)) {
                        _tmpSelectedText = null;
                    } else {
                        _tmpSelectedText = _stmt.getText(_columnIndexOfSelectedText);
                    }
                    _item.setSelectedText(_tmpSelectedText);
                    final String _tmpPrefixText;
                    if (_stmt.isNull(_columnIndexOfPrefixText)) {
                        _tmpPrefixText = null;
                    } else {
                        _tmpPrefixText = _stmt.getText(_columnIndexOfPrefixText);
                    }
                    _item.setPrefixText(_tmpPrefixText);
                    final String _tmpSuffixText;
                    if (_stmt.isNull(_columnIndexOfSuffixText)) {
                        _tmpSuffixText = null;
                    } else {
                        _tmpSuffixText = _stmt.getText(_columnIndexOfSuffixText);
                    }
                    _item.setSuffixText(_tmpSuffixText);
                    final String _tmpProgress;
                    if (_stmt.isNull(_columnIndexOfProgress)) {
                        _tmpProgress = null;
                    } else {
                        _tmpProgress = _stmt.getText(_columnIndexOfProgress);
                    }
                    _item.setProgress(_tmpProgress);
                    final int _tmpChapIdx;
                    _tmpChapIdx = (int) (_stmt.getLong(_columnIndexOfChapIdx));
                    _item.setChapIdx(_tmpChapIdx);
                    final String _tmpChapterTitle;
                    if (_stmt.isNull(_columnIndexOfChapterTitle)) {
                        _tmpChapterTitle = null;
                    } else {
                        _tmpChapterTitle = _stmt.getText(_columnIndexOfChapterTitle);
                    }
                    _item.setChapterTitle(_tmpChapterTitle);
                    final String _tmpAnchorText;
                    if (_stmt.isNull(_columnIndexOfAnchorText)) {
                        _tmpAnchorText = null;
                    } else {
                        _tmpAnchorText = _stmt.getText(_columnIndexOfAnchorText);
                    }
                    _item.setAnchorText(_tmpAnchorText);
                    final int _tmpMarkType;
                    _tmpMarkType = (int) (_stmt.getLong(_columnIndexOfMarkType));
                    _item.setMarkType(_tmpMarkType);
                    final String _tmpLineColor;
                    if (_stmt.isNull(_columnIndexOfLineColor)) {
                        _tmpLineColor = null;
                    } else {
                        _tmpLineColor = _stmt.getText(_columnIndexOfLineColor);
                    }
                    _item.setLineColor(_tmpLineColor);
                    final int _tmpStartPara;
                    _tmpStartPara = (int) (_stmt.getLong(_columnIndexOfStartPara));
                    _item.setStartPara(_tmpStartPara);
                    final int _tmpStartElmt;
                    _tmpStartElmt = (int) (_stmt.getLong(_columnIndexOfStartElmt));
                    _item.setStartElmt(_tmpStartElmt);
                    final int _tmpStartChar;
                    _tmpStartChar = (int) (_stmt.getLong(_columnIndexOfStartChar));
                    _item.setStartChar(_tmpStartChar);
                    final int _tmpEndPara;
                    _tmpEndPara = (int) (_stmt.getLong(_columnIndexOfEndPara));
                    _item.setEndPara(_tmpEndPara);
                    final int _tmpEndElmt;
                    _tmpEndElmt = (int) (_stmt.getLong(_columnIndexOfEndElmt));
                    _item.setEndElmt(_tmpEndElmt);
                    final int _tmpEndChar;
                    _tmpEndChar = (int) (_stmt.getLong(_columnIndexOfEndChar));
                    _item.setEndChar(_tmpEndChar);
                    final String _tmpModelId;
                    if (_stmt.isNull(_columnIndexOfModelId)) {
                        _tmpModelId = null;
                    } else {
                        _tmpModelId = _stmt.getText(_columnIndexOfModelId);
                    }
                    _item.setModelId(_tmpModelId);
                    final int _tmpStyleId;
                    _tmpStyleId = (int) (_stmt.getLong(_columnIndexOfStyleId));
                    _item.setStyleId(_tmpStyleId);
                    final String _tmpBookmarkData;
                    if (_stmt.isNull(_columnIndexOfBookmarkData)) {
                        _tmpBookmarkData = null;
                    } else {
                        _tmpBookmarkData = _stmt.getText(_columnIndexOfBookmarkData);
                    }
                    _item.setBookmarkData(_tmpBookmarkData);
                    final int _tmpDeleted;
                    _tmpDeleted = (int) (_stmt.getLong(_columnIndexOfDeleted));
                    // deleted is returned as stored. Pending rows include soft-deleted notes, and
                    // the caller can tell them apart by this flag.
                    _item.setDeleted(_tmpDeleted);
                    final int _tmpSyncAction;
                    _tmpSyncAction = (int) (_stmt.getLong(_columnIndexOfSyncAction));
                    // syncAction is non-zero for every row here because of the filter. Its exact
                    // value is passed through unchanged for the caller to interpret.
                    _item.setSyncAction(_tmpSyncAction);
                    final long _tmpUpdateTime;
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                    _item.setUpdateTime(_tmpUpdateTime);
                    final String _tmpUserId;
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                    }
                    _item.setUserId(_tmpUserId);
                    // Each pending entity is appended in oldest-first order.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Closed even if building an entity throws partway through the loop.
                _stmt.close();
            }
        });
    }

    // Removes the row with this noteKey outright, inside a write transaction. Unlike setting the
    // deleted flag, the note is gone and cannot appear in any later query, getPendingSyncNotes
    // included.
    @Override
    public void deleteByNoteKey(final String noteKey) {
        // A plain DELETE with no LIMIT: if several rows share the noteKey, all of them are
        // removed.
        final String _sql = "DELETE FROM booknote WHERE noteKey = ?";
        // Write-transaction flags, as in insert() and update(). The lambda's null return value is
        // discarded, because the method is void.
        DBUtil.performBlocking(this.db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null noteKey deletes nothing, because noteKey = NULL never matches. No error
                // is raised either.
                if (noteKey == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, noteKey);
                }
                // A single step() runs the DELETE. Its boolean result is ignored since DELETE
                // produces no result rows, and the number of rows removed is not reported back.
                _stmt.step();
                return null;
            } finally {
                // The statement is closed even if the DELETE throws, for example on a constraint
                // failure.
                _stmt.close();
            }
        });
    }

    // Reports the type converters this DAO depends on. The list is empty because every column is
    // bound and read as plain text or integer. Collections.emptyList returns an immutable list, so
    // adding to it throws UnsupportedOperationException.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
