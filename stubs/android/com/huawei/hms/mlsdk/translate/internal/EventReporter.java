// Stand-in for Huawei ML Kit: EventReporter, the SDK's usage events; kept per event name and written to the log.
package com.huawei.hms.mlsdk.translate.internal;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    private final Map<String, List<String>> events = new HashMap<>();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String event) {
        events.put(event, new ArrayList<>());
    }

    public synchronized void record(String event, int stage, Bundle bundle) {
        List<String> stages = events.get(event);
        if (stages == null) {
            stages = new ArrayList<>();
            events.put(event, stages);
        }
        stages.add(stage + ":" + bundle);
    }

    public synchronized void report(String event) {
        Log.i("EventReporter", event + " " + events.remove(event));
    }
}
