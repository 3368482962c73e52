/*
 * Copies a fixed list of bundled wallpaper images from assets/wallpapers into the app's files
 * directory and builds their paths there. initialize completes at most one pass per process: a
 * static flag, set only when no exception escapes, and class-level synchronization stop repeated
 * or concurrent calls from copying twice. getWallpaperPath builds the same target path without
 * checking that the file exists.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 壁纸辅助类
 * 负责将assets中的壁纸复制到内部存储
 */
public class WallpaperHelper {
    private static final String TAG = "WallpaperHelper";
    private static final String WALLPAPER_DIR = "wallpapers";
    /**
     * Set after a pass finishes or the directory is judged full; stays false after an exception,
     * so a later call retries.
     */
    private static boolean sInitialized = false;

    // 预定义的壁纸文件列表
    private static final String[] WALLPAPERS = {
        "niupi.jpg",
        "chunbai.jpg",
        "cuizhu.jpg",
        "green.jpg",
        "huyanhuangl.jpg",
        "whitepaper.jpg",
        "wood.jpg",
        "yuanshan.jpg",
        "zhisan.jpg",
        "paper.jpg"
    };

    /**
     * 初始化壁纸
     * 将assets中的壁纸复制到内部存储
     *
     * @param context 上下文
     */
    public static synchronized void initialize(Context context) {
        if (sInitialized) {
            return;
        }

        try {
            File wallpapersDir = new File(context.getFilesDir(), WALLPAPER_DIR);
            if (!wallpapersDir.exists()) {
                wallpapersDir.mkdirs();
            }

            // 检查是否已经复制过
            File[] existingFiles = wallpapersDir.listFiles();
            // Only the number of entries is compared, not their names, so any directory holding at
            // least ten entries counts as already copied.
            if (existingFiles != null && existingFiles.length >= WALLPAPERS.length) {
                Log.i(TAG, "壁纸已存在，跳过复制");
                sInitialized = true;
                return;
            }

            // 复制所有壁纸文件
            Log.i(TAG, "开始复制壁纸文件到内部存储");
            int copiedCount = 0;
            for (String wallpaperName : WALLPAPERS) {
                // Files skipped because they already exist count as copied, so the logged total is
                // the number of files present after the pass.
                if (copyWallpaper(context, wallpaperName)) {
                    copiedCount++;
                }
            }
            Log.i(TAG, "壁纸复制完成: " + copiedCount + "/" + WALLPAPERS.length);

            sInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "初始化壁纸失败", e);
        }
    }

    /**
     * 复制单个壁纸文件
     *
     * @param context 上下文
     * @param fileName 文件名（在assets/wallpapers/目录下）
     * @return 是否成功
     */
    private static boolean copyWallpaper(Context context, String fileName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            File targetFile = new File(context.getFilesDir(), WALLPAPER_DIR + "/" + fileName);

            // 如果文件已存在且大小 > 1000 字节，跳过
            if (targetFile.exists() && targetFile.length() > 1000) {
                return true;
            }

            inputStream = context.getAssets().open(WALLPAPER_DIR + "/" + fileName);
            outputStream = new FileOutputStream(targetFile);

            // Streams in 8 KB chunks, so an image is never held in memory whole.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            Log.d(TAG, "复制成功: " + fileName);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "复制失败: " + fileName, e);
            // The output stream is non-null only after the target was opened, so a failure while
            // opening the asset leaves any existing file untouched.
            if (outputStream != null) {
                // 删除写了一半的文件，避免下次被当作完整文件
                new File(context.getFilesDir(), WALLPAPER_DIR + "/" + fileName).delete();
            }
            return false;
        } finally {
            // Errors while closing are ignored; the copy result has already been decided.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 获取壁纸的文件路径
     *
     * @param context 上下文
     * @param fileName 文件名
     * @return 完整路径
     */
    public static String getWallpaperPath(Context context, String fileName) {
        File wallpapersDir = new File(context.getFilesDir(), WALLPAPER_DIR);
        return new File(wallpapersDir, fileName).getAbsolutePath();
    }
}
