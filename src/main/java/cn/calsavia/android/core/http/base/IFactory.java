/*
 * Contract for a factory that returns an IProduct for a ProductType.
 */
package cn.calsavia.android.core.http.base;

/**
 * description ：二级工厂,定义创建商品的接口
 */
public interface IFactory {
    IProduct create(ProductType type);
}
