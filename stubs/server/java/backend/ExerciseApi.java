// Stand-in for the app's backend server: unit tests (单元测验) and the exercise book (错题本).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Data: exercises.json. What the app sends is kept per user as records: "exercise" holds the attempts
 * (op "init": the question ids of a new test, "submit": one answer, "unit": a unit result) and "exerbook"
 * the exercise-book changes (op "add" / "remove"), oldest first; the replies are worked out from them.
 */
final class ExerciseApi {
    /** The unitid that marks the exercise book. */
    private static final int BOOK_TAB = -200;

    private ExerciseApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/exerdata/exerunit", ExerciseApi::exerunit);
        s.route("/v3/exerdata/exerlist", ExerciseApi::exerlist);
        s.route("/v3/exerdata/exerinit", ExerciseApi::exerinit);
        s.route("/v3/exerdata/submitexer", ExerciseApi::submitexer);
        s.route("/v3/exerdata/submitexerunit", ExerciseApi::submitexerunit);
        s.route("/v3/exerdata/getlastexer", ExerciseApi::getlastexer);
        s.route("/v3/exerdata/getexerbook", ExerciseApi::getexerbook);
        s.route("/v3/exerdata/addexercise", ExerciseApi::addexercise);
    }

    /** 27: [[userType, unitId, unitName, unitTitle, nameCN, lastScore (tenths, -1 untested), rightRate]…] of param bookid. */
    static Object exerunit(Request r) {
        int bookId = r.intParam("bookid", 0);
        Store.User user = r.user();
        JsonArray rows = new JsonArray();
        for (JsonElement e : units(r, bookId)) {
            JsonObject u = e.getAsJsonObject();
            JsonObject result = unitResult(user, Data.num(u, "id"));
            rows.add(Reply.arr(userType(r, bookId, u), Data.num(u, "id"), Data.str(u, "name"), Data.str(u, "title"),
                    Data.str(u, "cn"), result == null ? -1 : Data.num(result, "score"),
                    result == null ? "0.0%" : Data.str(result, "rightrate")));
        }
        return rows;
    }

    /**
     * 28: [[ID, QType, Question, Items, ItemUrls (CRLF, types 2 and 6), Answer, Media, MediaUrl, Instruction, Note,
     * Prompt]…]: the questions of param unitid whose type is in param typelist, at most param count; with random=1
     * a random choice of them when there are more, in data order.
     */
    static Object exerlist(Request r) {
        int bookId = r.intParam("bookid", 0);
        JsonObject unit = unit(r, bookId, r.intParam("unitid", 0));
        if (unit == null) return Reply.error(1, "没有找到该单元。");
        if (userType(r, bookId, unit) <= 0) return Reply.error(1, "该单元需要购买后才能测验。");
        Set<Integer> types = new HashSet<>();
        for (String t : r.param("typelist").replaceAll("[()\\s]", "").split(",")) {
            if (!t.isEmpty()) types.add(Integer.parseInt(t));
        }
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement e : unit.getAsJsonArray("questions")) {
            if (types.isEmpty() || types.contains(Data.num(e.getAsJsonObject(), "type"))) chosen.add(e.getAsJsonObject());
        }
        int count = r.intParam("count", chosen.size());
        if (chosen.size() > count) {
            List<JsonObject> picked = new ArrayList<>(chosen);
            if (r.intParam("random", 0) == 1) Collections.shuffle(picked, new Random());
            picked = picked.subList(0, Math.max(count, 0));
            chosen.retainAll(picked);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject q : chosen) rows.add(row(r, q));
        return rows;
    }

    /** 46: a new test of param unitid begins with the question ids item0 … item(size-1). */
    static Object exerinit(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        JsonObject rec = record("init", r.intParam("unitid", 0));
        JsonArray ids = new JsonArray();
        for (int i = 0, n = r.intParam("size", 0); i < n; i++) ids.add(r.intParam("item" + i, 0));
        rec.add("items", ids);
        user.records("exercise").add(rec);
        return new JsonArray();
    }

    /** 29: one answer of the test of param unitid: exerindex, exerid, score5, score100 (tenths), answer. */
    static Object submitexer(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        JsonObject rec = record("submit", r.intParam("unitid", 0));
        rec.addProperty("exerindex", r.intParam("exerindex", -1));
        rec.addProperty("exerid", r.intParam("exerid", 0));
        rec.addProperty("score5", r.intParam("score5", -1));
        rec.addProperty("score100", r.intParam("score100", -1));
        rec.addProperty("answer", r.param("answer", "-1"));
        user.records("exercise").add(rec);
        return new JsonArray();
    }

    /** 30: the result of a test of param unitid: score (tenths of 0–100), rightrate ("70.0%"), usetimes (s). */
    static Object submitexerunit(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        JsonObject rec = record("unit", r.intParam("unitid", 0));
        rec.addProperty("score", r.intParam("score", 0));
        rec.addProperty("rightrate", r.param("rightrate", "0.0%"));
        rec.addProperty("usetimes", r.intParam("usetimes", 0));
        user.records("exercise").add(rec);
        return new JsonArray();
    }

    /**
     * 31: the last test of param unitid, its questions in their order with what was answered:
     * [[ID, QType, Question, Items, ItemUrls, Answer, Media, MediaUrl, Instruction, Note, Prompt, score5, score (tenths),
     * answer, 0]…];
     * unanswered ones give -1, -1, "-1". Empty when the unit was never tested.
     */
    static Object getlastexer(Request r) {
        Store.User user = r.user();
        int unitId = r.intParam("unitid", 0);
        List<Integer> ids = null;
        Map<Integer, JsonObject> answers = new HashMap<>();
        if (user != null) {
            for (JsonObject rec : snapshot(user.records("exercise"))) {
                if (Data.num(rec, "unitid") != unitId) continue;
                String op = Data.str(rec, "op");
                if (op.equals("init")) {
                    ids = new ArrayList<>();
                    for (JsonElement id : rec.getAsJsonArray("items")) ids.add(id.getAsInt());
                    answers.clear();
                } else if (op.equals("submit")) {
                    int index = Data.num(rec, "exerindex");
                    if (index < 0) continue;
                    if (ids == null) ids = new ArrayList<>();
                    while (ids.size() <= index) ids.add(0);
                    if (ids.get(index) == 0) ids.set(index, Data.num(rec, "exerid"));
                    answers.put(index, rec);
                }
            }
        }
        JsonArray rows = new JsonArray();
        if (ids == null) return rows;
        for (int i = 0; i < ids.size(); i++) {
            JsonObject q = question(r, ids.get(i));
            if (q == null) continue;
            JsonObject a = answers.get(i);
            rows.add(answered(r, q, a == null ? -1 : Data.num(a, "score5"), a == null ? -1 : Data.num(a, "score100"),
                    a == null ? "-1" : Data.str(a, "answer")));
        }
        return rows;
    }

    /** 76: the caller's exercise book, oldest first, in the rows of 31 with nothing answered yet. */
    static Object getexerbook(Request r) {
        JsonArray rows = new JsonArray();
        for (int id : book(r.user()).keySet()) {
            JsonObject q = question(r, id);
            if (q != null) rows.add(answered(r, q, -1, -1, "-1"));
        }
        return rows;
    }

    /** 77: param exerid into the exercise book, or out of it when param unitid is -200; message "OK". */
    static Object addexercise(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        int id = r.intParam("exerid", 0);
        if (question(r, id) == null) return Reply.error(1, "没有找到该题目。");
        int unitId = r.intParam("unitid", 0);
        JsonObject rec = record(unitId == BOOK_TAB ? "remove" : "add", unitId);
        rec.addProperty("exerid", id);
        user.records("exerbook").add(rec);
        return Reply.ok(new JsonArray()).message("OK");
    }

    /** The exercise book replayed from the records: question id to the unit it was added from, in adding order. */
    private static Map<Integer, Integer> book(Store.User user) {
        Map<Integer, Integer> book = new LinkedHashMap<>();
        if (user == null) return book;
        for (JsonObject rec : snapshot(user.records("exerbook"))) {
            int id = Data.num(rec, "exerid");
            if (Data.str(rec, "op").equals("add")) book.putIfAbsent(id, Data.num(rec, "unitid"));
            else book.remove(id);
        }
        return book;
    }

    /** The last unit result of a unit, or null. */
    private static JsonObject unitResult(Store.User user, int unitId) {
        JsonObject last = null;
        if (user == null) return null;
        for (JsonObject rec : snapshot(user.records("exercise"))) {
            if (Data.str(rec, "op").equals("unit") && Data.num(rec, "unitid") == unitId) last = rec;
        }
        return last;
    }

    private static JsonObject record(String op, int unitId) {
        JsonObject rec = new JsonObject();
        rec.addProperty("op", op);
        rec.addProperty("unitid", unitId);
        rec.addProperty("time", System.currentTimeMillis());
        return rec;
    }

    private static List<JsonObject> snapshot(List<JsonObject> records) {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** The 28 row of a question. */
    private static JsonArray row(Request r, JsonObject q) {
        int type = Data.num(q, "type");
        String items = Data.str(q, "items");
        StringBuilder urls = new StringBuilder();
        if ((type == 2 || type == 6) && !items.isEmpty()) {
            for (String item : items.split("\r\n")) {
                if (urls.length() > 0) urls.append("\r\n");
                urls.append(r.fileUrl(item));
            }
        }
        String media = Data.str(q, "media");
        return Reply.arr(Data.num(q, "id"), type, Data.str(q, "question"), items, urls.toString(), Data.str(q, "answer"),
                media, media.isEmpty() ? "" : r.fileUrl(media), Data.str(q, "instruction"), Data.str(q, "note"),
                Data.str(q, "prompt"));
    }

    /** The 31 / 76 row of a question with a result: the 28 row (exerBook downloads from its URLs) and four more. */
    private static JsonArray answered(Request r, JsonObject q, int score5, int score, String answer) {
        JsonArray row = row(r, q);
        row.addAll(Reply.arr(score5, score, answer, 0));
        return row;
    }

    /** The units of a book in exercises.json, empty for a book without unit tests. */
    private static JsonArray units(Request r, int bookId) {
        JsonObject book = books(r).getAsJsonObject(String.valueOf(bookId));
        return book == null ? new JsonArray() : book.getAsJsonArray("units");
    }

    private static JsonObject unit(Request r, int bookId, int unitId) {
        for (JsonElement e : units(r, bookId)) {
            if (Data.num(e.getAsJsonObject(), "id") == unitId) return e.getAsJsonObject();
        }
        return null;
    }

    /** A question of any book by its id, or null. */
    private static JsonObject question(Request r, int id) {
        JsonObject books = books(r);
        for (String bookKey : books.keySet()) {
            for (JsonElement u : books.getAsJsonObject(bookKey).getAsJsonArray("units")) {
                for (JsonElement q : u.getAsJsonObject().getAsJsonArray("questions")) {
                    if (Data.num(q.getAsJsonObject(), "id") == id) return q.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject books(Request r) {
        return r.data().file("exercises.json").getAsJsonObject().getAsJsonObject("books");
    }

    /** UserType of a unit: 100 when the calling user bought the book, else 1 for a free unit and 0 for a locked one. */
    private static int userType(Request r, int bookId, JsonObject unit) {
        return Units.userType(r, bookId, Data.num(unit, "free") > 0);
    }
}
