/*
 * Drives the cloud-disk screen: paged folder listings and search results come back from the
 * presenter into initAdapter and are shown in a RecyclerView. Single-item and multi-select actions
 * go back to the presenter, to MoveActivity, or into a download chain that adds books to the local
 * database. Navigation state lives in shared fields: folderid is the open folder, list is a stack
 * of parent folder ids, and folderNames holds display names for the header path. page and flag
 * tell initAdapter whether a response replaces or appends to the list, so every reload resets them
 * first. Uploads copy picked URIs into the cache directory on a worker thread before handing them
 * to the presenter.
 */
package cn.calsavia.android.ui.disk;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskDupBean;
import cn.calsavia.android.bean.DiskShareAddBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.disk.adapter.DiskAdapter;
import cn.calsavia.android.ui.disk.contract.DiskContract;
import cn.calsavia.android.ui.disk.dialog.CodeDialog;
import cn.calsavia.android.ui.disk.dialog.NewDiskDialog;
import cn.calsavia.android.ui.disk.presenter.DiskPresenter;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.move.MoveActivity;
import cn.calsavia.android.ui.search.contract.SearchContract;
import cn.calsavia.android.ui.search.presenter.SearchPresenter;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.FilePickerUtils;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.SystemUtils;
import cn.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import cn.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网盘页：文件列表、搜索、排序、多选批量操作、上传/下载入书架与重复文件清理。
 */
public class DiskActivity extends BaseActivity<DiskPresenter> implements DiskContract.View, SearchContract.View {

    private static final String TAG = "DiskActivity";
    private RecyclerView rvFile;
    private DiskAdapter diskAdapter;
    private ImageView ivAdd;        // 整理按钮（打开操作面板）
    private ImageView ivBack;
    private ImageView ivClean;      // 网盘清理
    private LinearLayout llSearch;
    private RelativeLayout rlNull;
    private EditText etSearch;
    private ImageView ivSearchIcon;
    private TextView tvTitle;
    private PullToRefreshLayout pull;
    private SearchPresenter searchPresenter;
    /**
     * True only while a load-more request is pending; initAdapter appends the response when true
     * and replaces the list when false, so every reload path sets it back to false.
     */
    private boolean flag = false;
    /**
     * 1-based page index sent with a fixed page size of 25; loadMore pre-increments it and every
     * other reload resets it to 1.
     */
    private int page = 1;
    /**
     * Read in initData; an empty value sends the user to the login screen instead of loading the
     * disk.
     */
    private String userid = "";
    /**
     * Empty means the root. It is parsed with Integer.parseInt wherever a request needs it, and
     * the root is sent as 0 for listings and uploads but as null for folderAdd.
     */
    private String folderid = "";
    /**
     * Stack of ancestor folder ids, pushed in onItemClick before folderid changes and popped by
     * back. The root is never pushed because an empty folderid is skipped, which is why itemFlag
     * is needed to get back to the root.
     */
    private List<String> list = new ArrayList<>();
    /**
     * Set when any folder is entered from the list; with an empty id stack it makes back return to
     * the root instead of finishing the activity.
     */
    private boolean itemFlag = false;
    private File file;
    private static final int OPEN_FILE = 1000;
    private ProgressDialog downloadProgressDialog;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    boolean isRequestPermission = false;
    /**
     * Holds either the last percent or the last whole-KB count shown, depending on whether the
     * download reports a total; reset to -1 per dialog so the first update always renders.
     */
    private int lastShownProgress = -1;
    /**
     * Non-empty while search results are on screen, so loadMore pages the search instead of the
     * folder; initAdapter clears it when a non-search response arrives.
     */
    private String searchKey = "";

    // 排序/面包屑/搜索相关
    private final DiskSheets.SortState sortState = new DiskSheets.SortState();
    private final List<String> folderNames = new ArrayList<>();   // 面包屑累计的文件夹名（与 id 栈并行）
    private TextView tvDiskPath;     // 顶栏路径副标题
    private ImageView ivSearchClear; // 搜索输入框清除按钮
    private String pageTitle = "我的网盘"; // 根目录标题（可由 intent 覆盖）

    // 多选
    private LinearLayout llMultiBar;
    private TextView tvMultiNum;
    private LinearLayout llStorage;          // 顶部存储用量行（多选态隐藏）
    private TextView tvStorageValue;         // 「X.XX GB / U GB」
    private View viewStorageFill;            // 进度条填充（父为底轨）
    // 空状态
    private TextView tvNullTitle;
    private TextView tvNullDesc;
    private LinearLayout llNullActions;
    // 头部正常/多选两态
    private LinearLayout llSearchBox;        // 圆角搜索框
    private View llHeadNormal;               // 正常态头部
    private View llHeadMulti;                // 多选态头部
    private TextView tvMultiTotal;           // 「共 N 项」

    @Override
    public void initView() {
        searchPresenter = new SearchPresenter(this);
        View vTop = findViewById(R.id.view_top);
        rvFile = findViewById(R.id.rv_file);
        pull = findViewById(R.id.pulltorefresh);
        llSearch = findViewById(R.id.ll_search);
        rlNull = findViewById(R.id.rl_null);
        etSearch = findViewById(R.id.et_search);
        ivSearchIcon = findViewById(R.id.iv_search_icon);
        tvTitle = findViewById(R.id.title);
        ivBack = findViewById(R.id.iv_back);
        ivAdd = findViewById(R.id.iv_add);
        ivClean = findViewById(R.id.iv_clean);
        llMultiBar = findViewById(R.id.ll_multi_bar);
        tvMultiNum = findViewById(R.id.tv_multi_num);
        llStorage = findViewById(R.id.ll_storage);
        tvStorageValue = findViewById(R.id.tv_storage_value);
        viewStorageFill = findViewById(R.id.view_storage_fill);
        llHeadNormal = findViewById(R.id.ll_head_normal);
        llHeadMulti = findViewById(R.id.ll_head_multi);
        tvMultiTotal = findViewById(R.id.tv_multi_total);
        tvDiskPath = findViewById(R.id.tv_disk_path);
        ivSort = findViewById(R.id.iv_sort);
        ivSearchClear = findViewById(R.id.iv_search_clear);
        llSearchBox = findViewById(R.id.ll_search_box);
        tvNullTitle = findViewById(R.id.tv_null_title);
        tvNullDesc = findViewById(R.id.tv_null_desc);
        llNullActions = findViewById(R.id.ll_null_actions);
        setTransparentForWindow(vTop);
        diskAdapter = new DiskAdapter(this);
        rvFile.setLayoutManager(new LinearLayoutManager(this));
        rvFile.setAdapter(diskAdapter);
        // Listeners, theme colours and the header all dereference the fields looked up above, so
        // they must run after every findViewById; folderNames is still empty here, so the root
        // title is shown.
        initListener();
        initMultiListener();
        applyThemeColors();
        applyStorageUsage();
        updateHeadTitle();
    }

    /** 顶栏按钮、存储进度条填充、全选文字与空状态上传按钮跟随 accent，删除按钮用危险色 */
    private void applyThemeColors() {
        // Each view is null-checked so a layout without one of these views only skips that tint
        // instead of crashing.
        int accent = DiskSheets.accent();
        if (ivAdd != null) {
            ivAdd.setImageTintList(ColorStateList.valueOf(accent));
        }
        if (viewStorageFill != null) {
            viewStorageFill.setBackgroundTintList(
                    ColorStateList.valueOf(accent));
        }
        TextView tvMultiAll = findViewById(R.id.tv_multi_all);
        if (tvMultiAll != null) {
            tvMultiAll.setTextColor(accent);
        }
        // 空状态上传按钮填充色跟随品牌
        TextView btNullUpload = findViewById(R.id.bt_null_upload);
        if (btNullUpload != null) {
            btNullUpload.setBackgroundTintList(
                    ColorStateList.valueOf(accent));
        }
        ImageView ivActDelete = findViewById(R.id.iv_act_delete);
        if (ivActDelete != null) {
            ivActDelete.setImageTintList(ColorStateList.valueOf(
                    DiskSheets.color(this, R.color.ui_disk_danger)));
        }
    }

    /** 未进子文件夹时标题显示根目录名并隐藏路径行；
     * 进入子文件夹后主标题显示当前文件夹名（面包屑尾），路径行显示 根目录 / a / b */
    private void updateHeadTitle() {
        if (folderNames.isEmpty()) {
            tvTitle.setText(!TextUtils.isEmpty(pageTitle) ? pageTitle : "我的网盘");
            tvDiskPath.setVisibility(View.GONE);
        } else {
            // Example: pageTitle "我的网盘" with folderNames [A, B] sets the title to "B" and the path
            // line to "我的网盘 / A / B"; empty names are left out of the path.
            StringBuilder sb = new StringBuilder(!TextUtils.isEmpty(pageTitle) ? pageTitle : "我的网盘");
            for (String n : folderNames) {
                if (!TextUtils.isEmpty(n)) sb.append(" / ").append(n);
            }
            tvTitle.setText(folderNames.get(folderNames.size() - 1));
            tvDiskPath.setText(sb.toString());
            tvDiskPath.setVisibility(View.VISIBLE);
        }
    }

    /** 当前是否处于子目录 */
    private boolean inFolder() {
        return !TextUtils.isEmpty(folderid);
    }

    /** 存储用量：SP userData(LoginBean) 的已用字节与容量 → 「X.XX GB / U GB」+ 进度。
     * 无用户数据或解析失败则隐藏整块 */
    private void applyStorageUsage() {
        if (llStorage == null || tvStorageValue == null) return;
        // The user data is the JSON of a LoginBean stored at login; nothing here writes it.
        String userData = SPUtils.getInstance().getString("userData");
        if (TextUtils.isEmpty(userData)) {
            llStorage.setVisibility(View.GONE);
            return;
        }
        try {
            LoginBean bean = new Gson().fromJson(userData, LoginBean.class);
            if (bean == null) {
                llStorage.setVisibility(View.GONE);
                return;
            }
            // Capacity is read in whole GB: totalSize first, then the role's storage size, then a
            // fixed 20 when neither is positive.
            long totalGB = bean.getTotalSize();
            if (totalGB <= 0 && bean.getRole() != null && bean.getRole().getStorageSize() != null) {
                totalGB = bean.getRole().getStorageSize().intValue();
            }
            if (totalGB <= 0) {
                // 未提供容量：按 20GB 展示
                totalGB = 20;
            }
            // Used space arrives in bytes. Example: 1,610,612,736 bytes / 1024³ = 1.5, so with 20
            // GB the text is "1.50 GB / 20 GB" and the ratio is 0.075, clamped to 0..1.
            double usedGB = bean.getFlieSize() / (1024.0 * 1024.0 * 1024.0);
            tvStorageValue.setText(String.format(Locale.US, "%.2f GB / %d GB", usedGB, totalGB));
            llStorage.setVisibility(View.VISIBLE);
            final float ratio = Math.max(0.0F, Math.min(1.0F, (float) (usedGB / totalGB)));
            // Posted so it runs after layout; before that the parent track reports a width of 0
            // and the fill would stay empty.
            viewStorageFill.post(() -> {
                View track = (View) viewStorageFill.getParent();
                int trackW = track == null ? 0 : track.getWidth();
                ViewGroup.LayoutParams lp = viewStorageFill.getLayoutParams();
                // A non-zero ratio gets at least 6 px so tiny usage is still visible. Example:
                // track 400 px, ratio 0.005 gives 2 px, raised to 6; ratio 0 gives 0.
                lp.width = Math.max((int) (trackW * ratio), ratio > 0 ? 6 : 0);
                viewStorageFill.setLayoutParams(lp);
            });
        } catch (Exception ignore) {
            // Any exception while parsing or reading the bean hides the whole storage row.
            llStorage.setVisibility(View.GONE);
        }
    }

    /** 按上下文渲染空状态文案/操作区（搜索无果 / 空文件夹 / 空网盘） */
    private void showEmptyState(boolean searching) {
        // The search case is checked before the folder case, so an empty search inside a folder
        // shows the search message and hides the upload and new-folder buttons.
        rlNull.setVisibility(View.VISIBLE);
        pull.setVisibility(View.GONE);
        if (searching) {
            tvNullTitle.setText("没有找到相关文件");
            tvNullDesc.setText("换个关键词试试，例如书名或作者");
            llNullActions.setVisibility(View.GONE);
        } else if (inFolder()) {
            tvNullTitle.setText("这个文件夹是空的");
            tvNullDesc.setText("可以把已有文件移动进来，或直接上传");
            llNullActions.setVisibility(View.VISIBLE);
        } else {
            tvNullTitle.setText("这里还没有文件");
            tvNullDesc.setText("上传电子书或新建文件夹，把书收进网盘里");
            llNullActions.setVisibility(View.VISIBLE);
        }
    }

    private ImageView ivSort;

    /** 就地应用本地排序到当前列表（字段=0 且降序视为原始返回序，不重排）。
     *
     * @param force 从排序抽屉触发时强制重排 */
    private void applySort(boolean force) {
        // Sorts a copy and then replaces the adapter data, so the adapter never sees a half-sorted
        // list.
        List<DiskBean> data = diskAdapter.getData();
        if (data == null) return;
        List<DiskBean> sorted = new ArrayList<>(data);
        // The default state (upload time, descending) without force keeps the order the server
        // returned; the sort sheet passes force so even choosing the default re-sorts locally.
        if (!force && sortState.field == 0 && sortState.desc) {
            diskAdapter.setData(sorted);
            return;
        }
        final int field = sortState.field;
        final boolean desc = sortState.desc;
        Collections.sort(sorted, new Comparator<DiskBean>() {
            @Override
            public int compare(DiskBean a, DiskBean b) {
                // 文件夹永远在文件之前，不受降序影响
                boolean aFolder = !"file".equals(a.getType());
                boolean bFolder = !"file".equals(b.getType());
                // Folders are ordered ahead of files before the field comparison, so the later
                // negation for descending never moves a file above a folder.
                if (aFolder != bFolder) return aFolder ? -1 : 1;
                int r;
                switch (field) {
                    case 1: // 名称
                        r = safe(a.getDisplayName()).compareToIgnoreCase(safe(b.getDisplayName()));
                        break;
                    case 2: // 大小
                        // A null size counts as 0, so items without a size sort as the smallest.
                        long sa = a.getSize() == null ? 0 : a.getSize().intValue();
                        long sb = b.getSize() == null ? 0 : b.getSize().intValue();
                        r = Long.compare(sa, sb);
                        break;
                    case 3: // 类型
                        r = safe(suffixOf(a)).compareToIgnoreCase(safe(suffixOf(b)));
                        break;
                    default: // 上传时间
                        // Creation times are compared as plain strings, with null treated as
                        // empty.
                        r = safe(a.getCreate_time()).compareTo(safe(b.getCreate_time()));
                        break;
                }
                // Negating the field result reverses only the within-group order.
                return desc ? -r : r;
            }
        });
        diskAdapter.setData(sorted);
    }

    private String safe(String s) { return s == null ? "" : s; }

    private String suffixOf(DiskBean b) {
        // The server suffix wins; otherwise the text after the last dot is used. Example:
        // "a.b.epub" gives "epub", and a name without a dot gives "".
        if (b.getSuffix() != null) return b.getSuffix();
        String name = b.getName();
        if (TextUtils.isEmpty(name) || !name.contains(".")) return "";
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /** 整理：网盘操作面板（新建文件夹 / 上传文件 / 网盘清理） */
    private void showOrganizeSheet() {
        List<DiskSheets.Row> rows = new ArrayList<>();
        rows.add(new DiskSheets.Row("new", R.drawable.ic_ui_disk_new_folder,
                "新建文件夹", "在当前目录下创建"));
        rows.add(new DiskSheets.Row("upload", R.drawable.ic_ui_disk_upload,
                "上传文件", "支持 EPUB / MOBI / PDF / TXT，可多选"));
        rows.add(new DiskSheets.Row("clean", R.drawable.ic_ui_disk_clean,
                "网盘清理", "清理重复上传的文件，释放空间"));
        // Each row's tag selects the action; the same three actions are reachable from the header
        // and the empty-state buttons.
        DiskSheets.sheet(this, "整理网盘", null, null, rows, row -> {
            switch (row.tag) {
                case "new":
                    createFolder();
                    break;
                case "upload":
                    openFile();
                    break;
                case "clean":
                    queryDuplicateFiles();
                    break;
            }
        }).show();
    }

    /** 排序抽屉：变更后就地重排 */
    private void showSortSheet() {
        DiskSheets.sort(this, sortState, state -> {
            applySort(true);
            Toast.makeText(this, sortLabel(state), Toast.LENGTH_SHORT).show();
        }).show();
    }

    private String sortLabel(DiskSheets.SortState state) {
        int field = state.field;
        // Example: field 2 with desc true gives "按大小，最新在前"; any unknown field is labelled as
        // upload time, matching the comparator's default case.
        String f = field == 1 ? "名称" : field == 2 ? "大小" : field == 3 ? "类型" : "上传时间";
        return "按" + f + (state.desc ? "，最新在前" : "，最早在前");
    }

    /** 新建文件夹（头部入口与空状态共用）：复用 NewDiskDialog；位置取当前目录名 */
    private void createFolder() {
        NewDiskDialog dialog = new NewDiskDialog(this, "请输入文件夹名称", "创建");
        // The subtitle names the innermost folder, or the root title when no folder name has been
        // recorded.
        dialog.setSubtitle("位置：" + (folderNames.isEmpty() ? pageTitle : folderNames.get(folderNames.size() - 1)));
        dialog.show();
        // The button and input are looked up after show(), once the dialog's content view exists;
        // setting the click listener here replaces the dialog's own handling of that button.
        Button bt_new = dialog.findViewById(R.id.bt_new);
        EditText et_diskname = dialog.findViewById(R.id.et_diskname);
        bt_new.setOnClickListener(view -> {
            String name = et_diskname.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(DiskActivity.this, "请输入文件夹名称", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            showLoading();
            // The root is sent as a null parent id; the result arrives in initFileAdd, which
            // reloads the current folder.
            Integer id = TextUtils.isEmpty(folderid) ? null : Integer.parseInt(folderid);
            mPresenter.folderAdd(id, name);
        });
    }

    /** 单条操作抽屉：加入书架 / 分享 / 重命名 / 移动到… / 复制到… / 删除 */
    private void showFileActions(DiskBean bean, String displayName) {
        boolean isFile = "file".equals(bean.getType());
        String suffix = suffixOf(bean);
        // 预览卡：文件→类型图标+类型与大小；文件夹→文件夹样式
        int circleColor = folderOrTypeBg(!isFile, suffix);
        int icon = !isFile ? R.drawable.ic_ui_disk_folder : iconOf(suffix);
        // Example: an epub file with sizes "1.2MB" shows "EPUB · 1.2MB"; without sizes only
        // "EPUB"; folders show "文件夹".
        String sub = !isFile ? "文件夹"
                : (TextUtils.isEmpty(bean.getSizes())
                ? suffix.toUpperCase(Locale.US)
                : suffix.toUpperCase(Locale.US) + " · " + bean.getSizes());
        View info = DiskSheets.confirmItem(this,
                AppCompatResources.getDrawable(this, icon),
                circleColor, bean.getDisplayName(), sub);

        List<DiskSheets.Row> rows = new ArrayList<>();
        // Only files get bookshelf and share rows, because doMultiShare and the bookshelf path
        // reject folders.
        if (isFile) {
            rows.add(new DiskSheets.Row("book", R.drawable.ic_action_bookshelf,
                    "加入书架", "下载后进入书架，可继续阅读"));
            rows.add(new DiskSheets.Row("share", R.drawable.ic_action_share,
                    "分享", "生成提取码，发给好友"));
        }
        rows.add(new DiskSheets.Row("rename", R.drawable.ic_action_rename, "重命名", null));
        rows.add(new DiskSheets.Row("move", R.drawable.ic_action_move, "移动到…", null));
        rows.add(new DiskSheets.Row("copy", R.drawable.ic_action_copy, "复制到…", null));
        rows.add(new DiskSheets.Row("delete", R.drawable.ic_action_delete,
                "删除", "删除后无法找回", true));

        DiskSheets.sheet(this, null, null, info, rows, row -> {
            // The single bean is wrapped in a list so the same batch helpers serve both the row
            // menu and multi-select.
            List<DiskBean> single = new ArrayList<>();
            single.add(bean);
            switch (row.tag) {
                case "book":
                    showPromptDialog(bean, displayName);
                    break;
                case "share":
                    doMultiShare(single);
                    break;
                case "rename":
                    doMultiRename(single);
                    break;
                case "move":
                    doMultiMove(single, true);
                    break;
                case "copy":
                    doMultiMove(single, false);
                    break;
                case "delete":
                    confirmDelete(single);
                    break;
            }
        }).show();
    }

    /** 删除二次确认：最多列出 3 项明细 + 「删除后不可恢复」提示 */
    private void confirmDelete(final List<DiskBean> items) {
        if (items == null || items.isEmpty()) return;
        List<View> details = new ArrayList<>();
        // Example: 5 items give 3 detail rows, the title "删除这 5 项？" and the description "以及另外 2
        // 项"; 1 item gives the singular title and no description.
        int cap = Math.min(items.size(), 3);
        for (int i = 0; i < cap; i++) {
            DiskBean b = items.get(i);
            boolean isFile = "file".equals(b.getType());
            String suffix = suffixOf(b);
            View row = DiskSheets.confirmItem(this,
                    AppCompatResources.getDrawable(this,
                            isFile ? iconOf(suffix) : R.drawable.ic_ui_disk_folder),
                    folderOrTypeBg(!isFile, suffix),
                    b.getDisplayName(),
                    !isFile ? "文件夹 · 内含文件会一并删除"
                            : suffix.toUpperCase(Locale.US)
                            + (TextUtils.isEmpty(b.getSizes()) ? "" : " · " + b.getSizes()));
            details.add(row);
        }
        String title = items.size() == 1 ? "删除这个文件？" : "删除这 " + items.size() + " 项？";
        String desc = items.size() > cap ? ("以及另外 " + (items.size() - cap) + " 项") : null;
        DiskSheets.confirm(this, title, desc, details, "删除后不可恢复",
                "取消", "删除", true, new DiskSheets.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        doMultiDelete(items);
                    }
                }).show();
    }

    /** 文件夹/类型色块底色 */
    private int folderOrTypeBg(boolean isFolder, String suffix) {
        // Returns an ARGB literal chosen by lower-cased suffix; folders share the epub value and
        // unknown or empty suffixes get the default.
        if (isFolder) return 0xFFFFF4E6;
        switch (safe(suffix).toLowerCase(Locale.US)) {
            case "epub": return 0xFFFFF4E6;
            case "mobi": return 0xFFE8F4FE;
            case "azw3": return 0xFFF1ECFE;
            case "pdf": return 0xFFFDEBEB;
            case "txt": return 0xFFE9F7EC;
            default: return 0xFFEEF3FB;
        }
    }

    /**
     * Lower-cased suffix to icon; azw3 uses the mipmap named azm, and anything unrecognised falls
     * back to the generic disk icon.
     */
    private int iconOf(String suffix) {
        switch (safe(suffix).toLowerCase(Locale.US)) {
            case "epub": return R.mipmap.epub;
            case "mobi": return R.mipmap.mobi;
            case "azw3": return R.mipmap.azm;
            case "pdf": return R.mipmap.pdf;
            case "txt": return R.mipmap.txt;
            default: return R.mipmap.disk;
        }
    }

    /** 搜索框聚焦态：卡片底 + 1.5dp accent 边，失焦还原默认背景 */
    private void applySearchBoxFocus(boolean focused) {
        if (llSearchBox == null) return;
        if (focused) {
            // The focused drawable is built in code so its stroke can follow the runtime accent
            // colour; radius and stroke widths are converted from dp.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(DiskSheets.dp(this, 12));
            bg.setColor(DiskSheets.color(this, R.color.ui_disk_card));
            bg.setStroke(DiskSheets.dp(this, 1.5f), DiskSheets.accent());
            llSearchBox.setBackground(bg);
        } else {
            llSearchBox.setBackgroundResource(R.drawable.ui_disk_search_box);
            // The tint is cleared so the resource background shows its own colours after the
            // focused drawable is dropped.
            llSearchBox.setBackgroundTintList(null);
        }
    }

    /** 多选栏按钮：取消 / 全选 / 6 个批量操作 */
    private void initMultiListener() {
        findViewById(R.id.tv_multi_cancel).setOnClickListener(v -> diskAdapter.clearSelection());
        findViewById(R.id.tv_multi_all).setOnClickListener(v -> {
            // Acts as a toggle: when every loaded item is selected it deselects all, otherwise it
            // selects all.
            boolean allSelected = diskAdapter.getSelectedCount() == diskAdapter.getData().size();
            diskAdapter.selectAll(!allSelected);
        });
        findViewById(R.id.bt_multi_book).setOnClickListener(v -> handleMultiAction(1, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_move).setOnClickListener(v -> handleMultiAction(2, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_rename).setOnClickListener(v -> handleMultiAction(3, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_copy).setOnClickListener(v -> handleMultiAction(4, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_delete).setOnClickListener(v -> handleMultiAction(5, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_share).setOnClickListener(v -> handleMultiAction(6, diskAdapter.getSelectedItems()));
    }

    /** 已选数变化：>0 进入多选态（切换头部、搜索框、多选条），=0 还原 */
    private void updateMultiBar(int count) {
        // Called through the adapter's onSelectChanged; the count decides the whole header mode,
        // so all visibility switches below follow from it.
        if (llMultiBar == null || llSearch == null) return;
        boolean multi = count > 0;
        if (multi) {
            tvMultiNum.setText("已选 " + count + " 项");
            if (tvMultiTotal != null) {
                tvMultiTotal.setText("共 " + diskAdapter.getData().size() + " 项");
            }
            TextView tvAll = findViewById(R.id.tv_multi_all);
            if (tvAll != null) {
                // The label flips to "取消全选" exactly when the selection covers every loaded item,
                // matching the toggle in initMultiListener.
                tvAll.setText(count == diskAdapter.getData().size() ? "取消全选" : "全选");
            }
            // 多选态收起存储用量行
            if (llStorage != null) llStorage.setVisibility(View.GONE);
        } else {
            // Leaving multi-select re-runs applyStorageUsage, which re-reads preferences and
            // decides again whether the storage row is shown.
            applyStorageUsage();
        }
        llMultiBar.setVisibility(multi ? View.VISIBLE : View.GONE);
        llSearch.setVisibility(multi ? View.GONE : View.VISIBLE);
        if (llHeadNormal != null) llHeadNormal.setVisibility(multi ? View.GONE : View.VISIBLE);
        if (llHeadMulti != null) llHeadMulti.setVisibility(multi ? View.VISIBLE : View.GONE);
    }

    /** 多选操作：1加入书架 2移动 3重命名 4复制 5删除 6分享 */
    private void handleMultiAction(int what, List<DiskBean> items) {
        // The codes match the buttons wired in initMultiListener; delete goes through
        // confirmDelete rather than deleting directly.
        switch (what) {
            case 1: doMultiAddToBookshelf(items); break;
            case 2: doMultiMove(items, true); break;
            case 3: doMultiRename(items); break;
            case 4: doMultiMove(items, false); break;
            case 5: confirmDelete(items); break;
            case 6: doMultiShare(items); break;
        }
    }

    /** 加入书架（多选）：逐个下载到本地入库；已在书架的按路径与账号查到后更新 */
    private void doMultiAddToBookshelf(List<DiskBean> items) {
        // Folders are checked before any download starts, so a mixed selection downloads nothing.
        for (DiskBean b : items) {
            if (!b.getType().equals("file")) {
                Toast.makeText(this, "不能包含文件夹", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // An AtomicInteger serves as a mutable index that the completion callbacks can advance.
        downloadNextToBookshelf(items, new AtomicInteger(0));
    }

    private void downloadNextToBookshelf(final List<DiskBean> items, final AtomicInteger idx) {
        // Runs after the last item's callback: it confirms, clears the selection and reloads page
        // 1 of the current folder on the UI thread, since it can be reached from download
        // callbacks.
        if (idx.get() >= items.size()) {
            runOnUiThread(() -> {
                Toast.makeText(this, "已加入书架", Toast.LENGTH_SHORT).show();
                diskAdapter.clearSelection();
                page = 1;
                flag = false;
                int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
                mPresenter.list(fid, page, 25);
            });
            return;
        }
        DiskBean b = items.get(idx.get());
        String name = buildFileName(b);
        // The next item starts only from the onDone callback, so files download one at a time, and
        // a failed or unparsable file still advances the chain. The bean's name is passed as the
        // download URL argument.
        downLoad(String.valueOf(b.getId()), name, b.getName(),
                new Runnable() {
                    @Override
                    public void run() {
                        idx.incrementAndGet();
                        downloadNextToBookshelf(items, idx);
                    }
                });
    }

    /**
     * Example: display "三体" with suffix "epub" gives "三体.epub"; display "三体.EPUB" is returned
     * unchanged because the check ignores case.
     */
    private String buildFileName(DiskBean b) {
        String suffix = b.getSuffix();
        if (TextUtils.isEmpty(suffix) && b.getName() != null && b.getName().contains(".")) {
            suffix = b.getName().substring(b.getName().lastIndexOf(".") + 1);
        }
        String display = b.getDisplayName();
        if (!TextUtils.isEmpty(suffix) && !display.toLowerCase().endsWith("." + suffix.toLowerCase())) {
            return display + "." + suffix;
        }
        return display;
    }

    /** 移动 / 复制到…：跳转 MoveActivity（isMove 区分移动与复制） */
    private void doMultiMove(List<DiskBean> items, boolean isMove) {
        ArrayList<DiskBean> beans = new ArrayList<>(items);
        // Each bean's select flag is set before the list is sent to MoveActivity in the intent;
        // the move or copy itself is not performed here.
        for (DiskBean b : beans) b.setSelect(true);
        Intent intent = new Intent(this, MoveActivity.class);
        intent.putExtra("bean", beans);
        intent.putExtra("title", isMove ? "选择移动位置" : "选择粘贴位置");
        intent.putExtra("isMove", isMove);
        startActivity(intent);
        // Selection is cleared immediately, and the list reloads through onResume when this screen
        // comes back.
        diskAdapter.clearSelection();
    }

    /** 重命名（仅限单项）：复用 NewDiskDialog 预填原名 */
    private void doMultiRename(List<DiskBean> items) {
        // Only an exact single selection is accepted; both the row menu and the multi bar route
        // here.
        if (items.size() != 1) {
            Toast.makeText(this, "一次只能重命名一个", Toast.LENGTH_SHORT).show();
            return;
        }
        DiskBean bean = items.get(0);
        NewDiskDialog dialog = new NewDiskDialog(this, "请输入文件名称", "保存");
        dialog.setTitleText("重命名");
        dialog.setSubtitle("重命名后云端文件名同步更新");
        dialog.setPrefill(bean.getDisplayName());
        dialog.show();
        Button bt_new = dialog.findViewById(R.id.bt_new);
        EditText et_diskname = dialog.findViewById(R.id.et_diskname);
        bt_new.setOnClickListener(v -> {
            String rename = et_diskname.getText().toString().trim();
            if (TextUtils.isEmpty(rename)) {
                Toast.makeText(DiskActivity.this, "请输入名称", Toast.LENGTH_SHORT).show();
                return;
            }
            // For files a typed extension of the file's own type is dropped, e.g. "my.book.epub" →
            // "my.book" for an epub. Other dots and folder names are kept as typed. A file name
            // such as ".epub" becomes empty. In that case nothing is sent and the dialog stays open.
            boolean isFile = bean.getType().equals("file");
            String ext = "." + suffixOf(bean);
            if (isFile && ext.length() > 1 && rename.toLowerCase().endsWith(ext.toLowerCase())) {
                rename = rename.substring(0, rename.length() - ext.length());
            }
            if (!TextUtils.isEmpty(rename)) {
                if (isFile) {
                    // The id is converted through its string form to an int; files and folders use
                    // separate rename calls whose results arrive in initRenameFile and initRename.
                    mPresenter.renameFile(Integer.parseInt(String.valueOf(bean.getId())), rename);
                } else {
                    mPresenter.renameFolder(Integer.parseInt(String.valueOf(bean.getId())), rename);
                }
                dialog.dismiss();
                showLoading();
                diskAdapter.clearSelection();
            }
        });
    }

    /** 删除（单/多）：文件夹与文件 id 各自逗号拼接后一次下发 */
    private void doMultiDelete(List<DiskBean> items) {
        // Example: folder 3 with files 7 and 9 produces folders "3" and files "7,9"; a kind with
        // no items is sent as an empty string.
        StringBuilder folders = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (DiskBean b : items) {
            if (b.getType().equals("file")) {
                files.append(b.getId()).append(",");
            } else {
                folders.append(b.getId()).append(",");
            }
        }
        // Removes the trailing comma left by the append loop.
        if (files.length() > 0) files.deleteCharAt(files.length() - 1);
        if (folders.length() > 0) folders.deleteCharAt(folders.length() - 1);
        mPresenter.delete(folders.toString(), files.toString());
        showLoading();
        diskAdapter.clearSelection();
    }

    /** 分享（仅文件）：ids 逗号拼接 */
    private void doMultiShare(List<DiskBean> items) {
        for (DiskBean b : items) {
            if (!b.getType().equals("file")) {
                Toast.makeText(this, "不能包含文件夹", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        StringBuilder ids = new StringBuilder();
        for (DiskBean b : items) {
            if (ids.length() > 0) ids.append(",");
            ids.append(b.getId());
        }
        // Several files are named "共N个文件"; a single file uses buildFileName, so the share dialog
        // shows its extension.
        String shareName = items.size() > 1 ? "共" + items.size() + "个文件" : buildFileName(items.get(0));
        mPresenter.shareAdd(ids.toString(), shareName);
        diskAdapter.clearSelection();
    }

    private void initListener() {
        ivBack.setOnClickListener(v -> {
            // 多选态先退多选，否则沿文件夹栈返回上一级
            if (diskAdapter.getSelectedCount() > 0) {
                diskAdapter.clearSelection();
                return;
            }
            // With a non-empty stack, the parent id on top is reopened; an empty id is sent as 0.
            if (list != null && list.size() > 0) {
                flag = false;
                page = 1;
                String fid = list.get(list.size() - 1);
                folderid = fid;
                mPresenter.list(Integer.parseInt(!TextUtils.isEmpty(fid) ? fid : "0"), page, 25);
                // The loop removes every stack entry equal to that id, not only the top one.
                Iterator<String> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String s = iterator.next();
                    if (s.equals(fid)) {
                        iterator.remove();
                    }
                }
                popFolderName();
                updateHeadTitle();
            } else if (itemFlag) {
                flag = false;
                folderid = "";
                itemFlag = false;
                page = 1;
                folderNames.clear();
                updateHeadTitle();
                mPresenter.list(0, page, 25);
            } else {
                // At the root with nothing to undo, back closes the screen.
                finish();
            }
        });
        // 头部整理按钮（操作面板：新建文件夹/上传文件/网盘清理）
        ivAdd.setOnClickListener(v -> showOrganizeSheet());
        // 去重清理
        ivClean.setOnClickListener(v -> queryDuplicateFiles());
        // 排序抽屉
        if (ivSort != null) {
            ivSort.setOnClickListener(v -> showSortSheet());
        }
        // 空状态操作：新建文件夹 / 上传文件
        View btNewFolder = findViewById(R.id.bt_null_new);
        if (btNewFolder != null) btNewFolder.setOnClickListener(v -> createFolder());
        View btUpload = findViewById(R.id.bt_null_upload);
        if (btUpload != null) btUpload.setOnClickListener(v -> openFile());
        // 搜索框清除按钮：清空关键字并重新加载列表
        if (ivSearchClear != null) {
            // Clearing the box drops the search and reloads page 1 of the current folder.
            ivSearchClear.setOnClickListener(v -> {
                etSearch.setText("");
                searchKey = "";
                page = 1;
                flag = false;
                int fid2 = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
                mPresenter.list(fid2, page, 25);
                showLoading();
            });
        }
        // 搜索框：有字才显示清除按钮
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ivSearchClear != null) {
                    ivSearchClear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 搜索框聚焦态
        etSearch.setOnFocusChangeListener((v, hasFocus) -> applySearchBoxFocus(hasFocus));
        pull.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // Refresh always reloads the folder, not the search; initAdapter then clears
                // searchKey because the response is not a search.
                page = 1;
                flag = false;
                if (TextUtils.isEmpty(folderid)) {
                    mPresenter.list(0, page, 25);
                } else {
                    mPresenter.list(Integer.parseInt(folderid), page, 25);
                }
                // The pull indicator is finished at once; the loading overlay covers the request
                // until initAdapter hides it.
                pull.finishRefresh();
                showLoading();
            }

            @Override
            public void loadMore() {
                // flag is set before the request so initAdapter appends; page is pre-incremented
                // so the request asks for the next page.
                flag = true;
                if (!TextUtils.isEmpty(searchKey)) {
                    mPresenter.search(searchKey, ++page, 25);
                } else if (TextUtils.isEmpty(folderid)) {
                    mPresenter.list(0, ++page, 25);
                } else {
                    mPresenter.list(Integer.parseInt(folderid), ++page, 25);
                }
                pull.finishLoadMore();
                showLoading();
            }
        });
        // 搜索：点放大镜图标触发
        ivSearchIcon.setOnClickListener(v -> performSearch());
        // 键盘搜索键
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Send, done and search IME actions all trigger a search, as does a hardware Enter
            // key-down; returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                performSearch();
                return true;
            }
            return false;
        });
        diskAdapter.setOnItemClickListener(new DiskAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String fid) {
                // The current folder is pushed before folderid is replaced; at the root it is
                // empty and not pushed.
                if (!TextUtils.isEmpty(folderid)) {
                    list.add(folderid);
                }
                flag = false;
                itemFlag = true;
                page = 1;
                LogUtils.json(list);
                // The flags are reset even for an empty id, but nothing is loaded in that case.
                if (!TextUtils.isEmpty(fid)) {
                    folderid = fid;
                    // 进入文件夹时把名字压进 folderNames（返回时 popFolderName 弹栈）
                    String enterName = folderNameById(fid);
                    if (!TextUtils.isEmpty(enterName)) folderNames.add(enterName);
                    updateHeadTitle();
                    mPresenter.list(Integer.parseInt(folderid), page, 25);
                }
            }

            @Override
            public void onItemMore(DiskBean bean, String fileName, View anchor) {
                // 点行右侧 ⋮：打开该行操作底部面板
                showFileActions(bean, fileName);
            }

            @Override
            public void onSaveBookshelf(DiskBean bean, String fileName) {
                showPromptDialog(bean, fileName);
            }

            @Override
            public void onSelectChanged(int count) {
                updateMultiBar(count);
            }
        });
    }

    /** 重复文件清理：先查询重复组，确认后下发清理 */
    private void queryDuplicateFiles() {
        showLoading();
        // The Api is built directly from HttpFactory instead of the presenter; results are
        // observed on the main thread so the UI can be updated in the callbacks.
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class);
        api.wpDuplicate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<DiskDupBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<DiskDupBean> t) {
                        hideLoading();
                        // Code 0 is success; any other code shows the server message.
                        if (t.code != 0) {
                            ToastUtils.showShort(t.msg);
                            return;
                        }
                        DiskDupBean dup = t.data;
                        // Both the group count and the file count must be positive before the
                        // confirmation sheet is shown.
                        if (dup == null || dup.getTotal_groups() <= 0 || dup.getTotal_files() <= 0) {
                            ToastUtils.showShort("没有重复文件");
                            return;
                        }
                        showDedupConfirm(dup);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        ToastUtils.showShort("查询失败，请检查网络");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showDedupConfirm(final DiskDupBean dup) {
        // The bytes that would be freed are formatted with formatFileSize for the sheet.
        String release = formatFileSize(dup.getRelease_size());
        DiskSheets.clean(this,
                String.valueOf(dup.getTotal_files()),
                String.valueOf(dup.getTotal_groups()),
                release,
                "每组只保留最早上传的一份，其余删除；已加入书架的书不受影响。",
                new DiskSheets.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        executeDedup();
                    }
                }).show();
    }

    private void executeDedup() {
        showLoading();
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class);
        // Called with an empty string argument; on success the current folder reloads from page 1.
        api.wpDedup("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataBean<Object> t) {
                        hideLoading();
                        if (t.code != 0) {
                            ToastUtils.showShort(t.msg);
                            return;
                        }
                        ToastUtils.showShort("清理完成");
                        page = 1;
                        flag = false;
                        if (TextUtils.isEmpty(folderid)) {
                            mPresenter.list(0, page, 25);
                        } else {
                            mPresenter.list(Integer.parseInt(folderid), page, 25);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        ToastUtils.showShort("去重失败，请检查网络");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** 加入书架确认抽屉（副文案=大小 · 加入书架后可离线阅读，主按钮=加入书架） */
    private void showPromptDialog(final DiskBean diskBean, final String fileName) {
        String suffix = suffixOf(diskBean);
        // Example: sizes "2.3MB" gives "2.3MB · 加入书架后可离线阅读"; without sizes only the fixed text
        // remains.
        String meta = (TextUtils.isEmpty(diskBean.getSizes()) ? "" : diskBean.getSizes() + " · ")
                + "加入书架后可离线阅读";
        View info = DiskSheets.confirmItem(this,
                AppCompatResources.getDrawable(this, iconOf(suffix)),
                folderOrTypeBg(false, suffix),
                fileName,
                meta);
        DiskSheets.confirm(this,
                "加入书架",
                "下载完成后会出现在书架，可离线阅读",
                Collections.singletonList(info),
                null,
                "取消",
                "加入书架",
                false,
                new DiskSheets.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        showLoading();
                        // Starts a single download without a completion callback; the bean's name
                        // is passed in the URL slot, and downLoad picks the URL or id path from
                        // it.
                        downLoad(String.valueOf(diskBean.getId()), fileName, diskBean.getName());
                    }
                }).show();
    }

    /** 当前列表中按 id 取可读名称（面包屑累积用） */
    private String folderNameById(String id) {
        // Searches only the currently loaded items and returns "" when the id isn't among them.
        for (DiskBean b : diskAdapter.getData()) {
            if (String.valueOf(b.getId()).equals(id)) {
                return b.getDisplayName();
            }
        }
        return "";
    }

    /** 返回上一级时与 list 并行出栈文件夹名 */
    private void popFolderName() {
        if (!folderNames.isEmpty()) folderNames.remove(folderNames.size() - 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button in initListener: it returns true when only the selection is
        // cleared and false after moving up a folder, and at the root it finishes before deferring
        // to super.
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        // 多选态优先退多选（同返回按钮）
        if (diskAdapter.getSelectedCount() > 0) {
            diskAdapter.clearSelection();
            return true;
        }
        if (list != null && list.size() > 0) {
            flag = false;
            page = 1;
            String folderId = list.get(list.size() - 1);
            folderid = folderId;
            mPresenter.list(Integer.parseInt(TextUtils.isEmpty(folderId) ? "0" : folderId), page, 25);
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String s = iterator.next();
                if (s.equals(folderId)) {
                    iterator.remove();
                }
            }
            popFolderName();
            updateHeadTitle();
            return false;
        } else if (itemFlag) {
            flag = false;
            folderid = "";
            itemFlag = false;
            page = 1;
            folderNames.clear();
            updateHeadTitle();
            mPresenter.list(0, page, 25);
            return false;
        } else {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void downLoad(String fid, String fileName, String downUrl) {
        downLoad(fid, fileName, downUrl, null);
    }

    /** 下载并加入书架；onDone（可空）在处理结束（成功/失败）后回调，用于多选逐项下载链式推进 */
    private void downLoad(String fid, String fileName, String downUrl, final Runnable onDone) {
        // Keeps only the last path segment. Example: "a/b/c.epub" becomes "c.epub".
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        Log.i(TAG, "downLoad: " + fid + " " + fileName + " url=" + downUrl);
        DownloadUtil.OnDownloadListener lis = new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File f) {
                // The listener always runs onDone, on the UI thread, after success, parse failure,
                // database failure or download failure, which keeps the multi-item chain moving.
                hideLoading();
                runOnUiThread(() -> dismissDownloadProgressDialog());
                try {
                    // 解析元数据
                    BookInfo info = BookUtils.getBookInfoFromFile(DiskActivity.this, f.getPath());
                    if (info == null) {
                        runOnUiThread(() -> {
                            Toast.makeText(DiskActivity.this, "下载完成，但解析书籍失败", Toast.LENGTH_SHORT).show();
                            if (onDone != null) onDone.run();
                        });
                        return;
                    }
                    // 按当前账号入库
                    String uid = BookScope.normalize(
                            SPUtils.getInstance().getString("userid", ""));
                    info.setUserId(uid);
                    BookInfo exists = MyApplication.getAppDatabase().bookInfoDao()
                            .getBookInfoByPathAndScope(info.getPath(), uid);
                    // A book already present keeps its key, id, remote mapping and sync state and
                    // is updated, so downloading again never creates a duplicate row.
                    if (exists != null) {
                        // 已存在：沿用原记录的主键、云端映射与同步状态后更新，不重复插入
                        info.setKey(exists.getKey());
                        info.setId(exists.getId());
                        info.setRemoteBookKey(exists.getRemoteBookKey());
                        info.setRemoteFileHash(exists.getRemoteFileHash());
                        info.setSyncState(exists.getSyncState());
                        MyApplication.getAppDatabase().bookInfoDao().update(info);
                    } else {
                        MyApplication.getAppDatabase().bookInfoDao().insert(info);
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(DiskActivity.this, "已完成", Toast.LENGTH_SHORT).show();
                        sendRefreshBookshelfBroadcast();
                        if (onDone != null) onDone.run();
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "下载完成但加入书架失败", t);
                    runOnUiThread(() -> {
                        Toast.makeText(DiskActivity.this, "下载完成，但加入书架失败", Toast.LENGTH_SHORT).show();
                        if (onDone != null) onDone.run();
                    });
                }
            }

            @Override
            public void onDownloading(int progress) {
                runOnUiThread(() -> updateDownloadProgress(progress, -1, -1));
            }

            @Override
            public void onDownloading(int progress, long cur, long total) {
                runOnUiThread(() -> updateDownloadProgress(progress, cur, total));
            }

            @Override
            public void onDownloadFailed(final Exception e) {
                hideLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDownloadProgressDialog();
                        Toast.makeText(DiskActivity.this, "下载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        if (onDone != null) onDone.run();
                    }
                });
            }
        };
        // A value starting with "http" is fetched directly as a URL; anything else is downloaded
        // by file id. Both save under the app files directory plus BOOK_DOWNLOAD_PATH with the
        // stripped file name.
        if (!TextUtils.isEmpty(downUrl) && downUrl.startsWith("http")) {
            showDownloadProgressDialog();
            DownloadUtil.get().downwebload(downUrl, getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH, fileName, lis);
        } else {
            showDownloadProgressDialog();
            DownloadUtil.get().download(fid, getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH, fileName, lis);
        }
    }

    /** 显示下载进度对话框（水平进度条 + 百分比），替代全屏 loading */
    private void showDownloadProgressDialog() {
        // The full-screen loading overlay is hidden so only the progress dialog shows. The dialog
        // is created once and reused until dismissed, and the progress counter is reset so the
        // first update renders.
        hideLoading();
        lastShownProgress = -1;
        if (downloadProgressDialog == null) {
            downloadProgressDialog = new ProgressDialog(this);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.setMax(100);
            downloadProgressDialog.setCancelable(false);
        }
        downloadProgressDialog.setMessage("下载中 0%");
        downloadProgressDialog.setProgress(0);
        downloadProgressDialog.show();
    }

    private void dismissDownloadProgressDialog() {
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
        // The reference is nulled so the next download builds a fresh dialog and
        // updateDownloadProgress ignores late callbacks.
        downloadProgressDialog = null;
    }

    private void updateDownloadProgress(int progress, long cur, long total) {
        if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) return;
        // With a known total the dialog shows a clamped percent; with only a byte count it shows a
        // formatted size; with neither it shows a plain message. Repeated values are skipped so
        // the dialog isn't redrawn on every callback.
        if (total > 0) {
            int p = Math.max(0, Math.min(100, progress));
            if (p != lastShownProgress) {
                lastShownProgress = p;
                downloadProgressDialog.setProgress(p);
                downloadProgressDialog.setMessage("下载中 " + p + "%");
            }
        } else if (cur >= 0) {
            // 无 total：每 1KB 更新一次，避免频繁刷新
            long kb = cur / 1024;
            if (kb != lastShownProgress) {
                lastShownProgress = (int) kb;
                downloadProgressDialog.setMessage("下载中 " + formatFileSize(cur));
            }
        } else {
            downloadProgressDialog.setMessage("下载中…");
        }
    }

    private String formatFileSize(long bytes) {
        // Examples: 512 gives "512B", 1536 gives "1.5KB", and 3,145,728 gives "3.0MB"; zero or
        // negative gives "0B".
        if (bytes <= 0) return "0B";
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.CHINA, "%.1fMB", bytes / 1024.0 / 1024.0);
        return String.format(Locale.CHINA, "%.1fGB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    @Override
    public void initData() {
        // The intent title is applied first; the presenter is created and the root loaded only
        // when a user id is stored, otherwise the login screen opens and this one closes.
        initIntent();
        userid = SPUtils.getInstance().getString("userid", "");
        Log.d("sspinit", "initData: " + userid);
        if (!TextUtils.isEmpty(userid)) {
            mPresenter = new DiskPresenter(this);
            mPresenter.list(0, page, 25);
            showLoading();
        } else {
            startActivity(new Intent(this, LoginPasswordActivity.class));
            finish();
        }
    }

    /** intent 传入 title 时用作根目录标题 */
    private void initIntent() {
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            // The title replaces the root name used by updateHeadTitle, createFolder's subtitle
            // and the path line.
            pageTitle = title;
            tvTitle.setText(title);
        }
    }

    private void performSearch() {
        String keyword = etSearch.getText().toString().trim();
        // Clearing focus also restores the search box's normal background through the focus
        // listener.
        etSearch.clearFocus();
        if (!TextUtils.isEmpty(keyword)) {
            Log.d("DiskActivity", "performSearch: " + keyword);
            searchKey = keyword;
            page = 1;
            flag = false;
            mPresenter.search(keyword, 1, 25);
            showLoading();
        } else {
            // 清空搜索，重新加载
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
            showLoading();
        }
    }

    @Override
    public void initAdapter(List<DiskBean> list, boolean isSearch) {
        hideLoading();
        // A non-search response ends search mode, so a later loadMore pages the folder again.
        if (!isSearch) searchKey = "";
        if (list != null && list.size() > 0) {
            rlNull.setVisibility(View.GONE);
            pull.setVisibility(View.VISIBLE);
            // A first search page replaces the list, a load-more page is appended, and any other
            // response replaces it.
            if (isSearch && !flag) {
                diskAdapter.setData(list);
            } else if (flag) {
                diskAdapter.addData(list);
            } else {
                diskAdapter.setData(list);
            }
            // 列表刷新后按当前排序选择重排
            applySort(false);
        } else {
            if (isSearch && !flag) {
                // 搜索无结果
                showEmptyState(true);
                diskAdapter.setData(new ArrayList<>());
            } else if (flag) {
                // 上拉加载更多时没有更多数据
                Toast.makeText(this, "我也是有底线的", Toast.LENGTH_SHORT).show();
            } else {
                // 空网盘/空文件夹
                showEmptyState(false);
                diskAdapter.setData(new ArrayList<>());
            }
        }
    }

    public List<DiskBean> getData() {
        return diskAdapter.getData();
    }

    @Override
    public void initFileAdd(DataBean dataBean) {
        // Code 0 reloads page 1 of the current folder; any other code shows the server message,
        // and a null result is ignored. The other result callbacks below follow the same pattern.
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "成功", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
        } else if (dataBean != null) {
            Toast.makeText(this, "" + dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initRename(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "已完成", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
        } else if (dataBean != null) {
            Toast.makeText(this, "" + dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initDelete(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
        } else if (dataBean != null) {
            Toast.makeText(this, "" + dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initShareAdd(DiskShareAddBean bean, String fileName) {
        if (bean == null) return;
        // Shows the share code together with its expiry in seconds from the response.
        CodeDialog dialog = new CodeDialog(this, String.valueOf(bean.getCode()), fileName);
        dialog.setExpireSeconds(bean.getExpire_time());
        dialog.show();
    }

    @Override
    public void initMoveCopy(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
        } else if (dataBean != null) {
            Toast.makeText(this, "" + dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initRenameFile(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
            Toast.makeText(this, "已完成", Toast.LENGTH_SHORT).show();
        } else if (dataBean != null) {
            Toast.makeText(this, "" + dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initDeleteFile(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            page = 1;
            flag = false;
            int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
            mPresenter.list(fid, page, 25);
            ToastUtils.showShort("已删除");
        } else if (dataBean != null) {
            ToastUtils.showShort(dataBean.msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 on every resume, which refreshes the list after returning from
        // MoveActivity or the file picker.
        showLoading();
        page = 1;
        flag = false;
        int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
        mPresenter.list(fid, page, 25);
        // The picker is reopened once, only when the flag was set and the storage permission check
        // now passes.
        if (isRequestPermission) {
            isRequestPermission = false;
            if (SystemUtils.isSDCardPermission(this)) {
                openFile();
            }
        }
    }

    @Override
    public void initShareFile(DataBean dataBean, String fileName) {
        if (dataBean != null && dataBean.data != null) {
            // Shows whatever the response data converts to as the code, only when data is present.
            CodeDialog dialog = new CodeDialog(this, dataBean.data.toString(), fileName);
            dialog.show();
        }
    }

    private void openFile() {
        // 系统文件选择器：全类型（"*/*"）、可多选，通过选择器获得 URI 读权限
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, OPEN_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or missing data are ignored.
        if (requestCode == OPEN_FILE && resultCode == RESULT_OK && data != null) {
            uploadSelectedFiles(data);
        }
    }

    /** data 含 ClipData（多选）或单 URI：收集成列表后逐个上传 */
    private void uploadSelectedFiles(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Multi-selection arrives as ClipData and is preferred; a single pick arrives as getData.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            Toast.makeText(this, "未选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        uploadFileUris(uris);
    }

    /** 把 URI 复制到缓存目录后逐个上传，完成后刷新列表 */
    private void uploadFileUris(ArrayList<Uri> uris) {
        final int total = uris.size();
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在上传 " + total + " 个文件...");
        pd.setCancelable(false);
        pd.show();

        // 把耗时的复制 URI→cache 文件移到后台线程，避免阻塞主线程造成 ANR
        new Thread(() -> {
            // The folder id is read once at the start, so every file in the batch goes to the
            // folder open when the upload began.
            Integer fid = TextUtils.isEmpty(folderid) ? null : Integer.parseInt(folderid);
            int successCount = 0;
            for (Uri fileUri : uris) {
                try {
                    String fileName = FilePickerUtils.getFileNameFromUri(this, fileUri);
                    File cacheDir = getCacheDir();
                    File cacheFile = new File(cacheDir, fileName);
                    // The canonical path must stay inside the cache directory; a picked name that
                    // resolves elsewhere, such as one starting with "../", is skipped.
                    if (!cacheFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        Log.w(TAG, "Upload skipped, invalid file name: " + fileName);
                        continue;
                    }
                    // successCount counts files that were copied and handed to the presenter, not
                    // confirmed server responses.
                    if (FilePickerUtils.copyUriToFile(this, fileUri, cacheFile)) {
                        mPresenter.uploadFile(fid != null ? fid : 0, cacheFile);
                        successCount++;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Upload failed", e);
                }
            }

            final int finalSuccess = successCount;
            // Back on the main thread the progress dialog closes, the count is reported as "成功上传
            // x/y 个文件", and page 1 of the current folder reloads.
            runOnUiThread(() -> {
                pd.dismiss();
                Toast.makeText(this, "成功上传 " + finalSuccess + "/" + total + " 个文件", Toast.LENGTH_SHORT).show();
                page = 1;
                flag = false;
                int f = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
                mPresenter.list(f, page, 25);
            });
        }).start();
    }

    private void uploadFiles(String[] fileList) throws UnsupportedEncodingException {
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < fileList.length; i++) {
            files.add(fileList[i]);
        }
        Integer fid = TextUtils.isEmpty(folderid) ? null : Integer.parseInt(folderid);
        mPresenter.uploadFiles(fid, files);
    }

    private void uploadFile(String filePath) throws UnsupportedEncodingException {
        file = new File(filePath);
        int fid = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
        mPresenter.uploadFile(fid, file);
        showLoading();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private void sendRefreshBookshelfBroadcast() {
        try {
            // The package restriction delivers the refresh only to receivers in this app; any
            // failure to send is ignored.
            Intent intent = new Intent("cn.calsavia.android.REFRESH_BOOKSHELF");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Throwable ignore) {}
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_disk;
    }
}
