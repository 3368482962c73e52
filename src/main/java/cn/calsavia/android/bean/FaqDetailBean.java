/*
 * Holds one FAQ article's title and content as read-only strings.
 */
package cn.calsavia.android.bean;

public class FaqDetailBean {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
