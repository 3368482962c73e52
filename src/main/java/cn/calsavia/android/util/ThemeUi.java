/*
 * Adjusts a view tree for dark mode and does nothing when AppThemeManager reports light mode. One
 * recursive pass visits each view before its children. Dark and mid text colours are remapped to
 * fixed light ones by luminance. A background is replaced only when it is a flat colour, a known
 * resource, a shape fill or a layer whose colour is in a fixed light list. Views outside these
 * checks keep their colours.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.calsavia.android.R;

/**
 * 轻量暗黑模式适配。
 *
 * 核心思路：
 * - 暗黑模式下对整棵视图树执行一次递归适配
 * - 仅处理浅底深字的问题：深色文字改为浅色，已知的浅色背景改为深色
 */
public final class ThemeUi {

    /**
     * Fixed replacement colours: BASE_DARK for flat ColorDrawable backgrounds, and the two text
     * colours for the luminance bands in walk.
     */
    private static final int BASE_DARK = 0xFF121212;
    private static final int TEXT_DARK = 0xFFE6E6E6;
    private static final int TEXT_DARK_SECONDARY = 0xFF9AA0A6;
    private static final int CARD_DARK = 0xFF1E1E1E;

    private ThemeUi() {}

    public static void applyToTree(@Nullable View root) {
        if (root == null) {
            return;
        }
        if (!AppThemeManager.isDarkMode()) {
            return;
        }
        walk(root);
    }

    private static void walk(@Nullable View v) {
        if (v == null) {
            return;
        }

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            int current = tv.getCurrentTextColor();
            // Luminance runs from 0 to 1. Below 0.25 becomes TEXT_DARK, 0.25 up to 0.60 becomes
            // TEXT_DARK_SECONDARY, and 0.60 or above is kept. For example, a colour of luminance
            // 0.4 ends up secondary.
            float lum = Color.luminance(current);
            // 深色文字在深色背景上几乎不可读，这里做统一重映射。
            if (lum < 0.25f) {
                tv.setTextColor(TEXT_DARK);
            } else if (lum < 0.60f) {
                tv.setTextColor(TEXT_DARK_SECONDARY);
            }
        }

        // 只处理“明确的浅色背景”
        Drawable bg = v.getBackground();
        if (bg != null) {
            // A flat colour is changed in place. Resource and shape backgrounds below are swapped
            // for bg_card_dark, checking known resources first, then the shape fill, then layers
            // (ImageViews excluded).
            if (bg instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) bg;
                int c = cd.getColor();
                if (isLightColor(c)) {
                    v.setBackgroundColor(BASE_DARK);
                }
            } else {
                // Drawable 资源：已知的浅色资源直接替换为深色卡片背景
                if (isKnownLightDrawable(v)) {
                    v.setBackgroundResource(R.drawable.bg_card_dark);
                } else if (bg instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) bg;
                    // Any exception while reading the fill leaves the background unchanged.
                    try {
                        ColorStateList csl = gd.getColor();
                        // A shape without a colour state list counts as transparent, which is not
                        // in the light list, so it is left alone.
                        int c = csl == null ? Color.TRANSPARENT : csl.getDefaultColor();
                        if (isLightColor(c)) {
                            v.setBackgroundResource(R.drawable.bg_card_dark);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (bg instanceof LayerDrawable && !(v instanceof ImageView)) {
                    // ImageView 的 LayerDrawable 背景不处理
                    LayerDrawable ld = (LayerDrawable) bg;
                    if (containsWhiteLayer(ld)) {
                        v.setBackgroundResource(R.drawable.bg_card_dark);
                    }
                }
            }
        }

        // Children are visited after the parent's background is settled, each under the same
        // rules.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                walk(vg.getChildAt(i));
            }
        }
    }

    /**
     * Returns true as soon as one gradient or colour layer has a listed light fill. Other layer
     * types count as transparent, and any exception yields false.
     */
    private static boolean containsWhiteLayer(@NonNull LayerDrawable ld) {
        try {
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable child = ld.getDrawable(i);
                int c = Color.TRANSPARENT;
                if (child instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) child;
                    ColorStateList csl = gd.getColor();
                    c = csl == null ? Color.TRANSPARENT : csl.getDefaultColor();
                } else if (child instanceof ColorDrawable) {
                    c = ((ColorDrawable) child).getColor();
                }
                if (isLightColor(c)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 仅把“已知的浅色按钮/卡片背景”替换成明确的深色版本。
     */
    private static boolean isKnownLightDrawable(@NonNull View v) {
        // Compares each candidate resource's ConstantState with the background's. The first match
        // ends the check, and a null state or an exception gives false.
        Drawable bg = v.getBackground();
        if (bg == null) {
            return false;
        }

        // 比较 constant state，判断是不是同一个 drawable 资源
        if (bg.getConstantState() == null) {
            return false;
        }

        try {
            Context ctx = v.getContext();
            return same(bg, ctx, R.drawable.bg_my)
                    || same(bg, ctx, R.drawable.bg_card)
                    || same(bg, ctx, R.drawable.white_solid_bg)
                    || same(bg, ctx, R.drawable.search_bg)
                    || same(bg, ctx, R.drawable.button_tabitem);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Equal ConstantStates stand for "inflated from the same resource", since such drawables share
     * the cached state.
     */
    private static boolean same(Drawable bg, Context ctx, int resId) {
        Drawable d = ContextCompat.getDrawable(ctx, resId);
        return d != null
                && d.getConstantState() != null
                && d.getConstantState().equals(bg.getConstantState());
    }

    /**
     * Exact int match against a fixed list of opaque values with no tolerance, so a slightly
     * different shade or alpha is not treated as light.
     */
    private static boolean isLightColor(int color) {
        // 只针对常见浅色做映射（避免误判彩色背景）
        return color == Color.WHITE
                || color == 0xFFF5F7FA
                || color == 0xFFFAFAFA
                || color == 0xFFF0F2F5
                || color == 0xFFF2F5F9
                || color == 0xFFF7F8FA
                || color == 0xFFF3F4F6
                || color == 0xFFF6F6F6
                || color == 0xFFF8F8F8
                || color == 0xFFF9F9F9
                || color == 0xFFFDFDFD
                || color == 0xFFFBFCFD
                || color == 0xFFF4F5F7
                || color == 0xFFEFF2F5
                || color == 0xFFEBEDF0
                || color == 0xFFEDEFF4
                || color == 0xFFECEFF3
                || color == 0xFFEDEDED
                || color == 0xFFEEEEEE;
    }
}
