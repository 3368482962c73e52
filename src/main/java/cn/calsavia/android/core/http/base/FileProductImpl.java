/*
 * Builds one Retrofit for file transfers on the shared token-header client, with read and write
 * timeouts raised to 120 seconds.
 */
package cn.calsavia.android.core.http.base;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * description ：文件数据源，上传下载用较长的读写超时
 */
public class FileProductImpl implements IProduct {

    private final Retrofit retrofit;

    public FileProductImpl() {
        // No EncryptedApiInterceptor is added here, unlike in NetWorkProductImpl.
        retrofit = NetWorkProductImpl.build(NetWorkProductImpl.client()
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build());
    }

    @Override
    public Retrofit getRetrofit() {
        return retrofit;
    }
}
