/*
 * Chooses the product from HttpFactory.create: FILE, or NETWORK by default.
 */
package cn.calsavia.android.core.http.base;

/**
 * description ：二级工厂使用的枚举类型
 */
public enum ProductType {
    NETWORK,
    FILE;
}
