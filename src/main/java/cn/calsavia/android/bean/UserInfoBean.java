/*
 * Holds a user profile in public fields. attentionSize and fanSize are primitive ints that default
 * to 0, while userid, sex, the Boolean and the counts are wrappers that stay null when unset.
 */
package cn.calsavia.android.bean;

public class UserInfoBean {
    public Integer userid;
    public int attentionSize;
    public int fanSize;
    public String backgroundImage;
    public String email;
    public String headPic;
    public String mobile;
    public String nickname;
    public Boolean attentionStatus;

    public String profile;
    public String username;
    public String birthday;
    public String region;
    public String school;
    public String occupation;
    public Integer sex;

    public Integer followersCount;
    public Integer friendsCount;
    public Integer attitudesCount;

}
