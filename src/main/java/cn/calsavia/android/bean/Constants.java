package cn.calsavia.android.bean;

import android.os.Environment;

import java.io.File;

public final class Constants {
    public final static String APP_NAME = "calsavia";
    /**
     * Read once, when the class initialises.
     */
    public final static String STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    /**
     * Relative to a root: with "/" as separator this is "/calsavia/book". CACHE_DOWNLOAD_PATH
     * holds the same value. IMAGE_PATH is absolute.
     */
    public final static String BOOK_DOWNLOAD_PATH = File.separator + APP_NAME + File.separator + "book";
    public final static String CACHE_DOWNLOAD_PATH = File.separator + APP_NAME + File.separator + "book";
    public final static String APK_DOWNLOAD_PATH = File.separator + APP_NAME + File.separator + "apk";
    public final static String IMAGE_PATH = Constants.STORAGE_DIRECTORY + File.separator + APP_NAME + File.separator + "image";
}
