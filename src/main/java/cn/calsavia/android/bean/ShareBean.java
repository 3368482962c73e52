/*
 * Holds a share record as read-only fields: the sharing user, the update time as text, an int
 * expiry and the shared files. The outer type and both nested types implement Serializable,
 * because Java serialization requires this of every object it reaches, so the whole record can be
 * written at once.
 */
package cn.calsavia.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 旧接口 /share/getByCode 返回的分享信息
 */
public class ShareBean implements Serializable {
    private UserBean user;
    private String updateTime;
    private int expireTime;
    /**
     * Stays null, not empty, when nothing fills it.
     */
    private List<FilesBean> files;

    public UserBean getUser() {
        return user;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    public static class UserBean implements Serializable {
        private String headPic;
        private String username;

        public String getHeadPic() {
            return headPic;
        }

        public String getUsername() {
            return username;
        }
    }

    public static class FilesBean implements Serializable {
        private int id;
        private String originalName;
        private String suffix;
        /**
         * Boxed, so it can be null, and unboxing a null size throws.
         */
        private Long size;
        private String name;

        public int getId() {
            return id;
        }

        public String getOriginalName() {
            return originalName;
        }

        public String getSuffix() {
            return suffix;
        }

        public Long getSize() {
            return size;
        }

        public String getName() {
            return name;
        }
    }
}
