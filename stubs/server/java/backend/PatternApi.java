// Stand-in for the app's backend server: key patterns (重点句型): a book's units and a unit's patterns.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PatternApi {
    private PatternApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/allunit", PatternApi::allunit);
        s.route("/v3/Lesson/patternlist", PatternApi::patternlist);
    }

    /**
     * 107: the units of param bookid as JSON objects (read with Gson into pattern/UnitInfo):
     * [{_id, unitname, unittitle, namecn, photo, photourl, is_pattern}…]; is_pattern 0 = no patterns,
     * 1 = free, 2 = locked (the app unlocks it for a paid book or in review mode).
     */
    static Object allunit(Request r) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : units(r, r.intParam("bookid", 0))) {
            JsonObject u = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("_id", Data.num(u, "id"));
            row.addProperty("unitname", Data.str(u, "name"));
            row.addProperty("unittitle", Data.str(u, "title"));
            row.addProperty("namecn", Data.str(u, "cn"));
            String photo = Data.str(u, "photo");
            row.addProperty("photo", photo);
            row.addProperty("photourl", r.fileUrl(photo));
            row.addProperty("is_pattern", Data.num(u, "is_pattern"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 108: the patterns of param unitid: [[id, en, cn, audioFile, audioUrl, imageFile, imageUrl, mediatype 0,
     * videoFile, videoUrl, mediazh (CN lines, CRLF), mediaen ("startSec##endSec##en" lines, CRLF), notes]…].
     * A locked unit gives no rows unless the calling user bought its book or review mode is on.
     */
    static Object patternlist(Request r) {
        int unitId = r.intParam("unitid", 0);
        JsonObject books = r.data().file("pattern.json").getAsJsonObject().getAsJsonObject("books");
        JsonArray rows = new JsonArray();
        for (String bookKey : books.keySet()) {
            for (JsonElement e : books.getAsJsonObject(bookKey).getAsJsonArray("units")) {
                JsonObject unit = e.getAsJsonObject();
                if (Data.num(unit, "id") != unitId) continue;
                if (Data.num(unit, "is_pattern") > 1 && !unlocked(r, Integer.parseInt(bookKey))) return rows;
                for (JsonElement p : unit.getAsJsonArray("patterns")) {
                    JsonObject pattern = p.getAsJsonObject();
                    StringBuilder zh = new StringBuilder(), en = new StringBuilder();
                    for (JsonElement l : pattern.getAsJsonArray("lines")) {
                        JsonArray line = l.getAsJsonArray();
                        if (en.length() > 0) {
                            en.append("\r\n");
                            zh.append("\r\n");
                        }
                        en.append(line.get(0).getAsString()).append("##").append(line.get(1).getAsString())
                                .append("##").append(line.get(2).getAsString());
                        zh.append(line.get(3).getAsString());
                    }
                    String audio = Data.str(pattern, "audio"), image = Data.str(pattern, "image");
                    String video = Data.str(pattern, "video");
                    rows.add(Reply.arr(Data.num(pattern, "id"), Data.str(pattern, "en"), Data.str(pattern, "cn"),
                            audio, r.fileUrl(audio), image, r.fileUrl(image), 0,
                            video, video.isEmpty() ? "" : r.fileUrl(video), zh.toString(), en.toString(),
                            Data.str(pattern, "notes")));
                }
                return rows;
            }
        }
        return rows;
    }

    /** The units of a book in pattern.json, empty for a book without patterns. */
    private static JsonArray units(Request r, int bookId) {
        JsonObject book = r.data().file("pattern.json").getAsJsonObject().getAsJsonObject("books")
                .getAsJsonObject(String.valueOf(bookId));
        return book == null ? new JsonArray() : book.getAsJsonArray("units");
    }

    private static boolean unlocked(Request r, int bookId) {
        Store.User user = r.user();
        return r.store().reviewMode || (user != null && user.paidBooks.contains(bookId));
    }
}
