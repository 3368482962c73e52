/*
 * Models one comment with its author, the user replied to, like state, parent links and a
 * first-reply preview. likeCount and liked are the only fields with setters, so a like toggle can
 * update the model locally. Everything else is read-only here.
 */
package cn.calsavia.android.ui.note.model;

/**
 * 笔记评论；firstSubComment 为第一条回复，subCommentCount 为回复总数
 */
public class NoteComment {
    /**
     * The int and boolean fields default to 0 and false when unset.
     */
    private int id;
    private String content;
    private String createTime;
    private int likeCount;
    private boolean liked;
    /**
     * Inside this class, UserBean means the nested NoteComment.UserBean with only id, username and
     * headPic, not the model package's UserBean.
     */
    private UserBean user;
    private UserBean replyUserInfo;
    /**
     * A comment of the same type, so replies can nest to any depth.
     */
    private NoteComment firstSubComment;
    private int subCommentCount;
    private String author;
    private String commentType;
    private int notesLiteratureId;
    /**
     * parentId and primarys are boxed Integers and may be null.
     */
    private Integer parentId;
    private Integer primarys;
    private RepliedComment repliedComment;
    /**
     * Pictures are a single String here, not a list of ImageInfo.
     */
    private String pictures;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public UserBean getUser() {
        return user;
    }

    public UserBean getReplyUserInfo() {
        return replyUserInfo;
    }

    public NoteComment getFirstSubComment() {
        return firstSubComment;
    }

    public int getSubCommentCount() {
        return subCommentCount;
    }

    public String getAuthor() {
        return author;
    }

    public String getCommentType() {
        return commentType;
    }

    public int getNotesLiteratureId() {
        return notesLiteratureId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getPrimarys() {
        return primarys;
    }

    public RepliedComment getRepliedComment() {
        return repliedComment;
    }

    public String getPictures() {
        return pictures;
    }

    public static class UserBean {
        private int id;
        private String username;
        private String headPic;

        public int getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getHeadPic() {
            return headPic;
        }
    }

    /**
     * Carries only the replied comment's text.
     */
    public static class RepliedComment {
        public String commentText;
    }
}
