/*
 * Runs the "me" tab's screen: initView binds the views and click handlers, and initData creates
 * the presenter that onResume later calls. Signed-in state is simply a non-empty "userid"
 * preference, checked again on every resume and at each guarded click. When signed in, onResume
 * first paints the cached "userData" JSON and then asks the presenter for fresh user info and the
 * unread count. Those replies come back through showUserInfo and showUnreadCount. Three preference
 * keys tie this together: "userid", "userData" and "imageurl".
 */
package cn.calsavia.android.ui.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskSizeBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.me.contract.MyContract;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.me.feedback.FeedbackActivity;
import cn.calsavia.android.ui.me.reader.BrowseHistoryActivity;
import cn.calsavia.android.ui.me.reader.ReaderNoteListActivity;
import cn.calsavia.android.ui.me.presenter.MyPresenter;
import cn.calsavia.android.ui.seeting.SeetingActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatusBarInsets;
import cn.calsavia.android.util.ThemeUi;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

/**
 * The "me" tab: a sign-in entry when signed out; the profile, counts, unread messages and the
 * account pages when signed in.
 */
public class MyFragment extends BaseFragment<MyPresenter> implements MyContract.View {

    /**
     * Profile header shown only when signed in; tapping it opens that user's info page. llNologin
     * is its signed-out counterpart.
     */
    private View llLogin;
    private View llNologin;
    private ImageView head;
    private TextView username;
    private TextView tvStatNote;
    private TextView tvStatFans;
    private TextView tvStatCollect;
    /**
     * The unread label and the bell dot are hidden on every resume and shown again only by
     * showUnreadCount.
     */
    private TextView tvUnreadCount;
    private View bellDot;

    @Override
    public int bandLayout() {
        return R.layout.fragment_my;
    }

    @Override
    public void initView() {
        View root = findViewById(R.id.my_relative);
        // Pads the root for the status bar, filled with the theme's page-top colour.
        StatusBarInsets.applyToRoot(root, AppThemeManager.pageTopColor());
        llLogin = findViewById(R.id.ll_login);
        llNologin = findViewById(R.id.ll_nologin);
        head = findViewById(R.id.head);
        username = findViewById(R.id.username);
        tvStatNote = findViewById(R.id.tv_stat_note);
        tvStatFans = findViewById(R.id.tv_stat_fans);
        tvStatCollect = findViewById(R.id.tv_stat_collect);
        tvUnreadCount = findViewById(R.id.tv_unread_count);
        bellDot = findViewById(R.id.bell_dot);

        llNologin.setOnClickListener(v -> startActivity(new Intent(getActivity(), LoginPasswordActivity.class)));
        // userId() is read at click time, so the profile page gets the id stored at that moment,
        // not the one from when the view was built.
        llLogin.setOnClickListener(v -> UserInfoActivity.startActivity(getActivity(), userId()));
        // The bell and the message row open the same notification page, and both require a
        // signed-in user.
        findViewById(R.id.fl_bell).setOnClickListener(v -> openWhenSignedIn(MessageNotificationActivity.class));
        findViewById(R.id.rl_message).setOnClickListener(v -> openWhenSignedIn(MessageNotificationActivity.class));
        // Browse history and reader notes open without any sign-in check.
        findViewById(R.id.rl_browse_history).setOnClickListener(v -> BrowseHistoryActivity.startActivity(getActivity()));
        findViewById(R.id.rl_reader_note).setOnClickListener(v -> ReaderNoteListActivity.startActivity(getActivity()));
        findViewById(R.id.rl_advice).setOnClickListener(v -> openWhenSignedIn(FeedbackActivity.class));
        findViewById(R.id.rl_seeting).setOnClickListener(v -> startActivity(new Intent(getActivity(), SeetingActivity.class)));
    }

    @Override
    public void initData() {
        // onResume calls mPresenter, and this is the only place in this class that sets it.
        mPresenter = new MyPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a resume with no view attached, since every step below touches views.
        if (getView() == null) {
            return;
        }
        // The background, header and view tree are themed again on each resume, so the page
        // follows the current theme.
        getView().setBackground(AppThemeManager.pageBackground(requireContext()));
        findViewById(R.id.ll_my).setBackground(AppThemeManager.profileHeaderBackground());
        ThemeUi.applyToTree(getView());
        // Signed in means the stored "userid" is non-empty; an absent key reads as "" and counts
        // as signed out.
        boolean signedIn = !TextUtils.isEmpty(userId());
        llLogin.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        llNologin.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        // Badges are reset before the presenter is asked, so a count left from an earlier state
        // does not linger until the reply arrives.
        tvUnreadCount.setVisibility(View.GONE);
        bellDot.setVisibility(View.GONE);
        if (signedIn) {
            // The cached login JSON is painted first so the header fills at once. The presenter's
            // reply then overwrites it with current data.
            String userData = SPUtils.getInstance().getString("userData", "");
            if (!TextUtils.isEmpty(userData)) {
                showUserInfo(new Gson().fromJson(userData, LoginBean.class));
            }
            mPresenter.getUserInfo();
            mPresenter.getUnreadCount();
        }
    }

    /**
     * Returns "" when no user is stored, never null.
     */
    private String userId() {
        return SPUtils.getInstance().getString("userid", "");
    }

    /**
     * Opens the page only when signed in; otherwise it shows the sign-in prompt toast and starts
     * nothing.
     */
    private void openWhenSignedIn(Class<?> page) {
        if (TextUtils.isEmpty(userId())) {
            showToast("请先登录");
            return;
        }
        startActivity(new Intent(getActivity(), page));
    }

    @Override
    public void showUserInfo(LoginBean loginBean) {
        // A null bean, or a reply that lands after the view is gone, is ignored.
        if (loginBean == null || getView() == null) {
            return;
        }
        // Nickname if non-empty, else the username.
        username.setText(TextUtils.isEmpty(loginBean.getNickname()) ? loginBean.getUsername() : loginBean.getNickname());
        tvStatNote.setText(String.valueOf(loginBean.getNoteCount()));
        tvStatFans.setText(String.valueOf(loginBean.getFansCount()));
        tvStatCollect.setText(String.valueOf(loginBean.getCollectCount()));
        // A stored "imageurl" wins over the bean's headPic, and either one goes through
        // Constans.getImageUrl. The default photo shows while loading and on failure.
        String image = SPUtils.getInstance().getString("imageurl", "");
        Glide.with(this)
                .load(Constans.getImageUrl(TextUtils.isEmpty(image) ? loginBean.getHeadPic() : image))
                .circleCrop()
                .placeholder(R.mipmap.my_photo)
                .error(R.mipmap.my_photo)
                .into(head);
    }

    @Override
    public void showUnreadCount(UnreadCountBean bean) {
        if (bean == null || getView() == null) {
            return;
        }
        // Count 0 hides both badges. Count 5 shows "5". Count 150 shows "99+", because anything
        // above 99 is capped in the label.
        boolean unread = bean.getCount() > 0;
        tvUnreadCount.setVisibility(unread ? View.VISIBLE : View.GONE);
        bellDot.setVisibility(unread ? View.VISIBLE : View.GONE);
        tvUnreadCount.setText(bean.getCount() > 99 ? "99+" : String.valueOf(bean.getCount()));
    }

    /**
     * The contract requires this callback; this screen does nothing with it.
     */
    @Override
    public void initData(DataBean serializable) {
    }

    /**
     * Also required by the contract and left empty here.
     */
    @Override
    public void initAdapter(DiskSizeBean diskSizeBean) {
    }
}
