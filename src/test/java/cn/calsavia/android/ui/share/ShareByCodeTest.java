/*
 * Covers both sides of sharing by code. The owner's disk file is shared from its row menu; the
 * dialog shows a code that the backend stores, along with an expiry, and copying it puts it on the
 * clipboard. The test then signs in a second user, who types a wrong code and then the real one on
 * the find tab through extract. The real code opens ShareDetailsActivity, whose add-to-shelf
 * button must place a byte-identical copy in that user's book scope. Every server-driven change is
 * awaited before it is read, because responses arrive asynchronously.
 */
package cn.calsavia.android.ui.share;

import static cn.calsavia.android.ui.disk.DiskActivityTest.row;
import static cn.calsavia.android.ui.disk.DiskActivityTest.sheetRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.disk.DiskActivity;
import cn.calsavia.android.ui.disk.DiskActivityTest;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.StubServerRule;

/** Sharing a disk file gives a code (copied); another user enters it on the find tab and takes the file to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ShareByCodeTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Opens the extract dialog from the find tab's top bar, types the code and presses open. The
     * outcome shows up later as a toast or a started activity, so callers wait for it.
     */
    private static void extract(MainActivity main, String code) {
        main.findViewById(R.id.ll_extract_top).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et)).setText(code);
        dialog.findViewById(R.id.bt_open).performClick();
    }

    @Test
    public void shareACodeAndReceiveItOnTheShelf() throws Exception {
        AccountRoutes.User owner = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        // A real epub from the app's assets, so that the copy on the friend's shelf can be
        // compared byte for byte.
        byte[] bytes = Files.readAllBytes(Paths.get("src/main/assets/book/chunri.epub"));
        backend.area(DiskRoutes.class).addFile(owner.id, 0, "春日.epub", bytes);
        backend.signIn(owner);
        // The disk screen is opened through DiskActivityTest's helper; rows are found with its row
        // and sheetRow helpers.
        DiskActivity disk = DiskActivityTest.open();
        backend.await(() -> row(disk, R.id.rv_file, "春日") != null);
        row(disk, R.id.rv_file, "春日").findViewById(R.id.iv_more).performClick();
        sheetRow("分享");
        // The code dialog appears only after the server replies, so the test waits until a dialog
        // containing tv_code is the latest one.
        backend.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_code) != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        String code = ((TextView) codeDialog.findViewById(R.id.tv_code)).getText().toString();
        // The code shown to the user must be a key in the backend's share map.
        assertTrue(backend.area(DiskRoutes.class).shares.containsKey(code));
        assertEquals("7天", ((TextView) codeDialog.findViewById(R.id.tv_expire)).getText().toString());
        // Copy must put exactly the displayed code on the clipboard.
        codeDialog.findViewById(R.id.bt_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) disk.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AccountRoutes.User friend = backend.area(AccountRoutes.class).addUser("13900139000", "secret2");
        backend.signIn(friend);
        SPUtils.getInstance().putBoolean("isFirst", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_dashboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong code must produce only the error toast; the real code afterwards must start
        // ShareDetailsActivity.
        extract(main, "zzzz");
        backend.await(() -> "提取码错误或资源不存在".equals(ShadowToast.getTextOfLatestToast()));
        extract(main, code);
        // Peeking leaves the intent queued, so getNextStartedActivity on the next line can still
        // take it.
        backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareDetailsActivity.class.getName(), intent.getComponent().getClassName());

        ShareDetailsActivity details = Robolectric.buildActivity(ShareDetailsActivity.class, intent).setup().get();
        // The details screen names the sharer by the owner's nickname and reports one file with
        // one item selected.
        assertEquals(owner.nickname, ((TextView) details.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("共1个文件（已选1项）", ((TextView) details.findViewById(R.id.tv1)).getText().toString());
        assertTrue(row(details, R.id.rv_share_files, "春日") != null);
        details.findViewById(R.id.tv_book).performClick();
        // The shelf scope is derived from the friend's id through BookScope.normalize, and the DAO
        // is queried with that scope.
        String scope = BookScope.normalize(String.valueOf(friend.id));
        backend.await(() -> "已加入书架 1 本".equals(ShadowToast.getTextOfLatestToast()));
        List<BookInfo> books = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(scope);
        assertEquals(1, books.size());
        // Exactly one book must be on the shelf, with the same bytes as the uploaded epub.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(books.get(0).getPath())));
    }
}
