// Stand-in for the app's backend server: start-up endpoints (terms, device login, keys, book choice, HTML pages).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

final class StartApi {
    /** books.json "flags" names and their position in the bookinfo2 payload. */
    private static final Map<String, Integer> FLAG_INDEX = Map.ofEntries(
            Map.entry("word", 0), Map.entry("diandu", 1), Map.entry("spoken", 2), Map.entry("text", 3),
            Map.entry("listening", 4), Map.entry("notes", 5), Map.entry("drycargo", 6), Map.entry("kewenjj", 7),
            Map.entry("pattern", 8), Map.entry("songs", 9), Map.entry("dialog", 10), Map.entry("exercise", 11),
            Map.entry("word2", 15), Map.entry("addletter", 21));

    private StartApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/Serve/appinfo", StartApi::appinfo);
        s.route("/v3/Serve/userlogin2", StartApi::userlogin2);
        s.route("/v3/Serve/gethwkey", StartApi::gethwkey);
        s.route("/v3/bookdata/bookinfo2", StartApi::bookinfo2);
        s.route("/v3/bookdata/getbooktype", StartApi::getbooktype);
        s.route("/v3/bookdata/getbooklist", StartApi::getbooklist);
        s.route("/v3/Ufiles/gethtml", StartApi::gethtml);
    }

    /** 91: [[terms text]]. */
    static Object appinfo(Request r) {
        return Reply.arr(Reply.arr(Data.str(r.data().app(), "terms")));
    }

    /**
     * retcode 1: [uid, loginTimes, apkType, apkFilename, apkDetail, ifcheck, ads, paras]; a device not seen yet is
     * first answered with the store's newUserLoginMode (91 / 94: [[text]], 95: [noncestr, timestamp, signature]).
     */
    static Object userlogin2(Request r) throws Exception {
        Store store = r.store();
        JsonObject app = r.data().app();
        String device = r.param("deviceid");
        if (device.isEmpty()) return Reply.error(1, "缺少设备号。");
        Store.User user = store.userForDevice(device);
        if (user == null) {
            int mode = store.newUserLoginMode;
            if (mode != Store.LOGIN_NORMAL && store.firstAsk(device)) {
                if (mode == Store.LOGIN_QR) {
                    String nonce = BackendServer.nonce();
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    byte[] sig = MessageDigest.getInstance("SHA-1")
                            .digest(("noncestr=" + nonce + "&timestamp=" + time).getBytes(StandardCharsets.UTF_8));
                    return Reply.ok(Reply.arr(nonce, time, HexFormat.of().formatHex(sig))).type(mode);
                }
                String text = Data.str(app, mode == Store.LOGIN_TERMS ? "terms" : "wechatLoginText");
                return Reply.ok(Reply.arr(Reply.arr(text))).type(mode);
            }
            int given = r.intParam("userid", 0);
            user = given > 0 ? store.userOrCreate(given) : store.newUser();
            store.bindDevice(device, user);
        }
        user.loginTimes++;
        user.mobileInfo = r.param("mobileinfo");
        store.setLastUser(user);

        JsonArray ads = new JsonArray();
        if (!"0".equals(r.param("advs", "1"))) {
            for (JsonElement e : app.getAsJsonArray("ads")) {
                JsonObject ad = e.getAsJsonObject();
                String img = Data.str(ad, "image");
                ads.add(Reply.arr(img, Data.str(ad, "link"), Data.num(ad, "type"), Data.num(ad, "open"), r.fileUrl(img)));
            }
        }
        int apkType = store.updateOffer;
        JsonObject update = app.getAsJsonObject("update");
        return Reply.ok(Reply.arr(user.id, user.loginTimes, apkType,
                apkType > 0 ? Data.str(update, "file") : "", apkType > 0 ? Data.str(update, "detail") : "",
                store.reviewMode ? 1 : 0, ads, app.getAsJsonArray("paras"))).type(Store.LOGIN_NORMAL);
    }

    /** 52: [hmsApiKey, apiKeyId, apiToken, apiSecretKey, translator region]; keys empty unless the store's hwKeys is on. */
    static Object gethwkey(Request r) {
        JsonObject k = r.data().app().getAsJsonObject("hwKeys");
        boolean on = r.store().hwKeys;
        return Reply.arr(on ? Data.str(k, "hmsApiKey") : "", on ? Data.str(k, "apiKeyId") : "",
                on ? Data.str(k, "apiToken") : "", on ? Data.str(k, "apiSecretKey") : "",
                Data.str(k, "region"));
    }

    /** 55: flat payload; [0..21] column flags, [22] edition, [23] semester, [24] photo name, [25] URL, [33] paid. */
    static Object bookinfo2(Request r) {
        int id = r.intParam("bookid", 0);
        JsonObject book = r.data().book(id);
        if (book == null) return Reply.error(1, "没有找到该课本。");
        Store.User user = r.user();
        if (user != null) user.bookId = id;
        Object[] out = new Object[34];
        java.util.Arrays.fill(out, 0);
        JsonObject flags = book.getAsJsonObject("flags");
        for (Map.Entry<String, Integer> f : FLAG_INDEX.entrySet()) out[f.getValue()] = Data.num(flags, f.getKey());
        String cover = Data.str(book, "cover");
        out[22] = Data.str(book, "edition");
        out[23] = Data.str(book, "semester");
        out[24] = cover;
        out[25] = r.fileUrl(cover);
        out[33] = user != null && user.paidBooks.contains(id) ? 1 : 0;
        return Reply.arr(out);
    }

    /** 61: [[groupName, bookName]…], each group's rows together, in the order the data first names them. */
    static Object getbooktype(Request r) {
        List<String> groups = new ArrayList<>();
        for (JsonElement b : r.data().books()) {
            String g = Data.str(b.getAsJsonObject(), "group");
            if (!groups.contains(g)) groups.add(g);
        }
        JsonArray rows = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (String g : groups) {
            for (JsonElement b : r.data().books()) {
                JsonObject o = b.getAsJsonObject();
                String key = g + "\n" + Data.str(o, "name");
                if (Data.str(o, "group").equals(g) && !seen.contains(key)) {
                    seen.add(key);
                    rows.add(Reply.arr(g, Data.str(o, "name")));
                }
            }
        }
        return rows;
    }

    /** 62: [[bookId, edition, semester, coverFileName, coverUrl, title, priceFen]…] for param bookname. */
    static Object getbooklist(Request r) {
        String name = r.param("bookname");
        JsonArray rows = new JsonArray();
        for (JsonElement b : r.data().books()) {
            JsonObject o = b.getAsJsonObject();
            if (!Data.str(o, "name").equals(name)) continue;
            String cover = Data.str(o, "cover");
            rows.add(Reply.arr(Data.num(o, "id"), Data.str(o, "edition"), Data.str(o, "semester"), cover,
                    r.fileUrl(cover), Data.str(o, "title"), Data.num(o, "price")));
        }
        return rows;
    }

    /** 104 / 105 / 109: [html] of app.json "html" by param filename (with or without its extension). */
    static Object gethtml(Request r) {
        String name = r.param("filename");
        JsonObject pages = r.data().app().getAsJsonObject("html");
        String key = pages.has(name) ? name : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (!pages.has(key)) return Reply.error(1, "文件不存在：" + name);
        return Reply.arr(pages.get(key).getAsString());
    }
}
