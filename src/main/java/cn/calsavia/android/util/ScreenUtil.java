package cn.calsavia.android.util;

import android.content.Context;

public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
