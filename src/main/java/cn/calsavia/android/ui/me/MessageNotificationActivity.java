/*
 * Shows a paged list of comment notifications with pull-to-refresh, infinite scrolling, like
 * toggling and inline replies. initView wires the list, adapter and listeners, and initData
 * creates the presenter and loads the first page. Each load asks the presenter for page
 * currentPage of PAGE_SIZE items. The answer comes back through showMessageList, which replaces or
 * appends to messageList. Like and reply actions go through the presenter and return through
 * onLikeSuccess, which patches one row, and onReplySuccess, which reloads from page one.
 */
package cn.calsavia.android.ui.me;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.me.adapter.MessageNotificationAdapter;
import cn.calsavia.android.ui.me.contract.MessageNotificationContract;
import cn.calsavia.android.ui.me.presenter.MessageNotificationPresenter;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.util.StatueBarUtils;

import com.blankj.utilcode.util.BarUtils;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;

public class MessageNotificationActivity extends BaseActivity<MessageNotificationPresenter> implements MessageNotificationContract.View {

    private RecyclerView rvMessage;
    private SwipeRefreshLayout swipeRefresh;
    private MessageNotificationAdapter adapter;
    /**
     * Handed to the adapter at construction, then changed in place by showMessageList and
     * onLikeSuccess, each change followed by an adapter notify call.
     */
    private List<NoteComment> messageList = new ArrayList<>();
    
    /**
     * Pages are 1-based. Refresh and reply success reset this to 1, and load-more increments it
     * before each request.
     */
    private int currentPage = 1;
    /**
     * Sent with each request, and also the threshold for deciding whether another page may exist.
     */
    private static final int PAGE_SIZE = 20;

    @Override
    public void initView() {
        StatueBarUtils.setTransparentForWindow(this);
        StatueBarUtils.darkModeForM(this.getWindow(), true);
        // The window draws under the status bar, so a spacer sized to the status-bar height keeps
        // the content below it.
        View statusBarSpacer = findViewById(R.id.status_bar_spacer);
        int statusHeight = BarUtils.getStatusBarHeight();
        statusBarSpacer.getLayoutParams().height = statusHeight;

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        swipeRefresh = findViewById(R.id.swipe_refresh);
        rvMessage = findViewById(R.id.rv_message);

        rvMessage.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageNotificationAdapter(messageList, new MessageNotificationAdapter.OnMessageActionListener() {
            @Override
            public void onLikeClick(int position, NoteComment comment) {
                // Picks delete or add from the current liked flag. The row itself changes only
                // later, in onLikeSuccess.
                if (comment.isLiked()) {
                    mPresenter.likeCommentDel(comment.getId(), position);
                } else {
                    mPresenter.likeCommentAdd(comment.getId(), position);
                }
            }

            @Override
            public void onReplyClick(int position, NoteComment comment) {
                // A comment with no user gives an empty name in the dialog title.
                String username = comment.getUser() != null ? comment.getUser().getUsername() : "";
                new XPopup.Builder(MessageNotificationActivity.this)
                        .hasStatusBarShadow(true)
                        .autoOpenSoftInput(true)
                        .asInputConfirm("回复 " + username, "请输入回复内容", text -> {
                            // Blank or whitespace-only input shows a toast and sends nothing.
                            if (text == null || text.trim().isEmpty()) {
                                Toast.makeText(MessageNotificationActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Falls back to 0 when the comment has no user.
                            int targetUserId = comment.getUser() != null ? comment.getUser().getId() : 0;
                            // Fall back to the comment's own id when it has no parent or top-level comment
                            int parentIdForApi = comment.getParentId() != null && comment.getParentId() > 0
                                    ? comment.getParentId() : comment.getId();
                            // The primary id uses the same fallback: a comment with id 42,
                            // parentId 0 and primarys null sends 42 as the parent, direct and
                            // primary id.
                            int primaryIdForApi = comment.getPrimarys() != null && comment.getPrimarys() > 0
                                    ? comment.getPrimarys() : comment.getId();
                            int directCommentId = comment.getId();
                            String detailsId = String.valueOf(comment.getNotesLiteratureId());
                            mPresenter.addSubComment(text.trim(), comment.getCommentType(), detailsId, parentIdForApi, directCommentId, primaryIdForApi, targetUserId);
                        })
                        .show();
            }
        });
        swipeRefresh.setOnRefreshListener(() -> {
            // Restarting at page 1 makes showMessageList clear the list rather than append.
            currentPage = 1;
            loadData();
        });
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            // The page is advanced before loading, so showMessageList sees a page above 1 and
            // appends.
            currentPage++;
            loadData();
        });
        // Load-more then fires on its own when scrolling nears the end, without a tap.
        adapter.getLoadMoreModule().setAutoLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMore(true);
        rvMessage.setAdapter(adapter);
    }

    private void loadData() {
        mPresenter.getBeiCommentList(currentPage, PAGE_SIZE);
    }

    @Override
    public void initData() {
        mPresenter = new MessageNotificationPresenter(this);
        // loadData calls mPresenter, so the presenter must be created before this first request.
        loadData();
    }

    @Override
    public void showMessageList(List<NoteComment> data) {
        // Stops the refresh spinner for every page, including load-more results.
        swipeRefresh.setRefreshing(false);
        // Page 1 replaces the list; null data leaves it empty.
        if (currentPage == 1) {
            messageList.clear();
            if (data != null) messageList.addAll(data);
            adapter.notifyDataSetChanged();
            // A full page, such as 20 items, may have more after it, so load-more stays active. A
            // shorter page, such as 7 items, or null ends it.
            if (data != null && data.size() >= PAGE_SIZE) {
                adapter.getLoadMoreModule().loadMoreComplete();
            } else {
                adapter.getLoadMoreModule().loadMoreEnd();
            }
        } else {
            if (data != null && !data.isEmpty()) {
                // start is the old size: with 20 rows present and 20 new ones, rows 20 to 39 are
                // inserted.
                int start = messageList.size();
                messageList.addAll(data);
                adapter.notifyItemRangeInserted(start, data.size());
                if (data.size() < PAGE_SIZE) {
                    adapter.getLoadMoreModule().loadMoreEnd();
                } else {
                    adapter.getLoadMoreModule().loadMoreComplete();
                }
            } else {
                // An empty or null later page ends paging, and currentPage keeps its advanced
                // value.
                adapter.getLoadMoreModule().loadMoreEnd();
            }
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_message_notification;
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public void onLikeSuccess(int position, boolean isLiked) {
        // Ignores positions that no longer exist, such as after a refresh shrank the list.
        if (position < 0 || position >= messageList.size()) return;
        NoteComment c = messageList.get(position);
        c.setLiked(isLiked);
        // Adjusts the count locally by one instead of refetching: 5 becomes 6 on like and 4 on
        // unlike.
        c.setLikeCount(isLiked ? c.getLikeCount() + 1 : c.getLikeCount() - 1);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onReplySuccess(String message) {
        Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
        // Reloads from page 1 so the new reply shows up, dropping any pages loaded by scrolling.
        currentPage = 1;
        loadData();
    }
}
