package cn.calsavia.android.bean;

public class DiskShareListBean {
}
