/*
 * Shows a paged, pull-to-refresh waterfall grid of notes that match a search key, type and user id
 * taken from the fragment arguments. initView binds the views and wires the listeners, initData
 * creates the presenter and loads the first page, and getData sends the current page index to the
 * presenter, whose reply arrives in showSearchResults. The page field is shared by these paths: a
 * refresh or a new key resets it to 0, and each result that reports further items advances it, so
 * the next load-more asks for the following page.
 */
package cn.calsavia.android.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.RecommendationSearchBean;
import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.note.LNoteDetailActivity;
import cn.calsavia.android.ui.note.MyNoteActivity;
import cn.calsavia.android.ui.note.NoteDetailActivity;
import cn.calsavia.android.ui.note.adapter.NoteAdapter;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.search.contract.NetworkSearchContract;
import cn.calsavia.android.ui.search.presenter.NetworkSearchPresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.DataConverter;
import cn.calsavia.android.widgets.EmptyView;
import cn.calsavia.android.widgets.MingRecyclerView;
import cn.calsavia.android.widgets.SubTabLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.List;

public class SearchFragment extends BaseFragment<NetworkSearchPresenter> implements NetworkSearchContract.View {

    private MingRecyclerView recyclerView;
    private NoteAdapter noteAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EmptyView emptyView;
    /**
     * Zero-based index of the next page to request; NetworkSearchModel adds 1 before it calls the
     * server.
     */
    private int page = 0;
    private int pageSize = 10;
    private String searchKey, type, userid;
    /**
     * Set whenever a tap opens another activity; onResume clears it again.
     */
    private boolean isDetail = false;



    /**
     * 静态工厂方法，用于创建 SearchFragment 实例并传递参数
     * @param searchKey 搜索关键字
     * @param type 类型
     * @param userId 用户ID
     * @return SearchFragment 实例
     */
    public static SearchFragment newInstance(String searchKey, String type, String userId) {
        // The arguments live in a Bundle so that initView can read them again each time the view
        // is rebuilt.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("searchKey", searchKey);
        args.putString("type", type);
        args.putString("userid", userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragment 重用时更新搜索关键字
     * @param newSearchKey 新的搜索关键字
     */
    public void updateSearchKey(String newSearchKey) {
        this.searchKey = newSearchKey;
        refreshData(newSearchKey);
    }

    /**
     * 刷新 Fragment 数据
     * @param newSearchKey 新的搜索关键字
     */
    private void refreshData(String newSearchKey) {
        // 重新初始化视图
        initView();

        // 如果 presenter 为 null，重新创建
        if (mPresenter == null) {
            mPresenter = new NetworkSearchPresenter(this);
        }

        // 更新搜索参数
        this.searchKey = newSearchKey;
        // The new key is stored only after initView, because initView resets searchKey from the
        // arguments; type and user id still come from those arguments.
        this.type = getArguments().getString("type");
        this.userid = getArguments().getString("userid");

        // 重置分页
        this.page = 0;

        // 重新获取数据
        getData();
    }

    @Override
    public void initView() {
        // 从 Arguments 中获取参数
        searchKey = getArguments().getString("searchKey");
        type = getArguments().getString("type");
        userid = getArguments().getString("userid");

        // These views come from fragment_note (see bandLayout); that layout's sub-tab bar is
        // hidden because this list has no tabs.
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyView = findViewById(R.id.emptyView);
        SubTabLayout subTabLayout = findViewById(R.id.subTabLayout);
        subTabLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.holo_blue_dark));
        // The spinner is shown at once because initData starts the first load right after the view
        // is set up.
        swipeRefreshLayout.setRefreshing(true);


        // AdaptiveUtils picks the number of waterfall columns for the current activity.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(AdaptiveUtils.waterfallSpanCount(getActivity()), StaggeredGridLayoutManager.VERTICAL));
        // The adapter starts empty; the first result fills it through setNewInstance.
        noteAdapter = new NoteAdapter(null);
        recyclerView.setAdapter(noteAdapter);

        // Load-more requests whatever page showSearchResults last advanced to.
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            noteAdapter.getLoadMoreModule().loadMoreToLoading();
            getData();
        });
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Resetting page to 0 makes showSearchResults replace the list instead of appending to
            // it.
            page = 0;
            getData();
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                Note item = noteAdapter.getItem(position);
                // Notes of type 2 or 3, or notes that carry a fileSec or lb value, open
                // LNoteDetailActivity; all other notes open NoteDetailActivity, and the ids are
                // passed as strings.
                boolean isWater = item.getNoteTypeInt() == 2 || item.getNoteTypeInt() == 3 || item.getFileSec() != null || item.getLb() != null;
                Intent intent = new Intent(getActivity(), isWater ? LNoteDetailActivity.class : NoteDetailActivity.class);
                intent.putExtra("noteId",item.getId()+"");
                // The userId extra is added only when the note has a user.
                if (item.getUser() != null){
                    intent.putExtra("userId", item.getUser().getId()+"");
                }
                startActivity(intent);
                isDetail = true;
            }
        });
        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                Note item = noteAdapter.getItem(position);
                if (item != null) {
                    switch (view.getId()) {
                        // Tapping the ivPic child opens the author's MyNoteActivity; other child
                        // ids do nothing.
                        case R.id.ivPic:
                            if (item.getUser() != null) {
                                MyNoteActivity.startActivity(getActivity(), item.getUser().getId()+"");
                                isDetail = true;
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        mPresenter = new NetworkSearchPresenter(this);
        // A view made anew (after the tab was left) loads the list from its first page again.
        page = 0;
        getData();
    }

    private void getData() {
        mPresenter.searchFiles(userid, String.valueOf(page), String.valueOf(pageSize), searchKey, type);
    }

    @Override
    public void showLoading(String msg) {
    }

    @Override
    public void showSearchResults(SearchBean searchBean, boolean isFavorite) {
        List<Note> notes = transformToNoteList(searchBean);
        // Page 0 means a first load or a refresh, so the list is replaced; later pages are
        // appended.
        if (page == 0) {
            noteAdapter.setNewInstance(notes);
        } else {
            noteAdapter.addData(notes);
        }
        // More items exist when the total is larger than the count covered by the pages up to the
        // one returned. With a total of 25 and pageSize 10: page 0 gives 25 > 10, so page becomes
        // 1; page 1 gives 25 > 20, so page becomes 2; page 2 gives 25 > 30, which is false, so
        // load-more ends.
        if (searchBean.getTotle() > (searchBean.getPageNum() + 1) * pageSize) {
            noteAdapter.getLoadMoreModule().loadMoreComplete();
            page++;
        } else {
            noteAdapter.getLoadMoreModule().loadMoreEnd();
        }

        // This counts the whole adapter list, so an empty later page keeps the earlier items on
        // screen.
        if (noteAdapter.getItemCount() == 0) {
            emptyView.show();
        } else {
            emptyView.hide();
        }

        // 隐藏下拉刷新动画
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showRecommendationSearch(List<RecommendationSearchBean> dataBean, boolean isFavorite) {
        // This method is not used by SearchFragment
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isDetail) {
            isDetail = false;
        }
    }

    /**
     * 将SearchBean转换为NoteList
     */
    private List<Note> transformToNoteList(SearchBean searchBean) {
        return DataConverter.convertSearchBeanToNoteList(searchBean);
    }

    @Override
    public void showLoading() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideLoading() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_note;
    }
}
