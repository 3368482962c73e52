/*
 * Hosts a WebView that loads the "weburl" extra under the "title" extra as the action-bar title. A
 * progress bar tracks loading and hides at 100. The overflow item opens a WebViewDialog whose
 * callbacks reload the page or copy its current URL. The WebView is destroyed when the activity
 * is.
 */
package cn.calsavia.android.ui.webview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.calsavia.android.BaseActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.ui.webview.dialog.WebViewDialog;

/**
 * Shows the page of the "weburl" extra under the "title" extra; the menu offers reload and copy link.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The action bar may be absent in this theme, so the title and up button are set only when
        // it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled for pages that rely on them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Example: progress 40 shows the bar at 40; progress 100 hides it.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        String url = getIntent().getStringExtra("weburl");
        // With no "weburl" extra, nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.web_more) {
            WebViewDialog dialog = new WebViewDialog(this);
            dialog.setOnItemClickListener(new WebViewDialog.OnItemClickListener() {
                @Override
                public void onItemReloadClick() {
                    webView.reload();
                }

                @Override
                public void onItemCopyClick() {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the WebView's current URL, which may differ from the starting extra
                    // after redirects or link clicks.
                    clipboard.setPrimaryClip(ClipData.newPlainText("url", webView.getUrl()));
                    Toast.makeText(WebViewActivity.this, "链接已复制", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources before the activity finishes its own teardown.
        webView.destroy();
        super.onDestroy();
    }
}
