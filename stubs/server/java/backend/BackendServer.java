// Stand-in for the app's backend server: a small HTTP server on the JDK's com.sun.net.httpserver.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every {@code <base>/v3/<Group>/<name>} request is answered with the envelope
 * {@code [status, message, reqid, tag or nonce, payload]}; {@code <base>/files/<name>} serves placeholder media.
 */
public final class BackendServer {

    /** One endpoint. Returns a {@link Reply}, or any other value, which becomes the payload of an ok reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Store store = new Store();
    private final Data data;

    private BackendServer(int port) throws IOException {
        data = new Data(dataDir());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        registerAll(this);
    }

    /** Every group of endpoints registers itself here, one line per class. */
    private static void registerAll(BackendServer s) {
        StartApi.register(s);
        WordApi.register(s);
        ScoreApi.register(s);
        ExerciseApi.register(s);
        VideoApi.register(s);
        PatternApi.register(s);
        LessonApi.register(s);
        NotesApi.register(s);
        GameApi.register(s);
        AccountApi.register(s);
        PayApi.register(s);
        TextbookApi.register(s);
        DictApi.register(s);
        ShellApi.register(s);
        OldApi.register(s);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public Data data() {
        return data;
    }

    /** Adds or replaces the handler of one path, e.g. {@code route("/v3/Serve/userlogin2", h)}; case is ignored. */
    public BackendServer route(String path, Handler handler) {
        routes.put(path.toLowerCase(Locale.ROOT), handler);
        return this;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /** Data folder: system property backend.data, else stubs/server/data under the working directory. */
    static Path dataDir() {
        String p = System.getProperty("backend.data");
        return Paths.get(p != null && !p.isEmpty() ? p : "stubs/server/data").toAbsolutePath();
    }

    static String nonce() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static JsonElement toJson(Object value) {
        if (value instanceof JsonElement) return (JsonElement) value;
        return value == null ? new JsonArray() : GSON.toJsonTree(value);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                String name = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
                Media.File f = name.isEmpty() || name.contains("..") ? null : Media.make(name);
                if (f == null) send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.contentType, f.bytes);
                return;
            }
            Request req = Request.read(this, ex);
            store.confirm(req.param("deviceid"), req.intParam("userid", 0));
            String key = path.toLowerCase(Locale.ROOT);
            Handler h = routes.get(key);
            if (h == null && !key.startsWith("/v3/")) h = routes.get("/v3" + key);
            Reply reply;
            if (h == null) {
                reply = Reply.error(1, "unknown endpoint");
            } else {
                try {
                    Object out = h.handle(req);
                    reply = out instanceof Reply ? (Reply) out : Reply.ok(out);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.error(2, "server error: " + e);
                }
            }
            if (reply.rawBody != null) {
                send(ex, 200, reply.rawType, reply.rawBody);
                return;
            }
            JsonArray env = new JsonArray();
            env.add(reply.status);
            env.add(reply.message);
            env.add(reply.type != null ? reply.type : req.reqid());
            env.add(reply.tag != null ? reply.tag : req.tag());
            env.add(reply.payload != null ? reply.payload : new JsonArray());
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
