/*
 * Shows the signed-in user's saved web sites and lets the user open, add, edit, delete or import
 * them. initData reads the stored user id and asks the presenter for the list, and the presenter
 * answers through initweb, which sorts the list and fills the adapter and the count. Each write
 * (add, edit, delete, import) shows loading and calls the presenter. Its callback goes through
 * reload, which fetches the list again on success. Editing takes two requests: the detail is
 * fetched by id first, then AddWebDialog opens prefilled in edit mode.
 */
package cn.calsavia.android.ui.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.webview.adapter.WebAdapter;
import cn.calsavia.android.ui.webview.contract.WebContract;
import cn.calsavia.android.ui.webview.dialog.AddWebDialog;
import cn.calsavia.android.ui.webview.dialog.WebItemDialog;
import cn.calsavia.android.ui.webview.presenter.WebPresenter;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.FileUtils;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubDialogs;
import cn.calsavia.android.util.SubTheme;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WebPageActivity extends BaseActivity<WebPresenter> implements WebContract.View {

    /**
     * Request code that ties the file picker started in openFile to its result in
     * onActivityResult.
     */
    private static final int OPEN_FILE = 1000;

    private ImageView iv_add;
    private ImageView iv_back;
    private FrameLayout rl_add;
    private RecyclerView rv_list;
    private TextView tv_count;
    private View ll_empty;
    private View view_top;
    private WebAdapter webAdapter;
    /**
     * Set in initData and reused by every refresh in reload, so reload relies on initData having
     * found a non-empty id.
     */
    private String userid;

    @Override
    public int bandLayout() {
        return R.layout.activity_web_page;
    }

    @Override
    public void initView() {
        view_top = findViewById(R.id.view_top);
        setTransparentForWindow(view_top);
        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
        }

        iv_add = findViewById(R.id.iv_add);
        iv_back = findViewById(R.id.iv_back);
        rl_add = findViewById(R.id.rl_add);
        tv_count = findViewById(R.id.tv_count);
        ll_empty = findViewById(R.id.ll_empty);
        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));

        webAdapter = new WebAdapter(this);
        // Tapping a row opens the action dialog rather than the site, so open, edit and delete all
        // go through showItemActions.
        webAdapter.setOnItemClickListener(new WebAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, WebBean webBean) {
                showItemActions(webBean);
            }
        });
        rv_list.setAdapter(webAdapter);
        initListener();
        SubTheme.apply(this);
    }

    private void initListener() {
        rl_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showAddDialog() {
        AddWebDialog dialog = new AddWebDialog(WebPageActivity.this);
        dialog.show();
        // Both save overloads go to saveNewWeb; the two-argument one passes a null sort, which
        // parseSort turns into the default 10.
        dialog.setOnItemClickListener(new AddWebDialog.OnItemClickListener() {
            @Override
            public void onItemSaveClick(String webname, String weburl) {
                saveNewWeb(webname, weburl, null);
            }

            @Override
            public void onItemSaveClick(String webname, String weburl, String sort) {
                saveNewWeb(webname, weburl, sort);
            }

            @Override
            public void onItemImportClick() {
                requestImportFile();
            }
        });
    }

    private void saveNewWeb(String webname, String weburl, String sort) {
        String url = normalizeUrl(weburl);
        showLoading();
        mPresenter.addWeb(url, webname, parseSort(sort), faviconOf(url));
    }

    /**
     * 单个站点的操作入口：打开 / 编辑 / 删除。
     */
    private void showItemActions(final WebBean webBean) {
        if (webBean == null) {
            return;
        }
        WebItemDialog dialog = new WebItemDialog(WebPageActivity.this, webBean);
        dialog.setOnItemClickListener(new WebItemDialog.OnItemClickListener() {
            @Override
            public void onOpenClick(WebBean bean) {
                // The adapter opens the site, given a display name that falls back to the URL's
                // host when the name is empty.
                webAdapter.openSite(bean, nameOf(bean));
            }

            @Override
            public void onEditClick(WebBean bean) {
                // The detail request needs an id, so a bean without one cannot be edited and the
                // tap does nothing.
                if (bean.getId() == null) {
                    return;
                }
                showLoading();
                mPresenter.getWebDetail(bean.getId());
            }

            @Override
            public void onDeleteClick(final WebBean bean) {
                confirmDelete(bean);
            }
        });
        dialog.show();
    }

    /**
     * 删除前二次确认。
     */
    private void confirmDelete(final WebBean webBean) {
        // Deleting is keyed by id, so a bean without one is ignored before any dialog appears.
        if (webBean == null || webBean.getId() == null) {
            return;
        }
        // The delete request is only sent from the runnable given to the danger dialog, not
        // directly from the item action.
        SubDialogs.confirmDanger(WebPageActivity.this,
                "删除网址",
                "确定删除「" + nameOf(webBean) + "」？删除后不可恢复。",
                "删除", "取消",
                new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                        mPresenter.deleteweb(webBean.getId());
                    }
                });
    }

    private void requestImportFile() {
        // The file picker opens only when both storage permissions are granted; otherwise a toast
        // lists the denied ones.
        PermissionX.init(this).permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((ExplainScope scope, List<String> deniedList) ->
                        scope.showRequestReasonDialog(deniedList, "APP需要您同意以下授权才能正常使用", "同意", "拒绝")
                ).request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
                openFile();
            } else {
                Toast.makeText(WebPageActivity.this, "您拒绝了以下权限:" + deniedList,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onGetWebDetail(WebBean webBean) {
        hideLoading();
        if (webBean == null) {
            return;
        }
        // Captured for the edit listener; a missing id becomes 0, and that 0 is what saveWebEdit
        // would send.
        final int id = webBean.getId() == null ? 0 : webBean.getId().intValue();
        AddWebDialog dialog = new AddWebDialog(WebPageActivity.this,
                webBean.getName(),
                webBean.getUrl(),
                webBean.getSort() == null ? "" : String.valueOf(webBean.getSort()));
        // A null sort is shown as an empty field, which parseSort maps back to 10 if the user
        // saves without typing one.
        dialog.setEditMode(true);
        dialog.show();
        dialog.setOnItemClickListener(new AddWebDialog.OnItemClickListener() {
            @Override
            public void onItemSaveClick(String webname, String weburl) {
                saveWebEdit(id, webname, weburl, null);
            }

            @Override
            public void onItemSaveClick(String webname, String weburl, String sort) {
                saveWebEdit(id, webname, weburl, sort);
            }

            @Override
            public void onItemImportClick() {
                requestImportFile();
            }
        });
    }

    private void saveWebEdit(int id, String webname, String weburl, String sort) {
        String url = normalizeUrl(weburl);
        showLoading();
        mPresenter.saveWebEdit(id, url, webname, parseSort(sort), faviconOf(url));
    }

    @Override
    public void onSaveWebEdit(DataBean data) {
        reload(data);
    }

    @Override
    public void initData() {
        // The presenter is created here, before the first mPresenter call below.
        mPresenter = new WebPresenter(this);
        userid = SPUtils.getInstance().getString("userid");
        // Without a stored user id the list cannot be fetched, so the login screen opens and this
        // one closes; the return skips the load.
        if (TextUtils.isEmpty(userid)) {
            startActivity(new Intent(WebPageActivity.this, LoginPasswordActivity.class));
            finish();
            return;
        }
        showLoading();
        mPresenter.navigationWebsite(userid);
    }

    @Override
    public void initweb(List<WebBean> webBean) {
        hideLoading();
        // A null response counts as an empty list, so the counter hides and the empty view shows.
        if (webBean == null) {
            webBean = new ArrayList<>();
        }
        // 按 sort 降序排列（越大越靠前）
        for (WebBean bean : webBean) {
            if (bean.getSort() == null) {
                bean.setSort(0);
            }
        }
        Collections.sort(webBean, new Comparator<WebBean>() {
            @Override
            public int compare(WebBean webBean, WebBean t1) {
                // The arguments are compared in reverse order (second against first), which gives
                // descending order.
                return t1.getSort().compareTo(webBean.getSort());
            }
        });
        webAdapter.setData(webBean);
        updateCount(webBean.size());
    }

    private void updateCount(int count) {
        if (tv_count != null) {
            // For 3 items the text reads "共 3 个站点"; for 0 the counter is hidden and the empty view
            // below is shown instead.
            tv_count.setText(count == 0 ? "" : "共 " + count + " 个站点");
            tv_count.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        }
        if (ll_empty != null) {
            ll_empty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void initAddWeb(DataBean data) {
        reload(data);
    }

    @Override
    public void initimportfile(DataBean data) {
        reload(data);
    }

    @Override
    public void initDelteweb(DataBean data) {
        reload(data);
    }

    /** 统一处理写操作结果：失败提示，成功后刷新列表。 */
    private void reload(DataBean data) {
        // Loading is hidden first because on success it is shown again at once for the list
        // refresh.
        hideLoading();
        if (data == null) {
            return;
        }
        // A write counts as successful if either code is 0 or msg is "success"; otherwise msg is
        // toasted, showing "null" when msg is null because of the string concatenation.
        if (data.code == 0 || "success".equals(data.msg)) {
            showLoading();
            mPresenter.navigationWebsite(userid);
        } else {
            Toast.makeText(WebPageActivity.this, "" + data.msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void openFile() {
        // Lets the user choose a file of any type, limited to ones that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, OPEN_FILE);
    }

    private String nameOf(WebBean webBean) {
        if (webBean == null) {
            return "";
        }
        if (!TextUtils.isEmpty(webBean.getName())) {
            return webBean.getName();
        }
        // Used for titles in the open action and the delete prompt, so a nameless site still gets
        // a readable label.
        return WebAdapter.hostOf(webBean.getUrl());
    }

    /** 补全协议头：没有协议时默认加上 https://。 */
    private String normalizeUrl(String url) {
        String u = url == null ? "" : url.trim();
        if (!TextUtils.isEmpty(u)
                && !u.startsWith("http://")
                && !u.startsWith("https://")
                && !u.startsWith("file://")) {
            u = "https://" + u;
        }
        return u;
    }

    /** 站点图标地址（favicon.ico）。 */
    private String faviconOf(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "https" : uri.getScheme();
        return scheme + "://" + host + "/favicon.ico";
    }

    /**
     * Empty or non-numeric input falls back to 10, and surrounding spaces are trimmed, so " 7 "
     * gives 7 and "abc" gives 10.
     */
    private int parseSort(String sort) {
        if (TextUtils.isEmpty(sort)) {
            return 10;
        }
        try {
            return Integer.parseInt(sort.trim());
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this screen's file picker triggers an import; cancelled or
        // unrelated results are ignored.
        if (requestCode == OPEN_FILE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            // The picker returns a content Uri; FileUtils turns it into a file-system path so the
            // presenter can be handed a File.
            String path = FileUtils.getPath(WebPageActivity.this, uri);
            File file = new File(path);
            try {
                showLoading();
                mPresenter.importfile(file);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

}
