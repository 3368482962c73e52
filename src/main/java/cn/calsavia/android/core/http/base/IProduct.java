/*
 * Gives access to a configured Retrofit instance for one data source.
 */
package cn.calsavia.android.core.http.base;

import retrofit2.Retrofit;

/**
 * description ：二级工厂，定义获取商品的抽象方法
 */
public interface IProduct {
    Retrofit getRetrofit();
}
