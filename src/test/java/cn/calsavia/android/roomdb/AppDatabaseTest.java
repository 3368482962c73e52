/*
 * Checks the app database that MyApplication hands out. A file written with version 4 SQL before
 * first use is opened, migrated to user_version 11 and keeps its book, bookmark and label rows,
 * while a fresh install gets BookInfo with two indexes. Later tests cover scope-limited book
 * queries and how inserts and updates behave on conflicts. The migration test relies on the
 * database staying closed until its first DAO call, so the old file can be put in place first.
 */
package cn.calsavia.android.roomdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Start-up builds the database "calsavia" through MyApplication: an old install is migrated to
 * version 11 with its rows, a new install gets the same schema.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A database as version 4 of the app left it, made with that version's SQL. */
    private void createVersion4Database() {
        // Uses the same file path the app database opens, so the migration runs on exactly this
        // file.
        File file = context.getDatabasePath("calsavia");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This is the version 4 schema: BookInfo has no sync-state or remote-key columns, and
        // bookmarks and labels are keyed by text; the migration must add whatever version 11
        // reads.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BookInfo` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `title` TEXT, `path` TEXT, `imagePath` TEXT, `userId` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookmark` (`id` TEXT NOT NULL, `bookmark` TEXT, `tag` TEXT, `bookId` TEXT, `position` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `booklabel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` TEXT, `bookId` TEXT, `content` TEXT)");
        // Row 7 has an empty userId and row 8 has 'u1'. After migration, row 7 is found under the
        // scope "guest" and row 8 still counts under u1, so the migration maps an empty user to
        // guest.
        db.execSQL("INSERT INTO BookInfo (`key`, id, title, path, userId) VALUES (7, '100', '旧书', '/books/a.epub', '')");
        db.execSQL("INSERT INTO BookInfo (`key`, id, title, path, userId) VALUES (8, '200', '云书', '/books/b.epub', 'u1')");
        // The bookmark and the label point at book key 7 as the text "7", which matches the
        // lookups by "7" after migration.
        db.execSQL("INSERT INTO bookmark (id, bookmark, bookId, position) VALUES ('m1', '{}', '7', '[1, 0, 0]')");
        db.execSQL("INSERT INTO booklabel (position, bookId, content) VALUES ('[2, 0, 0]', '7', '第一章')");
        // setVersion writes user_version 4 into the file, and that value makes the opener run the
        // migrations from 4 upward.
        db.setVersion(4);
        db.close();
    }

    /**
     * The key is left unset, and the tests show that insert then assigns a positive key.
     */
    private static BookInfo book(String title, String path, String scope) {
        BookInfo info = new BookInfo();
        info.setTitle(title);
        info.setPath(path);
        info.setUserId(scope);
        return info;
    }

    @Test
    public void oldDatabaseIsMigratedToVersion11AndKeepsItsRows() {
        AppDatabase database = MyApplication.getAppDatabase();
        // The database must still be closed here; opening it first would create a version 11 file
        // before the old one could be placed.
        assertFalse(database.isOpen());
        createVersion4Database();

        List<BookInfo> all = database.bookInfoDao().getAllBookInfo();
        assertEquals(2, all.size());
        BookInfo guestBook = database.bookInfoDao().getBookInfoByPathAndScope("/books/a.epub", "guest");
        // Key 7 survives, so rows are carried over with their keys, and the sync state starts at
        // 0.
        assertEquals(7, guestBook.getKey());
        assertEquals("旧书", guestBook.getTitle());
        assertEquals(0, guestBook.getSyncState());
        assertEquals(1, database.bookmarkDao().getBookmarkByBookId("7").size());
        assertEquals("第一章", database.bookLabelDao().getBookLabelByBookId("7").get(0).getContent());

        // the four DAOs write on the migrated tables
        database.bookInfoDao().insert(book("新书", "/books/c.epub", "u1"));
        // The count of 2 is migrated row 8 plus this insert, both in scope u1.
        assertEquals(2, database.bookInfoDao().getAllBookInfo("u1").size());
        BookmarkEntity mark = new BookmarkEntity();
        mark.setId("m2");
        mark.setBookId("7");
        database.bookmarkDao().insert(mark);
        assertEquals(2, database.bookmarkDao().getBookmarkByBookId("7").size());
        BookLabelEntity label = new BookLabelEntity();
        label.setBookId("7");
        label.setPosition("[3, 0, 0]");
        database.bookLabelDao().insert(label);
        assertEquals(2, database.bookLabelDao().getBookLabelByBookId("7").size());
        BookNoteEntity note = new BookNoteEntity();
        note.setNoteKey("n1");
        note.setLocalBookKey(7);
        note.setChapterTitle("第一章");
        // Notes live in a table the version 4 file never had, so this insert and read show that
        // the migration created it.
        database.bookNoteDao().insert(note);
        assertEquals("第一章", database.bookNoteDao().getByNoteKey("n1").getChapterTitle());

        try (Cursor cursor = database.getOpenHelper().getReadableDatabase().query("PRAGMA user_version")) {
            cursor.moveToFirst();
            assertEquals(11, cursor.getInt(0));
        }
    }

    @Test
    public void newInstallGetsTheSameSchema() {
        AppDatabase database = MyApplication.getAppDatabase();
        database.bookInfoDao().insert(book("书", "/books/a.epub", "guest"));
        BookInfo saved = database.bookInfoDao().getBookInfoByPath("/books/a.epub");
        assertTrue(saved.getKey() > 0);
        try (Cursor cursor = database.getOpenHelper().getReadableDatabase()
                .query("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'BookInfo' ORDER BY name")) {
            // A fresh schema has exactly two index entries for BookInfo in sqlite_master; this
            // count includes any automatic index SQLite makes for a UNIQUE constraint.
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void bookRowsKeepToTheirScope() {
        AppDatabase database = MyApplication.getAppDatabase();
        database.bookInfoDao().insert(book("书", "/books/a.epub", "guest"));
        // The same path under a second scope inserts without conflict, so a path alone does not
        // collide across scopes.
        database.bookInfoDao().insert(book("书", "/books/a.epub", "u1"));
        BookInfo guest = database.bookInfoDao().getBookInfoByPathAndScope("/books/a.epub", "guest");

        // This counts rows with the path in every scope except the given one, which here is only
        // the u1 row.
        assertEquals(1, database.bookInfoDao().countOtherScopesByPath("/books/a.epub", "guest"));
        // The delete must match both key and scope and returns the number of rows removed, so the
        // guest key under u1 removes nothing.
        assertEquals(0, database.bookInfoDao().deleteByKeyAndScope(guest.getKey(), "u1"));
        assertEquals(1, database.bookInfoDao().deleteByKeyAndScope(guest.getKey(), "guest"));
        assertNull(database.bookInfoDao().getBookInfoByPathAndScope("/books/a.epub", "guest"));
        assertEquals(0, database.bookInfoDao().countOtherScopesByPath("/books/a.epub", "u1"));

        BookInfo remote = database.bookInfoDao().getBookInfoByPathAndScope("/books/a.epub", "u1");
        remote.setRemoteBookKey("rk1");
        // update returns the number of rows changed, and the remote-key lookup then matches only
        // within scope u1.
        assertEquals(1, database.bookInfoDao().update(remote));
        assertNull(database.bookInfoDao().getBookInfoByRemoteBookKeyAndScope("rk1", "guest"));
        assertEquals(remote.getKey(), database.bookInfoDao().getBookInfoByRemoteBookKeyAndScope("rk1", "u1").getKey());
    }

    @Test
    public void conflictsFollowEachDaosStrategy() {
        AppDatabase database = MyApplication.getAppDatabase();
        database.bookInfoDao().insert(book("书", "/books/a.epub", "guest"));
        BookInfo saved = database.bookInfoDao().getBookInfoByPath("/books/a.epub");
        // Inserting a saved row again with its existing key breaks the primary key and surfaces as
        // a RuntimeException, so BookInfo inserts abort rather than replace.
        assertThrows(RuntimeException.class, () -> database.bookInfoDao().insert(saved));
        BookInfo missing = book("无", "/books/x.epub", "guest");
        missing.setKey(999);
        // An update whose key 999 has no row changes nothing and returns 0; it does not insert.
        assertEquals(0, database.bookInfoDao().update(missing));

        // notes are written with REPLACE: the same key overwrites, and a hard delete removes it
        BookNoteEntity note = new BookNoteEntity();
        note.setNoteKey("n1");
        note.setContent("一");
        database.bookNoteDao().insert(note);
        note.setContent("二");
        // The second insert with the same note key replaces the first, which is why the read
        // returns the later content.
        database.bookNoteDao().insert(note);
        assertEquals("二", database.bookNoteDao().getByNoteKey("n1").getContent());
        database.bookNoteDao().deleteByNoteKey("n1");
        assertNull(database.bookNoteDao().getByNoteKey("n1"));
    }
}
