package cn.calsavia.android.util;

import android.content.Context;
import android.net.Uri;

/**
 * Path of a picked file; see {@link FileUtil#getFileAbsolutePath(Context, Uri)}.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        return FileUtil.getFileAbsolutePath(context, uri);
    }
}
