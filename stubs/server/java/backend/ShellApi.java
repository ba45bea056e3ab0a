// Stand-in for the app's backend server: the shell's pages (contact us, service code, app market, share page, signed download).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ShellApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShellApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/Ufiles/getqcode", ShellApi::getqcode);
        s.route("/v3/Serve/servicecode", ShellApi::servicecode);
        s.route("/v3/Ufiles/marketapp", ShellApi::marketapp);
        s.route("/v3/Ufiles/wxlink", ShellApi::wxlink);
        s.route("/v3/Ufiles/download", ShellApi::download);
    }

    private static JsonObject shell(Request r) {
        return r.data().file("shell.json").getAsJsonObject();
    }

    /** 102: [tipText, qrFileName, qrContent] of the WeChat customer service. */
    static Object getqcode(Request r) {
        JsonObject q = shell(r).getAsJsonObject("qcode");
        return Reply.arr(Data.str(q, "tip"), Data.str(q, "file"), Data.str(q, "content"));
    }

    /** 68: [code], a new 6-digit code, remembered with the request under the user's "servicecode" records. */
    static Object servicecode(Request r) {
        Store.User user = r.user();
        if (user == null) return Reply.error(1, "用户不存在。");
        int code = 100000 + RANDOM.nextInt(900000);
        JsonObject rec = new JsonObject();
        rec.addProperty("code", code);
        for (String k : new String[]{"servcode", "bookid", "deviceid", "mobileinfo", "versdk", "innerversion"}) {
            rec.addProperty(k, r.param(k));
        }
        user.records("servicecode").add(rec);
        return Reply.arr(code);
    }

    /** 34: [[appId, title, "", "", fileName, downloadUrl, "a.png##b.png", "url1##url2"]…]. */
    static Object marketapp(Request r) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : shell(r).getAsJsonArray("market")) {
            JsonObject app = e.getAsJsonObject();
            StringBuilder names = new StringBuilder(), urls = new StringBuilder();
            for (JsonElement img : app.getAsJsonArray("images")) {
                if (names.length() > 0) {
                    names.append("##");
                    urls.append("##");
                }
                names.append(img.getAsString());
                urls.append(r.fileUrl(img.getAsString()));
            }
            String file = Data.str(app, "file");
            rows.add(Reply.arr(Data.str(app, "appId"), Data.str(app, "title"), "", "", file, r.fileUrl(file),
                    names.toString(), urls.toString()));
        }
        return rows;
    }

    /** The page a share link or a market QR opens in a browser: the app's name and a link to its file. */
    static Object wxlink(Request r) {
        String appId = r.param("appid");
        String title = Data.str(shell(r), "wxlinkTitle");
        for (JsonElement e : shell(r).getAsJsonArray("market")) {
            JsonObject app = e.getAsJsonObject();
            if (Data.str(app, "appId").equals(appId)) {
                return Reply.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                        + Data.str(app, "title") + "</h3><p>" + title + "</p><p><a href=\"" + r.fileUrl(Data.str(app, "file"))
                        + "\">下载</a></p></body></html>");
            }
        }
        return Reply.html("<html><head><meta charset=\"utf-8\"></head><body><p>没有找到该应用。</p></body></html>");
    }

    /**
     * The file of param filename (the offered update or a market app) as a small APK-like ZIP, when param signal is
     * the app's signature: Base64(HmacSHA1(appKey, "k=v&…&appsignature=<cert md5>")) over the other non-empty
     * params in key order.
     */
    static Object download(Request r) throws Exception {
        JsonObject shell = shell(r);
        Map<String, String> sorted = new TreeMap<>(r.params);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> p : sorted.entrySet()) {
            if (p.getKey().equals("signal") || p.getValue().isEmpty()) continue;
            text.append(p.getKey()).append('=').append(p.getValue()).append('&');
        }
        text.append("appsignature=").append(Data.str(shell, "appSignature"));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Data.str(shell, "appKey").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(r.param("signal"))) return Reply.error(1, "签名错误。");
        String name = r.param("filename");
        boolean known = name.equals(Data.str(r.data().app().getAsJsonObject("update"), "file"));
        for (JsonElement e : shell.getAsJsonArray("market")) known |= name.equals(Data.str(e.getAsJsonObject(), "file"));
        if (!known) return Reply.error(1, "文件不存在：" + name);
        return Reply.raw("application/vnd.android.package-archive", apk(name));
    }

    /** A ZIP holding a placeholder manifest, the shape of an APK (nothing installs it here). */
    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("placeholder package " + name).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
