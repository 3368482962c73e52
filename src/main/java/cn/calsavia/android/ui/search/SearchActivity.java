/*
 * Runs a paged keyword search over cloud-disk entries through SearchPresenter, shows the results
 * in a DiskAdapter list, and offers batch actions on selected entries. Submitting text from the
 * keyboard sets searchKey, resets page to 1 and clears flag. Pull-to-refresh reloads page 1, and
 * load-more asks for the next page with flag set, so initAdapter knows whether to replace or
 * append. The presenter answers through the SearchContract.View callbacks, and rename and delete
 * re-run the current search from page 1. Adding to the bookshelf downloads a file, parses it into
 * a BookInfo, inserts or updates it in the Room database and broadcasts a refresh; batch adds
 * chain these downloads one after another.
 */
package cn.calsavia.android.ui.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.disk.adapter.DiskAdapter;
import cn.calsavia.android.ui.disk.dialog.CodeDialog;
import cn.calsavia.android.ui.disk.dialog.NewDiskDialog;
import cn.calsavia.android.ui.move.MoveActivity;
import cn.calsavia.android.ui.search.contract.SearchContract;
import cn.calsavia.android.ui.search.presenter.SearchPresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.SPUtils;
import cn.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import cn.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchActivity extends BaseActivity<SearchPresenter> implements SearchContract.View {
    private View viewTop;
    private EditText editText;
    private PullToRefreshLayout pull;
    private RecyclerView rvFile;
    private TextView title;
    private ImageView ivBack;
    private ImageView ivAdd;
    private RelativeLayout rlNull, rlList;
    private DiskAdapter diskAdapter;
    /**
     * True while the pending request is a load-more, so initAdapter appends instead of replacing
     * and reads an empty result as the end of the list.
     */
    private boolean flag = false;
    /**
     * One-based page index; loadMore pre-increments it, and every fresh search or reload sets it
     * back to 1.
     */
    private int page = 1;
    /**
     * Read from SPUtils in initData and passed to shareFile.
     */
    private String userid;
    private LinearLayout llMultiBar;
    private TextView tvMultiNum;
    private LinearLayout llSearch;
    /**
     * Last non-empty query the user submitted; refresh, load-more, rename and delete all search
     * with it, and it stays empty until a first submit.
     */
    private String searchKey = "";

    /**
     * Reapplies the content column width limit after a configuration change, only when
     * large-screen limiting is enabled.
     */
    @Override
    protected void onAdaptiveConfigurationChanged(Configuration newConfig) {
        if (limitContentWidthOnLargeScreen()) {
            AdaptiveUtils.applyContentColumnLimit(this);
        }
    }

    /**
     * Views are cached and listeners wired here, but the click lambdas use diskAdapter, which
     * initData creates, so they depend on initData having run before any click arrives.
     */
    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        editText = (EditText) findViewById(R.id.et_text);
        rlNull = (RelativeLayout) findViewById(R.id.rl_null);
        rlList = (RelativeLayout) findViewById(R.id.rl_list);
        pull = (PullToRefreshLayout) findViewById(R.id.pulltorefresh);
        rvFile = (RecyclerView) findViewById(R.id.rv_file);
        title = (TextView) findViewById(R.id.title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        llMultiBar = (LinearLayout) findViewById(R.id.ll_multi_bar);
        tvMultiNum = (TextView) findViewById(R.id.tv_multi_num);

        ivAdd.setVisibility(View.GONE);
        setTransparentForWindow(viewTop);
        initListener();
        initMultiListener();
    }

    private void initMultiListener() {
        findViewById(R.id.tv_multi_cancel).setOnClickListener(v -> diskAdapter.clearSelection());
        findViewById(R.id.tv_multi_all).setOnClickListener(v -> {
            // Select-all works as a toggle: with 3 of 3 selected it calls selectAll(false), and
            // with 2 of 3 it calls selectAll(true).
            boolean isAll = diskAdapter.getSelectedCount() == diskAdapter.getData().size();
            diskAdapter.selectAll(!isAll);
        });
        // Buttons map to action codes 1 to 6 handled by handleMultiAction, and each takes the
        // adapter's selected items at the moment of the click.
        findViewById(R.id.bt_multi_book).setOnClickListener(v -> handleMultiAction(1, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_move).setOnClickListener(v -> handleMultiAction(2, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_rename).setOnClickListener(v -> handleMultiAction(3, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_copy).setOnClickListener(v -> handleMultiAction(4, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_delete).setOnClickListener(v -> handleMultiAction(5, diskAdapter.getSelectedItems()));
        findViewById(R.id.bt_multi_share).setOnClickListener(v -> handleMultiAction(6, diskAdapter.getSelectedItems()));
    }

    /**
     * A positive count swaps the search bar for the multi-select bar showing the count; zero
     * restores the search bar.
     */
    private void updateMultiBar(int count) {
        if (count > 0) {
            tvMultiNum.setText("已选 " + count + " 项");
            llMultiBar.setVisibility(View.VISIBLE);
            llSearch.setVisibility(View.GONE);
        } else {
            llMultiBar.setVisibility(View.GONE);
            llSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Move and copy share doMultiMove and differ only in its isMove flag; a code outside 1 to 6
     * does nothing.
     */
    private void handleMultiAction(int action, List<DiskBean> selected) {
        switch (action) {
            case 1: // 加入书架
                doMultiAddToBookshelf(selected);
                break;
            case 2: // 移动
                doMultiMove(selected, true);
                break;
            case 3: // 重命名
                doMultiRename(selected);
                break;
            case 4: // 复制
                doMultiMove(selected, false);
                break;
            case 5: // 删除
                doMultiDelete(selected);
                break;
            case 6: // 分享
                doMultiShare(selected);
                break;
        }
    }

    /**
     * A single folder in the selection cancels the whole batch before any download starts; an
     * empty selection goes straight to the completion toast.
     */
    private void doMultiAddToBookshelf(List<DiskBean> selected) {
        for (DiskBean bean : selected) {
            if (!bean.getType().equals("file")) {
                Toast.makeText(this, "不能包含文件夹", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Mutable counter shared by the chained completion callbacks, which read and advance it.
        final AtomicInteger index = new AtomicInteger(0);
        downloadNextToBookshelf(selected, index);
    }

    /**
     * Each file's download callback runs onDone on the UI thread after success, parse failure or
     * download failure, and onDone advances the index and recurses. Files are therefore fetched
     * strictly one at a time, and a failed file does not stop the rest; once the index reaches the
     * list size, selection is cleared.
     */
    private void downloadNextToBookshelf(List<DiskBean> files, AtomicInteger index) {
        if (index.get() >= files.size()) {
            runOnUiThread(() -> {
                Toast.makeText(this, "已加入书架", Toast.LENGTH_SHORT).show();
                diskAdapter.clearSelection();
            });
            return;
        }

        DiskBean bean = files.get(index.get());
        downLoad(String.valueOf(bean.getId()), buildFileName(bean), bean.getName(), () -> {
            index.incrementAndGet();
            downloadNextToBookshelf(files, index);
        });
    }

    /**
     * Appends a suffix unless the display name already ends with it, ignoring case. With no bean
     * suffix, the suffix falls back to the text after the last dot in the name: name "x.txt" and
     * displayName "Story" give "Story.txt", while displayName "story.TXT" with suffix "txt" stays
     * unchanged.
     */
    private String buildFileName(DiskBean bean) {
        String suffix = bean.getSuffix();
        if (TextUtils.isEmpty(suffix) && bean.getName() != null && bean.getName().contains(".")) {
            suffix = bean.getName().substring(bean.getName().lastIndexOf(".") + 1);
        }
        String displayName = bean.getDisplayName();
        // displayName is dereferenced here whenever a suffix exists, so it must be non-null in
        // that case.
        if (!TextUtils.isEmpty(suffix) && !displayName.toLowerCase().endsWith("." + suffix.toLowerCase())) {
            return displayName + "." + suffix;
        }
        return displayName;
    }

    /**
     * Copying into an ArrayList lets the list travel through the Serializable putExtra overload.
     * Selection is cleared right away, not when MoveActivity returns.
     */
    private void doMultiMove(List<DiskBean> selected, boolean isMove) {
        ArrayList<DiskBean> list = new ArrayList<>(selected);
        startActivity(new Intent(this, MoveActivity.class)
                .putExtra("bean", list)
                .putExtra("title", isMove ? "选择移动位置" : "选择粘贴位置")
                .putExtra("isMove", isMove));
        diskAdapter.clearSelection();
    }

    private void doMultiRename(List<DiskBean> selected) {
        // Rename needs exactly one selected entry; otherwise a toast is shown and nothing happens.
        if (selected.size() != 1) {
            Toast.makeText(this, "一次只能重命名一个", Toast.LENGTH_SHORT).show();
            return;
        }
        DiskBean bean = selected.get(0);
        final NewDiskDialog newDiskDialog = new NewDiskDialog(this, "输入文件夹名称", "重命名");
        newDiskDialog.show();
        // Views are looked up after show(), once the dialog's content exists.
        Button button = newDiskDialog.findViewById(R.id.bt_new);
        EditText etDiskname = newDiskDialog.findViewById(R.id.et_diskname);
        etDiskname.setText(bean.getDisplayName());
        button.setOnClickListener(v -> {
            String name = etDiskname.getText().toString().trim();
            // Everything from the first dot on is dropped, so "notes.v2.txt" is sent as "notes".
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            // Tells the presenter whether the id names a file or a folder.
            boolean isFile = bean.getType().equals("file");
            // An empty name leaves the dialog open and sends nothing.
            if (!TextUtils.isEmpty(name)) {
                mPresenter.renameFile(name, String.valueOf(bean.getId()), isFile);
                newDiskDialog.dismiss();
                showLoading();
                diskAdapter.clearSelection();
            }
        });
    }

    /**
     * Splits the selection into comma-separated id lists by type. For files 7 and 9 and folder 3,
     * filesId becomes "7,9" and folderId "3"; a type with no entries is sent as an empty string.
     */
    private void doMultiDelete(List<DiskBean> selected) {
        StringBuilder filesId = new StringBuilder();
        StringBuilder folderId = new StringBuilder();
        for (DiskBean bean : selected) {
            if (bean.getType().equals("file")) {
                filesId.append(bean.getId()).append(",");
            } else {
                folderId.append(bean.getId()).append(",");
            }
        }
        if (filesId.length() > 0) {
            // Drops the trailing comma left by the append loop.
            filesId.deleteCharAt(filesId.length() - 1);
        }
        if (folderId.length() > 0) {
            folderId.deleteCharAt(folderId.length() - 1);
        }
        mPresenter.deleteFile(folderId.toString(), filesId.toString());
        showLoading();
        diskAdapter.clearSelection();
    }

    /**
     * Folders are rejected first and then the count is checked, so sharing goes ahead only for
     * exactly one file; the presenter's answer arrives in initShareFile.
     */
    private void doMultiShare(List<DiskBean> selected) {
        for (DiskBean bean : selected) {
            if (!bean.getType().equals("file")) {
                Toast.makeText(this, "不能包含文件夹", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (selected.size() != 1) {
            Toast.makeText(this, "一次只能分享一个", Toast.LENGTH_SHORT).show();
            return;
        }
        mPresenter.shareFile(String.valueOf(selected.get(0).getId()), userid, buildFileName(selected.get(0)));
        diskAdapter.clearSelection();
    }

    private void initListener() {
        ivBack.setOnClickListener(v -> {
            // While items are selected, back only clears the selection; with none selected it
            // closes the screen.
            if (diskAdapter.getSelectedCount() > 0) {
                diskAdapter.clearSelection();
            } else {
                finish();
            }
        });
        ivAdd.setOnClickListener(v -> {
            showPopupMenu(v);
        });
        pull.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // Refresh always reloads the first page in replace mode with 25 items per page.
                page = 1;
                flag = false;
                mPresenter.search(searchKey, page, 25);
                // The pull indicator closes right after the request is sent, and the loading
                // overlay covers the wait instead.
                pull.finishRefresh();
                showLoading();
            }

            @Override
            public void loadMore() {
                // flag is set before the request so the reply is appended; from page 1, ++page
                // asks for page 2.
                flag = true;
                mPresenter.search(searchKey, ++page, 25);
                pull.finishLoadMore();
                showLoading();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the send, done and search IME actions, or an Enter key-down; for IME
                // actions the event may be null, hence the check.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    //实现自己的搜索逻辑
                    String s = editText.getText().toString().trim();
                    // The field is cleared after reading, so the query lives on only in searchKey.
                    editText.clearFocus();
                    editText.setText("");
                    Log.d("ssp", "onEditorAction: " + s);
                    // An empty query starts no search, but the action is still consumed by
                    // returning true.
                    if (!TextUtils.isEmpty(s)) {
                        searchKey = s;
                        page = 1;
                        flag = false;
                        mPresenter.search(s, 1, 25);
                        showLoading();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds a popup from R.menu.contact_menu anchored to the given view; the item listener
     * returns false for every item.
     */
    private void showPopupMenu(View view) {
        // View当前PopupMenu显示的相对View的位置
        PopupMenu popupMenu = new PopupMenu(this, view);
        //menu布局
        popupMenu.getMenuInflater().inflate(R.menu.contact_menu, popupMenu.getMenu());
        //menu的item点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.create_file) {

                } else if (item.getItemId() == R.id.upload_file) {

                } else {

                }
                return false;
            }
        });
        // menu关闭事件
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }

    @Override
    public void initData() {
        title.setText("查找");
        userid = SPUtils.getInstance().getString("userid");
        // The presenter is created here with this activity as its view, before any listener can
        // call it.
        mPresenter = new SearchPresenter(this);
        diskAdapter = new DiskAdapter(this);
        rvFile.setLayoutManager(new LinearLayoutManager(this));
        rvFile.setAdapter(diskAdapter);

        // Single-item bookshelf saves go through a confirmation dialog, and selection changes
        // drive the multi-select bar.
        diskAdapter.setOnItemClickListener(new DiskAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String id) {

            }

            @Override
            public void onSaveBookshelf(DiskBean diskBean, String displayName) {
                showPromptDialog(diskBean, displayName);
            }

            @Override
            public void onSelectChanged(int count) {
                updateMultiBar(count);
            }
        });
    }

    public List<DiskBean> getData() {
        return diskAdapter.getData();
    }

    /**
     * On confirm, shows loading and downloads with no completion callback; the adapter-supplied
     * display name becomes the local file name and the bean's name is passed as the direct URL.
     */
    private void showPromptDialog(final DiskBean diskBean, final String name) {

        ConfirmPopupView confirmPopupView = new ConfirmPopupView(this, 0);
        confirmPopupView.setCancelText("取消");
        confirmPopupView.setConfirmText("确认");
        confirmPopupView.setTitleContent("提示", "是否加入书架", "");
        confirmPopupView.setListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                showLoading();
                downLoad(String.valueOf(diskBean.getId()), name, diskBean.getName());
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        new XPopup.Builder(this)
                .asCustom(confirmPopupView)
                .show();
    }

    /**
     * Single-download overload with no completion callback.
     */
    private void downLoad(final String fid, final String filename, final String directUrl) {
        downLoad(fid, filename, directUrl, null);
    }

    /**
     * The listener is shared by both download paths, and each branch in it calls onDone when one
     * is given, so a batch chain always advances.
     */
    private void downLoad(final String fid, final String filename, final String directUrl, final Runnable onDone) {
        Log.i("SearchActivity", "downLoad: " + fid + " " + filename + " url=" + directUrl);
        DownloadUtil.OnDownloadListener listener = new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                hideLoading();
                try {
                    // 解析书籍信息并写入数据库（即“加入书架”）
                    BookInfo bookInfo = BookUtils.getBookInfoFromFile(SearchActivity.this, file.getPath());
                    if (bookInfo != null) {
                        // The stored user id is normalized through BookScope, with an empty
                        // default when none is saved, so rows are scoped per user.
                        String currentUserId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                        bookInfo.setUserId(currentUserId);
                        // When a row with the same path and user already exists, its key, id,
                        // remote key and hash and sync state are copied over, so update rewrites
                        // that row instead of adding a duplicate.
                        BookInfo existing = MyApplication.getAppDatabase().bookInfoDao().getBookInfoByPathAndScope(bookInfo.getPath(), currentUserId);
                        if (existing != null) {
                            bookInfo.setKey(existing.getKey());
                            bookInfo.setId(existing.getId());
                            bookInfo.setRemoteBookKey(existing.getRemoteBookKey());
                            bookInfo.setRemoteFileHash(existing.getRemoteFileHash());
                            bookInfo.setSyncState(existing.getSyncState());
                            MyApplication.getAppDatabase().bookInfoDao().update(bookInfo);
                        } else {
                            MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
                        }
                        // Database writes happen on the callback's thread; only the toast, the
                        // broadcast and onDone move to the UI thread.
                        runOnUiThread(() -> {
                            Toast.makeText(SearchActivity.this, "已完成", Toast.LENGTH_SHORT).show();
                            sendRefreshBookshelfBroadcast();
                            if (onDone != null) onDone.run();
                        });
                    } else {
                        runOnUiThread(() -> {
                            Toast.makeText(SearchActivity.this, "下载完成，但解析书籍失败", Toast.LENGTH_SHORT).show();
                            if (onDone != null) onDone.run();
                        });
                    }
                } catch (Throwable e) {
                    Log.e("SearchActivity", "下载完成但加入书架失败", e);
                    runOnUiThread(() -> {
                        Toast.makeText(SearchActivity.this, "下载完成，但加入书架失败", Toast.LENGTH_SHORT).show();
                        if (onDone != null) onDone.run();
                    });
                }
            }

            @Override
            public void onDownloading(int progress) {
                Log.d("ssp", "onDownloading: " + progress);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                hideLoading();
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchActivity.this, "下载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        if (onDone != null) onDone.run();
                    }
                });
            }
        };

        // A name starting with "http" is fetched directly from that URL, and anything else by file
        // id; both save into the app files directory plus BOOK_DOWNLOAD_PATH.
        if (!TextUtils.isEmpty(directUrl) && directUrl.startsWith("http")) {
            DownloadUtil.get().downwebload(
                    directUrl,
                    getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH,
                    filename,
                    listener
            );
        } else {
            DownloadUtil.get().download(
                    fid,
                    getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH,
                    filename,
                    listener
            );
        }
    }

    @Override
    public void initAdapter(List<DiskBean> list, boolean bl) {
        hideLoading();
        if (list != null && list.size() > 0) {
            rlNull.setVisibility(View.GONE);
            rlList.setVisibility(View.VISIBLE);
            if (flag) {
                diskAdapter.addData(list);
            } else {
                diskAdapter.setData(list);
            }
        } else {
            if (flag) {
                Toast.makeText(this, "我也是有底线的", Toast.LENGTH_SHORT).show();
            } else {
                rlNull.setVisibility(View.VISIBLE);
                rlList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initRenameFile(DataBean result) {
        if (result.code == 0) {
            page = 1;
            flag = false;
            mPresenter.search(searchKey, page, 25);
        } else {
            Toast.makeText(this, "" + result.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initDeleteFile(DataBean result) {
        if (result.code == 0) {
            page = 1;
            flag = false;
            mPresenter.search(searchKey, page, 25);
            Toast.makeText(this, "已完成", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "" + result.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initShareFile(DataBean dataBean, String filename) {
        if (dataBean != null && !TextUtils.isEmpty((String) dataBean.data)) {
            new CodeDialog(this, (String) dataBean.data, filename).show();
        }
    }

    /**
     * setPackage keeps the broadcast inside this app, and any error is swallowed so it cannot
     * break the download completion path.
     */
    private void sendRefreshBookshelfBroadcast() {
        try {
            Intent intent = new Intent("cn.calsavia.android.REFRESH_BOOKSHELF");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_search;
    }
}
