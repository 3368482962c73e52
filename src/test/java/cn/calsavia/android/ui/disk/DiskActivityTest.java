/*
 * Drives DiskActivity against the stub server's disk area and checks both the screen and the items
 * the server stores. The public static helpers find a list row by its shown name, pick a
 * bottom-sheet row by title and fill and confirm the name dialog. The first test creates a folder,
 * enters it, uploads a local EPUB, renames it, searches from the root and deletes it. The second
 * loads a second page by pulling and shows that a later reload keeps only the first page. The
 * third downloads a file into the user's book scope and opens it from the bookshelf in
 * BookActivity.
 */
package cn.calsavia.android.ui.disk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.BookActivity;
import cn.calsavia.android.MainActivity;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.databinding.ItemBookListBinding;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubserver.AccountRoutes;
import stubserver.DiskRoutes;
import stubserver.StubServerRule;

/** The cloud disk as the find tab opens it: folders, upload, rename, delete and search on the server's file tree. */
@RunWith(RobolectricTestRunner.class)
public class DiskActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /** The shown row of the item named so, or null. */
    public static View row(Activity activity, int list, String name) {
        RecyclerView rv = activity.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.tv_filename);
            if (name.equals(title.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the row of the open sheet that has the title. */
    public static void sheetRow(String title) {
        // Searches the newest dialog's ll_sheet_rows; if no row matches, it fails the test with an
        // AssertionError naming the title.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.ll_sheet_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public static void nameDialog(String name) {
        // The same newest-dialog field and button serve both new-folder naming and renaming.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_diskname)).setText(name);
        dialog.findViewById(R.id.bt_new).performClick();
    }

    public static DiskActivity open() {
        // The title extra is the root label, which later starts the path line.
        return Robolectric.buildActivity(DiskActivity.class, new Intent().putExtra("title", "我的网盘")).setup().get();
    }

    @Test
    public void foldersUploadRenameDeleteAndSearch() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        // Signs in before the activity opens, so its first list request is made for this user.
        backend.signIn(user);
        DiskRoutes disk = backend.area(DiskRoutes.class);
        DiskActivity activity = open();
        // An empty disk shows the rl_null view rather than rows.
        backend.await(() -> activity.findViewById(R.id.rl_null).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.iv_add).performClick();
        sheetRow("新建文件夹");
        nameDialog("小说");
        backend.await(() -> row(activity, R.id.rv_file, "小说") != null);
        // The folder is stored under parent 0, the root, and its id becomes the parent of the
        // upload below.
        DiskRoutes.Item folder = disk.children(user.id, 0).get(0);
        assertTrue(folder.folder);

        row(activity, R.id.rv_file, "小说").performClick();
        backend.await(() -> "小说".equals(((TextView) activity.findViewById(R.id.title)).getText().toString())
                && activity.findViewById(R.id.rl_null).getVisibility() == View.VISIBLE);
        // The path line joins the root title and the folder names with " / ".
        assertEquals("我的网盘 / 小说", ((TextView) activity.findViewById(R.id.tv_disk_path)).getText().toString());

        File book = new File(activity.getCacheDir().getParentFile(), "星河.epub");
        Files.copy(Paths.get("src/main/assets/book/xinghe.epub"), book.toPath());
        activity.findViewById(R.id.bt_null_upload).performClick();
        // The file picker is faked by answering the next started activity with RESULT_OK and a
        // file Uri that points at the copied EPUB.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(book)));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress message counts the files being sent, which is one here.
        assertEquals("正在上传 1 个文件...", shadowOf(progress).getMessage().toString());
        backend.await(() -> row(activity, R.id.rv_file, "星河") != null);
        DiskRoutes.Item file = disk.children(user.id, folder.id).get(0);
        assertEquals("epub", file.suffix);
        // The server stores the full byte length and adds it to the user's used space; delete
        // later brings it back to 0.
        assertEquals(book.length(), file.size);
        assertEquals(book.length(), disk.used(user.id));

        row(activity, R.id.rv_file, "星河").findViewById(R.id.iv_more).performClick();
        sheetRow("重命名");
        // The new name is entered with its .epub suffix, while the server item's name, asserted
        // below, and the row both show it without the suffix.
        nameDialog("星河夜话.epub");
        backend.await(() -> row(activity, R.id.rv_file, "星河夜话") != null);
        assertEquals("星河夜话", file.name);

        activity.findViewById(R.id.iv_back).performClick();
        backend.await(() -> row(activity, R.id.rv_file, "小说") != null);
        ((EditText) activity.findViewById(R.id.et_search)).setText("夜话");
        // Searching from the root by part of a name finds the file inside the folder and drops the
        // folder, which does not match.
        activity.findViewById(R.id.iv_search_icon).performClick();
        backend.await(() -> row(activity, R.id.rv_file, "星河夜话") != null && row(activity, R.id.rv_file, "小说") == null);

        row(activity, R.id.rv_file, "星河夜话").findViewById(R.id.iv_more).performClick();
        sheetRow("删除");
        // Delete asks for confirmation before it removes anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cf_confirm).performClick();
        backend.await(() -> disk.children(user.id, folder.id).isEmpty());
        assertNull(disk.items.get(file.id));
        assertEquals(0, disk.used(user.id));
    }

    @Test
    public void aReloadAfterTheNextPageShowsTheFirstPageOnly() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        DiskRoutes disk = backend.area(DiskRoutes.class);
        // Adds 26 one-byte files at the root; the first page shows 25 of them, so one remains for
        // the next page.
        for (int i = 1; i <= 26; i++) {
            disk.addFile(user.id, 0, "书" + i + ".txt", new byte[]{(byte) i});
        }
        backend.signIn(user);
        DiskActivity activity = open();
        RecyclerView rv = activity.findViewById(R.id.rv_file);
        backend.await(() -> rv.getAdapter().getItemCount() == 25);

        // The user pulls the list up past its end for the next page.
        rv.scrollToPosition(24);
        // No row has an empty name, so this call only forces measure and layout after the scroll,
        // leaving the list's end on screen for the gesture.
        row(activity, R.id.rv_file, "");
        View pull = activity.findViewById(R.id.pulltorefresh);
        long t = SystemClock.uptimeMillis();
        // A down, move and up gesture from y 2000 to y 1000 drags the list up 1000 px past its
        // end, and the pull-to-refresh view takes that as a request for the next page.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 2000, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 1000, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 1000, 0));
        backend.await(() -> rv.getAdapter().getItemCount() == 26);

        // A new folder reloads the first page, which replaces the list.
        activity.findViewById(R.id.iv_add).performClick();
        sheetRow("新建文件夹");
        nameDialog("小说");
        // Waiting for any count but 26 and then asserting 25 shows that the reload replaced the
        // list with the first page instead of adding to it; the new folder makes 27 items on the
        // server.
        backend.await(() -> rv.getAdapter().getItemCount() != 26);
        assertEquals(25, rv.getAdapter().getItemCount());
    }

    @Test
    public void addAFileToTheBookshelfAndOpenIt() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        byte[] bytes = Files.readAllBytes(Paths.get("src/main/assets/book/xinghe.epub"));
        backend.area(DiskRoutes.class).addFile(user.id, 0, "星河.epub", bytes);
        backend.signIn(user);
        DiskActivity activity = open();
        backend.await(() -> row(activity, R.id.rv_file, "星河") != null);

        row(activity, R.id.rv_file, "星河").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cf_confirm).performClick();
        // Books downloaded for a signed-in user are stored under the scope that
        // BookScope.normalize makes from the user id.
        String scope = BookScope.normalize(String.valueOf(user.id));
        backend.await(() -> !MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(scope).isEmpty());
        List<BookInfo> books = MyApplication.getAppDatabase().bookInfoDao().getBookInfosByScope(scope);
        assertEquals(1, books.size());
        // The local copy must match the server's bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(books.get(0).getPath())));
        // The request log shows that the download went through POST on /download/download_file.
        assertTrue(backend.server().requests().contains("POST /download/download_file"));

        // isFirst is set to false before MainActivity is built; after that, its shelf is expected
        // to list the downloaded book.
        SPUtils.getInstance().putBoolean("isFirst", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView shelf = main.findViewById(R.id.bookshelf_rv);
        // Waits until the first shelf child is bound as a book item, since the instanceof check
        // fails for other bindings.
        backend.await(() -> shelf.getChildCount() > 0 && DataBindingUtil.getBinding(shelf.getChildAt(0)) instanceof ItemBookListBinding);
        assertEquals(books.get(0).getTitle(), ((ItemBookListBinding) DataBindingUtil.getBinding(shelf.getChildAt(0))).bookItemTitle.getText().toString());
        shelf.getChildAt(0).performClick();
        // The click can start the reader after asynchronous work, so the wait peeks at the next
        // intent without taking it from the queue.
        backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the book's local path in the "book" extra.
        assertEquals(books.get(0).getPath(), reader.getStringExtra("book"));
    }
}
