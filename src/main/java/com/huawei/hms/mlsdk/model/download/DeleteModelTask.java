/*
 * Deletes one model's local copy as a Callable, so the manager's deleteModel can run it through
 * Tasks.callInBackground; call logs the model name, then passes the model to the manager's
 * download manager.
 */
package com.huawei.hms.mlsdk.model.download;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.util.StringUtils;

import java.util.concurrent.Callable;

public class DeleteModelTask implements Callable {

    public final MLLocalModelManager manager;

    public final MLRemoteModel model;

    public DeleteModelTask(MLLocalModelManager manager,MLRemoteModel model){
        this.manager = manager;
        this.model = model;
    }

    @Override
    public Object call() throws MLException {
        SmartLog.d("MLSDK_MODEL_MLLocalModelManager", StringUtils.builder("MLLocalModelManager::deleteModel delete: ")
            .append(model.getModelName()).toString());
        // Uses the static accessor because the download manager field is private to
        // MLLocalModelManager.
        MLLocalModelManager.getDownloadManager(manager).deleteModel(model);
        // Returns null since the manager exposes this result as Task<Void>.
        return null;
    }

}
