/*
 * Describes one share: the sharer, the update time, the lifetime and the shared files, with each
 * file wrapped in a FileWrapperBean. The outer class and both nested types are Serializable, so a
 * whole share, files included, serialises together.
 */
package cn.calsavia.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一次网盘分享：分享者（官方分享时为 null）、分享时间、有效秒数和分享的文件
 */
public class DiskShareBean implements Serializable {
    /**
     * Calling getUser().getNickname() without a null check throws for an official share.
     */
    private UserBean user;
    private String update_time;
    private int expire_time;
    /**
     * Each file sits in its own wrapper, so a file is reached as getFiles().get(i).getFile(), and
     * that inner DiskBean can itself be null.
     */
    private List<FileWrapperBean> files;

    public UserBean getUser() {
        return user;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public int getExpire_time() {
        return expire_time;
    }

    public List<FileWrapperBean> getFiles() {
        return files;
    }

    public static class UserBean implements Serializable {
        private String nickname;
        private String head_pic;

        public String getNickname() {
            return nickname;
        }

        public String getHead_pic() {
            return head_pic;
        }
    }

    public static class FileWrapperBean implements Serializable {
        private DiskBean file;

        public DiskBean getFile() {
            return file;
        }
    }
}
