package com.huawei.hms.mlsdk.asr.sdk;

/**
 * Resource class R
 *
 */
public final class R {
    private R() {
    }

    /**
     * The class to store the ID of strings
     *
     */
    public static final class string {

        /**
         * Id of app name string
         */
        public static final int app_name = 2131689525;

        private string() {
        }
    }
}
