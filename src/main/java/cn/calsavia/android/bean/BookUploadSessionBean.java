/*
 * Holds one upload session as read-only values: its id, the chunk count, the chunk indices already
 * uploaded, a file path and the seconds flag.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class BookUploadSessionBean {
    private String uploadId;
    private int totalChunks;
    /**
     * Holds boxed Integers, so uploadedIndices.remove(3) removes the entry at position 3, not the
     * value 3, and the list may be null.
     */
    private List<Integer> uploadedIndices;
    private String filePath;
    private boolean seconds;

    public String getUploadId() {
        return uploadId;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public List<Integer> getUploadedIndices() {
        return uploadedIndices;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSeconds() {
        return seconds;
    }
}
