// Stand-in for Huawei ML Kit: VoiceAliases, older speaker names mapped to the names the TTS cloud uses now.
// No renamed speaker is known here (the app names "en-US-st-2" directly), so the map starts empty.
package com.huawei.hms.mlsdk.net;

import java.util.HashMap;
import java.util.Map;

public final class VoiceAliases {
    public static final Map<String, String> map = new HashMap<>();

    private VoiceAliases() {
    }
}
