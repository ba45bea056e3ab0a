// Stand-in for Huawei ML Kit: DownloadListener, told how a model download goes (OkHttpDownloader calls it).
package com.huawei.hms.mlsdk.model.download.okhttp;

import java.io.File;

public interface DownloadListener {
    void onDownloadComplete(String modelName, File file);

    void onFailure(String modelName, Exception e);

    void onProgress(long downloaded, long total);
}
