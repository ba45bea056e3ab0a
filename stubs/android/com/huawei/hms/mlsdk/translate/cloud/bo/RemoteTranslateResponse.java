// Stand-in for Huawei ML Kit: RemoteTranslateResponse, the JSON reply of the ML cloud's translate service.
package com.huawei.hms.mlsdk.translate.cloud.bo;

public class RemoteTranslateResponse {
    private String retCode;
    private String retMsg;
    private RemoteTranslatedResultData data;

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public RemoteTranslatedResultData getData() {
        return data;
    }
}
