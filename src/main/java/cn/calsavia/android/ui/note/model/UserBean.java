/*
 * Models a note's author as public fields with partial accessors. headPic and isFollow are typed
 * Object, so they hold whatever value was set, and callers must check the runtime type before
 * using them.
 */
package cn.calsavia.android.ui.note.model;

/**
 * 笔记作者；isFollow 为当前用户是否已关注
 */
public class UserBean {
    /**
     * A numeric id alongside a separate String userid; nothing here relates the two.
     */
    public Integer id;
    public String userid;
    public String createTime;
    public String updateTime;
    public String username;
    public String nickname;
    /**
     * Object, so a String path or any other value can be stored here.
     */
    public Object headPic;
    public Integer sex;
    public String mobile;
    public String email;
    public String publishPersonName;
    /**
     * Object, so callers cannot assume it is a Boolean.
     */
    public Object isFollow;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Object getHeadPic() {
        return headPic;
    }

    public void setHeadPic(Object headPic) {
        this.headPic = headPic;
    }

    /**
     * sex, mobile and email have setters but no getters, though the public fields can still be
     * read directly.
     */
    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPublishPersonName() {
        return publishPersonName;
    }
}
