/*
 * Checks start-up clean-up of protected article files. The article helper takes each article from
 * raw download to encrypted stable file, records it in the protection metadata and adds a BookInfo
 * row. openedDaysAgo then moves back the lastOpen time stored in that metadata. After one article
 * is shelved, one is decrypted to a readable copy and a partial download is created, a single
 * cleanupStaleArticleFiles call must remove only the stale article, its database row and the
 * temporary files. Any clean-up run still going from start-up is joined first, so it cannot act on
 * these files while they are being set up.
 */
package cn.calsavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.roomdb.entity.BookInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Start-up removes the encrypted articles that were not opened for a week and are not on the
 * shelf, and empties the temporary read and download folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleFileProtectionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The raw file must exist before encryptToStableFile reads it. recordDownload creates the
     * metadata entry under this key, which openedDaysAgo later edits. The BookInfo row lets the
     * test check that removal also reaches the database.
     */
    private File article(String key) throws Exception {
        File raw = new File(ArticleFileProtection.buildRawDownloadPath(context, key, ".txt"));
        // The download folder may not exist yet in a fresh Robolectric run.
        raw.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(raw)) {
            out.write(("正文 " + key).getBytes(StandardCharsets.UTF_8));
        }
        File stable = ArticleFileProtection.encryptToStableFile(context, raw, key, ".txt");
        ArticleFileProtection.recordDownload(context, key, ".txt", stable.getAbsolutePath());
        BookInfo info = new BookInfo();
        info.setPath(stable.getAbsolutePath());
        info.setUserId("guest");
        MyApplication.getAppDatabase().bookInfoDao().insert(info);
        return stable;
    }

    /** Moves the article's last opening back by the given number of days. */
    private void openedDaysAgo(String key, int days) throws Exception {
        // Edits the same preference file and "meta" JSON string the protection code keeps, so
        // cleanup sees the backdated time. getJSONObject throws if article() was not called first
        // for this key.
        SharedPreferences sp = context.getSharedPreferences("article_file_protect_v1", Context.MODE_PRIVATE);
        JSONObject meta = new JSONObject(sp.getString("meta", "{}"));
        // The long factors keep the product from overflowing: 30 days is 2,592,000,000 ms, beyond
        // the int maximum, while 8 days gives 691,200,000 ms.
        meta.getJSONObject(key).put("lastOpen", System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L);
        // commit writes at once, so the value is in place before cleanup runs on this thread.
        sp.edit().putString("meta", meta.toString()).commit();
    }

    @Test
    public void staleArticlesAndTemporaryFilesGo() throws Exception {
        // start-up's own clean-up runs on a thread of its own: let it finish first
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("cleanupStaleArticleFiles")) {
                    thread.getKey().join();
                    break;
                }
            }
        }
        File stale = article("stale");
        File recent = article("recent");
        File shelved = article("shelved");
        // 8 days is past the one-week limit, 6 days is within it, and 30 days is stale but
        // protected by the shelf mark set next.
        openedDaysAgo("stale", 8);
        openedDaysAgo("recent", 6);
        openedDaysAgo("shelved", 30);
        ArticleFileProtection.markInBookshelf(context, "shelved");
        // The decrypted copy lands in the temporary read folder, which cleanup must empty even
        // though its article stays.
        File readable = ArticleFileProtection.decryptToReadableFile(context, recent.getAbsolutePath());
        assertEquals("正文 recent", new String(Files.readAllBytes(readable.toPath()), StandardCharsets.UTF_8));
        // An empty file in the raw download folder stands for an unfinished download that cleanup
        // must delete.
        File download = new File(ArticleFileProtection.buildRawDownloadPath(context, "partial", ".epub"));
        assertTrue(download.createNewFile());

        ArticleFileProtection.cleanupStaleArticleFiles(context);

        assertFalse(stale.exists());
        assertNull(MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(stale.getAbsolutePath()));
        assertTrue(recent.exists());
        assertTrue(shelved.exists());
        assertNotNull(MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPath(shelved.getAbsolutePath()));
        assertFalse(readable.exists());
        assertFalse(download.exists());
    }
}
