// Stand-in for the app's backend server: textbook reading (课文朗读): text units, a unit's sentences, key words, unit audio.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class TextbookApi {
    private TextbookApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/textbookunit", TextbookApi::textbookunit);
        s.route("/v3/bookdata/sentancelist2", TextbookApi::sentancelist2);
        s.route("/v3/bookdata/textword", TextbookApi::textword);
        s.route("/v3/bookdata/textaudio", TextbookApi::textaudio);
    }

    /** 18: [[unitId, en1, en2, cn, userType, coverFile, coverUrl]…] of param bookid. */
    static Object textbookunit(Request r) {
        int bookId = r.intParam("bookid", 0);
        return Units.rows(r, bookId, array(book(r, bookId), "units"));
    }

    /**
     * 38: the sentences of param unitid in param bookid, section by section, 45 columns each: [id, sectionNo,
     * sectionTitle, audioFile, audioUrl, text, cn, start, end, pattern, example, analysis, scored, highlight1-3,
     * wordId1-3, then per key word (word, meaning, phonetic, audioFile, audioUrl, detail), note, 0, then per key word
     * (mnemonic, form)]. A unit locked for the caller answers one row whose id is 0 (no access).
     */
    static Object sentancelist2(Request r) {
        int bookId = r.intParam("bookid", 0);
        int unitId = r.intParam("unitid", 0);
        JsonArray rows = new JsonArray();
        for (JsonElement e : array(book(r, bookId), "units")) {
            JsonObject u = e.getAsJsonObject();
            if (Data.num(u, "id") != unitId) continue;
            if (Units.userType(r, bookId, Data.num(u, "free") > 0) <= 0) {
                rows.add(Reply.arr(0));
                return rows;
            }
            String audio = Data.str(u, "audio");
            String audioUrl = r.baseUrl() + "/v3/bookdata/textaudio?bookid=" + bookId + "&file="
                    + URLEncoder.encode(audio, StandardCharsets.UTF_8);
            for (JsonElement se : array(u, "sections")) {
                JsonObject section = se.getAsJsonObject();
                for (JsonElement xe : array(section, "sentences")) {
                    JsonObject x = xe.getAsJsonObject();
                    JsonArray row = Reply.arr(Data.num(x, "id"), Data.num(section, "no"), Data.str(section, "title"),
                            audio, audioUrl, Data.str(x, "text"), Data.str(x, "cn"),
                            x.get("start").getAsDouble(), x.get("end").getAsDouble(),
                            Data.str(x, "pattern"), Data.str(x, "example"), Data.str(x, "analysis"), Data.num(x, "score"));
                    JsonArray highlights = array(x, "highlights");
                    for (int i = 0; i < 3; i++) row.add(i < highlights.size() ? highlights.get(i).getAsString() : "");
                    JsonArray ids = array(x, "words");
                    JsonObject[] words = new JsonObject[3];
                    for (int i = 0; i < 3; i++) {
                        row.add(i < ids.size() ? ids.get(i).getAsInt() : 0);
                        words[i] = i < ids.size() ? word(r, ids.get(i).getAsInt()) : null;
                    }
                    for (JsonObject w : words) {
                        String sound = Data.str(w, "audio");
                        row.add(Data.str(w, "word"));
                        row.add(Data.str(w, "meaning"));
                        row.add(Data.str(w, "phonetic"));
                        row.add(sound);
                        row.add(sound.isEmpty() ? "" : r.fileUrl(sound));
                        row.add(Data.str(w, "detail"));
                    }
                    row.add(Data.str(x, "note"));
                    row.add(0);
                    for (JsonObject w : words) {
                        row.add(Data.str(w, "mnemonic"));
                        row.add(Data.str(w, "form"));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
        return rows;
    }

    /**
     * 89: [[word, meaning, phonetic, sound1, url, sound2, url, video, url, image, url, "", "", antonym, synonym,
     * derived, collocation, examples, "", "", spelling, "", "", "", form, note, ""]] of param wordid.
     */
    static Object textword(Request r) {
        JsonObject w = word(r, r.intParam("wordid", 0));
        if (w == null) return Reply.error(1, "没有找到该单词。");
        String sound1 = Data.str(w, "audio"), sound2 = Data.str(w, "sound2"), image = Data.str(w, "image");
        return Reply.arr(Reply.arr(Data.str(w, "word"), Data.str(w, "meaning"), Data.str(w, "phonetic"),
                sound1, url(r, sound1), sound2, url(r, sound2), "", "", image, url(r, image), "", "",
                Data.str(w, "antonym"), Data.str(w, "synonym"), Data.str(w, "derived"), Data.str(w, "collocation"),
                Data.str(w, "examples"), "", "", Data.str(w, "spelling"), "", "", "", Data.str(w, "form"),
                Data.str(w, "note"), ""));
    }

    /**
     * The unit recording named by param file in param bookid: a 16 kHz mono WAV as long as the unit's last cut,
     * one tone per sentence (its pitch from the sentence id), 0.1 s of silence where each cut starts.
     */
    static Object textaudio(Request r) {
        String file = r.param("file");
        for (JsonElement e : array(book(r, r.intParam("bookid", 0)), "units")) {
            JsonObject u = e.getAsJsonObject();
            if (!file.equals(Data.str(u, "audio"))) continue;
            int rate = 16000;
            JsonArray cuts = new JsonArray();
            double end = 0;
            for (JsonElement se : array(u, "sections")) {
                for (JsonElement xe : array(se.getAsJsonObject(), "sentences")) {
                    cuts.add(xe);
                    end = Math.max(end, xe.getAsJsonObject().get("end").getAsDouble());
                }
            }
            int samples = (int) (end * rate);
            ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                    .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                    .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            short[] pcm = new short[samples];
            for (JsonElement c : cuts) {
                JsonObject x = c.getAsJsonObject();
                double freq = 300 + (Data.num(x, "id") % 7) * 60;
                int from = (int) ((x.get("start").getAsDouble() + 0.1) * rate);
                int to = Math.min(samples, (int) (x.get("end").getAsDouble() * rate));
                for (int i = from; i < to; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000);
            }
            for (short s : pcm) b.putShort(s);
            return Reply.raw("audio/wav", b.array());
        }
        return Reply.error(1, "没有找到该录音。");
    }

    private static String url(Request r, String name) {
        return name.isEmpty() ? "" : r.fileUrl(name);
    }

    private static JsonObject word(Request r, int id) {
        JsonObject words = r.data().file("textbook.json").getAsJsonObject().getAsJsonObject("words");
        return words == null ? null : words.getAsJsonObject(String.valueOf(id));
    }

    private static JsonObject book(Request r, int bookId) {
        return r.data().file("textbook.json").getAsJsonObject().getAsJsonObject("books")
                .getAsJsonObject(String.valueOf(bookId));
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonArray a = o == null ? null : o.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }
}
