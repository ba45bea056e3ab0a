package app.base.net;

import java.util.Map;
import java.util.UUID;

/**
 * Completes the headers of a request to Microsoft's Translator service before they are sent: each
 * request gets its own X-ClientTraceId, the id the service logs the request under.
 */
public class RequestSigner {
    public void sign(Map<String, String> headers) {
        if (headers != null) {
            headers.put("X-ClientTraceId", UUID.randomUUID().toString());
        }
    }
}
