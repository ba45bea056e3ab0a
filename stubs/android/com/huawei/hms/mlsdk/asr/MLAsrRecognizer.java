// Stand-in for Huawei ML Kit: MLAsrRecognizer. It records 16 kHz mono 16-bit PCM from the microphone until the
// speaker pauses (0.8 s quiet after speech; 10 s at most), hands each chunk to onVoiceDataReceived, then sends the
// recording to the ML cloud's recognizer (the address GrsUtils names) and reports its text under
// "results_recognized". No speech, or no answer, ends in onError.
package com.huawei.hms.mlsdk.asr;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MLAsrRecognizer {
    public static final String RESULTS_RECOGNIZED = "results_recognized";
    public static final int ERR_NO_UNDERSTAND = 11204;
    public static final int ERR_SERVICE_UNAVAILABLE = 11203;
    private static final int RATE = 16000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile MLAsrListener listener;
    private volatile boolean destroyed;

    private MLAsrRecognizer(Context context) {
        this.context = context;
    }

    public static MLAsrRecognizer createAsrRecognizer(Context context) {
        return new MLAsrRecognizer(context);
    }

    public void setAsrListener(MLAsrListener listener) {
        this.listener = listener;
    }

    public void startRecognizing(Intent intent) {
        final String language = intent.getStringExtra("LANGUAGE");
        Thread t = new Thread(() -> recognize(language == null ? "zh-CN" : language), "ml-asr");
        t.setDaemon(true);
        t.start();
    }

    /**
     * This only sets the flag, unlike ML Kit's destroy, which releases the recognizer. The
     * recording thread stops at its next 100 ms read, and callbacks already queued are dropped. An
     * upload that has already begun still runs to the end, and its result is discarded.
     */
    public void destroy() {
        destroyed = true;
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!destroyed && listener != null) {
                r.run();
            }
        });
    }

    private void recognize(String language) {
        int minBuffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int chunk = RATE / 10 * 2;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunk));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        boolean speaking = false;
        int quietMs = 0;
        try {
            record.startRecording();
            post(() -> listener.onStartListening());
            byte[] buffer = new byte[chunk];
            for (int elapsed = 0; elapsed < 10000 && !destroyed; elapsed += 100) {
                int n = record.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    break;
                }
                final byte[] data = java.util.Arrays.copyOf(buffer, n);
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    double v = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) / 32768.0;
                    sum += v * v;
                }
                final float energy = (float) Math.sqrt(sum / Math.max(1, n / 2));
                pcm.write(data, 0, n);
                if (energy > 0.01f) {
                    if (!speaking) {
                        speaking = true;
                        post(() -> listener.onStartingOfSpeech());
                    }
                    quietMs = 0;
                } else if (speaking && (quietMs += 100) >= 800) {
                    post(() -> listener.onVoiceDataReceived(data, energy, new Bundle()));
                    break;
                }
                post(() -> listener.onVoiceDataReceived(data, energy, new Bundle()));
            }
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            record.release();
        }
        if (!speaking) {
            post(() -> listener.onError(ERR_NO_UNDERSTAND, "no speech"));
            return;
        }
        final String text = askCloud(pcm.toByteArray(), language);
        if (text == null) {
            post(() -> listener.onError(ERR_SERVICE_UNAVAILABLE, "recognition service unavailable"));
            return;
        }
        post(() -> {
            Bundle results = new Bundle();
            results.putString(RESULTS_RECOGNIZED, text);
            listener.onResults(results);
        });
    }

    /** POSTs the PCM (multipart part "audio") to {address}v1/asr/recognize and gives the "result" of the JSON reply, or null. */
    private String askCloud(byte[] pcm, String language) {
        List<String> urls = GrsUtils.addHttpsHeaders(GrsUtils.getUrls(context, false));
        String apiKey = MLApplication.getInstance().getApiKey();
        for (String base : urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(base + "v1/asr/recognize?language="
                        + URLEncoder.encode(language, "UTF-8") + "&rate=" + RATE).openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setDoOutput(true);
                String boundary = "asr" + System.nanoTime();
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                con.setRequestProperty("Authorization", "Bearer " + (apiKey == null ? "" : apiKey));
                try (OutputStream out = con.getOutputStream()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"audio.pcm\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(pcm);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                if (con.getResponseCode() != 200) {
                    continue;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        body.write(b, 0, n);
                    }
                }
                JsonObject reply = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
                if ("0".equals(reply.get("retCode").getAsString())) {
                    return reply.has("result") ? reply.get("result").getAsString() : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
