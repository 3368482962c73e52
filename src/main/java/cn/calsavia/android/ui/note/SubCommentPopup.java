/*
 * Shows a bottom sheet of replies under one comment, loaded 20 per page through
 * NoteModel.getCommentSubList with primarys as the first argument. Each refresh clears the list
 * and puts firstSubComment at its head, then appends server items whose id is not already present.
 * Like taps go to the listener and are also applied to the local item at once. A reply tap goes to
 * the listener and closes the sheet. The title count can rise after a load but is never lowered.
 */
package cn.calsavia.android.ui.note;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.ui.note.adapter.SubCommentAdapter;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteModel;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.List;

public class SubCommentPopup extends BottomPopupView {
    private int primarys;
    /**
     * Count shown in the title. loadData only replaces it with a larger value.
     */
    private int subCommentCount;
    /**
     * Pinned at the top of the list after every refresh, even before the server returns it.
     */
    private NoteComment firstSubComment;
    private String topLevelAuthorName;
    private OnSubCommentInteractionListener listener;

    private NoteModel noteModel;
    /**
     * One-based page number. Refresh resets it to 1 and load-more raises it before the request.
     */
    private int page = 1;
    private final int limit = 20;
    /**
     * loadData changes this list and then calls notifyDataSetChanged on the adapter.
     */
    private List<NoteComment> dataList = new ArrayList<>();
    private SubCommentAdapter adapter;

    private TextView tvTitle;
    private ImageView ivClose;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public interface OnSubCommentInteractionListener {
        void onLike(String userId, String commentId, String isLike);

        void onReply(String commentId, String username, String replyUserId);
    }

    public SubCommentPopup(@NonNull Context context, int primarys, int subCommentCount, NoteComment firstSubComment, String topLevelAuthorName, OnSubCommentInteractionListener listener) {
        super(context);
        this.primarys = primarys;
        this.subCommentCount = subCommentCount;
        this.firstSubComment = firstSubComment;
        this.topLevelAuthorName = topLevelAuthorName;
        this.listener = listener;
        this.noteModel = new NoteModel();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_sub_comments;
    }

    @Override
    protected int getMaxHeight() {
        // Caps the sheet at 75% of screen height, for example 1500 px on a 2000 px screen.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .75);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        tvTitle = findViewById(R.id.tvTitle);
        ivClose = findViewById(R.id.ivClose);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);

        // Shows the count when it is positive and a generic label otherwise.
        tvTitle.setText(subCommentCount > 0 ? subCommentCount + "条回复" : "全部回复");
        ivClose.setOnClickListener(v -> dismiss());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SubCommentAdapter(dataList, topLevelAuthorName);
        recyclerView.setAdapter(adapter);

        adapter.setOnCommentClickListener(new SubCommentAdapter.OnCommentClickListener() {
            @Override
            public void onLike(String userId, String commentId, String isLike) {
                // The local update only happens when a listener is set. The matching item is found
                // by comparing its id as a string with commentId.
                if (listener != null) {
                    listener.onLike(userId, commentId, isLike);
                    for (NoteComment item : dataList) {
                        if (String.valueOf(item.getId()).equals(commentId)) {
                            item.setLiked("1".equals(isLike));
                            // An isLike of "1" marks the item liked and adds one, for example 5
                            // becomes 6. Any other value unmarks it and subtracts one.
                            item.setLikeCount(item.getLikeCount() + ("1".equals(isLike) ? 1 : -1));
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onReply(String commentId, String username, String replyUserId) {
                if (listener != null) {
                    listener.onReply(commentId, username, replyUserId);
                    // Closes the sheet once the reply has been handed to the listener.
                    dismiss();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            loadData(true);
        });
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            page++;
            loadData(false);
        });
        adapter.getLoadMoreModule().setAutoLoadMore(true);

        // The first load runs as a refresh so the pinned comment is seeded into the list.
        loadData(true);
    }

    private void loadData(boolean isRefresh) {
        noteModel.getCommentSubList(primarys, page, limit, new CallObserver<NoteCommentListBean>() {
            @Override
            public void success(NoteCommentListBean response) {
                List<NoteComment> data = response != null ? response.getData() : null;
                // The title is only recalculated when the reply reports a positive total.
                if (response != null && response.getTotal() > 0) {
                    int total = response.getTotal();
                    boolean containsFirst = false;
                    if (firstSubComment != null && data != null) {
                        for (NoteComment item : data) {
                            if (item.getId() == firstSubComment.getId()) {
                                containsFirst = true;
                                break;
                            }
                        }
                    }
                    // Adds one when the pinned comment is not in this page. For example, a total
                    // of 12 gives 13, but an earlier count of 15 is kept by the max.
                    int recalculatedTotal = total + (firstSubComment != null && !containsFirst ? 1 : 0);
                    subCommentCount = Math.max(subCommentCount, recalculatedTotal);
                    tvTitle.setText(subCommentCount + "条回复");
                }
                if (isRefresh) {
                    dataList.clear();
                    if (firstSubComment != null) {
                        dataList.add(firstSubComment);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (data != null && !data.isEmpty()) {
                    // Skips server items whose id is already listed, so the pinned comment or an
                    // item shifted between pages is not shown twice.
                    for (NoteComment item : data) {
                        boolean exists = false;
                        for (NoteComment existing : dataList) {
                            if (existing.getId() == item.getId()) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) dataList.add(item);
                    }
                    // A short page, such as 7 of 20, ends load-more. A full page of 20 leaves it
                    // open for the next page.
                    if (data.size() < limit) {
                        adapter.getLoadMoreModule().loadMoreEnd();
                    } else {
                        adapter.getLoadMoreModule().loadMoreComplete();
                    }
                } else {
                    // A null or empty page also ends load-more, even on a refresh.
                    adapter.getLoadMoreModule().loadMoreEnd();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void fail(String errMsg) {
                // A failed refresh only stops the spinner, and the list already shown is kept.
                if (isRefresh) swipeRefreshLayout.setRefreshing(false);
                else {
                    // the failed page is requested again on retry
                    page--;
                    adapter.getLoadMoreModule().loadMoreFail();
                }
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
