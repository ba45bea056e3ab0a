/*
 * Builds the OkHttpClient used for model downloads. It sets the SDK's secure SSL socket factory
 * and trust manager, strict hostname checking, no automatic retry on connection failure, and fixed
 * timeouts. If the SSL setup throws any of the caught exceptions, the error is only logged and the
 * client is built without that factory.
 */
package com.huawei.hms.mlsdk.model.download.okhttp;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.secure.mlkit.net.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.mlkit.net.common.ssl.SecureX509TrustManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

public class OkHttpClientCreator {
    public static OkHttpClient createClient(Context context) {
        // OkHttpClient 建造者
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            // 设置安全SSL Socket Factory class
            builder.sslSocketFactory(
                    SecureSSLSocketFactory.getInstance(context),
                    new SecureX509TrustManager(context));
        } catch (IOException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        } catch (NoSuchAlgorithmException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        } catch (CertificateException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        } catch (KeyStoreException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        } catch (IllegalAccessException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        } catch (KeyManagementException err) {
            SmartLog.e("MLSDK_MODEL_OkHttpClientCreator", err.getMessage());
        }

        // 设置主机名验证程序
        builder.hostnameVerifier(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        // A failed connection is not retried by the client, so it surfaces at once as an
        // IOException from execute.
        builder.retryOnConnectionFailure(false);
        // 超时设置
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        // Util.checkDuration converts 20 seconds to 20000 milliseconds and throws if the value is
        // out of range, so the write timeout is 20 seconds, like the read timeout.
        builder.writeTimeout(Util.checkDuration("timeout", 20, TimeUnit.SECONDS), TimeUnit.MILLISECONDS);
        return builder.build();
    }
}
