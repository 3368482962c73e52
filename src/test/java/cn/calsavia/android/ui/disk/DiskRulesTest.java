/*
 * Drives the disk screens against a stub backend to check three rules: cleaning keeps one copy of
 * identical content, a folder cannot be moved into itself or its child, and an extract code whose
 * share has outlived its lifetime opens nothing. Each test first calls signIn, which creates the
 * account, binds the disk routes and marks the app as signed in. The screen helpers open, row and
 * sheetRow come from DiskActivityTest. Assertions read the stub's own state, such as children and
 * folderId, as well as toasts and dialogs.
 */
package cn.calsavia.android.ui.disk;

import static cn.calsavia.android.ui.disk.DiskActivityTest.open;
import static cn.calsavia.android.ui.disk.DiskActivityTest.row;
import static cn.calsavia.android.ui.disk.DiskActivityTest.sheetRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.move.MoveActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.StubServerRule;

/** The disk's rules: duplicates cleaned to the earliest copy, a folder kept out of itself, share expiry. */
@RunWith(RobolectricTestRunner.class)
public class DiskRulesTest {

    /**
     * Starts a fresh stub backend for each test; area(...) returns its per-feature route handlers,
     * which tests both seed and inspect.
     */
    @Rule
    public final StubServerRule backend = new StubServerRule();

    private AccountRoutes.User user;
    private DiskRoutes disk;

    /**
     * Must run before open() so that the activity starts signed in and the user and disk fields
     * are set.
     */
    private void signIn() {
        user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        disk = backend.area(DiskRoutes.class);
        backend.signIn(user);
    }

    @Test
    public void duplicatesAreCleaned() throws Exception {
        signIn();
        // Two files share these bytes and one differs, so the clean dialog should report one
        // duplicate file in one group.
        byte[] text = "同一本书".getBytes(StandardCharsets.UTF_8);
        DiskRoutes.Item first = disk.addFile(user.id, 0, "甲.txt", text);
        disk.addFile(user.id, 0, "乙.txt", text);
        disk.addFile(user.id, 0, "丙.txt", "另一本".getBytes(StandardCharsets.UTF_8));
        DiskActivity activity = open();

        activity.findViewById(R.id.iv_clean).performClick();
        // The dialog appears only after the server answers, so the test waits until it exists and
        // holds its count view.
        backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_clean_files) != null);
        Dialog clean = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) clean.findViewById(R.id.tv_clean_files)).getText().toString());
        assertEquals("1", ((TextView) clean.findViewById(R.id.tv_clean_groups)).getText().toString());
        clean.findViewById(R.id.bt_clean_confirm).performClick();
        // Confirming deletes only the later copy: three children drop to two, and the first one
        // added is still listed first.
        backend.await(() -> disk.children(user.id, 0).size() == 2);
        assertEquals(first, disk.children(user.id, 0).get(0));
    }

    @Test
    public void aFolderStaysOutOfItselfAndAnExpiredCodeOpensNothing() throws Exception {
        signIn();
        // The outer folder sits at the root (folder id 0) and holds the inner one, so choosing the
        // outer folder as the target means moving it into itself.
        DiskRoutes.Item outer = disk.add(user.id, 0, true, "外");
        disk.add(user.id, outer.id, true, "内");
        DiskActivity activity = open();
        backend.await(() -> row(activity, R.id.rv_file, "外") != null);
        row(activity, R.id.rv_file, "外").findViewById(R.id.iv_more).performClick();
        sheetRow("移动到…");
        // The move screen is built from the intent the disk screen started, so it receives the
        // same extras as in the app.
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        backend.await(() -> row(move, R.id.rv_list, "外") != null);
        // Opening the outer folder in the picker makes it the current target; waiting for the
        // inner folder's row confirms the list now shows its contents.
        row(move, R.id.rv_list, "外").performClick();
        backend.await(() -> row(move, R.id.rv_list, "内") != null);
        move.findViewById(R.id.btn_confirm).performClick();
        backend.await(() -> "不能移动到自身或其子文件夹".equals(ShadowToast.getTextOfLatestToast()));
        // The refused move keeps the picker open and leaves the outer folder's parent at 0.
        assertFalse(move.isFinishing());
        assertEquals(0, outer.folderId);

        DiskRoutes.Share share = new DiskRoutes.Share();
        share.userId = user.id;
        share.fileIds.addAll(List.of(disk.addFile(user.id, 0, "书.txt", new byte[]{1}).id));
        // Backdates the share by SHARE_SECONDS plus 60 seconds, so it is one minute past its
        // lifetime.
        share.created = System.currentTimeMillis() - (DiskRoutes.SHARE_SECONDS + 60) * 1000L;
        // The share is stored under a lower-case key while the code is typed in upper case; the
        // expiry toast can only appear once the share has been found.
        disk.shares.put("abcd", share);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_dashboard).performClick();
        // Lets the tab switch finish on the main looper before its views are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_extract_top).performClick();
        Dialog extract = ShadowDialog.getLatestDialog();
        ((EditText) extract.findViewById(R.id.et)).setText("ABCD");
        extract.findViewById(R.id.bt_open).performClick();
        backend.await(() -> "分享已过期".equals(ShadowToast.getTextOfLatestToast()));
        // No screen is started for an expired share.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
