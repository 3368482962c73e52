/*
 * Describes one bookshelf entry: the shelf and resource keys, the resource type, a note id and an
 * update time. The resource's title, cover, reading progress and owner sit in the nested ResBean
 * and UserBean. Only progress can change after the object is filled; every other field has just a
 * getter.
 */
package cn.calsavia.android.bean;

/**
 * 云端书架中的一项，res_type 1 电子书、2 文章、3 音频
 */
public class BookshelfItemBean {
    private String bookshelf_key;
    private String res_key;
    /**
     * Primitive, so an entry without it reads as 0, which matches none of the three listed types.
     */
    private int res_type;
    private int noteId;
    private long update_time;
    /**
     * May be null, and getRes().getProgress() then throws NullPointerException.
     */
    private ResBean res;

    public String getBookshelf_key() {
        return bookshelf_key;
    }

    public String getRes_key() {
        return res_key;
    }

    public int getRes_type() {
        return res_type;
    }

    public int getNoteId() {
        return noteId;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public ResBean getRes() {
        return res;
    }

    public static class ResBean {
        private String title;
        private String cover_path;
        /**
         * The only mutable value in the bean, so a local copy can record new progress in place
         * without rebuilding the entry.
         */
        private double progress;
        /**
         * Nested owner of the resource; like res itself, it can be null.
         */
        private UserBean user;

        public String getTitle() {
            return title;
        }

        public String getCover_path() {
            return cover_path;
        }

        public double getProgress() {
            return progress;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public UserBean getUser() {
            return user;
        }
    }

    public static class UserBean {
        private int id;
        private String nickname;
        private String head_pic;

        public int getId() {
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
