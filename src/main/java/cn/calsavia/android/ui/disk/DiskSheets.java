/*
 * Static builders for the disk page's dialogs: an action-list bottom sheet, a centered confirm
 * dialog with optional detail rows, a centered clean-up summary dialog, and a sort bottom sheet.
 * Every builder inflates its layout, fills and colors the views, then wraps the content with
 * baseDialog, which sets the window's background, gravity, dim and show-time size. Brand colors
 * are read from AppThemeManager at build time, so a dialog keeps the colors it was built with.
 * Each builder returns an unshown Dialog, and the caller must call show(). Primary buttons and
 * rows always dismiss the dialog before they invoke the caller's listener.
 */
package cn.calsavia.android.ui.disk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.AppThemeManager;

import java.util.List;

/**
 * 网盘页面通用弹层（操作面板 / 确认 / 清理 / 排序）的构造工具。
 */
public final class DiskSheets {

    /**
     * Private constructor: the class only exposes static helpers and is never instantiated.
     */
    private DiskSheets() {
    }

    // ------------------------- 品牌色 / Tint 帮助 -------------------------

    public static boolean dark() {
        return AppThemeManager.isDarkMode();
    }

    /** 当前品牌色（来自 {@link AppThemeManager}）。 */
    public static int accent() {
        return AppThemeManager.getAccentColor();
    }

    /** 品牌色淡底：浅色模式混入 12%，深色模式混入 24%。 */
    public static int softAccent() {
        // The tint is the accent mixed into a fixed dark base in dark mode and into white in light
        // mode. For example, with accent 0xFF2196F3 in light mode at 0.12, red comes out as
        // 255*0.88 + 33*0.12 = 228.36, which truncates to 228.
        return dark() ? blend(0xFF1E1E1E, accent(), 0.24f)
                : blend(0xFFFFFFFF, accent(), 0.12f);
    }

    /** {@code alpha} 比例混合两色为不透明色。<code>alpha=1</code> 用 {@code over}。 */
    public static int blend(int base, int over, float alpha) {
        // Linear per-channel mix: alpha 0 yields base, and alpha 1 yields over. The alpha channels
        // of both inputs are ignored, and the int cast truncates rather than rounds, so the result
        // is always fully opaque.
        float a = alpha;
        int r = (int) (Color.red(base) * (1 - a) + Color.red(over) * a);
        int g = (int) (Color.green(base) * (1 - a) + Color.green(over) * a);
        int b = (int) (Color.blue(base) * (1 - a) + Color.blue(over) * a);
        return Color.argb(0xFF, r, g, b);
    }

    public static int color(@NonNull Context ctx, @ColorRes int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    /** 给 View 的背景染色；v 为 null 时忽略。 */
    public static void tintBg(@Nullable View v, @ColorInt int color) {
        if (v == null) return;
        v.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** 给 ImageView 的图片染色；iv 为 null 时忽略。 */
    public static void tintIcon(@Nullable ImageView iv, @ColorInt int color) {
        if (iv == null) return;
        iv.setImageTintList(ColorStateList.valueOf(color));
    }

    /** dp 转 px（四舍五入）。 */
    public static int dp(@NonNull Context ctx, float v) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example,
        // 30dp at density 2.75 gives 82.5 + 0.5 = 83.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shared window setup for every builder. With bottomSheet true, the window is anchored at the
     * bottom, gets the sheet animation and fills the width. Otherwise it is centered and its width
     * is capped.
     */
    private static Dialog baseDialog(@NonNull Context ctx, @NonNull View content, boolean bottomSheet) {
        Dialog d = new Dialog(ctx);
        // The Android framework requires requestWindowFeature to be called before setContentView,
        // or it throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        Window win = d.getWindow();
        if (win != null) {
            // A transparent window background lets the inflated layout's own shape and corners
            // show, with no default dialog frame behind them.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setGravity(bottomSheet ? Gravity.BOTTOM : Gravity.CENTER);
            win.setDimAmount(0.42f);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (bottomSheet) {
                win.setWindowAnimations(R.style.DiskSheetAnimation);
            }
        }
        // Sizing runs in the show listener, so it is reapplied each time the dialog is shown.
        d.setOnShowListener(di -> {
            Window w = d.getWindow();
            if (w == null) return;
            if (bottomSheet) {
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 底部面板：铺满宽度，再交给 AdaptiveUtils 适配窗口。
                AdaptiveUtils.applyBottomSheetWindow(d.getContext(), w);
            } else {
                // 居中窗：宽度取「屏宽减两侧边距」与 dialog 上限中的较小值。
                Context c = d.getContext();
                int screenW = c.getResources().getDisplayMetrics().widthPixels;
                // Screen width minus 30dp on each side. For example, on a 1080px screen at density
                // 3, this is 1080 - 90*2 = 900, and the smaller of 900 and
                // AdaptiveUtils.dialogMaxWidthPx becomes the width.
                int baseW = screenW - dp(c, 30f) * 2;
                w.setLayout(Math.min(baseW, AdaptiveUtils.dialogMaxWidthPx(c)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        return d;
    }

    // ------------------------- 行模型 -------------------------

    /**
     * 一行条目（图标 + 标题 + 可选灰色描述）。{@link #sheet} 用此渲染列表弹层。
     */
    public static final class Row {
        /**
         * tag is not read by this class. It travels with the Row so the RowListener can tell which
         * row was tapped.
         */
        public final String tag;
        public final int iconRes;
        public final String title;
        @Nullable public final String desc;
        public final boolean danger;

        /**
         * Convenience constructor for a normal row, with danger set to false.
         */
        public Row(@NonNull String tag, @DrawableRes int iconRes, @NonNull String title, @Nullable String desc) {
            this(tag, iconRes, title, desc, false);
        }

        public Row(@NonNull String tag, @DrawableRes int iconRes, @NonNull String title,
                   @Nullable String desc, boolean danger) {
            this.tag = tag;
            this.iconRes = iconRes;
            this.title = title;
            this.desc = desc;
            this.danger = danger;
        }
    }

    /** 行点击回调。 */
    public interface RowListener {
        /**
         * Receives the same Row instance that was passed in rows, after the sheet has been
         * dismissed.
         */
        void onRow(@NonNull Row row);
    }

    /**
     * 列表弹层：可选顶部自定义视图 + 多行 +「取消」。
     *
     * @param ctx          展示 Context
     * @param title        顶栏标题；空隐藏
     * @param subtitle     副标题；空/null 隐藏
     * @param topView      可选顶部自定义视图；null 隐藏
     * @param rows         行集合
     * @param listener     行点击；可为 null
     * @return 弹层 [Dialog]，调用 {@link Dialog#show()} 显示
     */
    @NonNull
    public static Dialog sheet(@NonNull Context ctx,
                               @Nullable String title,
                               @Nullable String subtitle,
                               @Nullable View topView,
                               @NonNull List<Row> rows,
                               @Nullable final RowListener listener) {
        LayoutInflater inf = LayoutInflater.from(ctx);
        View content = inf.inflate(R.layout.disk_sheet, null, false);
        TextView rTitle = content.findViewById(R.id.tv_sheet_title);
        TextView rSub = content.findViewById(R.id.tv_sheet_sub);
        LinearLayout head = content.findViewById(R.id.ll_sheet_head);
        LinearLayout rowsBox = content.findViewById(R.id.ll_sheet_rows);
        // The title and subtitle are only ever switched to VISIBLE here. When they are null or
        // empty, they keep whatever visibility the layout declares.
        if (title != null && title.length() > 0) {
            rTitle.setText(title);
            rTitle.setVisibility(View.VISIBLE);
        }
        if (subtitle != null && subtitle.length() > 0) {
            rSub.setText(subtitle);
            rSub.setVisibility(View.VISIBLE);
        }
        // The supplied view gets new LinearLayout params that replace any it had, with 20dp left
        // and right margins. It must not already have a parent, because addView throws when the
        // child is attached elsewhere.
        if (topView != null) {
            int margin = dp(ctx, 20f);
            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, lp.topMargin, margin, lp.bottomMargin);
            topView.setLayoutParams(lp);
            head.addView(topView);
            head.setVisibility(View.VISIBLE);
        }

        for (Row row : rows) {
            // Inflating against rowsBox with attachToRoot false gives the item the parent's layout
            // params without attaching it. The item is added explicitly at the end of the loop.
            View item = LayoutInflater.from(ctx).inflate(R.layout.disk_sheet_row, rowsBox, false);
            ImageView iv = item.findViewById(R.id.iv_row_icon);
            FrameLayout box = item.findViewById(R.id.fl_row_icon);
            TextView t = item.findViewById(R.id.tv_row_title);
            TextView d = item.findViewById(R.id.tv_row_desc);
            iv.setImageResource(row.iconRes);
            t.setText(row.title);
            // The description view only becomes VISIBLE for a non-empty desc. Otherwise it stays
            // as the row layout defines it.
            if (row.desc != null && row.desc.length() > 0) {
                d.setText(row.desc);
                d.setVisibility(View.VISIBLE);
            }
            // 先设图标底图，再由 tint 覆盖颜色。
            box.setBackgroundResource(R.drawable.ui_disk_icon_box);
            if (row.danger) {
                // 危险行：图标、标题和底色都用危险色。
                tintIcon(iv, color(ctx, R.color.ui_disk_danger));
                t.setTextColor(color(ctx, R.color.ui_disk_danger));
                tintBg(box, color(ctx, R.color.ui_disk_danger_bg));
            } else {
                // 品牌淡底 + 品牌色图标。
                tintIcon(iv, accent());
                tintBg(box, softAccent());
            }
            rowsBox.addView(item);
        }

        // The dialog is created before the click wiring because the row and cancel listeners
        // capture dlg in order to dismiss it.
        Dialog dlg = baseDialog(ctx, content, true);
        // 行点击：先关闭弹层，再回调对应行
        for (int i = 0; i < rowsBox.getChildCount() && i < rows.size(); i++) {
            final int idx = i;
            View child = rowsBox.getChildAt(idx);
            final Row data = rows.get(idx);
            // The sheet is dismissed first, then the listener runs. A null listener turns every
            // row into a plain close action.
            child.setOnClickListener(v -> {
                dlg.dismiss();
                if (listener != null) {
                    listener.onRow(data);
                }
            });
        }
        // 「取消」
        View cancel = content.findViewById(R.id.tv_sheet_cancel);
        cancel.setOnClickListener(v -> dlg.dismiss());
        return dlg;
    }

    // ------------------------- 确认弹层 -------------------------

    /** 二次确认回调。 */
    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * 通用「确认」中心弹窗。
     *
     * @param ctx              Context
     * @param title            标题
     * @param msg              正文；null/空隐藏
     * @param items            明细条目视图；null/空隐藏
     * @param danger           危险提示文字；null/空隐藏
     * @param cancelText       取消按钮文案
     * @param confirmText      确认按钮文案
     * @param confirmDanger    true → 危险样式按钮；false → 品牌色按钮
     * @param listener         确认回调（取消仅关闭）；可为 null
     */
    @NonNull
    public static Dialog confirm(@NonNull Context ctx,
                                 @NonNull String title,
                                 @Nullable String msg,
                                 @Nullable List<View> items,
                                 @Nullable String danger,
                                 @NonNull String cancelText,
                                 @NonNull String confirmText,
                                 boolean confirmDanger,
                                 @Nullable final ConfirmListener listener) {
        // Builds the centered confirm dialog. Each optional section (message, detail list, danger
        // note) stays in its layout state unless its argument is non-null and non-empty.
        View content = LayoutInflater.from(ctx).inflate(R.layout.dialog_disk_confirm, null, false);
        TextView cfTitle = content.findViewById(R.id.tv_cf_title);
        TextView cfMsg = content.findViewById(R.id.tv_cf_msg);
        LinearLayout cfList = content.findViewById(R.id.ll_cf_list);
        LinearLayout cfDanger = content.findViewById(R.id.ll_cf_danger);
        TextView cfDangerTxt = content.findViewById(R.id.tv_cf_danger);
        Button btnCancel = content.findViewById(R.id.bt_cf_cancel);
        Button btnConfirm = content.findViewById(R.id.bt_cf_confirm);

        cfTitle.setText(title);
        if (msg != null && msg.length() > 0) {
            cfMsg.setText(msg);
            cfMsg.setVisibility(View.VISIBLE);
        }
        // The item views are added as they are, so each one must be parentless, such as views
        // built by confirmItem, which inflates with no parent.
        if (items != null && !items.isEmpty()) {
            for (View v : items) cfList.addView(v);
            cfList.setVisibility(View.VISIBLE);
        }
        if (danger != null && danger.length() > 0) {
            cfDangerTxt.setText(danger);
            cfDanger.setVisibility(View.VISIBLE);
        }
        btnCancel.setText(cancelText);
        btnConfirm.setText(confirmText);
        // The danger style clears the tint so the danger drawable's own colors show. The primary
        // style instead tints its drawable with the current accent.
        if (confirmDanger) {
            btnConfirm.setBackgroundResource(R.drawable.ui_disk_btn_danger);
            btnConfirm.setBackgroundTintList(null);
        } else {
            btnConfirm.setBackgroundResource(R.drawable.ui_disk_btn_primary);
            tintBg(btnConfirm, accent());
        }

        final Dialog dlg = baseDialog(ctx, content, false);
        // Cancel only dismisses the dialog. The listener fires only from the confirm button, after
        // the dismiss.
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        btnConfirm.setOnClickListener(v -> {
            dlg.dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        return dlg;
    }

    /**
     * 构造确认弹窗里的一条明细（图标 + 名称 + 灰色小描述）。
     *
     * @param icon    图标；null 时沿用布局默认
     * @param bgColor 0 → 沿用布局默认底色；否则覆盖图标底的 backgroundTint
     * @param desc    描述；null/空时隐藏
     */
    @NonNull
    public static View confirmItem(@NonNull Context ctx,
                                   @Nullable Drawable icon,
                                   @ColorInt int bgColor,
                                   @NonNull String name,
                                   @Nullable String desc) {
        // Inflated with a null parent, so the returned row can be passed straight into confirm's
        // items list.
        View row = LayoutInflater.from(ctx).inflate(R.layout.disk_confirm_item, null, false);
        ImageView iv = row.findViewById(R.id.iv_ci_icon);
        FrameLayout wrap = row.findViewById(R.id.fl_ci_icon);
        TextView tvName = row.findViewById(R.id.tv_ci_name);
        TextView tvDesc = row.findViewById(R.id.tv_ci_desc);

        if (icon != null) {
            iv.setImageDrawable(icon);
        }
        // 0 serves as the "keep the layout default" value, so fully transparent black cannot be
        // requested as an override.
        if (bgColor != 0) {
            tintBg(wrap, bgColor);
        }
        tvName.setText(name);
        // Unlike the other optional texts, an empty description is explicitly set to GONE rather
        // than left at the layout default.
        if (desc != null && desc.length() > 0) {
            tvDesc.setText(desc);
        } else {
            tvDesc.setVisibility(View.GONE);
        }
        return row;
    }

    // ------------------------- 清理弹层 -------------------------

    /**
     * 「清理」中心弹窗：三个数据块 + 说明 + 取消/确认按钮。
     *
     * @param ctx       Context
     * @param filesTxt  文件数文本
     * @param groupsTxt 分组数文本
     * @param sizeTxt   空间大小文本
     * @param noteHtml  说明文字；null 时显示为空
     * @param listener  主按钮回调；可为 null
     */
    @NonNull
    public static Dialog clean(@NonNull Context ctx,
                               @NonNull String filesTxt,
                               @NonNull String groupsTxt,
                               @NonNull String sizeTxt,
                               @Nullable String noteHtml,
                               @Nullable final ConfirmListener listener) {
        // Fills the three stat tiles with the caller's preformatted strings. No counting or
        // formatting happens here.
        View content = LayoutInflater.from(ctx).inflate(R.layout.dialog_disk_clean, null, false);
        TextView tvFiles = content.findViewById(R.id.tv_clean_files);
        TextView tvGroups = content.findViewById(R.id.tv_clean_groups);
        TextView tvSize = content.findViewById(R.id.tv_clean_size);
        TextView tvNote = content.findViewById(R.id.tv_clean_note);
        tvFiles.setText(filesTxt);
        tvGroups.setText(groupsTxt);
        tvSize.setText(sizeTxt);
        // The note string is passed to setText as given. A null note becomes an empty string, so
        // the view is cleared rather than keeping the layout text.
        tvNote.setText(noteHtml != null ? noteHtml : "");

        // 三个数据块染品牌淡底，主按钮染品牌色。
        int softBg = softAccent();
        tintBg(content.findViewById(R.id.fl_tile_files), softBg);
        tintBg(content.findViewById(R.id.fl_tile_groups), softBg);
        tintBg(content.findViewById(R.id.fl_tile_size), softBg);

        Button btnCancel = content.findViewById(R.id.bt_clean_cancel);
        Button btnConfirm = content.findViewById(R.id.bt_clean_confirm);
        tintBg(btnConfirm, accent());

        final Dialog dlg = baseDialog(ctx, content, false);
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        // Same order as confirm: the dialog is dismissed before the optional listener runs, and
        // cancel never calls it.
        btnConfirm.setOnClickListener(v -> {
            dlg.dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        return dlg;
    }

    // ------------------------- 排序面板 -------------------------

    /** 排序状态：字段（0~3）与是否降序。 */
    public static final class SortState {
        /**
         * The values 0 to 3 double as indexes into sort's fieldChips array, so the order of these
         * constants must match that array.
         */
        public static final int FIELD_TIME = 0;
        public static final int FIELD_NAME = 1;
        public static final int FIELD_SIZE = 2;
        public static final int FIELD_TYPE = 3;
        /**
         * Mutable fields with a default of time, descending. The sort dialog edits them in place.
         */
        public int field = FIELD_TIME;
        public boolean desc = true;

        public SortState() {
        }
    }

    /** 确认排序回调。 */
    public interface SortListener {
        void onSortChanged(@NonNull SortState newState);
    }

    /**
     * 排序面板：排序字段与升/降序两组 chip +「完成」品牌色按钮。
     * chip 点击直接修改传入的 {@code state}。
     */
    @NonNull
    public static Dialog sort(@NonNull Context ctx, @NonNull SortState state,
                              @Nullable final SortListener listener) {
        // The state object passed in is mutated by every chip tap, so closing the sheet without
        // pressing Done still leaves the caller's state changed. The listener is only called from
        // Done.
        View content = LayoutInflater.from(ctx).inflate(R.layout.dialog_disk_sort, null, false);
        // The array order follows FIELD_TIME, FIELD_NAME, FIELD_SIZE, FIELD_TYPE, so index i
        // selects field i.
        TextView[] fieldChips = new TextView[]{
                content.findViewById(R.id.bt_sort_time),
                content.findViewById(R.id.bt_sort_name),
                content.findViewById(R.id.bt_sort_size),
                content.findViewById(R.id.bt_sort_type),
        };
        TextView[] dirChips = new TextView[]{
                content.findViewById(R.id.bt_sort_desc),
                content.findViewById(R.id.bt_sort_asc),
        };
        Button btnDone = content.findViewById(R.id.bt_sort_done);
        tintBg(btnDone, accent());

        // Redraws every chip from state: exactly one field chip is on when field is between 0 and
        // 3, and none are on for any other value. One of the two direction chips is always on.
        Runnable refresh = () -> {
            for (int i = 0; i < fieldChips.length; i++) {
                boolean on = i == state.field;
                applyChip(ctx, fieldChips[i], on);
            }
            applyChip(ctx, dirChips[0], state.desc);
            applyChip(ctx, dirChips[1], !state.desc);
        };

        // idx is copied into a final local so each lambda captures its own index rather than the
        // loop variable.
        for (int i = 0; i < fieldChips.length; i++) {
            final int idx = i;
            fieldChips[i].setOnClickListener(vv -> {
                state.field = idx;
                refresh.run();
            });
        }
        dirChips[0].setOnClickListener(vv -> {
            state.desc = true;
            refresh.run();
        });
        dirChips[1].setOnClickListener(vv -> {
            state.desc = false;
            refresh.run();
        });
        // The initial refresh makes the chips reflect the incoming state before the dialog is
        // shown.
        refresh.run();

        Dialog dlg = baseDialog(ctx, content, true);
        // The same state instance is passed to the listener, not a copy.
        btnDone.setOnClickListener(v -> {
            dlg.dismiss();
            if (listener != null) {
                listener.onSortChanged(state);
            }
        });
        return dlg;
    }

    /** 切换 chip 的选中/未选态；选中为品牌淡底 + 品牌色粗体字。 */
    public static void applyChip(@NonNull Context ctx, @Nullable TextView chip, boolean on) {
        // A null chip, for example one missing from the layout, is ignored so that refresh never
        // fails.
        if (chip == null) return;
        if (on) {
            chip.setBackgroundResource(R.drawable.ui_disk_chip_on);
            tintBg(chip, softAccent());
            chip.setTextColor(accent());
            chip.setTypeface(null, Typeface.BOLD);
        } else {
            chip.setBackgroundResource(R.drawable.ui_disk_chip);
            // The tint is cleared after the drawable swap so the plain chip drawable shows its own
            // color, instead of the soft accent left over from the on state.
            chip.setBackgroundTintList(null);
            chip.setTextColor(color(ctx, R.color.ui_disk_ink2));
            chip.setTypeface(null, Typeface.NORMAL);
        }
    }
}
