/*
 * Shows a paged list of notes for one category, with a strip of child-category tabs and an
 * optional sheet for picking a third-level category. initData reads the category id and content
 * type from the arguments, creates the presenter and requests the first page. getData sends
 * subTypeId, or mNoteTypeId when no sub-category is chosen, together with the shared page counter.
 * showNoteListInfo replaces or appends the results and advances page only while more exist. Tab
 * selection, pull-to-refresh and sheet picks reset page to 0 before calling getData, while
 * load-more requests the page already advanced. The grid or list mode is reapplied on resume and
 * on a broadcast received while resumed.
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
import cn.calsavia.android.ui.note.adapter.LNoteAdapter;
import cn.calsavia.android.ui.note.contract.LNoteContract;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.LiteraturePresenter;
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
import java.util.Map;

/**
 * Implements the LNoteContract.View callbacks, but only the note-list, error, network-failure and
 * third-level callbacks do any work here; the rest are empty.
 */
public class LNoteFragment extends BaseFragment<LiteraturePresenter> implements LNoteContract.View {
    private static final String KEY_NOTE_TYPE_ID = "noteTypeId";
    /**
     * Also reused as the intent extra key when opening the note detail screen.
     */
    private static final String KEY_CONTENT_NOTE_TYPE = "contentNoteType";
    private SwipeRefreshLayout swipeRefreshLayout;

    private LNoteAdapter noteAdapter;
    private EmptyView emptyView;
    private MingRecyclerView recyclerView;
    private SubTabLayout subTabLayout;
    private LinearLayout layout_head;

    private String mNoteTypeId;
    /**
     * Defaults to 2, the same default as the one-argument newInstance and the getInt fallback in
     * initData; the values 2 and 3 enable third-level categories.
     */
    private int mContentNoteType = 2;
    private String userid;
    /**
     * Zero-based index of the next page to request; it is reset to 0 on refresh and advanced only
     * when a response reports has_more.
     */
    private int page = 0;
    private int pageSize = 10;

    /** 子分类 Tab 数据 */
    private List<NoteType> subTypes;

    /**
     * 当前选中的子分类 id（三级被选中时为三级 id）；为空或 "-1" 时按 mNoteTypeId 加载。
     */
    private String subTypeId;

    /**
     * 子分类 id → 其下三级分类列表（来自子分类 Tab 数据）。
     */
    private final Map<Integer, List<NoteType>> thirdLevelCache = new HashMap<>();
    /** 最近一次拉取到的三级分类列表 */
    private List<NoteType2> thirdLevel;
    /** 当前三级分类的父二级 id */
    private int thirdLevelParentId = -1;
    /** 三级拉取完成后是否需要打开底部弹层 */
    private boolean thirdSheetPending;

    /**
     * 监听首页显示模式切换（收到通知后刷新列表样式）
     */
    private final BroadcastReceiver displayModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the home display-mode action is handled; a null intent or any other action is
            // ignored.
            if (intent == null || !"cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED".equals(intent.getAction())) {
                return;
            }
            applyDisplayMode();
        }
    };

    public static LNoteFragment newInstance(String noteTypeId) {
        // Uses content type 2, so fragments built this way have third-level categories enabled.
        return newInstance(noteTypeId, 2);
    }

    public static LNoteFragment newInstance(String noteTypeId, int contentNoteType) {
        LNoteFragment fragment = new LNoteFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NOTE_TYPE_ID, noteTypeId);
        bundle.putInt(KEY_CONTENT_NOTE_TYPE, contentNoteType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_note;
    }

    @Override
    public void initView() {
        // Has no effect when getView() returns null or dark mode is off.
        applyDarkModeBackground();

        recyclerView = (MingRecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        subTabLayout = (SubTabLayout) findViewById(R.id.subTabLayout);
        layout_head = (LinearLayout) findViewById(R.id.layout_head);
        emptyView = (EmptyView) findViewById(R.id.emptyView);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.holo_blue_dark));
        // The spinner stays on until showNoteListInfo or showErrorMsg turns it off.
        swipeRefreshLayout.setRefreshing(true);

        // 使用瀑布流布局管理器
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                AdaptiveUtils.waterfallSpanCount(getActivity()),
                StaggeredGridLayoutManager.VERTICAL);
        // 防止item切换
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        // This grid is the starting layout; applyDisplayMode below swaps in a LinearLayoutManager
        // when list mode is saved.
        recyclerView.setLayoutManager(layoutManager);
        // Starts with no data; items arrive later through setNewInstance or addData in
        // showNoteListInfo.
        noteAdapter = new LNoteAdapter(null);

        recyclerView.setAdapter(noteAdapter);
        // 根据首页样式设置（网格 / 列表）
        applyDisplayMode();


        noteAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                noteAdapter.getLoadMoreModule().loadMoreToLoading();
                // page was already advanced by the previous successful response, so this requests
                // the following page.
                getData();
            }
        });

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 执行刷新操作
                page = 0;
                // With page at 0, showNoteListInfo replaces the list instead of appending to it.
                getData();
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // 打开笔记详情
                Note clicked = noteAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), LNoteDetailActivity.class);
                intent.putExtra("noteId", clicked.getId()+"");
                // An empty userId is passed when the note has no user.
                intent.putExtra("userId", clicked.getUser() == null ? "" : clicked.getUser().getId() + "");
                intent.putExtra("articleNoteListEnabled", true);
                intent.putExtra(KEY_CONTENT_NOTE_TYPE, mContentNoteType);
                startActivity(intent);
                // onResume only clears this flag again; it does not trigger a reload.
                isDetail = true;
            }
        });

        noteAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Note note = noteAdapter.getItem(position);
                if (note==null)
                    return;
                switch (view.getId()){
                    case R.id.ivPic:
                        MyNoteActivity.startActivity(getActivity(), note.getUser().getId()+"");
                        isDetail = true;
                        break;
                }
            }
        });

        // 子分类切换：重置三级状态，按需拉取三级分类，并重新加载列表
        subTabLayout.setOnTabSelectListener(new SubTabLayout.OnTabSelectListener() {
            @Override
            public void onTabSelect(int id, String content) {
                // Id 0 is the first tab added in setTabs and initData; mapping it to null makes
                // getData fall back to mNoteTypeId.
                subTypeId = id == 0 ? null : "" + id;
                // 每次切页签：清掉「三级已选」状态
                pickedThirdId = -1;
                // Dropping the last fetch keeps thirdLevelOf from returning a list that belongs to
                // the previously selected tab.
                thirdLevel = null;
                thirdSheetPending = false;
                // 入口显隐仅看是否有子分类
                if (subTabLayout != null) {
                    // The entry shows only when thirdLevelCache holds a non-empty child list for
                    // this id.
                    subTabLayout.setMoreState(thirdEntryAllowed(id), "\u7ec6\u5206");
                }
                if (isThirdLevelEnabled()) {
                    thirdLevelParentId = id;
                    // This fetch runs with thirdSheetPending false, so its result in showNoteCate2
                    // only updates the entry and never opens the sheet.
                    if (mPresenter != null) mPresenter.getNoteCate2(id);
                }
                page = 0;
                swipeRefreshLayout.setRefreshing(true);
                getData();
            }
        });
        // 「细分」入口：打开当前子分类的三级分类弹层
        subTabLayout.setOnMoreClickListener(tab -> openThirdLevelSheet(tab));

    }

    @Override
    public void initData() {
        // Relies on arguments set by newInstance; this method has no null check on getArguments().
        mNoteTypeId = getArguments().getString(KEY_NOTE_TYPE_ID);
        mContentNoteType = getArguments().getInt(KEY_CONTENT_NOTE_TYPE, 2);
        mPresenter = new LiteraturePresenter(this, mContentNoteType);
        userid = SPUtils.getInstance().getString("userid");
        // Tabs are built here only if setTabs stored a list before the view existed; otherwise
        // setTabs builds them itself.
        if (subTypes != null) {
            subTabLayout.clearTab();
            thirdLevelCache.clear();
            pickedThirdId = -1;
            thirdLevel = null;
            thirdLevelParentId = -1;
            subTypeId = null; // 全部
            final boolean thirdEnabled = isThirdLevelEnabled();
            subTabLayout.addTab(0, "\u5168\u90e8", false);
            for (NoteType t : subTypes) {
                thirdLevelCache.put(t.getId(), t.getSubTypes());
                // 入口按「存在子分类」显示
                subTabLayout.addTab(t.getId(), t.getName(), thirdEnabled && hasChildren(t));
            }
            // 延迟获取高度，等待布局完成
                subTabLayout.postDelayed(()->{
                    // Read 100 ms later so the strip has a measured height; the header is then set
                    // to that height, and it stays 0 until this runs.
                    subTabHeight = subTabLayout.getHeight();
                    ((RelativeLayout.LayoutParams) layout_head.getLayoutParams()).height =  subTabHeight;
                },100);

        }

        // For any id other than "-1", dragging the list collapses and expands the header; for "-1"
        // the header is fixed at the current subTabHeight, which may still be 0 until the delayed
        // read above runs.
        if(!"-1".equals(mNoteTypeId)){
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_MOVE){
                        // Both values are refreshed on every move event, so each event applies
                        // only the difference from the recycler view's recorded y.
                        mFirstY = recyclerView.getTouchPointY();
                        // 处理触摸事件
                        mCurrentY = (int)event.getY();
                        Log.d("ttt", "mFirstY:" + mFirstY + " mCurrentY:" + mCurrentY);

                        RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) layout_head.getLayoutParams(); //取头部布局当前的布局参数
                        // A positive difference (finger moving down) means expand; zero or
                        // negative means collapse.
                        if(mCurrentY - mFirstY >0)
                            direction = false;
                        else
                            direction = true;
                        Log.d("uuu", "top.margin:" + linearParams.height +" direction:"+direction);
                        if(direction){
                            Log.d("uuu", "\u4e0a\u6ed1"+linearParams.height);
                            // The header is already fully collapsed, so nothing changes.
                            if(linearParams.height<=0)
                                return false;
                            // The difference is not positive here, so the height shrinks: height
                            // 120 with a difference of -30 gives 90, and results below 0 are
                            // clamped to 0.
                            linearParams.height += (mCurrentY - mFirstY);
                            if(linearParams.height<0)
                                linearParams.height=0;
                            Log.d("uuu", "top2:" + linearParams.topMargin);
                            layout_head.requestLayout();
                        } else {
                            linearParams.height += (mCurrentY - mFirstY);
                            // Example: subTabHeight 120, height 100, difference +40 gives 140,
                            // which is capped to 120 plus the top margin.
                            if(linearParams.height>subTabHeight)
                                linearParams.height = subTabHeight+linearParams.topMargin;
                            layout_head.requestLayout();
                        }
                    }
                    // Returning false leaves the event to the RecyclerView, so the list still
                    // scrolls.
                    return false;
                }
            });
        } else {
            RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) layout_head.getLayoutParams();
            linearParams.height = subTabHeight;
            layout_head.requestLayout();
        }
        getData();
    }

    int mFirstY;
    int mCurrentY;
    /**
     * Set by the delayed read after the tabs are built; it remains 0 until then.
     */
    int subTabHeight =0;
    boolean direction;
    int marginTop;

    /**
     * Can be called before or after the view exists; the list is always stored, and tabs are
     * rebuilt right away only when the strip exists. This selects the first tab's state by
     * clearing subTypeId but does not call getData.
     */
    public void setTabs(List<NoteType> subTypes) {
        this.subTypes = subTypes;
        if (subTabLayout != null && subTypes != null) {
            subTabLayout.clearTab();
            thirdLevelCache.clear();
            pickedThirdId = -1;
            thirdLevel = null;
            thirdLevelParentId = -1;
            subTypeId = null; // 全部
            final boolean thirdEnabled = isThirdLevelEnabled();
            subTabLayout.addTab(0, "\u5168\u90e8", false);
            for (NoteType t : subTypes) {
                // Caches each sub-category's children so thirdEntryAllowed and thirdLevelOf can
                // work without a network fetch.
                thirdLevelCache.put(t.getId(), t.getSubTypes());
                subTabLayout.addTab(t.getId(), t.getName(), thirdEnabled && hasChildren(t));
            }
            // 延迟获取高度，等待布局完成
            subTabLayout.postDelayed(()->{
                subTabHeight = subTabLayout.getHeight();
                ((RelativeLayout.LayoutParams) layout_head.getLayoutParams()).height =  subTabHeight;
            },100);
        }
    }

    private boolean isDetail = false;

    /**
     * 启动时 / 每次回到页面 / 收到通知：
     * 1. 按用户选择的样式设置适配器的列表 / 网格模式
     * 2. 把主题强调色同步到 SubTabLayout
     * 3. 列表 / 网格 切换时重建 LayoutManager
     */
    private void applyDisplayMode() {
        // The preference is read on every call, so a change made elsewhere takes effect on the
        // next resume or broadcast.
        boolean isList = BookshelfDisplayPrefs.isHomeListMode();

        // 1) 适配器样式
        if (noteAdapter != null) {
            noteAdapter.setListMode(isList);
            // A full rebind makes items already shown redraw in the new mode.
            noteAdapter.notifyDataSetChanged();
        }

        // 2) 同步强调色到子 Tab
        if (subTabLayout != null) {
            subTabLayout.setAccentColor(AppThemeManager.getAccentColor());
        }

        // 3) 列表 / 网格 切换 LayoutManager
        if (recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (isList) {
            // The manager is replaced only when its type differs, so repeated calls from onResume
            // keep the existing one.
            if (!(lm instanceof LinearLayoutManager)) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        } else {
            if (!(lm instanceof StaggeredGridLayoutManager)) {
                StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(
                        AdaptiveUtils.waterfallSpanCount(getActivity()),
                        StaggeredGridLayoutManager.VERTICAL);
                gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                recyclerView.setLayoutManager(gridLayoutManager);
            }
        }
    }

    /** 与宿主 NoteMainFragment 协调：列表数据返回后隐藏全局加载遮罩 */
    private void notifyHomeLoaded() {
        // Walks up the parent chain to the nearest NoteMainFragment; nothing happens if there is
        // none.
        Fragment p = getParentFragment();
        while (p != null && !(p instanceof NoteMainFragment)) {
            p = p.getParentFragment();
        }
        if (p instanceof NoteMainFragment) ((NoteMainFragment) p).hideLoadingOverlay();
    }
    private void getData(){
        // Example: after selecting tab 15, the request uses "15"; on the first tab or for "-1", it
        // uses mNoteTypeId.
        if(subTypeId!=null && !"-1".equals(subTypeId)) {
            mPresenter.getNoteListByCate(userid, null, null, subTypeId, page, pageSize);
        } else {
            mPresenter.getNoteListByCate(userid, null, null, mNoteTypeId, page, pageSize);
        }
    }
    private boolean isHasMore = false;
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("cn.calsavia.android.HOME_DISPLAY_MODE_CHANGED");
        try {
            // Registered here and unregistered in onPause, so broadcasts are handled only while
            // resumed; the applyDisplayMode call below catches changes made while paused. Failures
            // from registering and unregistering are swallowed.
            requireContext().registerReceiver(displayModeReceiver, filter);
        } catch (Exception ignored) {
        }
        applyDisplayMode();
        if(isDetail){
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
     * onStop在屏幕不可见时调用
     */
    @Override
    public void onStop () {

        super.onStop();
    }

    @Override
    public void showNoteCate(List<NoteType> dataBean) {

    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String noteTypeId) {
        // The overlay is hidden for every response, including ones discarded below.
        notifyHomeLoaded();
        Log.e("TAG", "showNoteListInfo: "+page+"noteTypeId"+noteTypeId);
        // Recomputed the same way getData builds its request, so a response for a category that is
        // no longer selected is dropped. For example, a response for "15" arriving after the user
        // switched to "20" is ignored, while a null noteTypeId is always accepted.
        String requestedId = (subTypeId != null && !"-1".equals(subTypeId)) ? subTypeId : mNoteTypeId;
        if (noteTypeId != null && !noteTypeId.equals(requestedId)) return;
        // Both branches apply the same paging, empty-view and load-more steps.
        if (subTypeId != null && subTypeId.equals(noteTypeId)) {
            List<Note> dataList = bean.getData();
            if (page == 0) {
                noteAdapter.setNewInstance(dataList);
            } else {
                noteAdapter.addData(dataList);
            }

            // page grows only here; once the server reports no more, load-more ends and page stays
            // until a refresh resets it.
            if (bean.isHas_more()) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page ++;
                isHasMore = true;
            } else {
                noteAdapter.getLoadMoreModule().loadMoreEnd();
            }
            // The empty view depends on the total item count after merging, not on the size of
            // this page.
            if (noteAdapter.getItemCount() == 0) {
                emptyView.show();
            } else {
                emptyView.hide();
            }
        } else {
            List<Note> dataList = bean.getData();
            if (page == 0) {
                noteAdapter.setNewInstance(dataList);
            } else {
                noteAdapter.addData(dataList);
            }

            if (bean.isHas_more()) {
                noteAdapter.getLoadMoreModule().loadMoreComplete();
                page ++;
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
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void showErrorMsg(String msg) {
        Log.e("TAG", "showErrorMsg: "+msg );
        notifyHomeLoaded();
        // Marks the load-more as failed so it can be retried; page is unchanged, so a retry asks
        // for the same page.
        if (noteAdapter != null && noteAdapter.getLoadMoreModule().isLoading()) {
            noteAdapter.getLoadMoreModule().loadMoreFail();
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onGetUserInfo(LoginBean bean) {

    }

    @Override
    public void onNetFail() {
        showToast("\u7f51\u7edc\u8bf7\u6c42\u5f02\u5e38");
    }

    @Override
    public void publishSuccess(DataBean bean) {

    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void initData(DataBean dataBean, int type) {

    }

    @Override
    public void showFollowNote(FollowListBean bean) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {

    }

    /** 三级分类回调：记下结果，更新「细分」入口；若有待打开的弹层则打开 */
    @Override
    public void showNoteCate2(List<NoteType2> bean) {
        // The result is interpreted against thirdLevelParentId, which was recorded when the fetch
        // was made.
        List<NoteType2> third = unwrapThird(bean, thirdLevelParentId);
        thirdLevel = third;

        // The entry counts as having children if the fetch returned items or the tab cache already
        // lists children.
        boolean hasChildren = (third != null && !third.isEmpty()) || thirdEntryAllowed(thirdLevelParentId);
        SubTabLayout.TabItem cur = subTabLayout == null ? null : subTabLayout.getSelectTab();
        // If the selected tab changed since the fetch, onParent is false and the entry is hidden.
        boolean onParent = cur != null && cur.getId() == thirdLevelParentId;
        if (subTabLayout != null) {
            // 仅「当前二级」且有子分类时显示「细分」
            subTabLayout.setMoreState(hasChildren && onParent, "\u7ec6\u5206");
        }

        // 无三级时不弹层
        if (!hasChildren) return;
        // Set by openThirdLevelSheet when it had to fetch first; the sheet opens for the currently
        // selected tab.
        if (thirdSheetPending) {
            thirdSheetPending = false;
            openThirdLevelSheet(cur);
        }
    }

    /**
     * 若返回的是单项且就是父分类自身、并带有子分类，则改用其子分类作为三级列表；否则原样返回。
     */
    private List<NoteType2> unwrapThird(List<NoteType2> raw, int parentId) {
        // Null or empty input is returned as is.
        if (raw == null || raw.isEmpty()) return raw;
        NoteType2 f = raw.get(0);
        // Example: parentId 7 and raw [{id 7, subTypes [a, b]}] gives [a, b]; raw [{id 8}] or a
        // list of two items is returned unchanged.
        if (raw.size() != 1 || f.getId() != parentId || f.getSubTypes() == null || f.getSubTypes().isEmpty()) return raw;
        return toNoteType2(f.getSubTypes());
    }

    /** 把 NoteType（含 getSubTypes）映射为 NoteType2 */
    private List<NoteType2> toNoteType2(List<NoteType> src) {
        // Always returns a new list, which is empty for null input.
        List<NoteType2> dst = new ArrayList<>();
        if (src == null) return dst;
        for (NoteType item : src) {
            NoteType2 n = new NoteType2();
            n.setId(item.getId());
            n.setName(item.getName());
            n.setSubTypes(item.getSubTypes());
            dst.add(n);
        }
        return dst;
    }

    /** 是否已知该分类下有子分类 */
    private boolean hasCachedChildren(int catId) {
        List<NoteType> c = thirdLevelCache.get(catId);
        return c != null && !c.isEmpty();
    }

    /** 「细分」入口是否可显示 */
    private boolean thirdEntryAllowed(int catId) {
        // Depends only on the tab cache; a list fetched with getNoteCate2 does not count.
        return hasCachedChildren(catId);
    }

    /** 取指定二级的三级列表：优先读缓存，回退到最近一次三级拉取（与 thirdLevelParentId 比对防串台） */
    private List<NoteType2> thirdLevelOf(SubTabLayout.TabItem tab) {
        // Cached children take priority and are converted anew on each call.
        if (hasCachedChildren(tab.getId())) {
            return toNoteType2(thirdLevelCache.get(tab.getId()));
        }
        // The last fetch is used only when it was made for this same tab.
        if (thirdLevel != null && thirdLevelParentId == tab.getId() && !thirdLevel.isEmpty()) {
            return thirdLevel;
        }
        return null;
    }

    /** 弹层中选中的三级分类 id，-1 表示未选 */
    private int pickedThirdId = -1;

    private boolean isThirdLevelEnabled() {
        int contentType = mContentNoteType;
        // A value in the arguments overrides the field; without arguments, the field's value is
        // used.
        if (getArguments() != null) {
            contentType = getArguments().getInt(KEY_CONTENT_NOTE_TYPE, contentType);
        }
        return contentType == 2 || contentType == 3;
    }

    private boolean hasChildren(NoteType type) {
        return type != null && type.getSubTypes() != null && !type.getSubTypes().isEmpty();
    }

    private void openThirdLevelSheet(SubTabLayout.TabItem parent) {
        if (parent == null || subTabLayout == null) return;
        if (!isThirdLevelEnabled()) return;

        // 已有三级列表则直接弹层，否则先拉取，拉取完成后再弹层
        List<NoteType2> third = thirdLevelOf(parent);
        // Nothing is known yet, so the list is fetched and showNoteCate2 opens the sheet when the
        // result arrives.
        if (third == null) {
            thirdLevelParentId = parent.getId();
            thirdSheetPending = true;
            if (mPresenter != null) mPresenter.getNoteCate2(parent.getId());
            return;
        }
        // A known but empty list opens no sheet.
        if (third.isEmpty()) return;

        // Copied into a final local so the callback keeps this parent even if thirdLevelParentId
        // changes later.
        final int parentId = thirdLevelParentId = parent.getId();
        HomeSubCateSheet.show(this, parent.getName(), third, pickedThirdId,
                (id, content) -> {
                    pickedThirdId = id;
                    // Example: under parent 7, picking 31 loads "31", while a non-positive id
                    // loads "7" again.
                    subTypeId = (id > 0) ? String.valueOf(id) : String.valueOf(parentId);
                    if (subTabLayout != null) {
                        // When a third-level category is picked, its name is appended to the entry
                        // label.
                        subTabLayout.setMoreState(true, id > 0 ? ("\u7ec6\u5206 \u00b7 " + content) : "\u7ec6\u5206");
                    }
                    page = 0;
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
                    getData();
                });
    }

    /**
     * Only dark mode changes the background; any exception here is swallowed.
     */
    private void applyDarkModeBackground() {
        try {
            View v = getView();
            if (v != null && AppThemeManager.isDarkMode()) {
                v.setBackground(AppThemeManager.pageBackground(requireContext()));
                ThemeUi.applyToTree(v);
            }
        } catch (Exception ignored) {
        }
    }
}
