package cn.calsavia.android.bean;

import java.io.Serializable;

/**
 * 通过提取码取得的分享信息
 */
public class DiskShareInfoBean implements Serializable {
    private DiskShareBean share;

    public DiskShareBean getShare() {
        return share;
    }
}
