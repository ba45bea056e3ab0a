// Stand-in for Huawei ML Kit: RestClientProvider, which builds the retrofit client of one ML cloud address.
package com.huawei.hms.mlsdk.translate.internal;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class RestClientProvider {
    private static final RestClientProvider INSTANCE = new RestClientProvider();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static RestClientProvider getInstance() {
        return INSTANCE;
    }

    public Retrofit buildClient(String url) {
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
