package cn.calsavia.android.roomdb;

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
 * The version must equal the last migration target in MyApplication. Raising it needs a new
 * Migration step from 11, or existing databases cannot be upgraded on open.
 */
@Database(entities = {BookInfo.class, BookNoteEntity.class, BookLabelEntity.class, BookmarkEntity.class},
        version = 11, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // One DAO accessor per entity group.
    public abstract BookInfoDao bookInfoDao();

    public abstract BookNoteDao bookNoteDao();

    public abstract BookLabelDao bookLabelDao();

    public abstract BookmarkDao bookmarkDao();

}
