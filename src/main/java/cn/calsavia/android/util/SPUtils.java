package cn.calsavia.android.util;

import java.util.Map;

/**
 * 应用的 SharedPreferences 工具，与 com.blankj 的 SPUtils 共用同一个默认文件
 */
public class SPUtils {

    private static final SPUtils INSTANCE = new SPUtils();

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    private com.blankj.utilcode.util.SPUtils sp() {
        return com.blankj.utilcode.util.SPUtils.getInstance();
    }

    public String getString(String key) {
        return sp().getString(key);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp().put(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().put(key, value);
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp().put(key, value);
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sp().put(key, value);
    }

    public void remove(String key) {
        sp().remove(key);
    }

    public Map<String, ?> getAll() {
        return sp().getAll();
    }
}
