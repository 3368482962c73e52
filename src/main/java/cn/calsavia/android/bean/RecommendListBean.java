/*
 * Lists recommended users, each with an id, names, an avatar and a list of RecommendNote entries
 * holding ImageInfo pictures. A single picture is reached as getNote().get(i).getPicture().get(j).
 * All values are read-only.
 */
package cn.calsavia.android.bean;

import cn.calsavia.android.ui.note.model.ImageInfo;

import java.util.List;

/**
 * 推荐关注的用户，附带其笔记图片
 */
public class RecommendListBean {
    private List<RecommendItem> data;

    public List<RecommendItem> getData() {
        return data;
    }

    public static class RecommendItem {
        private int id;
        private String nickname;
        private String username;
        private String head_pic;
        /**
         * Holds a list despite its singular name. It and each picture list may be null or empty,
         * so check before indexing.
         */
        private List<RecommendNote> note;

        public int getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUsername() {
            return username;
        }

        public String getHead_pic() {
            return head_pic;
        }

        public List<RecommendNote> getNote() {
            return note;
        }
    }

    public static class RecommendNote {
        private List<ImageInfo> picture;

        public List<ImageInfo> getPicture() {
            return picture;
        }
    }
}
