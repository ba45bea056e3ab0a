// Stand-in for the app's backend server: lessons (干货课堂): lesson units, lesson lists, timed slides and timed exercises.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class LessonApi {
    private LessonApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/Lesson/lessonunit", LessonApi::lessonunit);
        s.route("/v3/Lesson/lessonlist2", LessonApi::lessonlist2);
        s.route("/v3/Lesson/slide", LessonApi::slide);
        s.route("/v3/Lesson/slideexer", LessonApi::slideexer);
    }

    /** 97: [[unitId, en1, en2, cn, userType, coverFile, coverUrl]…] of param bookid. */
    static Object lessonunit(Request r) {
        int bookId = r.intParam("bookid", 0);
        return Units.rows(r, bookId, units(r, bookId));
    }

    /**
     * 98: [[LessonID, FileName, FileURL (with a query), LessonName, SubName, LessonInfo, TeacherInfo, UserType,
     * LessonType]…] of param unitid in param bookid.
     */
    static Object lessonlist2(Request r) {
        int bookId = r.intParam("bookid", 0);
        JsonObject unit = null;
        for (JsonElement e : units(r, bookId)) {
            if (Data.num(e.getAsJsonObject(), "id") == r.intParam("unitid", 0)) unit = e.getAsJsonObject();
        }
        if (unit == null) return Reply.error(1, "没有找到该单元。");
        boolean unitFree = Data.num(unit, "free") > 0;
        JsonArray rows = new JsonArray();
        for (JsonElement e : unit.getAsJsonArray("lessons")) {
            JsonObject l = e.getAsJsonObject();
            int id = Data.num(l, "id");
            rows.add(Reply.arr(id, Data.str(l, "file"), r.fileUrl(Data.str(l, "file")) + "?lessonid=" + id,
                    Data.str(l, "name"), Data.str(l, "sub"), Data.str(l, "info"), Data.str(l, "teacher"),
                    Units.userType(r, bookId, unitFree && Data.num(l, "free") > 0), Data.num(l, "type")));
        }
        return rows;
    }

    /** 99: [[index, timeSec, imageFile, imageUrl]…] of param lessonid. */
    static Object slide(Request r) {
        Object lesson = openLesson(r);
        if (lesson instanceof Reply) return lesson;
        JsonArray rows = new JsonArray();
        int i = 0;
        for (JsonElement e : ((JsonObject) lesson).getAsJsonArray("slides")) {
            JsonObject s = e.getAsJsonObject();
            String image = Data.str(s, "image");
            rows.add(Reply.arr(++i, Data.str(s, "time"), image, r.fileUrl(image)));
        }
        return rows;
    }

    /**
     * 100: [[index, timeSec, type, question, items (CRLF), item file URLs (CRLF, types 2 and 6), answer, mediaFile,
     * mediaUrl, "", note]…] of param lessonid.
     */
    static Object slideexer(Request r) {
        Object lesson = openLesson(r);
        if (lesson instanceof Reply) return lesson;
        JsonArray rows = new JsonArray();
        int i = 0;
        for (JsonElement e : ((JsonObject) lesson).getAsJsonArray("exercises")) {
            JsonObject x = e.getAsJsonObject();
            int type = Data.num(x, "type");
            boolean itemFiles = type == 2 || type == 6;
            StringBuilder items = new StringBuilder(), urls = new StringBuilder();
            for (JsonElement item : x.getAsJsonArray("items")) {
                if (items.length() > 0) {
                    items.append("\r\n");
                    if (itemFiles) urls.append("\r\n");
                }
                items.append(item.getAsString());
                if (itemFiles) urls.append(r.fileUrl(item.getAsString()));
            }
            String media = Data.str(x, "media");
            rows.add(Reply.arr(++i, Data.str(x, "time"), type, Data.str(x, "question"), items.toString(),
                    urls.toString(), Data.str(x, "answer"), media, media.isEmpty() ? "" : r.fileUrl(media), "",
                    Data.str(x, "note")));
        }
        return rows;
    }

    /** The units of a book in lessons.json, empty for a book without lessons. */
    private static JsonArray units(Request r, int bookId) {
        JsonObject book = r.data().file("lessons.json").getAsJsonObject().getAsJsonObject("books")
                .getAsJsonObject(String.valueOf(bookId));
        return book == null ? new JsonArray() : book.getAsJsonArray("units");
    }

    /** The lesson of param lessonid, or an error reply when there is none or it is locked for the caller. */
    private static Object openLesson(Request r) {
        int id = r.intParam("lessonid", 0);
        JsonObject books = r.data().file("lessons.json").getAsJsonObject().getAsJsonObject("books");
        for (String bookKey : books.keySet()) {
            for (JsonElement u : books.getAsJsonObject(bookKey).getAsJsonArray("units")) {
                JsonObject unit = u.getAsJsonObject();
                for (JsonElement l : unit.getAsJsonArray("lessons")) {
                    JsonObject lesson = l.getAsJsonObject();
                    if (Data.num(lesson, "id") != id) continue;
                    boolean free = Data.num(unit, "free") > 0 && Data.num(lesson, "free") > 0;
                    if (Units.userType(r, Integer.parseInt(bookKey), free) <= 0) return Reply.error(1, "请先购买本书。");
                    return lesson;
                }
            }
        }
        return Reply.error(1, "没有找到该课程。");
    }
}
