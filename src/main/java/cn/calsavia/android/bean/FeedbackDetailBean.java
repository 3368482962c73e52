/*
 * Holds one feedback entry in public fields: int id, type and status, text, contact, device and
 * version strings, a create_time string, and a list of ReplyItem replies.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class FeedbackDetailBean {
    public int id;
    public int type;
    public String content;
    public String contact;
    public String device;
    public String os_version;
    public String app_version;
    public int status;
    public String create_time;
    public List<ReplyItem> replies;

    public static class ReplyItem {
        public int sender_type;
        public String admin_name;
        public String content;
        public String create_time;
    }
}
