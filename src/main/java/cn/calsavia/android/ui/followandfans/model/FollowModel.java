/*
 * Plain holder pairing a numeric id with a display name.
 */
package cn.calsavia.android.ui.followandfans.model;

public class FollowModel {
    public int id;
    public String name;

    public FollowModel(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
