/*
 * Builds and wires the reader menu tabs: chapter chips, bookmark cards, a page slider, font and
 * margin steppers, and appearance controls, all driven by a TextWidget and a callback listener.
 * Each bind method finds views by id in the panel, rebuilds any generated children, and installs
 * click handlers that change widget or option state and then redraw. Colour and page-mode changes
 * go through refreshText, which clears caches and jumps back to the current position. Font and
 * margin steps go through scheduleReflow, which merges rapid clicks into one pending task per
 * widget in REFLOW_TASKS; bindFont flushes that task first. The remembered light and night profile
 * names are static state shared by the paper row and the night on/off chips.
 */
package cn.calsavia.text.extras.navigation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calsavia.text.extras.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.zenvovel.config.IntegerRangeOption;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.view.style.BaseStyle;
import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.util.Direction;
import org.zenvovel.util.ViewUtil;
import org.zenvovel.view.options.ViewOptions;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.options.PageTurningOptions;

/**
 * Holds only static helpers and shared state; the private constructor keeps it from being
 * instantiated.
 */
final class ReaderMenuPanels {
    /**
     * Last day profile name seen or picked. bindPaperRow updates it when it renders a non-night
     * profile, and the night-off chip restores it. It is static, so every panel and widget in the
     * process shares it.
     */
    static String lastLightProfile = "bai";
    /**
     * Night counterpart of lastLightProfile, set by bindPaperRow and by swatch clicks, and read by
     * the night-on chip.
     */
    static String lastNightProfile = "ye_hui";

    /**
     * At most one pending reflow Runnable per widget. Weak keys mean a widget that is no longer
     * used elsewhere is not kept reachable by this map.
     */
    private static final WeakHashMap<TextWidget, Runnable> REFLOW_TASKS = new WeakHashMap<>();
    /**
     * Delay in milliseconds before a scheduled refresh runs. Each new step within this window
     * pushes the refresh back.
     */
    private static final long REFLOW_DELAY_MS = 80;
    /**
     * Margin steps are percentage points of the option's min-to-max range, not raw units;
     * stepMargin converts between the two.
     */
    private static final int MARGIN_STEP_PERCENT = 4;
    private static final int LINE_SPACE_STEP = 1;
    /**
     * Brightness step on the 0..100 scale used by setBrightness.
     */
    private static final int BRIGHTNESS_STEP = 5;

    private ReaderMenuPanels() {
    }

    /**
     * Depth-first, pre-order flattening of the tree. Only nodes with a non-null reference other
     * than -1 are added, but children of skipped nodes are still visited, so a root without a
     * reference still contributes its chapters. A null tree adds nothing.
     */
    static void collectToc(TOCTree tree, List<TOCTree> out) {
        if (tree == null) return;
        if (tree.Reference != null && tree.Reference != -1) out.add(tree);
        if (tree.hasChildren()) {
            for (TOCTree child : tree.subtrees()) collectToc(child, out);
        }
    }

    // -------- 目录 Tab：横向章节芯片，高亮当前章并滚动到其附近 --------
    static void bindToc(final View panel, final TextWidget tv, final OnClickListener listener) {
        LinearLayout chips = (LinearLayout) ViewUtil.findView(panel, R.id.rm_toc_chips);
        if (chips == null) {
            return;
        }
        // Clears chips from earlier binds, since the chip click re-binds this panel through
        // rebindCurrentPanel and would otherwise append duplicates.
        chips.removeAllViews();

        TextView empty = (TextView) ViewUtil.findView(panel, R.id.rm_toc_empty);

        List<TOCTree> tocItems = new ArrayList<>();
        // A missing table of contents passes null, which yields an empty list and shows the
        // empty-state view.
        collectToc(tv.tableOfContents() == null ? null : tv.tableOfContents().root, tocItems);
        if (tocItems.isEmpty()) {
            if (empty != null) {
                empty.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (empty != null) {
            empty.setVisibility(View.GONE);
        }

        final int accent = listener.accentColor();
        ReaderMenuStyle.isLight(tv);

        // 找不到当前章时退回第一项
        int currentTocPos = 0;
        // A null current reference becomes -1. Collected entries never carry -1, so that case
        // keeps position 0.
        int currentRef = tv.currentTOCReference() == null ? -1 : tv.currentTOCReference();
        for (int i = 0; i < tocItems.size(); i++) {
            TOCTree entry = tocItems.get(i);
            if (entry.Reference != null && entry.Reference == currentRef) {
                currentTocPos = i;
                break;
            }
        }
        // The window starts six chips before the current one and normally holds 42 chips, capped
        // at the list size. Example: current 100 in a list of 500 gives from 94 and to 136;
        // current 3 gives from 0 and to max(42, 39) = 42.
        int from = Math.max(0, currentTocPos - 6);
        int to = Math.min(tocItems.size(), Math.max(from + 42, currentTocPos + 36));
        for (int i = from; i < to; i++) {
            final TOCTree entry = tocItems.get(i);
            TextView chipView = new TextView(panel.getContext());
            // An untitled entry gets a numbered label from its 1-based position in the whole
            // flattened list, not in the window.
            String label = entry.Text == null ? ("第 " + (i + 1) + " 章") : entry.Text.trim();
            // Long titles keep 12 characters plus an ellipsis; a 15-character title shows its
            // first 12 characters followed by "…".
            if (label.length() > 12) {
                label = label.substring(0, 12) + "…";
            }
            chipView.setText(label);
            chipView.setTextSize(12.5f);
            chipView.setSingleLine(true);
            chipView.setGravity(Gravity.CENTER);
            // Density converts the dp paddings and margins below into pixels.
            float d = panel.getResources().getDisplayMetrics().density;
            int px = (int) (d * 12);
            int py = (int) (d * 7);
            chipView.setPadding(px, py, px, py);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = (int) (d * 8);
            chipView.setLayoutParams(lp);
            // Only the chip at the current position is styled active and bold.
            boolean active = i == currentTocPos;
            ReaderMenuStyle.styleChip(chipView, active, tv, accent);
            if (active) chipView.setTypeface(null, Typeface.BOLD); else chipView.setTypeface(null, Typeface.NORMAL);
            // Captured per chip so the click handler jumps to that entry's reference; -1 makes the
            // click do nothing.
            final int ref = entry.Reference == null ? -1 : entry.Reference;
            chipView.setOnClickListener(v -> {
                if (ref != -1) {
                    // Jumps to a FixedPosition built from the chapter reference, with zero for the
                    // other two coordinates.
                    tv.jumpTo(new FixedPosition(ref, 0, 0));
                    if (listener != null) {
                        listener.onMenuNavigated();
                    }
                    // Re-binds the panel after a delay, so the highlighted chip and the window are
                    // recomputed from the new position.
                    tv.postDelayed(() -> NavigationUtil.rebindCurrentPanel(tv), 350);
                }
            });
            chips.addView(chipView);
        }

        // 滚动到当前章附近
        if (currentTocPos > from) {
            final int target = currentTocPos;
            // Posted so the chips have been laid out and the first chip reports a real width.
            chips.post(() -> {
                View first = chips.getChildAt(0);
                if (first != null) {
                    // The chip row's parent is cast to HorizontalScrollView, so the layout must
                    // nest the row directly inside one.
                    HorizontalScrollView hsv = (HorizontalScrollView) chips.getParent();
                    if (hsv != null) {
                        int chipW = first.getWidth();
                        // Estimates the offset from the first chip's width alone and leaves one
                        // chip visible before the current one. Example: width 100 px and target -
                        // from = 6 gives a scroll to 500.
                        hsv.smoothScrollTo(Math.max(0, chipW * (target - from) - chipW), 0);
                    }
                }
            });
        }

        View allToc = ViewUtil.findView(panel, R.id.rm_btn_all_toc);
        // This handler calls the listener without a null check, so a listener is required here.
        if (allToc != null) allToc.setOnClickListener(v -> listener.onOpenDir());
    }

    static void bindNotes(final View panel, final TextWidget tv, final OnClickListener listener) {
        LinearLayout list = (LinearLayout) ViewUtil.findView(panel, R.id.rm_notes_list);
        if (list == null) {
            return;
        }
        list.removeAllViews();

        TextView summary = (TextView) ViewUtil.findView(panel, R.id.rm_notes_summary);
        TextView empty = (TextView) ViewUtil.findView(panel, R.id.rm_notes_empty);
        View divider = ViewUtil.findView(panel, R.id.rm_notes_divider);

        final int accent = listener.accentColor();

        // Each bookmark is a String array: element 0 is passed to onOpenBookmark and element 1 is
        // the displayed text.
        List<String[]> bookmarks = listener.bookmarks();
        int count = bookmarks == null ? 0 : bookmarks.size();

        if (summary != null) {
            // The summary shows the full count even though at most six cards are drawn.
            summary.setText(count == 0 ? "本书书签与笔记" : ("本书书签 " + count + " 条"));
        }
        if (divider != null) {
            // The divider shows only when there is at least one bookmark.
            divider.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        }

        if (count == 0) {
            if (empty != null) empty.setVisibility(View.VISIBLE);
        } else {
            if (empty != null) empty.setVisibility(View.GONE);
            float d = panel.getResources().getDisplayMetrics().density;
            // Caps the cards at six; with 10 bookmarks, the first six appear and the summary still
            // says 10.
            int maxNotes = Math.min(count, 6);
            for (int i = 0; i < maxNotes; i++) {
                final String[] bm = bookmarks.get(i);
                TextView card = new TextView(panel.getContext());
                // A missing or null text element becomes empty and then falls back to the default
                // label below. Text over 42 characters is cut, and the card also limits itself to
                // two lines.
                String text = bm.length > 1 && bm[1] != null ? bm[1].trim() : "";
                if (text.length() > 42) text = text.substring(0, 42) + "…";
                if (text.isEmpty()) text = "书签";
                card.setText(text);
                card.setTextSize(13f);
                card.setMaxLines(2);
                card.setEllipsize(TextUtils.TruncateAt.END);
                card.setTextColor(ReaderMenuStyle.ink(tv));
                card.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) (d * 6);
                card.setLayoutParams(lp);
                int p = (int) (d * 10);
                int ph = (int) (d * 8);
                card.setPadding(p, ph, p, ph);
                // The accent tint is fainter on light themes (alpha 0.06) than on dark ones
                // (0.14), so the card contrast stays similar.
                card.setBackground(ReaderMenuStyle.roundRect(
                        ReaderMenuStyle.withAlpha(accent, ReaderMenuStyle.isLight(tv) ? 0.06f : 0.14f), 0, 0, d * 10));
                card.setOnClickListener(v -> {
                    // The menu is told about navigation only when onOpenBookmark reports success.
                    if (listener.onOpenBookmark(bm.length > 0 ? bm[0] : null)) {
                        listener.onMenuNavigated();
                    }
                });
                list.addView(card);
            }
        }

        TextView addBtn = (TextView) ViewUtil.findView(panel, R.id.rm_btn_add_note);
        if (addBtn != null) {
            addBtn.setOnClickListener(v -> {
                listener.onAddNote();
                // Re-binds after a delay so that a note added by onAddNote can show up in the
                // list.
                tv.postDelayed(() -> NavigationUtil.rebindCurrentPanel(tv), 650);
            });
        }
        View allNotesBtn = ViewUtil.findView(panel, R.id.rm_btn_all_notes);
        if (allNotesBtn != null) allNotesBtn.setOnClickListener(v -> listener.onOpenNotes());
    }

    // -------- 进度 Tab：进度条 + 上下章 --------
    static void bindProgress(final View panel, final TextWidget tv, final OnClickListener listener) {
        SeekBar seekBar = (SeekBar) ViewUtil.findView(panel, R.id.navigation_slider);
        if (seekBar == null) {
            return;
        }
        // Each bind replaces the slider's listener, so binding again does not stack handlers.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls report fromUser as false and are ignored here, so
                // only user drags turn pages.
                if (!fromUser) {
                    return;
                }
                // The slider is zero-based and pages are one-based; progress 0 opens page 1.
                int page = progress + 1;
                tv.gotoPage(page);
                NavigationUtil.updatePanel(tv);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View preChapter = ViewUtil.findView(panel, R.id.read_tv_pre_chapter);
        if (preChapter != null) {
            preChapter.setOnClickListener(v -> {
                // -1 moves one chapter back and 1 moves one chapter forward; updatePanel then
                // refreshes the panel after the move.
                NavigationUtil.gotoChapter(tv, -1);
                NavigationUtil.updatePanel(tv);
            });
        }
        View nextChapter = ViewUtil.findView(panel, R.id.read_tv_next_chapter);
        if (nextChapter != null) {
            nextChapter.setOnClickListener(v -> {
                NavigationUtil.gotoChapter(tv, 1);
                NavigationUtil.updatePanel(tv);
            });
        }

        // Fires when the tab is bound, not on a user action.
        if (listener != null) {
            listener.onMenuNavigated();
        }
    }

    static String lineSpaceLabel(int value) {
        // Line spacing is stored in tenths: 15 shows as "1.5". Locale.US forces a dot as the
        // decimal separator.
        return String.format(Locale.US, "%.1f", value / 10f);
    }

    // 边距按取值范围换算成百分比显示
    static String formatMargin(IntegerRangeOption option) {
        // The range is at least 1, which avoids division by zero when min equals max. Example: min
        // 0, max 50, value 20 shows "40%".
        int range = Math.max(1, option.maxValue - option.minValue);
        int pct = Math.round((option.getValue() - option.minValue) * 100f / range);
        return pct + "%";
    }

    /**
     * Converts the value to a percentage, adds the delta, clamps it to 0..100 and converts back.
     * Example: min 0, max 50, value 20 is 40%; +4 gives 44% and raw round(50 * 44 / 100) = 22, and
     * -4 gives 18.
     */
    private static void stepMargin(TextWidget tv, ViewOptions vo, IntegerRangeOption option, TextView valueView, int deltaPct) {
        int range = Math.max(1, option.maxValue - option.minValue);
        int pct = Math.round((option.getValue() - option.minValue) * 100f / range);
        pct = Math.max(0, Math.min(100, pct + deltaPct));
        int raw = option.minValue + Math.round(range * pct / 100f);
        // Returns when rounding or clamping yields the current value, for example at an edge of
        // the range, so no redundant layout or reflow happens.
        if (raw == option.getValue()) {
            return;
        }
        // Both sides get the same raw value, derived only from the option passed in; the right
        // margin's previous value is ignored.
        vo.leftMargin.setValue(raw);
        vo.rightMargin.setValue(raw);
        if (valueView != null) {
            // formatMargin reads the option after the write, so in bindFont, where the option is
            // leftMargin, the label shows the new value.
            valueView.setText(formatMargin(option));
        }
        // Layout is requested at once, while the text refresh is deferred and merged with later
        // clicks.
        tv.requestLayout();
        scheduleReflow(tv);
    }

    // 延迟 80ms 刷新正文，让连续点击只重排一次。
    static void scheduleReflow(final TextWidget tv) {
        if (tv == null) {
            return;
        }
        // Cancelling the previous task keeps only the latest one. Three clicks within 80 ms give
        // one refresh, 80 ms after the last click.
        Runnable old = REFLOW_TASKS.remove(tv);
        if (old != null) {
            tv.removeCallbacks(old);
        }
        Runnable task = () -> {
            // The task removes its own entry before refreshing, so a later flush or schedule does
            // not find a task that has already run.
            REFLOW_TASKS.remove(tv);
            refreshText(tv);
        };
        REFLOW_TASKS.put(tv, task);
        tv.postDelayed(task, REFLOW_DELAY_MS);
    }

    // Cancels any pending delayed reflow and refreshes the text immediately.
    static void flushReflow(TextWidget tv) {
        if (tv == null) {
            return;
        }
        // Removing the pending task from both the map and the widget's queue makes the refresh
        // below the only one for those changes.
        Runnable pending = REFLOW_TASKS.remove(tv);
        if (pending != null) {
            tv.removeCallbacks(pending);
        }
        refreshText(tv);
    }

    // -------- 字体 Tab：字号/行距/边距内联微调，即时生效，
    //          "更多字体设置…" 交给 listener 打开完整设置 --------
    static void bindFont(View panel, final TextWidget tv, final OnClickListener listener) {
        // Applies any pending refresh from earlier steps before the controls are re-bound.
        flushReflow(tv);
        // Without a listener, black is used as the accent colour.
        final int accent = listener == null ? Color.BLACK : listener.accentColor();
        BaseStyle bs = tv.baseStyle();
        // Without a base style, the font, line and margin controls are all left unbound.
        if (bs == null) {
            return;
        }
        final IntegerRangeOption fontSize = bs.fontSize;
        final IntegerRangeOption lineSpace = bs.lineSpace;
        final float fd = panel.getResources().getDisplayMetrics().density;

        final TextView fsValue = (TextView) ViewUtil.findView(panel, R.id.rm_font_value);
        final View fsFill = ViewUtil.findView(panel, R.id.rm_font_fill);
        if (fsValue != null && fontSize != null) fsValue.setText(String.valueOf(fontSize.getValue()));
        if (fontSize != null) updateStepTrack(fsFill, tv, accent, fontSize.getValue(), fontSize.minValue, fontSize.maxValue);
        View fsMinus = ViewUtil.findView(panel, R.id.rm_font_minus);
        if (fsMinus != null && fontSize != null) {
            fsMinus.setOnClickListener(v -> {
                // Clamps at the minimum but still writes the value and schedules a reflow when it
                // is unchanged. The line-space handlers return early in that case instead.
                int val = Math.max(fontSize.minValue, fontSize.getValue() - 1);
                fontSize.setValue(val);
                if (fsValue != null) fsValue.setText(String.valueOf(val));
                updateStepTrack(fsFill, tv, accent, val, fontSize.minValue, fontSize.maxValue);
                scheduleReflow(tv);
            });
        }
        View fsPlus = ViewUtil.findView(panel, R.id.rm_font_plus);
        if (fsPlus != null && fontSize != null) {
            fsPlus.setOnClickListener(v -> {
                int val = Math.min(fontSize.maxValue, fontSize.getValue() + 1);
                fontSize.setValue(val);
                if (fsValue != null) fsValue.setText(String.valueOf(val));
                updateStepTrack(fsFill, tv, accent, val, fontSize.minValue, fontSize.maxValue);
                scheduleReflow(tv);
            });
        }

        final TextView lsValue = (TextView) ViewUtil.findView(panel, R.id.rm_line_value);
        final View lsFill = ViewUtil.findView(panel, R.id.rm_line_fill);
        if (lsValue != null && lineSpace != null) lsValue.setText(lineSpaceLabel(lineSpace.getValue()));
        if (lineSpace != null) updateStepTrack(lsFill, tv, accent, lineSpace.getValue(), lineSpace.minValue, lineSpace.maxValue);
        View lsMinus = ViewUtil.findView(panel, R.id.rm_line_minus);
        if (lsMinus != null && lineSpace != null) {
            lsMinus.setOnClickListener(v -> {
                // Returns when the value is already at the minimum, so no reflow is scheduled for
                // a click that changes nothing.
                int val = Math.max(lineSpace.minValue, lineSpace.getValue() - LINE_SPACE_STEP);
                if (val == lineSpace.getValue()) return;
                lineSpace.setValue(val);
                if (lsValue != null) lsValue.setText(lineSpaceLabel(val));
                updateStepTrack(lsFill, tv, accent, val, lineSpace.minValue, lineSpace.maxValue);
                scheduleReflow(tv);
            });
        }
        View lsPlus = ViewUtil.findView(panel, R.id.rm_line_plus);
        if (lsPlus != null && lineSpace != null) {
            lsPlus.setOnClickListener(v -> {
                int val = Math.min(lineSpace.maxValue, lineSpace.getValue() + LINE_SPACE_STEP);
                if (val == lineSpace.getValue()) return;
                lineSpace.setValue(val);
                if (lsValue != null) lsValue.setText(lineSpaceLabel(val));
                updateStepTrack(lsFill, tv, accent, val, lineSpace.minValue, lineSpace.maxValue);
                scheduleReflow(tv);
            });
        }

        // 边距：按百分比步进，左右同时设置
        final ViewOptions vo = ViewOptions.instance(panel.getContext());
        // Only the left margin is read for display and stepping; stepMargin writes the same value
        // to both sides.
        final IntegerRangeOption leftM = vo.leftMargin;
        final TextView marginValue = (TextView) ViewUtil.findView(panel, R.id.rm_margin_value);
        final View marginFill = ViewUtil.findView(panel, R.id.rm_margin_fill);
        if (marginValue != null && leftM != null) marginValue.setText(formatMargin(leftM));
        if (leftM != null) updateStepTrack(marginFill, tv, accent, leftM.getValue(), leftM.minValue, leftM.maxValue);
        View marginMinus = ViewUtil.findView(panel, R.id.rm_margin_minus);
        if (marginMinus != null && leftM != null) {
            marginMinus.setOnClickListener(v -> {
                stepMargin(tv, vo, leftM, marginValue, -MARGIN_STEP_PERCENT);
                // The track is redrawn from the new left margin after stepMargin has written it.
                updateStepTrack(marginFill, tv, accent, leftM.getValue(), leftM.minValue, leftM.maxValue);
            });
        }
        View marginPlus = ViewUtil.findView(panel, R.id.rm_margin_plus);
        if (marginPlus != null && leftM != null) {
            marginPlus.setOnClickListener(v -> {
                stepMargin(tv, vo, leftM, marginValue, MARGIN_STEP_PERCENT);
                updateStepTrack(marginFill, tv, accent, leftM.getValue(), leftM.minValue, leftM.maxValue);
            });
        }

        View fontMore = ViewUtil.findView(panel, R.id.rm_btn_font_more);
        if (fontMore != null) fontMore.setOnClickListener(v -> listener.onOpenFontSetting());
    }

    static void updateStepTrack(View fill, TextWidget tv, int accent, int value, int minValue, int maxValue) {
        if (fill == null) {
            return;
        }
        float fd = fill.getResources().getDisplayMetrics().density;
        // The fill ratio is clamped to 0..1, and the divisor is at least 1. Example: value 18 in
        // 10..30 gives 0.4.
        float ratio = Math.max(0f, Math.min(1f, (value - minValue) / (float) Math.max(1, maxValue - minValue)));
        fill.setBackground(ReaderMenuStyle.roundRect(accent, 0, 0, fd * 2));
        // The parent of the fill is treated as the track: it gets the track colour and its width
        // sets the full length.
        View track = fill.getParent() instanceof View ? (View) fill.getParent() : null;
        if (track != null) {
            track.setBackground(ReaderMenuStyle.roundRect(ReaderMenuStyle.track(tv), 0, 0, fd * 2));
        }
        // Posted because view widths are only known after layout.
        fill.post(new Runnable() {
            @Override
            public void run() {
                int width = track == null ? fill.getWidth() : track.getWidth();
                // Before layout the width is 0, so sizing is skipped and the fill keeps its
                // current width.
                if (width <= 0) {
                    return;
                }
                // Example: a 300 px track at ratio 0.4 gives 120 px. The 4 dp floor (12 px at
                // density 3) keeps a visible nub even at the minimum value.
                int target = Math.round(width * ratio);
                int min = Math.round(4 * fd);
                target = Math.max(min, target);
                ViewGroup.LayoutParams lp = fill.getLayoutParams();
                // Layout params are set only when the width differs, which avoids a layout pass on
                // every bind.
                if (lp != null && lp.width != target) {
                    lp.width = target;
                    fill.setLayoutParams(lp);
                }
            }
        });
    }

    // -------- 外观预设行（浅色底小字横排）：深色夜间隐藏 --------
    static void bindWallpaperRow(final View panel, final TextWidget tv, final OnClickListener listener) {
        LinearLayout row = (LinearLayout) ViewUtil.findView(panel, R.id.rm_wall_row);
        if (row == null) {
            return;
        }
        row.removeAllViews();
        View wallLine = ViewUtil.findView(panel, R.id.rm_wall_line);

        // A missing colour profile counts as the empty name, which matches no chip.
        String profileName = tv.colorProfile() == null ? "" : tv.colorProfile().name;
        boolean isNight = ReaderMenuStyle.isNightProfile(profileName);
        if (wallLine != null) wallLine.setVisibility(isNight ? View.GONE : View.VISIBLE);
        // On a night profile, the separator line is hidden and the row is left empty.
        if (isNight) {
            return;
        }
        final int accent = listener == null ? Color.BLACK : listener.accentColor();
        final float dp = panel.getResources().getDisplayMetrics().density;
        // The loop stops at the shorter of the profile and name arrays, so a length mismatch drops
        // the extra entries instead of throwing.
        for (int i = 0; i < ReaderMenuStyle.DAY_WALLPAPER_PROFILES.length && i < ReaderMenuStyle.DAY_WALLPAPER_NAMES.length; i++) {
            final String name = ReaderMenuStyle.DAY_WALLPAPER_PROFILES[i];
            TextView chip = new TextView(panel.getContext());
            chip.setText(ReaderMenuStyle.DAY_WALLPAPER_NAMES[i]);
            chip.setTextSize(12.5f);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            int px = (int) (14 * dp);
            chip.setPadding(px, 0, px, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (32 * dp));
            lp.rightMargin = (int) (8 * dp);
            chip.setLayoutParams(lp);
            // The chip matching the current profile name is styled as selected.
            ReaderMenuStyle.styleChip(chip, name.equals(profileName), tv, accent);
            chip.setOnClickListener(v -> {
                applyBackground(panel, tv, listener, name, false);
                // Re-binds the whole appearance tab so that every selection state reflects the new
                // background.
                bindAppearance(panel, tv, listener);
            });
            row.addView(chip);
        }
    }

    /**
     * With restoreAppearance, the profile is applied directly and the listener is told the theme
     * changed. Otherwise the listener decides through onPickBackground; without a listener, the
     * profile is applied directly with no notification.
     */
    private static void applyBackground(View panel, TextWidget tv, OnClickListener listener, String name, boolean restoreAppearance) {
        if (restoreAppearance) {
            tv.setColorProfileName(name);
            refreshText(tv);
            if (listener != null) {
                listener.onMenuThemeChanged();
            }
            return;
        }
        if (listener != null) {
            listener.onPickBackground(name);
        } else {
            tv.setColorProfileName(name);
            refreshText(tv);
        }
    }

    // -------- 清空文本缓存并跳回当前位置，重绘正文 --------
    static void refreshText(TextWidget tv) {
        if (tv == null) {
            return;
        }
        // The position is read before the caches are cleared, and jumping back to it re-lays out
        // the text at the same place.
        FixedPosition pos = tv.currentPosition(TextWidget.ContentType.active);
        tv.clearTextCaches();
        if (pos != null) {
            tv.jumpTo(pos);
        }
        // Requests both an immediate invalidation and a posted one.
        tv.invalidate();
        tv.postInvalidate();
    }

    // 外观 Tab：纸张色板、亮度、翻页方式、夜间开关与预设背景；点选即应用并就地重绘
    static void bindAppearance(final View panel, final TextWidget tv, final OnClickListener listener) {
        // This method calls the listener without a null check, so a listener is required.
        final int accent = listener.accentColor();
        final boolean light = ReaderMenuStyle.isLight(tv);

        // The paper row is rebuilt first; the same bind also records the remembered light or night
        // profile.
        bindPaperRow(panel, tv, listener);
        SeekBar brightSlider = (SeekBar) ViewUtil.findView(panel, R.id.rm_bright_slider);
        TextView brightValue = (TextView) ViewUtil.findView(panel, R.id.rm_bright_value);
        View brightFill = ViewUtil.findView(panel, R.id.rm_bright_fill);
        if (brightSlider != null) {
            // The slider range matches the 0..100 scale that setBrightness clamps to.
            brightSlider.setMax(100);
            brightSlider.setProgress(tv.getScreenBrightness());
            brightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setBrightness(tv, brightSlider, brightValue, brightFill, accent, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }
        if (brightValue != null) brightValue.setText(brightnessLabel(tv.getScreenBrightness()));
        updateStepTrack(brightFill, tv, accent, tv.getScreenBrightness(), 0, 100);
        View brightMinus = ViewUtil.findView(panel, R.id.rm_bright_minus);
        if (brightMinus != null) {
            // Steps from the widget's current brightness, and setBrightness clamps the result; at
            // 3, the minus button gives -2, which becomes 0.
            brightMinus.setOnClickListener(v -> setBrightness(tv, brightSlider, brightValue, brightFill, accent, tv.getScreenBrightness() - BRIGHTNESS_STEP));
        }
        View brightPlus = ViewUtil.findView(panel, R.id.rm_bright_plus);
        if (brightPlus != null) {
            brightPlus.setOnClickListener(v -> setBrightness(tv, brightSlider, brightValue, brightFill, accent, tv.getScreenBrightness() + BRIGHTNESS_STEP));
        }

        LinearLayout pageModeRow = (LinearLayout) ViewUtil.findView(panel, R.id.rm_page_mode_row);
        if (pageModeRow != null) {
            pageModeRow.removeAllViews();
            float d = panel.getResources().getDisplayMetrics().density;
            // The selected index comes from the context-wide page-turning options, so it reflects
            // the saved mode rather than the widget alone.
            int selected = currentPageModeIndex(panel);
            for (int i = 0; i < ReaderMenuStyle.PAGE_MODE_NAMES.length; i++) {
                TextView item = new TextView(panel.getContext());
                item.setText(ReaderMenuStyle.PAGE_MODE_NAMES[i]);
                item.setTextSize(12.5f);
                item.setGravity(Gravity.CENTER);
                item.setSingleLine(true);
                // A width of zero with weight 1 gives every mode cell an equal share of the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (32 * d), 1);
                if (i > 0) lp.leftMargin = (int) (8 * d);
                item.setLayoutParams(lp);
                ReaderMenuStyle.styleChip(item, i == selected, tv, accent);
                final int mode = i;
                item.setOnClickListener(v -> {
                    // Writes the mode, drops page and text caches, and re-lays out and redraws. It
                    // then re-binds the tab so the highlight moves to the new mode.
                    applyPageMode(panel, mode);
                    tv.resetPageCache();
                    tv.clearTextCaches();
                    tv.requestLayout();
                    refreshText(tv);
                    bindAppearance(panel, tv, listener);
                });
                pageModeRow.addView(item);
            }
        }
        bindModeChips(panel, tv, listener);
        bindWallpaperRow(panel, tv, listener);
    }

    // 纸张色板：点选后直接应用配色，不重绑面板
    static void bindPaperRow(final View panel, final TextWidget tv, final OnClickListener listener) {
        LinearLayout row = (LinearLayout) ViewUtil.findView(panel, R.id.rm_bg_row);
        if (row == null) {
            return;
        }
        row.removeAllViews();
        float d = panel.getResources().getDisplayMetrics().density;
        String profileName = tv.colorProfile() == null ? "" : tv.colorProfile().name;
        boolean night = ReaderMenuStyle.isNightProfile(profileName);
        // Records the current profile as the last night or light one; an empty name is not
        // recorded.
        if (night) {
            lastNightProfile = profileName;
        } else if (profileName.length() > 0) {
            lastLightProfile = profileName;
        }
        // The palette follows the current mode, and the colour and name arrays are indexed in
        // parallel. The loop is bounded by the colour array, so the name array must be at least as
        // long.
        int[] paper = night ? ReaderMenuStyle.NIGHT_PAPER_COLORS : ReaderMenuStyle.DAY_PAPER_COLORS;
        String[] names = night ? ReaderMenuStyle.NIGHT_PAPER_PROFILES : ReaderMenuStyle.DAY_PAPER_PROFILES;
        // The selection ring uses the ink colour on night palettes and the accent colour on day
        // palettes.
        int selectionColor = night ? ReaderMenuStyle.ink(tv) : listener.accentColor();
        for (int i = 0; i < paper.length; i++) {
            final String profile = names[i];
            boolean selected = profile.equals(profileName);
            LinearLayout item = new LinearLayout(panel.getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (44 * d), 1));
            View swatch = new View(panel.getContext());
            int size = (int) (30 * d);
            swatch.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // An unselected swatch gets a 1 px border; a selected one gets none and is instead
            // marked by the ring on its container.
            swatch.setBackground(ReaderMenuStyle.circle(paper[i], night ? 0xFF4A4A4A : 0xFFD8DCE2, selected ? 0 : 1));
            if (selected) {
                // The ring is 2 dp rounded to pixels but never thinner than 1 px.
                item.setBackground(ReaderMenuStyle.circle(Color.TRANSPARENT, selectionColor, Math.max(1, Math.round(2 * d))));
            }
            item.addView(swatch);
            item.setOnClickListener(v -> {
                // The picked profile is stored in the matching slot, so the night on/off chips
                // later return to it.
                if (ReaderMenuStyle.isNightProfile(profile)) {
                    lastNightProfile = profile;
                } else {
                    lastLightProfile = profile;
                }
                tv.setColorProfileName(profile);
                refreshText(tv);
                if (listener != null) {
                    listener.onMenuThemeChanged();
                }
            });
            row.addView(item);
        }
    }

    // 夜间模式：开 / 关 双按钮显式开关。
    // 关 → 恢复记住的日间档；开 → 切到记住的夜间档。
    static void bindModeChips(View panel, final TextWidget tv, final OnClickListener listener) {
        final int accent = listener == null ? Color.BLACK : listener.accentColor();
        // A missing colour profile counts as day mode, so the off chip is highlighted.
        String mode = tv.colorProfile() == null ? "" : tv.colorProfile().name;
        boolean night = ReaderMenuStyle.isNightProfile(mode);

        final TextView nightOff = (TextView) ViewUtil.findView(panel, R.id.rm_night_off);
        if (nightOff != null) {
            ReaderMenuStyle.styleChip(nightOff, !night, tv, accent);
            nightOff.setOnClickListener(v -> {
                String day = lastLightProfile;
                // Falls back to the default day profile name when nothing is remembered or the
                // remembered name is a night profile.
                if (day == null || ReaderMenuStyle.isNightProfile(day)) day = "bai";
                tv.setColorProfileName(day);
                refreshText(tv);
                if (listener != null) listener.onMenuThemeChanged();
            });
        }
        final TextView nightOn = (TextView) ViewUtil.findView(panel, R.id.rm_night_on);
        if (nightOn != null) {
            ReaderMenuStyle.styleChip(nightOn, night, tv, accent);
            nightOn.setOnClickListener(v -> {
                String n = lastNightProfile;
                // Falls back to the default night profile name when the remembered value is null
                // or is not a night profile.
                if (n == null || !ReaderMenuStyle.isNightProfile(n)) n = "ye_hui";
                tv.setColorProfileName(n);
                refreshText(tv);
                if (listener != null) listener.onMenuThemeChanged();
            });
        }
    }

    // 亮度标签：限制在 0~100，显示为 "n%"
    static String brightnessLabel(int value) {
        // Example: 130 shows "100%" and -5 shows "0%".
        int v = Math.max(0, Math.min(100, value));
        return v + "%";
    }

    private static void setBrightness(TextWidget tv, SeekBar slider, TextView label, View fill, int accent, int value) {
        // Clamps first, so the slider, widget, label and track all receive the same 0..100 value.
        int v = Math.max(0, Math.min(100, value));
        if (slider != null) {
            // This programmatic update reports fromUser as false, so the slider's own listener
            // does not call this method again.
            slider.setProgress(v);
        }
        tv.setScreenBrightness(v, false);
        if (label != null) {
            label.setText(brightnessLabel(v));
        }
        updateStepTrack(fill, tv, accent, v, 0, 100);
    }

    /**
     * Mapping: shift is 0, horizontal slide is 1, any other slide is 2, none is 3, and every other
     * animation is 4. These are the same indexes that applyPageMode accepts.
     */
    static int currentPageModeIndex(View anchor) {
        PageTurningOptions pto = PageTurningOptions.instance(anchor.getContext());
        AnimationType anim = pto.animation.getValue();
        if (anim == AnimationType.shift) return 0;
        // The slide case is split by the flick direction, which is how applyPageMode tells modes 1
        // and 2 apart.
        if (anim == AnimationType.slide) return pto.flickPageTurningDirection.getValue().isHorizontal ? 1 : 2;
        if (anim == AnimationType.none) return 3;
        return 4;
    }

    static void applyPageMode(View anchor, int mode) {
        PageTurningOptions pto = PageTurningOptions.instance(anchor.getContext());
        // Every mode turns continuous scrolling off.
        pto.continuousScrolling.setValue(false);
        if (mode == 0) {
            pto.animation.setValue(AnimationType.shift);
            pto.flickPageTurningDirection.setValue(Direction.rightToLeft);
        } else if (mode == 1) {
            pto.animation.setValue(AnimationType.slide);
            pto.flickPageTurningDirection.setValue(Direction.rightToLeft);
        } else if (mode == 2) {
            pto.animation.setValue(AnimationType.slide);
            // Vertical slide. Up is not horizontal, so currentPageModeIndex maps this setting back
            // to 2.
            pto.flickPageTurningDirection.setValue(Direction.up);
        } else if (mode == 3) {
            pto.animation.setValue(AnimationType.none);
            pto.flickPageTurningDirection.setValue(Direction.rightToLeft);
        } else {
            // Any index outside 0..3 selects curl with right-to-left flicks; 7, for example, also
            // gives curl.
            pto.animation.setValue(AnimationType.curl);
            pto.flickPageTurningDirection.setValue(Direction.rightToLeft);
        }
    }
}
