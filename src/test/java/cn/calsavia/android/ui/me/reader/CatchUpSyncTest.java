/*
 * Checks that reading data recorded on the device reaches the backend once a user signs in. The
 * data covers a guest's reading snapshot and note, plus a history deletion and a note deletion
 * made while the server was stopped. The first test fills one server, stops it and makes the
 * offline changes, then starts a second server and signs in through the password screen, so
 * sign-in drives the upload. The second test sets up notes that differ between device and server
 * and runs retryPendingSync. It checks that the later update_time wins on each side. Setup and
 * waiting use the ReadingNotesTest helpers.
 */
package cn.calsavia.android.ui.me.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookNoteSyncManager;
import cn.calsavia.android.GuestReadingSyncManager;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.PendingSyncRetryManager;
import cn.calsavia.android.R;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.roomdb.entity.BookNoteEntity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.text.FixedPosition;

import stubserver.AccountRoutes;
import stubserver.ReadingRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

/** Reading data made as a guest or while the backend is down reaches it after signing in. */
@RunWith(RobolectricTestRunner.class)
public class CatchUpSyncTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void guestAndOfflineChangesAreSentAfterSigningIn() throws Exception {
        // Robolectric drops the main looper's posted work between tests; the retry's debounce flag
        // would stay set from an earlier test's sign-in.
        Field scheduled = PendingSyncRetryManager.class.getDeclaredField("retryScheduled");
        scheduled.setAccessible(true);
        scheduled.set(null, false);

        // The book belongs to guest, and the snapshot records paragraph 4 with progress 12.50. The
        // uploaded read report must later carry both values.
        BookInfo book = ReadingNotesTest.localBook("xinghe.txt", "星河", "bk1", "guest");
        GuestReadingSyncManager.saveSnapshot(book, book.getPath(), null, new FixedPosition(4, 0, 0), "12.50", "星光");
        // Note g1 is saved with an empty user id, so no account owns it until sign-in claims it.
        ReadingNotesTest.localNote(book, "g1", "", 1);

        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        // The server holds one read record, rk1, for another book bk2, so the history list shows
        // exactly one row.
        backend.area(ReadingRoutes.class).keepRead(user.id, 1, ReadingRoutes.BOOK,
                ReadingNotesTest.readReport(ReadingRoutes.BOOK, "bk2", "rk1", 3, 40, System.currentTimeMillis() / 1000 - 60));
        ReadingNotesTest.localNote(book, "n5", String.valueOf(user.id), 0);
        BrowseHistoryActivity history = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_history);
        backend.await(() -> list.getAdapter().getItemCount() == 1);

        // With the server stopped, the history deletion and the note deletion below can only be
        // recorded on the device.
        backend.server().stop();
        history.findViewById(R.id.tv_select).performClick();
        history.findViewById(R.id.tv_select_all).performClick();
        // Entering select mode, selecting all and pressing the select button again must empty the
        // list at once, even though the server is unreachable.
        history.findViewById(R.id.tv_select).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        BookNoteSyncManager.deleteNote(null, "n5");
        // Offline, note n5 is not removed but marked deleted in the local database.
        ReadingNotesTest.waitFor(() -> MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n5").getDeleted() == 1);

        // The second server starts empty, so the user, the rk1 record and note n5 are added again
        // to mirror what the first server held.
        StubServer back = StubServer.start();
        try {
            AccountRoutes accounts = back.area(AccountRoutes.class);
            ReadingRoutes reading = back.area(ReadingRoutes.class);
            AccountRoutes.User again = accounts.addUser("13800138000", "secret1");
            reading.keepRead(again.id, 1, ReadingRoutes.BOOK,
                    ReadingNotesTest.readReport(ReadingRoutes.BOOK, "bk2", "rk1", 3, 40, System.currentTimeMillis() / 1000 - 60));
            JsonObject n5 = ReadingNotesTest.serverNote(ReadingRoutes.BOOK, "bk1", "n5", 0, "星光", "本地的想法");
            // The server copy of n5 is dated a minute back.
            n5.addProperty("update_time", System.currentTimeMillis() / 1000 - 60);
            reading.put(again.id, ReadingRoutes.BOOK, n5);

            LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
            login.findViewById(R.id.tv_tab_pwd).performClick();
            ((EditText) login.findViewById(R.id.et_pwd_phone)).setText("13800138000");
            ((EditText) login.findViewById(R.id.editText2)).setText("secret1");
            ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
            login.findViewById(R.id.btn_login).performClick();

            // Sign-in must send the offline deletions of rk1 and n5 and upload g1. It must leave
            // exactly one read record, which the checks below identify as the guest snapshot for
            // bk1.
            ReadingNotesTest.waitFor(() -> reading.read(again.id, "rk1") == null
                    && reading.note(again.id, "n5") == null
                    && reading.note(again.id, "g1") != null
                    && reading.reads.size() == 1);
            JsonObject report = reading.reads.values().iterator().next();
            assertEquals("bk1", report.get("book_key").getAsString());
            assertEquals(4, report.get("para_idx").getAsInt());
            assertEquals("12.50", report.get("progress").getAsString());
            // On the device, g1 now carries the signed-in user's id.
            assertEquals(String.valueOf(again.id), MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("g1").getUserId());
            // Once the deletion has reached the server, the local n5 row is removed.
            assertNull(MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("n5"));
        } finally {
            back.stop();
        }
    }

    @Test
    public void noteConflictsGoByUpdateTime() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        ReadingRoutes reading = backend.area(ReadingRoutes.class);
        long now = System.currentTimeMillis() / 1000;
        BookInfo book = ReadingNotesTest.localBook("xinghe.txt", "星河", "bk1", String.valueOf(user.id));
        // For older, the server copy is newer: with now = 1000 the server holds 1000 and the
        // device 900, so the server's text must win. For newer the times swap, so the device's
        // text must win.
        for (String key : new String[]{"older", "newer"}) {
            JsonObject note = ReadingNotesTest.serverNote(ReadingRoutes.BOOK, "bk1", key, 0, "星光", "服务器上的");
            note.addProperty("update_time", key.equals("older") ? now : now - 100);
            reading.put(user.id, ReadingRoutes.BOOK, note);
            BookNoteEntity local = ReadingNotesTest.localNote(book, key, String.valueOf(user.id), 2);
            local.setContent("本机改的");
            local.setUpdateTime(key.equals("older") ? now - 100 : now);
            MyApplication.getAppDatabase().bookNoteDao().insert(local);
        }

        // Runs the pending sync directly rather than waiting for a scheduled retry.
        BookNoteSyncManager.retryPendingSync();
        // The older note must end with sync action 0 and the server's text, which shows the device
        // copy was replaced rather than sent.
        ReadingNotesTest.waitFor(() -> MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("older").getSyncAction() == 0
                && "服务器上的".equals(MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("older").getContent()));
        assertEquals("服务器上的", reading.note(user.id, "older").fields.get("content").getAsString());
        assertEquals("本机改的", reading.note(user.id, "newer").fields.get("content").getAsString());
        assertEquals("本机改的", MyApplication.getAppDatabase().bookNoteDao().getByNoteKey("newer").getContent());
    }
}
