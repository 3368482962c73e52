/*
 * Holds one comment as mapped JSON: its id and timestamps, the commenting user, the note it
 * belongs to (with that note's own author, type and pictures), and the comment text. Every field
 * is public and boxed, so any key missing from the data leaves its field null rather than 0.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

public class LCommentsBean {

    public Integer id;
    public String createTime;
    public String updateTime;
    public UserDTO user;
    public NoteDTO note;
    /**
     * Typed as Object, so its value arrives in whatever untyped form the JSON parser produces and
     * must be cast before use.
     */
    public Object fromComments;
    public String content;

    public static class UserDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public String mobile;
        public String username;
        public String password;
        public String headPic;
        public String email;
        public Integer sex;
        public Integer status;
    }

    public static class NoteDTO {

        public Integer id;
        public String createTime;
        public String updateTime;
        public UserDTO user;
        public String title;
        public String contentPath;
        public Integer likesNumber;
        public Integer commentsNumber;
        public Integer collectNumber;
        public NoteTypeDTO noteType;
        public List<PicturesDTO> pictures;

        /**
         * A separate UserDTO from the outer one: here headPic and email are Object and role is
         * added, so instances of the two classes cannot be assigned to each other.
         */
        public static class UserDTO {

            public Integer id;
            public String createTime;
            public String updateTime;
            public String mobile;
            public String username;
            public String password;
            public Object headPic;
            public Object email;
            public Integer sex;
            public Integer status;
            public Object role;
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
    }
}
