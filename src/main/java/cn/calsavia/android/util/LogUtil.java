package cn.calsavia.android.util;

import android.util.Log;

/** Log lines under the app's tag. */
public final class LogUtil {

    private static final String TAG = "calsavia";

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
