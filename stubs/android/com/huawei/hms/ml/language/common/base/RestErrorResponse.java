// Stand-in for Huawei ML Kit: RestErrorResponse, the error body of an ML cloud reply.
package com.huawei.hms.ml.language.common.base;

public class RestErrorResponse {
    private String retCode;
    private String retMsg;

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }
}
