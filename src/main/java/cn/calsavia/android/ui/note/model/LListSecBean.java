/*
 * Holds one page of a note list: the page number and size, a count in totle, and the notes
 * themselves as ListDTO entries. Each entry flattens the note's type and parent type into ids and
 * names beside the note's own counters, audit state, attached file details and per-user like and
 * collect flags. Boxed fields stay null when their key is absent.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

public class LListSecBean {

    public Integer totle;
    public Object userInfo;
    public Integer pageNum;
    public Integer pageSize;
    public List<ListDTO> list;

    public static class ListDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public UserBean user;
        public Integer noteTypeId;
        public String noteTypeName;
        public Integer parentNoteTypeId;
        public String parentNoteTypeName;
        public String title;
        public String contentPath;
        public Integer userId;
        public Integer likesNumber;
        public Integer commentsNumber;
        public Object auditTitle;
        public String auditStatus;
        public List<ImageInfo> pictures;
        public String content;
        public Integer fileId;
        public Integer downloadTimes;
        public String publishPersonName;
        public String fileName;
        public NoteTypeDTO noteType;


        public Integer collectNumber;
        public Object favorited;
        public Object attitudesStatus;
        /**
         * isLiked and isCollected are plain strings here, unlike LNoteSecBean, which declares them
         * as Object and reduces them to "1" or "0" through getters, so values read here are not
         * normalized.
         */
        public String isLiked;
        public String isCollected;


        public static class UserDTO {

            public Integer id;
            public String createTime;
            public String updateTime;

            public String username;
            public String nickname;


            public String password;
            public String headPic;
            public String email;
            public String mobile;
            public Integer sex;
            public Integer status;
            public Object role;
            public Object usernameStatus;
            public Object userInfo;
            public Object following;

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
         * Besides id and name, this type carries level, parentId, userId and sort, which the
         * flattened noteTypeId and noteTypeName fields of ListDTO do not hold.
         */
        public static class NoteTypeDTO {

            public Integer id;
            public String createTime;
            public String updateTime;
            public String name;
            public Integer level;
            public Integer parentId;
            public Integer userId;
            public Integer sort;
        }
    }
}
