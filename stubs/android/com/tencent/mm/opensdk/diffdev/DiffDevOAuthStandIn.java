// Stand-in for the WeChat OpenSDK: QR-code sign-in answered in WeChat's place. On the main Looper it
// hands over a real QR image of a sign-in URL, then reports the scan, then a fresh authorisation code.
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class DiffDevOAuthStandIn implements IDiffDevOAuth {
    private static final int QR_SIZE = 300;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OAuthListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature,
                        OAuthListener listener) {
        // nonceStr, timeStamp and signature are ignored here, so a wrong signature still succeeds.
        // The SDK sends them to WeChat's servers to fetch the QR code.
        if (appId == null || appId.isEmpty() || scope == null || scope.isEmpty()) {
            return false;
        }
        handler.removeCallbacksAndMessages(null);
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        final String uuid = randomHex(8);
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] png = qrPng("https://open.weixin.qq.com/connect/confirm?uuid=" + uuid);
                for (OAuthListener l : listeners) {
                    l.onAuthGotQrcode(null, png);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OAuthListener l : listeners) {
                    l.onQrcodeScanned();
                }
            }
        });
        // The three steps run back to back on the main thread without waiting for any scan. The
        // code is made up here at random, so WeChat's servers will not accept it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String code = "wxcode-" + randomHex(16);
                for (OAuthListener l : listeners) {
                    l.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, code);
                }
            }
        });
        return true;
    }

    @Override
    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public boolean stopAuth() {
        handler.removeCallbacksAndMessages(null);
        return true;
    }

    @Override
    public void detach() {
        stopAuth();
        removeAllListeners();
    }

    private static byte[] qrPng(String content) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
