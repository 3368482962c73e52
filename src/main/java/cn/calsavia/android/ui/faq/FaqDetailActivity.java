/*
 * Shows one FAQ article. start() packs the id and title into intent extras, and initView reads
 * them, shows the passed title at once, configures the WebView and calls loadDetail. A successful
 * response replaces the title when it is non-empty. It then wraps the HTML content with
 * SubDocHtml, using a dark flag taken from the current night mode, and loads the result into the
 * WebView. onDestroy destroys the WebView before the activity finishes tearing down.
 */
package cn.calsavia.android.ui.faq;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.FaqDetailBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.webview.WebViewActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubDocHtml;
import cn.calsavia.android.util.SubTheme;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * FAQ 详情页：通过 API 拉取 id 正文，HTML 富文本由 SubDocHtml 统一包装。
 */
public class FaqDetailActivity extends BaseActivity {

    /**
     * Falls back to 0 when the "id" extra is missing, and the detail request is still sent with
     * that value.
     */
    private int articleId;
    private TextView tvTitle;
    private WebView webView;

    /**
     * The extra keys "id" and "title" must match the ones read in initView.
     */
    public static void start(Context context, int id, String title) {
        Intent intent = new Intent(context, FaqDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_faq_detail;
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public void initView() {
        articleId = getIntent().getIntExtra("id", 0);

        View topView = findViewById(R.id.view_top);
        if (topView != null) {
            setTransparentForWindow(topView);
            if (AppThemeManager.isDarkMode()) {
                StatueBarUtils.darkModeForM(getWindow(), false);
            }
        }

        tvTitle = (TextView) findViewById(R.id.tv_title);
        String initTitle = getIntent().getStringExtra("title");
        // A null or empty title leaves whatever text the layout gives tv_title until the response
        // arrives.
        if (!TextUtils.isEmpty(initTitle)) {
            tvTitle.setText(initTitle);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 底部意见反馈跳转
        View feedbackView = findViewById(R.id.rl_feedback);
        // The feedback row is optional in the layout. When present, it opens WebViewActivity with
        // a fixed title and page address.
        if (feedbackView != null) {
            feedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FaqDetailActivity.this, WebViewActivity.class)
                            .putExtra("title", "意见反馈")
                            .putExtra("weburl", "https://dy.bookapp.example/xieyi/lianxi.html"));
                }
            });
        }

        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled for the article HTML. Pinch zoom works without on-screen zoom
        // buttons, and file and content access are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // A plain WebViewClient makes link taps load inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        SubTheme.apply(this);
        loadDetail();
    }

    @Override
    public void initData() {
        // initView 中触发网络拉取
    }

    private void loadDetail() {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .faqDetail(articleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<FaqDetailBean>() {
                    @Override
                    public void success(FaqDetailBean data) {
                        // A null body leaves the initial title in place and the page blank.
                        if (data == null) return;
                        if (!TextUtils.isEmpty(data.getTitle())) {
                            tvTitle.setText(data.getTitle());
                        }
                        String html = data.getContent();
                        // Empty content is replaced by an empty paragraph, so SubDocHtml.wrap
                        // always receives some markup.
                        if (TextUtils.isEmpty(html)) html = "<p></p>";
                        // The dark flag comes from the system night-mode bits of the current
                        // configuration. It is not taken from AppThemeManager.isDarkMode, which
                        // drives the status bar above.
                        boolean dark = (getResources().getConfiguration().uiMode
                                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
                        String wrapped = SubDocHtml.wrap(html, dark);
                        // Loading with a fixed https base URL lets relative links and image paths
                        // in the content resolve against the server root.
                        webView.loadDataWithBaseURL("https://server.bookapp.example/", wrapped, "text/html", "utf-8", null);
                    }

                    @Override
                    public void fail(String msg) {
                        // 失败保留标题；正文区域静默为空
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The null check covers teardown when initView never assigned the WebView, and the WebView
        // is destroyed before super.onDestroy runs.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
