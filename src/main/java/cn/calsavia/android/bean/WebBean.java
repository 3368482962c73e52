/*
 * Read-only link entry except for sort, which is the one field with a setter. All numbers are
 * boxed Integers, so sorting on them needs a null check.
 */
package cn.calsavia.android.bean;

public class WebBean {
    private Integer id;
    private String name;
    private String url;
    private Integer sort;
    private String icoPic;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getIcoPic() {
        return icoPic;
    }
}
