/*
 * Holds one note record as a mutable bean: text fields, int and long counters, and two int
 * position triples. It declares no constructor, so it is built with the implicit no-argument one
 * and filled through setters. No setter checks or transforms its value, so every rule about ranges
 * or combinations must be kept by callers. Unset String fields read as null, and unset int and
 * long fields read as 0.
 */
package cn.calsavia.android.roomdb.entity;

public class BookNoteEntity {

    /**
     * No format or uniqueness is enforced on this key; duplicates and null are accepted.
     */
    private String noteKey;

    /**
     * Being an int, an unset value reads as 0, which cannot be told apart from an explicit 0.
     */
    private int localBookKey;

    private String localFbBookId;

    private String remoteBookKey;

    private String legacyBookmarkId;

    /**
     * Any int is accepted; the class defines no named values for type or markType.
     */
    private int type;

    private String content;

    private String selectedText;

    private String prefixText;

    private String suffixText;

    private String progress;

    private int chapIdx;

    private String chapterTitle;

    private String anchorText;

    private int markType;

    private String lineColor;

    /**
     * startPara, startElmt and startChar form one position, and endPara, endElmt and endChar below
     * form another; nothing here checks that the start comes before the end.
     */
    private int startPara;

    private int startElmt;

    private int startChar;

    private int endPara;

    private int endElmt;

    private int endChar;

    private String modelId;

    private int styleId;

    private String bookmarkData;

    /**
     * Kept as an int rather than a boolean, so any value can be stored; a fresh object reads 0.
     */
    private int deleted;

    /**
     * Also an int with no checks, defaulting to 0 on a new object.
     */
    private int syncAction;

    /**
     * A long with no unit fixed by this class; it defaults to 0 until set.
     */
    private long updateTime;

    /**
     * Nullable and unchecked, like the other String fields.
     */
    private String userId;

    public String getNoteKey() {
        return noteKey;
    }

    public void setNoteKey(String noteKey) {
        this.noteKey = noteKey;
    }

    public int getLocalBookKey() {
        return localBookKey;
    }

    public void setLocalBookKey(int localBookKey) {
        this.localBookKey = localBookKey;
    }

    public String getLocalFbBookId() {
        return localFbBookId;
    }

    public void setLocalFbBookId(String localFbBookId) {
        this.localFbBookId = localFbBookId;
    }

    public String getRemoteBookKey() {
        return remoteBookKey;
    }

    public void setRemoteBookKey(String remoteBookKey) {
        this.remoteBookKey = remoteBookKey;
    }

    public String getLegacyBookmarkId() {
        return legacyBookmarkId;
    }

    public void setLegacyBookmarkId(String legacyBookmarkId) {
        this.legacyBookmarkId = legacyBookmarkId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getPrefixText() {
        return prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public int getChapIdx() {
        return chapIdx;
    }

    public void setChapIdx(int chapIdx) {
        this.chapIdx = chapIdx;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getAnchorText() {
        return anchorText;
    }

    public void setAnchorText(String anchorText) {
        this.anchorText = anchorText;
    }

    public int getMarkType() {
        return markType;
    }

    public void setMarkType(int markType) {
        this.markType = markType;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public int getStartPara() {
        return startPara;
    }

    public void setStartPara(int startPara) {
        this.startPara = startPara;
    }

    public int getStartElmt() {
        return startElmt;
    }

    public void setStartElmt(int startElmt) {
        this.startElmt = startElmt;
    }

    public int getStartChar() {
        return startChar;
    }

    public void setStartChar(int startChar) {
        this.startChar = startChar;
    }

    public int getEndPara() {
        return endPara;
    }

    public void setEndPara(int endPara) {
        this.endPara = endPara;
    }

    public int getEndElmt() {
        return endElmt;
    }

    public void setEndElmt(int endElmt) {
        this.endElmt = endElmt;
    }

    public int getEndChar() {
        return endChar;
    }

    public void setEndChar(int endChar) {
        this.endChar = endChar;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public String getBookmarkData() {
        return bookmarkData;
    }

    public void setBookmarkData(String bookmarkData) {
        this.bookmarkData = bookmarkData;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(int syncAction) {
        this.syncAction = syncAction;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Setters only assign, so the object has no equals or hashCode of its own and two instances
     * with equal fields still compare as different.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
