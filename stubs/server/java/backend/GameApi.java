// Stand-in for the app's backend server: games (趣味游戏): parameters, link / crossword units, boards and results.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class GameApi {
    /** gametype values: the link game (连连看) and the crossword (纵横字谜). */
    private static final int LINK = 0, CROSS = 1;

    private GameApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/game/gamepara", GameApi::gamepara);
        s.route("/v3/game/gameunit", GameApi::gameunit);
        s.route("/v3/game/gamelink", GameApi::gamelink);
        s.route("/v3/game/gamecross", GameApi::gamecross);
        s.route("/v3/game/gamelinkfinish", GameApi::gamelinkfinish);
    }

    /** 103: [[linkBaseSec, linkDecay%, crossBaseSec, crossDecay%, crossFilled%, crossFilledDecay%]]. */
    static Object gamepara(Request r) {
        return Reply.arr(games(r).getAsJsonArray("para"));
    }

    /**
     * 56: the totals row of level mode [0, 0, "", rate, levels passed], then one row per unit of param gametype in
     * param bookid: [id (negated while locked), 1, name, rate 0-10000, seconds], rate and seconds from the caller's
     * latest result of that unit (0 before any).
     */
    static Object gameunit(Request r) {
        int bookId = r.intParam("bookid", 0);
        int type = r.intParam("gametype", LINK) == CROSS ? CROSS : LINK;
        List<JsonObject> results = results(r);
        JsonArray rows = new JsonArray();
        int levelRate = 0, levels = 0;
        for (JsonObject o : results) {
            if (Data.num(o, "bookid") != bookId || Data.num(o, "gametype") != type || Data.num(o, "unitid") != 0) continue;
            levelRate = Data.num(o, "rate");
            levels = Math.max(levels, Data.num(o, "times"));
        }
        rows.add(Reply.arr(0, 0, "", levelRate, levels));
        for (JsonElement e : units(r, bookId, type)) {
            JsonObject u = e.getAsJsonObject();
            int id = Data.num(u, "id");
            int rate = 0, seconds = 0;
            for (JsonObject o : results) {
                if (Data.num(o, "bookid") != bookId || Data.num(o, "gametype") != type || Data.num(o, "unitid") != id) continue;
                rate = Data.num(o, "rate");
                seconds = Data.num(o, "times");
            }
            rows.add(Reply.arr(open(r, bookId, u) ? id : -id, 1, Data.str(u, "name"), rate, seconds));
        }
        return rows;
    }

    /**
     * 57: [[left, right]…]: the pairs of param unitid in param bookid, or with unitid 0 (level mode) levelPairs pairs
     * dealt in turn from all the book's link pairs, starting at level param index.
     */
    static Object gamelink(Request r) {
        int bookId = r.intParam("bookid", 0);
        int unitId = r.intParam("unitid", 0);
        if (unitId == 0) {
            JsonArray pool = new JsonArray();
            for (JsonElement e : units(r, bookId, LINK)) pool.addAll(e.getAsJsonObject().getAsJsonArray("pairs"));
            if (pool.size() == 0) return Reply.error(1, "本书没有游戏。");
            int count = Math.min(pool.size(), games(r).get("levelPairs").getAsInt());
            int start = (int) ((long) Math.max(0, r.intParam("index", 0)) * count % pool.size());
            JsonArray rows = new JsonArray();
            for (int i = 0; i < count; i++) rows.add(pool.get((start + i) % pool.size()));
            return rows;
        }
        Object unit = openUnit(r, bookId, unitId, LINK);
        return unit instanceof Reply ? unit : ((JsonObject) unit).getAsJsonArray("pairs");
    }

    /**
     * 59: one flat array, 1-based as the crossword page reads it: 1 unit id, 2 level, 3 layout, 4/5 word1/tip1, 6-8
     * x1-x3, 9/10 word2/tip2, 11/12 y1/y2, 14/15 word3/tip3, 16 y3, 19/20 word4/tip4, 21-23 z1-z3, 24/25 word5/tip5,
     * 26/27 w1/w2, 29/30 word6/tip6, 31 v1 (13, 17, 18, 28: 0). Unit param unitid, or with unitid 0 (level mode) the
     * crossLevels entry of level param index.
     */
    static Object gamecross(Request r) {
        int bookId = r.intParam("bookid", 0);
        int unitId = r.intParam("unitid", 0);
        int level = Math.max(0, r.intParam("index", 0));
        JsonObject c;
        if (unitId == 0) {
            JsonObject book = games(r).getAsJsonObject("books").getAsJsonObject(String.valueOf(bookId));
            JsonArray levels = book == null ? null : book.getAsJsonArray("crossLevels");
            if (levels == null || levels.size() == 0) return Reply.error(1, "本书没有游戏。");
            c = levels.get(level % levels.size()).getAsJsonObject();
        } else {
            Object unit = openUnit(r, bookId, unitId, CROSS);
            if (unit instanceof Reply) return unit;
            c = ((JsonObject) unit).getAsJsonObject("crossword");
            level = -1;
        }
        return Reply.arr(unitId, level, Data.num(c, "layout"),
                Data.str(c, "word1"), Data.str(c, "tip1"), Data.num(c, "x1"), Data.num(c, "x2"), Data.num(c, "x3"),
                Data.str(c, "word2"), Data.str(c, "tip2"), Data.num(c, "y1"), Data.num(c, "y2"), 0,
                Data.str(c, "word3"), Data.str(c, "tip3"), Data.num(c, "y3"), 0, 0,
                Data.str(c, "word4"), Data.str(c, "tip4"), Data.num(c, "z1"), Data.num(c, "z2"), Data.num(c, "z3"),
                Data.str(c, "word5"), Data.str(c, "tip5"), Data.num(c, "w1"), Data.num(c, "w2"), 0,
                Data.str(c, "word6"), Data.str(c, "tip6"), Data.num(c, "v1"));
    }

    /**
     * 58: stores the caller's result (bookid, unitid (0 = level mode), times (seconds, or levels in level mode), rate
     * 0-10000, gametype); gameunit shows it. Payload empty.
     */
    static Object gamelinkfinish(Request r) {
        int bookId = r.intParam("bookid", 0);
        int type = r.intParam("gametype", LINK) == CROSS ? CROSS : LINK;
        int unitId = r.intParam("unitid", -1);
        boolean known = unitId == 0;
        for (JsonElement e : units(r, bookId, type)) known |= Data.num(e.getAsJsonObject(), "id") == unitId;
        if (!known) return Reply.error(1, "没有找到该单元。");
        JsonObject o = new JsonObject();
        o.addProperty("bookid", bookId);
        o.addProperty("unitid", unitId);
        o.addProperty("gametype", type);
        o.addProperty("times", Math.max(0, r.intParam("times", 0)));
        o.addProperty("rate", Math.max(0, Math.min(10000, r.intParam("rate", 0))));
        Store.User user = caller(r, true);
        if (user != null) user.records("game").add(o);
        return new JsonArray();
    }

    private static JsonObject games(Request r) {
        return r.data().file("games.json").getAsJsonObject();
    }

    /** The link (type 0) or cross (type 1) units of a book, empty for a book without games. */
    private static JsonArray units(Request r, int bookId, int type) {
        JsonObject book = games(r).getAsJsonObject("books").getAsJsonObject(String.valueOf(bookId));
        JsonArray units = book == null ? null : book.getAsJsonArray(type == CROSS ? "cross" : "link");
        return units == null ? new JsonArray() : units;
    }

    /** A unit is open when it is free or the calling user bought the book. */
    private static boolean open(Request r, int bookId, JsonObject unit) {
        if (Data.num(unit, "free") > 0) return true;
        Store.User user = r.user();
        return user != null && user.paidBooks.contains(bookId);
    }

    /** The unit, or an error reply when there is none or it is locked for the caller. */
    private static Object openUnit(Request r, int bookId, int unitId, int type) {
        for (JsonElement e : units(r, bookId, type)) {
            JsonObject u = e.getAsJsonObject();
            if (Data.num(u, "id") != unitId) continue;
            return open(r, bookId, u) ? u : Reply.error(1, "请先购买本书。");
        }
        return Reply.error(1, "没有找到该单元。");
    }

    /** The caller; one the store does not know yet is made from param userid (&gt; 0) when create is set. */
    private static Store.User caller(Request r, boolean create) {
        Store.User user = r.user();
        int id = r.intParam("userid", 0);
        return user == null && create && id > 0 ? r.store().userOrCreate(id) : user;
    }

    /** A copy of the caller's stored game results, oldest first (empty for an unknown caller). */
    private static List<JsonObject> results(Request r) {
        Store.User user = caller(r, false);
        if (user == null) return new ArrayList<>();
        List<JsonObject> list = user.records("game");
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
