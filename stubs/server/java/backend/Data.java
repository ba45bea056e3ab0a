// Stand-in for the app's backend server: reads its small data set (JSON files in stubs/server/data).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Data {
    private final Path dir;
    private final Map<String, JsonElement> cache = new ConcurrentHashMap<>();

    Data(Path dir) {
        this.dir = dir;
    }

    public Path dir() {
        return dir;
    }

    /** A data file parsed once. */
    public JsonElement file(String name) {
        return cache.computeIfAbsent(name, n -> {
            Path p = dir.resolve(n);
            if (!Files.isRegularFile(p)) throw new IllegalStateException("backend stand-in: no data file " + p);
            try {
                return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** app.json: terms, login texts, ads, paras, update offer, keys, HTML pages. */
    public JsonObject app() {
        return file("app.json").getAsJsonObject();
    }

    /** books.json "books": one object per book, with its column data under "columns". */
    public JsonArray books() {
        return file("books.json").getAsJsonObject().getAsJsonArray("books");
    }

    public JsonObject book(int id) {
        for (JsonElement b : books()) if (b.getAsJsonObject().get("id").getAsInt() == id) return b.getAsJsonObject();
        return null;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    public static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}
