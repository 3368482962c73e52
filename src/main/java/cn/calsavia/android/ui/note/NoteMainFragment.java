/*
 * Hosts three swipeable child pages (关注, 书摘, 解读) in a ViewPager linked to a TabLayout, opening on
 * the middle page, and tints the tabs, search icon and root from the app accent colour in initView
 * and again on every resume. A loading overlay with a skeleton shimmer is shown 150 ms after
 * resume unless the static homeContentLoaded flag is already set. hideLoadingOverlay sets that
 * flag and fades the overlay out, and pause and destroy cancel any pending show. initData creates
 * the presenter and requests note categories, and onResume repeats that request only when the
 * presenter reports an earlier error.
 */
package cn.calsavia.android.ui.note;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.note.adapter.MyPageAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.ui.search.NetworkSearchActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatusBarInsets;
import cn.calsavia.android.util.ThemeUi;
import cn.calsavia.android.widgets.SkeletonShimmerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class NoteMainFragment extends BaseFragment<NotePresenter> implements NoteContract.View {
    private static final String TAG = "NoteMainFragment";

    private TabLayout tabLayout;
    private ViewPager viewpager;
    private MyPageAdapter pageAdapter;

    /** 加载遮罩及骨架动画 */
    private View loadingOverlay;
    private SkeletonShimmerView shimmerView;

    /**
     * 标记首页内容是否已成功加载过一次。
     */
    public static volatile boolean homeContentLoaded = false;
    /**
     * If hideLoadingOverlay runs within this many milliseconds of a resume, the pending show is
     * cancelled and the overlay never becomes visible.
     */
    private static final long OVERLAY_SHOW_DELAY_MS = 150L;
    /**
     * Bound to the main looper, so the runnable below always runs on the UI thread, where changing
     * view visibility is allowed.
     */
    private final Handler overlayHandler = new Handler(Looper.getMainLooper());
    private final Runnable overlayShowRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again when the delay ends, because content may have finished
            // loading while the show was pending.
            if (loadingOverlay == null || homeContentLoaded) {
                return;
            }
            loadingOverlay.setVisibility(View.VISIBLE);
            if (shimmerView != null) {
                shimmerView.startShimmer();
            }
        }
    };

    @Override
    public int bandLayout() {
        return R.layout.fragment_main_note;
    }

    @Override
    public void initView() {
        tabLayout = findViewById(R.id.tabLayout);
        viewpager = findViewById(R.id.viewpager);
        loadingOverlay = findViewById(R.id.loading_overlay);
        shimmerView = findViewById(R.id.skeleton_shimmer);

        applyThemeAccent();
        StatusBarInsets.applyToRoot(findViewById(R.id.note_root), ContextCompat.getColor(requireContext(), R.color.ui_home_bar));

        initListener();
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 is the follow page. With no stored "userData" the login screen opens, and
                // after 500 ms the tab at index 1 is selected, so the follow page does not stay in
                // view for a logged-out user.
                if (i == 0) {
                    //关注：未登录时跳转登录并切回书摘页
                    String loginData = SPUtils.getInstance().getString("userData", "");
                    if (TextUtils.isEmpty(loginData)) {
                        startActivity(new Intent(getActivity(), LoginPasswordActivity.class));
                        tabLayout.postDelayed(() ->
                            tabLayout.getTabAt(1).select()
                        , 500);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        fragments.add(new NoteFollowFragment());
        titles.add("关注");
        fragments.add(LiteratureFindFragment.newInstance(2));
        titles.add("书摘");
        fragments.add(new NoteFindFragment());
        titles.add("解读");
        // Both lists are matched by index, and the follow page must stay at index 0 because
        // onPageSelected checks for i == 0. The child fragment manager ties the pages' lifecycle
        // to this fragment.
        pageAdapter = new MyPageAdapter(getChildFragmentManager(), fragments, titles);
        viewpager.setAdapter(pageAdapter);
        // setupWithViewPager builds the tabs from the adapter's titles, so getTabAt(1) returns a
        // tab only after this call.
        tabLayout.setupWithViewPager(viewpager);
        tabLayout.getTabAt(1).select();

        findViewById(R.id.iv_search).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), NetworkSearchActivity.class));
        });

    }

    private void tintIconBox(View box, int accent) {
        // Only a GradientDrawable background can be recoloured here; any other background is left
        // as it is.
        if (box == null || !(box.getBackground() instanceof GradientDrawable)) {
            return;
        }
        boolean dark = AppThemeManager.isDarkMode();
        float dp = getResources().getDisplayMetrics().density;
        // mutate() gives this view its own drawable state, so other views that share the same
        // background resource keep their colours.
        GradientDrawable g = (GradientDrawable) box.getBackground().mutate();
        g.setColor(withAlpha(accent, dark ? 0.22f : 0.1f));
        // The stroke is about 1 dp wide but never less than 1 px. For example, at density 0.75 it
        // rounds to 1, and at density 3 it is 3 px.
        g.setStroke(Math.max(1, Math.round(dp)), withAlpha(accent, dark ? 0.6f : 0.34f));
        box.setBackground(g);
    }

    private static int withAlpha(int argb, float alpha) {
        // Keeps the RGB bytes and replaces the alpha byte. For example, alpha 0.1 gives
        // round(25.5) = 26 = 0x1A, so the result is 0x1A000000 | rgb. Alpha 1.0 gives 255 << 24,
        // which is a negative int but has the right bit pattern.
        int colorRgb = argb & 0xFFFFFF;
        int a = Math.round(alpha * 255f) << 24;
        return a | colorRgb;
    }

    private void initListener() {
    }

    @Override
    public void initData() {
        // 初始化 presenter
        mPresenter = new NotePresenter(this);

        String userid = SPUtils.getInstance().getString("userid");

        //解读
        mPresenter.getNoteCate(userid);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyThemeAccent();

        // ── 遮罩显示恢复 ──────────────────────────
        overlayHandler.removeCallbacks(overlayShowRunnable);
        if (loadingOverlay != null) {
            if (homeContentLoaded) {
                // 内容已加载完毕，立即隐藏遮罩
                loadingOverlay.setVisibility(View.GONE);
                if (shimmerView != null) shimmerView.stopShimmer();
            } else {
                // 尚未加载完成，延迟显示遮罩
                overlayHandler.postDelayed(overlayShowRunnable, OVERLAY_SHOW_DELAY_MS);
            }
        }

        // ── 数据刷新：仅在上次请求失败时重试 ──
        String userid = SPUtils.getInstance().getString("userid");
        // The request is retried only when the presenter reports that the last one failed, so a
        // normal resume does not reload the categories.
        if (mPresenter.IsGetDataError()) {
            mPresenter.getNoteCate(userid);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停骨架动画
        overlayHandler.removeCallbacks(overlayShowRunnable);
        if (shimmerView != null) shimmerView.stopShimmer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overlayHandler.removeCallbacks(overlayShowRunnable);
        if (shimmerView != null) shimmerView.stopShimmer();
    }

    private void applyThemeAccent() {
        // onResume calls this method too, so the guard skips the tinting until initView has found
        // the views.
        if (tabLayout == null) {
            return;
        }
        int accent = AppThemeManager.getAccentColor();

        // Unselected tabs use ui_home_ink2 and the selected tab uses the accent colour.
        tabLayout.setTabTextColors(
                ContextCompat.getColor(getActivity(), R.color.ui_home_ink2),
                accent);
        tabLayout.setSelectedTabIndicatorColor(accent);
        ImageView iconSearch = findViewById(R.id.iv_search);
        if (iconSearch != null) {
            iconSearch.setColorFilter(accent);
            tintIconBox(iconSearch, accent);
        }
        View root = findViewById(R.id.note_root);
        if (root != null) {
            root.setBackground(AppThemeManager.pageBackground(getActivity()));
            ThemeUi.applyToTree(root);
        }
    }

    @Override
    public void initData(DataBean bean, int actionType) {

    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void onGetUserInfo(LoginBean loginBean) {

    }

    @Override
    public void showNoteCate(List<NoteType> dataBean) {

    }

    @Override
    public void showLNoteCate(List<NoteType> dataBean) {

    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void onNetFail() {

    }

    @Override
    public void showNoteCate2(List<NoteType2> noteType2s) {

    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String cid) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean recommendListBean) {

    }

    @Override
    public void showFollowNote(FollowListBean followListBean) {

    }

    @Override
    public void onFileUpload(String imgUrl) {

    }

    @Override
    public void publishSuccess(DataBean dataBean) {

    }

    @Override
    public void publishFail(String msg) {

    }

    /**
     * 标记内容已加载并隐藏遮罩。
     */
    public void hideLoadingOverlay() {
        // The flag is static and is set first, so a show that fires later returns early, and later
        // instances of this fragment skip the delayed overlay.
        homeContentLoaded = true;
        overlayHandler.removeCallbacks(overlayShowRunnable);
        if (loadingOverlay == null) return;
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            // The fade lasts 320 ms. The end action hides the overlay and restores alpha 1, so the
            // next time it is shown it starts fully opaque.
            loadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(320)
                    .withEndAction(() -> {
                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                            loadingOverlay.setAlpha(1f);
                        }
                        if (shimmerView != null) shimmerView.stopShimmer();
                    })
                    .start();
        } else {
            // An overlay that is not visible only has its alpha reset and its shimmer stopped,
            // with no animation.
            loadingOverlay.setAlpha(1f);
            if (shimmerView != null) shimmerView.stopShimmer();
        }
    }

}
