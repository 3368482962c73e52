/*
 * Holds one note's detail as read by Gson. Each @SerializedName takes both a camelCase key and an
 * alternate snake_case or shorter key, so either server spelling fills the same field. Flags whose
 * JSON type varies are declared as Object and read through getters that reduce them to "1"/"0"
 * strings or to booleans. The nested FileSec holds an attached file's metadata behind private
 * fields with accessors.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

public class LNoteSecBean {

    public Integer id;
    /**
     * With value and alternate set, Gson reads either key into this field; if both appear in one
     * object, the last one read wins. Serialization writes only the value name.
     */
    @com.google.gson.annotations.SerializedName(value = "createTime", alternate = {"create_time"})
    public String createTime;
    @com.google.gson.annotations.SerializedName(value = "updateTime", alternate = {"update_time"})
    public String updateTime;
    public UserBean user;
    public String title;
    public String contentPath;
    @com.google.gson.annotations.SerializedName(value = "likesNumber", alternate = {"likes_number"})
    public Integer likesNumber;
    @com.google.gson.annotations.SerializedName(value = "commentsNumber", alternate = {"comments_number"})
    public Integer commentsNumber;
    @com.google.gson.annotations.SerializedName(value = "collectNumber", alternate = {"collect_number"})
    public Integer collectNumber;
    /**
     * Declared as Object because the server may send a boolean, a number or a string; read it
     * through getIsCollected rather than directly.
     */
    @com.google.gson.annotations.SerializedName(value = "isCollected", alternate = {"isCollect"})
    public Object isCollected;
    @com.google.gson.annotations.SerializedName(value = "isLiked", alternate = {"isLike"})
    public Object isLiked;
    @com.google.gson.annotations.SerializedName(value = "isBookshelf", alternate = {"is_bookshelf"})
    public Object isBookshelf;
    public String attitudesStatus;
    @com.google.gson.annotations.SerializedName(value = "pictures", alternate = {"picture"})
    public List<ImageInfo> pictures;
    public String content;
    /**
     * Boxed so that a missing key stays null, which lets isFavorited fall back to the author's
     * isFollow.
     */
    public Boolean favorited;

    @com.google.gson.annotations.SerializedName(value = "noteType", alternate = {"type"})
    public NoteType noteType;
    @com.google.gson.annotations.SerializedName(value = "articleKey", alternate = {"article_key"})
    public String articleKey;
    /**
     * Has no annotation, so only the exact key fileSec fills it.
     */
    public FileSec fileSec;
    @com.google.gson.annotations.SerializedName(value = "downloadTimes", alternate = {"down_times"})
    public Integer downloadTimes;
    
    // Getter method to handle both Boolean and numeric types from backend
    public String getIsCollected() {
        // true gives "1" and false gives "0". A number gives "1" only when its intValue is 1; Gson
        // reads untyped numbers as Double, so 1.0 gives "1" and 2 gives "0". A string passes
        // through unchanged, so "true" stays "true", and null gives "0".
        if (isCollected instanceof Boolean) {
            return (Boolean) isCollected ? "1" : "0";
        } else if (isCollected instanceof Number) {
            return (((Number) isCollected).intValue() == 1) ? "1" : "0";
        }
        return isCollected != null ? isCollected.toString() : "0";
    }
    
    /**
     * Applies the same conversion to isLiked: a boolean, a number whose intValue is 1, a raw
     * string passed through, or "0" for null.
     */
    public String getIsLiked() {
        if (isLiked instanceof Boolean) {
            return (Boolean) isLiked ? "1" : "0";
        } else if (isLiked instanceof Number) {
            return (((Number) isLiked).intValue() == 1) ? "1" : "0";
        }
        return isLiked != null ? isLiked.toString() : "0";
    }
    
    // Getter method to handle favorited field
    public boolean isFavorited() {
        // The favorited field wins whenever it is present, even when it is false. Otherwise the
        // author's isFollow is used only if it is a Boolean; any other type, or a missing user,
        // gives false.
        if (favorited != null) {
            return favorited;
        }
        if (user != null && user.isFollow != null) {
            if (user.isFollow instanceof Boolean) {
                return (Boolean) user.isFollow;
            }
        }
        return false;
    }

    // Getter method to handle isBookshelf field
    public boolean isInBookshelf() {
        // Accepts a Boolean, a number whose intValue is 1, or the strings "1", "Y" or "true" in
        // any case. For example, "y" and "TRUE" give true, while "yes" and 0 give false; null
        // gives false.
        if (isBookshelf instanceof Boolean) {
            return (Boolean) isBookshelf;
        } else if (isBookshelf instanceof Number) {
            return (((Number) isBookshelf).intValue() == 1);
        } else if (isBookshelf != null) {
            String v = isBookshelf.toString();
            return "1".equals(v) || "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
        }
        return false;
    }

    public static class UserDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public String mobile;
        public String username;
        public Object nickname;
        public String password;
        public Object headPic;
        public String email;
        public Integer sex;
        public Integer status;
        public Object role;
        public Object userInfo;
        public Boolean following;
    }

    public static class NoteTypeDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public String name;
    }

    public static class PicturesDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public Integer noteId;
        public String path;
        public Integer sort;
    }

    /**
     * The int fields stay 0 when their key is absent, so an id or noteId of 0 cannot be told apart
     * from a missing one.
     */
    public static class FileSec {
        private int id;
        @com.google.gson.annotations.SerializedName(value = "createTime", alternate = {"create_time"})
        private String createTime;
        @com.google.gson.annotations.SerializedName(value = "updateTime", alternate = {"update_time"})
        private String updateTime;
        @com.google.gson.annotations.SerializedName(value = "noteId", alternate = {"note_id"})
        private int noteId;
        private String name;
        private String path;
        private String suffix;
        @com.google.gson.annotations.SerializedName(value = "downloadTimes", alternate = {"down_times"})
        private int downloadTimes;
        @com.google.gson.annotations.SerializedName(value = "shareTimes", alternate = {"share_times"})
        private int shareTimes;
        @com.google.gson.annotations.SerializedName(value = "userid", alternate = {"user_id"})
        private int userid;

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setNoteId(int noteId) {
            this.noteId = noteId;
        }

        public int getNoteId() {
            return noteId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setDownloadTimes(int downloadTimes) {
            this.downloadTimes = downloadTimes;
        }

        public int getDownloadTimes() {
            return downloadTimes;
        }

        public void setShareTimes(int shareTimes) {
            this.shareTimes = shareTimes;
        }

        public int getShareTimes() {
            return shareTimes;
        }

        public void setUserid(int userid) {
            this.userid = userid;
        }

        public int getUserid() {
            return userid;
        }
    }
}
