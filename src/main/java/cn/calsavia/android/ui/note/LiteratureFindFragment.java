/*
 * Builds a tabbed pager of note lists for one content note type, with the tabs made from
 * categories the presenter fetches for the stored user id. initData reads the type from the
 * arguments (default 2), creates the presenter and asks for categories. The presenter answers
 * through showNoteCate, which puts one LNoteFragment per category behind a fixed "全部" tab and
 * binds the pager to the tab strip. onResume re-themes the tabs and asks for the categories again
 * only when the presenter reports that the earlier fetch failed. The remaining contract callbacks
 * here have empty bodies.
 */
package cn.calsavia.android.ui.note;

import android.os.Bundle;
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
import cn.calsavia.android.ui.note.contract.LNoteContract;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.LiteraturePresenter;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.ThemeUi;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class LiteratureFindFragment extends BaseFragment<LiteraturePresenter> implements LNoteContract.View {
    private static final String TAG = "LiteratureFindFragment";
    private static final String ARG_CONTENT_NOTE_TYPE = "contentNoteType";

    private TabLayout tabLayout;
    private ViewPager viewpager;
    /**
     * Used when the fragment has no arguments or the key is missing, since initData passes the
     * same 2 as the default.
     */
    private int contentNoteType = 2;

    /**
     * Puts the type in the argument bundle so initData can read it back when the fragment is
     * created or re-created.
     */
    public static LiteratureFindFragment newInstance(int contentNoteType) {
        LiteratureFindFragment fragment = new LiteratureFindFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_NOTE_TYPE, contentNoteType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bandLayout() {
        return R.layout.fragment_main_literature_find;
    }

    @Override
    public void initView() {
        // Runs before the views are looked up; if getView() is still null at this point, the dark
        // background is skipped.
        applyDarkModeBackground();
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        initListener();
    }

    /**
     * Unselected tabs use the ink colour and the selected tab and indicator use the accent. It
     * returns early when the tabs are not bound yet or the fragment has no context.
     */
    private void applyTabTheme() {
        if (tabLayout == null || getContext() == null) {
            return;
        }
        int accent = AppThemeManager.getAccentColor();
        tabLayout.setTabTextColors(
                ContextCompat.getColor(getContext(), R.color.ui_home_ink2),
                accent
        );
        tabLayout.setSelectedTabIndicatorColor(accent);
    }

    private void applyDarkModeBackground() {
        // Any exception thrown while theming is swallowed, so a theming failure cannot stop
        // initView from binding the views.
        try {
            View root = getView();
            if (root != null && AppThemeManager.isDarkMode()) {
                root.setBackground(AppThemeManager.pageBackground(requireContext()));
                ThemeUi.applyToTree(root);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void initData() {
        if (getArguments() != null) {
            contentNoteType = getArguments().getInt(ARG_CONTENT_NOTE_TYPE, 2);
        }
        // onResume dereferences mPresenter, so initData must run before the first onResume.
        mPresenter = new LiteraturePresenter(this, contentNoteType);
        String userid = SPUtils.getInstance().getString("userid");
        mPresenter.getNoteCate(userid);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTabTheme();
        String userid = SPUtils.getInstance().getString("userid");
        // The request is repeated only after a failed fetch, so a normal resume does not rebuild
        // the pager.
        if (mPresenter.IsGetDataError()) {
            mPresenter.getNoteCate(userid);
        }
    }

    @Override
    public void initData(DataBean info, int wh) {}

    @Override
    public void onNetFail() {}

    @Override
    public void refreshAdapter() {}

    @Override
    public void showNoteCate(List<NoteType> dataBean) {
        List<Fragment>  fragments = new ArrayList<>();
        List<String> titlesList = new ArrayList<>();
        // The "全部" page uses the category id "-1" and is always placed first.
        LNoteFragment addFragment = LNoteFragment.newInstance("-1", contentNoteType);
        fragments.add(addFragment);
        titlesList.add("全部");
        for (int i = 0; i < dataBean.size(); i++) {
            NoteType noteType = dataBean.get(i);
            // A server category named "全部" is skipped so the fixed first tab does not appear
            // twice.
            if ("全部".equals(noteType.getName())) continue;
            LNoteFragment f = LNoteFragment.newInstance(noteType.getId() + "", contentNoteType);
            fragments.add(f);
            titlesList.add(noteType.getName());
            // Each category's sub-types are handed to its page fragment.
            f.setTabs(noteType.getSubTypes());
        }
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        MyPageAdapter adapter = new MyPageAdapter(getChildFragmentManager(), fragments, titlesList);
        viewpager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewpager);
        // Theming is applied again now that the tabs exist, because onResume may have run before
        // any categories arrived.
        applyTabTheme();
    }

    @Override
    public void showNoteCate2(List<NoteType2> bean) {}

    @Override
    public void showLoading(String msg) {}

    @Override
    public void showNoteListInfo(NoteListBean o, String noteTypeId) {}

    @Override
    public void showFollowRecommendUser(RecommendListBean bean) {}

    @Override
    public void showFollowNote(FollowListBean bean) {}

    @Override
    public void publishSuccess(DataBean bean) {}

    @Override
    public void onGetUserInfo(LoginBean bean) {}

    private void initListener() {}
}
