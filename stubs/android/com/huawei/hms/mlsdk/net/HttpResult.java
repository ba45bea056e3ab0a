// Stand-in for Huawei ML Kit: HttpResult, what a request to the ML cloud came to (the reply, or an error code and message).
package com.huawei.hms.mlsdk.net;

import okhttp3.Response;

public class HttpResult {
    public int errorCode;
    public String errorMessage;
    public Response response;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public HttpResult withResponse(Response response) {
        this.response = response;
        return this;
    }
}
