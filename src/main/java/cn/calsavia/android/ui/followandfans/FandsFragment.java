/*
 * Shows the fans tab: a paged list of the current user's fans, which can be filtered by a nickname
 * typed in the search view. Every trigger (the first load, pull-to-refresh, load-more, and search
 * submit, button or close) sets the shared page and nickname fields and then calls getData. The
 * presenter answers through initAdapter, which appends or replaces rows and moves page forward, or
 * through onNetFail. initView must run before initData, because initData uses the refresh layout
 * that initView looks up.
 */
package cn.calsavia.android.ui.followandfans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.ui.followandfans.adapter.FansAdapter;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;
import cn.calsavia.android.ui.followandfans.presenter.FollowAndFansPresenter;
import cn.calsavia.android.ui.note.MyNoteActivity;
import cn.calsavia.android.util.SPUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class FandsFragment extends FollowFragment implements FollowAndFansContract.View {

    private static final String TAG = "FandsFragment";
    private boolean isHasMore = false;

    /**
     * Stores noteTypeId in the fragment arguments, which is where initData reads it back.
     */
    public static FandsFragment newInstance(String noteTypeId) {

        FandsFragment fragment = new FandsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("noteTypeId", noteTypeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initView() {
        recycler_view = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        search_view = findViewById(R.id.search_view);
        recycler_view = findViewById(R.id.recycler_view);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        List<FriendsBean.ListDTO> homeList = new ArrayList<>();
        noteAdapter = new FansAdapter(homeList);
        recycler_view.setAdapter(noteAdapter);
        // Load-more fetches whatever page initAdapter last set. That value only moves forward when
        // the server reports more rows.
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                noteAdapter.getLoadMoreModule().loadMoreToLoading();
                getData();
            }
        });
        noteAdapter.getLoadMoreModule().loadMoreComplete();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 0 makes initAdapter replace the list rather than append to it.
                page = 0;
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                FriendsBean.ListDTO item = noteAdapter.getItem(position);
                MyNoteActivity.startActivity(view.getContext(), item.userid + "");
                isDetail = true;
            }
        });

        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                FriendsBean.ListDTO item = noteAdapter.getItem(position);
                // Only the follow button toggles follow state. Taps on any other child view open
                // that user's notes.
                if (view.getId() == R.id.item_btn_follow) {
                    if (item.attentionStatus != null && item.attentionStatus) {
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("提示")
                                .setMessage("是否取消关注？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The local flag changes as soon as the user confirms,
                                        // before the server call returns.
                                        item.attentionStatus = false;
                                        mPresenter.delFriendships(userid, item.userid + "");
                                    }
                                })
                                .setNegativeButton("否", null)
                                .create()
                                .show();
                    } else {
                        // Following happens at once. Only unfollowing asks for confirmation.
                        item.attentionStatus = true;
                        mPresenter.addFriendships(userid, item.userid + "");
                    }
                } else {
                    MyNoteActivity.startActivity(view.getContext(), item.userid + "");
                }
            }
        });

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                // A null query is treated as an empty nickname, which is the unfiltered list.
                nickname = (query != null) ? query.trim() : "";
                getData();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing records the trimmed name and restarts paging at 0. A fetch happens only
                // on submit, on the search button or on close.
                nickname = (newText != null) ? newText.trim() : "";
                page = 0;
                return true;
            }
        });

        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                nickname = "";
                page = 0;
                swipeRefreshLayout.setRefreshing(true);
                getData();
                // Returning false leaves SearchView's default close handling in place, which
                // clears and collapses the field.
                return false;
            }
        });
        search_view.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                nickname = search_view.getQuery().toString().trim();
                getData();
            }
        });
    }

    @Override
    public void initData() {
        // Relies on the arguments set by newInstance. If the fragment is created any other way,
        // getArguments returns null here.
        mNoteTypeId = getArguments().getString("noteTypeId");
        mPresenter = new FollowAndFansPresenter(this);
        // The stored user id is the subject of the fans query and of follow and unfollow requests.
        userid = SPUtils.getInstance().getString("userid");
        // The spinner stays on until initAdapter or onNetFail clears it.
        swipeRefreshLayout.setRefreshing(true);
        getData();
    }

    @Override
    protected void getData() {
        Log.i(TAG, "getData: " + page + ", nickname: " + nickname);
        // The response's pageNum, not the requested page, decides later whether initAdapter
        // appends or replaces.
        mPresenter.getFans(userid, nickname, page, pageSize);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void initAdapter(FriendsBean loginBean) {
        hideLoading();
        List<FriendsBean.ListDTO> list = loginBean.list;
        if (list != null && list.size() > 0) {
            // A nonzero pageNum appends the rows. Page 0 replaces the list and stops the refresh
            // spinner.
            if (loginBean.pageNum != 0) {
                noteAdapter.addData(list);
            } else {
                noteAdapter.setList(list);
                swipeRefreshLayout.setRefreshing(false);
            }
            // Example with pageSize 10 and totle 25: page 0 gives 25 > 10, so page becomes 1. Page
            // 1 gives 25 > 20, so page becomes 2. Page 2 gives 25 > 30, which is false, so
            // load-more ends.
            if (loginBean.totle > (loginBean.pageNum + 1) * pageSize) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page = loginBean.pageNum + 1;
            } else {
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            }
        } else {
            // An empty later page means the end has been passed, so the user gets a toast and
            // load-more ends. An empty first page clears the list to an empty one.
            if (loginBean.pageNum != 0) {
                Toast.makeText(getContext(), "我也是有底线的", Toast.LENGTH_SHORT).show();
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            } else {
                ArrayList<FriendsBean.ListDTO> list1 = new ArrayList<>();
                noteAdapter.setList(list1);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onNetFail() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The footer is marked as failed only when a load-more was in progress. A failed refresh
        // only stops the spinner.
        if (noteAdapter != null && noteAdapter.getLoadMoreModule().isLoading()) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
        showToast("网络连接出错");
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_fands;
    }

    /**
     * The fans list has no use for code results or loading text, so these contract callbacks are
     * empty.
     */
    @Override
    public void initcode(DataBean dataBean) {

    }

    @Override
    public void showLoading(String loadStr) {

    }
}
