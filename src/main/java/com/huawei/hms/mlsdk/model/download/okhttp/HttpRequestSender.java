package com.huawei.hms.mlsdk.model.download.okhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * send http request
 */
public class HttpRequestSender {
    /**
     * Common methods for Requesting to obtain http url
     *
     * @param client OkHttpClient
     * @param url url
     * @param header Request Header
     * @param json Request body json
     * @return return Response
     * @throws IOException if the request fails
     */
    public static <T> Response sendRequest(
            OkHttpClient client, String url, Map<String, String> header, String json) throws IOException {
        Request.Builder httpRequestBuilder = new Request.Builder().url(url);
        // headers and the request method are only set when headers are given
        if (header != null && !header.isEmpty()) {
            // Names and values are stored alternately, name first, in the flat form
            // Headers.Builder keeps; 20 is only an initial capacity, enough for ten headers.
            List<String> headDatum = new ArrayList<>(20);
            Set<Entry<String, String>> sets = header.entrySet();
            for (Entry<String, String> set : sets) {
                String itemKey = set.getKey();
                String itemValue = set.getValue();
                // check name and value
                new Headers.Builder().add(itemKey, itemValue);
                // add to headers
                headDatum.add(itemKey);
                // The value is checked untrimmed but stored trimmed, so surrounding whitespace is
                // not sent.
                headDatum.add(itemValue.trim());
            }
            String[] headers = headDatum.toArray(new String[headDatum.size()]);
            Headers.Builder headersBuilder = new Headers.Builder();
            // The trimmed pairs go in through Headers.of, which checks them again.
            headersBuilder.addAll(Headers.of(headers));
            httpRequestBuilder.headers(headersBuilder.build());
            // A non-null json turns the request into a POST with a UTF-8 JSON content type.
            if (json != null) {
                httpRequestBuilder.method(
                        "POST",
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));
            } else {
                httpRequestBuilder.get();
            }
        }
        return requestCall(client, httpRequestBuilder.build());
    }

    /**
     * The call runs synchronously on the calling thread; the caller owns the returned Response and
     * must close it.
     */
    private static Response requestCall(OkHttpClient client, Request request) throws IOException {
        Call call = client.newCall(request);
        return call.execute();
    }
}
