/*
 * Shows a two-level category picker and returns the chosen child category to the caller. The
 * top-level list comes from the "noteTypes" intent extra, and the "tab_index" extra picks which
 * presenter request fetches a tapped item's children. The child list arrives through showNoteCate2
 * or showNoteSecCate. Either one swaps the adapter's contents and sets tagIndex to 1. Tapping a
 * child sends it back with RESULT_OK, and back (icon or key) at the child level restores the
 * top-level list.
 */
package cn.calsavia.android.ui.note;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.about.contract.AboutContract;
import cn.calsavia.android.ui.note.adapter.SelectCateAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.List;

public class SelectCateActivity extends BaseActivity<NotePresenter> implements AboutContract.View, View.OnClickListener, NoteContract.View {

    /**
     * Read by the item click and by both back paths. It is only ever set to 1 or decremented from
     * 1, so it stays 0 or 1.
     */
    private int tagIndex;

    private List<NoteType> noteTypes;

    private SelectCateAdapter mAdapter;

    /**
     * Name of the top-level item last tapped. It becomes the prefix of the returned child's name,
     * for example "Food" plus child "Cake" gives "Food/Cake".
     */
    private String parentName;

    /**
     * Read from "tab_index" with a default of 0. Only 0 and 1 start a child request.
     */
    private int tabIndex;

    @Override
    public int bandLayout() {
        return R.layout.activity_select_cate;
    }

    @Override
    public void initView() {
        mPresenter = new NotePresenter(this);
        // Kept in the field so the back paths can put the top-level list back after a child list
        // replaced it.
        noteTypes = getIntent().getParcelableArrayListExtra("noteTypes");
        tabIndex = getIntent().getIntExtra("tab_index", 0);
        View viewTop = findViewById(R.id.view_top);
        TextView title = findViewById(R.id.title);
        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SelectCateAdapter(noteTypes);
        mRecyclerView.setAdapter(mAdapter);
        setTransparentForWindow(viewTop);
        title.setText("选择分类");
        findViewById(R.id.iv_back).setOnClickListener(this);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                NoteType noteType = mAdapter.getItem(i);
                // tagIndex 0 means the top-level list from the intent is shown and 1 means a child
                // list is shown. It is raised when a child list arrives.
                if (tagIndex == 0) {
                    parentName = noteType.getName();
                    // Tab 0 passes the numeric id and tab 1 passes it as a string. With any other
                    // tab value nothing is requested and the list stays at the top level.
                    if (tabIndex == 0) {
                        mPresenter.getNoteCate2(noteType.getId());
                    } else if (tabIndex == 1) {
                        mPresenter.getNoteSecCate2(noteType.getId() + "");
                    }
                } else {
                    // Reuses the launching intent, so its original extras go back to the caller
                    // alongside "noteType".
                    Intent intent = getIntent();
                    // Renames the item object in place before it is returned.
                    noteType.setName(parentName + "/" + noteType.getName());
                    intent.putExtra("noteType", noteType);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // At the child level the back icon only returns to the top-level list. At the top
                // level it closes the screen.
                if (tagIndex == 1) {
                    tagIndex--;
                    mAdapter.setNewInstance(noteTypes);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tagIndex == 1) {
                tagIndex--;
                mAdapter.setNewInstance(noteTypes);
                // Returns without calling super, so the default back handling that would close the
                // activity is skipped for this press.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onNetFail() {
        showToast("网络请求异常");
    }

    @Override
    public void showNoteCate(List<NoteType> beans) {
    }

    @Override
    public void showLNoteCate(List<NoteType> bean) {
    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String key) {

    }

    @Override
    public void showNoteCate2(List<NoteType2> bean) {
        // Only the first entry's subTypes are shown. An empty reply list keeps the top level.
        if (bean.isEmpty()) {
            return;
        }
        // This local shadows the field, so the top-level list in the field stays intact for going
        // back.
        List<NoteType> noteTypes = bean.get(0).getSubTypes();
        tagIndex = 1;
        mAdapter.setNewInstance(noteTypes);
    }

    @Override
    public void showNoteSecCate(List<NoteType2> bean) {
        // Same handling as showNoteCate2, with the reply also written to the log first.
        Log.e("TAG", "showNoteSecCate: " + bean);
        if (bean.isEmpty()) {
            return;
        }
        List<NoteType> noteTypes = bean.get(0).getSubTypes();
        tagIndex = 1;
        mAdapter.setNewInstance(noteTypes);
    }

    @Override
    public void onFileUpload(String imageUrl) {

    }

    @Override
    public void onGetUserInfo(LoginBean bean) {

    }

    @Override
    public void showFollowNote(FollowListBean followListBean) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean followListBean) {

    }

    @Override
    public void responseUpdate(DataBean bean) {

    }

    @Override
    public void initData(DataBean bean, int requestCode) {

    }

    @Override
    public void publishSuccess(DataBean bean) {

    }

    @Override
    public void publishFail(String errMsg) {

    }
}
