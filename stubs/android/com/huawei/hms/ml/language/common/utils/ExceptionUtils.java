// Stand-in for Huawei ML Kit: ExceptionUtils, which turns any failure into an MLException.
package com.huawei.hms.ml.language.common.utils;

import com.huawei.hms.mlsdk.common.MLException;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static MLException getMlException(Exception e) {
        if (e instanceof MLException) {
            return (MLException) e;
        }
        return new MLException(String.valueOf(e.getMessage()), MLException.INNER);
    }
}
