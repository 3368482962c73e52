/*
 * Moves a root file into one folder and copies it into another, using DiskActivity's more menu and
 * MoveActivity. It then saves part of a friend's share into the disk root twice through
 * ShareDetailsActivity. moveInto takes the intent the previous screen recorded, builds
 * MoveActivity from it, optionally opens a folder and confirms. Assertions read the same
 * DiskRoutes.Item objects the test created, expecting their fields to follow the server's changes.
 */
package cn.calsavia.android.ui.move;

import static cn.calsavia.android.ui.disk.DiskActivityTest.row;
import static cn.calsavia.android.ui.disk.DiskActivityTest.sheetRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;


import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.ui.disk.DiskActivity;
import cn.calsavia.android.ui.disk.DiskActivityTest;
import cn.calsavia.android.ui.share.ShareDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.StubServerRule;

/** Moving and copying disk items into another folder, and saving a received share to the disk. */
@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /** Starts the MoveActivity the screen asked for, opens the folder and confirms. */
    private MoveActivity moveInto(Activity from, String folder) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each call takes the next screen
        // started. A null folder confirms in the folder MoveActivity opens in, which the share
        // saves expect to be the root.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MoveActivity.class.getName(), intent.getComponent().getClassName());
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        if (folder != null) {
            // Folder rows arrive from the server, so the row is awaited before the click.
            backend.await(() -> row(move, R.id.rv_list, folder) != null);
            row(move, R.id.rv_list, folder).performClick();
        }
        move.findViewById(R.id.btn_confirm).performClick();
        return move;
    }

    @Test
    public void moveCopyAndSaveAShare() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        DiskRoutes disk = backend.area(DiskRoutes.class);
        // Both folders and the file sit in folder id 0, the root that children(user.id, 0) lists;
        // they exist on the server before sign-in.
        DiskRoutes.Item first = disk.add(user.id, 0, true, "甲");
        DiskRoutes.Item second = disk.add(user.id, 0, true, "乙");
        DiskRoutes.Item book = disk.addFile(user.id, 0, "书.txt", "第一章".getBytes(StandardCharsets.UTF_8));
        backend.signIn(user);
        DiskActivity activity = DiskActivityTest.open();
        backend.await(() -> row(activity, R.id.rv_file, "书") != null);

        row(activity, R.id.rv_file, "书").findViewById(R.id.iv_more).performClick();
        sheetRow("移动到…");
        MoveActivity move = moveInto(activity, "甲");
        // The move is done once MoveActivity finishes, and the file's folderId must then equal the
        // first folder's id.
        backend.await(move::isFinishing);
        assertEquals(first.id, book.folderId);

        row(activity, R.id.rv_file, "甲").performClick();
        backend.await(() -> row(activity, R.id.rv_file, "书") != null);
        row(activity, R.id.rv_file, "书").findViewById(R.id.iv_more).performClick();
        sheetRow("复制到…");
        moveInto(activity, "乙");
        // The copy lands in the second folder with the same md5, while the first folder still
        // holds only the original item.
        backend.await(() -> disk.children(user.id, second.id).size() == 1);
        assertEquals(book.md5, disk.children(user.id, second.id).get(0).md5);
        assertEquals(List.of(book), disk.children(user.id, first.id));

        AccountRoutes.User friend = backend.area(AccountRoutes.class).addUser("13900139000", "secret2");
        DiskRoutes.Item shared = disk.addFile(friend.id, 0, "诗集.txt", "春眠不觉晓".getBytes(StandardCharsets.UTF_8));
        DiskRoutes.Item unpicked = disk.addFile(friend.id, 0, "词选.txt", "明月几时有".getBytes(StandardCharsets.UTF_8));
        backend.signIn(friend);
        // Signed in as the friend, the test creates a share listing both files through the app's
        // own Api. It then reads the share back as the user to build the details screen.
        String code = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .wpShareAdd(shared.id, shared.id + "," + unpicked.id).blockingFirst().data.getCode();
        backend.signIn(user);
        DiskShareInfoBean info = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class)
                .wpShareInfo(code).blockingFirst().data;
        ShareDetailsActivity details = Robolectric.buildActivity(ShareDetailsActivity.class, new Intent()
                .putExtra("title", "资源分享").putExtra("bean", info)).setup().get();
        // After the tap on the second file's row, the list handed to the move screen holds one
        // item.
        row(details, R.id.rv_share_files, "词选").performClick();
        details.findViewById(R.id.tv_save).performClick();
        assertEquals(1, ((List<?>) shadowOf(details).peekNextStartedActivity().getSerializableExtra("bean")).size());
        moveInto(details, null);
        backend.await(() -> disk.children(user.id, 0).stream().anyMatch(i -> shared.md5.equals(i.md5)));

        // Saving again must not duplicate anything. A dialog reports one item already on the disk,
        // the root still has one copy of the shared file, and the unpicked file was never saved.
        details.findViewById(R.id.tv_save).performClick();
        moveInto(details, null);
        backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("1 个已在网盘中存在（未重复保存）：诗集"));
        assertEquals(1, disk.children(user.id, 0).stream().filter(i -> shared.md5.equals(i.md5)).count());
        assertTrue(disk.children(user.id, 0).stream().noneMatch(i -> unpicked.md5.equals(i.md5)));
    }
}
