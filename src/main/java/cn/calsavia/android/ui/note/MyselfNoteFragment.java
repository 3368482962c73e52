/*
 * Shows one user's notes as a paged grid, loaded through the presenter's getUserNoteSecList and
 * displayed by showUserNoteList. The page counter is shared by load-more, pull-to-refresh and the
 * result from the detail screen. Refresh and an OK result reset the counter to 0. showUserNoteList
 * replaces the list on page 0, appends on later pages, and advances the page only when a full page
 * arrives. onError stops the refresh spinner and, after the first page, marks the load-more as
 * failed.
 */
package cn.calsavia.android.ui.note;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.note.adapter.NoteAdapter;
import cn.calsavia.android.ui.note.contract.MyNoteContract;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.UserBean;
import cn.calsavia.android.ui.note.presenter.MyNotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class MyselfNoteFragment extends BaseFragment<MyNotePresenter> implements MyNoteContract.View {
    NoteAdapter noteAdapter;
    private String userid;
    /**
     * A zero-based page index sent to the presenter; it is advanced only by showUserNoteList.
     */
    private int page = 0;
    private int pageSize = 20;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * initData reads the arguments without a null check, so the fragment must be created through
     * this factory.
     */
    public static MyselfNoteFragment newInstance(String userid) {
        MyselfNoteFragment fragment = new MyselfNoteFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userid);
        fragment.setArguments(bundle);
        return fragment;
    }
    private static final int REQUEST_CODE_DELETE = 1001;

    @Override
    public int bandLayout() {
        return R.layout.fragment_note;
    }

    @Override
    public void initView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));
        // The spinner is on from the start and stays on until the first result or error calls
        // hideLoading.
        swipeRefreshLayout.setRefreshing(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), AdaptiveUtils.waterfallSpanCount(getActivity())));
        noteAdapter = new NoteAdapter(null);
        recyclerView.setAdapter(noteAdapter);
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getData();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is refused while a load-more is running, so the two requests cannot
                // both change page.
                if (noteAdapter.getLoadMoreModule().isLoading()) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                page = 0;
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Note note = noteAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), LNoteDetailActivity.class);
                intent.putExtra("noteId", note.getId() + "");
                // The detail screen gets the note user's userid if it is not empty, otherwise that
                // user's numeric id, or the note's own userId when there is no user object.
                intent.putExtra("userId",note.getUser()!=null?(TextUtils.isEmpty(note.getUser().getUserid())?note.getUser().getId()+"":note.getUser().getUserid()):note.getUserId()+"");
                // The request code is checked in onActivityResult to decide whether to reload.
                startActivityForResult(intent, REQUEST_CODE_DELETE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload from the first page when the detail screen returns RESULT_OK
        if (requestCode == REQUEST_CODE_DELETE) {
            if (resultCode == -1) {
                page = 0;
                getData();
            }
        }
    }

    @Override
    public void initData() {
        // getString is used here without a fallback, so the id stays null if the bundle lacks
        // "userId".
        userid = getArguments().getString("userId");
        mPresenter = new MyNotePresenter(this);
        Log.e("TAG", "initData: " + userid);
        getData();
    }

    private void getData() {
        mPresenter.getUserNoteSecList(userid, page, pageSize);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void hideLoading() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showUserInfo(LoginBean bean) {

    }



    @Override
    public void showUserNoteList(List<Note> bean) {
        hideLoading();
        if (bean == null) {
            bean = new ArrayList<>();
        }
        // For example, if page 0 returns 20 notes, the list is replaced and page becomes 1. If the
        // next load returns 12, they are appended, the load-more ends and page stays at 1.
        if (page == 0) {
            noteAdapter.setNewInstance(bean);
        } else {
            noteAdapter.addData(bean);
        }
        // When the total is an exact multiple of pageSize, one extra request returns an empty
        // page, and that empty page ends loading.
        if (bean.size() == pageSize) {
            noteAdapter.getLoadMoreModule().loadMoreComplete();
            page++;
        } else {
            noteAdapter.getLoadMoreModule().loadMoreEnd();
        }
    }

    @Override
    public void showUserNoteCollectList(List<Note> bean) {
    }

    @Override
    public void onNetFail() {

    }

    @Override
    public void onError() {
        hideLoading();
        // A failure on the first page only stops the spinner; load-more failure is shown only for
        // later pages.
        if (page > 0) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void refreshAdapter() {

    }
}
