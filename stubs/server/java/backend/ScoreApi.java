// Stand-in for the app's backend server: pronunciation scoring of an uploaded recording, computed from the audio itself.
package backend;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * No served package scores pronunciation, so the score comes from the recording's own signal: 20 ms frames louder
 * than -40 dBFS count as speech. No speech scores 0; otherwise the voiced time is set against the time the reference
 * text needs (0.08 s a letter, at least 0.4 s) and the speech loudness against -45..-15 dBFS.
 */
final class ScoreApi {
    static final String SCORES = "audioscore";

    private ScoreApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/Ufiles/audioscore", ScoreApi::audioscore);
    }

    /**
     * 21: file part "AudioScore" (WAV, or raw 16 kHz mono 16-bit PCM), param reftext (else FileText, else the part's
     * file name) → [overall "0.0"–"100.0", comment, stars 0-5]. Each score is kept under the caller's "audioscore".
     */
    static Object audioscore(Request r) {
        Request.Part part = r.files.get("AudioScore");
        if (part == null && !r.files.isEmpty()) part = r.files.values().iterator().next();
        if (part == null || part.bytes.length == 0) return Reply.error(1, "没有收到录音。");
        String ref = r.param("reftext", r.param("FileText", part.fileName == null ? "" : part.fileName));
        Result res = score(part.bytes, ref);
        Store.User user = r.user();
        if (user != null) {
            JsonObject rec = new JsonObject();
            rec.addProperty("reftext", ref);
            rec.addProperty("unitid", r.intParam("unitid", 0));
            rec.addProperty("voicedSeconds", res.voicedSeconds);
            rec.addProperty("overall", res.overall);
            rec.addProperty("stars", res.stars);
            user.records(SCORES).add(rec);
        }
        return Reply.arr(res.overall, res.comment, res.stars);
    }

    static final class Result {
        String overall, comment;
        int stars;
        double voicedSeconds;
    }

    static Result score(byte[] audio, String refText) {
        int rate = 16000, channels = 1, bits = 16, start = 0, length = audio.length;
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        if (audio.length >= 12 && "RIFF".equals(ascii(audio, 0)) && "WAVE".equals(ascii(audio, 8))) {
            int pos = 12;
            length = 0;
            while (pos + 8 <= audio.length) {
                String id = ascii(audio, pos);
                int size = b.getInt(pos + 4);
                int body = pos + 8;
                if ("fmt ".equals(id) && body + 16 <= audio.length) {
                    channels = Math.max(1, b.getShort(body + 2));
                    rate = Math.max(1, b.getInt(body + 4));
                    bits = b.getShort(body + 14);
                } else if ("data".equals(id)) {
                    start = body;
                    length = Math.max(0, Math.min(size < 0 ? Integer.MAX_VALUE : size, audio.length - body));
                    break;
                }
                if (size < 0) break;
                pos = body + size + (size & 1);
            }
        }
        int bytesPerSample = bits == 8 ? 1 : 2;
        int frameSamples = Math.max(1, rate / 50);
        int sampleCount = length / (bytesPerSample * channels);
        int voicedFrames = 0;
        double loudSum = 0;
        for (int f = 0; f * frameSamples < sampleCount; f++) {
            int from = f * frameSamples, to = Math.min(sampleCount, from + frameSamples);
            double sum = 0;
            for (int i = from; i < to; i++) {
                int at = start + i * bytesPerSample * channels;
                double v = bytesPerSample == 1 ? ((audio[at] & 0xff) - 128) / 128.0 : b.getShort(at) / 32768.0;
                sum += v * v;
            }
            double rms = Math.sqrt(sum / (to - from));
            if (rms > 0.01) {
                voicedFrames++;
                loudSum += 20 * Math.log10(rms);
            }
        }
        Result res = new Result();
        res.voicedSeconds = voicedFrames * frameSamples / (double) rate;
        double overall;
        if (res.voicedSeconds < 0.1) {
            overall = 0;
            res.comment = "没有听到您的声音，请靠近麦克风再读一遍。";
        } else {
            int letters = refText.replaceAll("<[^>]*>", "").replaceAll("[^\\p{L}\\p{N}]", "").length();
            double expected = Math.max(0.4, letters * 0.08);
            double durationFactor = Math.exp(-Math.abs(Math.log(res.voicedSeconds / expected)) * 0.7);
            double loudFactor = Math.max(0, Math.min(1, (loudSum / voicedFrames + 45) / 30));
            overall = Math.min(100, 100 * (0.35 + 0.4 * durationFactor + 0.25 * loudFactor));
            res.comment = comment(overall);
        }
        res.overall = String.format(Locale.ROOT, "%.1f", overall);
        double shown = Double.parseDouble(res.overall);
        res.stars = shown > 89.999 ? 5 : shown > 79.999 ? 4 : shown > 59.999 ? 3 : shown > 49.999 ? 2 : shown > 29.999 ? 1 : 0;
        return res;
    }

    private static String comment(double score) {
        if (score < 60) return "加油哦～";
        if (score < 70) return "Nice!";
        if (score < 80) return "Great!";
        if (score < 90) return "Excellent!";
        if (score < 97) return "Awesome!";
        return "Perfect!";
    }

    private static String ascii(byte[] a, int at) {
        return at + 4 <= a.length ? new String(a, at, 4, StandardCharsets.US_ASCII) : "";
    }
}
