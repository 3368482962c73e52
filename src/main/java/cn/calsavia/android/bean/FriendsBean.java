/*
 * Holds a page of user records: a list of ListDTO entries, pageNum, pageSize and totle as Integer
 * wrappers that are null when absent, and one UserInfoDTO. Many fields are typed Object, so their
 * values carry no declared type and must be checked before any cast.
 */
package cn.calsavia.android.bean;

import java.util.List;

public class FriendsBean {
    public List<ListDTO> list;
    public Integer pageNum;
    public Integer pageSize;
    public Integer totle;
    public UserInfoDTO userInfo;

    public static class ListDTO {
        public Integer attentionSize;
        public Boolean attentionStatus;
        public Integer attitudesCount;
        public Object backgroundImage;
        public Object birthday;
        public Object email;
        public Integer fanSize;
        public Object headPic;
        public Object loginUserid;
        public Object mobile;
        public String nickname;
        public Object occupation;
        public Object profile;
        public Object region;
        public Object school;
        public Integer sex;
        public Integer userid;
        public String username;
    }

    /**
     * Shares ListDTO's field names but types some differently: email and headPic are String here
     * but Object in ListDTO, while attentionSize, fanSize and attitudesCount are Integer in
     * ListDTO and Object here. Code that copies between the two cannot assign these fields
     * directly.
     */
    public static class UserInfoDTO {
        public Object attentionSize;
        public Boolean attentionStatus;
        public Object attitudesCount;
        public Object backgroundImage;
        public Object birthday;
        public String email;
        public Object fanSize;
        public String headPic;
        public Object loginUserid;
        public Object mobile;
        public String nickname;
        public Object occupation;
        public Object profile;
        public Object region;
        public Object school;
        public Integer sex;
        public Integer userid;
        public String username;
    }
}
