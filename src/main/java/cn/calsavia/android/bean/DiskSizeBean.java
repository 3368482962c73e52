/*
 * Holds four size figures, fileSize, storageSize, maxSize and folderSize, as Integer wrappers.
 * Each stays null until set, and unboxing an unset one into an int throws a NullPointerException.
 */
package cn.calsavia.android.bean;

public class DiskSizeBean {
    private Integer fileSize;
    private Integer storageSize;
    private Integer maxSize;
    private Integer folderSize;

    /**
     * Leaves all four fields null; nothing is computed or defaulted here.
     */
    public DiskSizeBean() {
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(Integer storageSize) {
        this.storageSize = storageSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Integer getFolderSize() {
        return folderSize;
    }

    public void setFolderSize(Integer folderSize) {
        this.folderSize = folderSize;
    }
}
