/*
 * Models one list or detail item with its text, author, pictures, type, counts, flags and
 * attachments. An item may carry a nested Note through getNote, which callers unwrap. Most fields
 * are read and written through plain accessors. isInBookshelf is the only derived value.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

/**
 * 笔记（图文或音频，lb 为 "note"）或文献；收藏等列表中的一项可能把笔记包在 note 里
 */
public class Note {
    /**
     * The int fields default to 0 when unset; the boxed counts below stay null instead.
     */
    private int id;
    private String createTime;
    private String updateTime;
    private String title;
    private String content;
    /**
     * contentPath holds a path separate from the inline content text.
     */
    private String contentPath;
    private UserBean user;
    /**
     * userId, notePicture, noteFile, noteTypeId, noteTypeName, favorited, audioInfo and note have
     * getters only.
     */
    private int userId;
    /**
     * Structured picture list. notePicture below is a separate String field, and nothing here
     * keeps the two in step.
     */
    private List<ImageInfo> pictures;
    private String notePicture;
    private String noteFile;
    private int noteTypeId;
    private String noteTypeName;
    /**
     * The type as an object, next to the separate noteTypeId, noteTypeName and noteTypeInt fields;
     * none of them is derived from another.
     */
    private NoteType noteType;
    private int noteTypeInt;
    private Integer likesNumber;
    private Integer collectNumber;
    private Integer commentsNumber;
    private String isLiked;
    private String isCollected;
    private String isAudio;
    /**
     * A boolean favourite flag held apart from the String isCollected; the class keeps no link
     * between the two.
     */
    private boolean favorited;
    /**
     * Has a setter but no getter; read it through isInBookshelf.
     */
    private int isBookshelf;
    /**
     * Two audio shapes can be present: info as an InfoBean and audioInfo as the nested AudioInfo.
     */
    private InfoBean info;
    private AudioInfo audioInfo;
    private LNoteSecBean.FileSec fileSec;
    private String lb;
    /**
     * A nested item, null when this object is already the note itself.
     */
    private Note note;

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public int getUserId() {
        return userId;
    }

    public List<ImageInfo> getPictures() {
        return pictures;
    }

    public void setPictures(List<ImageInfo> pictures) {
        this.pictures = pictures;
    }

    public String getNotePicture() {
        return notePicture;
    }

    public String getNoteFile() {
        return noteFile;
    }

    public int getNoteTypeId() {
        return noteTypeId;
    }

    public String getNoteTypeName() {
        return noteTypeName;
    }

    public NoteType getNoteType() {
        return noteType;
    }

    public void setNoteType(NoteType noteType) {
        this.noteType = noteType;
    }

    public int getNoteTypeInt() {
        return noteTypeInt;
    }

    public void setNoteTypeInt(int noteTypeInt) {
        this.noteTypeInt = noteTypeInt;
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

    public boolean getFavorited() {
        return favorited;
    }

    public void setIsBookshelf(int isBookshelf) {
        this.isBookshelf = isBookshelf;
    }

    public InfoBean getInfo() {
        return info;
    }

    public void setInfo(InfoBean info) {
        this.info = info;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public LNoteSecBean.FileSec getFileSec() {
        return fileSec;
    }

    public void setFileSec(LNoteSecBean.FileSec fileSec) {
        this.fileSec = fileSec;
    }

    public String getLb() {
        return lb;
    }

    public void setLb(String lb) {
        this.lb = lb;
    }

    public Note getNote() {
        return note;
    }

    /**
     * True only for exactly 1. An unset value (0) or any other number reads as not on the
     * bookshelf.
     */
    public boolean isInBookshelf() {
        return isBookshelf == 1;
    }

    /**
     * Audio fields exposed as public fields with no accessors.
     */
    public static class AudioInfo {
        public String audioKey;
        public String md5;
        public String filePath;
        public String fileType;
    }
}
