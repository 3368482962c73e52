/*
 * Exercises the signed-in bookshelf on the main screen against stub shelf, disk, notes and reading
 * routes. It covers uploading a local book in chunks; showing, downloading and deleting a book
 * added from another device; sending kept read reports and queued deletes when the network
 * returns; importing guest books after sign-in; uploading to the disk; and shelf entries for audio
 * and article notes. Before each test, signIn creates and signs in a user, stores the isFirst flag
 * and marks the network online; after each test, settle lets background database work and
 * main-thread posts end within that same test. until polls a condition while advancing the main
 * looper in 20 ms steps, and served counts the requests the stub saw by method and path.
 */
package cn.calsavia.android.ui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.PendingSyncRetryManager;
import cn.calsavia.android.R;
import cn.calsavia.android.adapter.BookShelfFlexibleAdapter;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.util.ArticleFileProtection;
import cn.calsavia.android.util.DbTasks;
import cn.calsavia.android.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.NotesRoutes;
import stubserver.ReadingRoutes;
import stubserver.ShelfRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

/** The signed-in shelf: cloud sync with the server's shelf and book records. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfCloudTest {

    /**
     * A fresh stub backend is started for each test.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    private AccountRoutes.User user;
    private ShelfRoutes cloud;
    /**
     * The cache folder where test books are written before they are imported.
     */
    private File picked;

    @Before
    public void signIn() {
        // Stored before any activity is built, so each main screen starts with isFirst set to
        // false.
        SPUtils.getInstance().putBoolean("isFirst", false);
        user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        cloud = backend.area(ShelfRoutes.class);
        picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        // Each test starts with a validated internet connection; the network tests later report
        // these same capabilities again through the callbacks.
        online();
    }

    /**
     * Lets the background work a test started finish and post its results while the test's screens still exist,
     * so nothing of it runs in the next test.
     */
    @After
    public void settle() throws InterruptedException {
        // Each task counts down and then blocks on the same latch, so the two tasks hold their
        // workers together until both have started. The wait here ends once both have started,
        // after any tasks queued ahead of them have been taken up, or after 10 seconds.
        CountDownLatch drained = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            DbTasks.run(() -> {
                drained.countDown();
                try {
                    drained.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        drained.await(10, TimeUnit.SECONDS);
        // Runs on the main thread the results those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's network has internet and is validated. */
    static void online() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A blank capabilities object is given the internet and validated capabilities, then set
        // for the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Polls through backend.await and idles the main looper for 20 ms before each check, so posted
     * and delayed messages run while the condition is awaited.
     */
    private void until(BooleanSupplier condition) throws InterruptedException {
        backend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Follows the app's own import path: the add button opens a popup, the popup's import row
     * starts a picker for a result, and the test answers that request with a file URI of the given
     * book.
     */
    private void importThroughTheAddButton(Activity activity, File book) {
        activity.findViewById(R.id.addBook).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_import_row).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(book)));
    }

    /**
     * Counts exact matches of method and path in the stub's request log, such as POST
     * /api/bookshelf/del.
     */
    private int served(String request) {
        return Collections.frequency(backend.server().requests(), request);
    }

    @Test
    public void syncUploadsTheLocalBookInChunksAndShowsTheOtherDevicesBook() throws Exception {
        // The far book is put on the server's shelf, with its file bytes stored, as if it had been
        // added from another device.
        File far = ShelfBooks.epub(picked, "far.epub", "远方来书");
        cloud.addBook(user.id, "far-key", "远方来书", "far.epub", Files.readAllBytes(far.toPath()));
        // A 256-byte chunk size splits even a small epub into several upload requests.
        cloud.chunkSize = 256;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(list).contains("远方来书"));

        File near = ShelfBooks.epub(picked, "near.epub", "近处小书");
        importThroughTheAddButton(activity, near);
        until(() -> ShelfBooks.titles(list).contains("近处小书"));
        // A long press enters selection mode, where the sync action acts on the selected row.
        ShelfBooks.row(list, "近处小书").performLongClick();
        activity.findViewById(R.id.selection_sync).performClick();

        // files maps an MD5 hash to a stored path and stored maps that path to its bytes, so the
        // uploaded bytes are found through the local file's hash.
        String hash = ShelfRoutes.md5(Files.readAllBytes(near.toPath()));
        until(() -> cloud.shelf(user.id).size() == 2);
        byte[] uploaded = cloud.stored.get(cloud.files.get(hash));
        assertArrayEquals(Files.readAllBytes(near.toPath()), uploaded);
        // Ceiling division: a 1000-byte file needs at least (1000 + 255) / 256 = 4 chunk requests.
        assertTrue(served("POST /api/book/upload-chunk") >= (int) (near.length() + 255) / 256);
        // Picks the server book record whose file_hash equals the uploaded file's hash.
        ShelfRoutes.Book record = null;
        for (ShelfRoutes.Book book : cloud.books(user.id).values()) {
            if (hash.equals(book.record.get("file_hash").getAsString())) {
                record = book;
            }
        }
        // The record has sync_status 2 and a file_path naming the stored upload.
        assertEquals(2, record.record.get("sync_status").getAsInt());
        assertEquals(cloud.files.get(hash), record.record.get("file_path").getAsString());

        // The local row, scoped by the user's id, gains the server's book key once sync has
        // finished.
        until(() -> {
            List<BookInfo> rows = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(String.valueOf(user.id));
            return rows.size() == 1 && rows.get(0).getRemoteBookKey() != null;
        });
        BookInfo row = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(String.valueOf(user.id)).get(0);
        assertEquals(record.bookKey, row.getRemoteBookKey());
        // The shelf then lists exactly the two books, with no second entry for the uploaded one.
        until(() -> ShelfBooks.titles(list).containsAll(List.of("远方来书", "近处小书")) && ShelfBooks.titles(list).size() == 2);
        // The batch ends (its dialog closes, its result is told) in this test, not during the next one's set-up.
        Dialog batch = ShadowDialog.getLatestDialog();
        // Waits for the batch dialog taken just above to close.
        until(() -> !batch.isShowing());
    }

    /**
     * Seeds the far book on the server, opens the main screen and waits until the shelf shows it
     * as downloadable, which needs both the shelf entry and the book list. The tests that call
     * this start from that state.
     */
    private MainActivity startWithTheOtherDevicesBook() throws Exception {
        File far = ShelfBooks.epub(picked, "far.epub", "远方来书");
        cloud.addBook(user.id, "far-key", "远方来书", "far.epub", Files.readAllBytes(far.toPath()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // shown from the shelf entry, then downloadable once the book list has come too
        until(() -> ((BookShelfFlexibleAdapter) list.getAdapter()).getData().stream()
                .anyMatch(item -> "远方来书".equals(item.getTitle()) && item.canDownload()));
        return activity;
    }

    @Test
    public void deletingACloudBookRemovesTheServersShelfEntry() throws Exception {
        MainActivity activity = startWithTheOtherDevicesBook();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        ShelfBooks.row(list, "远方来书").performLongClick();
        activity.findViewById(R.id.selection_delete).performClick();
        until(() -> ShelfBooks.titles(list).isEmpty());
        // Exactly one shelf-delete request is sent.
        assertEquals(1, served("POST /api/bookshelf/del"));
        // The stub keeps the shelf entry but marks it with a positive delete time.
        assertTrue(cloud.shelf(user.id).values().iterator().next().deleteTime > 0);
        // The record of the book itself stays on the server; only the shelf entry goes.
        assertEquals(0, cloud.books(user.id).get("far-key").deleteTime);
    }

    @Test
    public void tappingACloudBookDownloadsItAndOpensIt() throws Exception {
        MainActivity activity = startWithTheOtherDevicesBook();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // While the server has lost the file, the download fails and nothing is saved as the book.
        String path = cloud.books(user.id).get("far-key").record.get("file_path").getAsString();
        // Removing the stored bytes makes the download fail; they are put back under the same path
        // before the second tap.
        byte[] file = cloud.stored.remove(path);
        ShelfBooks.row(list, "远方来书").performClick();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败"));
        // list() returns null when the book folder was never created, which also counts as nothing
        // saved.
        String[] saved = new File(activity.getFilesDir(), "calsavia/book").list();
        assertTrue(saved == null || saved.length == 0);
        cloud.stored.put(path, file);

        ShelfBooks.row(list, "远方来书").performClick();
        Intent[] open = new Intent[1];
        // The one-element array lets the lambda keep the intent it took, because
        // getNextStartedActivity consumes it.
        until(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BookActivity.class.getName(), open[0].getComponent().getClassName());
        // The download is saved as a local row linked by its remote key and owned by the user, and
        // its bytes equal the seeded epub.
        BookInfo row = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey("far-key");
        assertEquals(String.valueOf(user.id), row.getUserId());
        assertArrayEquals(Files.readAllBytes(new File(picked, "far.epub").toPath()), Files.readAllBytes(new File(row.getPath()).toPath()));
    }

    @Test
    public void aBookDeletedOnAnotherDeviceLeavesThisDeviceAtTheNextSync() throws Exception {
        MainActivity activity = startWithTheOtherDevicesBook();
        // Tapping the book downloads it, so a local row for far-key exists before the server
        // deletes the book.
        ShelfBooks.row(activity.findViewById(R.id.bookshelf_rv), "远方来书").performClick();
        until(() -> MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey("far-key") != null);

        cloud.deleteBook(user.id, "far-key");
        // A second start of the main screen runs a new sync, which must drop both the local row
        // and the shelf item.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = next.findViewById(R.id.bookshelf_rv);
        until(() -> MyApplication.getAppDatabase().bookInfoDao().getBookInfoByRemoteBookKey("far-key") == null
                && ShelfBooks.titles(list).isEmpty());
    }

    @Test
    public void keptReadReportsAreSentAtStartAndWhenTheNetworkComesBack() throws Exception {
        // Kept reports are stored under a key built from the user id and the book key; for user 7
        // this is pending_read_report_7_far-key.
        String kept = "pending_read_report_" + user.id + "_far-key";
        SPUtils.getInstance().putString(kept,
                "{\"read_key\":\"r1\",\"book_key\":\"far-key\",\"progress\":0.25,\"update_time\":1000}");
        startWithTheOtherDevicesBook();
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        // Once sent, the report reaches the reading routes and its kept entry is emptied.
        until(() -> reading.read(user.id, "r1") != null && SPUtils.getInstance().getString(kept, "").isEmpty());

        SPUtils.getInstance().putString(kept,
                "{\"read_key\":\"r2\",\"book_key\":\"far-key\",\"progress\":0.5,\"update_time\":2000}");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Calling every registered network callback imitates the network coming back, which should
        // send the newly kept report.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(),
                    connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
        }
        until(() -> reading.read(user.id, "r2") != null && SPUtils.getInstance().getString(kept, "").isEmpty());
        // The server holds the progress from the second report.
        assertEquals(0.5, reading.read(user.id, "r2").get("progress").getAsDouble(), 0.0);
    }

    @Test
    public void afterSignInThePromptImportsTheGuestBooksAndTheirPositions() throws Exception {
        // Removing the user id and token makes the first main screen a guest one.
        SPUtils.getInstance().remove("userid");
        SPUtils.getInstance().remove("token");
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        backend.await(() -> guest.findViewById(R.id.shelf_empty_box).getVisibility() == android.view.View.VISIBLE);
        importThroughTheAddButton(guest, ShelfBooks.epub(picked, "trip.epub", "旅途随笔"));
        backend.await(() -> MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope("guest").size() == 1);
        BookInfo guestBook = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope("guest").get(0);
        // The guest's reading position sits next to the book file, under a .guest.pos suffix.
        File guestPosition = new File(guestBook.getPath() + ".guest.pos");
        Files.write(guestPosition.toPath(), "3,1,0".getBytes());

        backend.signIn(user);
        // Signing in and starting a new main screen brings up the import prompt.
        MainActivity account = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog[] prompt = new AlertDialog[1];
        // Assigning inside the condition keeps the dialog that was found showing, for the click
        // below.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && (prompt[0] = (AlertDialog) ShadowDialog.getLatestDialog()) != null && prompt[0].isShowing());
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String scope = String.valueOf(user.id);
        // Adoption writes the position to a file whose suffix uses the user's scope in place of
        // guest; for user 7 that is the book path plus .7.pos.
        File accountPosition = new File(guestBook.getPath() + "." + scope + ".pos");
        until(() -> accountPosition.isFile());
        BookInfo adopted = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(scope).get(0);
        // The account's row reuses the guest book's file path and title, and the position contents
        // are carried over unchanged.
        assertEquals(guestBook.getPath(), adopted.getPath());
        assertEquals("旅途随笔", adopted.getTitle());
        assertEquals("3,1,0", new String(Files.readAllBytes(accountPosition.toPath())));
        RecyclerView list = account.findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(list).contains("旅途随笔"));
    }

    @Test
    public void theSelectionBarUploadsALocalBookToTheCloudDisk() throws Exception {
        MainActivity activity = startWithTheOtherDevicesBook();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        File near = ShelfBooks.epub(picked, "near.epub", "近处小书");
        importThroughTheAddButton(activity, near);
        until(() -> ShelfBooks.titles(list).contains("近处小书"));
        ShelfBooks.row(list, "近处小书").performLongClick();
        activity.findViewById(R.id.selection_upload).performClick();

        DiskRoutes disk = backend.area(DiskRoutes.class);
        // The upload lands in the disk's root folder (id 0) with the book's MD5, its suffix and
        // its byte size.
        until(() -> !disk.children(user.id, 0).isEmpty());
        DiskRoutes.Item file = disk.children(user.id, 0).get(0);
        assertEquals(ShelfRoutes.md5(Files.readAllBytes(near.toPath())), file.md5);
        assertEquals("epub", file.suffix);
        assertEquals(near.length(), file.size);
    }

    @Test
    public void anAudioNoteOnTheShelfIsFilteredAndOpensItsDetail() throws Exception {
        NotesRoutes notes = backend.area(NotesRoutes.class);
        // The note gets an mp3 file and an entry on the user's shelf, stored as userId/noteId.
        NotesRoutes.Note audio = notes.addNote(user.id, 1, 0, "听书一刻", "讲一本书");
        audio.noteFile = "talk.mp3";
        notes.shelf.add(user.id + "/" + audio.id);
        MainActivity activity = startWithTheOtherDevicesBook();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(list).contains("听书一刻"));

        // The audio filter leaves only the note on the shelf, hiding the far book.
        activity.findViewById(R.id.filter_audio).performClick();
        until(() -> ShelfBooks.titles(list).equals(List.of("听书一刻")));
        ShelfBooks.row(list, "听书一刻").performClick();
        Intent[] open = new Intent[1];
        until(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null && open[0].getComponent() != null);
        assertEquals(NoteDetailActivity.class.getName(), open[0].getComponent().getClassName());
        // The note detail screen receives the note id as a string extra.
        assertEquals(String.valueOf(audio.id), open[0].getStringExtra("noteId"));
    }

    @Test
    public void anArticleOnTheShelfIsDownloadedKeptEncryptedAndOpened() throws Exception {
        NotesRoutes notes = backend.area(NotesRoutes.class);
        byte[] text = "第一章\n天下大势，分久必合，合久必分。\n".getBytes(StandardCharsets.UTF_8);
        NotesRoutes.Note article = notes.addNote(user.id, 2, 0, "三国", "名著选段");
        // The stub stores the text and returns the path, which is set as the note's file.
        article.noteFile = notes.addFile("sanguo.txt", text);
        notes.shelf.add(user.id + "/" + article.id);
        // A second article stays on the shelf to show that deletion removes only the first one.
        notes.shelf.add(user.id + "/" + notes.addNote(user.id, 2, 0, "水浒", "名著选段").id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(list).contains("三国"));

        ShelfBooks.row(list, "三国").performClick();
        Intent[] open = new Intent[1];
        until(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BookActivity.class.getName(), open[0].getComponent().getClassName());
        // The reader gets an article key of article plus the note id, a book file whose bytes
        // equal the text, and a separate local path to an encrypted file.
        assertEquals("article" + article.id, open[0].getStringExtra("articleKey"));
        assertArrayEquals(text, Files.readAllBytes(new File(open[0].getStringExtra("book")).toPath()));
        assertTrue(ArticleFileProtection.isEncryptedFile(open[0].getStringExtra("articleLocalPath")));

        // Deleted with its local copy, it leaves the server's shelf too: once the app's own queue of deletes has
        // been sent, a new start shows the other article only.
        File local = new File(open[0].getStringExtra("articleLocalPath"));
        ShelfBooks.row(list, "三国").performLongClick();
        activity.findViewById(R.id.selection_delete).performClick();
        // Waits for one delete request, for the local encrypted file to be gone, and for no
        // article to be left in the user's pending delete queue.
        until(() -> served("POST /api/book/del-bs") == 1 && !local.exists()
                && !SPUtils.getInstance().getString("pending_book_delete_" + user.id, "").contains("article"));
        assertFalse(notes.shelf.contains(user.id + "/" + article.id));
        // A new start rebuilds the shelf from the server, which now lists only the other article.
        RecyclerView again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bookshelf_rv);
        until(() -> ShelfBooks.titles(again).contains("水浒"));
        assertFalse(ShelfBooks.titles(again).contains("三国"));
    }

    /**
     * True while any preference key with the pending_remote_delete_ prefix exists.
     */
    private static boolean queuedDeletes() {
        for (String key : SPUtils.getInstance().getAll().keySet()) {
            if (key.startsWith("pending_remote_delete_")) {
                return true;
            }
        }
        return false;
    }

    /** The retry manager is set up once per process; each test here is a fresh start of the app. */
    private static void freshRetryManager() throws Exception {
        // Resets both static flags by reflection, then calls init again so it runs for this test's
        // application.
        for (String name : new String[]{"initialized", "retryScheduled"}) {
            Field flag = PendingSyncRetryManager.class.getDeclaredField(name);
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
        PendingSyncRetryManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aDeleteWhileTheServerIsUnreachableIsQueuedAndSentWhenTheNetworkIsBack() throws Exception {
        freshRetryManager();
        MainActivity activity = startWithTheOtherDevicesBook();
        RecyclerView list = activity.findViewById(R.id.bookshelf_rv);
        // The server is stopped before the delete, so the request fails and is queued while the
        // shelf item still goes.
        backend.server().stop();
        ShelfBooks.row(list, "远方来书").performLongClick();
        activity.findViewById(R.id.selection_delete).performClick();
        until(() -> queuedDeletes() && ShelfBooks.titles(list).isEmpty());

        // A new server is started and a token it issues for the user is stored, so the retried
        // request is accepted there.
        StubServer again = StubServer.start();
        try {
            SPUtils.getInstance().putString("token", again.signIn(user.id));
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(connectivity.getActiveNetwork(),
                        connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
            }
            // The queue empties once the retry has reached the new server.
            until(() -> !queuedDeletes());
            assertTrue(again.requests().contains("POST /api/bookshelf/del"));
        } finally {
            // The new server is stopped even when an assertion fails.
            again.stop();
        }
    }

    @Test
    public void importingACopyOfABookAlreadyOnTheCloudShelfIsSkipped() throws Exception {
        MainActivity activity = startWithTheOtherDevicesBook();
        // The copy has the far book's bytes under another file name.
        File copy = new File(picked, "copy-of-far.epub");
        Files.copy(new File(picked, "far.epub").toPath(), copy.toPath());
        importThroughTheAddButton(activity, copy);
        // The import skips the copy as a duplicate and adds no local row.
        until(() -> "成功导入 0 本书籍，跳过 1 本重复书籍".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(String.valueOf(user.id)).isEmpty());
    }
}
