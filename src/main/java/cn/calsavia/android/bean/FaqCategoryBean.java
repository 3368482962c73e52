/*
 * Holds one FAQ category as a read-only id and name.
 */
package cn.calsavia.android.bean;

public class FaqCategoryBean {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
