/*
 * Builds the main Retrofit from an OkHttp client that adds the saved login token and then runs
 * EncryptedApiInterceptor, with Gson parsing and RxJava2 call adapters. client() and build() are
 * package-level so that FileProductImpl can reuse the token header and base address.
 */
package cn.calsavia.android.core.http.base;

import android.text.TextUtils;

import cn.calsavia.android.util.SPUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * description ：网络数据源，请求头带上登录 token
 */
public class NetWorkProductImpl implements IProduct {

    /**
     * Retrofit rejects a base URL that does not end in "/".
     */
    static final String BASE_URL = "https://server.app-backend.example/";

    private final Retrofit retrofit;

    public NetWorkProductImpl() {
        // Interceptors run in the order they are added, so the encryption step already sees the
        // token header.
        retrofit = build(client().addInterceptor(new EncryptedApiInterceptor()).build());
    }

    @Override
    public Retrofit getRetrofit() {
        return retrofit;
    }

    static OkHttpClient.Builder client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            // Read on every request, so a new or cleared token takes effect without rebuilding the
            // client.
            String token = SPUtils.getInstance().getString("token");
            // An empty or missing token sends no header.
            if (!TextUtils.isEmpty(token)) {
                builder.header("token", token);
            }
            return chain.proceed(builder.build());
        });
    }

    static Retrofit build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
