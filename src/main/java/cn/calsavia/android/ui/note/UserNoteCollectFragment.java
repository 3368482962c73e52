/*
 * Shows a grid of the notes a user has collected, fetched in one request by
 * MyNotePresenter.getUserNoteCollectList for the userId argument. There is no paging:
 * pull-to-refresh and a RESULT_OK from the detail screen both repeat the same request. Each reply
 * replaces the whole adapter list. Tapping an item opens its detail screen, picked by the note's
 * type.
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

import java.util.ArrayList;
import java.util.List;

public class UserNoteCollectFragment extends BaseFragment<MyNotePresenter> implements MyNoteContract.View {

    NoteAdapter noteAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private String userid;

    /**
     * Any RESULT_OK coming back under this code triggers a reload, whatever the detail screen did.
     */
    private static final int REQUEST_CODE_DELETE = 1001;

    public static UserNoteCollectFragment newInstance(String userId) {
        UserNoteCollectFragment fragment = new UserNoteCollectFragment();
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
        // The spinner starts on and is cleared by hideLoading on both success and error.
        swipeRefreshLayout.setRefreshing(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), AdaptiveUtils.waterfallSpanCount(getActivity())));
        // Starts empty. It is filled when the first reply arrives.
        noteAdapter = new NoteAdapter(null);
        mRecyclerView.setAdapter(noteAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                Note note = noteAdapter.getItem(i);
                if (note != null) {
                    // A collected item may wrap the real note. When it does, the id, type and user
                    // are read from the inner note.
                    if (note.getNote() != null) {
                        note = note.getNote();
                    }
                    // Type 2 opens LNoteDetailActivity. Every other type opens NoteDetailActivity.
                    Intent intent = new Intent(getActivity(), note.getNoteTypeInt() == 2 ? LNoteDetailActivity.class : NoteDetailActivity.class);
                    intent.putExtra("noteId", note.getId() + "");
                    String userId;
                    if(note.getUser()!=null) {
                        // Uses the user's userid string when it is non-empty and the numeric user
                        // id otherwise. With no user object, the note's own userId is used.
                        userId = TextUtils.isEmpty(note.getUser().getUserid())?String.valueOf(note.getUser().getId()) :
                                note.getUser().getUserid();
                    } else {
                        userId = String.valueOf(note.getUserId());
                    }
                    intent.putExtra("userId", userId);
                    startActivityForResult(intent, REQUEST_CODE_DELETE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DELETE && resultCode == Activity.RESULT_OK) {
            getData();
        }
    }

    @Override
    public void initData() {
        userid = getArguments().getString("userId");
        mPresenter = new MyNotePresenter(this);
        // Logs the userId read from the arguments.
        Log.e("TAG", "initData: " + userid);
        getData();
    }

    private void getData() {
        mPresenter.getUserNoteCollectList(userid);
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

    }

    @Override
    public void showUserNoteCollectList(List<Note> bean) {
        hideLoading();
        // A null reply becomes an empty list, so the grid is cleared rather than left holding old
        // items.
        noteAdapter.setNewInstance(bean == null ? new ArrayList<Note>() : bean);
    }

    @Override
    public void onError() {
        // An error only stops the spinner, and the notes already shown stay.
        hideLoading();
    }
}
