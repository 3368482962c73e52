/*
 * Holds one named entry with its id and its creation and update times.
 */
package cn.calsavia.android.ui.note.model;

public class LListByUserSecBean {

    public Integer id;
    public String createTime;
    public String updateTime;
    public String name;
}
