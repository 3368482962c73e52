package cn.calsavia.android.util;

/**
 * Display choices of the bookshelf and of the home feeds: grid or list, and the cover ratio
 * (1 = 1:1, 2 = 3:4). Defaults: grid, 3:4.
 */
public final class BookshelfDisplayPrefs {

    private static final String KEY_BOOKSHELF_LIST_MODE = "bookshelf_list_mode";
    private static final String KEY_COVER_RATIO = "bookshelf_cover_ratio";
    private static final String KEY_HOME_LIST_MODE = "home_list_mode";
    private static final String KEY_HOME_COVER_RATIO = "home_cover_ratio";

    private BookshelfDisplayPrefs() {
    }

    public static boolean isBookshelfListMode() {
        return SPUtils.getInstance().getBoolean(KEY_BOOKSHELF_LIST_MODE, false);
    }

    public static void setBookshelfListMode(boolean listMode) {
        SPUtils.getInstance().putBoolean(KEY_BOOKSHELF_LIST_MODE, listMode);
    }

    public static int getCoverRatio() {
        return SPUtils.getInstance().getInt(KEY_COVER_RATIO, 2);
    }

    public static void setCoverRatio(int ratio) {
        SPUtils.getInstance().putInt(KEY_COVER_RATIO, ratio);
    }

    public static boolean isHomeListMode() {
        return SPUtils.getInstance().getBoolean(KEY_HOME_LIST_MODE, false);
    }

    public static void setHomeListMode(boolean listMode) {
        SPUtils.getInstance().putBoolean(KEY_HOME_LIST_MODE, listMode);
    }

    public static int getHomeCoverRatio() {
        return SPUtils.getInstance().getInt(KEY_HOME_COVER_RATIO, 2);
    }

    public static void setHomeCoverRatio(int ratio) {
        SPUtils.getInstance().putInt(KEY_HOME_COVER_RATIO, ratio);
    }
}
