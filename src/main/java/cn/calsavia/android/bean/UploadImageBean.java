/*
 * Image upload result with url and path strings. Width and height are boxed Integers, so they are
 * null when absent.
 */
package cn.calsavia.android.bean;

public class UploadImageBean {
    private String url;
    private String path;
    private Integer width;
    private Integer height;

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
