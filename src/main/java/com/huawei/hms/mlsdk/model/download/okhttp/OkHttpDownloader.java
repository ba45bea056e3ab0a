/*
 * Downloads a model file from a URL into a local file and reports progress, completion and failure
 * to a DownloadListener. In single-thread mode, startDownload streams the whole body on the
 * calling thread, with up to three attempts. In multi-thread mode, it reads the content length,
 * sizes the file, and starts up to three DownloadThread workers that each fetch one byte range.
 * The workers share this object: addDownloaded adds to downloadedBytes and fires completion,
 * reportError records the first failure, and isFailed lets workers stop. In multi-thread mode,
 * startDownload returns once the workers are started, and the outcome arrives later through the
 * listener.
 */
package com.huawei.hms.mlsdk.model.download.okhttp;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloader using OkHttp
 */
public class OkHttpDownloader {
    private File targetFile;

    private String url;

    private String modelName;

    private DownloadListener listener;

    /**
     * This is per instance, so each downloader keeps its own progress state.
     */
    private int lastPercent;

    /**
     * Set when a call sees the same percentage as the previous call. A changed percentage is
     * logged and sent to the listener only while this is set.
     */
    private boolean progressReported;

    /**
     * Set by the first reportError only, so the listener gets one failure from the workers.
     */
    private boolean failed = false;

    private boolean downloading = false;

    /**
     * Bytes written so far. In multi-thread mode it is the sum across all workers and is changed
     * only through addDownloaded.
     */
    private long downloadedBytes = 0;

    /**
     * Content length of the file. The multi-thread path fills it in only while it is still 0.
     */
    private long totalBytes = 0;

    /**
     * OkHttpDownloader function
     *
     * @param modelName model name
     * @param url url
     * @param targetFile targetFile
     * @param listener listener
     */
    public OkHttpDownloader(String modelName, String url, File targetFile, DownloadListener listener) {
        this.modelName = modelName;
        this.url = url;
        this.targetFile = targetFile;
        this.listener = listener;
    }

    /**
     * download types: 1 single thread, 2 multi thread
     *
     * @param downloadType downloadType
     * @param client OkHttpClient
     */
    public void startDownload(OkHttpClient client, int downloadType) {
        if (downloadType == 1) {
            downloading = true;
            boolean result = false;
            Response response;
            // Up to three attempts. A non-200 status or a request that throws ends the download at
            // once; only a failed body read leads to another attempt.
            for (int i = 0; (!result) && i < 3; i++) {
                Request.Builder httpRequestBuilder = new Request.Builder().url(url);
                Request request = httpRequestBuilder.build();
                try {
                    response = client.newCall(request).execute();
                    if (HttpURLConnection.HTTP_OK != response.code()) {
                        response.close();
                        Exception err = new Exception("singleThreadDownload failed");
                        notifyFailure(err);
                        return;
                    }
                } catch (IOException err) {
                    Exception exception = new Exception("singleThreadDownload failed");
                    notifyFailure(exception);
                    return;
                }
                // Each attempt restarts from byte 0, because singleThreadDownloadImpl seeks to
                // downloadedBytes.
                downloadedBytes = 0;
                ResponseBody responseBody = response.body();
                result = singleThreadDownloadImpl(response, responseBody);
                if (!result) {
                    // Feeds 0% into the progress tracker, so the next attempt's percentages are
                    // compared from the start.
                    updateProgress(0, totalBytes);
                    SmartLog.w("MLSDK_MODEL_OkHttpDownloader", "download failed, retry " + (i + 1) + " times");
                }
            }
            if (!result) {
                notifyFailure(new Exception("singleThreadDownloadImpl failed"));
            }
            downloading = false;
        } else if (downloadType == 2) {
            downloading = true;
            Request.Builder httpRequestBuilder = new Request.Builder().url(url);
            Request request = httpRequestBuilder.get().build();
            // 返回响应
            Response response;
            Call call;
            // This request is used only for its content length; its body is never read before the
            // response is closed.
            try {
                call = client.newCall(request);
                response = call.execute();
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    SmartLog.e("MLSDK_MODEL_OkHttpDownloader", "multiThreadDownload response: " + response.toString());
                    response.close();
                    Exception exception = new Exception("multiThreadDownload failed");
                    notifyFailure(exception);
                    return;
                }
            } catch (IOException err) {
                StringBuilder stringBuilder = DownloadLog.newBuilder("multiThreadDownload failed: ");
                SmartLog.e("MLSDK_MODEL_OkHttpDownloader", stringBuilder.append(err.getMessage()).toString());
                Exception exception = new Exception("multiThreadDownload failed");
                notifyFailure(exception);
                return;
            }
            ResponseBody responseBody = response.body();
            long contentLength = responseBody.contentLength();
            response.close();
            // OkHttp reports -1 when no length is sent, and the ranges cannot be planned without a
            // length.
            if (contentLength <= 0) {
                notifyFailure(new Exception("Unknown file size"));
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(targetFile, "rwd")) {
                // Sizing the file before any worker writes lets each worker seek straight to its
                // own offset.
                if (totalBytes == 0) {
                    totalBytes = contentLength;
                    file.setLength(totalBytes);
                }
                file.close();
            } catch (IOException err) {
                Exception exception = err;
                notifyFailure(exception);
                return;
            }
            int segmentCount = 3;
            // The length is divided by three and rounded up, so three ranges cover every byte: 10
            // bytes give a size of 4 and the ranges 0-3, 4-7 and 8-11.
            long segmentSize = totalBytes / segmentCount;
            if (totalBytes % segmentCount != 0) {
                segmentSize++;
            }
            // Skips workers whose range would start at or past the end. For a 1-byte file,
            // segmentSize is 1, so only thread 1 starts. Thread ids passed on are one-based.
            for (int threadId = 0; threadId < segmentCount && threadId * segmentSize < totalBytes; threadId++) {
                DownloadThread downloadThread = new DownloadThread(client, this, threadId + 1, segmentSize);
                downloadThread.start();
            }
        } else {
            SmartLog.w("MLSDK_MODEL_OkHttpDownloader", "Unknown download type");
        }
    }

    /**
     * Streams one response body into the target file from offset downloadedBytes and reports
     * progress per chunk. Returns false if the body is missing, the file cannot be opened, or a
     * read throws.
     */
    private boolean singleThreadDownloadImpl(Response response, ResponseBody responseBody) {
        if (responseBody == null) {
            SmartLog.e("MLSDK_MODEL_OkHttpDownloader", "singleThreadDownloadImpl responseBody is null");
            return false;
        }
        RandomAccessFile file = null;
        try {
            totalBytes = responseBody.contentLength();
            file = new RandomAccessFile(targetFile, "rwd");
            // Sets the file length to the body's content length before any write.
            file.setLength(totalBytes);
            file.seek(downloadedBytes);
        } catch (IOException e) {
            SmartLog.e("MLSDK_MODEL_OkHttpDownloader", "singleThreadDownloadImpl create RandomAccessFile failed");
            if (file != null) {
                try {
                    file.close();
                } catch (IOException closeErr) {
                    SmartLog.e("MLSDK_MODEL_OkHttpDownloader", "singleThreadDownloadImpl close failed");
                }
            }
            response.close();
            return false;
        }
        byte[] buffer = new byte[2048];
        int hasRead;
        InputStream inputStream = responseBody.source().inputStream();
        try {
            while (true) {
                hasRead = inputStream.read(buffer);
                if (hasRead == -1) {
                    break;
                }
                file.write(buffer, 0, hasRead);
                downloadedBytes += hasRead;
                updateProgress(downloadedBytes, totalBytes);
            }
        } catch (IOException err) {
            SmartLog.e(
                    "MLSDK_MODEL_OkHttpDownloader",
                    DownloadLog.newBuilder("singleThreadDownloadImpl InputStream read failed: ")
                            .append(err.getMessage())
                            .toString());
            return false;
        }finally {
            try {
                file.close();
                inputStream.close();
                response.close();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_OkHttpDownloader", "singleThreadDownloadImpl close failed");
            }
        }
        // Completion fires only when the stream has delivered at least the content length.
        if (downloadedBytes >= totalBytes && listener != null) {
            listener.onDownloadComplete(modelName, targetFile);
        }
        return true;
    }


    /**
     * The percentage is truncated to an integer: 3 of 200 bytes gives 300 / 200 = 1. Calls with 5,
     * 5, 6 set the flag on the second 5 and then report 6. Calls with 5, 6, 7 and no repeated
     * value report nothing.
     */
    private void updateProgress(long downloaded, long total) {
        int percentage = (int) ((100 * downloaded / total));
        if (percentage == lastPercent) {
            progressReported = true;
        } else if (progressReported) {
            SmartLog.i(
                    "MLSDK_MODEL_OkHttpDownloader",
                    DownloadLog.newBuilder("model(")
                            .append(modelName)
                            .append(") already download: ")
                            .append(percentage)
                            .append("%")
                            .toString());
            if (listener != null) {
                listener.onProgress(downloaded, total);
            }
            progressReported = false;
        }
        lastPercent = percentage;
    }

    /**
     * Clears downloading before the listener hears of the failure.
     */
    private void notifyFailure(Exception e) {
        downloading = false;
        if (listener != null) {
            listener.onFailure(modelName, e);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Synchronized because every worker calls it; negative values come from a worker undoing a
     * failed attempt. Completion fires when the running total reaches totalBytes.
     */
    public synchronized void addDownloaded(long bytes) {
        downloadedBytes += bytes;
        updateProgress(downloadedBytes, totalBytes);
        if (downloadedBytes >= totalBytes) {
            if (listener != null) {
                listener.onDownloadComplete(modelName, targetFile);
            }
            downloading = false;
        }
    }

    /**
     * Only the first error goes to the listener and later ones are dropped. The flag also tells
     * the workers to stop, through isFailed.
     */
    public synchronized void reportError(Exception err) {
        if (!failed) {
            failed = true;
            notifyFailure(err);
        }
    }

    public File getTargetFile() {
        return targetFile;
    }

    public synchronized boolean isFailed() {
        return failed;
    }

    public boolean isDownloading() {
        return downloading;
    }
}
