/*
 * Sends the SDK's JSON POST and GET requests to the server URLs that GrsUtils returns, using one
 * shared instance reached through getInstance. createHttpClient builds the OkHttpClient that
 * callers pass back into the request methods, and cancel stops every call on that client. Each
 * request gets the same headers from buildHeaders, and the URL is the GRS base joined to a path
 * and cleaned by normalizeUrl. requestWithFallback runs synchronously and tries each GRS URL in
 * turn, while requestSpeaker and requestOfflineSpeaker use only the first URL and deliver their
 * result to the caller's Callback.
 */
package com.huawei.hms.mlsdk.net;

import app.common.text.AudioConverter;
import com.google.gson.Gson;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.huawei.hms.ml.grs.CountryCodeHelper;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLApplicationSetting;
import com.huawei.hms.mlsdk.tts.download.data.ModelQueryRequest;
import com.huawei.secure.mlkit.net.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.mlkit.net.common.ssl.SecureX509TrustManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;

public final class HttpUtils {

    /**
     * Builds a POST whose body is str2 as UTF-8 JSON, sent to str. The headers from buildHeaders
     * are flattened into an alternating name, value, name, value array, which is the form
     * Headers.of expects. Each value is trimmed, so every header value must be non-null. The body
     * is logged at debug level.
     */
    private <T> Request buildRequest(String str, String str2) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        List namesAndValues = new ArrayList<>(20);
        for (Map.Entry<String, String> entry : buildHeaders().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            new Headers.Builder().add(key, value);
            namesAndValues.add(key);
            namesAndValues.add(value.trim());
        }
        String[] headerArray = (String[]) namesAndValues.toArray(new String[namesAndValues.size()]);
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.addAll(Headers.of(headerArray));
        requestBuilder.headers(headersBuilder.build());
        Logger.d("HttpUtils", "Request is " + str2);
        requestBuilder.method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str2));
        return requestBuilder.build();
    }

    /**
     * Tries each GRS base URL joined with path str, in order, and stops at the first HTTP 200. A
     * non-200 response is kept and the loop moves on, so the returned result may hold the last
     * non-200 response. For example, with URLs [a, b], if a times out the code is set to 4 and b
     * is tried; if b answers 200, b's response is returned.
     */
    public HttpResult requestWithFallback(OkHttpClient httpClient, String str, String str2) {
        HttpResult httpResult = new HttpResult();
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        Iterator<String> it = urls.iterator();
        while (it.hasNext()) {
            Logger.i("HttpUtils", "grsServerUrlList: " + normalizeUrl(AudioConverter.concat(it.next(), str)));
        }
        Response response = null;
        for (String str3 : urls) {
            String targetUrl = normalizeUrl(AudioConverter.concat(str3, str));
            Logger.i("HttpUtils", "Target domian: " + targetUrl);
            Request request = buildRequest(targetUrl, str2);
            String errorMessage;
            try {
                Response next = httpClient.newCall(request).execute();
                // Only the newest response is kept open, so the previous one is closed before it
                // is replaced.
                if (response != null) {
                    response.close();
                }
                response = next;
                Logger.i("HttpUtils", "Response code: " + response.code());
                if (response.code() == 200) {
                    break;
                }
                continue;
            } catch (IOException e) {
                Logger.e("HttpUtils", MessageBuilder.start("Got response failed:").append(e.getClass().getSimpleName()).append(";reasons:").append(e.getMessage()).append(";cause:").append(e.getCause()).toString());
                Context appContext = MLApplication.getInstance().getAppContext();
                NetworkInfo activeNetworkInfo;
                // Reads the active network through the system connectivity service. No context, no
                // active network, or a network that is not both available and connected all count
                // as offline.
                boolean connected = appContext != null
                        && (activeNetworkInfo = ((ConnectivityManager) appContext.getSystemService("connectivity")).getActiveNetworkInfo()) != null
                        && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
                // When offline, the remaining URLs would fail the same way, so the loop stops with
                // code 3.
                if (!connected) {
                    httpResult.setErrorCode(3);
                    break;
                }
                // A SocketException ends the loop without setting a new code or message.
                if (e instanceof SocketException) {
                    break;
                }
                // A timeout (an IOException caused by SocketTimeoutException) sets code 4 and
                // moves to the next URL without recording a message.
                if (e.getCause() != null && (e.getCause() instanceof SocketTimeoutException)) {
                    httpResult.setErrorCode(4);
                    continue;
                }
                // Any other IOException sets code 1 and a message, then the loop goes on to the
                // next URL.
                httpResult.setErrorCode(1);
                errorMessage = "Got response failed:" + e.getClass().getSimpleName();
            } catch (IllegalStateException e) {
                Logger.e("HttpUtils", MessageBuilder.start("The call has already been executed:").append(e.getMessage()).toString());
                httpResult.setErrorCode(2);
                errorMessage = "The call has already been executed!";
            }
            httpResult.setErrorMessage(errorMessage);
        }
        return httpResult.withResponse(response);
    }

    /**
     * Cancels every queued and running call on that client's dispatcher, including the enqueued
     * speaker requests; a null client is ignored.
     */
    public void cancel(OkHttpClient httpClient) {
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
        }
    }

    private static String normalizeUrl(String str) {
        String url = str.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = AudioConverter.concat("https://", url);
        }
        int indexOf = url.indexOf("//");
        return AudioConverter.joinAll(url.substring(0, indexOf), "//", url.substring(indexOf + 2).replaceAll("/+", "/"));
    }

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first used, which is on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        private static final HttpUtils INSTANCE = new HttpUtils(null);

        public static HttpUtils getInstance() {
            return INSTANCE;
        }
    }

    public OkHttpClient createHttpClient() {
        Context appContext = MLApplication.getInstance().getAppContext();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            // If setting up the secure socket factory throws, the error is only logged and the
            // builder keeps OkHttp's default socket factory; the strict hostname verifier is still
            // applied.
            builder.sslSocketFactory(SecureSSLSocketFactory.getInstance(appContext), new SecureX509TrustManager(appContext));
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException
                | IllegalAccessException | KeyManagementException e) {
            Logger.e("HttpUtils", e.getMessage());
        }
        builder.hostnameVerifier(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Each timeout is 20 seconds, as the app's own requests use, so a server that does not
        // answer times out and the next GRS URL is tried.
        builder.connectTimeout(20L, timeUnit);
        builder.readTimeout(20L, timeUnit);
        builder.writeTimeout(20L, timeUnit);
        // The pool keeps at most 5 idle connections, each for 1 second.
        builder.connectionPool(new ConnectionPool(5, 1L, timeUnit));
        return builder.build();
    }

    /**
     * Builds a fresh header map on each call, so each request gets its own random X-Request-ID.
     * App settings come from MLApplication or, when none are set, from resources. Only the first
     * service resolved for the HMS Core action is checked. It is marked internal only if its
     * package's applicationInfo flags have bit 1 set; a missing context or any exception counts as
     * not internal.
     */
    private Map<String, String> buildHeaders() {
        boolean z;
        HashMap hashMap = new HashMap();
        Context appContext = MLApplication.getInstance().getAppContext();
        MLApplicationSetting appSetting = MLApplication.getInstance().getAppSetting() != null ? MLApplication.getInstance().getAppSetting() : MLApplicationSetting.fromResource(appContext);
        UUID randomUUID = UUID.randomUUID();
        List<ResolveInfo> queryIntentServices = MLApplication.getInstance().getAppContext().getPackageManager().queryIntentServices(new Intent("com.huawei.hms.core.aidlservice"), 128);
        int size = queryIntentServices.size();
        Pair pair = null;
        if (size != 0) {
            Iterator<ResolveInfo> it = queryIntentServices.iterator();
            if (it.hasNext()) {
                ResolveInfo next = it.next();
                pair = new Pair(next.serviceInfo.applicationInfo.packageName, next);
            }
        }
        // Requests are marked as coming from HMS Core when its service package is a system app
        if (pair != null) {
            try {
                Context appContext2 = MLApplication.getInstance().getAppContext();
                if (appContext2 == null) {
                    Logger.e("HmsAdapter", "Context not initialized");
                    z = false;
                } else {
                    z = (appContext2.getPackageManager().getPackageInfo((String) pair.first, 0).applicationInfo.flags & 1) != 0;
                }
            } catch (Exception e) {
                Logger.w("HmsAdapter", "isPackageInternal Exception e: " + e);
                z = false;
            }
        } else {
            z = false;
        }
        if (z) {
            Logger.i("HttpUtils", "Request from HMS Core!");
            hashMap.put("isHmsCore", "1");
        }
        Logger.i("HttpUtils", "X-Request-ID:" + randomUUID);
        hashMap.put("Content-Type", "application/json");
        hashMap.put("X-Request-ID", String.valueOf(randomUUID));
        hashMap.put("X-User-Agent", "X-User-Agent");
        hashMap.put("appId", appSetting.getAppId());
        hashMap.put("HMS-APPLICATION-ID", appSetting.getAppId());
        hashMap.put("X-Package-Name", appSetting.getPackageName());
        hashMap.put("X-Country-Code", CountryCodeHelper.getInstance().prepare(appContext, false).getCountryCode());
        hashMap.put("supplierId", "supplierId");
        hashMap.put("accept", "application/json");
        hashMap.put("certFingerprint", appSetting.getCertFingerprint());
        // The bearer token is read from MLApplication at build time, so a token changed later
        // applies to the next request.
        hashMap.put("Authorization", "Bearer " + MLApplication.getInstance().getAuthorizationToken());
        hashMap.put("X-Mlkit-Version", "2.2.0.300");
        return hashMap;
    }

    /**
     * Sends an asynchronous GET to the first GRS URL joined with path str, with no fallback to
     * later URLs. An empty GRS list makes get(0) throw. The result or failure reaches the given
     * Callback on OkHttp's thread.
     */
    public void requestSpeaker(OkHttpClient httpClient, String str, Callback baseFragment) {
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        Logger.d("HttpUtils", MessageBuilder.start("requestSpeaker GRS:[").append(urls.size()).append("]").append(urls).toString(), true);
        String speakerUrl = normalizeUrl(AudioConverter.concat(urls.get(0), str));
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(speakerUrl);
        Logger.i("HttpUtils", "requestSpeaker domian: " + speakerUrl);
        List namesAndValues = new ArrayList<>(20);
        for (Map.Entry<String, String> entry : buildHeaders().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            new Headers.Builder().add(key, value);
            namesAndValues.add(key);
            namesAndValues.add(value.trim());
        }
        String[] headerArray = (String[]) namesAndValues.toArray(new String[namesAndValues.size()]);
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.addAll(Headers.of(headerArray));
        requestBuilder.headers(headersBuilder.build());
        requestBuilder.get();
        httpClient.newCall(requestBuilder.build()).enqueue(baseFragment);
    }

    public static final HttpUtils getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The access argument is ignored; instances are normally obtained through getInstance.
     */
    public HttpUtils(HttpUtilsAccess access) {
    }

    /**
     * Posts a ModelQueryRequest for str to the first GRS URL joined with str2, asynchronously,
     * with no fallback. The request carries the app identity and the model level.
     */
    public void requestOfflineSpeaker(String str, OkHttpClient httpClient, String str2, Callback baseFragment) {
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        Logger.d("HttpUtils", MessageBuilder.start("requestOfflineSpeaker GRS:[").append(urls.size()).append("]").append(urls).toString(), true);
        String queryAddress = normalizeUrl(AudioConverter.concat(urls.get(0), str2));
        Logger.d("HttpUtils", "query address is " + queryAddress);
        String identity = AppIdentity.getIdentity();
        // The model level is the major part of the SDK version
        String[] split = "2.2.0.300".split("\\.");
        int modelLevel;
        if (split.length < 3) {
            modelLevel = -1;
        } else {
            Logger.i("HttpUtils", MessageBuilder.start("getModelLevel: ").append(split[0]).toString());
            modelLevel = Integer.parseInt(split[0]);
        }
        ModelQueryRequest request = new ModelQueryRequest("", str, identity, modelLevel, 1);
        httpClient.newCall(buildRequest(queryAddress, new Gson().toJson(request))).enqueue(baseFragment);
    }
}
