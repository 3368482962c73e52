/*
 * A process-wide factory that hands out data-source products by ProductType. getInstance lazily
 * creates one shared HttpFactory under the class lock. create then builds each product on first
 * request and returns that cached instance afterwards, so every caller of a given type shares one
 * object and reaches Retrofit through IProduct.getRetrofit.
 */
package cn.calsavia.android.core.http;

import cn.calsavia.android.core.http.base.FileProductImpl;
import cn.calsavia.android.core.http.base.IFactory;
import cn.calsavia.android.core.http.base.IProduct;
import cn.calsavia.android.core.http.base.NetWorkProductImpl;
import cn.calsavia.android.core.http.base.ProductType;

/**
 * description ：二级工厂传入数据源的类型，根据类型生产商品
 */
public class HttpFactory implements IFactory {

    private static HttpFactory factory;
    private NetWorkProductImpl netWorkProduct;
    private FileProductImpl fileProduct;

    /**
     * Synchronized on the class so two threads making the first call cannot each build a separate
     * factory.
     */
    public static synchronized HttpFactory getInstance() {
        if (factory == null)
            factory = new HttpFactory();
        return factory;
    }

    @Override
    public IProduct create(ProductType type) {
        // A null type makes the switch throw NullPointerException, not fall through to the default
        // branch.
        switch (type) {
            case FILE:
                if (fileProduct == null)
                    fileProduct = new FileProductImpl();
                return fileProduct;
            case NETWORK:
            // Any value other than FILE, including constants added to ProductType later, gets the
            // network product.
            default:
                if (netWorkProduct == null)
                    netWorkProduct = new NetWorkProductImpl();
                return netWorkProduct;
        }
    }
}
