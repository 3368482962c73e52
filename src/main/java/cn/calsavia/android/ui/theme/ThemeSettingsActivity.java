/*
 * Builds a theme settings screen in code: a list of appearance-mode rows and a grid of preset
 * accent swatches, generated from arrays into the layout's two containers. Each generated row or
 * swatch keeps a reference to its indicator view in its tag, so refreshAll can later walk the
 * containers and mark the stored mode and accent as selected. Tapping a row or a swatch saves the
 * choice through AppThemeManager, sets its pending-shelf-return flag, sets RESULT_OK and finishes,
 * so the caller learns of the change through the activity result.
 */
package cn.calsavia.android.ui.theme;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.core.mvp.presenter.IPresenter;
import cn.calsavia.android.util.AppThemeManager;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.util.ThemeUi;

/**
 * 主题设置页：提供「跟随系统 / 亮色 / 暗色」三种外观模式，以及一组预设主题色。
 * 点选后立即写入设置并关闭页面。
 */
public class ThemeSettingsActivity extends BaseActivity<IPresenter> {

    /**
     * Number of swatches per grid row, and also the divisor for each cell's layout weight.
     */
    private static final int COLOR_COLUMNS = 4;

    private LinearLayout llMode, llColors;

    private TextView tvAccentNote;

    /**
     * modeNames and modeSubs are parallel arrays indexed by mode value 0, 1 and 2. These are the
     * same values that modeNameOf maps and that AppThemeManager.setMode receives.
     */
    private final String[] modeNames = {"跟随系统", "亮色主题", "暗色主题"};

    private final String[] modeSubs = {"与系统深色设置保持一致", "始终使用浅色纸张", "始终使用夜读深色"};

    /** 返回外观模式对应的显示名称。 */
    public static String modeNameOf(int mode) {
        // Any value other than 1 or 2, including 0 and out-of-range modes, falls back to the
        // follow-system name.
        switch (mode) {
            case 1:
                return "亮色主题";
            case 2:
                return "暗色主题";
            default:
                return "跟随系统";
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_theme_settings;
    }

    @Override
    public void initView() {
        llMode = findViewById(R.id.ll_mode);
        llColors = findViewById(R.id.ll_colors);
        tvAccentNote = findViewById(R.id.tv_accent_note);
        setTransparentForWindow(findViewById(R.id.view_top));
        if (AppThemeManager.isDarkMode()) {
            StatueBarUtils.darkModeForM(getWindow(), false);
        }
        ImageView back = findViewById(R.id.iv_back);
        // The back button is looked up with a null check, so a layout without iv_back still opens.
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        // The order matters: refreshAll finds rows and swatches by walking the children these two
        // builders have just added.
        buildModeRows();
        buildColorRows();
        refreshAll();
        // The accent note is visible only in dark mode. The dark branch also re-themes the whole
        // content tree through ThemeUi, including the generated rows.
        if (tvAccentNote != null) {
            tvAccentNote.setVisibility(AppThemeManager.isDarkMode() ? View.VISIBLE : View.GONE);
        }
        if (AppThemeManager.isDarkMode()) {
            ThemeUi.applyToTree(findViewById(android.R.id.content));
            if (tvAccentNote != null) tvAccentNote.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    // ---------------- 外观模式 ----------------

    private void buildModeRows() {
        // Clearing first means a rebuild never duplicates rows.
        llMode.removeAllViews();
        for (int i = 0; i < modeNames.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // dp scales by display density and rounds; for example, 58 at density 2.75 gives
            // 159.5, which rounds to 160 pixels.
            row.setMinimumHeight(dp(58));
            row.setPadding(dp(16), dp(9), dp(16), dp(9));
            row.setClickable(true);
            row.setBackgroundResource(R.drawable.ui_sub_ripple);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column fill the space left of the radio icon.
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView name = new TextView(this);
            name.setText(modeNames[i]);
            name.setTextSize(15);
            name.setIncludeFontPadding(false);
            name.setTextColor(color(R.color.ui_sub_ink));
            text.addView(name);
            TextView sub = new TextView(this);
            sub.setText(modeSubs[i]);
            sub.setTextSize(12);
            sub.setIncludeFontPadding(false);
            sub.setPadding(0, dp(3), 0, 0);
            sub.setTextColor(color(R.color.ui_sub_meta));
            text.addView(sub);
            row.addView(text);

            ImageView radio = new ImageView(this);
            row.addView(radio, new LinearLayout.LayoutParams(dp(22), dp(22)));
            // The radio icon stored as the tag lets refreshAll tell mode rows apart from dividers
            // and reach the icon without ids.
            row.setTag(radio);

            // A final copy is needed because the lambda cannot capture the changing loop variable.
            final int mode = i;
            row.setOnClickListener(v -> {
                AppThemeManager.setMode(mode);
                AppThemeManager.setPendingShelfReturn(true);
                setResult(RESULT_OK);
                finish();
            });
            llMode.addView(row);

            // Dividers go only between rows, so three modes give two dividers. A divider carries
            // no ImageView tag, which is how refreshAll skips it.
            if (i < modeNames.length - 1) {
                View div = new View(this);
                div.setBackgroundColor(color(R.color.ui_sub_divider));
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                dlp.leftMargin = dp(16);
                dlp.rightMargin = dp(16);
                llMode.addView(div, dlp);
            }
        }
    }

    // ---------------- 颜色 ----------------

    private void buildColorRows() {
        // A new horizontal row starts every COLOR_COLUMNS items. For example, with 10 presets,
        // indices 0, 4 and 8 open rows, giving rows of 4, 4 and 2.
        llColors.removeAllViews();
        LinearLayout currentRow = null;
        int count = AppThemeManager.PRESET_COLORS.length;
        for (int i = 0; i < count; i++) {
            if (i % COLOR_COLUMNS == 0) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llColors.addView(currentRow);
            }
            if (currentRow == null) continue;
            currentRow.addView(buildColorItem(i), colorLp());
        }
    }

    /**
     * Each item is a FrameLayout circle followed by a label. refreshAll checks this shape (at
     * least two children, with a FrameLayout first) before restyling, and it reaches the label
     * through the tag.
     */
    private View buildColorItem(final int index) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(0, dp(6), 0, dp(10));
        item.setClickable(true);

        item.addView(buildColorCircle(AppThemeManager.PRESET_COLORS[index]));

        TextView label = new TextView(this);
        label.setTextSize(11);
        label.setIncludeFontPadding(false);
        label.setTextColor(color(R.color.ui_sub_meta));
        label.setPadding(0, dp(7), 0, 0);
        label.setText(AppThemeManager.PRESET_COLOR_NAMES[index]);
        item.addView(label);

        item.setTag(label);
        // The preset is saved by colour value, not by index, so refreshAll finds the selection by
        // comparing the stored accent with each preset.
        item.setOnClickListener(v -> {
            AppThemeManager.setAccentColor(AppThemeManager.PRESET_COLORS[index]);
            AppThemeManager.setPendingShelfReturn(true);
            setResult(RESULT_OK);
            finish();
        });
        return item;
    }

    /** 带描边的圆形色点；颜色为 0 时以白色显示。 */
    private View buildColorCircle(int color) {
        FrameLayout frame = new FrameLayout(this);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color == 0 ? Color.WHITE : color);
        gd.setStroke(dp(1), lineColor());
        ImageView dot = new ImageView(this);
        dot.setBackground(gd);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(32), dp(32));
        lp.gravity = Gravity.CENTER;
        frame.addView(dot, lp);
        return frame;
    }

    /**
     * This is the unselected look that refreshAll puts on each swatch, replacing the background
     * set by buildColorCircle.
     */
    private GradientDrawable plainSwatch(int index) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(AppThemeManager.PRESET_COLORS[index]);
        gd.setStroke(dp(1), lineColor());
        return gd;
    }

    /** 选中态色点：强调色外环 + 卡片底色中间环 + 内点，形成"叠合"效果。 */
    private LayerDrawable selectedSwatch(int index, int accent) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(accent);

        GradientDrawable gap = new GradientDrawable();
        gap.setShape(GradientDrawable.OVAL);
        gap.setColor(color(R.color.ui_sub_card));

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(AppThemeManager.PRESET_COLORS[index]);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{ring, gap, dot});
        // The insets shrink the inner layers. On a 32 dp dot the accent ring shows 2 dp wide, the
        // card-coloured gap 3 dp (5 minus 2), and the inner dot is 22 dp across.
        drawable.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        drawable.setLayerInset(2, dp(5), dp(5), dp(5), dp(5));
        return drawable;
    }

    private LinearLayout.LayoutParams colorLp() {
        // Every cell gets the same weight, so items in a full row share its width evenly.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / COLOR_COLUMNS);
    }

    // ---------------- 状态刷新 ----------------

    private int color(int id) {
        return ContextCompat.getColor(this, id);
    }

    private int lineColor() {
        return color(R.color.ui_sub_line);
    }

    private void refreshAll() {
        // Restyles the existing views without rebuilding them. Selection is matched against the
        // stored accent, but the selected swatch and label are drawn in the current accent in dark
        // mode and in the stored accent otherwise. Radio icons and mode names always use the
        // current accent.
        int mode = AppThemeManager.getMode();
        int accent = AppThemeManager.getStoredAccent();
        int colorAccent = AppThemeManager.getAccentColor();
        int displayAccent = AppThemeManager.isDarkMode() ? colorAccent : accent;

        // row counts only tagged mode rows, so dividers do not shift the index that is compared
        // with mode.
        int row = 0;
        for (int i = 0; i < llMode.getChildCount(); i++) {
            View child = llMode.getChildAt(i);
            if (!(child instanceof LinearLayout) || !(child.getTag() instanceof ImageView)) continue;
            LinearLayout r = (LinearLayout) child;
            boolean selected = row == mode;
            ((ImageView) r.getTag()).setImageDrawable(radioIcon(selected, colorAccent));
            if (r.getChildAt(0) instanceof LinearLayout) {
                LinearLayout text = (LinearLayout) r.getChildAt(0);
                for (int j = 0; j < text.getChildCount(); j++) {
                    if (!(text.getChildAt(j) instanceof TextView)) continue;
                    TextView tv = (TextView) text.getChildAt(j);
                    // Child 0 is the mode name, which turns accent-coloured and bold when
                    // selected. Later children are subtitles, which switch between two ink
                    // colours.
                    if (j == 0) {
                        tv.setTextColor(selected ? colorAccent : color(R.color.ui_sub_ink));
                        tv.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                    } else {
                        tv.setTextColor(selected ? color(R.color.ui_sub_ink2) : color(R.color.ui_sub_meta));
                    }
                }
            }
            row++;
        }

        // colorIndex advances only for items that pass the shape checks, so the n-th swatch pairs
        // with PRESET_COLORS[n], matching the order in which buildColorRows created them.
        int colorIndex = 0;
        for (int i = 0; i < llColors.getChildCount(); i++) {
            View row2 = llColors.getChildAt(i);
            if (!(row2 instanceof LinearLayout)) continue;
            LinearLayout rowView = (LinearLayout) row2;
            for (int j = 0; j < rowView.getChildCount(); j++) {
                View item = rowView.getChildAt(j);
                if (!(item instanceof LinearLayout) || ((LinearLayout) item).getChildCount() < 2) continue;
                if (!(((LinearLayout) item).getChildAt(0) instanceof FrameLayout)) continue;
                // The break leaves only the inner loop; the outer loop continues, and every later
                // item breaks again at this check.
                if (colorIndex >= AppThemeManager.PRESET_COLORS.length) break;
                FrameLayout frame = (FrameLayout) ((LinearLayout) item).getChildAt(0);
                if (frame.getChildCount() == 0 || !(frame.getChildAt(0) instanceof ImageView)) continue;
                // Matching is by exact colour value. If the stored accent equals no preset, no
                // swatch is selected; if two presets share a value, both are selected.
                boolean selected = accent == AppThemeManager.PRESET_COLORS[colorIndex];
                ((ImageView) frame.getChildAt(0)).setBackground(
                        selected ? selectedSwatch(colorIndex, displayAccent) : plainSwatch(colorIndex));
                if (((LinearLayout) item).getTag() instanceof TextView) {
                    TextView label = (TextView) ((LinearLayout) item).getTag();
                    label.setTextColor(selected ? displayAccent : color(R.color.ui_sub_meta));
                    label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
                colorIndex++;
            }
        }
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * The float overload scales fractional sizes such as 1.8 and 4.6 before rounding, so they are
     * rounded once rather than truncated first.
     */
    private int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Unchecked returns a transparent circle whose outline is at least 1 pixel; for example, at
     * density 0.25, dp(1.8f) rounds 0.45 to 0, which is raised to 1. Checked returns an
     * accent-filled circle with the check icon tinted white and inset 4.6 dp; if the icon cannot
     * be loaded, the filled circle alone is returned.
     */
    private Drawable radioIcon(boolean checked, int accent) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        if (!checked) {
            circle.setColor(Color.TRANSPARENT);
            circle.setStroke(Math.max(1, dp(1.8f)), color(R.color.ui_sub_icon_off));
            return circle;
        }
        circle.setColor(accent);
        Drawable check = ContextCompat.getDrawable(this, R.drawable.ic_sub_check);
        if (check == null) {
            return circle;
        }
        // mutate keeps the white tint from changing the drawable state shared with other uses of
        // the same resource.
        Drawable tinted = check.mutate();
        DrawableCompat.setTint(tinted, Color.WHITE);
        LayerDrawable selected = new LayerDrawable(new Drawable[]{circle, tinted});
        int inset = dp(4.6f);
        selected.setLayerInset(1, inset, inset, inset, inset);
        return selected;
    }
}
