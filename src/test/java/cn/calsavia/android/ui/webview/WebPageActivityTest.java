/*
 * Exercises the website bookmark screen against the stub backend's site list for one signed-in
 * user. Sites are added and edited through the dialog that fill completes, and two more are
 * imported from a text file returned by a file picker. Each change is awaited through row, which
 * lays out the list and finds an item by its displayed name, and then checked against the
 * backend's stored sites. A site opens in WebViewActivity with its URL and name, and deleting it
 * through its menu removes it from both the list and the backend.
 */
package cn.calsavia.android.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;
import stubserver.WebRoutes;

/** Website bookmarks: add, edit, import a text file, open one in the web page screen, delete. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Measures and lays out the RecyclerView at 1080×2400 so its visible items are bound, then
     * returns the child whose tv_webname equals name, or null. Only laid-out children are
     * searched.
     */
    private static View row(WebPageActivity activity, String name) {
        RecyclerView rv = activity.findViewById(R.id.rv_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_webname)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Types a name and URL into the latest dialog and presses save. Any other field, such as sort,
     * must be set before calling this.
     */
    private static void fill(String name, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_et)).setText(name);
        ((EditText) dialog.findViewById(R.id.url_et)).setText(url);
        dialog.findViewById(R.id.save_tv).performClick();
    }

    @Test
    public void addEditImportOpenAndDelete() throws Exception {
        AccountRoutes.User user = backend.area(AccountRoutes.class).addUser("13800138000", "secret1");
        backend.signIn(user);
        WebRoutes web = backend.area(WebRoutes.class);
        WebPageActivity activity = Robolectric.buildActivity(WebPageActivity.class,
                new Intent().putExtra("title", "网址收藏")).setup().get();
        // The empty view showing confirms there are no sites before anything is added.
        backend.await(() -> activity.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.rl_add).performClick();
        fill("示例", "www.example.com/docs");
        backend.await(() -> row(activity, "示例") != null);
        // The only stored site; the same object is read again after the edit to check the new
        // sort.
        WebRoutes.Site site = web.sites.values().iterator().next();
        assertEquals("https://www.example.com/docs", site.url);
        assertEquals("https://www.example.com/favicon.ico", site.icoPic);
        // The sort is stored as 10 even though none was typed.
        assertEquals(10, site.sort);

        row(activity, "示例").findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_edit).performClick();
        // The edit dialog is filled asynchronously, so the test waits until its name field shows
        // the current name before changing anything.
        backend.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.name_et) != null
                && "示例".equals(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_et)).getText().toString()));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sort_et)).setText("20");
        fill("示例文档", "https://www.example.com/docs");
        backend.await(() -> row(activity, "示例文档") != null);
        assertEquals(20, site.sort);

        // Storage permissions are granted so that import goes on to start the file picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File list = new File(activity.getCacheDir(), "bookmarks.txt");
        // Two lines: one with a name followed by a URL, and one bare host. The waits below expect
        // the bare host to become its own name.
        Files.write(list.toPath(), "读书 https://books.example.org\nnews.example.net\n".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.rl_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_import).performClick();
        backend.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The picker result is delivered as RESULT_OK with the file's Uri as data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(list)));
        backend.await(() -> row(activity, "读书") != null && row(activity, "news.example.net") != null);
        // One edited site plus two imported sites gives 3, which the count label must also show.
        assertEquals(3, web.sites.size());
        assertEquals("共 3 个站点", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());

        // A row click opens WebViewActivity with the site's URL under "weburl" and its name under
        // "title".
        row(activity, "示例文档").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.example.com/docs", page.getStringExtra("weburl"));
        assertEquals("示例文档", page.getStringExtra("title"));

        row(activity, "示例文档").findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Deletion goes through the row menu, delete, then the confirm OK; the wait requires the
        // row to be gone and the backend to hold 2 sites.
        backend.await(() -> row(activity, "示例文档") == null && web.sites.size() == 2);
    }
}
