/*
 * Shows the help-center article list, filtered by a row of category chips. initView wires the back
 * button, list and adapter, then starts two independent requests. The category request builds the
 * chips. The list request for cid 0 fills the shared list. Tapping a chip records its cid in
 * currentCid through selectTab and reloads the list, and responses whose cid no longer matches
 * currentCid are dropped. The list is refilled in place, notifyDataSetChanged is called, and
 * refreshEmpty switches between the RecyclerView and the empty views. Tapping a row opens
 * FaqDetailActivity with that article's id and title.
 */
package cn.calsavia.android.ui.faq;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.Api;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.FaqArticleBean;
import cn.calsavia.android.bean.FaqCategoryBean;
import cn.calsavia.android.bean.FaqListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.SubTheme;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助中心（FAQ）列表页。
 * · 顶部分类 Tab 横滚，首位为"全部"，点击切换后重新拉取列表。
 * · 0 数据显示 ll_empty / tv_empty；非 0 显示 rv_faq。
 * · 点击条目跳转 FaqDetailActivity。
 */
public class FaqActivity extends BaseActivity {

    private RecyclerView rvFaq;
    private View llEmpty;
    private TextView tvEmpty;
    private LinearLayout llCategory;
    private TextView tvHeroSub;
    private FaqAdapter adapter;
    /**
     * The same instance is handed to FaqAdapter, so loadList clears and refills it in place rather
     * than assigning a new list, and then notifies the adapter.
     */
    private final List<FaqArticleBean> list = new ArrayList<>();
    /** 当前选中的分类；0=全部，其余=对应 categoryId */
    private int currentCid = 0;

    @Override
    public int bandLayout() {
        return R.layout.activity_faq;
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public void initView() {
        View topView = findViewById(R.id.view_top);
        // Status-bar handling runs only when the layout has a view_top, and the dark-mode call is
        // made only when AppThemeManager reports dark mode.
        if (topView != null) {
            setTransparentForWindow(topView);
            if (AppThemeManager.isDarkMode()) {
                StatueBarUtils.darkModeForM(getWindow(), false);
            }
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llCategory = (LinearLayout) findViewById(R.id.ll_category);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        llEmpty = findViewById(R.id.ll_empty);
        tvHeroSub = (TextView) findViewById(R.id.tv_hero_sub);

        rvFaq = (RecyclerView) findViewById(R.id.rv_faq);
        rvFaq.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FaqAdapter(list);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The click position indexes straight into list because the adapter was built over
                // this same list instance.
                FaqArticleBean item = list.get(position);
                if (item != null) {
                    FaqDetailActivity.start(FaqActivity.this, item.getId(), item.getTitle());
                }
            }
        });
        rvFaq.setAdapter(adapter);

        // 应用主题色
        SubTheme.apply(this);

        // The two requests run at the same time. The list does not wait for the chips, and cid 0
        // matches the initial currentCid, so the first list response is accepted.
        loadCategory();
        loadList(0);
    }

    @Override
    public void initData() {
        // 数据加载在 initView 中触发
    }

    // ---------- 分类 ----------

    /**
     * 文章分类只兜底"全部"，API 真返回再追加；避免失败时 Tab 还是空的
     */
    private void loadCategory() {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .faqCategory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<FaqCategoryBean>>() {
                    @Override
                    public void success(List<FaqCategoryBean> data) {
                        buildTabs(data);
                    }

                    @Override
                    public void fail(String msg) {
                        // 失败也不阻塞，至少"全部"还能选
                        buildTabs(null);
                    }
                });
    }

    /**
     * Rebuilds the whole chip row. "全部" with cid 0 is always first, null entries are skipped, and
     * a null or failed category result leaves only "全部". The final selectTab restyles the chip
     * matching currentCid.
     */
    private void buildTabs(List<FaqCategoryBean> data) {
        llCategory.removeAllViews();
        // 固定"全部"在首位
        addTab(0, "全部");
        if (data != null) {
            for (FaqCategoryBean c : data) {
                if (c == null) continue;
                addTab(c.getId(), c.getName());
            }
        }
        // 恢复当前选中的分类
        selectTab(currentCid);
    }

    private void addTab(int cid, String name) {
        TextView tv = new TextView(this);
        tv.setText(name);
        tv.setTextSize(13.5f);
        tv.setIncludeFontPadding(false);
        tv.setGravity(android.view.Gravity.CENTER);
        // The cid is stored as an Integer tag, and the click handler and selectTab both unbox it,
        // so every TextView added to llCategory must carry such a tag.
        tv.setTag(cid);
        int pad = dp(15);
        tv.setPadding(pad, 0, pad, 0);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickCid = (Integer) v.getTag();
                selectTab(clickCid);
                // selectTab runs first, so currentCid already equals clickCid when this request's
                // response is checked in loadList.
                loadList(clickCid);
            }
        });
        // Chips wrap their text width, are 32dp tall and sit 8dp apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        lp.rightMargin = dp(8);
        llCategory.addView(tv, lp);
    }

    private void selectTab(int cid) {
        currentCid = cid;
        int accentColor = AppThemeManager.getAccentColor();
        int inkColor = ContextCompat.getColor(this, R.color.ui_sub_ink2);
        // Walks every chip and gives exactly the one whose tag equals cid the "on" background,
        // accent text colour and bold style. All others get the plain chip, ink colour and normal
        // weight.
        for (int i = 0; i < llCategory.getChildCount(); i++) {
            View v = llCategory.getChildAt(i);
            if (!(v instanceof TextView)) continue;
            TextView tv = (TextView) v;
            int vCid = (Integer) tv.getTag();
            boolean active = (vCid == cid);
            tv.setBackgroundResource(active ? R.drawable.ui_sub_chip_on : R.drawable.ui_sub_chip);
            tv.setTextColor(active ? accentColor : inkColor);
            // The current typeface is reduced to its normal variant first, so only the family is kept.
            tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL),
                    active ? Typeface.BOLD : Typeface.NORMAL);
            if (active) {
                // Theme styling is reapplied only to the active chip, after its colours are set.
                SubTheme.apply(tv, this);
            }
        }
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to the nearest pixel; with density 2.75, dp(15) =
        // round(41.25) = 41.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    // ---------- 列表 ----------

    private void loadList(int cid) {
        // A single request for page 1 with up to 100 items for the given cid, where 0 means all
        // categories. No further pages are requested here.
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .faqList(cid, 1, 100)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<FaqListBean>() {
                    @Override
                    public void success(FaqListBean data) {
                        // Drops responses for a chip that is no longer selected. For example, tap
                        // category 3 and then category 5: if the reply for 3 arrives after the tap
                        // on 5, currentCid is 5 and the reply is ignored.
                        if (cid != currentCid) return;
                        list.clear();
                        if (data != null && data.getList() != null) {
                            list.addAll(data.getList());
                        }
                        adapter.notifyDataSetChanged();
                        refreshEmpty();
                        // hero 副标题：问题计数
                        if (tvHeroSub != null) {
                            // With 12 articles the subtitle reads "共收录 12 个常见问题"; with none it
                            // shows the generic description.
                            tvHeroSub.setText(list.isEmpty()
                                    ? "收录常见使用问题与解决办法"
                                    : "共收录 " + list.size() + " 个常见问题");
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        // On a failed load, the list of the current category is emptied so the
                        // empty view shows instead of the previous category's articles.
                        if (cid != currentCid) return;
                        list.clear();
                        adapter.notifyDataSetChanged();
                        refreshEmpty();
                    }
                });
    }

    private void refreshEmpty() {
        boolean empty = list.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // llEmpty is null-checked but tvEmpty and rvFaq are not, so the layout must provide
        // tv_empty and rv_faq.
        if (llEmpty != null) llEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvFaq.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
