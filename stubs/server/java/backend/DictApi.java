// Stand-in for the app's backend server: dictionary look-up (学习辞典) and translation of text, voice and photos
// (AI互动), plus the Huawei ML cloud's translate and speech-recognition services the app's Huawei path calls.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Translation goes word by word (longest phrase first) through dict.json's EN-ZH word list; unknown words stay as
 * they are, and a text with no known word has no translation. Speech read aloud is made by Debian's espeak-ng, text in a photo is read by Debian's tesseract.
 * Recognising speech is a plain stand-in: the recording's bursts of sound (20 ms frames above -40 dBFS, apart by
 * 0.3 s of quiet) are counted and the first that many phrases of the word list are "heard"; silence is no speech.
 */
final class DictApi {
    /** Speech made by espeak-ng, served by name at /v3/Ufiles2/ttsaudio. */
    private static final Map<String, byte[]> SPEECH = new ConcurrentHashMap<>();

    private DictApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/Ufiles2/newdict", DictApi::newdict);
        s.route("/v3/Ufiles2/translatetext", DictApi::translatetext);
        s.route("/v3/Ufiles2/translateaudio", DictApi::translateaudio);
        s.route("/v3/Ufiles2/translateimg", DictApi::translateimg);
        s.route("/v3/Ufiles2/ttsaudio", DictApi::ttsaudio);
        s.route("/v1/translation/language/translate", DictApi::hmsTranslate);
        s.route("/v1/asr/recognize", DictApi::hmsRecognize);
    }

    private static JsonObject dict(Request r) {
        return r.data().file("dict.json").getAsJsonObject();
    }

    /**
     * 78: params word, hanz (1: a Chinese word, found by the records' meanings) → [speechKey, speechRegion,
     * translatorKey, translatorRegion, record or null]; the keys are given while the store's hwKeys is on. Each
     * look-up is kept under the caller's "newdict".
     */
    static Object newdict(Request r) {
        String word = r.param("word").trim();
        JsonObject records = dict(r).getAsJsonObject("records");
        JsonObject rec = "1".equals(r.param("hanz")) ? byMeaning(records, word)
                : records.getAsJsonObject(word.toLowerCase(Locale.ROOT));
        Store.User user = r.user();
        if (user != null) {
            JsonObject log = new JsonObject();
            log.addProperty("word", word);
            log.addProperty("hanz", r.param("hanz"));
            log.addProperty("found", rec != null);
            user.records("newdict").add(log);
        }
        JsonObject keys = dict(r).getAsJsonObject("msKeys");
        boolean on = r.store().hwKeys;
        JsonArray record = null;
        if (rec != null) {
            JsonArray ex = rec.getAsJsonArray("examples");
            List<String> lines = new ArrayList<>(), names = new ArrayList<>(), urls = new ArrayList<>();
            for (JsonElement e : ex) {
                JsonObject o = e.getAsJsonObject();
                lines.add(Data.str(o, "cn") + "##" + Data.str(o, "en"));
                names.add(Data.str(o, "audio"));
                urls.add(r.fileUrl(Data.str(o, "audio")));
            }
            record = Reply.arr(Data.str(rec, "us"), Data.str(rec, "uk"),
                    Data.str(rec, "audio"), url(r, Data.str(rec, "audio")), Data.str(rec, "image"), url(r, Data.str(rec, "image")),
                    Data.str(rec, "video"), url(r, Data.str(rec, "video")), "",
                    join(rec.getAsJsonArray("meanings"), "^"), String.join("\r\n", lines), String.join("##", names),
                    String.join("##", urls), Data.str(rec, "syllable"), Data.str(rec, "variants"),
                    join(rec.getAsJsonArray("synonyms"), "##"), join(rec.getAsJsonArray("antonyms"), "##"),
                    join(rec.getAsJsonArray("homophones"), "##"), Data.str(rec, "semantic"), Data.str(rec, "root"),
                    Data.str(rec, "prefix"), Data.str(rec, "suffix"), Data.str(rec, "collocation"),
                    Data.str(rec, "mnemonic"), Data.str(rec, "analysis"), Data.str(rec, "spelling"), Data.str(rec, "fun"));
        }
        return Reply.arr(on ? Data.str(keys, "speechKey") : "", on ? Data.str(keys, "speechRegion") : "",
                on ? Data.str(keys, "translatorKey") : "", on ? Data.str(keys, "translatorRegion") : "", record);
    }

    /** The record one of whose meanings is the Chinese word (a meaning's Chinese runs, e.g. "n. 书；书籍": 书, 书籍). */
    private static JsonObject byMeaning(JsonObject records, String word) {
        for (Map.Entry<String, JsonElement> e : records.entrySet()) {
            for (JsonElement m : e.getValue().getAsJsonObject().getAsJsonArray("meanings")) {
                if (java.util.Arrays.asList(m.getAsString().split("[^\\u4e00-\\u9fa5]+")).contains(word)) {
                    return e.getValue().getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String url(Request r, String name) {
        return name.isEmpty() ? "" : r.fileUrl(name);
    }

    private static String join(JsonArray items, String sep) {
        List<String> out = new ArrayList<>();
        if (items != null) for (JsonElement e : items) out.add(e.getAsString());
        return String.join(sep, out);
    }

    /** 35: params source, target (en/zh), usrtext, notts → [0, translation, speech file, its URL] or [0, ""]. */
    static Object translatetext(Request r) throws InterruptedException {
        String text = translate(r, r.param("usrtext"), r.param("source"), r.param("target"));
        return answer(r, r.param("usrtext"), text, r.param("source"));
    }

    /** 36: file part "AudioTranslate" (WAV), params source, target → as 35; silence gives [0, ""]. */
    static Object translateaudio(Request r) throws InterruptedException {
        Request.Part part = r.files.get("AudioTranslate");
        if (part == null || part.bytes.length == 0) return Reply.error(1, "没有收到录音。");
        String heard = hear(r, part.bytes, r.param("source"));
        String text = heard.isEmpty() ? "" : translate(r, heard, r.param("source"), r.param("target"));
        Store.User user = r.user();
        if (user != null) {
            JsonObject log = new JsonObject();
            log.addProperty("heard", heard);
            log.addProperty("translation", text);
            user.records("translateaudio").add(log);
        }
        return answer(r, heard, text, r.param("source"));
    }

    /** The reply of 35 and 36: the English side is read aloud unless notts=1; no espeak-ng is an error status. */
    private static Object answer(Request r, String source, String text, String sourceLang)
            throws InterruptedException {
        if (text.trim().isEmpty()) return Reply.arr(0, "");
        if ("1".equals(r.param("notts"))) return Reply.arr(0, text, "", "");
        String name = "tts_" + BackendServer.nonce() + ".wav";
        try {
            SPEECH.put(name, speak("en".equals(sourceLang) ? source : text));
        } catch (IOException e) {
            return Reply.error(3, "语音合成失败：" + e.getMessage());
        }
        return Reply.arr(0, text, name, r.baseUrl() + "/v3/Ufiles2/ttsaudio?name=" + name);
    }

    /** Serves a speech file made for 35 or 36. */
    static Object ttsaudio(Request r) {
        byte[] wav = SPEECH.get(r.param("name"));
        return wav == null ? Reply.error(1, "没有这个文件。") : Reply.raw("audio/wav", wav);
    }

    /**
     * 37: file part "ImgTranslate", params source, target → [0, [{TargetText, X, Y, W, H}…] per line, the upload's
     * name]; [1, text read] when nothing of it translates; [1, ""] when no text is found. Kept under the caller's
     * "translateimg".
     */
    static Object translateimg(Request r) throws InterruptedException {
        Request.Part part = r.files.get("ImgTranslate");
        if (part == null || part.bytes.length == 0) return Reply.error(1, "没有收到图片。");
        Path img = null;
        String tsv;
        try {
            img = Files.createTempFile("translateimg", ".img");
            Files.write(img, part.bytes);
            ProcessBuilder ocr = new ProcessBuilder("tesseract", img.toString(), "stdout", "-l", "eng", "tsv");
            ocr.environment().put("OMP_THREAD_LIMIT", "1"); // one thread: far quicker for one small picture
            tsv = run(ocr);
        } catch (IOException e) {
            return Reply.error(3, "图片识别失败：" + e.getMessage());
        } finally {
            if (img != null) img.toFile().delete();
        }
        // tesseract's TSV: level, page, block, par, line, word, left, top, width, height, conf, text
        Map<String, int[]> boxes = new java.util.LinkedHashMap<>();
        Map<String, StringBuilder> texts = new java.util.LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t");
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            String key = c[2] + "." + c[3] + "." + c[4];
            int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]), w = Integer.parseInt(c[8]), h = Integer.parseInt(c[9]);
            int[] b = boxes.get(key);
            if (b == null) boxes.put(key, new int[]{x, y, x + w, y + h});
            else boxes.put(key, new int[]{Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x + w), Math.max(b[3], y + h)});
            StringBuilder words = texts.computeIfAbsent(key, k -> new StringBuilder());
            words.append(words.length() > 0 ? " " : "").append(c[11].trim());
        }
        JsonArray blocks = new JsonArray();
        StringBuilder read = new StringBuilder();
        for (Map.Entry<String, int[]> e : boxes.entrySet()) {
            String line = texts.get(e.getKey()).toString();
            read.append(read.length() > 0 ? " " : "").append(line);
            String target = translate(r, line, r.param("source"), r.param("target"));
            if (target.equals(line) || target.trim().isEmpty()) continue;
            int[] b = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("TargetText", target);
            o.addProperty("X", b[0]);
            o.addProperty("Y", b[1]);
            o.addProperty("W", b[2] - b[0]);
            o.addProperty("H", b[3] - b[1]);
            blocks.add(o);
        }
        Store.User user = r.user();
        if (user != null) {
            JsonObject log = new JsonObject();
            log.addProperty("read", read.toString());
            log.add("blocks", blocks);
            user.records("translateimg").add(log);
        }
        if (blocks.size() == 0) return Reply.arr(1, read.toString());
        return Reply.arr(0, blocks, part.fileName);
    }

    /** Huawei ML cloud translate: {sourceLangCode ("" = detect), targetLangCode, texts}; refused while hwKeys is off. */
    static Object hmsTranslate(Request r) {
        JsonObject out = new JsonObject();
        if (!r.store().hwKeys) {
            out.addProperty("retCode", "2001");
            out.addProperty("retMsg", "Identity authentication required.");
            return Reply.raw("application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
        String target = r.param("targetLangCode");
        JsonArray results = new JsonArray();
        for (JsonElement t : JsonParser.parseString(r.param("texts", "[]")).getAsJsonArray()) {
            String text = t.getAsString();
            String source = r.param("sourceLangCode");
            if (source.isEmpty()) source = text.matches("(?s).*[\\u4e00-\\u9fa5].*") ? "zh" : "en";
            JsonObject one = new JsonObject();
            one.addProperty("sourceText", translate(r, text, source, target));
            one.addProperty("sourceLangCode", source);
            one.addProperty("targetLangCode", target);
            results.add(one);
        }
        JsonObject data = new JsonObject();
        data.add("results", results);
        out.addProperty("retCode", "0");
        out.addProperty("retMsg", "success");
        out.add("data", data);
        return Reply.raw("application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Huawei ML cloud speech recognition: part "audio" (16 kHz mono 16-bit PCM), param language → {retCode, result}. */
    static Object hmsRecognize(Request r) {
        Request.Part part = r.files.get("audio");
        JsonObject out = new JsonObject();
        out.addProperty("retCode", part == null ? "2002" : "0");
        out.addProperty("result", part == null ? "" : hear(r, part.bytes, r.param("language").startsWith("zh") ? "zh" : "en"));
        return Reply.raw("application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Word by word through the word list, longest phrase first; unknown words stay; "" when no word is known. */
    static String translate(Request r, String text, String source, String target) {
        if (source.equals(target) || text.trim().isEmpty()) return text.trim();
        JsonArray words = dict(r).getAsJsonArray("words");
        boolean fromEn = source.startsWith("en");
        StringBuilder out = new StringBuilder();
        boolean known = false;
        if (fromEn) {
            String[] tokens = text.trim().split("[^A-Za-z']+");
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].isEmpty()) continue;
                String hit = null;
                int used = 1;
                for (int n = Math.min(3, tokens.length - i); n >= 1 && hit == null; n--) {
                    String phrase = String.join(" ", java.util.Arrays.copyOfRange(tokens, i, i + n)).toLowerCase(Locale.ROOT);
                    hit = lookup(words, phrase, 0, 1);
                    if (hit == null && phrase.endsWith("s")) hit = lookup(words, phrase.substring(0, phrase.length() - 1), 0, 1);
                    used = n;
                }
                if (hit == null) {
                    out.append(out.length() > 0 ? " " : "").append(tokens[i]);
                } else {
                    out.append(hit);
                    i += used - 1;
                    known = true;
                }
            }
            return known ? out.toString() : "";
        }
        String s = text.trim();
        int i = 0;
        while (i < s.length()) {
            String hit = null;
            int used = 1;
            for (int n = Math.min(4, s.length() - i); n >= 1 && hit == null; n--) {
                hit = lookup(words, s.substring(i, i + n), 1, 0);
                used = n;
            }
            if (hit == null) {
                char c = s.charAt(i);
                if (!Character.isWhitespace(c) && !"，。！？、".contains(String.valueOf(c))) {
                    out.append(out.length() > 0 ? " " : "").append(c);
                }
            } else {
                out.append(out.length() > 0 ? " " : "").append("i".equals(hit) ? "I" : hit);
                known = true;
            }
            i += hit == null ? 1 : used;
        }
        return known ? out.toString() : "";
    }

    private static String lookup(JsonArray words, String key, int from, int to) {
        for (JsonElement e : words) {
            JsonArray pair = e.getAsJsonArray();
            if (pair.get(from).getAsString().equals(key)) return pair.get(to).getAsString();
        }
        return null;
    }

    /** The stand-in recogniser: as many phrases of the word list, in the given language, as the audio has bursts. */
    static String hear(Request r, byte[] audio, String lang) {
        int bursts = bursts(audio);
        JsonArray words = dict(r).getAsJsonArray("words");
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < Math.min(bursts, words.size()); i++) {
            heard.add(words.get(i).getAsJsonArray().get(lang.startsWith("zh") ? 1 : 0).getAsString());
        }
        return String.join(lang.startsWith("zh") ? "" : " ", heard);
    }

    /** Bursts of sound in a WAV (or raw 16 kHz mono 16-bit PCM): 20 ms frames above -40 dBFS, 0.3 s of quiet apart. */
    static int bursts(byte[] audio) {
        int rate = 16000, start = 0, length = audio.length;
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        if (audio.length >= 44 && "RIFF".equals(new String(audio, 0, 4, StandardCharsets.US_ASCII))) {
            int pos = 12;
            while (pos + 8 <= audio.length) {
                String id = new String(audio, pos, 4, StandardCharsets.US_ASCII);
                int size = b.getInt(pos + 4);
                if ("fmt ".equals(id)) rate = b.getInt(pos + 12);
                if ("data".equals(id)) {
                    start = pos + 8;
                    length = size <= 0 ? audio.length - start : Math.min(size, audio.length - start);
                    break;
                }
                pos += 8 + Math.max(0, size) + (size & 1);
            }
        }
        int frame = Math.max(1, rate / 50), samples = length / 2, count = 0, quiet = 1000;
        for (int f = 0; f * frame < samples; f++) {
            double sum = 0;
            int to = Math.min(samples, (f + 1) * frame);
            for (int i = f * frame; i < to; i++) {
                double v = b.getShort(start + i * 2) / 32768.0;
                sum += v * v;
            }
            if (Math.sqrt(sum / (to - f * frame)) > 0.01) {
                if (quiet * 20 >= 300) count++;
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return count;
    }

    /** espeak-ng's WAV of the text. */
    private static byte[] speak(String text) throws IOException, InterruptedException {
        Path out = Files.createTempFile("tts", ".wav");
        try {
            run(new ProcessBuilder("espeak-ng", "-w", out.toString(), text));
            byte[] wav = Files.readAllBytes(out);
            if (wav.length <= 44) throw new IOException("espeak-ng gave no audio");
            return wav;
        } finally {
            out.toFile().delete();
        }
    }

    /** Runs a program and gives what it prints; a missing program or a failure is an IOException. */
    private static String run(ProcessBuilder pb) throws IOException, InterruptedException {
        Process p = pb.redirectErrorStream(false).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IOException(pb.command().get(0) + " failed");
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
