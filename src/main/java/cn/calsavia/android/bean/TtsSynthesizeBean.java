/*
 * Read-only holder for the url of a speech-synthesis result.
 */
package cn.calsavia.android.bean;

public class TtsSynthesizeBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
