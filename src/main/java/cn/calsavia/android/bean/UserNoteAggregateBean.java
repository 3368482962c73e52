/*
 * Holds one page of per-resource note summaries read by Gson. Snake-case keys map to camelCase
 * fields through SerializedName, and there are getters but no setters, so values arrive only by
 * deserialization. Each page carries totals and a data list of Item. Each Item points to a Res,
 * and each Res to a User, so a caller walking data, then getRes, then getUser must allow null at
 * every step.
 */
package cn.calsavia.android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserNoteAggregateBean {
    @SerializedName("total")
    private int total;
    @SerializedName("per_page")
    private int perPage;
    @SerializedName("current_page")
    private int currentPage;
    @SerializedName("last_page")
    private int lastPage;
    @SerializedName("data")
    private List<Item> data;
    /**
     * Read straight from the data. Nothing here derives it from currentPage and lastPage, so the
     * two may disagree.
     */
    @SerializedName("has_more")
    private boolean hasMore;

    public int getTotal() {
        return total;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public List<Item> getData() {
        return data;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /**
     * One resource's note summary: resType and resKey identify it, noteNum and bookmarkNum count
     * its entries, and updateTime is a long that is 0 when absent.
     */
    public static class Item {
        @SerializedName("res_type")
        private int resType;
        @SerializedName("res_key")
        private String resKey;
        @SerializedName("note_num")
        private int noteNum;
        @SerializedName("bookmark_num")
        private int bookmarkNum;
        @SerializedName("update_time")
        private long updateTime;
        @SerializedName("res")
        private Res res;

        public int getResType() {
            return resType;
        }

        public String getResKey() {
            return resKey;
        }

        public int getNoteNum() {
            return noteNum;
        }

        public int getBookmarkNum() {
            return bookmarkNum;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public Res getRes() {
            return res;
        }
    }

    /**
     * The resource's title, coverPath and progress strings, plus an optional User. Every field is
     * null when its key is missing.
     */
    public static class Res {
        @SerializedName("title")
        private String title;
        @SerializedName("cover_path")
        private String coverPath;
        @SerializedName("progress")
        private String progress;
        @SerializedName("user")
        private User user;

        public String getCoverPath() {
            return coverPath;
        }

        public String getTitle() {
            return title;
        }

        public String getProgress() {
            return progress;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * An int id that is 0 when absent, plus nickname and headPic strings that are null when
     * absent.
     */
    public static class User {
        @SerializedName("id")
        private int id;
        @SerializedName("nickname")
        private String nickname;
        @SerializedName("head_pic")
        private String headPic;

        public int getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadPic() {
            return headPic;
        }
    }
}
