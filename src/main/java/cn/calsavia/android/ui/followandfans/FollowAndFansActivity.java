/*
 * Hosts the follow and fans lists as two tabs in a ViewPager linked to a TabLayout. It opens on
 * the tab index passed in the intent and uses the stored username as the title. The fragments load
 * and show their own lists, so the activity's list callbacks from the view contract are empty.
 */
package cn.calsavia.android.ui.followandfans;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;
import cn.calsavia.android.ui.followandfans.presenter.FollowAndFansPresenter;
import cn.calsavia.android.ui.note.adapter.MyPageAdapter;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FollowAndFansActivity extends BaseActivity<FollowAndFansPresenter> implements FollowAndFansContract.View {

    private static final String TAG = "FollowAndFansActivity";
    ImageView iv_back;
    TextView title;
    ImageView iv_add;
    TabLayout tabLayout;
    ViewPager viewpager;
    int tabindex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab index is read before super.onCreate, so it is already set for anything the base
        // onCreate runs, including initView's tab selection.
        tabindex = getIntent().getIntExtra("tabindex", 0);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        Log.i(TAG, "tabindex " + tabindex);
        StatueBarUtils.darkModeForM(getWindow(), true);

    }


    @Override
    protected void onResume() {
        super.onResume();
        String userid = SPUtils.getInstance().getString("userid", "");
        String username = SPUtils.getInstance().getString("username", "");
    }


    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        title = findViewById(R.id.title);
        iv_add = findViewById(R.id.iv_add);
        tabLayout = findViewById(R.id.tabLayout);
        viewpager = findViewById(R.id.viewpager);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowAndFansActivity.this.finish();
            }
        });
        List<Fragment> fragmentList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();
        // Tab 0 is follows and tab 1 is fans. The title list is kept parallel to the fragment
        // list. The "-1" and "1" values are passed as noteTypeId, but FandsFragment's fetch does
        // not use its copy.
        fragmentList.add(FollowFragment.newInstance("-1"));
        titleList.add("关注");
        fragmentList.add(FandsFragment.newInstance("1"));
        titleList.add("粉丝");
        MyPageAdapter mypageAd = new MyPageAdapter(getSupportFragmentManager(), fragmentList, titleList);
        viewpager.setAdapter(mypageAd);
        tabLayout.setupWithViewPager(viewpager);
        // tabindex must be 0 or 1. For any other index getTabAt returns null, and select is then
        // called on null.
        tabLayout.getTabAt(tabindex).select();
    }

    @Override
    public void initData() {
        // A presenter is created, but the activity itself starts no requests.
        mPresenter = new FollowAndFansPresenter(this);
        String name = SPUtils.getInstance().getString("username", "");
        // With no stored username the title is the empty string.
        title.setText(name);
    }

    /**
     * Network failures reported to the activity show only a toast. The fragments handle their own
     * failures.
     */
    @Override
    public void onNetFail() {
        showToast("网络连接异常");
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_follow_and_fans;
    }

    /**
     * The lists are filled inside the fragments, so these contract callbacks are empty.
     */
    @Override
    public void initAdapter(FriendsBean loginBean) {

    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void initcode(DataBean dataBean) {

    }
}
