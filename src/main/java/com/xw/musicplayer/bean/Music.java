package com.xw.musicplayer.bean;

/**
 * 播放列表中的一条音频
 */
public class Music {
    public String musicId;      //笔记id
    public String title;        //标题
    public String singer;       //作者的用户id
    public String iamgePath;    //封面地址
    public String pathUrl;      //音频地址
}
