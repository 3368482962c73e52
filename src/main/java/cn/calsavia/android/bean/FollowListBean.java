/*
 * Holds one page of followed users or feed notes: the paging numbers plus FollowItem entries, each
 * carrying a friend profile and a Note. Unlike FansListBean and NoteListBean, every top-level
 * field and FollowItem's note has a setter, so code can assemble or adjust a page locally instead
 * of only reading one. FriendUserBean stays read-only.
 */
package cn.calsavia.android.bean;

import cn.calsavia.android.ui.note.model.Note;

import java.util.List;

/**
 * 分页的关注列表；关注动态也借用它，把每条笔记放进 FollowItem
 */
public class FollowListBean {
    private int total;
    private int per_page;
    private int current_page;
    private int last_page;
    /**
     * Stored apart from current_page and last_page, and no setter updates the others. A locally
     * built page must set all three to agree, for example current_page 2, last_page 2 and has_more
     * false.
     */
    private boolean has_more;
    private List<FollowItem> data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPer_page() {
        return per_page;
    }

    public void setPer_page(int per_page) {
        this.per_page = per_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public List<FollowItem> getData() {
        return data;
    }

    public void setData(List<FollowItem> data) {
        this.data = data;
    }

    public static class FollowItem {
        /**
         * Has no setter, so an item created locally and filled only through setNote keeps this
         * profile null.
         */
        private FriendUserBean userByFriendId;
        private Note note;

        public FriendUserBean getUserByFriendId() {
            return userByFriendId;
        }

        public Note getNote() {
            return note;
        }

        public void setNote(Note note) {
            this.note = note;
        }
    }

    public static class FriendUserBean {
        /**
         * Boxed, so it is null when absent; compare ids with equals rather than ==.
         */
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
