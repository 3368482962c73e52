/*
 * Derives a reader menu's look from a TextWidget's colour profile and applies it to the menu's
 * views. isLight judges the page background by luminance, while isNight looks at the profile name,
 * and the palette getters choose between two fixed colours from isLight. stylePanel looks up views
 * by id under a root and gives them colours and GradientDrawable backgrounds built by circle and
 * roundRect; it delegates sliders to styleSlider and the day/night pair to restyleNightChips. Some
 * views appear in several id lists, so a later step overrides an earlier one. The remaining
 * helpers animate a view's height, measure a view's natural height and size the bar shift.
 */
package cn.calsavia.text.extras.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calsavia.text.extras.R;

import org.zenvovel.text.widget.TextWidget;
import org.zenvovel.util.ViewUtil;

/**
 * Not instantiable; every member is static, and the only shared state is the constant arrays
 * below.
 */
final class ReaderMenuStyle {
    /**
     * The night default is one of NIGHT_PAPER_PROFILES, so isNightProfile returns true for it; the
     * light default is the first DAY_PAPER_PROFILES entry.
     */
    static final String DEFAULT_LIGHT_PROFILE = "bai";
    static final String DEFAULT_NIGHT_PROFILE = "ye_hui";

    /**
     * Six opaque ARGB colours, the same count as DAY_PAPER_PROFILES, so one index can address both
     * arrays.
     */
    static final int[] DAY_PAPER_COLORS = {
        0xFFFFFFFF, 0xFFF7F1E4, 0xFFDCEEE1, 0xFFDFE9C9, 0xFFE9F5EA, 0xFFE9F2FB,
    };
    static final String[] DAY_PAPER_PROFILES = {
        "bai", "mihuang", "huyan", "weixinlv", "qianlv", "qianlan",
    };
    /**
     * Four colours, matching the four entries in NIGHT_PAPER_PROFILES and NIGHT_THEME_NAMES.
     */
    static final int[] NIGHT_PAPER_COLORS = {
        0xFF000000, 0xFF141414, 0xFF101A26, 0xFF1C1713,
    };
    static final String[] NIGHT_PAPER_PROFILES = {
        "ye_hei", "ye_hui", "ye_lan", "ye_nuan",
    };
    /**
     * These names refer to the very same array objects as the DAY_ arrays, not copies, so a change
     * made through one is visible through the other.
     */
    static final int[] PAPER_COLORS = DAY_PAPER_COLORS;
    static final String[] PAPER_PROFILES = DAY_PAPER_PROFILES;
    /**
     * Five page-mode labels.
     */
    static final String[] PAGE_MODE_NAMES = {"覆盖", "左右", "上下", "无动画", "仿真"};
    /**
     * Nine entries, the same count as DAY_WALLPAPER_NAMES.
     */
    static final String[] DAY_WALLPAPER_PROFILES = {
        "chunbai", "cuizhu", "green", "huyanhuangl", "niupi", "wood", "whitepaper", "yuanshan", "zhisan",
    };
    static final String[] DAY_WALLPAPER_NAMES = {
        "纯白", "翠竹", "绿色", "护眼黄", "牛皮纸", "实木", "白纸", "远山", "纸伞",
    };
    static final String[] NIGHT_THEME_NAMES = {"纯黑", "深灰", "墨蓝", "暖褐"};

    private ReaderMenuStyle() {
    }

    /**
     * With no widget or no colour profile this reports light, so every palette getter then falls
     * back to its light colour.
     */
    static boolean isLight(TextWidget textWidget) {
        if (textWidget == null || textWidget.colorProfile() == null) {
            return true;
        }
        // The mask and the cast keep the low 32 bits of the background as an ARGB int; the alpha
        // byte is then ignored by the luma sum.
        int bg = (int) (textWidget.colorProfile().backgroundColor() & 0xFFFFFFFFL);
        // Weighted RGB sum. For example 0xFFF7F1E4 gives 247*0.299 + 241*0.587 + 228*0.114 ≈
        // 241.3, and 0xFF141414 gives 20.
        double luma = ((bg >> 16) & 0xFF) * 0.299
                + ((bg >> 8) & 0xFF) * 0.587
                + (bg & 0xFF) * 0.114;
        // The luma is normalised to 0..1 and must exceed 0.55 to count as light: 241.3/255 ≈ 0.95
        // is light and 20/255 ≈ 0.08 is dark.
        return luma / 255.0 > 0.55;
    }

    /**
     * The match is case-sensitive and exact. A null name is never night; the four night paper
     * profiles and three further names are.
     */
    static boolean isNightProfile(String profile) {
        if (profile == null) {
            return false;
        }
        for (String name : NIGHT_PAPER_PROFILES) {
            if (name.equals(profile)) {
                return true;
            }
        }
        return "defaultDark".equals(profile)
                || "einkDark".equals(profile)
                || "darkWithBg".equals(profile);
    }

    /** True while a night theme is active — keyed off the profile, not luminance. */
    static boolean isNight(TextWidget textWidget) {
        // Because this tests the profile name while isLight tests luminance, a dark background
        // under a name not listed counts as neither light nor night.
        return textWidget != null && textWidget.colorProfile() != null
                && isNightProfile(textWidget.colorProfile().name);
    }

    /**
     * Alpha is clamped to 0..1 and rounded to 0..255, then replaces the top byte. For example,
     * accent 0xFF3D6EF7 at 0.10 gives round(25.5) = 26, which is 0x1A3D6EF7.
     */
    static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Returns the profile's own background when one exists.
     */
    static int surface(TextWidget textWidget) {
        if (textWidget != null && textWidget.colorProfile() != null) {
            return (int) (textWidget.colorProfile().backgroundColor() & 0xFFFFFFFFL);
        }
        // This line runs only when the widget or its profile is null, and isLight returns true in
        // exactly that case, so the result here is the light surface.
        return isLight(textWidget) ? 0xFFF7F8FA : 0xFF1E1E1E;
    }

    /**
     * Each getter from here to track chooses one of two fixed colours through isLight, so a null
     * widget gets the light value.
     */
    static int card(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFFFFFFFF : 0xFF262626;
    }

    static int ink(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFF1C2125 : 0xFFE8EAED;
    }

    static int ink2(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFF4B5257 : 0xFFC3C8CD;
    }

    static int meta(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFF8A8F94 : 0xFF9AA0A6;
    }

    static int line(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFFE8E8EA : 0xFF313840;
    }

    static int track(TextWidget textWidget) {
        return isLight(textWidget) ? 0xFFE7EAEE : 0xFF2E353B;
    }

    static int accentBg(TextWidget textWidget, int accent) {
        // At 0.10 the alpha byte is 26; at 0.22 it is round(56.1) = 56.
        return withAlpha(accent, isLight(textWidget) ? 0.10f : 0.22f);
    }

    static int accentLine(TextWidget textWidget, int accent) {
        // At 0.34 the alpha byte is round(86.7) = 87; at 0.60 it is 153.
        return withAlpha(accent, isLight(textWidget) ? 0.34f : 0.60f);
    }

    static GradientDrawable circle(int fillColor, int strokeColor, int strokeWidthPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        // When the width is zero or negative no stroke is set and strokeColor is ignored.
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    static GradientDrawable roundRect(int fillColor, int strokeColor, int strokeWidthPx, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radiusPx);
        // As in circle, a zero width means there is no outline.
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    static void tintIcon(ImageView imageView, int color) {
        // Tolerates null, so an id that findView did not resolve is simply skipped.
        if (imageView != null) {
            imageView.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    static void tintText(TextView textView, int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Tints the track with the theme's track colour and the filled part with the accent, then
     * replaces the thumb with an accent circle outlined in the card colour.
     */
    static void styleSlider(SeekBar seekBar, TextWidget textWidget, int accent) {
        if (seekBar == null) {
            return;
        }
        try {
            Drawable progress = seekBar.getProgressDrawable();
            // A layered progress drawable gets per-layer tints; any other drawable is tinted
            // wholly with the accent.
            if (progress instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) progress;
                Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
                Drawable progressLayer = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                if (background != null) {
                    background.setTintList(ColorStateList.valueOf(track(textWidget)));
                }
                if (progressLayer != null) {
                    progressLayer.setTintList(ColorStateList.valueOf(accent));
                }
            } else if (progress != null) {
                progress.setTintList(ColorStateList.valueOf(accent));
            }

            // Thumb size is 16dp and its stroke 2dp, each at least 1px. At density 2.75 these are
            // 44px and round(5.5) = 6px, with a thumb offset of 22.
            float density = seekBar.getResources().getDisplayMetrics().density;
            int size = Math.max(1, Math.round(16f * density));
            int stroke = Math.max(1, Math.round(2f * density));
            GradientDrawable thumb = circle(accent, card(textWidget), stroke);
            thumb.setSize(size, size);
            seekBar.setThumb(thumb);
            seekBar.setThumbOffset(Math.round(size / 2f));
        } catch (Exception ignored) {
        }
    }

    /**
     * Nothing happens for a null root. Each lookup that finds no view is skipped, but the id lists
     * cast their results to TextView, ImageView or SeekBar.
     */
    static void stylePanel(View root, TextWidget textWidget, int accent) {
        if (root == null) {
            return;
        }

        // This value is kept for restyleNightChips, which uses it to choose which night chip looks
        // selected.
        boolean light = isLight(textWidget);
        int ink = ink(textWidget);
        int ink2 = ink2(textWidget);
        int meta = meta(textWidget);
        int card = card(textWidget);
        int accentBg = accentBg(textWidget, accent);
        int accentLine = accentLine(textWidget, accent);
        int line = line(textWidget);
        float density = root.getResources().getDisplayMetrics().density;

        // The root becomes transparent, so only the rounded card backgrounds set at the end stay
        // visible.
        root.setBackgroundColor(Color.TRANSPARENT);

        // Top-tab chips (TOC / notes)
        int[] navBtns = {
            R.id.rm_btn_all_toc, R.id.rm_btn_all_notes
        };
        for (int id : navBtns) {
            View button = ViewUtil.findView(root, id);
            if (button instanceof TextView) {
                TextView textView = (TextView) button;
                textView.setTextColor(ink2);
                button.setBackground(roundRect(accentBg, accentLine,
                        Math.max(1, Math.round(1 * density)), 18 * density));
            }
        }

        int[] metaTexts = {
            R.id.rm_notes_summary, R.id.rm_notes_empty, R.id.rm_toc_empty, R.id.tv_chapter_top
        };
        for (int id : metaTexts) {
            tintText((TextView) ViewUtil.findView(root, id), meta);
        }

        int[] labelTexts = {
            R.id.rm_label_font, R.id.rm_label_line, R.id.rm_label_margin, R.id.rm_label_paper,
            R.id.rm_label_wall, R.id.rm_label_bright,
            R.id.rm_label_page, R.id.rm_label_mode
        };
        for (int id : labelTexts) {
            tintText((TextView) ViewUtil.findView(root, id), ink2);
        }

        int[] valueTexts = {
            R.id.rm_font_value, R.id.rm_line_value, R.id.rm_margin_value,
            R.id.rm_bright_value
        };
        // All four value texts get ink here, but the accentTexts loop below recolours three of
        // them, leaving only the brightness value in ink.
        for (int id : valueTexts) {
            tintText((TextView) ViewUtil.findView(root, id), ink);
        }

        int[] quietButtons = {
            R.id.rm_font_minus, R.id.rm_font_plus, R.id.rm_bright_minus, R.id.rm_bright_plus,
            R.id.rm_btn_font_more,
            R.id.rm_night_on,
            R.id.rm_line_minus, R.id.rm_line_plus, R.id.rm_margin_minus, R.id.rm_margin_plus
        };
        // rm_night_on is in this list, but restyleNightChips runs later and sets its text colour
        // again.
        for (int id : quietButtons) {
            View button = ViewUtil.findView(root, id);
            if (button instanceof TextView) {
                ((TextView) button).setTextColor(ink2);
            }
        }

        int[] accentTexts = {R.id.rm_font_value, R.id.rm_line_value, R.id.rm_margin_value};
        // This overrides the ink colour set just above, so its place after that loop matters.
        for (int id : accentTexts) {
            TextView textView = (TextView) ViewUtil.findView(root, id);
            if (textView != null) {
                textView.setTextColor(accent);
            }
        }

        int[] stepperButtons = {
            R.id.rm_font_minus, R.id.rm_font_plus, R.id.rm_bright_minus, R.id.rm_bright_plus,
            R.id.read_tv_pre_chapter,
            R.id.rm_line_minus, R.id.rm_line_plus, R.id.rm_margin_minus, R.id.rm_margin_plus
        };
        // Each stepper button, and the previous-chapter button, gets a circle with a translucent
        // accent fill and an accent outline.
        for (int id : stepperButtons) {
            View button = ViewUtil.findView(root, id);
            if (button != null) {
                button.setBackground(circle(accentBg, accentLine,
                        Math.max(1, Math.round(1 * density))));
            }
        }
        View nextButton = ViewUtil.findView(root, R.id.read_tv_next_chapter);
        if (nextButton != null) {
            // The next-chapter button alone gets a solid accent fill with no outline.
            nextButton.setBackground(circle(accent, Color.TRANSPARENT, 0));
        }
        // "More font settings": transparent chip with an outline
        View moreBtn = ViewUtil.findView(root, R.id.rm_btn_font_more);
        if (moreBtn != null) {
            // rm_btn_font_more also takes ink2 text from the quietButtons loop; here it gets only
            // an outlined transparent background.
            moreBtn.setBackground(roundRect(Color.TRANSPARENT, line,
                    Math.max(1, Math.round(1 * density)), 10 * density));
        }
        // "Add note" pill (translucent accent fill like the selected chip)
        View addNoteBtn = ViewUtil.findView(root, R.id.rm_btn_add_note);
        if (addNoteBtn != null) {
            addNoteBtn.setBackground(roundRect(accentBg, accentLine,
                    Math.max(1, Math.round(1 * density)), 10 * density));
        }
        View notesDivider = ViewUtil.findView(root, R.id.rm_notes_divider);
        if (notesDivider != null) {
            notesDivider.setBackgroundColor(line);
        }

        TextView progressText = (TextView) ViewUtil.findView(root, R.id.navigation_text);
        if (progressText != null) {
            progressText.setTextColor(ink);
        }
        tintText((TextView) ViewUtil.findView(root, R.id.tv_book_title), ink);

        int[] icons = {
            R.id.ivBack, R.id.iv_label_top, R.id.iv_search_top,
            R.id.iv_item_books, R.id.iv_item_notes, R.id.iv_item_progress,
            R.id.iv_item_settings, R.id.iv_item_appearance
        };
        for (int id : icons) {
            tintIcon((ImageView) ViewUtil.findView(root, id), ink);
        }

        styleSlider((SeekBar) ViewUtil.findView(root, R.id.navigation_slider), textWidget, accent);
        styleSlider((SeekBar) ViewUtil.findView(root, R.id.rm_line_slider), textWidget, accent);
        styleSlider((SeekBar) ViewUtil.findView(root, R.id.rm_margin_slider), textWidget, accent);
        styleSlider((SeekBar) ViewUtil.findView(root, R.id.rm_bright_slider), textWidget, accent);

        // Runs after the quietButtons loop so that the selected night chip's colours win.
        restyleNightChips(root, textWidget, accent, light);

        int[] panels = {
           R.id.reader_progress_panel, R.id.rm_pnl_toc,
           R.id.rm_pnl_notes, R.id.rm_pnl_font, R.id.rm_pnl_appearance
        };
        // The panels become cards with an 18dp radius and no outline.
        for (int id : panels) {
            View panel = ViewUtil.findView(root, id);
            if (panel != null) {
                panel.setBackground(roundRect(card, Color.TRANSPARENT, 0, 18 * density));
            }
        }
    }

    /**
     * Both buttons must be present, or nothing changes. The flag picks the selected button: true
     * selects the off button with ink text, false selects the on button with accent text.
     */
    static void restyleNightChips(View root, TextWidget textWidget, int accent, boolean fromLightMode) {
        View offButton = ViewUtil.findView(root, R.id.rm_night_off);
        View onButton = ViewUtil.findView(root, R.id.rm_night_on);
        if (offButton == null || onButton == null) {
            return;
        }
        float density = root.getResources().getDisplayMetrics().density;
        int accentBg = accentBg(textWidget, accent);
        int accentLine = accentLine(textWidget, accent);
        int line = line(textWidget);
        float radius = 10 * density;

        View selected = fromLightMode ? offButton : onButton;
        View unselected = fromLightMode ? onButton : offButton;
        // The selected button gets the translucent accent fill with an accent outline; the other
        // gets a transparent fill with a line-coloured outline.
        selected.setBackground(roundRect(accentBg, accentLine,
                Math.max(1, Math.round(1 * density)), radius));
        unselected.setBackground(roundRect(Color.TRANSPARENT, line,
                Math.max(1, Math.round(1 * density)), radius));

        if (selected instanceof TextView) {
            ((TextView) selected).setTextColor(fromLightMode ? ink(textWidget) : accent);
        }
        if (unselected instanceof TextView) {
            ((TextView) unselected).setTextColor(ink2(textWidget));
        }
    }

    /**
     * A selected chip is filled and outlined with the accent and shows white text; an unselected
     * one is transparent with a line outline and ink2 text. item must not be null.
     */
    static void styleChip(TextView item, boolean selected, TextWidget textWidget, int accent) {
        float density = item.getResources().getDisplayMetrics().density;
        int border = selected ? accent : line(textWidget);
        item.setBackground(roundRect(selected ? accent : Color.TRANSPARENT, border,
                Math.max(1, Math.round(1 * density)), 10 * density));
        item.setTextColor(selected ? Color.WHITE : ink2(textWidget));
    }

    /**
     * Only a null target is ignored. Each frame writes the animated value into the target's layout
     * params height, so the target must already have layout params.
     */
    static void animatePanelHeight(final View target, int fromHeight, int toHeight,
                                   long durationMs, boolean decelerate, final Runnable onEnd) {
        if (target == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(durationMs);
        animator.setInterpolator(decelerate ? new DecelerateInterpolator() : new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = target.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                target.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each call adds a new listener, so the flag belongs to that single animation.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after a cancel as well, so the flag makes sure
                // onEnd runs only when the animation finishes normally.
                if (!cancelled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    /**
     * Returns 0 for a null root. The width comes from the root, then from its parent, then from
     * the screen; for example, an unlaid root with a 1080px parent is measured at 1080.
     */
    static int contentHeight(View root) {
        if (root == null) {
            return 0;
        }
        int width = root.getWidth();
        if (width <= 0 && root.getParent() instanceof View) {
            width = ((View) root.getParent()).getWidth();
        }
        if (width <= 0) {
            width = root.getResources().getDisplayMetrics().widthPixels;
        }
        // The width is capped at AT_MOST and the height is UNSPECIFIED, so the result is the
        // natural content height; this also replaces the root's measured size.
        root.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return root.getMeasuredHeight();
    }

    /** Vertical bar shift: a fixed fraction of the screen height. */
    static float barShift(View navigation) {
        // For example, a 2400px-tall screen gives 288px. navigation must not be null.
        return navigation.getResources().getDisplayMetrics().heightPixels * 0.12f;
    }
}
