// Stand-in for Huawei ML Kit: RemoteTranslatedResultData, the results part of a translate reply.
package com.huawei.hms.mlsdk.translate.cloud.bo;

import java.util.List;

public class RemoteTranslatedResultData {
    private List<RemoteTranslateResult> results;

    public List<RemoteTranslateResult> getResults() {
        return results;
    }
}
