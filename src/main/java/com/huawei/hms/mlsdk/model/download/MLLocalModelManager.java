package com.huawei.hms.mlsdk.model.download;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.impl.ModelDownloadManager;

import java.io.File;
import java.util.Set;

/**
 * ModelManager is a management class for managing cloud models between cloud and local data.
 *
 * @see MLRemoteModel
 */
public class MLLocalModelManager {
    /**
     * Built once and shared by every download call that omits a strategy.
     */
    private static final MLModelDownloadStrategy defaultStrategy = new MLModelDownloadStrategy.Factory().create();

    private ModelDownloadManager modelDownloadManager;

    private static volatile MLLocalModelManager instance;

    private MLLocalModelManager(MLApplication app) {
        modelDownloadManager = new ModelDownloadManager(app.getAppContext());
    }

    /**
     * Obtain the default strategy for downloading a model.
     *
     * @return ModelDownloadStrategy
     * @see MLModelDownloadStrategy
     */
    public static MLModelDownloadStrategy getDefaultStrategy() {
        return defaultStrategy;
    }

    /**
     * Obtain an instance of ModelManager to manage cloud models.
     *
     * @return ModelManager
     */
    @KeepOriginal
    public static MLLocalModelManager getInstance() {
        return getInstance(MLApplication.getInstance());
    }

    /**
     * Obtain an instance of ModelManager to manage cloud models.
     *
     * @return ModelManager
     */
    @KeepOriginal
    public static MLLocalModelManager getInstance(MLApplication app) {
        // The null check runs before the instance check, so a null app is rejected even after the
        // singleton exists.
        if (app == null) {
            throw new IllegalArgumentException("MLLocalModelManager::getInstance param is null");
        }
        // Double-checked locking: the unsynchronized read keeps later calls lock-free, and the
        // second check under the lock stops two threads that both saw null from building two
        // managers. This relies on instance being volatile.
        if (instance == null) {
            synchronized (MLLocalModelManager.class) {
                if (instance == null) {
                    // The app argument is used only here; once an instance exists, later calls
                    // with a different app still get the first one.
                    instance = new MLLocalModelManager(app);
                }
            }
        }

        return instance;
    }

    /**
     * Delete a cloud model from local.
     *
     * @param model ModelInfo
     */
    @KeepOriginal
    public Task<Void> deleteModel(final MLRemoteModel model) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::deleteModel param is null");
        }

        // Arguments are checked on the caller's thread, so a bad call throws at once instead of
        // yielding a failed Task; the deletion itself runs in the background.
        return Tasks.callInBackground(new DeleteModelTask(this,model));
    }

    /**
     * Download a model using the default download strategy.
     *
     * @param model ModelInfo
     * @see MLModelDownloadStrategy
     */
    @KeepOriginal
    public Task<Void> downloadModel(MLRemoteModel model) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::downloadModel param is null");
        }

        return downloadModel(model, defaultStrategy);
    }

    /**
     * Download a model to the local device using a download policy.
     *
     * @param model    ModelInfo
     * @param strategy ModelDownloadStrategy
     * @see MLModelDownloadStrategy
     */
    @KeepOriginal
    public Task<Void> downloadModel(MLRemoteModel model, MLModelDownloadStrategy strategy) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::downloadModel param is null");
        }
        // The strategy is passed on unchecked; each overload validates only model.
        return downloadModel(model, strategy, null);
    }

    /**
     * Download A model to the local device using a download policy. When the model is downloaded, notify the monitor.
     *
     * @param model    ModelInfo
     * @param strategy ModelDownloadStrategy
     * @param listener MLModelDownloadListener
     * @see MLModelDownloadStrategy
     */
    @KeepOriginal
    public Task<Void> downloadModel(MLRemoteModel model, MLModelDownloadStrategy strategy, final MLModelDownloadListener listener) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::downloadModel param is null");
        }

        return Tasks.callInBackground(new DownloadModelTask(this,model,strategy,listener));
    }

    /**
     * get models for local specify type.
     *
     * @param modelClass the type of model
     * @return the models of the local from the specify type.
     */
    @KeepOriginal
    public <T extends MLRemoteModel> Task<Set<T>> getModels(final Class<T> modelClass) {
        if (modelClass == null) {
            throw new IllegalArgumentException("MLLocalModelManager::getModels param is null");
        }

        return Tasks.callInBackground(new GetModelsTask(this,modelClass));
    }

    /**
     * get the model file.
     *
     * @param model MLRemoteModel
     * @return the recent model file.
     */
    @KeepOriginal
    public Task<File> getRecentModelFile(final MLRemoteModel model) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::getRecentModelFile param is null");
        }

        return Tasks.callInBackground(new GetRecentModelFileTask(this,model));
    }

    /**
     * get the model file.
     *
     * @param model MLRemoteModel
     * @return the recent model file.
     */
    @KeepOriginal
    public File getSyncRecentModelFile(final MLRemoteModel model) throws MLException {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::getRecentModelFile param is null");
        }

        // Unlike getRecentModelFile, this runs on the calling thread and lets MLException reach
        // the caller directly.
        return  modelDownloadManager.getRecentModelFile(model);
    }

    /**
     * whether the model is exist.
     *
     * @param model MLRemoteModel
     * @return result of the model exist.
     */
    @KeepOriginal
    public Task<Boolean> isModelExist(final MLRemoteModel model) {
        if (model == null) {
            throw new IllegalArgumentException("MLLocalModelManager::isModelExist param is null");
        }

        return Tasks.callInBackground(new IsModelExistTask(this,model));
    }

    /**
     * Obtain the download manager of the given instance.
     *
     */
    public static ModelDownloadManager getDownloadManager(MLLocalModelManager manager) {
        // Static accessor that lets the task classes reach the private download manager; manager
        // is not checked for null.
        return manager.modelDownloadManager;
    }

}
