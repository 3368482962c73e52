package cn.calsavia.android.roomdb;

import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import cn.calsavia.android.roomdb.dao.BookInfoDao;
import cn.calsavia.android.roomdb.dao.BookLabelDao;
import cn.calsavia.android.roomdb.dao.BookNoteDao;
import cn.calsavia.android.roomdb.dao.BookmarkDao;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookLabelEntity;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.roomdb.entity.BookmarkEntity;

/**
 * The version must equal the last auto-migration target. Raising it needs a new AutoMigration step
 * from 6, or existing databases cannot be upgraded on open.
 */
@Database(entities = {BookInfo.class, BookNoteEntity.class, BookLabelEntity.class, BookmarkEntity.class},
        version = 6, exportSchema = false, autoMigrations = {
        @AutoMigration(from = 1, to = 2),
        @AutoMigration(from = 2, to = 3),
        @AutoMigration(from = 3, to = 4),
        @AutoMigration(from = 4, to = 5),
        @AutoMigration(from = 5, to = 6)
})
public abstract class AppDatabase extends RoomDatabase {

    // One DAO accessor per entity group.
    public abstract BookInfoDao bookInfoDao();

    public abstract BookNoteDao bookNoteDao();

    public abstract BookLabelDao bookLabelDao();

    public abstract BookmarkDao bookmarkDao();

}
