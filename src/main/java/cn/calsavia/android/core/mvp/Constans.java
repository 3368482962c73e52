package cn.calsavia.android.core.mvp;

import android.text.TextUtils;

/**
 * Builds the address of an image the backend stores under a relative path.
 */
public final class Constans {

    private static final String IMAGE_HOST = "https://server.app-backend.example/";

    private Constans() {
    }

    /** Full URLs and empty values come back unchanged; a relative path is put under the backend host. */
    public static String getImageUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_HOST + (path.startsWith("/") ? path.substring(1) : path);
    }
}
