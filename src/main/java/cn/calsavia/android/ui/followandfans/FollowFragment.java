/*
 * Displays a paged, searchable list of users fetched for the userid saved in SPUtils, with a
 * follow toggle on each row. initView builds the RecyclerView, the FollowAdapter and the
 * listeners; initData then creates the presenter and starts the first fetch, and because initData
 * touches swipeRefreshLayout, initView must run first. Every fetch goes through getData using the
 * shared page and nickname fields, and the presenter answers through initAdapter on success or
 * onNetFail on failure. Refresh, search, close, onResume and refreshAdapter restart at page 0,
 * while load more reuses the page that initAdapter advanced.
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
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.followandfans.adapter.FollowAdapter;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;
import cn.calsavia.android.ui.followandfans.presenter.FollowAndFansPresenter;
import cn.calsavia.android.ui.note.MyNoteActivity;
import cn.calsavia.android.util.SPUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注列表
 */
public class FollowFragment extends BaseFragment<FollowAndFansPresenter>
        implements FollowAndFansContract.View {

    private static final String TAG = "FollowFragment";

    protected RecyclerView recycler_view;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected SearchView search_view;
    protected BaseQuickAdapter<FriendsBean.ListDTO, BaseViewHolder> noteAdapter;
    protected String mNoteTypeId;
    /**
     * Zero-based page asked for next. Each refresh, search or reload trigger sets it to 0; only
     * initAdapter moves it forward, to the server's pageNum plus one.
     */
    protected int page = 0;
    protected int pageSize = 30;
    /**
     * userid is read from SPUtils in initData and sent with every fetch and follow call; nickname
     * is the trimmed search text sent with each fetch, and it is emptied when the search view
     * closes.
     */
    protected String userid, nickname = "";
    /**
     * Set when a row body is tapped to open MyNoteActivity, so the next onResume skips its reload
     * once and the shown list is kept.
     */
    protected boolean isDetail = false;
    private boolean isHasMore = false;

    /**
     * The id is stored under "noteTypeId", the key initData reads back without a null check on the
     * arguments, so the fragment needs to be created here.
     */
    public static FollowFragment newInstance(String noteTypeId) {
        FollowFragment xDKFragment = new FollowFragment();
        Bundle bundle = new Bundle();
        bundle.putString("noteTypeId", noteTypeId);
        xDKFragment.setArguments(bundle);
        return xDKFragment;
    }

    @Override
    public void initView() {
        recycler_view = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        search_view = findViewById(R.id.search_view);
        recycler_view = findViewById(R.id.recycler_view);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(),
                R.color.holo_blue_dark));
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        List<FriendsBean.ListDTO> noteData = new ArrayList<>();
        noteAdapter = new FollowAdapter(noteData);
        recycler_view.setAdapter(noteAdapter);
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load more fetches the page already advanced by initAdapter; loadMoreToLoading
                // marks the module busy, which is what lets onNetFail detect it and call
                // loadMoreFail.
                noteAdapter.getLoadMoreModule().loadMoreToLoading();
                getData();
            }
        });
        noteAdapter.getLoadMoreModule().loadMoreComplete();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks for page 0 again; initAdapter replaces the list instead of
                // appending when the response's pageNum is 0.
                page = 0;
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Taps on the row body set isDetail, but avatar taps go through the child listener
                // below and leave it unset, so coming back from those reloads the list.
                FriendsBean.ListDTO item = noteAdapter.getItem(position);
                MyNoteActivity.startActivity(view.getContext(), "" + item.userid);
                isDetail = true;
            }
        });
        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                FriendsBean.ListDTO item = noteAdapter.getItem(position);
                if (view.getId() == R.id.item_btn_follow) {
                    // Unfollowing needs confirmation in a dialog, while following happens at once.
                    // In both cases the item's flag is changed locally before the presenter call,
                    // and choosing "否" changes nothing.
                    if (item.attentionStatus != null && item.attentionStatus) {
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("提示")
                                .setMessage("是否取消关注？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        item.attentionStatus = false;
                                        mPresenter.delFriendships(userid, "" + item.userid);
                                    }
                                })
                                .setNegativeButton("否", null).create().show();
                    } else {
                        item.attentionStatus = true;
                        mPresenter.addFriendships(userid, "" + item.userid);
                    }
                } else {
                    // Any other registered child view, here the avatar, opens that user's notes.
                    MyNoteActivity.startActivity(view.getContext(), "" + item.userid);
                }
            }
        });
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting sets the filter and fetches page 0 right away, with the spinner on.
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                nickname = query != null ? query.trim() : "";
                getData();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This records the text and restarts paging at 0. Nothing is fetched until submit,
                // the search icon, refresh or load more, and all of them use this value.
                nickname = newText != null ? newText.trim() : "";
                page = 0;
                return true;
            }
        });
        search_view.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                // Tapping the search icon uses whatever text the view already holds as the filter.
                nickname = search_view.getQuery().toString().trim();
                getData();
            }
        });
        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                nickname = "";
                page = 0;
                swipeRefreshLayout.setRefreshing(true);
                getData();
                // Returning false keeps SearchView's own close behavior of clearing and collapsing
                // the field, after the filter has been emptied and page 0 requested.
                return false;
            }
        });
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_follow;
    }

    @Override
    public void initData() {
        Bundle arguments = getArguments();
        mNoteTypeId = arguments.getString("noteTypeId");
        mPresenter = new FollowAndFansPresenter(this);
        // The same stored userid is the list owner in getFollows and the acting user in follow
        // changes.
        userid = SPUtils.getInstance().getString("userid");
        swipeRefreshLayout.setRefreshing(true);
        getData();
    }

    protected void getData() {
        // Single entry point for requests; the result arrives later in initAdapter or onNetFail,
        // which turn off the spinner that callers switched on.
        Log.i(TAG, "getData: " + page + ", nickname: " + nickname);
        mPresenter.getFollows(userid, nickname, page, pageSize);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a failed fetch the same page is requested again. Otherwise a return from a row tap
        // is skipped once, and any other resume reloads from page 0 with the spinner shown.
        if (mPresenter != null && mPresenter.IsGetDataError()) {
            getData();
        } else {

            if (this.isDetail) {
                this.isDetail = false;
            } else {
                this.page = 0;
                if (this.swipeRefreshLayout != null) {
                    this.swipeRefreshLayout.setRefreshing(true);
                }
                getData();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void initcode(DataBean bean) {

    }

    @Override
    public void initAdapter(FriendsBean friendsBean) {
        hideLoading();
        // A non-empty page 0 replaces the list and a non-empty later page is appended. An empty
        // later page ends load more with a toast, and an empty page 0 clears the list.
        List<FriendsBean.ListDTO> nDatas = friendsBean.list;
        if (nDatas != null) {
            for (int i = 0; i < nDatas.size(); i++) {
                // Every fetched row is marked as followed, so the adapter draws the followed
                // button for all of them.
                nDatas.get(i).attentionStatus = true;
            }
        }
        if (nDatas != null && nDatas.size() > 0) {
            if (friendsBean.pageNum != 0) {
                noteAdapter.addData(nDatas);
            } else {
                noteAdapter.setList(nDatas);
                swipeRefreshLayout.setRefreshing(false);
            }
            // With pageSize 30 and totle 75, pageNum 0 gives 75 > 30, so page becomes 1, and
            // pageNum 1 gives 75 > 60, so page becomes 2. pageNum 2 gives 75 > 90, which is false,
            // so load more ends.
            if (friendsBean.totle > (friendsBean.pageNum + 1) * pageSize) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page = (int) friendsBean.pageNum + 1;
            } else {
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            }
        } else {
            if (friendsBean.pageNum != 0) {
                Toast.makeText(getContext(), "我也是有底线的", Toast.LENGTH_SHORT).show();
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            } else {
                List<FriendsBean.ListDTO> newData = new ArrayList<>();
                noteAdapter.setList(newData);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onNetFail() {
        // The refresh spinner and any running load more are stopped; page and the list stay as
        // they were.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // loadMoreFail is only called while a load more is running, so a failed refresh leaves the
        // load-more state alone.
        if (noteAdapter != null && noteAdapter.getLoadMoreModule().isLoading()) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
        showToast("网络连接出错");
    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void refreshAdapter() {
        // Reloads from the first page with the spinner on; the null check covers a call made
        // before initView has run.
        page = 0;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        getData();
    }

}
