/*
 * Holds one search suggestion as a read-only name string.
 */
package cn.calsavia.android.bean;

public class RecommendationSearchBean {
    private String name;

    public String getName() {
        return name;
    }
}
