/*
 * Read-only unread count, 0 unless something fills the field.
 */
package cn.calsavia.android.bean;

public class UnreadCountBean {
    private int count;

    public int getCount() {
        return count;
    }
}
