/*
 * Read-only version-check result: the version code and release notes as text, two APK address
 * strings, and forceUpdate as a plain int that defaults to 0.
 */
package cn.calsavia.android.bean;

public class VersionBean {
    private String versionCode;
    private String apkUrl;
    private int forceUpdate;
    private String versionContent;
    private String apkLink;

    public String getVersionCode() {
        return versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public String getVersionContent() {
        return versionContent;
    }

    public String getApkLink() {
        return apkLink;
    }
}
