package cn.calsavia.styles;

/**
 * 集中管理资源ID的类
 */
public final class R {

    private R() {

    }
}
