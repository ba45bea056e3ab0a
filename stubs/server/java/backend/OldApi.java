// Stand-in for the app's backend server: the older screens (phonetics, letters, dictation, point-reading, phonics, word units, word videos).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class OldApi {
    private OldApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/allunit", OldApi::allunit);
        s.route("/v3/diandu2/getddsection", OldApi::getddsection);
        s.route("/v3/diandu2/getdialog", OldApi::getdialog);
        s.route("/v3/bookdata/dictationword", OldApi::dictationword);
        s.route("/v3/bookdata/dictationtext", OldApi::dictationtext);
        s.route("/v3/bookdata/sheetlist", OldApi::sheetlist);
        s.route("/v3/bookdata/sheetitem", OldApi::sheetitem);
        s.route("/v3/bookdata/letterword", OldApi::letterword);
        s.route("/v3/bookdata/phonetic", OldApi::phonetic);
        s.route("/v3/bookdata/phoneticintro", OldApi::phoneticintro);
        s.route("/v3/bookdata/phoneticexer", OldApi::phoneticexer);
        s.route("/v3/worddata/wordvideolist", OldApi::wordvideolist);
    }

    /**
     * 107 / old 100: PatternApi's unit objects of param bookid, each with the older screens' flags of that unit:
     * is_word, is_diandu, is_diandu2 (0 none, 1 free, 2 locked), wordcount, level1word..level3word and m_wordtype.
     */
    static Object allunit(Request r) {
        JsonArray rows = (JsonArray) PatternApi.allunit(r);
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            JsonObject unit = unit(r, row.get("_id").getAsInt());
            if (unit == null) continue;
            for (String key : new String[]{"is_word", "is_diandu", "is_diandu2", "wordcount", "level1word", "level2word", "level3word", "m_wordtype"}) {
                row.addProperty(key, Data.num(unit, key));
            }
        }
        return rows;
    }

    /**
     * 112: the point-reading sections of param unitid as objects {_id, sectionname, sectioncn, page_start, page_end,
     * photo, photourl}; none for a locked unit unless the caller bought its book or review mode is on.
     */
    static Object getddsection(Request r) {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(r, r.intParam("unitid", 0));
        if (unit == null || !open(r, unit)) return rows;
        for (JsonElement e : unit.getAsJsonArray("sections")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("_id", Data.num(s, "id"));
            row.addProperty("sectionname", Data.str(s, "name"));
            row.addProperty("sectioncn", Data.str(s, "cn"));
            row.addProperty("page_start", Data.num(s, "page_start"));
            row.addProperty("page_end", Data.num(s, "page_end"));
            row.addProperty("photo", Data.str(s, "photo"));
            row.addProperty("photourl", r.fileUrl(Data.str(s, "photo")));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 113: the dialog of param sectionid: [[0 sentenceId, 1 speaker, 2 -, 3 text, 4 mp3, 5 mp3Url, 6 start, 7 end
     * (seconds), 8-13 -, 14 analysis, 15 its URL, 16 second analysis, 17 its URL, 18 hasAnalysis, 19 roleType,
     * 20 roleName, 21 role audio, 22 its URL]…].
     */
    static Object getdialog(Request r) {
        JsonArray rows = new JsonArray();
        int sectionId = r.intParam("sectionid", 0);
        JsonObject units = old(r).getAsJsonObject("units");
        for (String key : units.keySet()) {
            JsonObject unit = units.getAsJsonObject(key);
            for (JsonElement e : unit.getAsJsonArray("sections")) {
                JsonObject s = e.getAsJsonObject();
                if (Data.num(s, "id") != sectionId) continue;
                if (!open(r, unit)) return rows;
                for (JsonElement d : s.getAsJsonArray("dialog")) {
                    JsonObject line = d.getAsJsonObject();
                    String mp3 = Data.str(line, "mp3"), analysis = Data.str(line, "analysis");
                    String roleAudio = "role_" + Data.num(line, "id") + ".mp3";
                    rows.add(Reply.arr(Data.num(line, "id"), Data.str(line, "speaker"), "", Data.str(line, "text"),
                            mp3, r.fileUrl(mp3), String.valueOf(line.get("start").getAsDouble()), String.valueOf(line.get("end").getAsDouble()),
                            0, 0, 0, "", "", "", analysis, analysis.isEmpty() ? "" : r.fileUrl(analysis), "", "",
                            analysis.isEmpty() ? 0 : 1, Data.str(line, "role"), Data.str(line, "roleName"), roleAudio, r.fileUrl(roleAudio)));
                }
                return rows;
            }
        }
        return rows;
    }

    /** 33: the dictation words of param unitid: [[id, word, meaning, audio, audioUrl, second audio, its URL, wordType]…]. */
    static Object dictationword(Request r) {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(r, r.intParam("unitid", 0));
        if (unit == null || !open(r, unit)) return rows;
        for (JsonElement e : unit.getAsJsonArray("dictwords")) {
            JsonObject w = e.getAsJsonObject();
            String audio = Data.str(w, "audio"), alt = Data.str(w, "alt");
            rows.add(Reply.arr(String.valueOf(Data.num(w, "id")), Data.str(w, "word"), Data.str(w, "cn"), audio, r.fileUrl(audio),
                    alt, alt.isEmpty() ? "" : r.fileUrl(alt), Data.num(w, "type")));
        }
        return rows;
    }

    /** 114: the dictation sentences of param unitid: [[index, text, hint, mp3, mp3Url, start, end (seconds, 0 = to the end)]…]. */
    static Object dictationtext(Request r) {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(r, r.intParam("unitid", 0));
        if (unit == null || !open(r, unit)) return rows;
        int i = 0;
        for (JsonElement e : unit.getAsJsonArray("dicttexts")) {
            JsonObject t = e.getAsJsonObject();
            String mp3 = Data.str(t, "mp3");
            rows.add(Reply.arr(++i, Data.str(t, "text"), Data.str(t, "hint"), mp3, r.fileUrl(mp3),
                    String.valueOf(t.get("start").getAsDouble()), String.valueOf(t.get("end").getAsDouble())));
        }
        return rows;
    }

    /** 120: the units of param sheetid (509 letters, 511 phonics): [[id, code or name, name or subtitle, picture, state]…]. */
    static Object sheetlist(Request r) {
        JsonArray rows = old(r).getAsJsonObject("sheets").getAsJsonArray(r.param("sheetid"));
        return rows == null ? new JsonArray() : rows;
    }

    /** 136: the letters of param sheetid: [[index, title, subtitle, 3-7 -, video, videoUrl, 10-13 -]…]. */
    static Object sheetitem(Request r) {
        JsonArray rows = new JsonArray();
        JsonArray items = old(r).getAsJsonObject("sheetitems").getAsJsonArray(r.param("sheetid"));
        if (items == null) return rows;
        int i = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String video = Data.str(item, "video");
            rows.add(Reply.arr(++i, Data.str(item, "title"), Data.str(item, "subtitle"), "", "", "", "", "",
                    video, r.fileUrl(video) + "?sheet=" + r.param("sheetid"), "", "", "", ""));
        }
        return rows;
    }

    /**
     * 110 with type 0: the words of param letter: [[id, word, explanation, phonetic, image, imageUrl, video, videoUrl,
     * sound 1, sound 2, description, sound, soundUrl, link]…].
     */
    static Object letterword(Request r) {
        JsonArray rows = new JsonArray();
        JsonArray words = old(r).getAsJsonObject("letterwords").getAsJsonArray(r.param("letter"));
        if (words == null) return rows;
        for (JsonElement e : words) {
            JsonObject w = e.getAsJsonObject();
            String image = Data.str(w, "image"), video = Data.str(w, "video"), audio = Data.str(w, "audio");
            rows.add(Reply.arr(Data.num(w, "id"), Data.str(w, "word"), Data.str(w, "voice"), Data.str(w, "pron"),
                    image, r.fileUrl(image), video, video.isEmpty() ? "" : r.fileUrl(video), Data.str(w, "uk"), Data.str(w, "us"),
                    Data.str(w, "desc"), audio, r.fileUrl(audio) + "?word=" + Data.num(w, "id"), Data.str(w, "external")));
        }
        return rows;
    }

    /**
     * 137: the phonetic symbol of param phoneticid, one row: [0 symbol, 1 kind, 2 ipa, 3 "follow me" video, 4 its URL,
     * 5 "read with me" video, 6 its URL, 7 sound, 8 its URL, 9 tips (CRLF), 10 -, 11 sound, 12 its URL, 13-16 -,
     * 17 examples ("word##phonetic" CRLF), 18 their sound URLs (##), 19 their meanings (##), 20 -, 21 sub-symbols and
     * their explanations (alternate lines, CRLF), 22 the lines' sounds (##), 23 their URLs (##)].
     */
    static Object phonetic(Request r) {
        String id = r.param("phoneticid");
        JsonObject p = old(r).getAsJsonObject("phonetics").getAsJsonObject(id);
        if (p == null) return Reply.error(1, "没有找到该音标。");
        StringBuilder examples = new StringBuilder(), exampleUrls = new StringBuilder(), meanings = new StringBuilder();
        for (JsonElement e : p.getAsJsonArray("examples")) {
            JsonArray ex = e.getAsJsonArray();
            String word = ex.get(0).getAsString();
            join(examples, "\r\n", word);
            join(exampleUrls, "##", r.fileUrl("ph_" + word.substring(0, word.indexOf("##")) + ".mp3"));
            join(meanings, "##", ex.get(1).getAsString());
        }
        StringBuilder lines = new StringBuilder(), sounds = new StringBuilder(), urls = new StringBuilder();
        int n = 0;
        for (JsonElement e : p.getAsJsonArray("subs")) {
            JsonArray sub = e.getAsJsonArray();
            for (int k = 0; k < 2; k++) {
                String sound = "ph_" + id + "_" + (++n) + ".mp3";
                join(lines, "\r\n", sub.get(k).getAsString());
                join(sounds, "##", sound);
                join(urls, "##", r.fileUrl(sound) + "?id=" + id);
            }
        }
        String follow = "ph_" + id + "_follow.mp4", read = "ph_" + id + "_read.mp4", sound = "ph_" + id + ".mp3";
        JsonArray row = Reply.arr(Data.str(p, "symbol"), Data.str(p, "phonetic"), Data.str(p, "ipa"),
                follow, r.fileUrl(follow) + "?id=" + id, read, r.fileUrl(read) + "?id=" + id, sound, r.fileUrl(sound),
                Data.str(p, "tips"), "", sound, r.fileUrl(sound), "", "", "", "",
                examples.toString(), exampleUrls.toString(), meanings.toString(), "", lines.toString(), sounds.toString(), urls.toString());
        return Reply.arr(row);
    }

    /** 138: the phonetic intro video, one row: [0-6 -, 7 video, 8 its URL]. */
    static Object phoneticintro(Request r) {
        String video = Data.str(old(r).getAsJsonObject("intro"), "video");
        return Reply.arr(Reply.arr("", "", "", "", "", "", "", video, r.fileUrl(video) + "?intro=1"));
    }

    /**
     * 139: the practice items of param phoneticid: [[id, type (8 listen and repeat, 17 say it fast, 4 choose), -, word
     * or question, meaning or options (CRLF), -, phonetic or the options' notes, sound, its URL, the right option]…].
     */
    static Object phoneticexer(Request r) {
        String id = r.param("phoneticid");
        JsonArray rows = new JsonArray();
        JsonObject p = old(r).getAsJsonObject("phonetics").getAsJsonObject(id);
        if (p == null) return rows;
        int i = 0;
        for (JsonElement e : p.getAsJsonArray("exercises")) {
            JsonArray x = e.getAsJsonArray();
            int type = x.get(0).getAsInt();
            String sound = "px_" + id + "_" + (++i) + ".mp3";
            rows.add(Reply.arr(Integer.parseInt(id) * 10 + i, type == 1 ? 8 : type == 3 ? 17 : type, "", x.get(1).getAsString(),
                    x.get(2).getAsString(), "", x.get(3).getAsString(), sound, r.fileUrl(sound) + "?id=" + id, type == 4 ? x.get(4).getAsString() : ""));
        }
        return rows;
    }

    /** 117: the word videos of param unitid: [[id, word, text, phonetic, meaning, video, picture, videoUrl]…]. */
    static Object wordvideolist(Request r) {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(r, r.intParam("unitid", 0));
        if (unit == null || !open(r, unit)) return rows;
        for (JsonElement e : unit.getAsJsonArray("wordvideos")) {
            JsonObject w = e.getAsJsonObject();
            String video = Data.str(w, "video");
            rows.add(Reply.arr(Data.num(w, "id"), Data.str(w, "word"), Data.str(w, "text"), Data.str(w, "phonetic"),
                    Data.str(w, "meaning"), video, Data.str(w, "image"), r.fileUrl(video) + "?unit=" + r.param("unitid")));
        }
        return rows;
    }

    private static void join(StringBuilder sb, String separator, String value) {
        if (sb.length() > 0) sb.append(separator);
        sb.append(value);
    }

    private static JsonObject old(Request r) {
        return r.data().file("old.json").getAsJsonObject();
    }

    private static JsonObject unit(Request r, int unitId) {
        return old(r).getAsJsonObject("units").getAsJsonObject(String.valueOf(unitId));
    }

    /** A unit whose every column is locked (2) opens only for a buyer of its book, or in review mode. */
    private static boolean open(Request r, JsonObject unit) {
        boolean locked = Data.num(unit, "is_word") > 1 && Data.num(unit, "is_diandu") > 1 && Data.num(unit, "is_diandu2") > 1;
        if (!locked || r.store().reviewMode) return true;
        Store.User user = r.user();
        int bookId = unitBook(r, unit);
        return user != null && user.paidBooks.contains(bookId);
    }

    /** The book whose pattern.json units hold this unit. */
    private static int unitBook(Request r, JsonObject unit) {
        JsonObject units = old(r).getAsJsonObject("units");
        JsonObject books = r.data().file("pattern.json").getAsJsonObject().getAsJsonObject("books");
        for (String key : units.keySet()) {
            if (units.get(key) != unit) continue;
            for (String book : books.keySet()) {
                for (JsonElement u : books.getAsJsonObject(book).getAsJsonArray("units")) {
                    if (String.valueOf(Data.num(u.getAsJsonObject(), "id")).equals(key)) return Integer.parseInt(book);
                }
            }
        }
        return 0;
    }
}
