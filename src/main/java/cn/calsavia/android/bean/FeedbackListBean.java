/*
 * Holds one page of feedback summaries: a total count and a list of FeedbackItemBean entries, each
 * with counts, an unread flag and a create_time string.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class FeedbackListBean {
    public int total;
    public List<FeedbackItemBean> list;

    public static class FeedbackItemBean {
        public int id;
        public int type;
        public String content;
        public int message_count;
        public boolean has_unread;
        public int status;
        public String create_time;
    }
}
