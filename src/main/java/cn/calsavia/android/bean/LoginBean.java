/*
 * Carries the signed-in user's token, profile, counters and storage figures. Most profile fields
 * and two counters have setters, so the cached copy can be edited in place. Birthday, occupation,
 * region, school, profile and background image exist twice, at the top level and in InfoBean, as
 * separate fields, so a setter on one copy never changes the other.
 */
package cn.calsavia.android.bean;

/**
 * 登录与用户资料接口返回的用户信息，整体以 JSON 缓存在 SP 的 userData 中（mobile 供安全中心读取）。
 * 资料字段既在顶层也在 info 中；flieSize 为已用字节，totalSize 与 role.storageSize 为 GB
 */
public class LoginBean {
    /**
     * Has no setter, so it changes only when a new object is filled.
     */
    private String token;
    /**
     * Boxed, so it is null when absent. Compare with equals, and check for null before unboxing it
     * into an int.
     */
    private Integer id;
    private String nickname;
    private String username;
    private String mobile;
    private String headPic;
    /**
     * Boxed, so null means unset. A switch on a null Integer throws NullPointerException, so check
     * for null first.
     */
    private Integer sex;
    /**
     * Primitive, so a missing value reads as 0.
     */
    private int usernameStatus;
    /**
     * fansCount and followCount have setters. attentionSize and fanSize below are separate
     * read-only counters that these setters do not touch.
     */
    private int fansCount;
    private int followCount;
    private int likeCount;
    private int collectCount;
    private int noteCount;
    private String birthday;
    private String occupation;
    private String region;
    private String school;
    private String profile;
    private String backgroundImage;
    /**
     * Second copy of the profile fields, and it may be null. setRegion on the top level leaves
     * info's region unchanged, and the reverse also holds.
     */
    private InfoBean info;
    /**
     * Primitive, so an absent value reads as false.
     */
    private boolean attentionStatus;
    /**
     * attentionSize, fanSize and attitudesCount have no setters, so local changes to follows or
     * likes never reach them.
     */
    private int attentionSize;
    private int fanSize;
    private int attitudesCount;
    /**
     * Uses a different unit from flieSize, so dividing flieSize by totalSize directly mixes bytes
     * with GB; convert one side before computing a usage ratio.
     */
    private long totalSize;
    private long flieSize;
    /**
     * May be null, and getRole().getStorageSize() then throws NullPointerException.
     */
    private RoleBean role;

    public String getToken() {
        return token;
    }

    public Integer getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public int getUsernameStatus() {
        return usernameStatus;
    }

    public void setUsernameStatus(int usernameStatus) {
        this.usernameStatus = usernameStatus;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public InfoBean getInfo() {
        return info;
    }

    public void setInfo(InfoBean info) {
        this.info = info;
    }

    public boolean isAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(boolean attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    /**
     * 关注作者与 attentionStatus 是同一状态
     */
    public void setFollow(boolean follow) {
        this.attentionStatus = follow;
    }

    public int getAttentionSize() {
        return attentionSize;
    }

    public int getFanSize() {
        return fanSize;
    }

    public int getAttitudesCount() {
        return attitudesCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getFlieSize() {
        return flieSize;
    }

    public RoleBean getRole() {
        return role;
    }

    public static class InfoBean {
        private String birthday;
        private String occupation;
        private String region;
        private String school;
        private String profile;
        private String backgroundImage;

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getOccupation() {
            return occupation;
        }

        public void setOccupation(String occupation) {
            this.occupation = occupation;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getSchool() {
            return school;
        }

        public void setSchool(String school) {
            this.school = school;
        }

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public void setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
        }
    }

    public static class RoleBean {
        /**
         * Typed as Number, so it may hold an integral or a fractional value. Read it through
         * doubleValue() or longValue(); longValue() drops any fraction, so 1.5 becomes 1.
         */
        private Number storageSize;

        public Number getStorageSize() {
            return storageSize;
        }
    }
}
