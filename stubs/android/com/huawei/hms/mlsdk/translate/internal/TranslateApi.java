// Stand-in for Huawei ML Kit: TranslateApi, the retrofit interface of the ML cloud's translate service.
package com.huawei.hms.mlsdk.translate.internal;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TranslateApi {
    @POST("{path}")
    Call<String> translate(@Path(value = "path", encoded = true) String path, @HeaderMap Map<String, String> headers,
                           @Body String body);
}
