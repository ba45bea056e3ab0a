// Stand-in for the app's backend server: unit videos (课文视频) and songs (边学边唱): video units, video and song lists, timed tracks.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class VideoApi {
    private VideoApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/videounit", VideoApi::videounit);
        s.route("/v3/Lesson/videolist", VideoApi::videolist);
        s.route("/v3/Lesson/songlist", VideoApi::songlist);
        s.route("/v3/Lesson/videotrack", VideoApi::videotrack);
    }

    /** 79: [[unitId, en1, en2, cn, userType, coverFile, coverUrl]…] of param bookid. */
    static Object videounit(Request r) {
        int bookId = r.intParam("bookid", 0);
        return Units.rows(r, bookId, array(book(r, bookId), "units"));
    }

    /**
     * 106: [[videoId, name, fileName, fileUrl, mediaType, script]…] of param unitid in param bookid; param mediatype
     * 0 or more keeps that media type only (-1: all). A unit locked for the caller gives no rows.
     */
    static Object videolist(Request r) {
        int bookId = r.intParam("bookid", 0);
        int unitId = r.intParam("unitid", 0);
        for (JsonElement e : array(book(r, bookId), "units")) {
            JsonObject u = e.getAsJsonObject();
            if (Data.num(u, "id") != unitId) continue;
            if (Units.userType(r, bookId, Data.num(u, "free") > 0) <= 0) return new JsonArray();
            return rows(r, array(u, "videos"), r.intParam("mediatype", -1));
        }
        return new JsonArray();
    }

    /**
     * 80: rows as in videolist, the songs of param unitid (a lesson unit) in param bookid. The unit's lock is the
     * lesson unit's (lessons.json); a unit locked for the caller gives no rows.
     */
    static Object songlist(Request r) {
        int bookId = r.intParam("bookid", 0);
        int unitId = r.intParam("unitid", 0);
        JsonObject book = book(r, bookId);
        JsonObject songs = book == null ? null : book.getAsJsonObject("songs");
        if (songs == null || !songs.has(String.valueOf(unitId))) return new JsonArray();
        if (Units.userType(r, bookId, lessonUnitFree(r, bookId, unitId)) <= 0) return new JsonArray();
        return rows(r, songs.getAsJsonArray(String.valueOf(unitId)), r.intParam("mediatype", -1));
    }

    /**
     * 81: [[lineNo, startSec, endSec (0 = to the end), text, scoredText, cn, scoreFlag]…] of param videoid (a video
     * or a song); none for an item without tracks, whose script then serves.
     */
    static Object videotrack(Request r) {
        JsonObject item = findItem(r, r.intParam("videoid", 0));
        JsonArray rows = new JsonArray();
        if (item == null) return rows;
        int i = 0;
        for (JsonElement e : array(item, "tracks")) {
            JsonObject t = e.getAsJsonObject();
            rows.add(Reply.arr(++i, t.get("start").getAsDouble(), t.get("end").getAsDouble(), Data.str(t, "text"),
                    Data.str(t, "copy"), Data.str(t, "cn"), Data.num(t, "score")));
        }
        return rows;
    }

    private static JsonArray rows(Request r, JsonArray items, int mediaType) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : items) {
            JsonObject v = e.getAsJsonObject();
            int type = Data.num(v, "mediatype");
            if (mediaType >= 0 && type != mediaType) continue;
            String file = Data.str(v, "file");
            rows.add(Reply.arr(Data.num(v, "id"), Data.str(v, "name"), file, r.fileUrl(file), type,
                    Data.str(v, "script")));
        }
        return rows;
    }

    /** The video or song of this id in any book. */
    private static JsonObject findItem(Request r, int id) {
        JsonObject books = r.data().file("video.json").getAsJsonObject().getAsJsonObject("books");
        for (String key : books.keySet()) {
            JsonObject book = books.getAsJsonObject(key);
            for (JsonElement u : array(book, "units")) {
                for (JsonElement v : array(u.getAsJsonObject(), "videos")) {
                    if (Data.num(v.getAsJsonObject(), "id") == id) return v.getAsJsonObject();
                }
            }
            JsonObject songs = book.getAsJsonObject("songs");
            if (songs == null) continue;
            for (String unit : songs.keySet()) {
                for (JsonElement v : songs.getAsJsonArray(unit)) {
                    if (Data.num(v.getAsJsonObject(), "id") == id) return v.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Free flag of a lesson unit in lessons.json; a unit not found there counts as free. */
    private static boolean lessonUnitFree(Request r, int bookId, int unitId) {
        JsonObject books = r.data().file("lessons.json").getAsJsonObject().getAsJsonObject("books");
        JsonObject book = books == null ? null : books.getAsJsonObject(String.valueOf(bookId));
        for (JsonElement u : array(book, "units")) {
            if (Data.num(u.getAsJsonObject(), "id") == unitId) return Data.num(u.getAsJsonObject(), "free") > 0;
        }
        return true;
    }

    private static JsonObject book(Request r, int bookId) {
        return r.data().file("video.json").getAsJsonObject().getAsJsonObject("books")
                .getAsJsonObject(String.valueOf(bookId));
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonArray a = o == null ? null : o.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }
}
