/*
 * Shows a cloud-disk folder browser in which the user picks a destination folder for the selected
 * items, then either moves or copies them through mcFile or, in save mode, saves the selected
 * files into that folder. The current folder id lives in folderid and the parent ids in the list
 * stack. list (top level) and list2 (inside a folder) fetch 25-entry pages, which come back
 * through initAdapter and initAdapter2; flag decides whether a page replaces or extends the
 * adapter data. Save mode fills saveQueue in startSaveTo, sends one saveFile per file from
 * nextSave, and has initSaveFile tally each reply before calling nextSave again, until a summary
 * is shown. New folders are made through NewDiskDialog and newFileDisk1/2, and their callbacks can
 * pass straight into the save chain.
 */
package cn.calsavia.android.ui.move;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.disk.dialog.NewDiskDialog;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.move.adapter.MoveAdapter;
import cn.calsavia.android.ui.move.contract.MoveContract;
import cn.calsavia.android.ui.move.presenter.MovePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.SPUtils;
import cn.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import cn.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoveActivity extends BaseActivity<MovePresenter> implements MoveContract.View{

    private TextView createFile, tvTitle, tvCancel;
    private Button btnConfirm;
    private RecyclerView rvList;
    private ImageView ivBack;
    private MoveAdapter moveAdapter;
    private PullToRefreshLayout pull;

    /**
     * folderId comes from the intent and is passed unchanged as the last argument of list and
     * list2, while the lower-case folderid below tracks the folder currently shown.
     */
    private String type, folderId;

    private List<DiskBean> beanList;

    /**
     * Set when an item has been opened; the back button uses it to go back to the top-level
     * listing instead of closing the screen.
     */
    private boolean itemFlag = false;

    /**
     * Forwarded to mcFile unchanged, so the presenter decides whether the request is a move or a
     * copy.
     */
    private boolean isMove;
    /**
     * In save mode the screen gets a dialog theme, the list shows only folders, and confirm runs
     * the save chain instead of mcFile.
     */
    private boolean isSave;
    private View viewTop;

    //点击进去使用
    private String folderid = "";

    //点击进去返回使用
    private List<String> list = new ArrayList<>();

    //是否是加载更多
    private boolean flag = false;

    /**
     * Reset to 1 on refresh, navigation and folder creation, and pre-incremented by loadMore, so
     * it always holds the page last requested.
     */
    private int page = 1;

    //获取用户id
    private String userid = "";

    /** 创建文件夹后继续保存 */
    private boolean saveAfterCreate = false;
    /** 保存队列与索引，用于逐个保存文件到当前目录 */
    private final java.util.List<DiskBean> saveQueue = new java.util.ArrayList<>();
    /**
     * Index of the next queue entry to send; nextSave advances it before the request, so the reply
     * handler only has to call nextSave again.
     */
    private int saveIndex = 0;
    private int saveSuccessCount = 0;
    /** 失败总数（含重复） */
    private int saveFailCount = 0;
    /** 因「相同文件已存在」失败的条数 */
    private int saveRepeatCount = 0;
    /** 重复文件名，避免重复列出 */
    private final java.util.List<String> saveRepeatNames = new java.util.ArrayList<>();
    /** 其他失败原因消息（非重复错误，去重） */
    private final java.util.List<String> saveOtherMsgs = new java.util.ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 保存到网盘：使用对话框主题
        if (getIntent() != null && getIntent().getBooleanExtra("isSave", false)) {
            // The theme has to be set before super.onCreate so it takes effect when the window is
            // built; the extra is read directly because initIntent has not filled isSave yet.
            setTheme(R.style.Theme_MoveSaveDialog);
        }
        super.onCreate(savedInstanceState);
        // 保存到网盘：按屏幕比例设置对话框窗口的宽高
        if (getIntent() != null && getIntent().getBooleanExtra("isSave", false)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = AdaptiveUtils.dialogWidthByRatio(this, 0.92f);
            // Height is 82% of the screen height, so on a 2000 px tall display the window is 1640
            // px; width comes from AdaptiveUtils at a 0.92 ratio.
            lp.height = (int) (metrics.heightPixels * 0.82);
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void initView() {
        viewTop = findViewById(R.id.view_top);
        btnConfirm = findViewById(R.id.btn_confirm);
        createFile = findViewById(R.id.create_file);
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        tvCancel = findViewById(R.id.tv_cancel);
        rvList = findViewById(R.id.rv_list);
        pull = findViewById(R.id.pulltorefresh);

        setTransparentForWindow(viewTop);

        moveAdapter = new MoveAdapter(this);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(moveAdapter);
        // Listeners are attached only after moveAdapter exists, because initListener registers the
        // item click handler on it.
        initListener();
    }

    private void initListener(){
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty stack means the user is at least two levels deep, so back reopens
                // the nearest parent instead of the top level.
                if(list != null && list.size() > 0 ) {

                    page = 1;
                    flag = false;
                    // For example, with the stack ["5","9"] while showing folder 12, the screen
                    // reloads folder 9 and the stack becomes ["5"].
                    String s = list.get(list.size() - 1);
                    folderid = s;
                    //调用接口
                    mPresenter.list2(userid, String.valueOf(page), "25", s, folderId);

                    // The iterator removes every entry equal to the popped id, not only the last
                    // one, so duplicate ids cannot be revisited later.
                    Iterator<String> iterator = list.iterator();
                    while(iterator.hasNext()){
                        String next = iterator.next();

                        if(next.equals(s)){

                            iterator.remove();
                        }
                    }
                }else {
                    // 左上角返回：已进入子目录时回到初始目录，否则关闭页面
                    if (itemFlag) {
                        folderid = "";
                        itemFlag = false;
                        flag = false;
                        page = 1;
                        mPresenter.list(userid, String.valueOf(page), "25", folderId);
                    } else {
                        finish();
                    }
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        createFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save mode ignores folderId and type and saves the selected files into the folder
                // currently shown.
                if (isSave) {
                    // 保存到网盘：从选中文件中筛出文件（排除文件夹），逐个保存到当前目录
                    startSaveTo(folderid);
                    return;
                }

                // A non-empty folderId stands for a single item: type "file" sends it in the
                // file-id argument, anything else in the folder-id argument, and folderid is the
                // destination.
                if(!TextUtils.isEmpty(folderId)) {
                    if(type.equals("file")) {
                        mPresenter.mcFile(SPUtils.getInstance().getString("userid"),isMove, folderId, "", folderid);
                    }else {
                        mPresenter.mcFile(SPUtils.getInstance().getString("userid"),isMove, "", folderId, folderid);
                    }
                }else {
                    // Selected items are split into two comma-separated id strings; for example,
                    // files 3 and 7 plus folder 4 give "3,7" and "4".
                    StringBuilder fileStr = new StringBuilder();
                    StringBuilder filesStr = new StringBuilder();
                    for (DiskBean bean : beanList) {
                        if (bean.isSelect()) {
                            if ("file".equals(bean.getType())) {
                                fileStr.append(bean.getId() + ",");
                            } else {
                                filesStr.append(bean.getId() + ",");
                            }
                        }
                    }
                    // Strips the trailing comma; a builder with no selected items stays empty and
                    // is sent as an empty string.
                    if (!TextUtils.isEmpty(fileStr)) fileStr.deleteCharAt(fileStr.length() - 1);
                    if (!TextUtils.isEmpty(filesStr)) filesStr.deleteCharAt(filesStr.length() - 1);
                    mPresenter.mcFile(SPUtils.getInstance().getString("userid"), isMove, String.valueOf(fileStr), String.valueOf(filesStr), folderid);
                }

            }
        });

        pull.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {

                // Going back to page 1 with flag cleared makes the reply replace the list instead
                // of appending to it.
                page = 1;

                flag = false;

                if(TextUtils.isEmpty(folderid)){
                    //调用根目录接口
                    mPresenter.list(userid, String.valueOf(page), "25", folderId);
                }else {
                    //调用点进去的接口
                    mPresenter.list2(userid, String.valueOf(page), "25", folderid, folderId);
                }


                // The pull indicator is closed right away, before the reply arrives; showLoading
                // covers the wait until initAdapter or initAdapter2 hides it.
                pull.finishRefresh();

                showLoading();
            }

            @Override
            public void loadMore() {
                // flag makes the reply append; ++page raises the counter before it is sent, so
                // after page 1 the request asks for "2".
                flag = true;

                if(TextUtils.isEmpty(folderid)){
                    //调用根目录接口
                    mPresenter.list(userid, String.valueOf(++page), "25", folderId);
                }else {
                    //调用点进去的接口
                    mPresenter.list2(userid, String.valueOf(++page), "25", folderid, folderId);
                }

                pull.finishLoadMore();

                showLoading();
            }
        });

        moveAdapter.setOnItemClickListener(new MoveAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String id) {
                // The folder being left is pushed so back can return to it; the top level has an
                // empty id, is never pushed, and is reached again through itemFlag.
                if(!TextUtils.isEmpty(folderid)){
                    list.add(folderid);
                }

                flag = false;
                itemFlag = true;
                page = 1;

                //存入已经点击的多个id

                LogUtils.json(list);

                // An empty id still resets the paging state but sends no request, so the current
                // listing stays on screen.
                if(!TextUtils.isEmpty(id)) {
                    folderid = id;
                    //调用点进去的接口
                    mPresenter.list2(userid, String.valueOf(page), "25", folderid, folderId);
                }
            }
        });

        createFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewDiskDialog newDiskDialog = new NewDiskDialog(MoveActivity.this, "输入文件夹名称", "创建");
                // The dialog is shown before bt_new and et_diskname are looked up, so its content
                // view already exists when they are found.
                newDiskDialog.show();
                if (isSave) {
                    newDiskDialog.setSaveOptionVisible(true);
                }
                Button bt_new = newDiskDialog.findViewById(R.id.bt_new);
                EditText et_diskname = newDiskDialog.findViewById(R.id.et_diskname);
                bt_new.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String nameStr = et_diskname.getText().toString().trim();
                        if (!TextUtils.isEmpty(nameStr)) {
                            newDiskDialog.dismiss();
                            // Read from the dialog's save option; initFile1 and initFile2 check it
                            // to decide whether to start saving into the new folder.
                            saveAfterCreate = newDiskDialog.isSaveChecked();
                            String id = folderid;
                            // At the top level the folder is created with newFileDisk1 and no
                            // parent; otherwise newFileDisk2 creates it under the current folder.
                            if (TextUtils.isEmpty(id)) {
                                showLoading();
                                mPresenter.newFileDisk1(userid, nameStr);
                            } else {
                                showLoading();
                                mPresenter.newFileDisk2(userid, id, nameStr);
                            }
                        } else {
                            Toast.makeText(MoveActivity.this, "输入内容为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }

    @Override
    public void initData() {
        //获取传递过来的数据
        initIntent();
        //获取用户id
        userid = SPUtils.getInstance().getString("userid");


        // Without a stored user id nothing is loaded; the login screen opens and this one closes.
        if(!TextUtils.isEmpty(userid)) {
            // The presenter is created here, so every listener set in initView depends on initData
            // having run before the first click.
            mPresenter = new MovePresenter(this);
            //判断调用根目录的接口还是进入子目录的接口
            if(TextUtils.isEmpty(folderId)) {
                StringBuilder folderIds = new StringBuilder();
                if (beanList != null) {
                    for (DiskBean d : beanList) {
                        if (d.isSelect() && "folder".equalsIgnoreCase(d.getType())) {
                            folderIds.append(d.getId()).append(",");
                        }
                    }
                }
                if (folderIds.length() > 0) folderIds.deleteCharAt(folderIds.length() - 1);
                mPresenter.list(userid, String.valueOf(page), "25", folderIds.toString());
            }else {
                mPresenter.list(userid, String.valueOf(page), "25", folderId);
            }

            showLoading();

        }else {
            startActivity(new Intent(this, LoginPasswordActivity.class));
            finish();
        }
    }

    private void initIntent(){
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        folderId = intent.getStringExtra("folderId");
        type = intent.getStringExtra("type");
        // The extra may be missing, so beanList can be null; startSaveTo and initData check for
        // that.
        beanList = (List<DiskBean>) intent.getSerializableExtra("bean");

        isMove = intent.getBooleanExtra("isMove", false);
        isSave = intent.getBooleanExtra("isSave", false);
        // The null check allows for initIntent running before initView has found the button.
        if (isSave && btnConfirm != null) {
            btnConfirm.setText("保存到此目录");
        }

        if(!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
    }

    /** 保存：从选中文件中筛出文件类型，逐个保存到目标目录 */
    private void startSaveTo(String targetFolderId) {
        List<DiskBean> files = new java.util.ArrayList<>();
        if (beanList != null) {
            for (DiskBean b : beanList) {
                if (b.isSelect() && "file".equals(b.getType())) {
                    files.add(b);
                }
            }
        }
        // With no selected files no request is sent; the loading indicator is hidden so a chain
        // started after folder creation does not leave it showing.
        if (files.isEmpty()) {
            hideLoading();
            Toast.makeText(this, "请先选择要保存的文件", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every counter and list is reset, so a second save run does not carry over results from
        // an earlier one.
        saveQueue.clear();
        saveQueue.addAll(files);
        saveIndex = 0;
        saveSuccessCount = 0;
        saveFailCount = 0;
        saveRepeatCount = 0;
        saveRepeatNames.clear();
        saveOtherMsgs.clear();
        // The target becomes the current folder, because nextSave reads folderid for every file in
        // the queue.
        this.folderid = targetFolderId != null ? targetFolderId : "";
        nextSave();
    }

    /**
     * 从创建接口响应里解析新目录 id。
     */
    private String parseNewFolderId(DataBean dataBean) {
        try {
            Object data = dataBean.getData();
            // The reply's data must be a map with an "id" key; in any other case, or on any
            // exception, null is returned and the caller falls back to refreshing the list.
            if (data instanceof Map) {
                Object idObj = ((Map<?, ?>) data).get("id");
                if (idObj instanceof Number) {
                    // Numeric ids go through longValue, so a parsed value such as 15.0 becomes
                    // "15" instead of "15.0".
                    return String.valueOf(((Number) idObj).longValue());
                }
                if (idObj != null) {
                    return String.valueOf(idObj);
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    private void nextSave() {
        // The queue is finished once the index reaches its size; an empty queue never gets here,
        // because startSaveTo returns first.
        if (saveIndex >= saveQueue.size()) {
            if (saveFailCount > 0) {
                // For example, 3 saved, 1 duplicate named a.txt and 1 other error give the saved
                // count, then the duplicate count with a.txt, then "；" and the other error.
                StringBuilder msg = new StringBuilder(
                        "已保存到网盘 " + saveSuccessCount + " 个文件");
                if (saveRepeatCount > 0) {
                    msg.append("，").append(saveRepeatCount)
                            .append(" 个已在网盘中存在（未重复保存）");
                    if (!saveRepeatNames.isEmpty()) {
                        msg.append("：").append(TextUtils.join("、", saveRepeatNames));
                    }
                }
                if (!saveOtherMsgs.isEmpty()) {
                    if (saveRepeatCount > 0) {
                        msg.append("；");
                    }
                    // The number shown here is the count of distinct error messages, which can be
                    // lower than the number of files that failed for those reasons.
                    msg.append(saveOtherMsgs.size())
                            .append(" 个保存失败：")
                            .append(TextUtils.join("；", saveOtherMsgs));
                }
                // The dialog cannot be cancelled, so the screen closes only through its confirm
                // button.
                new AlertDialog.Builder(this)
                        .setTitle("保存结果")
                        .setMessage(msg.toString())
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .setCancelable(false)
                        .show();
            } else {
                Toast.makeText(this, "已保存到网盘 " + saveSuccessCount + " 个文件", Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        DiskBean bean = saveQueue.get(saveIndex);
        saveIndex++;
        // 目标目录 id，根目录传 0
        int parentId = TextUtils.isEmpty(folderid) ? 0 : Integer.parseInt(folderid);
        mPresenter.saveFile(parentId, bean.getId());
    }

    @Override
    public void initFile1(DataBean dataBean) {
        if(dataBean != null && dataBean.code == 0){
            // When save-after-create was chosen and the new id can be read, the chain runs into
            // that folder instead of refreshing the list.
            if (saveAfterCreate) {
                String newFolderId = parseNewFolderId(dataBean);
                if (newFolderId != null) {
                    // 去掉创建时的 loading，提示「创建成功」后直接进入保存阶段
                    hideLoading();
                    Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
                    startSaveTo(newFolderId);
                    return;
                }
            }
            // The loading shown for creation stays up until initAdapter hides it after the
            // top-level list reloads.
            Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            mPresenter.list(userid, String.valueOf(page), "25", folderId);
        }else if(dataBean != null){
            // The creation request failed, so no list request follows and the indicator is hidden
            // here.
            hideLoading();
            Toast.makeText(this, ""+dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initFile2(DataBean dataBean) {
        // Same flow as initFile1, except the refresh reloads the current folder with list2.
        if(dataBean != null && dataBean.code == 0){
            if (saveAfterCreate) {
                String newFolderId = parseNewFolderId(dataBean);
                if (newFolderId != null) {
                    // 去掉创建时的 loading，提示「创建成功」后直接进入保存阶段
                    hideLoading();
                    Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
                    startSaveTo(newFolderId);
                    return;
                }
            }
            Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
            page = 1;
            flag = false;
            //调用接口
            mPresenter.list2(userid, String.valueOf(page), "25", folderid, folderId);
        }else if(dataBean != null){
            hideLoading();
            Toast.makeText(this, ""+dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initAdapter(List<DiskBean> diskBeans) {
        hideLoading();
        // Filtering comes first, so in save mode a page holding only files is treated as empty.
        diskBeans = filterFolders(diskBeans);

        if(diskBeans != null && diskBeans.size() > 0){
            if(flag){
                moveAdapter.addData(diskBeans);
            }else {
                moveAdapter.setData(diskBeans);
            }
        }else{
            // An empty append page means the end of the list; a fresh listing with no entries
            // clears the adapter instead.
            if(flag){
                Toast.makeText(this, "我也是有底线的", Toast.LENGTH_SHORT).show();
            }else {
                moveAdapter.setData(null);
            }
        }
    }

    @Override
    public void initAdapter2(List<DiskBean> diskBeans) {
        hideLoading();
        // Same handling as initAdapter, for replies to list2.
        diskBeans = filterFolders(diskBeans);

        if(diskBeans != null && diskBeans.size() > 0){
            if(flag){
                moveAdapter.addData(diskBeans);
            }else {
                moveAdapter.setData(diskBeans);
            }
        }else{
            if(flag){
                Toast.makeText(this, "我也是有底线的", Toast.LENGTH_SHORT).show();
            }else {
                moveAdapter.setData(null);
            }
        }
    }

    /** 保存到网盘时只展示文件夹，不展示文件；否则原样返回 */
    private java.util.List<DiskBean> filterFolders(java.util.List<DiskBean> list) {
        // Every entry whose type is not exactly "file" is kept; outside save mode, or for a null
        // list, the input is returned as it is.
        if (isSave && list != null) {
            java.util.List<DiskBean> folders = new java.util.ArrayList<>();
            for (DiskBean b : list) {
                if (!"file".equals(b.getType())) {
                    folders.add(b);
                }
            }
            return folders;
        }
        return list;
    }

    @Override
    public void initmcFile(DataBean dataBean) {
        // On success the screen closes; on failure it stays open with the server message so the
        // user can choose again.
        if(dataBean != null && dataBean.code == 0){
            Toast.makeText(this, "已完成", Toast.LENGTH_SHORT).show();
            this.finish();
        }else if(dataBean != null){
            Toast.makeText(this, ""+dataBean.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initSaveFile(DataBean dataBean) {
        if (dataBean != null && dataBean.code == 0) {
            saveSuccessCount++;
        } else if (dataBean != null) {
            // 单文件失败：累计失败数，按原因分类（重复 vs 其它）
            saveFailCount++;
            String msg = dataBean.msg == null ? "" : dataBean.msg;
            // Duplicates are detected by that phrase in the message; the file name is what remains
            // after removing the phrase and both kinds of colon, so "相同文件已存在：a.txt" gives "a.txt".
            if (msg.contains("相同文件已存在")) {
                saveRepeatCount++;
                String fileName = msg.replace("相同文件已存在", "")
                        .replace(":", "").replace("：", "").trim();
                if (!saveRepeatNames.contains(fileName)) {
                    saveRepeatNames.add(fileName);
                }
            } else {
                // Other messages are kept once each, so several files failing for the same reason
                // add a single line to the summary.
                if (!saveOtherMsgs.contains(msg)) {
                    saveOtherMsgs.add(msg);
                }
            }
        }
        // 继续保存下一个
        nextSave();
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_move;
    }
}
