/*
 * Shows one category's notes as a paged list that switches between a staggered waterfall grid and
 * a single column, following the home display preference. The parent passes in sub-categories with
 * setTabs, and they become a SubTabLayout row. Its first tab (id 0) stands for the page's own
 * category, and sub-categories with children get a "more" sheet for a third level. The chosen
 * filter is kept in subTypeId, and getData sends it, or mNoteTypeId when it is null or "-1", to
 * NotePresenter together with the shared page counter. showNoteListInfo drops replies for another
 * category or page, replaces or appends items, and advances page only while more results exist.
 */
package cn.calsavia.android.ui.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.note.adapter.NoteAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.BookshelfDisplayPrefs;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.widgets.EmptyView;
import cn.calsavia.android.widgets.MingRecyclerView;
import cn.calsavia.android.widgets.SubTabLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 笔记列表页：顶部子分类 Tab，「全部」是固定首项；
 * 带下级分类的子分类可通过「更多」弹出三级筛选。
 */
public class NoteFragment extends BaseFragment<NotePresenter> implements NoteContract.View {

    private String mNoteTypeId;               // 当前分类 id（"-1" = 全部）
    /**
     * True when the latest move went up (the finger's y fell or stayed), false when it went down.
     */
    boolean direction;
    int mFirstY;
    int mCurrentY;
    int marginTop;
    private NoteAdapter noteAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MingRecyclerView recyclerView;
    private String userid;
    /**
     * null means the page's own category; otherwise it holds the second- or third-level id that is
     * sent.
     */
    private String subTypeId;
    private List<NoteType> subTypes;          // 子分类列表
    private int pickedThirdId = -1;           // «更多» 弹层选中的三级 id（-1 = 停在二级）
    /**
     * 子分类 id -> 三级列表缓存，重新设置子分类时清空。
     */
    private final HashMap<Integer, List<NoteType>> thirdCache = new HashMap<>();
    private EmptyView emptyView;
    private SubTabLayout subTabLayout;
    private LinearLayout layout_head;
    /**
     * Zero-based count of pages already received. getData sends it as is, and a reply is accepted
     * only when its current_page is page + 1.
     */
    private int page=0;
    private int pageSize=10;
    /**
     * Measured 100 ms after the sub tabs are built and 0 until then. It caps the header height
     * while the list is dragged down.
     */
    int subTabHeight =0;
    /**
     * Reapplies the list or grid layout when the home display mode broadcast arrives. It is
     * registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver displayModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED".equals(intent.getAction())) {
                applyDisplayMode();
            }
        }
    };

    /**
     * The id is stored in the arguments so it survives re-creation of the fragment; initData reads
     * it back.
     */
    public static NoteFragment newInstance(String s) {
        NoteFragment fragment = new NoteFragment();
        Bundle bundle = new Bundle();
        bundle.putString("noteTypeId", s);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void initView() {
        // 暗黑模式下先铺好页面底色
        applyDarkModeBackground();
        recyclerView = (MingRecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        subTabLayout = (SubTabLayout) findViewById(R.id.subTabLayout);
        layout_head=(LinearLayout) findViewById(R.id.layout_head);
        emptyView = (EmptyView) findViewById(R.id.emptyView);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));
        // The spinner shows from the start and is stopped by the first reply or error.
        swipeRefreshLayout.setRefreshing(true);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(
                AdaptiveUtils.waterfallSpanCount(getActivity()), StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE keeps items where they were laid out instead of rebalancing columns
        // while scrolling.
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        // The adapter starts with no data; the first reply fills it through setNewInstance.
        noteAdapter = new NoteAdapter(null);
        recyclerView.setAdapter(noteAdapter);
        // 按首页显示模式（列表 / 瀑布）切换布局
        applyDisplayMode();
        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                noteAdapter.getLoadMoreModule().loadMoreToLoading();
                // Uses the current page, which showNoteListInfo advanced after the last successful
                // reply.
                getData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes the reply replace the list. The selected sub tab and
                // third-level pick stay as they are.
                page=0;
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Note note = noteAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                intent.putExtra("noteId", ""+note.getId());
                // A note without a user passes an empty user id.
                intent.putExtra("userId", note.getUser() == null ? "" : ""+note.getUser().getId());
                startActivity(intent);
                // Set when another screen is opened; onResume only clears it again.
                isDetail = true;
            }
        });
        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Note note = noteAdapter.getItem(position);
                if (note == null) {
                    return;
                }
                if(view.getId()==R.id.ivPic){
                    MyNoteActivity.startActivity(getActivity(),""+note.getUser().getId());
                    isDetail = true;
                }
            }
        });
        // 子分类切换：重新拉列表
        subTabLayout.setOnTabSelectListener(new SubTabLayout.OnTabSelectListener() {
            @Override
            public void onTabSelect(int id, String name) {
                // The fixed "全部" sub tab has id 0 and stands for the page's own category.
                subTypeId = id == 0 ? null : id + "";
                // Choosing a second-level tab drops any third-level pick, and page 0 makes the
                // reply replace the list. For example, tab 12 gives subTypeId "12", while tab 0
                // gives null and loads mNoteTypeId.
                pickedThirdId = -1;
                page = 0;
                swipeRefreshLayout.setRefreshing(true);
                getData();
            }
        });
        // 更多 -> 弹三级筛选
        subTabLayout.setOnMoreClickListener(new SubTabLayout.OnMoreClickListener() {
            @Override
            public void onMoreClick(SubTabLayout.TabItem current) {
                openThirdLevelSheet(current);
            }
        });
    }

    /**
     * 打开三级筛选弹层。
     */
    private void openThirdLevelSheet(SubTabLayout.TabItem current) {
        // No sheet opens for a tab without cached children, which is every tab added with more ==
        // false.
        if (current == null) return;
        List<NoteType> children = thirdCache.get(current.getId());
        if (children == null || children.isEmpty()) return;

        // Kept for the callback so "no third level" can fall back to this second-level id.
        final int parentId = current.getId();
        // 把三级列表转成 HomeSubCateSheet 用的 NoteType2
        List<NoteType2> data = new ArrayList<>();
        for (NoteType child : children) {
            NoteType2 t = new NoteType2();
            t.setId(child.getId());
            t.setName(child.getName());
            data.add(t);
        }

        HomeSubCateSheet.show(this, current.getName(), data, pickedThirdId,
                new HomeSubCateSheet.OnPickListener() {
                    @Override
                    public void onPick(int tagId, String tagName) {
                        // For example, picking tagId 57 sets subTypeId to "57" and the label to
                        // "细分 · name". A tagId of 0 or less sets subTypeId to the parent id and
                        // the label to plain "细分".
                        pickedThirdId = tagId;
                        // 选了三级就用三级 id，否则回退到二级 id
                        subTypeId = tagId > 0 ? String.valueOf(tagId) : String.valueOf(parentId);
                        // 把「更多」按钮标成激活态，提示用户在里面选了
                        if (subTabLayout != null) {
                            subTabLayout.setMoreState(true, tagId > 0 ? "细分 · " + tagName : "细分");
                        }
                        page = 0;
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
                        getData();
                    }
                });
    }

    @Override
    public void initData() {
        // getArguments() is non-null only for instances made through newInstance.
        mNoteTypeId = getArguments().getString("noteTypeId");
        mPresenter = new NotePresenter(this);
        userid = SPUtils.getInstance().getString("userid");

        // Does the same as setTabs for the common case where setTabs ran before this view existed
        // and only stored the list. thirdCache is keyed by second-level id so openThirdLevelSheet
        // can find the children.
        if (subTypes != null) {
            subTabLayout.clearTab();
            thirdCache.clear();
            pickedThirdId = -1;
            subTypeId = null;
            subTabLayout.addTab(0, "全部", false);
            for (NoteType sub : subTypes) {
                boolean more = sub.getSubTypes() != null && !sub.getSubTypes().isEmpty();
                subTabLayout.addTab(sub.getId(), sub.getName(), more);
                if (more) {
                    thirdCache.put(sub.getId(), sub.getSubTypes());
                }
            }
            // The 100 ms delay gives the tab row time to lay out so getHeight returns its measured
            // height. The header is then sized to match.
            subTabLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    subTabHeight = subTabLayout.getHeight();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout_head.getLayoutParams();
                    layoutParams.height= subTabHeight;
                }
            }, 100);
        }
        // Only category pages collapse the header. The all page never receives setTabs from
        // NoteFindFragment, so it has no sub tabs to hide.
        if (!"-1".equals(mNoteTypeId)) {
            // 跟随滑动方向收起 / 展开顶部子分类栏
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On each move, delta = current y − recyclerView's touch point y. For example,
                    // touch point 300 and current 280 give −20, so direction is true and a 120 px
                    // header shrinks to 100, never below 0. A delta of +30 grows it and caps it at
                    // subTabHeight + topMargin.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        RelativeLayout.LayoutParams layoutParams = null;
                        mFirstY = recyclerView.getTouchPointY();
                        mCurrentY = (int) event.getY();
                        Log.d("ttt", "mFirstY:" + mFirstY + " mCurrentY:" + mCurrentY);
                        layoutParams = (RelativeLayout.LayoutParams)layout_head.getLayoutParams();
                        if (mCurrentY - mFirstY > 0) {
                            direction = false;
                        } else {
                            direction = true;
                        }
                        Log.d("uuu", "top.margin:" +  layoutParams.height+" direction:"+direction);
                        if (direction) {
                            Log.d("uuu", "上滑"+ layoutParams.height);
                                if (layoutParams.height > 0) {
                                    layoutParams.height += (mCurrentY - mFirstY);
                                    if(layoutParams.height<0){
                                        layoutParams.height=0;
                                    }
                                    Log.d("uuu", "top2:" + layoutParams.topMargin);
                                    layout_head.requestLayout();
                                }
                        } else {
                                layoutParams.height+= (mCurrentY - mFirstY);
                                if(layoutParams.height>subTabHeight){
                                    layoutParams.height =subTabHeight+layoutParams.topMargin;
                                }
                                layout_head.requestLayout();

                        }
                    }
                    // Returns false so the RecyclerView still handles the touch and scrolls.
                    return false;
                }
            });
        } else {
            // 「全部」页：头部高度直接取子分类栏高度
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout_head.getLayoutParams();
            // subTabHeight is still 0 on the all page because no sub tabs were built, so the
            // header collapses.
            layoutParams.height= subTabHeight;
            layout_head.requestLayout();
        }
        // A view made anew (after the tab was left) loads the list from its first page again.
        page = 0;
        getData();
    }

    /**
     * 给当前页注入子分类列表。
     */
    public void setTabs(List<NoteType> tabs) {
        // The list is stored even before the view exists, so initData can build the tabs from it
        // later.
        this.subTypes = tabs;
        // Returns before any view work when subTabLayout is not created yet or there are no tabs.
        if (subTabLayout == null || tabs == null) {
            return;
        }
        subTabLayout.clearTab();
        thirdCache.clear();
        pickedThirdId = -1;
        subTypeId = null;
        // Id 0 is reserved for the fixed "全部" tab; onTabSelect maps it back to subTypeId == null.
        subTabLayout.addTab(0, "全部", false);
        for (NoteType sub : tabs) {
            boolean more = sub.getSubTypes() != null && !sub.getSubTypes().isEmpty();
            subTabLayout.addTab(sub.getId(), sub.getName(), more);
            if (more) {
                thirdCache.put(sub.getId(), sub.getSubTypes());
            }
        }
        subTabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                subTabHeight = subTabLayout.getHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_head.getLayoutParams();
                layoutParams.height = subTabHeight;
            }
        }, 100);
    }
    /**
     * 获取数据
     */
    private void getData() {
        // "-1" is treated like null, so the page's own category id is sent.
        if (subTypeId == null||"-1".equals(subTypeId)) {
            // pageSize is fixed at 10 and page is zero-based.
            mPresenter.getNoteListByCate(userid, null, null, mNoteTypeId, page, pageSize);
        } else {
            mPresenter.getNoteListByCate(userid, null, null, subTypeId, page, pageSize);
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_note;
    }

    @Override
    public void initData(DataBean dataBean, int actionType) {

    }

    private boolean isDetail = false;

    private boolean isHasMore = false;
    @Override
    public void onResume() {
        super.onResume();
        // 监听首页显示模式变化
        IntentFilter filter = new IntentFilter("cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED");
        try {
            // Registration is repeated on every resume and paired with onPause's unregister.
            // Exceptions, such as a repeated unregister, are ignored.
            requireContext().registerReceiver(displayModeReceiver, filter);
        } catch (Exception ignored) {
        }
        // Applied again on resume because the mode may have changed while paused, when no
        // broadcast could be received.
        applyDisplayMode();
        if (isDetail) {
            isDetail = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            requireContext().unregisterReceiver(displayModeReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * 按首页显示模式切换列表 / 瀑布布局，并同步子分类栏强调色。
     */
    private void applyDisplayMode() {
        boolean listMode = BookshelfDisplayPrefs.isHomeListMode();
        if (noteAdapter != null) {
            noteAdapter.setListMode(listMode);
            // A full rebind is needed because the item layout depends on the mode.
            noteAdapter.notifyDataSetChanged();
        }
        if (subTabLayout != null) {
            subTabLayout.setAccentColor(AppThemeManager.getAccentColor());
        }
        if (recyclerView == null) {
            return;
        }
        // The layout manager is replaced only when its type differs, so repeated calls keep the
        // current manager and its scroll position.
        RecyclerView.LayoutManager current = recyclerView.getLayoutManager();
        if (listMode) {
            if (!(current instanceof LinearLayoutManager)) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        } else {
            if (!(current instanceof StaggeredGridLayoutManager)) {
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(
                        AdaptiveUtils.waterfallSpanCount(getActivity()), StaggeredGridLayoutManager.VERTICAL);
                manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                recyclerView.setLayoutManager(manager);
            }
        }
    }

    /** 收起首页的加载浮层 */
    private void notifyHomeLoaded() {
        // Walks up the parent chain to the nearest NoteMainFragment. If there is none, no overlay
        // is hidden.
        Fragment parent = getParentFragment();
        while (parent != null && !(parent instanceof NoteMainFragment)) {
            parent = parent.getParentFragment();
        }
        if (parent instanceof NoteMainFragment) {
            ((NoteMainFragment) parent).hideLoadingOverlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String cateId) {
        // 数据回来后收起首页加载浮层
        notifyHomeLoaded();
        Log.e("TAG", "showNoteListInfo: "+page+"noteTypeId"+cateId );
        // Same rule getData uses to pick the id it sent.
        String requestedId = (subTypeId == null || "-1".equals(subTypeId)) ? mNoteTypeId : subTypeId;
        // A reply for a category other than the one now selected is dropped, e.g. a late reply
        // after switching sub tabs quickly.
        if (cateId != null && !cateId.equals(requestedId)) return;
        // current_page counts from 1, so a reply for another page than the next one is stale.
        if (bean.getCurrent_page() > 0 && bean.getCurrent_page() != page + 1) return;
        if (subTypeId != null && subTypeId.equals(cateId)) {
            // Page 0 replaces the items and later pages append to them.
            List<Note> list = bean.getData();
            if (page == 0) {
                noteAdapter.setNewInstance(list);
            } else {
                noteAdapter.addData(list);
            }
            // page is advanced only when more data exists, so the next load more asks for page +
            // 1. Otherwise loadMoreEnd stops further loads and page stays unchanged.
            if (bean.isHas_more()) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page++;
                isHasMore = true;
            } else {
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            }
            // The empty view depends on the adapter's total count after this update, not on this
            // reply alone.
            if (noteAdapter.getItemCount() == 0) {
                emptyView.show();
            } else {
                emptyView.hide();
            }
        } else {
            List<Note> list = bean.getData();
            if (page == 0) {
                noteAdapter.setNewInstance(list);
            } else {
                noteAdapter.addData(list);
            }
            if (bean.isHas_more()) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page++;
                isHasMore = true;
            } else {
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            }
            if (noteAdapter.getItemCount() == 0) {
                emptyView.show();
            } else {
                emptyView.hide();
            }
        }
        // Stops the spinner for both pull-to-refresh and the initial load.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showErrorMsg(String msg) {
        Log.e("TAG", "showErrorMsg: "+msg );
        // On error the spinner and any running load more stop. The page is unchanged, so a retry
        // requests the same page again.
        notifyHomeLoaded();
        // loadMoreFail is called only while a load more is running, so the footer offers a retry.
        if (noteAdapter != null && noteAdapter.getLoadMoreModule().isLoading()) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void showNoteCate(List<NoteType> dataBean) {

    }

    @Override
    public void showNoteCate2(List<NoteType2> bean) {

    }

    @Override
    public void showFollowNote(FollowListBean note) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {

    }

    @Override
    public void onNetFail() {
        showToast("网络请求异常");
    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void publishSuccess(DataBean dataBean) {

    }

    @Override
    public void publishFail(String msg) {

    }

    @Override
    public void onGetUserInfo(LoginBean bean) {

    }

    @Override
    public void onFileUpload(String fid) {

    }

    @Override
    public void showLNoteCate(List<NoteType> noteTypes) {

    }

    /**
     * 暗黑模式下给根布局设置页面底色，并让子树跟随主题。
     */
    private void applyDarkModeBackground() {
        // Any theming exception is swallowed, and nothing is painted while the root view is
        // missing.
        try {
            View v = getView();
            if (v == null) return;
            if (AppThemeManager.isDarkMode()) {
                v.setBackground(AppThemeManager.pageBackground(requireContext()));
                ThemeUi.applyToTree(v);
            }
        } catch (Exception ignored) { }
    }
}
