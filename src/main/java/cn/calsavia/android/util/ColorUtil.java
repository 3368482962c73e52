package cn.calsavia.android.util;

import android.content.res.ColorStateList;

import cn.calsavia.android.ui.followandfans.adapter.FansAdapter;

public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Text colours by state: pressed, then focused, then normal while enabled; {@code unable}
     * when disabled in a focused window. The fans list's follow button builds the same list.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
        return FansAdapter.createColorStateList(normal, pressed, focused, unable);
    }
}
