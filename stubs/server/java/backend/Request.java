// Stand-in for the app's backend server: one parsed request (query, form, JSON, gzip and multipart bodies).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class Request {

    /** One uploaded file part of a multipart body. */
    public static final class Part {
        public final String name, fileName, contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final BackendServer server;
    public final String method, path;
    /** Query, form, JSON and multipart text fields, body values over query values. */
    public final Map<String, String> params;
    /** Multipart file parts by field name. */
    public final Map<String, Part> files;
    private final String host;
    private final String nonce = BackendServer.nonce();

    private Request(BackendServer server, String method, String path, String host,
                    Map<String, String> params, Map<String, Part> files) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.host = host;
        this.params = Collections.unmodifiableMap(params);
        this.files = Collections.unmodifiableMap(files);
    }

    static Request read(BackendServer server, HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Part> files = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String enc = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding")).toLowerCase(Locale.ROOT);
        if (enc.contains("gzip") || (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase(Locale.ROOT).contains("multipart/form-data")) {
            parseMultipart(body, type, params, files);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else {
                parseForm(text, params);
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return new Request(server, ex.getRequestMethod(), ex.getRequestURI().getPath(),
                host == null || host.isEmpty() ? server.baseUrl().substring(7) : host, params, files);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, Part> files) {
        String boundary = attr(type, "boundary");
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = end;
            if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n') to -= 2;
            byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
            String name = null, fileName = null, ctype = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) files.put(name, new Part(name, fileName, ctype, content));
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    /** Value of {@code key=value} or {@code key="value"} inside a header line. */
    private static String attr(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public String param(String key) {
        return param(key, "");
    }

    public String param(String key, String def) {
        String v = params.get(key);
        return v == null ? def : v;
    }

    public int intParam(String key, int def) {
        try {
            return Integer.parseInt(param(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The caller's request id ({@code reqid}), echoed at index 2 of the envelope. */
    public int reqid() {
        return intParam("reqid", 0);
    }

    /** The caller's {@code tag}, or a fresh nonce when none was sent; echoed at index 3. */
    public String tag() {
        String t = params.get("tag");
        return t != null ? t : nonce;
    }

    /** {@code http://<Host header>}, so URLs in replies work with any port. */
    public String baseUrl() {
        return "http://" + host;
    }

    /** Absolute URL of a placeholder media file served at {@code <base>/files/<name>}. */
    public String fileUrl(String name) {
        return baseUrl() + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    public Store store() {
        return server.store();
    }

    public Data data() {
        return server.data();
    }

    /**
     * The calling user: param {@code userid} (&gt; 0), else the user of param {@code deviceid}, else the user who
     * logged in last (the stand-in serves one app at a time). Null when none is known.
     */
    public Store.User user() {
        Store s = store();
        int id = intParam("userid", 0);
        Store.User u = id > 0 ? s.user(id) : null;
        if (u == null && !param("deviceid").isEmpty()) u = s.userForDevice(param("deviceid"));
        return u != null ? u : s.lastUser();
    }
}
