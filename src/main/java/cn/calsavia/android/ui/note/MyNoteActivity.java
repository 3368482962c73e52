/*
 * Shows a user's profile page with header fields and three tabs (notes, literature, collections),
 * and lets the viewer follow or unfollow that user. startActivity passes the user id as the
 * "userId" extra. initView compares that id with the stored login id to choose between the edit
 * button and the follow button, then asks the presenter for the user info and builds the pager.
 * The presenter answers through showUserInfo, which keeps the LoginBean. The follow button and
 * refreshAdapter later read that bean, and the follow button also changes it. A follow or unfollow
 * flips the bean's attention flag before calling the presenter, and refreshAdapter redraws the
 * button label from that flag.
 */
package cn.calsavia.android.ui.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.followandfans.FollowAndFansActivity;
import cn.calsavia.android.ui.me.UserInfoActivity;
import cn.calsavia.android.ui.note.adapter.MyPageAdapter;
import cn.calsavia.android.ui.note.contract.MyNoteContract;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.presenter.MyNotePresenter;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatueBarUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.axet.androidlibrary.widgets.CircleImageView;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyNoteActivity extends BaseActivity<MyNotePresenter> implements MyNoteContract.View {
    private static final String TAG = "MyNoteActivity";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CircleImageView ivPic;
    private TextView tvNick;
    private TextView tvIntro;
    private TextView tvAge;
    private TextView tvAddress;
    private TextView tvJob;
    private TextView tvSchool;
    private TextView tvAttention;
    private TextView tvFans;
    private TextView tvPraise;
    private TextView tvEditInfo;
    private ImageView ivTop;
    private List<String> titles;
    private List<Fragment> fragmentList;
    private TextView tvAttentionInfo;
    private LinearLayout llAttention;
    private LinearLayout llFans;
    /**
     * Stays null until showUserInfo runs. The follow click ignores taps until then, and
     * refreshAdapter reads it without a check, so refreshAdapter must only be called after the
     * profile has loaded.
     */
    private LoginBean loginBean;

    /**
     * The extra must not be null, because initView calls equals on it.
     */
    public static void startActivity(Context context, String userId) {
        Intent intent = new Intent(context, MyNoteActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        // Created first because getUserInfo is called on it further down in this method.
        mPresenter = new MyNotePresenter(this);
        StatueBarUtils.setTransparentForWindow(MyNoteActivity.this);
        String userid = getIntent().getStringExtra("userId");
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewpager);
        ivPic = findViewById(R.id.ivPic);
        tvNick = findViewById(R.id.tvNick);
        tvIntro = findViewById(R.id.tvIntro);
        tvAge = findViewById(R.id.tvAge);
        tvAddress = findViewById(R.id.tvAddress);
        tvJob = findViewById(R.id.tvJob);
        tvSchool = findViewById(R.id.tvSchool);
        tvAttention = findViewById(R.id.tvAttention);
        tvFans = findViewById(R.id.tvFans);
        tvPraise = findViewById(R.id.tvPraise);
        tvEditInfo = findViewById(R.id.tvEditInfo);
        tvAttentionInfo = findViewById(R.id.tvAttentionInfo);
        ivTop = findViewById(R.id.ivTop);
        llAttention = findViewById(R.id.llAttention);
        llFans = findViewById(R.id.llFans);

        titles = new ArrayList<>();
        fragmentList = new ArrayList<>();
        // The order of these titles must match the order in which the three page fragments are
        // added below.
        titles.add("笔记");
        titles.add("文献");
        titles.add("收藏");

        String loginUser = SPUtils.getInstance().getString("userid");
        // On the logged-in user's own page the edit entry is shown instead of the follow button;
        // both branches request the same user info.
        if (userid.equals(loginUser)) {
            tvEditInfo.setVisibility(View.VISIBLE);
            tvAttentionInfo.setVisibility(View.GONE);
            mPresenter.getUserInfo(userid);

        } else {
            tvEditInfo.setVisibility(View.GONE);
            tvAttentionInfo.setVisibility(View.VISIBLE);
            Log.i(TAG,"getUserInfo "+loginUser+" "+userid);
            mPresenter.getUserInfo(userid);
        }
        // All three pages receive the same user id; they are notes, literature and collections,
        // matching the titles.
        fragmentList.add(UserNoteFragment.newInstance(userid));
        fragmentList.add(MyselfNoteFragment.newInstance(userid));
        fragmentList.add(UserNoteCollectFragment.newInstance(userid));

        MyPageAdapter adapter = new MyPageAdapter(getSupportFragmentManager(), fragmentList, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        tvEditInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserInfoActivity.startActivity(MyNoteActivity.this, userid);
            }
        });
        tvAttentionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until showUserInfo has supplied the bean that holds the current
                // follow state.
                if (loginBean == null){
                    return;
                }
                // Unfollowing asks for confirmation first, while following happens at once without
                // a dialog.
                if (loginBean.isAttentionStatus()) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("提示")
                            .setMessage("是否取消关注？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The flag is flipped before the request, so the label shown
                                    // by refreshAdapter reflects the intended state and not a
                                    // confirmed one.
                                    loginBean.setAttentionStatus(false);
                                    mPresenter.delFriendships(loginUser,userid+"");
                                }
                            })
                            .setNegativeButton("否", null)
                            .create().show();
                }else {
                    loginBean.setAttentionStatus(true);
                    mPresenter.addFriendships(loginUser,userid+"");
                }

            }
        });
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Follow and fan lists are only reachable on the logged-in user's own page
        llAttention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentUserId = SPUtils.getInstance().getString("userid", "");
                if (userid.equals(currentUserId)) {
                    Intent intent = new Intent(v.getContext(), FollowAndFansActivity.class);
                    // The attention row opens the follow screen with tabindex 0 and the fans row
                    // opens it with tabindex 1.
                    intent.putExtra("tabindex", 0);
                    startActivity(intent);
                }
            }
        });
        llFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentUserId = SPUtils.getInstance().getString("userid", "");
                if (userid.equals(currentUserId)) {
                    Intent intent = new Intent(v.getContext(), FollowAndFansActivity.class);
                    intent.putExtra("tabindex", 1);
                    startActivity(intent);
                }
            }
        });


    }



    @Override
    public void initData() {

    }

    @Override
    public void showUserInfo(LoginBean bean) {
        loginBean = bean;
        String nickName = bean.getNickname();
        // An empty nickname falls back to the username.
        if (TextUtils.isEmpty(nickName)){
            nickName = bean.getUsername();
        }
        tvNick.setText(nickName);
        // The avatar is cropped to a circle, and the placeholder icon is shown if loading fails.
        Glide.with(this).load(Constans.getImageUrl(bean.getHeadPic()))
                .circleCrop().error(R.mipmap.note_avator_icon).into(ivPic);
        LoginBean.InfoBean info = bean.getInfo();
        String birthday = "";
        String region = "";
        String profile = "";
        String occupation = "";
        String school = "";
        String backgroundImage = "";
        // Profile fields come from the nested info object when it exists, otherwise from the
        // top-level bean. The empty-string defaults are overwritten in both branches.
        if (info != null){
             birthday = info.getBirthday();
             region = info.getRegion();
             profile = info.getProfile();
             occupation = info.getOccupation();
             school = info.getSchool();
             backgroundImage = info.getBackgroundImage();
        }else {
             birthday = bean.getBirthday();
             region = bean.getRegion();
             profile = bean.getProfile();
             occupation = bean.getOccupation();
             school = bean.getSchool();
             backgroundImage = bean.getBackgroundImage();
        }
        tvIntro.setText(profile);
        // A birthday that fails to parse or lies in the future throws inside getUserAge. The error
        // is only printed, and the age view keeps its layout text. An empty birthday hides the
        // view.
        if (!TextUtils.isEmpty(birthday)) {
            try {
                tvAge.setText(getUserAge(birthday) + "岁");
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            tvAge.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(region)) {
            tvAddress.setText(region);
        }else {
            tvAddress.setVisibility(View.GONE);
        }
        // The label set here is the same one refreshAdapter redraws after a follow change.
        if (bean.isAttentionStatus()){
            tvAttentionInfo.setText("已关注");
        }else{
            tvAttentionInfo.setText("关注");
        }
        if (!TextUtils.isEmpty(occupation)) {
            tvJob.setText(occupation);
        }else {
            tvJob.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(school)) {
            tvSchool.setText(school);
        }else {
            tvSchool.setVisibility(View.GONE);
        }
        // Appending "" turns each count into text before it is passed to setText.
        tvAttention.setText(bean.getAttentionSize()+"");
        tvFans.setText(bean.getFanSize()+"");
        tvPraise.setText(bean.getAttitudesCount() + "");
        // The background falls back to the default top image when loading fails. An alpha of 220
        // out of 255 makes it slightly translucent.
        Glide.with(this).load(Constans.getImageUrl(backgroundImage)).centerCrop()
                .error(R.mipmap.note_top_bg).into(ivTop);
        ivTop.setImageAlpha(220);
    }

    @Override
    public void showUserNoteList(List<Note> bean) {

    }

    @Override
    public void showUserNoteCollectList(List<Note> bean) {

    }

    @Override
    public void refreshAdapter() {
        if (loginBean.isAttentionStatus()){
            tvAttentionInfo.setText("已关注");
        }else {
            tvAttentionInfo.setText("关注");
        }
    }

    @Override
    public void onNetFail() {
        showToast("联网失败");
    }

    @Override
    public void onError() {

    }

    @Override
    public int bandLayout() {
        return R.layout.activity_my_note;
    }

    /**
     * Parses a yyyy-MM-dd birthday. An unparseable string throws from parse, and a birthday later
     * than now throws IllegalArgumentException; callers must catch both.
     */
    public int getUserAge(String birthDay) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date bithDate = format.parse(birthDay);
        Calendar curCal = Calendar.getInstance();
        // Compares full instants, so a birthday later today still counts as future only if the
        // parsed midnight is after now.
        if (curCal.getTime().before(bithDate)) throw new IllegalArgumentException("日期填写错误！！");

        int yearNow = curCal.get(Calendar.YEAR);
        // Calendar months are zero-based, but both dates use the same scale, so the comparison
        // still holds.
        int monthNow = curCal.get(Calendar.MONTH);
        int dayOfMonthNow = curCal.get(Calendar.DAY_OF_MONTH);

        // The same Calendar is reused, so the current fields must be read before it is moved to
        // the birth date.
        curCal.setTime(bithDate);

        int yearBirth = curCal.get(Calendar.YEAR);
        int monthBirth = curCal.get(Calendar.MONTH);
        int dayOfMonthBirth = curCal.get(Calendar.DAY_OF_MONTH);


        // For example, with a year difference of 30, a birthday in a later month, or in the same
        // month on a later day, gives 29. The same month and day gives 30.
        int age = yearNow - yearBirth;

        // Birthday not yet reached this year
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {

                if (dayOfMonthNow < dayOfMonthBirth) age--;
            } else {
                age--;
            }
        }
        return age;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
