/*
 * Shows a grid of one user's notes, paged 20 at a time through MyNotePresenter.getUserNoteList.
 * The zero-based page field decides what a reply does: page 0 replaces the list and later pages
 * append. page only advances after a full page arrives. Pull-to-refresh and a RESULT_OK from the
 * detail screen both restart at page 0, and a refresh is refused while a load-more request is
 * pending.
 */
package cn.calsavia.android.ui.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import cn.calsavia.android.ui.note.presenter.MyNotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class UserNoteFragment extends BaseFragment<MyNotePresenter> implements MyNoteContract.View {

    NoteAdapter noteAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private String userid;

    /**
     * Page index of the next request. It is raised in showUserNoteList only after a full page.
     */
    private int page = 0;

    /**
     * Page size sent with each request. showUserNoteList also compares reply sizes against it to
     * tell whether more pages remain.
     */
    private int pageSize = 20;

    private static final int REQUEST_CODE_DELETE = 1001;

    public static UserNoteFragment newInstance(String userId) {
        UserNoteFragment fragment = new UserNoteFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_note;
    }

    @Override
    public void initView() {
        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));
        swipeRefreshLayout.setRefreshing(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), AdaptiveUtils.waterfallSpanCount(getActivity())));
        noteAdapter = new NoteAdapter(null);
        mRecyclerView.setAdapter(noteAdapter);
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the current page, which was already advanced when the previous full
                // page arrived.
                getData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page here while a load-more is pending would make that pending reply
                // see page 0 and replace the list. So the refresh is dropped instead.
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
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                Note note = noteAdapter.getItem(i);
                Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                intent.putExtra("noteId", note.getId() + "");
                // Uses the user's userid string when it is non-empty and the numeric user id
                // otherwise. With no user object, the note's own userId is used.
                String us = note.getUser() != null ? (TextUtils.isEmpty(note.getUser().getUserid()) ? String.valueOf(note.getUser().getId()) : note.getUser().getUserid()) : String.valueOf(note.getUserId());
                intent.putExtra("userId", us);
                startActivityForResult(intent, REQUEST_CODE_DELETE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DELETE && resultCode == Activity.RESULT_OK) {
            // Reloads from the first page so a note changed or removed on the detail screen is
            // reflected.
            page = 0;
            getData();
        }
    }

    @Override
    public void initData() {
        userid = getArguments().getString("userId");
        mPresenter = new MyNotePresenter(this);
        Log.e("TAG", "initData: " + userid);
        getData();
    }

    private void getData() {
        mPresenter.getUserNoteList(userid, page, pageSize);
    }

    @Override
    public void onNetFail() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void hideLoading() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void showLoading(String msg) {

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
        // Page 0 replaces everything, which covers both the first load and any refresh.
        if (page == 0) {
            noteAdapter.setNewInstance(bean);
        } else {
            noteAdapter.addData(bean);
        }
        // A full page, for example 20 items at page 0, marks load-more complete and moves page to
        // 1. A shorter page, such as 13 items, ends load-more and leaves page unchanged.
        if (bean.size() == pageSize) {
            noteAdapter.getLoadMoreModule().loadMoreComplete();
            page++;
        } else {
            noteAdapter.getLoadMoreModule().loadMoreEnd();
        }

    }

    @Override
    public void onError() {
        hideLoading();
        // Only a load-more failure is reported to the load-more module. page was not advanced, so
        // a retry asks for the same page again.
        if (page > 0) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
    }

    @Override
    public void showUserNoteCollectList(List<Note> bean) {

    }
}
