/*
 * Shows a received share: the sender's avatar and name, the share and expiry times, and a
 * selectable file list. That data comes from either a ShareBean or a DiskShareInfoBean passed in
 * the "bean" extra, and every file starts selected. Selection flags live on the DiskBean objects
 * in the files list, which the adapter also renders. The save button hands the selected files to
 * MoveActivity. The bookshelf button downloads them one at a time into internal storage and parses
 * each as a book. Each book is inserted into or updated in the Room database under the current
 * user's scope. Every download callback ends by calling nextDownload, which keeps the batch
 * strictly sequential. initData uses the views and adapter that initView creates, so initView must
 * run first.
 */
package cn.calsavia.android.ui.share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskShareBean;
import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.bean.ShareBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.move.MoveActivity;
import cn.calsavia.android.ui.share.adapter.ShareFileAdapter;
import cn.calsavia.android.ui.share.contract.ShareDetailsContract;
import cn.calsavia.android.ui.share.presenter.ShareDetailsPresenter;
import cn.calsavia.android.util.BookScope;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.DownloadUtil;
import cn.calsavia.android.util.SPUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 分享详情
 */
public class ShareDetailsActivity extends BaseActivity<ShareDetailsPresenter> implements ShareDetailsContract.View {

    private View viewTop;
    private ImageView ivBack;
    private ImageView ivPhoto;
    private TextView shareTime;
    private TextView tvName;
    private TextView tvExpire;
    private TextView tvTitle;
    private RecyclerView rvShareFiles;
    private TextView tv1; // 文件数量提示
    private TextView tvAllSelect; // 全选
    private TextView tvSave; // 保存到网盘
    private TextView tvBook; // 下载到书架
    private ShareFileAdapter adapter;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    /**
     * The same list instance is given to the adapter, so changing a bean's select flag here
     * changes what the adapter draws.
     */
    private final List<DiskBean> files = new ArrayList<>();
    /**
     * A copy of the selection made when the button is tapped, so later taps on rows do not change
     * a batch already running.
     */
    private final List<DiskBean> downloadQueue = new ArrayList<>();
    /**
     * Index of the next queue entry to start; it reaches the queue size once the last download has
     * begun.
     */
    private int downloadIndex = 0;
    /**
     * Counts only the files that were both downloaded and stored; the final toast reports it.
     */
    private int downloadSuccessCount = 0;
    /**
     * Read once in initData; an empty value sends both action buttons to the login screen.
     */
    private String userid;
    private ShareBean shareBean;
    private DiskShareInfoBean diskShareInfoBean;
    private ProgressDialog downloadProgressDialog;
    /**
     * Holds the last percentage or kilobyte count shown, so progress ticks that would not change
     * the text are skipped; -1 makes the first tick always render.
     */
    private long lastShownProgress = -1L;

    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.title);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        shareTime = (TextView) findViewById(R.id.share_time);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvExpire = (TextView) findViewById(R.id.tv_expire);
        tv1 = (TextView) findViewById(R.id.tv1);

        tvAllSelect = findViewById(R.id.tv_all_select);
        tvSave = findViewById(R.id.tv_save);
        tvBook = findViewById(R.id.tv_book);

        rvShareFiles = findViewById(R.id.rv_share_files);

        rvShareFiles.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareFileAdapter();
        adapter.setData(files);
        // 点击列表项：选中/取消选中
        adapter.setOnItemClickListener(position -> {
            // Ignores positions outside the list, which can come from clicks on rows that are no
            // longer valid.
            if (position < 0 || position >= files.size()) return;
            DiskBean bean = files.get(position);
            bean.setSelect(!bean.isSelect());
            adapter.notifyItemChangedInternal(position);
            // Updates the count text and the select-all label after a single row changes.
            refreshSelectState();
        });
        rvShareFiles.setAdapter(adapter);

        setTransparentForWindow(viewTop);

        initListener();
    }

    private void initListener() {
        ivBack.setOnClickListener(view -> finish());

        tvAllSelect.setOnClickListener(view -> {
            toggleSelectAll();
        });

        // 保存到网盘：跳转选择保存目录
        tvSave.setOnClickListener(view -> {
            if (TextUtils.isEmpty(userid)) {
                startActivity(new Intent(this, LoginPasswordActivity.class));
                return;
            }
            // Only files whose select flag is set are sent to the move screen.
            List<DiskBean> selected = getSelectedFiles();
            if (selected.isEmpty()) {
                Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            // The ArrayList from getSelectedFiles is serializable, so it can travel as the "bean"
            // extra; isSave tells MoveActivity to save rather than move.
            startActivity(new Intent(this, MoveActivity.class)
                    .putExtra("bean", (Serializable) selected)
                    .putExtra("isSave", true)
                    .putExtra("title", "选择保存位置"));
        });

        // 下载到书架：仅对选中文件逐个下载并解析入库
        tvBook.setOnClickListener(view -> {
            if (TextUtils.isEmpty(userid)) {
                startActivity(new Intent(this, LoginPasswordActivity.class));
                return;
            }
            List<DiskBean> selected = getSelectedFiles();
            if (selected.isEmpty()) {
                Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            // The batch starts only with a non-empty selection, so nextDownload always has at
            // least one entry on its first call.
            startBatchDownload(selected);
        });
    }

    private List<DiskBean> getSelectedFiles() {
        List<DiskBean> selected = new ArrayList<>();
        for (DiskBean bean : files) {
            if (bean.isSelect()) {
                selected.add(bean);
            }
        }
        return selected;
    }

    private void toggleSelectAll() {
        // Any partial selection selects everything; only a full selection clears. For example,
        // with 3 files and 2 selected, all 3 become selected.
        boolean shouldSelectAll = !isAllSelected();
        for (DiskBean bean : files) {
            bean.setSelect(shouldSelectAll);
        }
        adapter.notifyDataSetChanged();
        refreshSelectState();
    }

    private boolean isAllSelected() {
        // An empty list never counts as fully selected, so the label stays "全选" and toggling
        // changes nothing.
        if (files.isEmpty()) return false;
        for (DiskBean bean : files) {
            if (!bean.isSelect()) return false;
        }
        return true;
    }

    private void refreshSelectState() {
        int count = files.size();
        int selected = getSelectedFiles().size();
        // With 5 files and 2 selected, the text reads "共5个文件（已选2项）".
        tv1.setText("共" + count + "个文件（已选" + selected + "项）");
        tvAllSelect.setText(isAllSelected() ? "取消全选" : "全选");
    }

    @Override
    public void initData() {

        mPresenter = new ShareDetailsPresenter(this);
        userid = SPUtils.getInstance().getString("userid");
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // An empty title leaves the layout's own text in place.
        if (TextUtils.isEmpty(title)) {
        } else {
            tvTitle.setText(title);
        }
        Object dataBean = intent.getSerializableExtra("bean");
        // Extras of any other type leave both beans null, so the screen shows no sender and an
        // empty list.
        if (dataBean instanceof ShareBean) {
            shareBean = (ShareBean) dataBean;
        } else if (dataBean instanceof DiskShareInfoBean) {
            diskShareInfoBean = (DiskShareInfoBean) dataBean;
        }
        if (shareBean != null) {
            String url = SPUtils.getInstance().getString("imageurl");
            // 使用一个变量来存储最终的图片URL
            String finalImageUrl;
            // A non-empty stored imageurl takes priority over the sharer's own head picture.
            if (TextUtils.isEmpty(url)) {
                // 本地头像地址为空时，使用分享者的头像
                finalImageUrl = shareBean.getUser().getHeadPic();
            } else {
                // 本地头像地址不为空，使用该头像
                finalImageUrl = url;
            }

            // 使用最终的图片URL来加载头像
            Glide.with(this)
                    .load(Constans.getImageUrl(finalImageUrl))
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .placeholder(R.mipmap.iv_photo)
                    .error(R.mipmap.iv_photo)
                    .into(ivPhoto);

            tvName.setText(shareBean.getUser().getUsername());
            shareTime.setText("分享时间:" + shareBean.getUpdateTime());

            if (shareBean.getFiles() != null) {
                // Copies each FilesBean into a DiskBean of type "file", so the adapter and
                // downloader work with one type from either source.
                for (ShareBean.FilesBean fileResponseDto : shareBean.getFiles()) {
                    DiskBean diskBean = new DiskBean();
                    diskBean.setId(fileResponseDto.getId());
                    diskBean.setType("file");
                    diskBean.setOriginal_name(fileResponseDto.getOriginalName());
                    diskBean.setSuffix(fileResponseDto.getSuffix());
                    diskBean.setSize(fileResponseDto.getSize());
                    diskBean.setName(fileResponseDto.getName());
                    files.add(diskBean);
                }
            }
            if (tvExpire != null) {
                tvExpire.setText("失效时间:" + formatExpireTime(shareBean.getUpdateTime(), shareBean.getExpireTime()));
            }
        } else if (diskShareInfoBean != null && diskShareInfoBean.getShare() != null) {
            DiskShareBean share = diskShareInfoBean.getShare();
            if (share.getUser() != null) {
                tvName.setText(share.getUser().getNickname());
                Glide.with(this)
                        .load(Constans.getImageUrl(share.getUser().getHead_pic()))
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .placeholder(R.mipmap.iv_photo)
                        .error(R.mipmap.iv_photo)
                        .into(ivPhoto);
            } else {
                // A share without a user is shown as an official share with no avatar load.
                tvName.setText("官方分享");
            }
            shareTime.setText("分享时间:" + share.getUpdate_time());
            if (share.getFiles() != null) {
                for (DiskShareBean.FileWrapperBean fileWrapperBean : share.getFiles()) {
                    // Wrappers with no file are skipped rather than added as null rows.
                    if (fileWrapperBean.getFile() != null) {
                        fileWrapperBean.getFile().setType("file");
                        files.add(fileWrapperBean.getFile());
                    }
                }
            }
            if (tvExpire != null) {
                tvExpire.setText("失效时间:" + formatExpireTime(share.getUpdate_time(), share.getExpire_time()));
            }
        }

        // 默认全选，直接可以点下载到书架
        for (DiskBean bean : files) {
            bean.setSelect(true);
        }
        // Passes the filled list back to the adapter so the new rows are drawn.
        adapter.setData(files);
        refreshSelectState();
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_sharedetails;
    }

    @Override
    public void initAddFile2(DataBean dataBean) {

    }

    private void startBatchDownload(List<DiskBean> selectedFiles) {
        downloadQueue.clear();
        downloadQueue.addAll(selectedFiles);
        downloadIndex = 0;
        downloadSuccessCount = 0;
        nextDownload();
    }

    private void nextDownload() {
        // Runs once the queue is used up: it closes the dialog and reports how many files reached
        // the bookshelf.
        if (downloadIndex >= downloadQueue.size()) {
            dismissDownloadProgressDialog();
            Toast.makeText(this, "已加入书架 " + downloadSuccessCount + " 本", Toast.LENGTH_SHORT).show();
            return;
        }
        final DiskBean bean = downloadQueue.get(downloadIndex);
        // The index advances before the download starts, so the callback's call to nextDownload
        // picks up the following entry.
        downloadIndex++;
        downLoad(bean);
    }

    private void downLoad(final DiskBean bean) {
        final String fileId = String.valueOf(bean.getId());
        String fileName;
        // The name is chosen from original_name, then name, then an empty string.
        if (bean.getOriginal_name() == null) {
            if (bean.getName() == null) {
                fileName = "";
            } else {
                fileName = bean.getName();
            }
        } else {
            fileName = bean.getOriginal_name();
        }
        // The suffix is added only if the name does not already end with it, ignoring case.
        // "Book.EPUB" with suffix "epub" is kept as is, while "Book" becomes "Book.epub".
        if (!TextUtils.isEmpty(bean.getSuffix())) {
            String suffix = bean.getSuffix() == null ? "" : bean.getSuffix().toLowerCase();
            String fileNameLower = fileName.toLowerCase();
            if (!fileNameLower.endsWith("." + suffix)) {
                fileName = fileName + "." + bean.getSuffix();
            }
        }

        // Keeps only the part after the last slash, so a name such as "a/b/c.txt", or a URL stored
        // as the name, becomes "c.txt".
        if (fileName.contains("/")) {
            int index = fileName.lastIndexOf("/");
            fileName = fileName.substring(index + 1);
        }

        String path = getFilesDir().getAbsolutePath() + Constants.BOOK_DOWNLOAD_PATH;
        final DownloadUtil.OnDownloadListener onDownloadListener = new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // The parse and the database calls run on whatever thread DownloadUtil calls back
                // on. Only the toasts, the counter and nextDownload are posted to the UI thread.
                try {
                    BookInfo bookInfo = BookUtils.getBookInfoFromFile(ShareDetailsActivity.this,
                            file.getPath());
                    // A file that cannot be parsed is skipped, and the batch continues.
                    if (bookInfo == null) {
                        runOnUiThread(() -> {
                            Toast.makeText(ShareDetailsActivity.this, "下载完成，但解析书籍失败", Toast.LENGTH_SHORT).show();
                            nextDownload();
                        });
                        return;
                    }
                    // Books are scoped by the normalized stored user id, with "" when none is
                    // stored, which keeps each account's shelf separate.
                    String normalizedUserId = BookScope.normalize(SPUtils.getInstance().getString("userid", ""));
                    bookInfo.setUserId(normalizedUserId);
                    BookInfo infoByPath = MyApplication.getAppDatabase().bookInfoDao()
                            .getBookInfoByPathAndScope(bookInfo.getPath(), normalizedUserId);
                    // A book already stored for this path and scope keeps its key, id, remote
                    // identifiers and sync state, so update overwrites the same row without losing
                    // sync data.
                    if (infoByPath != null) {
                        bookInfo.setKey(infoByPath.getKey());
                        bookInfo.setId(infoByPath.getId());
                        bookInfo.setRemoteBookKey(infoByPath.getRemoteBookKey());
                        bookInfo.setRemoteFileHash(infoByPath.getRemoteFileHash());
                        bookInfo.setSyncState(infoByPath.getSyncState());
                        MyApplication.getAppDatabase().bookInfoDao().update(bookInfo);
                    } else {
                        MyApplication.getAppDatabase().bookInfoDao().insert(bookInfo);
                    }

                    runOnUiThread(() -> {
                        downloadSuccessCount++;
                        Toast.makeText(ShareDetailsActivity.this, "已完成", Toast.LENGTH_SHORT).show();
                        sendRefreshBookshelfBroadcast();
                        nextDownload();
                    });
                } catch (Throwable t) {
                    Log.e("ShareDetails", "下载完成但加入书架失败", t);
                    runOnUiThread(() -> {
                        Toast.makeText(ShareDetailsActivity.this, "下载完成，但加入书架失败", Toast.LENGTH_SHORT).show();
                        nextDownload();
                    });
                }
            }

            @Override
            public void onDownloading(int progress) {
                // No size information is available here, so both sizes are passed as -1 and the
                // dialog shows the generic text.
                runOnUiThread(() -> updateDownloadProgress(progress, -1L, -1L));
            }

            @Override
            public void onDownloading(int progress, long writtenSize, long totalSize) {
                runOnUiThread(() -> updateDownloadProgress(progress, writtenSize, totalSize));
            }

            @Override
            public void onDownloadFailed(Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(ShareDetailsActivity.this, "下载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // A failed download is reported, and the batch moves on to the next file.
                    nextDownload();
                });
            }
        };

        String url = bean.getName();
        // A bean whose name is an http URL is fetched from that URL; all others are fetched by
        // file id.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            showDownloadProgressDialog();
            DownloadUtil.get().downwebload(url, path, fileName, onDownloadListener);
        } else {
            showDownloadProgressDialog();
            DownloadUtil.get().download(fileId, path, fileName, onDownloadListener);
        }
    }

    private void showDownloadProgressDialog() {
        // The dialog is created once per batch and reused for each file. It cannot be cancelled,
        // so the user waits until nextDownload dismisses it.
        if (downloadProgressDialog == null) {
            downloadProgressDialog = new ProgressDialog(this);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.setMax(100);
            downloadProgressDialog.setCancelable(false);
        }
        // Reset for each file so that the new file's first progress tick is always drawn.
        lastShownProgress = -1L;
        downloadProgressDialog.setMessage("下载中 0%");
        downloadProgressDialog.setProgress(0);
        downloadProgressDialog.show();
    }

    private void dismissDownloadProgressDialog() {
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
        // Cleared so the next batch builds a fresh dialog.
        downloadProgressDialog = null;
    }

    private void updateDownloadProgress(int progress, long writtenSize, long totalSize) {
        // Progress ticks that arrive after the dialog has closed are dropped.
        if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) return;
        // A known total shows a percentage clamped to 0–100, so 105 shows as 100. An unknown total
        // with a byte count shows the size, redrawn once per whole kilobyte: 1536000 bytes gives
        // 1500 KB and "下载中 1.5MB".
        if (totalSize > 0L) {
            int safeProgress = Math.max(0, Math.min(100, progress));
            // 避免触发太多次 UI 更新
            if (safeProgress != lastShownProgress) {
                lastShownProgress = safeProgress;
                downloadProgressDialog.setProgress(safeProgress);
                downloadProgressDialog.setMessage("下载中 " + safeProgress + "%");
            }
        } else if (writtenSize >= 0L) {
            long kb = writtenSize / 1024L;
            if (kb != lastShownProgress) {
                lastShownProgress = kb;
                downloadProgressDialog.setMessage("下载中 " + formatFileSize(writtenSize));
            }
        } else {
            downloadProgressDialog.setMessage("下载中…");
        }
    }

    private String formatFileSize(long bytes) {
        // For example, 512 gives "512B" and 2048 gives "2.0KB"; values from 1048576 bytes upward
        // are shown in MB.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.CHINA, "%.1fMB", bytes / 1024.0 / 1024.0);
    }

    private String formatExpireTime(String updateTime, int expireTimeSeconds) {
        try {
            // The expiry is the update time plus expireTimeSeconds, in the same pattern. An empty
            // time, a non-positive duration or a parse failure gives "".
            if (!TextUtils.isEmpty(updateTime) && expireTimeSeconds > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date updateDate = sdf.parse(updateTime);
                // Multiplying by 1000L does the arithmetic in long, so large second counts cannot
                // overflow int.
                long expireTimestamp = updateDate.getTime() + (expireTimeSeconds * 1000L);
                Date expireDate = new Date(expireTimestamp);
                return sdf.format(expireDate);
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private void sendRefreshBookshelfBroadcast() {
        try {
            Intent intent = new Intent("cn.calsavia.android.REFRESH_BOOKSHELF");
            // Setting the package limits delivery of the refresh broadcast to this app's own
            // receivers.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

}
