// Stand-in for Huawei ML Kit: ModelQueryRequest, the body of a TTS model query (serialised to JSON by HttpUtils).
package com.huawei.hms.mlsdk.tts.download.data;

public class ModelQueryRequest {
    public final String modelName;
    public final String language;
    public final String deviceId;
    public final int modelLevel;
    public final int modelType;

    public ModelQueryRequest(String modelName, String language, String deviceId, int modelLevel, int modelType) {
        this.modelName = modelName;
        this.language = language;
        this.deviceId = deviceId;
        this.modelLevel = modelLevel;
        this.modelType = modelType;
    }
}
