package cn.calsavia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Names and copies files the user picked (file:// and content:// URIs).
 */
public final class FilePickerUtils {

    private static final String TAG = "FilePickerUtils";

    private FilePickerUtils() {
    }

    /** The picked file's name; "file_&lt;time&gt;" when the URI gives none. */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String fileName = null;
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                try {
                    path = Uri.decode(uri.getEncodedPath());
                } catch (Exception e) {
                    Log.e(TAG, "getFileNameFromUri: URL decode failed", e);
                }
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                    fileName = path.substring(lastSlash + 1);
                }
            }
        } else if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting file name from content resolver", e);
            }
        }
        if (fileName == null || fileName.isEmpty()) {
            fileName = "file_" + System.currentTimeMillis();
        }
        return fileName;
    }

    /** Copies the picked file to {@code target}, creating its folder; false when nothing was copied. */
    public static boolean copyUriToFile(Context context, Uri uri, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = "file".equalsIgnoreCase(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                Log.e(TAG, "ContentResolver inputStream is null");
                return false;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "复制文件失败", e);
            target.delete();
            return false;
        }
    }

    /**
     * Copies a picked book (epub, mobi, azw, azw3) into {@code dir} and returns its path there. A
     * file of the same name already in {@code dir} is reused; an unsupported format gives null.
     */
    public static String copyUriToAppDir(Context context, Uri uri, String dir) {
        String mimeType = context.getContentResolver().getType(uri);
        String fileName = getFileNameFromUri(context, uri);
        // 只保留文件名部分，防止路径穿越
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        String extension = getFileExtension(fileName);
        if (!isSupportedFormat(extension)) {
            if (!isSupportedMimeType(mimeType)) {
                Log.e(TAG, "Unsupported file format. Extension: " + extension + ", MIME type: " + mimeType);
                return null;
            }
            String expectedExtension = getExtensionFromMimeType(mimeType);
            if (!fileName.toLowerCase().endsWith(expectedExtension)) {
                fileName += expectedExtension;
            }
        }
        File targetFile = new File(dir, fileName);
        if (targetFile.exists()) {
            return targetFile.getAbsolutePath();
        }
        return copyUriToFile(context, uri, targetFile) ? targetFile.getAbsolutePath() : null;
    }

    private static String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > 0 ? fileName.substring(lastDot) : "";
    }

    private static boolean isSupportedFormat(String extension) {
        String lowerExt = extension.toLowerCase();
        return lowerExt.equals(".epub") || lowerExt.equals(".mobi")
                || lowerExt.equals(".azw") || lowerExt.equals(".azw3");
    }

    private static boolean isSupportedMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String lowerMime = mimeType.toLowerCase();
        return lowerMime.contains("epub") || lowerMime.contains("mobi") || lowerMime.contains("amazon.ebook");
    }

    private static String getExtensionFromMimeType(String mimeType) {
        String lowerMime = mimeType.toLowerCase();
        if (lowerMime.contains("epub")) {
            return ".epub";
        } else if (lowerMime.contains("mobi")) {
            return ".mobi";
        } else if (lowerMime.contains("amazon.ebook") || lowerMime.contains("azw")) {
            return ".azw";
        }
        return ".epub";
    }
}
