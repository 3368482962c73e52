/*
 * Holds one search result page as totle, pageNum, pageSize and a list of ListBean results. Each
 * result describes a note with its author, type, pictures, attached files and info. Setters let
 * converting code fill the page and each result field by field. userInfo, fileSec, info, userId,
 * publishPersonName, auditStatus and the two parent-type fields have only getters and keep what
 * was filled in. ListBean's own ids and counts, except noteTypeInt, are boxed Integers that can be
 * null, and its is-prefixed flags are Strings, not booleans.
 */
package cn.calsavia.android.bean;

import java.util.List;

/**
 * 搜索结果页：由笔记列表转换而来，pageNum 从 0 开始
 */
public class SearchBean {
    /**
     * Typed as Object with only a getter, so any use needs an instanceof check or a cast first.
     */
    private Object userInfo;
    /**
     * A total kept apart from list and not derived from it. For example, totle 45 with pageSize 20
     * gives 3 pages, numbered 0 to 2 because pageNum starts at 0.
     */
    private int totle;
    /**
     * A page taken from NoteListBean, which counts from 1, sits one lower here: current_page 1
     * becomes pageNum 0, and 3 becomes 2.
     */
    private int pageNum;
    /**
     * An int, so computing a page count with pageSize 0 throws ArithmeticException.
     */
    private int pageSize;
    /**
     * Null until setList runs, so null and an empty list are two different states to check.
     */
    private List<ListBean> list;

    public Object getUserInfo() {
        return userInfo;
    }

    public int getTotle() {
        return totle;
    }

    public void setTotle(int totle) {
        this.totle = totle;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * Replaces the list reference as a whole; nothing is merged with the previous list.
     */
    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {
        /**
         * Boxed like most ids here, so it is null when unset. Compare with equals, because ==
         * between Integers outside -128 to 127 can compare different objects.
         */
        private Integer id;
        private String createTime;
        private String updateTime;
        private Integer userId;
        private String publishPersonName;
        private String title;
        /**
         * likesNumber, collectNumber and commentsNumber are boxed. setLikesNumber(getLikesNumber()
         * + 1) throws NullPointerException when the count is null, so substitute 0 first.
         */
        private Integer likesNumber;
        private Integer collectNumber;
        private Integer commentsNumber;
        /**
         * contentPath and content are independent fields, and setting one leaves the other as it
         * was.
         */
        private String contentPath;
        private String content;
        /**
         * Compare these string flags with equals. A null value matches no text, and == compares
         * references, not text.
         */
        private String isCollected;
        private String isLiked;
        /**
         * Read-only, unlike the other string flags.
         */
        private String auditStatus;
        /**
         * parentNoteTypeId and parentNoteTypeName have no setters and are separate from noteType's
         * parentId, so NoteTypeBean.setParentId does not change them.
         */
        private Integer parentNoteTypeId;
        private String parentNoteTypeName;
        private String isAudio;
        private String lb;
        /**
         * A primitive int beside the noteType object. Neither is derived from the other, and an
         * unset value reads as 0.
         */
        private int noteTypeInt;
        /**
         * May be null, and getUser().getNickname() then throws. publishPersonName is a separate
         * read-only field that setNickname does not change.
         */
        private UserBean user;
        private NoteTypeBean noteType;
        /**
         * The list order and each picture's sort value are independent, and nothing in this class
         * sorts the list by sort.
         */
        private List<PicturesBean> pictures;
        /**
         * Read-only list of attached files, kept separate from the single file record in info.
         */
        private List<FilesSecBean> fileSec;
        /**
         * May be null; when present it holds one boxed id, a path and a file name.
         */
        private InfoBean info;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public Integer getUserId() {
            return userId;
        }

        public String getPublishPersonName() {
            return publishPersonName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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

        public String getContentPath() {
            return contentPath;
        }

        public void setContentPath(String contentPath) {
            this.contentPath = contentPath;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getIsCollected() {
            return isCollected;
        }

        public void setIsCollected(String isCollected) {
            this.isCollected = isCollected;
        }

        public String getIsLiked() {
            return isLiked;
        }

        public void setIsLiked(String isLiked) {
            this.isLiked = isLiked;
        }

        public String getAuditStatus() {
            return auditStatus;
        }

        public Integer getParentNoteTypeId() {
            return parentNoteTypeId;
        }

        public String getParentNoteTypeName() {
            return parentNoteTypeName;
        }

        public String getIsAudio() {
            return isAudio;
        }

        public void setIsAudio(String isAudio) {
            this.isAudio = isAudio;
        }

        public String getLb() {
            return lb;
        }

        public void setLb(String lb) {
            this.lb = lb;
        }

        public int getNoteTypeInt() {
            return noteTypeInt;
        }

        public void setNoteTypeInt(int noteTypeInt) {
            this.noteTypeInt = noteTypeInt;
        }

        public UserBean getUser() {
            return user;
        }

        public void setUser(UserBean user) {
            this.user = user;
        }

        public NoteTypeBean getNoteType() {
            return noteType;
        }

        public void setNoteType(NoteTypeBean noteType) {
            this.noteType = noteType;
        }

        public List<PicturesBean> getPictures() {
            return pictures;
        }

        public void setPictures(List<PicturesBean> pictures) {
            this.pictures = pictures;
        }

        public List<FilesSecBean> getFileSec() {
            return fileSec;
        }

        public InfoBean getInfo() {
            return info;
        }

        /**
         * Nested author record. mobile, email, sex and the two times are read-only. id, username,
         * head picture and nickname can be set during conversion.
         */
        public static class UserBean {
            private Integer id;
            private String createTime;
            private String updateTime;
            private String username;
            private String headPic;
            private Integer sex;
            private String mobile;
            private String email;
            private String nickname;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getUpdateTime() {
                return updateTime;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getHeadPic() {
                return headPic;
            }

            public void setHeadPic(String headPic) {
                this.headPic = headPic;
            }

            public Integer getSex() {
                return sex;
            }

            public String getMobile() {
                return mobile;
            }

            public String getEmail() {
                return email;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }
        }

        /**
         * A note category with an optional parent. A null parentId unboxed into an int throws
         * NullPointerException.
         */
        public static class NoteTypeBean {
            private Integer id;
            private String createTime;
            private String updateTime;
            private String name;
            private Integer parentId;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getUpdateTime() {
                return updateTime;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public Integer getParentId() {
                return parentId;
            }

            public void setParentId(Integer parentId) {
                this.parentId = parentId;
            }
        }

        public static class PicturesBean {
            private Integer id;
            private String createTime;
            private String updateTime;
            private String path;
            /**
             * Boxed and possibly null, so a comparator over sort has to handle null or it throws
             * NullPointerException.
             */
            private Integer sort;
            private Integer noteId;
            /**
             * width and height may be null, and an aspect ratio needs both to be non-null. Integer
             * division truncates, so 1080 / 1920 gives 0; convert to float first.
             */
            private Integer width;
            private Integer height;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getUpdateTime() {
                return updateTime;
            }

            public String getPath() {
                return path;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public Integer getSort() {
                return sort;
            }

            public void setSort(Integer sort) {
                this.sort = sort;
            }

            public Integer getNoteId() {
                return noteId;
            }

            public void setNoteId(Integer noteId) {
                this.noteId = noteId;
            }

            public Integer getWidth() {
                return width;
            }

            public void setWidth(Integer width) {
                this.width = width;
            }

            public Integer getHeight() {
                return height;
            }

            public void setHeight(Integer height) {
                this.height = height;
            }
        }

        /**
         * Attached file entry, read-only. id is a primitive that reads 0 when unset, while
         * downloadTimes is boxed and can be null.
         */
        public static class FilesSecBean {
            private int id;
            private String name;
            private String path;
            /**
             * Stored as its own field and not derived from name, and nothing here joins the two.
             */
            private String suffix;
            private Integer downloadTimes;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPath() {
                return path;
            }

            public String getSuffix() {
                return suffix;
            }

            public Integer getDownloadTimes() {
                return downloadTimes;
            }
        }

        /**
         * Single file record with a boxed id, a path and a file name, all read-only.
         */
        public static class InfoBean {
            private Integer id;
            private String filePath;
            private String fileName;

            public Integer getId() {
                return id;
            }

            public String getFilePath() {
                return filePath;
            }

            public String getFileName() {
                return fileName;
            }
        }
    }
}
