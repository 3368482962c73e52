/*
 * Holds one page of fans with total, per_page and current_page, plus FansItem entries. Each entry
 * links a user id, a follow-back flag and the fan's profile in FanUserBean. All values are
 * read-only.
 */
package cn.calsavia.android.bean;

import java.util.List;

/**
 * 分页的粉丝列表
 */
public class FansListBean {
    /**
     * The page count is total divided by per_page, rounded up. For example, total 45 with per_page
     * 20 gives (45 + 19) / 20 = 3 pages, and per_page 0 would throw ArithmeticException.
     */
    private int total;
    private int per_page;
    private int current_page;
    private List<FansItem> data;

    public int getTotal() {
        return total;
    }

    public int getPer_page() {
        return per_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public List<FansItem> getData() {
        return data;
    }

    public static class FansItem {
        /**
         * Boxed, so it is null when absent. Compare ids with equals, because == on Integers
         * outside -128 to 127 can compare different objects.
         */
        private Integer user_id;
        /**
         * Primitive, so a missing value reads as false.
         */
        private boolean followBack;
        private FanUserBean userByUserId;

        public Integer getUser_id() {
            return user_id;
        }

        public boolean isFollowBack() {
            return followBack;
        }

        public FanUserBean getUserByUserId() {
            return userByUserId;
        }
    }

    public static class FanUserBean {
        private Integer id;
        private String nickname;
        private String head_pic;

        public Integer getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHead_pic() {
            return head_pic;
        }
    }
}
