/*
 * Holds one FAQ article summary: id, title, intro, browse count, update and creation times, and an
 * image, all read-only. browse is a primitive int, so a missing count reads as 0. The times stay
 * unparsed strings, so any date handling needs its own parsing.
 */
package cn.calsavia.android.bean;

public class FaqArticleBean {
    private int id;
    private String title;
    private String intro;
    private int browse;
    private String update_time;
    private String create_time;
    private String image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public int getBrowse() {
        return browse;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getImage() {
        return image;
    }
}
