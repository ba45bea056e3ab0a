// Stand-in for the app's backend server: what a handler answers (envelope parts, or a raw body).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

public final class Reply {
    int status;
    String message = "ok";
    Integer type;
    String tag;
    JsonElement payload;
    String rawType;
    byte[] rawBody;

    private Reply() {
    }

    /** status 0; payload is a JsonElement or any value Gson turns into one (normally a JSON array). */
    public static Reply ok(Object payload) {
        Reply r = new Reply();
        r.payload = BackendServer.toJson(payload);
        return r;
    }

    /** status != 0 with a message the app shows. */
    public static Reply error(int status, String message) {
        Reply r = new Reply();
        r.status = status;
        r.message = message;
        return r;
    }

    /** A body sent as it is, outside the envelope (HTML page, download). */
    public static Reply raw(String contentType, byte[] body) {
        Reply r = new Reply();
        r.rawType = contentType;
        r.rawBody = body;
        return r;
    }

    public static Reply html(String html) {
        return raw("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Index 2 other than the echoed reqid (userlogin2 answers its retcode there). */
    public Reply type(int type) {
        this.type = type;
        return this;
    }

    /** Index 3 other than the echoed tag / nonce. */
    public Reply tag(String tag) {
        this.tag = tag;
        return this;
    }

    public Reply message(String message) {
        this.message = message;
        return this;
    }

    /** A JSON array of the given values (String, Number, Boolean, JsonElement, lists, ...). */
    public static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(o == null ? com.google.gson.JsonNull.INSTANCE : BackendServer.toJson(o));
        return a;
    }
}
