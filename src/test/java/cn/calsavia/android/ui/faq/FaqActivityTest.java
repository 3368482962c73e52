/*
 * Walks from the me tab through settings to help, with two categories and an article in each
 * seeded in the stub backend. The test checks the category tabs and the total count in the header,
 * then checks that tapping a category filters the list. It also checks that opening an article
 * loads its HTML with a style block against the server's base URL and counts one browse. Each
 * screen is built from the intent the previous one started, so extras pass along as in the app.
 */
package cn.calsavia.android.ui.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.seeting.SeetingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.SettingsRoutes;
import stubserver.StubServerRule;

/** Help, from the me tab's settings: categories, a category's articles and an article as styled HTML. */
@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    @Test
    public void categoriesListAndArticle() throws Exception {
        SettingsRoutes server = backend.area(SettingsRoutes.class);
        int reading = server.addCategory("阅读").id;
        int account = server.addCategory("账号").id;
        server.addArticle(reading, "如何导入本地书", "支持 epub 与 txt", "<p>在书架点加号选择文件</p>");
        SettingsRoutes.Article article = server.addArticle(account, "忘记密码怎么办", "用短信验证码重置", "<p>在登录页点<b>忘记密码</b></p>");

        // EXTRA_GOTO_TAB selects the me tab at start; idling the main looper lets that switch
        // finish before the settings row is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_seeting).performClick();
        SeetingActivity settings = Robolectric.buildActivity(SeetingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.rl_help).performClick();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        LinearLayout tabs = faq.findViewById(R.id.ll_category);
        RecyclerView list = faq.findViewById(R.id.rv_faq);
        // The tab row holds one child more than the two categories, and the list starts with both
        // articles.
        backend.await(() -> tabs.getChildCount() == 3 && list.getAdapter().getItemCount() == 2);
        assertEquals("账号", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals("共收录 2 个常见问题", ((TextView) faq.findViewById(R.id.tv_hero_sub)).getText().toString());

        // Tapping the second category tab filters the list down to that category's single article.
        tabs.getChildAt(2).performClick();
        backend.await(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out at a phone-sized 1080 by 1920 creates the row views, so
        // findViewByPosition has a view to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("忘记密码怎么办", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.performClick();

        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        WebView web = detail.findViewById(R.id.webview);
        // The page is loaded only after the article arrives, so the test waits for
        // loadDataWithBaseURL to be called.
        backend.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://server.bookapp.example/", page.baseUrl);
        assertTrue(page.data, page.data.contains("<p>在登录页点<b>忘记密码</b></p>") && page.data.contains("<style"));
        // Opening the detail counts exactly one browse on the stub's article record.
        assertEquals(1, article.browse);
    }
}
