/*
 * Provides a search screen with two states. The idle state shows history tags, kept as a JSON
 * string list under `"searchHistory"` in `SPUtils`, and recommendation tags from the presenter.
 * The results state shows a `ViewPager` of four `SearchFragment` tabs. The keyboard action, the
 * search button and a tag tap all go through `loadSearchFragments`. That method saves the query to
 * history, hides the idle sections and rebuilds the pages. Emptying the search box, by deleting
 * the text or with the clear button, returns to the idle state and calls `initData` again, which
 * creates a new presenter and reloads both tag lists.
 */
package cn.calsavia.android.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.adapter.TagAdapter;
import cn.calsavia.android.bean.RecommendationSearchBean;
import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.note.adapter.MyPageAdapter;
import cn.calsavia.android.ui.search.contract.NetworkSearchContract;
import cn.calsavia.android.ui.search.presenter.NetworkSearchPresenter;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkSearchActivity extends BaseActivity<NetworkSearchPresenter> implements NetworkSearchContract.View {
    private ImageView ivBack;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the last trimmed query typed and submitted; a tag tap searches by the tag's name
     * without updating this field.
     */
    private String searchKey = "";
    private EditText editText;
    /**
     * Read from `SPUtils` key `"userid"` in `initData` and passed unchanged to every
     * `SearchFragment`.
     */
    private String userId;
    private ImageView ivClear;
    private TextView tvSearch;
    private RecyclerView rvHistory,rvRecommend;
    private LinearLayout historySection, recommendSection;
    private TextView tv_clear_history;
    private TextView tv_refresh_recommend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `initView` only registers listeners. `mPresenter` is first set in `initData`, which runs
        // next, before the refresh listener can use it.
        initView();
        initData();
    }

    @Override
    public void initView() {
        getSupportActionBar().hide();

        Window window = getWindow();
        // 允许窗口绘制状态栏背景，以便更新状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏颜色，可以将其设置为透明或您想要的任何颜色
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        // `setSystemUiVisibility` replaces the whole flag set, leaving only the light-status-bar
        // flag so the icons are drawn dark on the white bar.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//（状态栏字体变黑）
        this.editText = (EditText) findViewById(R.id.et_search);
        this.ivClear = (ImageView) findViewById(R.id.et_clear);
        this.ivBack = (ImageView) findViewById(R.id.back_ic);
        this.tvSearch = (TextView) findViewById(R.id.tv_search);
        this.tabLayout = (TabLayout) findViewById(R.id.tabLayout2);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.rvHistory = findViewById(R.id.rv_history);
        rvRecommend = findViewById(R.id.rv_recommend);
        historySection = findViewById(R.id.history_section);
        recommendSection = findViewById(R.id.recommend_section);
        tv_clear_history = findViewById(R.id.tv_clear_history);
        tv_refresh_recommend = findViewById(R.id.tv_refresh_recommend);

        ivBack.setOnClickListener(v -> finish());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // An empty box means the idle state: results are hidden, history and
                // recommendations are shown, and `initData` reloads them.
                if (s.length() == 0){
                    ivClear.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    historySection.setVisibility(View.VISIBLE);
                    recommendSection.setVisibility(View.VISIBLE);
                    initData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a non-empty box, this `setText("")` already fires the watcher's empty-text
                // branch, so the state reset and `initData` run there and then again in the lines
                // below.
                editText.setText("");
                ivClear.setVisibility(View.GONE);
                editText.clearFocus();
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                historySection.setVisibility(View.VISIBLE);
                recommendSection.setVisibility(View.VISIBLE);
                initData();
            }
        });


        //点击键盘搜索
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the IME search or done action, or a hardware Enter on key-down only, so one
            // key press does not search twice. It returns true even for an empty query, which
            // consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                searchKey = editText.getText().toString().trim();
                // Blank or whitespace-only input is ignored and the screen stays in its current
                // state.
                if (!TextUtils.isEmpty(searchKey)) {
                    loadSearchFragments(searchKey);
                }
                return true;
            }
            return false;
        });

        //点击搜索
        tvSearch.setOnClickListener(v -> {
            searchKey = editText.getText().toString().trim();
            if (!TextUtils.isEmpty(searchKey)) {
                loadSearchFragments(searchKey);
            }
        });

        //清楚历史纪录
        tv_clear_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History is cleared by writing an empty string; `initTagRecyclerViewsHistory`
                // treats that as no history and hides the section.
                SPUtils.getInstance().put("searchHistory", "");
                initTagRecyclerViewsHistory();
            }
        });

        tv_refresh_recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.getRecommendationSearch();
            }
        });
    }

    @Override
    public void initData() {
        // Runs on start and on every clear, so the user id is re-read and a fresh presenter
        // replaces the previous one each time.
        this.userId = SPUtils.getInstance().getString("userid");
        this.mPresenter = new NetworkSearchPresenter(this);
        initTagRecyclerViewsHistory();
        mPresenter.getRecommendationSearch();

    }

    @Override
    public void showRecommendationSearch(List<RecommendationSearchBean> searchBeans,boolean isRefresh) {
        // A new layout manager and adapter are built on every call; tags wrap into rows, aligned
        // to the start.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvRecommend.setLayoutManager(flexboxLayoutManager);
        ArrayList<String> strings = new ArrayList<>();
        // Tag labels keep the order the presenter delivered them in.
        for (RecommendationSearchBean searchBean : searchBeans){
            strings.add(searchBean.getName());
        }
        TagAdapter recommendAdapter = new TagAdapter(strings);
        rvRecommend.setAdapter(recommendAdapter);
        // `setText` with a non-empty name does not hit the watcher's reset branch, so the search
        // runs straight away with the tag name.
        recommendAdapter.setOnItemClickListener(name -> {
            Log.d("recommendAdapter", "showRecommendationSearch: " + name);
            editText.setText(name);
            editText.clearFocus();;
            loadSearchFragments(name);
        });



    }

    @Override
    public void showSearchResults(SearchBean searchBean,boolean isRefresh) {
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_network_search;
    }
    /**
     * 展示历史标签列表
     */
    private void initTagRecyclerViewsHistory() {
        // An empty or missing value means no history; otherwise the value must be a JSON array of
        // strings.
        String str = SPUtils.getInstance().getString("searchHistory", "");
        List<String> historyList = new ArrayList<>();

        if (!TextUtils.isEmpty(str)) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            // Newest entries come first, because `loadSearchFragments` inserts new queries at
            // index 0.
            historyList = gson.fromJson(str, listType);

            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            rvHistory.setLayoutManager(flexboxLayoutManager);
            TagAdapter tagAdapter = new TagAdapter(historyList);
            rvHistory.setAdapter(tagAdapter);

            tagAdapter.setOnItemClickListener(name -> {
                Log.d("recommendAdapter", "showRecommendationSearch: " + name);

                editText.setText(name);
                editText.clearFocus();;
                loadSearchFragments(name);
            });
            historySection.setVisibility(View.VISIBLE);
        } else {
            // The `RecyclerView` keeps any earlier adapter; only the section is hidden.
            historySection.setVisibility(View.GONE);
        }
    }

    private List<String> getHistoryTags() {
        // 示例数据，您可以根据需要对其进行修改
        String[] tags = {"富爸爸", "白龙马", "老人与海", "儿歌多多",
                "大格局", "玩转", "原子弹", "小王子"};
        return Arrays.asList(tags);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    /**
     * 加载Fragment
     *
     * @param searchKey
     */

    private void loadSearchFragments(String searchKey) {
        // Hides the soft keyboard through the search box's window token before the results are
        // shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        //添加到搜索框历史
        // 从SharedPreferences获取存储的搜索框内容
        String existingContent = SPUtils.getInstance().getString("searchHistory", "");

// 创建一个新的列表用于存储搜索内容
        List<String> searchList = new ArrayList<>();

// 如果存在旧的内容，先解析成列表
        if (!TextUtils.isEmpty(existingContent)) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            // Example of the history update: with `["a","b"]` stored, searching `"c"` stores
            // `["c","a","b"]`; searching `"a"` changes nothing, because an existing entry is
            // neither duplicated nor moved to the front.
            searchList = gson.fromJson(existingContent, listType);

            // 将新的内容添加到列表的最前面
            if (!searchList.contains(searchKey)) {
                searchList.add(0, searchKey);

                // 存储更新后的列表
                SPUtils.getInstance().put("searchHistory", new Gson().toJson(searchList));
            }
        } else {
            // 如果不存在旧的内容，直接添加新的内容到列表
            searchList.add(searchKey);
            // First entry: the stored history becomes a one-element JSON array.
            SPUtils.getInstance().put("searchHistory", new Gson().toJson(searchList));
        }


        // Switches from the idle sections to the tab results.
        historySection.setVisibility(View.GONE);
        recommendSection.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        //1 找到Fragment并移除
        removeFragments();
        //2 移除viewpage所有的Fragment后，重新添加（直接添加，可能有数据丢失）
        if (viewPager.getAdapter() != null) {
            // The old adapter is detached after its fragments have been removed, so the new one
            // starts with no earlier pages.
            viewPager.setAdapter(null);
        }

        //构建适配器
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // The fragment list and the title list are paired by index in the adapter, so tab order
        // must stay the same in both. The `"全部"` tab passes a null type; the others pass `"2"`,
        // `"1"` and `"3"`.
        fragments.add(SearchFragment.newInstance(searchKey, null, userId));
        titles.add("全部");
        fragments.add(SearchFragment.newInstance(searchKey, "2", userId));
        titles.add("书摘");
        fragments.add(SearchFragment.newInstance(searchKey, "1", userId));
        titles.add("讲书");
        fragments.add(SearchFragment.newInstance(searchKey, "3", userId));
        titles.add("名览");
        //fragment适配器
        MyPageAdapter adapterDemo = new MyPageAdapter(getSupportFragmentManager(),
                fragments, titles);
        //设置适配器
        viewPager.setAdapter(adapterDemo);
        // Rebuilds the tabs from the new adapter's titles on every search.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * 移除
     */
    private void removeFragments() {
        // Removes every fragment attached to the activity's fragment manager, not only the search
        // pages.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    trans.remove(fragment);
                }
            }
        }
        // The removal runs at once, before the caller sets the new adapter, and does not throw if
        // the activity state has already been saved.
        trans.commitNowAllowingStateLoss();
    }
}
