/*
 * Holds one entry of a feed of followed users' notes as plain fields with getters and setters.
 * ListDTO is a single note: its text, counts, flags, pictures, audio info and section files. Its
 * UserDTO describes the note's author. Nothing here checks or derives values; each field simply
 * holds what was set.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

/**
 * 关注动态
 */
public class FollowNoteBean {

    /**
     * One note in the feed. The int fields default to 0 when nothing sets them.
     */
    public static class ListDTO {
        private int id;
        private String title;
        private String content;
        private String createTime;
        /**
         * The counts are boxed Integers and may be null, so callers must check before unboxing or
         * doing arithmetic.
         */
        private Integer likesNumber;
        private Integer collectNumber;
        private Integer commentsNumber;
        /**
         * These flags are kept as Strings, not booleans, so callers compare them as text.
         */
        private String isLiked;
        private String isCollected;
        private String isAudio;
        /**
         * Picture metadata is a list of ImageInfo, unlike NoteComment, which holds its pictures as
         * a single String.
         */
        private List<ImageInfo> pictures;
        /**
         * A primitive int, so a missing value reads as 0 rather than null.
         */
        private int noteTypeInt;
        private UserDTO user;
        /**
         * lb, fileSec, articleKey and info have getters only, so this class gives no way to change
         * them after they are filled.
         */
        private String lb;
        /**
         * A list of section files here, whereas Note keeps a single FileSec.
         */
        private List<LNoteSecBean.FileSec> fileSec;
        private String articleKey;
        /**
         * Audio metadata of the note, possibly null.
         */
        private InfoBean info;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public Integer getLikesNumber() {
            return likesNumber;
        }

        public void setLikesNumber(Integer likesNumber) {
            this.likesNumber = likesNumber;
        }

        public Integer getCollectNumber() {
            return collectNumber;
        }

        public void setCollectNumber(Integer collectNumber) {
            this.collectNumber = collectNumber;
        }

        public Integer getCommentsNumber() {
            return commentsNumber;
        }

        public void setCommentsNumber(Integer commentsNumber) {
            this.commentsNumber = commentsNumber;
        }

        public String getIsLiked() {
            return isLiked;
        }

        public void setIsLiked(String isLiked) {
            this.isLiked = isLiked;
        }

        public String getIsCollected() {
            return isCollected;
        }

        public void setIsCollected(String isCollected) {
            this.isCollected = isCollected;
        }

        public String getIsAudio() {
            return isAudio;
        }

        public void setIsAudio(String isAudio) {
            this.isAudio = isAudio;
        }

        public List<ImageInfo> getPictures() {
            return pictures;
        }

        public void setPictures(List<ImageInfo> pictures) {
            this.pictures = pictures;
        }

        public int getNoteTypeInt() {
            return noteTypeInt;
        }

        public void setNoteTypeInt(int noteTypeInt) {
            this.noteTypeInt = noteTypeInt;
        }

        public UserDTO getUser() {
            return user;
        }

        public void setUser(UserDTO user) {
            this.user = user;
        }

        public String getLb() {
            return lb;
        }

        public List<LNoteSecBean.FileSec> getFileSec() {
            return fileSec;
        }

        public String getArticleKey() {
            return articleKey;
        }

        public InfoBean getInfo() {
            return info;
        }

        /**
         * The note's author. publishPersonName has no setter, unlike the other fields.
         */
        public static class UserDTO {
            private int id;
            private String nickname;
            private String headPic;
            private String username;
            private String publishPersonName;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getHeadPic() {
                return headPic;
            }

            public void setHeadPic(String headPic) {
                this.headPic = headPic;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getPublishPersonName() {
                return publishPersonName;
            }
        }
    }
}
