/*
 * Builds the note screen's top row of category tabs. initData asks NotePresenter for the
 * categories using the stored user id. The reply, through showNoteCate or showLNoteCate, fills a
 * ViewPager with a fixed "全部" page (id "-1") followed by one NoteFragment per category. Each
 * category page gets its sub-types through setTabs before the adapter is attached. Tab colours are
 * applied again after every rebuild and on every resume, so an accent colour changed elsewhere is
 * picked up.
 */
package cn.calsavia.android.ui.note;

import android.view.View;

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
import cn.calsavia.android.ui.note.adapter.MyPageAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ThemeUi;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记主页面（发现）
 */

public class NoteFindFragment extends BaseFragment<NotePresenter> implements NoteContract.View {

    private static final String TAG = "NoteMainFragment";
    private TabLayout tabLayout;
    private ViewPager viewpager;

    @Override
    public void initView() {
        // 暗黑模式下先铺好页面底色
        applyDarkModeBackground();
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        applyTabTheme();
        initListener();
    }

    /** tab 文字用次墨色、选中文字与指示条用主题强调色 */
    private void applyTabTheme() {
        // Guards against tabLayout being null, which it is until initView has found it.
        if (tabLayout == null) return;
        int accent = AppThemeManager.getAccentColor();
        // The first colour is for unselected tab text and the second is for the selected tab, so
        // only the active tab and the indicator take the accent.
        tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.ui_home_ink2), accent);
        tabLayout.setSelectedTabIndicatorColor(accent);
    }

    /**
     * 暗黑模式下给根布局设置页面底色，并让子树跟随主题。
     */
    private void applyDarkModeBackground() {
        // Any theming exception is swallowed so it cannot stop initView. If the root view does not
        // exist yet, nothing is painted.
        try {
            View v = getView();
            if (v == null) return;
            if (AppThemeManager.isDarkMode()) {
                v.setBackground(AppThemeManager.pageBackground(requireContext()));
                ThemeUi.applyToTree(v);
            }
        } catch (Exception ignored) { }
    }
    @Override
    public void initData() {
        // The presenter is created here, so onResume's IsGetDataError check depends on initData
        // having run before it.
        mPresenter = new NotePresenter(this);
        String userid = SPUtils.getInstance().getString("userid");
        mPresenter.getNoteCate(userid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 主题色可能在外面变了，重新应用一次
        applyTabTheme();
        String userid = SPUtils.getInstance().getString("userid");
        // Categories are requested again only when the presenter reports that the earlier fetch
        // failed. Otherwise the pages already built are kept.
        if (mPresenter.IsGetDataError()){
            mPresenter.getNoteCate(userid);
        }
    }

    @Override
    public void onFileUpload(String fid) {

    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void showLoading(String msg) {

    }

    @Override
    public void showNoteCate(List<NoteType> dataBean) {

        List<Fragment> fragmentList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();

        // "-1" is the id NoteFragment treats as the all page: it gets no sub tabs and no
        // collapsing header.
        NoteFragment allFragment = NoteFragment.newInstance("-1");

        fragmentList.add(allFragment);
        titleList.add("全部");
        for (NoteType type : dataBean) {
            // A server entry already named "全部" is skipped so the fixed first page is not doubled.
            // For example, [全部, A, B] gives the tabs 全部, A, B.
            if("全部".equals(type.getName())){
                continue;
            }
            NoteFragment noteFragment = NoteFragment.newInstance("" + type.getId());
            fragmentList.add(noteFragment);
            titleList.add(type.getName());
            // At this point the page has no view yet, so setTabs only stores the list;
            // NoteFragment.initData builds the sub tabs from it later.
            noteFragment.setTabs(type.getSubTypes());
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        MyPageAdapter myPageAdapter = new MyPageAdapter(getChildFragmentManager(), fragmentList, titleList);
        viewpager.setAdapter(myPageAdapter);
        // Rebuilds the TabLayout's tabs from the pager's adapter, replacing any tabs from an
        // earlier reply.
        tabLayout.setupWithViewPager(viewpager);
        // The tabs were just recreated, so the colours are applied again.
        applyTabTheme();

    }

    @Override
    public void showNoteCate2(List<NoteType2> bean) {

    }

    @Override
    public void showNoteListInfo(NoteListBean bean,String cateid) {

    }

    @Override
    public void showFollowNote(FollowListBean note) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {

    }

    @Override
    public void onNetFail() {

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
    public int bandLayout() {
        return R.layout.fragment_main_note_find;
    }

    @Override
    public void initData(DataBean dataBean, int actionType) {

    }

    /**
     * 初始化监听器
     */
    private void initListener() {


    }

    @Override
    public void showLNoteCate(List<NoteType> dataBean) {
        // Works the same as showNoteCate but skips nothing. A server list that contains "全部"
        // therefore shows it twice, e.g. [全部, A] gives 全部, 全部, A.
        List<Fragment> fragmentList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();

        NoteFragment allFragment = NoteFragment.newInstance("-1");

        fragmentList.add(allFragment);
        titleList.add("全部");
        for (NoteType type : dataBean) {
            NoteFragment noteFragment = NoteFragment.newInstance("" + type.getId());
            fragmentList.add(noteFragment);
            titleList.add(type.getName());
            noteFragment.setTabs(type.getSubTypes());
        }
        MyPageAdapter myPageAdapter = new MyPageAdapter(getChildFragmentManager(), fragmentList, titleList);
        viewpager.setAdapter(myPageAdapter);
        tabLayout.setupWithViewPager(viewpager);
        applyTabTheme();
    }
}
