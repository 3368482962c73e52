/*
 * Holds the result of creating a share, its code and expire_time, as read-only values.
 */
package cn.calsavia.android.bean;

public class DiskShareAddBean {
    private String code;
    private int expire_time;

    public String getCode() {
        return code;
    }

    public int getExpire_time() {
        return expire_time;
    }
}
