// Stand-in for Huawei ML Kit: SynthesisListener, told of synthesised audio and synthesis events.
package com.huawei.hms.mlsdk.net;

import android.os.Bundle;

public interface SynthesisListener {
    void onAudio(String sessionId, AudioResult result);

    void onEvent(String sessionId, int eventId, Bundle bundle);
}
