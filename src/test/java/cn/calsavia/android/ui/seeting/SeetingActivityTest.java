/*
 * Checks the settings screen reached from the me tab for one signed-in user with local books. Each
 * settings row must start its own screen. Turning on auto-sync is stored for this user only and
 * brings up an offer dialog that changes the existing book. "Sync now" queues only books still
 * pending and sends a package-restricted broadcast. Signing out clears the token, calls the logout
 * endpoint and starts the login screen. addLocalBook puts books into the app database, and the
 * test adds its second book only after sync is turned on, so the two books end up in different
 * states.
 */
package cn.calsavia.android.ui.seeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.about.AboutActivity;
import cn.calsavia.android.ui.faq.FaqActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.security.SecurityCenterActivity;
import cn.calsavia.android.ui.seeting.update.UpdateActivity;
import cn.calsavia.android.ui.theme.ThemeSettingsActivity;
import cn.calsavia.android.util.BookshelfSyncState;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/** Settings, from the me tab: its rows, the per-user auto-sync switch, "sync now" and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SeetingActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * The Robolectric application, used for the files directory and to read the broadcasts the app
     * sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a small text file into the app's files directory and inserts a BookInfo for it under
     * uid. It then reads that scope back and returns the stored row rather than the inserted
     * object, since the test later compares stored keys. If no row has that title, it throws
     * AssertionError.
     */
    private BookInfo addLocalBook(String uid, String title) throws Exception {
        File file = new File(app.getFilesDir(), title + ".txt");
        Files.write(file.toPath(), "正文".getBytes());
        BookInfo book = new BookInfo();
        book.setTitle(title);
        book.setPath(file.getPath());
        book.setUserId(uid);
        MyApplication.getAppDatabase().bookInfoDao().insert(book);
        for (BookInfo saved : MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(uid)) {
            if (title.equals(saved.getTitle())) {
                return saved;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void rowsOpenTheirScreensAndTheShelfSyncIsPerUser() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        String uid = String.valueOf(user.id);
        BookInfo first = addLocalBook(uid, "三体");
        // Opens MainActivity on the me tab through EXTRA_GOTO_TAB. Idling the main looper lets
        // pending UI work run before the settings row is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_seeting).performClick();
        // Settings is built from the exact intent MainActivity started, so it receives whatever
        // that intent carries.
        SeetingActivity settings = Robolectric.buildActivity(SeetingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // rows and screens are parallel arrays: the row at index i must start the screen at the
        // same index, for example rl_theme at index 2 with ThemeSettingsActivity.
        int[] rows = {R.id.rl_about, R.id.rl_help, R.id.rl_theme, R.id.rl_security, R.id.rl_update};
        Class<?>[] screens = {AboutActivity.class, FaqActivity.class, ThemeSettingsActivity.class,
                SecurityCenterActivity.class, UpdateActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        settings.findViewById(R.id.rl_sync).performClick();
        // The switch is stored per user: it is on for this uid, while another id, "999", stays
        // off.
        assertTrue(BookshelfSyncState.isAutoSyncEnabled(uid));
        assertFalse(BookshelfSyncState.isAutoSyncEnabled("999"));
        // The offer dialog appears later than the click, so the test waits for an AlertDialog
        // before pressing its neutral button.
        backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first row of the scope, the only book at this point, must read sync state 2 after
        // the neutral choice.
        assertEquals(2, MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(uid).get(0).getSyncState());

        // Added after auto-sync was turned on, so it is the only candidate for "sync now".
        BookInfo second = addLocalBook(uid, "球状闪电");
        settings.findViewById(R.id.rl_sync_now).performClick();
        // The pending set must equal exactly the second book's key. The first book, already at
        // state 2, is asserted below not to be among them.
        backend.await(() -> BookshelfSyncState.getPendingSyncIds(uid).equals(Collections.singleton(second.getKey())));
        assertEquals("已开始同步 1 本本地书", ShadowToast.getTextOfLatestToast());
        // The last broadcast the app sent; it must carry the sync action and be limited to the
        // app's own package.
        Intent sync = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("cn.calsavia.android.SYNC_BOOKSHELF_NOW", sync.getAction());
        assertEquals(app.getPackageName(), sync.getPackage());
        assertFalse(BookshelfSyncState.getPendingSyncIds(uid).contains(first.getKey()));

        settings.findViewById(R.id.rl_tuichu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Sign-out is confirmed by the dialog's OK button; the token emptying marks completion
        // before the logout request and the login screen are checked.
        backend.await(() -> SPUtils.getInstance().getString("token", "").isEmpty());
        assertTrue(backend.server().requests().contains("POST /api/login/logout"));
        assertEquals(LoginPasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
