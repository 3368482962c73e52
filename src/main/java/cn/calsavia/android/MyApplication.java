package cn.calsavia.android;

import android.app.Application;
import android.database.Cursor;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.OneKeyLoginManager;
import cn.calsavia.android.util.WallpaperHelper;

import com.blankj.utilcode.util.Utils;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.style.MaterialStyle;

public class MyApplication extends Application {
    /**
     * Set first in onCreate so that the later steps and static callers can reach the application.
     */
    private static MyApplication mContext;
    private static AppDatabase appDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Utils.init(this);
        // Creates BookInfo only if it is absent. The 2-to-3 step runs the same statement, so on a
        // database that already has the table both steps change nothing.
        Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `BookInfo` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `title` TEXT, `path` TEXT, `imagePath` TEXT, `userId` TEXT)");
            }
        };

        Migration MIGRATION_2_3 = new Migration(2, 3) {

            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `BookInfo` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `title` TEXT, `path` TEXT, `imagePath` TEXT, `userId` TEXT)");
            }
        };
        Migration MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `bookmark` (`id` TEXT NOT NULL, `bookmark` TEXT, `tag` TEXT, `bookId` TEXT, `position` TEXT, PRIMARY KEY(`id`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `booklabel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` TEXT, `bookId` TEXT, `content` TEXT)");
            }
        };
        // Adds remoteBookKey, which the 8-to-9 backfill reads, and remoteFileHash.
        Migration MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("ALTER TABLE `BookInfo` ADD COLUMN `remoteBookKey` TEXT");
                database.execSQL("ALTER TABLE `BookInfo` ADD COLUMN `remoteFileHash` TEXT");
            }
        };
        // Creates booknote keyed by its text noteKey. A position is stored as start and end
        // paragraph, element and character indexes.
        Migration MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `booknote` (`noteKey` TEXT NOT NULL, `localBookKey` INTEGER NOT NULL, `localFbBookId` TEXT, `remoteBookKey` TEXT, `legacyBookmarkId` TEXT, `type` INTEGER NOT NULL, `content` TEXT, `selectedText` TEXT, `progress` TEXT, `chapIdx` INTEGER NOT NULL, `anchorText` TEXT, `markType` INTEGER NOT NULL, `lineColor` TEXT, `startPara` INTEGER NOT NULL, `startElmt` INTEGER NOT NULL, `startChar` INTEGER NOT NULL, `endPara` INTEGER NOT NULL, `endElmt` INTEGER NOT NULL, `endChar` INTEGER NOT NULL, `modelId` TEXT, `styleId` INTEGER NOT NULL, `bookmarkData` TEXT, `deleted` INTEGER NOT NULL, `syncAction` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `userId` TEXT, PRIMARY KEY(`noteKey`))");
            }
        };
        // Guarded adds, so a booknote table that already has these columns passes unchanged.
        Migration MIGRATION_6_7 = new Migration(6, 7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                addColumnIfMissing(database, "booknote", "prefixText", "TEXT");
                addColumnIfMissing(database, "booknote", "suffixText", "TEXT");
            }
        };
        Migration MIGRATION_7_8 = new Migration(7, 8) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                addColumnIfMissing(database, "booknote", "chapterTitle", "TEXT");
            }
        };
        // Adds syncState with default 0, then marks as 1 the rows that have both a remote key and
        // a user id. For example, a row with remoteBookKey abc and an empty userId stays 0.
        Migration MIGRATION_8_9 = new Migration(8, 9) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                addColumnIfMissing(database, "BookInfo", "syncState", "INTEGER NOT NULL DEFAULT 0");
                database.execSQL("UPDATE BookInfo SET syncState = 1 WHERE remoteBookKey IS NOT NULL AND remoteBookKey != '' AND userId IS NOT NULL AND userId != ''");
            }
        };
        // Rows without an owner are given the literal user guest. Indexes on userId and on (path,
        // userId) are then created for lookups scoped by user.
        Migration MIGRATION_9_10 = new Migration(9, 10) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("UPDATE BookInfo SET userId = 'guest' WHERE userId IS NULL OR userId = ''");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_bookinfo_scope ON BookInfo(userId)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_bookinfo_path_scope ON BookInfo(path, userId)");
            }
        };
        // Rebuilds BookInfo by copying every column into a new table, dropping the old table and
        // renaming the new one. Dropping a table also drops its indexes, so both indexes are
        // created again afterwards. The new definition sets syncState as INTEGER NOT NULL DEFAULT
        // 0, whatever state the column had before.
        Migration MIGRATION_10_11 = new Migration(10, 11) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `BookInfo_new` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `title` TEXT, `path` TEXT, `imagePath` TEXT, `userId` TEXT, `remoteBookKey` TEXT, `remoteFileHash` TEXT, `syncState` INTEGER NOT NULL DEFAULT 0)");
                database.execSQL("INSERT INTO `BookInfo_new` (`key`, `id`, `title`, `path`, `imagePath`, `userId`, `remoteBookKey`, `remoteFileHash`, `syncState`) SELECT `key`, `id`, `title`, `path`, `imagePath`, `userId`, `remoteBookKey`, `remoteFileHash`, `syncState` FROM `BookInfo`");
                database.execSQL("DROP TABLE `BookInfo`");
                database.execSQL("ALTER TABLE `BookInfo_new` RENAME TO `BookInfo`");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_bookinfo_scope` ON `BookInfo` (`userId`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_bookinfo_path_scope` ON `BookInfo` (`path`, `userId`)");
            }
        };
        // DAO calls are permitted on the main thread. An older schema upgrades step by step
        // through the listed migrations, and a downgrade deletes and recreates the database
        // instead of migrating it.
        appDatabase = Room.databaseBuilder(this,
                AppDatabase.class, "calsavia")
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build();
        WallpaperHelper.initialize(this);
        AppThemeManager.migrateLegacyAccent();

        // The global DialogX settings are assigned after init, so dialogs created later use window
        // mode, haptics, the Material style and an automatic light or dark theme.
        DialogX.init(this);
        DialogX.DEBUGMODE = false;
        DialogX.implIMPLMode = DialogX.IMPL_MODE.WINDOW;
        DialogX.useHaptic = true;
        DialogX.globalStyle = new MaterialStyle();
        DialogX.globalTheme = DialogX.THEME.AUTO;
        DialogX.onlyOnePopTip = false;

        PendingSyncRetryManager.init(this);

        // 初始化一键登录 SDK
        OneKeyLoginManager.getInstance().init(this);

        // 在后台线程清理过期的缓存文章文件
        new Thread(() -> ArticleFileProtection.cleanupStaleArticleFiles(this)).start();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getContext() {
        return mContext;
    }

    public static AppDatabase getAppDatabase() {
        return appDatabase;
    }

    /**
     * Appends a column only when hasColumn finds no column of that name, which lets the same
     * migration run on tables that already have it. Table and column names are inserted into the
     * SQL as given.
     */
    private static void addColumnIfMissing(SupportSQLiteDatabase database, String tableName,
                                           String columnName, String columnType) {
        if (hasColumn(database, tableName, columnName)) {
            return;
        }
        database.execSQL("ALTER TABLE `" + tableName + "` ADD COLUMN `"
                + columnName + "` " + columnType);
    }

    private static boolean hasColumn(SupportSQLiteDatabase database, String tableName,
                                     String columnName) {
        Cursor cursor = null;
        try {
            cursor = database.query("PRAGMA table_info(`" + tableName + "`)");
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (nameIndex >= 0 && columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
