// Stand-in for the app's backend server: words (单词趣背): word units, word lists with questions, progress, similar words, word groups and the word book.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class WordApi {
    /** Record kinds kept per user in the store. */
    static final String PROGRESS = "wordprogress", WORDBOOK = "wordbook";

    private WordApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/wordunit2", WordApi::wordunit2);
        s.route("/v3/bookdata/wordlist3", WordApi::wordlist3);
        s.route("/v3/userdata/doneword", WordApi::doneword);
        s.route("/v3/wordbook/addword", WordApi::addword);
        s.route("/v3/bookdata/wordsimilar", WordApi::wordsimilar);
        s.route("/v3/bookdata/wordgroup", WordApi::wordgroup);
        s.route("/v3/wordbook/getwordbook", WordApi::getwordbook);
    }

    /**
     * 24: [[UserType, UnitID, UnitName, UnitTitle, CNText, DoneCount, WordCount, Rightrate (×10000), WrongCount,
     * Read, Write, Use (0-5)]…] of param bookid, the statistics computed from the caller's stored progress.
     */
    static Object wordunit2(Request r) {
        int bookId = r.intParam("bookid", 0);
        JsonArray rows = new JsonArray();
        for (JsonElement e : units(r, bookId)) {
            JsonObject u = e.getAsJsonObject();
            int done = 0, total = 0, wrong = 0, readSum = 0, writeSum = 0, useSum = 0, useCount = 0;
            JsonArray words = u.getAsJsonArray("words");
            for (JsonElement w : words) {
                JsonObject p = progress(r, bookId, Data.num(w.getAsJsonObject(), "id"));
                if (p == null) continue;
                done++;
                int read = Data.num(p, "read"), write = Data.num(p, "write"), ex1 = Data.num(p, "ex1"), ex2 = Data.num(p, "ex2");
                for (int stars : new int[]{read, write, ex1, ex2}) {
                    if (stars < 0) continue;
                    total++;
                    if (stars <= 2) wrong++;
                }
                if (read >= 0) readSum += read;
                if (write >= 0) writeSum += write;
                for (int stars : new int[]{ex1, ex2}) {
                    if (stars < 0) continue;
                    useSum += stars;
                    useCount++;
                }
            }
            rows.add(Reply.arr(Units.userType(r, bookId, Data.num(u, "free") > 0), Data.num(u, "id"), Data.str(u, "name"),
                    Data.str(u, "title"), Data.str(u, "cn"), done, words.size(),
                    total > 0 ? Math.round((total - wrong) * 10000.0 / total) : 0, wrong,
                    done > 0 ? Math.round(readSum * 1.0 / done) : 0, done > 0 ? Math.round(writeSum * 1.0 / done) : 0,
                    useCount > 0 ? Math.round(useSum * 1.0 / useCount) : 0));
        }
        return rows;
    }

    /**
     * 25: the words of param unitid in param bookid, 43 columns each (see wordRow), with up to param count
     * questions of the QTypes in param type ("(1,2)"); with random=1 and more questions than that, a random choice
     * of them, in data order. A locked unit is refused.
     */
    static Object wordlist3(Request r) {
        int bookId = r.intParam("bookid", 0);
        JsonObject unit = unit(r, bookId, r.intParam("unitid", 0));
        if (unit == null) return Reply.error(1, "没有找到该单元。");
        if (Units.userType(r, bookId, Data.num(unit, "free") > 0) <= 0) return Reply.error(1, "请先购买本书。");
        List<Integer> types = new ArrayList<>();
        for (String t : r.param("type", "(1,2)").replaceAll("[()\\s]", "").split(",")) {
            if (!t.isEmpty()) types.add(Integer.parseInt(t));
        }
        boolean exercise = r.intParam("exercise", 1) > 0;
        int count = r.intParam("count", 2);
        boolean random = r.intParam("random", 0) > 0;
        JsonArray rows = new JsonArray();
        for (JsonElement e : unit.getAsJsonArray("words")) {
            JsonObject w = e.getAsJsonObject();
            List<JsonObject> picked = new ArrayList<>();
            if (exercise) {
                for (JsonElement q : w.getAsJsonArray("questions")) {
                    if (types.contains(Data.num(q.getAsJsonObject(), "type"))) picked.add(q.getAsJsonObject());
                }
                while (picked.size() > Math.max(0, count)) {
                    picked.remove(random ? (int) (Math.random() * picked.size()) : picked.size() - 1);
                }
            }
            JsonArray questions = new JsonArray();
            for (JsonObject q : picked) questions.add(questionRow(r, q));
            JsonArray row = wordRow(r, w);
            JsonObject p = progress(r, bookId, Data.num(w, "id"));
            row.add(p == null ? 0 : 1);
            for (String k : new String[]{"read100", "read", "write100", "write", "ex1", "ex1score", "ex2", "ex2score"}) {
                row.add(p == null ? -1 : Data.num(p, k));
            }
            row.add(-1);
            row.add(questions);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 26: stores the caller's latest result of param wordid (params read100, read, write100, write, ex1, ex1score,
     * ex2, ex2score; -1 = not done), replacing the word's earlier record. Payload empty.
     */
    static Object doneword(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        int bookId = r.intParam("bookid", 0), wordId = r.intParam("wordid", 0);
        JsonObject word = null;
        for (JsonElement e : units(r, bookId)) {
            for (JsonElement w : e.getAsJsonObject().getAsJsonArray("words")) {
                if (Data.num(w.getAsJsonObject(), "id") == wordId) word = w.getAsJsonObject();
            }
        }
        if (word == null) return Reply.error(1, "没有找到该单词。");
        JsonObject rec = new JsonObject();
        rec.addProperty("bookid", bookId);
        rec.addProperty("unitid", r.intParam("unitid", 0));
        rec.addProperty("wordid", wordId);
        for (String k : new String[]{"read100", "read", "write100", "write", "ex1", "ex1score", "ex2", "ex2score"}) {
            rec.addProperty(k, r.intParam(k, -1));
        }
        List<JsonObject> list = user.records(PROGRESS);
        synchronized (list) {
            list.removeIf(o -> Data.num(o, "bookid") == bookId && Data.num(o, "wordid") == wordId);
            list.add(rec);
        }
        return new JsonArray();
    }

    /** 72: adds param wordid to the caller's word book, or removes it when param unitid is -100; message "OK". */
    static Object addword(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        int wordId = r.intParam("wordid", 0);
        Found f = find(r, wordId);
        if (f == null) return Reply.error(1, "没有找到该单词。");
        List<JsonObject> list = user.records(WORDBOOK);
        synchronized (list) {
            boolean had = list.removeIf(o -> Data.num(o, "wordid") == wordId);
            if (r.intParam("unitid", 0) != -100) {
                JsonObject rec = new JsonObject();
                rec.addProperty("wordid", wordId);
                rec.addProperty("bookid", f.bookId);
                rec.addProperty("unitid", Data.num(f.unit, "id"));
                rec.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                list.add(rec);
            } else if (!had) {
                return Reply.ok(new JsonArray()).message("单词不在单词本中。");
            }
        }
        return Reply.ok(new JsonArray()).message("OK");
    }

    /** 73: [analysis, title] of param similarid. */
    static Object wordsimilar(Request r) {
        JsonObject s = words(r).getAsJsonObject("similar").getAsJsonObject(String.valueOf(r.intParam("similarid", 0)));
        if (s == null) return Reply.error(1, "没有找到近义词辨析。");
        return Reply.arr(Data.str(s, "analysis"), Data.str(s, "title"));
    }

    /** 74: ["title|content##title|content…"] of param groupid. */
    static Object wordgroup(Request r) {
        JsonArray g = words(r).getAsJsonObject("groups").getAsJsonArray(String.valueOf(r.intParam("groupid", 0)));
        if (g == null) return Reply.error(1, "没有找到词组。");
        List<String> pieces = new ArrayList<>();
        for (JsonElement e : g) pieces.add(e.getAsString());
        return Reply.arr(String.join("##", pieces));
    }

    /**
     * 75: [pageIndex, pageCount, total, countOnPage, rows] of the caller's word book, newest first, pages of param
     * pagesize; a row has 41 columns (see the method body).
     */
    static Object getwordbook(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "请先登录。");
        List<JsonObject> recs;
        List<JsonObject> list = user.records(WORDBOOK);
        synchronized (list) {
            recs = new ArrayList<>(list);
        }
        java.util.Collections.reverse(recs);
        int size = Math.max(1, r.intParam("pagesize", 20)), page = Math.max(1, r.intParam("pageindex", 1));
        int pages = (recs.size() + size - 1) / size;
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(recs.size(), page * size); i++) {
            JsonObject rec = recs.get(i);
            Found f = find(r, Data.num(rec, "wordid"));
            if (f == null) continue;
            JsonArray w = wordRow(r, f.word);
            JsonObject p = progress(r, f.bookId, Data.num(f.word, "id"));
            String from = (Data.str(f.unit, "name") + " " + Data.str(f.unit, "title")).trim();
            // 0 wordId, 1 bookId, 2 word, 3 meaning, 4 phonetic, 5-8 US/UK sound name and URL, 9-10 video name and
            // URL, 11-12 image name and URL, 13-14 -, 15 antonym, 16 synonym, 17 -, 18 collocation, 19 examples,
            // 20-21 example sound names and URLs, 22 spelling, 23-25 -, 26 forms, 27 note, 28 differ, 29 groups,
            // 30 similarId, 31 groupId, 32 time added, 33-35 read/write/use stars (-1 none), 36 source unit, 37-40 -.
            rows.add(Reply.arr(w.get(0), f.bookId, w.get(1), w.get(2), w.get(3), w.get(4), w.get(5), w.get(6), w.get(7),
                    w.get(8), w.get(9), w.get(10), w.get(11), "", "", w.get(14), w.get(15), "", w.get(17), w.get(18),
                    w.get(19), w.get(20), w.get(21), "", "", "", w.get(25), w.get(26), w.get(27), w.get(28), w.get(29),
                    w.get(30), Data.str(rec, "time"), p == null ? -1 : Data.num(p, "read"),
                    p == null ? -1 : Data.num(p, "write"), p == null ? -1 : Math.max(Data.num(p, "ex1"), Data.num(p, "ex2")),
                    from, "", "", "", ""));
        }
        return Reply.arr(page, pages, recs.size(), rows.size(), rows);
    }

    /**
     * The first 32 columns of a wordlist3 row: 0 wordId, 1 word, 2 meaning, 3 phonetic, 4-7 sound 1 and 2 name and
     * URL, 8-9 video name and URL, 10-11 image name and URL, 12-13 -, 14 antonym, 15 synonym, 16 derived,
     * 17 collocation, 18 examples ("en##cn" lines), 19-20 their sound names and URLs ("##"), 21 spelling,
     * 22-24 second example group (none), 25 forms, 26 note, 27 differ, 28 word-group titles ("##"), 29 similarId,
     * 30 groupId, 31 -.
     */
    private static JsonArray wordRow(Request r, JsonObject w) {
        StringBuilder examples = new StringBuilder(), sounds = new StringBuilder(), urls = new StringBuilder();
        for (JsonElement e : w.getAsJsonArray("examples")) {
            JsonObject x = e.getAsJsonObject();
            if (examples.length() > 0) {
                examples.append("\r\n");
                sounds.append("##");
                urls.append("##");
            }
            examples.append(Data.str(x, "en")).append("##").append(Data.str(x, "cn"));
            sounds.append(Data.str(x, "sound"));
            urls.append(url(r, Data.str(x, "sound")));
        }
        List<String> groups = new ArrayList<>();
        for (JsonElement g : w.getAsJsonArray("groups")) groups.add(g.getAsString());
        String us = Data.str(w, "us"), uk = Data.str(w, "uk"), video = Data.str(w, "video"), image = Data.str(w, "image");
        return Reply.arr(Data.num(w, "id"), Data.str(w, "word"), Data.str(w, "meaning"), Data.str(w, "phonetic"),
                us, url(r, us), uk, url(r, uk), video, url(r, video), image, url(r, image), "", "",
                Data.str(w, "antonym"), Data.str(w, "synonym"), Data.str(w, "derived"), Data.str(w, "collocation"),
                examples.toString(), sounds.toString(), urls.toString(), Data.str(w, "spelling"), "", "", "",
                Data.str(w, "forms"), Data.str(w, "note"), Data.str(w, "differ"), String.join("##", groups),
                Data.num(w, "similarId"), Data.num(w, "groupId"), 0);
    }

    /**
     * A question row: [0 -, 1 QType, 2 instruction, 3 "stem^hint", 4 items (CRLF), 5 item image URLs (CRLF, QType 2),
     * 6 answer, 7 media name, 8 media URL, 9 examine, 10 prompt].
     */
    private static JsonArray questionRow(Request r, JsonObject q) {
        int type = Data.num(q, "type");
        List<String> items = new ArrayList<>(), urls = new ArrayList<>();
        for (JsonElement i : q.getAsJsonArray("items")) {
            items.add(i.getAsString());
            if (type == 2) urls.add(r.fileUrl(i.getAsString()));
        }
        String media = Data.str(q, "media");
        return Reply.arr(0, type, Data.str(q, "instruction"), Data.str(q, "question"), String.join("\r\n", items),
                String.join("\r\n", urls), Data.str(q, "answer"), media, url(r, media), Data.str(q, "examine"),
                Data.str(q, "prompt"));
    }

    private static String url(Request r, String name) {
        return name.isEmpty() ? "" : r.fileUrl(name);
    }

    private static JsonObject words(Request r) {
        return r.data().file("words.json").getAsJsonObject();
    }

    /** The word units of a book in words.json, empty for a book without words. */
    private static JsonArray units(Request r, int bookId) {
        JsonObject book = words(r).getAsJsonObject("books").getAsJsonObject(String.valueOf(bookId));
        return book == null ? new JsonArray() : book.getAsJsonArray("units");
    }

    private static JsonObject unit(Request r, int bookId, int unitId) {
        for (JsonElement e : units(r, bookId)) {
            if (Data.num(e.getAsJsonObject(), "id") == unitId) return e.getAsJsonObject();
        }
        return null;
    }

    private static final class Found {
        int bookId;
        JsonObject unit, word;
    }

    /** The word of that id in any book, with its book and unit. */
    private static Found find(Request r, int wordId) {
        JsonObject books = words(r).getAsJsonObject("books");
        for (String key : books.keySet()) {
            for (JsonElement u : books.getAsJsonObject(key).getAsJsonArray("units")) {
                for (JsonElement w : u.getAsJsonObject().getAsJsonArray("words")) {
                    if (Data.num(w.getAsJsonObject(), "id") != wordId) continue;
                    Found f = new Found();
                    f.bookId = Integer.parseInt(key);
                    f.unit = u.getAsJsonObject();
                    f.word = w.getAsJsonObject();
                    return f;
                }
            }
        }
        return null;
    }

    /** The caller's stored progress of a word, or null. */
    private static JsonObject progress(Request r, int bookId, int wordId) {
        Store.User user = r.user();
        if (user == null) return null;
        List<JsonObject> list = user.records(PROGRESS);
        synchronized (list) {
            for (JsonObject o : list) {
                if (Data.num(o, "bookid") == bookId && Data.num(o, "wordid") == wordId) return o;
            }
        }
        return null;
    }
}
