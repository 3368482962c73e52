/*
 * Summarises a duplicate-file scan as counts of groups and files plus a release size. release_size
 * is a long, so it holds values beyond int's 2147483647 limit.
 */
package cn.calsavia.android.bean;

public class DiskDupBean {
    private int total_groups;
    private int total_files;
    private long release_size;

    public int getTotal_groups() {
        return total_groups;
    }

    public int getTotal_files() {
        return total_files;
    }

    public long getRelease_size() {
        return release_size;
    }
}
