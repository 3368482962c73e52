/*
 * Holds the audio file record attached to a note: key, checksum, path, name and type.
 */
package cn.calsavia.android.ui.note.model;

/**
 * 笔记附带的音频信息
 */
public class InfoBean {
    private Integer id;
    /**
     * tableId, md5 and fileType have getters only, so this class cannot change them once they are
     * filled.
     */
    private Integer tableId;
    /**
     * Only audioKey, filePath, fileName and id can be changed here.
     */
    private String audioKey;
    private String md5;
    private String filePath;
    private String fileName;
    private String fileType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTableId() {
        return tableId;
    }

    public String getAudioKey() {
        return audioKey;
    }

    public void setAudioKey(String audioKey) {
        this.audioKey = audioKey;
    }

    public String getMd5() {
        return md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }
}
