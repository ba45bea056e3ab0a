package com.brineria.xgntbkt.utilitis;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.MainApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The older pages' numbered request: "funcid" and the request's values, sent through
 * HttpRequestTask to the endpoint whose data that number reads. The reply reaches the callback
 * (the activity), which hands it to the current page as onResponseData(funcid, ...).
 */
public class ApiRequest {
    public String url;
    /** 1 = POST, the only method HttpRequestTask sends. */
    public int method = 1;
    public HashMap<String, String> params = new HashMap<>();
    private final HttpRequestTask.RequestCallback callback;

    public ApiRequest(HttpRequestTask.RequestCallback callback) {
        this.callback = callback;
    }

    public void setParams(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }

    /** Sends request number id with its values, named as its endpoint reads them, and the current book. */
    public void request(String id, String... values) {
        String[] route = route(Integer.parseInt(id));
        params.put("funcid", id);
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        for (int i = 0; i < values.length && i + 1 < route.length; i++) {
            params.put(route[i + 1], values[i]);
        }
        url = route[0];
        executeOnExecutor(TaskExecutors.taskExecutor);
    }

    /** Sends params (with "funcid") to url. */
    public void executeOnExecutor(Executor executor, String... unused) {
        new HttpRequestTask(url, Integer.parseInt(params.get("funcid")), params, callback).executeOnExecutor(executor);
    }

    /** The endpoint of a request number, then the names of its values in order. */
    private static String[] route(int id) {
        String base = "https://app.vendor.example/v3/bookdata/";
        switch (id) {
            case 33:
                return new String[]{base + "dictationword", "unitid"};
            case 100:
                return new String[]{base + "allunit"};
            case 110:
                return new String[]{base + "letterword", "letter", "type"};
            case 114:
                return new String[]{base + "dictationtext", "unitid"};
            case 120:
                return new String[]{base + "sheetlist", "sheetid"};
            case 136:
                return new String[]{base + "sheetitem", "sheetid"};
            case 137:
                return new String[]{base + "phonetic", "phoneticid"};
            case 138:
                return new String[]{base + "phoneticintro"};
            case 139:
                return new String[]{base + "phoneticexer", "phoneticid"};
            default:
                throw new IllegalArgumentException("no endpoint for request " + id);
        }
    }
}
