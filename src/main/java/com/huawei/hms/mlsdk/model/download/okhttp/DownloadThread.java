/*
 * Downloads one byte range of the target file on its own thread and writes it into place, as one
 * worker of a multi-range download run by OkHttpDownloader. run sends a Range request for this
 * worker's segment and streams the body through downloadFileImpl into the shared file at the
 * segment's offset. It tries the whole range up to three times. Each chunk written is added to the
 * owner's running total through addDownloaded, and a failed attempt takes its bytes back out.
 * Errors go to the owner's reportError, and the chunk loop polls isFailed so that a failure in any
 * worker stops this one.
 */
package com.huawei.hms.mlsdk.model.download.okhttp;

import com.huawei.hms.ml.common.utils.SmartLog;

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
 * Breakpoint Download Thread
 */
public class DownloadThread extends Thread {
    private final OkHttpClient client;

    private final OkHttpDownloader task;

    /**
     * One-based segment index: segment n covers bytes segmentSize*(n-1) through segmentSize*n-1.
     */
    private final int threadId;

    private final long segmentSize;

    /**
     * Bytes written in the current attempt only. It is reset before each attempt so that a failed
     * attempt can be subtracted from the owner's total.
     */
    private long downloaded = 0;

    /**
     * @param client okhttp Client
     * @param task downloader
     * @param threadId current thread id
     * @param segmentSize segment Size
     */
    public DownloadThread(OkHttpClient client, OkHttpDownloader task, int threadId, long segmentSize) {
        super();
        this.client = client;
        this.task = task;
        this.threadId = threadId;
        this.segmentSize = segmentSize;
    }

    @Override
    public void run() {
        long enPo = calculateStartPosition();
        // Inclusive end byte of this segment. With segmentSize 4, thread 3 asks for bytes=8-11; on
        // a 10-byte file that reaches past the end, and a 206 reply then stops at the last byte.
        long pos = segmentSize * threadId - 1;
        SmartLog.d(
                "MLSDK_MODEL_OkHttpDownloadThread",
                DownloadLog.newBuilder("thread ").append(threadId).append(" end position:").append(pos).toString());
        Request request;
        Request.Builder httpRequestBuilder;
        Call call;
        String url = task.getUrl();
        boolean down = false;
        // Up to three attempts; the loop ends early once an attempt returns true.
        for (int i = 0; (!down) && i < 3; i++) {
            httpRequestBuilder = new Request.Builder().url(url);
            String stringBuilder = "bytes=" + enPo + "-" + pos;
            httpRequestBuilder.header("RANGE", stringBuilder);
            request = httpRequestBuilder.get().build();
            call = client.newCall(request);
            Response response;
            try {
                response = call.execute();
                // Only 206 Partial Content is accepted, because a 200 carries the whole file
                // rather than this range. Any other status fails the whole task at once, without
                // another attempt.
                if (HttpURLConnection.HTTP_PARTIAL != response.code()) {
                    response.close();
                    Exception err = new Exception("OkHttpDownloadThread failed");
                    task.reportError(err);
                    return;
                }
                downloaded = 0;
                ResponseBody responseBody = response.body();

                down = downloadFileImpl(response, responseBody);
                if (down) {
                    SmartLog.d(
                            "MLSDK_MODEL_OkHttpDownloadThread",
                            DownloadLog.newBuilder("Thread ")
                                    .append(threadId)
                                    .append(" download complete ")
                                    .append(downloaded)
                                    .append(" in ")
                                    .append(segmentSize)
                                    .toString());
                } else {
                    // Takes this attempt's bytes back out of the shared total, because the next
                    // attempt rewrites the same range from its start.
                    task.addDownloaded(downloaded * -1);
                    SmartLog.w(
                            "MLSDK_MODEL_OkHttpDownloadThread",
                            "ThreadId: " + threadId + " download failed, retry " + (i + 1) + " times");
                }
            } catch (IOException err) {
                // A request that throws, as opposed to a body read that fails, ends this worker
                // without another attempt.
                Exception exception = new Exception("OkHttpDownloadThread failed");
                task.reportError(exception);
                return;
            }
        }
        // All three attempts returned false.
        if (!down) {
            Exception err = new Exception("OkHttpDownloadThread failed");
            task.reportError(err);
        }
    }

    /**
     * Writes one response body into the target file from this segment's start offset. Returns
     * false if the file cannot be opened or a read throws.
     */
    private boolean downloadFileImpl(Response response, ResponseBody responseBody) {
        RandomAccessFile threadfile;
        int length = 2048;
        try {
            // rwd mode writes each chunk's content through to storage. Each worker opens its own
            // handle on the same file, which the owner has already sized.
            threadfile = new RandomAccessFile(task.getTargetFile(), "rwd");
            long s = calculateStartPosition();
            // A new RandomAccessFile already points at offset 0, so thread 1 needs no seek.
            if (s != 0) {
                threadfile.seek(s);
            }
        } catch (IOException e) {
            SmartLog.e("MLSDK_MODEL_OkHttpDownloadThread", "downloadFileImpl create RandomAccessFile failed");
            response.close();
            return false;
        }
        byte[] buffer = new byte[length];
        InputStream inputStream = responseBody.source().inputStream();
        int hasRead;
        try {
            while (true) {
                // Checked before every 2048-byte read, so a failure reported by another worker
                // stops this one within one chunk.
                if (task.isFailed()) {
                    break;
                }
                hasRead = inputStream.read(buffer);
                if (hasRead == -1) {
                    break;
                }
                threadfile.write(buffer, 0, hasRead);
                downloaded += hasRead;
                // Progress goes to the owner per chunk, not at the end, so the owner's completion
                // check counts bytes from all workers as they arrive.
                task.addDownloaded(hasRead);
            }
        } catch (IOException err) {
            SmartLog.w(
                    "MLSDK_MODEL_OkHttpDownloadThread",
                    DownloadLog.newBuilder("ThreadID: ")
                            .append(threadId)
                            .append(" download filed, already download: ")
                            .append(downloaded)
                            .toString());
            return false;
        }finally {
            // Runs after both success and read failure, and releases the file handle and the HTTP
            // connection.
            try {
                threadfile.close();
                inputStream.close();
                response.close();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_OkHttpDownloadThread", "downloadFileImpl close failed");
            }
        }
        return true;
    }


    /**
     * Start offset of this segment: thread 1 starts at 0 and thread 2 at segmentSize.
     */
    private long calculateStartPosition() {
        long stPos = segmentSize * (threadId - 1);
        SmartLog.d("MLSDK_MODEL_OkHttpDownloadThread", "thread " + threadId + " start position:" + stPos);
        return stPos;
    }
}
