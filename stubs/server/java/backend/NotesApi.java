// Stand-in for the app's backend server: notes (学霸笔记): note units and the notes of a unit.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotesApi {
    /** {{name}} in a note's HTML: the absolute URL of the served file name. */
    private static final Pattern FILE = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

    private NotesApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/noteunit", NotesApi::noteunit);
        s.route("/v3/bookdata/XBNotes", NotesApi::xbnotes);
    }

    /** 87: [[unitId, en1, en2, cn, userType, coverFile, coverUrl]…] of param bookid. */
    static Object noteunit(Request r) {
        int bookId = r.intParam("bookid", 0);
        return Units.rows(r, bookId, units(r, bookId));
    }

    /** 88: [[title HTML, content HTML]…] of param unitid; its pictures' src are absolute file URLs. */
    static Object xbnotes(Request r) {
        int unitId = r.intParam("unitid", 0);
        JsonObject books = r.data().file("notes.json").getAsJsonObject().getAsJsonObject("books");
        for (String bookKey : books.keySet()) {
            for (JsonElement e : books.getAsJsonObject(bookKey).getAsJsonArray("units")) {
                JsonObject unit = e.getAsJsonObject();
                if (Data.num(unit, "id") != unitId) continue;
                if (Units.userType(r, Integer.parseInt(bookKey), Data.num(unit, "free") > 0) <= 0) {
                    return Reply.error(1, "请先购买本书。");
                }
                JsonArray rows = new JsonArray();
                for (JsonElement n : unit.getAsJsonArray("notes")) {
                    JsonObject note = n.getAsJsonObject();
                    rows.add(Reply.arr(Data.str(note, "title"), withFileUrls(r, Data.str(note, "content"))));
                }
                return rows;
            }
        }
        return Reply.error(1, "没有找到该单元。");
    }

    private static String withFileUrls(Request r, String html) {
        Matcher m = FILE.matcher(html);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(r.fileUrl(m.group(1).trim())));
        m.appendTail(out);
        return out.toString();
    }

    /** The note units of a book in notes.json, empty for a book without notes. */
    private static JsonArray units(Request r, int bookId) {
        JsonObject book = r.data().file("notes.json").getAsJsonObject().getAsJsonObject("books")
                .getAsJsonObject(String.valueOf(bookId));
        return book == null ? new JsonArray() : book.getAsJsonArray("units");
    }
}
