package com.huawei.hms.mlsdk.model.download.okhttp;

import app.common.text.AudioConverter;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.IOException;

/**
 * Tool format for downloading log information
 */
public class DownloadLog {
    /**
     * used to create StringBuilder
     *
     * @param str initial text
     * @return return new StringBuilder
     */
    public static StringBuilder newBuilder(String str) {
        // Builder creation is delegated to AudioConverter; callers append further parts and call
        // toString themselves.
        return AudioConverter.newBuilder(str);
    }

    /**
     * io Error Log output
     *
     * @param err err
     * @param err2 StringBuilder the error message is appended to
     * @param stringBuilder log tag
     */
    public static void logIoError(IOException err, StringBuilder err2, String stringBuilder) {
        // The caller's builder is changed in place, and a null exception message is appended as
        // the text "null".
        err2.append(err.getMessage());
        // The third parameter is used as the log tag and the builder's text as the message.
        SmartLog.e(stringBuilder, err2.toString());
    }
}
