/*
 * Recolours a view tree from the built-in sub accent to the current accent from AppThemeManager.
 * An entry point resolves a root view and context and compares the two colours. Only when they
 * differ does it build one Tone of resolved resource colours and walk the tree depth first. For
 * each view it checks text colours and image tints that exactly equal the default accent, retints
 * any switch track, and then handles the background, matching known ui_sub_ drawables first and
 * otherwise checking for the default soft fill.
 */
package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import cn.calsavia.android.R;

/*
 * 按当前主题色重新着色使用 ui_sub_ 系列默认强调色的控件：
 * 文字、图标着色、开关轨道以及 ui_sub_ 背景资源，淡色与描边色按明暗模式与页面底色混合。
 */
public final class SubTheme {

    private SubTheme() {}

    /**
     * Starts at the content root, so window decor outside it is not touched.
     */
    public static void apply(@Nullable Activity activity) {
        if (activity == null) return;
        apply(activity.findViewById(android.R.id.content), activity);
    }

    public static void apply(@Nullable View view) {
        if (view == null) return;
        apply(view, view.getContext());
    }

    public static void apply(@Nullable View view, @Nullable Context ctx) {
        if (view == null || ctx == null) return;
        int accent = AppThemeManager.getAccentColor();
        int book = ContextCompat.getColor(ctx, R.color.ui_sub_accent);
        // Colours are compared as exact ints, so a near shade of the default still triggers a full
        // walk.
        if (accent == book) return; // 主题色与默认强调色相同，无需遍历
        walk(view, new Tone(ctx, accent, book));
    }

    /**
     * Pre-order: a parent is painted before its children, and every view shares the same Tone.
     */
    private static void walk(@NonNull View v, @NonNull Tone t) {
        paint(v, t);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) walk(vg.getChildAt(i), t);
        }
    }

    private static void paint(@NonNull View v, @NonNull Tone t) {
        // Only an exact match of the current text colour is replaced; any other colour, including
        // a close shade, is kept.
        if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == t.fallbackAccent) {
            ((TextView) v).setTextColor(t.accent);
        }
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            ColorStateList tint = iv.getImageTintList();
            // Only the tint's default colour is compared, so state-specific entries are not
            // inspected.
            if (tint != null && tint.getDefaultColor() == t.fallbackAccent) {
                iv.setImageTintList(ColorStateList.valueOf(t.accent));
            }
        }
        // Every switch is retinted whatever its current colours are; the first matching state
        // wins, so checked switches get the accent and all others the track colour.
        if (v instanceof SwitchCompat) {
            SwitchCompat sw = (SwitchCompat) v;
            int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
            int[] colors = {t.accent, t.track};
            sw.setTrackTintList(new ColorStateList(states, colors));
            sw.setTrackTintMode(PorterDuff.Mode.SRC_IN);
        }

        Drawable bg = v.getBackground();
        // A background without a ConstantState cannot be identified by resource, so it is skipped.
        if (bg == null || bg.getConstantState() == null) return;
        if (!paintTokenDrawable(v, bg, t)) paintByColor(bg, t);
    }

    /**
     * Returns true when bg came from a known ui_sub_ drawable and was recoloured. Shapes are
     * mutated first so that other views sharing the same cached resource state keep their look.
     */
    private static boolean paintTokenDrawable(@NonNull View v, @NonNull Drawable bg, @NonNull Tone t) {
        if (matches(t, bg, R.drawable.ui_sub_btn_primary)) {
            int[][] states = {new int[]{android.R.attr.state_enabled}, new int[]{}};
            int[] colors = {t.accent, t.fill};
            ViewCompat.setBackgroundTintList(v, new ColorStateList(states, colors));
            return true;
        }
        if (matches(t, bg, R.drawable.ui_sub_field)) {
            // Padding is saved before setBackground and restored after it, so swapping the
            // drawable leaves the content inset as it was.
            int l = v.getPaddingLeft(), p = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            v.setBackground(fieldBackground(t));
            v.setPadding(l, p, r, b);
            return true;
        }
        if (matches(t, bg, R.drawable.ui_sub_icon_box)) {
            ((GradientDrawable) bg.mutate()).setColor(t.soft());
            return true;
        }
        if (matches(t, bg, R.drawable.ui_sub_code_btn)) {
            ((GradientDrawable) bg.mutate()).setColor(t.soft());
            return true;
        }
        if (matches(t, bg, R.drawable.ui_sub_pill)) {
            ((GradientDrawable) bg.mutate()).setColor(t.soft());
            return true;
        }

        // Seal codes: 1 gets a soft fill and a 1dp stroke, 2 gets a soft fill and a 1.2dp stroke,
        // and 3 keeps its fill and gets only the stroke.
        int seal = 0;
        if (matches(t, bg, R.drawable.ui_sub_seal)) seal = 1;
        else if (matches(t, bg, R.drawable.ui_sub_chip_on)) seal = 1;
        else if (matches(t, bg, R.drawable.ui_sub_check_on)) seal = 2;
        else if (matches(t, bg, R.drawable.ui_sub_seg_on)) seal = 3;
        if (seal == 0) return false;
        GradientDrawable gd = (GradientDrawable) bg.mutate();
        if (seal != 3) gd.setColor(t.soft());
        // Stroke width in pixels, never below one. For example, density 2.75 gives round(2.75)=3
        // for codes 1 and 3, and round(3.3)=3 for code 2.
        int width = Math.max(1, Math.round(t.density * (seal == 2 ? 1.2f : 1f)));
        gd.setStroke(width, t.line());
        return true;
    }

    /**
     * Catches plain shapes whose fill is the default soft colour without being one of the named
     * resources.
     */
    private static void paintByColor(Drawable bg, Tone t) {
        if (!(bg instanceof GradientDrawable)) return;
        ColorStateList fill = ((GradientDrawable) bg).getColor();
        if (fill != null && fill.getDefaultColor() == t.fallbackSoft) {
            ((GradientDrawable) bg.mutate()).setColor(t.soft());
        }
    }

    /**
     * Compares the ConstantState of a freshly loaded resId drawable with bg's by identity.
     * Drawables inflated from one resource share the cached state, while a mutated background has
     * its own state and no longer matches.
     */
    private static boolean matches(@NonNull Tone t, @NonNull Drawable bg, int resId) {
        Drawable d = ContextCompat.getDrawable(t.ctx, resId);
        if (d == null) return false;
        Drawable.ConstantState a = d.getConstantState();
        return a != null && a == bg.getConstantState();
    }

    /**
     * Uses a 1dp field-line stroke normally and a 1.2dp accent-mixed stroke when focused or
     * pressed. StateListDrawable picks the first matching entry, so the wildcard must be added
     * last or it would hide the focused state.
     */
    private static Drawable fieldBackground(@NonNull Tone t) {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(t.field);
        normal.setStroke(Math.max(1, Math.round(t.density)), t.fieldLine);
        normal.setCornerRadius(t.fieldRadius);

        GradientDrawable focused = new GradientDrawable();
        focused.setShape(GradientDrawable.RECTANGLE);
        focused.setColor(t.field);
        focused.setStroke(Math.max(1, Math.round(t.density * 1.2f)), t.line());
        focused.setCornerRadius(t.fieldRadius);

        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{android.R.attr.state_pressed}, focused);
        state.addState(StateSet.WILD_CARD, normal);
        return state;
    }

    /**
     * Values resolved once per apply call and shared by every painted view; ctx is kept for the
     * resource lookups in matches.
     */
    private static final class Tone {
        final Context ctx;
        final int accent;
        final int fallbackAccent;
        final int fallbackSoft;
        final int track;
        final int fill;
        final int field;
        final int fieldLine;
        final float density;
        final float fieldRadius;

        Tone(@NonNull Context ctx, int accent, int fallbackAccent) {
            this.ctx = ctx;
            this.accent = accent;
            this.fallbackAccent = fallbackAccent;
            fallbackSoft = ContextCompat.getColor(ctx, R.color.ui_sub_accent_soft);
            track = ContextCompat.getColor(ctx, R.color.ui_sub_track);
            fill = ContextCompat.getColor(ctx, R.color.ui_sub_fill);
            field = ContextCompat.getColor(ctx, R.color.ui_sub_field);
            fieldLine = ContextCompat.getColor(ctx, R.color.ui_sub_field_line);
            density = ctx.getResources().getDisplayMetrics().density;
            fieldRadius = ctx.getResources().getDimension(R.dimen.ui_sub_field_r);
        }

        int soft() {
            return mixWithPage(accent, AppThemeManager.isDarkMode() ? 0.22f : 0.09f);
        }

        int line() {
            return mixWithPage(accent, AppThemeManager.isDarkMode() ? 0.45f : 0.26f);
        }

        /**
         * Blends each RGB channel as overlay*(1-ratio) + base*ratio, so ratio is the page base's
         * share. For example, in light mode a red channel of 200 at ratio 0.09 gives 200*0.91 +
         * 255*0.09 = 204.95, rounded to 205. Alpha is forced to 255, so the result is always
         * opaque.
         */
        private int mixWithPage(int overlay, float ratio) {
            int base = AppThemeManager.isDarkMode() ? 0xFF121212 : 0xFFFFFFFF;
            float keep = 1f - ratio;
            return Color.argb(255,
                    Math.round(Color.red(overlay) * keep + Color.red(base) * ratio),
                    Math.round(Color.green(overlay) * keep + Color.green(base) * ratio),
                    Math.round(Color.blue(overlay) * keep + Color.blue(base) * ratio));
        }
    }
}
