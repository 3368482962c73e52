/*
 * Builds the discover page: it binds three entry points (personal disk, saved web addresses and a
 * share-code extraction card), themes them with the current accent colour, and shows the logged-in
 * user's storage usage. Theming and the usage text are applied in initView and again in every
 * onResume, both reading the stored "userData" JSON through SPUtils. Each entry point first checks
 * that stored value and sends the user to the password login screen when it is empty. The
 * extraction card opens ExtractDialog and passes the entered code to FindPresenter.extract. The
 * result comes back through the FindContract.View callback extractSuccess, which opens the share
 * details screen.
 */
package cn.calsavia.android.ui.find;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.core.mvp.base.BaseFragment;
import cn.calsavia.android.ui.disk.DiskActivity;
import cn.calsavia.android.ui.find.contract.FindContract;
import cn.calsavia.android.ui.find.dialog.ExtractDialog;
import cn.calsavia.android.ui.find.presenter.FindPresenter;
import cn.calsavia.android.ui.loginpassword.LoginPasswordActivity;
import cn.calsavia.android.ui.share.ShareDetailsActivity;
import cn.calsavia.android.ui.webview.WebPageActivity;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.SPUtils;
import cn.calsavia.android.util.StatusBarInsets;
import cn.calsavia.android.util.ThemeUi;

import com.google.gson.Gson;

import java.util.Locale;

public class FindFragment extends BaseFragment<FindPresenter> implements FindContract.View {
    private RelativeLayout rlByDisk, rl_webcollect;
    public LinearLayout llFd;

    @Override
    public int bandLayout() {
        return R.layout.fragment_find;
    }


    @Override
    public void initView() {
        // The root view is handed to StatusBarInsets with the find bar colour before the page
        // background and tree-wide theme are applied to it.
        rlByDisk = findViewById(R.id.rl_byDisk);
        rl_webcollect = findViewById(R.id.rl_webcollect);
        llFd = findViewById(R.id.ll_fd);
        View root = findViewById(R.id.find_root);
        StatusBarInsets.applyToRoot(root, ContextCompat.getColor(requireContext(), R.color.ui_find_bar));
        root.setBackground(AppThemeManager.pageBackground(getActivity()));
        ThemeUi.applyToTree(findViewById(R.id.find_root));
        TextView title = findViewById(R.id.tv_find_title);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_find_ink));
        }
        tintFindIcons();
        applyStorageUsage();

        // Listeners are attached last because they dereference rlByDisk and rl_webcollect, which
        // are assigned at the top of this method.
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run when no view exists; returning here avoids dereferencing a null root.
        if (getView() == null) {
            return;
        }
        // Theme, tints and usage text are reapplied each time the fragment resumes, so they match
        // the current theme mode and the stored user data.
        getView().setBackground(AppThemeManager.pageBackground(getActivity()));
        ThemeUi.applyToTree(getView());
        TextView title = findViewById(R.id.tv_find_title);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_find_ink));
        }
        tintFindIcons();
        applyStorageUsage();
    }

    /**
     * Capacity is chosen in three steps: the user's total size, then the role's storage size, then
     * 20 GB. Used space is read as bytes and divided by 1024^3. For example, a stored size of
     * 1610612736 with total size 0 and role storage 50 shows "1.50 / 50 GB". Locale.US keeps the
     * decimal separator a dot.
     */
    private void applyStorageUsage() {
        TextView usage = findViewById(R.id.tv_find_usage);
        if (usage == null) {
            return;
        }
        String userData = SPUtils.getInstance().getString("userData");
        // If there is no stored user, the JSON parses to null, or parsing throws, the label is
        // hidden rather than left showing old text.
        if (TextUtils.isEmpty(userData)) {
            usage.setVisibility(View.GONE);
            return;
        }
        try {
            LoginBean user = new Gson().fromJson(userData, LoginBean.class);
            if (user == null) {
                usage.setVisibility(View.GONE);
                return;
            }
            long capacityGb = user.getTotalSize();
            if (capacityGb <= 0 && user.getRole() != null && user.getRole().getStorageSize() != null) {
                capacityGb = user.getRole().getStorageSize().intValue();
            }
            if (capacityGb <= 0) {
                capacityGb = 20L;
            }
            double usedGb = user.getFlieSize() / (1024d * 1024d * 1024d);
            usage.setText(String.format(Locale.US, "%.2f / %d GB", usedGb, capacityGb));
            usage.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
            usage.setVisibility(View.GONE);
        }
    }

    /**
     * Each themed background is rebuilt as a fresh GradientDrawable in the accent colour, and dark
     * mode raises both fill and border alpha. For example, the disk row fill uses 0.14 in dark
     * mode and 0.07 otherwise. Every lookup is null-checked, so a layout lacking a view simply
     * skips it. Chevrons and the footer use the hint colour rather than the accent.
     */
    private void tintFindIcons() {
        int accent = AppThemeManager.getAccentColor();
        boolean dark = AppThemeManager.isDarkMode();

        View accentBar = findViewById(R.id.find_accent_bar);
        if (accentBar != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(2));
            bg.setColor(accent);
            accentBar.setBackground(bg);
        }

        // Extract card: translucent accent fill with an accent border.
        View extractCard = findViewById(R.id.ll_extract_top);
        if (extractCard != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(15));
            bg.setColor(withAlpha(accent, dark ? 0.22f : 0.10f));
            // Math.max keeps the border at least one pixel wide on displays where dp(1) rounds to
            // zero.
            bg.setStroke(Math.max(1, dp(1)), withAlpha(accent, dark ? 0.60f : 0.34f));
            extractCard.setBackground(bg);
        }
        ImageView extractIcon = findViewById(R.id.iv_extract_top);
        if (extractIcon != null) {
            extractIcon.setColorFilter(accent);
        }
        TextView extractTitle = findViewById(R.id.tv_extract_top);
        if (extractTitle != null) {
            extractTitle.setTextColor(accent);
        }

        View rowDisk = findViewById(R.id.rl_byDisk);
        if (rowDisk != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(16));
            bg.setColor(withAlpha(accent, dark ? 0.14f : 0.07f));
            bg.setStroke(Math.max(1, dp(1)), withAlpha(accent, dark ? 0.40f : 0.22f));
            rowDisk.setBackground(bg);
        }
        tintBox(findViewById(R.id.find_box_disk), accent, dark);
        tintBox(findViewById(R.id.find_box_web), accent, dark);

        ImageView webcollect = findViewById(R.id.iv4);
        if (webcollect != null) webcollect.setColorFilter(accent);
        ImageView webLink = findViewById(R.id.iv6);
        if (webLink != null) webLink.setColorFilter(accent);

        int iconStroke = ContextCompat.getColor(getContext(), R.color.ui_find_hint);
        ImageView chevronDisk = findViewById(R.id.find_chevron_disk);
        if (chevronDisk != null) chevronDisk.setColorFilter(iconStroke);
        ImageView chevronWeb = findViewById(R.id.find_chevron_web);
        if (chevronWeb != null) chevronWeb.setColorFilter(iconStroke);
        TextView usage = findViewById(R.id.tv_find_usage);
        if (usage != null) {
            usage.setTextColor(accent);
        }
        ImageView footer = findViewById(R.id.find_footer_icon);
        if (footer != null) {
            footer.setColorFilter(iconStroke);
        }
    }

    /**
     * Shared style for the two icon boxes: 12dp corners, fill alpha 0.20 in dark mode or 0.10 in
     * light, and border alpha 0.50 or 0.26. A null box is ignored.
     */
    private void tintBox(View box, int accent, boolean dark) {
        if (box == null) {
            return;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12));
        bg.setColor(withAlpha(accent, dark ? 0.20f : 0.10f));
        bg.setStroke(Math.max(1, dp(1)), withAlpha(accent, dark ? 0.50f : 0.26f));
        box.setBackground(bg);
    }

    /**
     * Replaces the colour's alpha byte and keeps its RGB. For example, alpha 0.10 rounds 25.5 to
     * 26 (0x1A), so 0xFF3366CC becomes 0x1A3366CC. Alpha is expected to be in 0..1.
     */
    private int withAlpha(int color, float alpha) {
        int a = Math.round(alpha * 255f);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Converts dp to whole pixels by rounding; for example, 15dp at density 2.0 gives 30px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * When no user is stored, the login screen opens instead of the dialog. The dialog callback
     * forwards the code to mPresenter, so initData must already have created the presenter before
     * a click.
     */
    private void showExtractDialog(){
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("userData",""))){
            startActivity(new Intent(getActivity(),LoginPasswordActivity.class));
            return;
        }
        ExtractDialog mExtractDialog=new ExtractDialog(getActivity());
        mExtractDialog.setOnItemClickListener(new ExtractDialog.OnItemClickListener() {
            @Override
            public void onItemClick(String code) {
                mPresenter.extract(code);
            }
        });
        mExtractDialog.show();
    }

    /**
     * Both rows use the same login check and pass a title extra to their target screen. The
     * extract card listener is set only if that view exists in the layout.
     */
    private void initListener(){
        rlByDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(SPUtils.getInstance().getString("userData",""))){
                    startActivity(new Intent(getActivity(),LoginPasswordActivity.class));
                }else {
                    startActivity(new Intent(getActivity(), DiskActivity.class).putExtra("title", "我的网盘"));
                }
            }
        });
        rl_webcollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(SPUtils.getInstance().getString("userData",""))){
                    startActivity(new Intent(getActivity(),LoginPasswordActivity.class));
                }else {
                    startActivity(new Intent(getActivity(), WebPageActivity.class).putExtra("title", "网址收藏"));
                }
            }
        });
        View extractTop = findViewById(R.id.ll_extract_top);
        if (extractTop != null) {
            extractTop.setOnClickListener(v -> this.showExtractDialog());
        }
    }

    @Override
    public void initData() {
        // The presenter is created with this fragment as its FindContract.View.
        mPresenter = new FindPresenter(this);
    }

    @Override
    public void extractSuccess(DiskShareInfoBean bean) {
        // A null result, or one without share data, is reported as missing or expired in a toast.
        // Otherwise the whole bean is passed to ShareDetailsActivity under the "bean" extra.
        if (bean==null || bean.getShare()==null){
            showToast("该资源不存在或已失效");
            return;
        }
        startActivity(new Intent(getActivity(), ShareDetailsActivity.class).
                putExtra("title","资源分享").
                putExtra("bean",bean));
    }
}
