/*
 * Holds a result code and message, both null when absent.
 */
package cn.calsavia.android.bean;

public class FriendshipsBean {
    public Integer code;
    public String msg;
}
