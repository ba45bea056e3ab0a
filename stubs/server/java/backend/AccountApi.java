// Stand-in for the app's backend server: WeChat QR login parameters, pay records and lost-user lookup by sign-in code.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

final class AccountApi {
    private AccountApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/WXpay/qrcode", AccountApi::qrcode);
        s.route("/v3/WXpay/findpay", AccountApi::findpay);
        s.route("/v3/WXpay/findwxuser", AccountApi::findwxuser);
    }

    /** 95: [noncestr, timestamp, signature] for the QR-code sign-in. */
    static Object qrcode(Request r) throws Exception {
        String nonce = BackendServer.nonce();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] sig = MessageDigest.getInstance("SHA-1")
                .digest(("noncestr=" + nonce + "&timestamp=" + time).getBytes(StandardCharsets.UTF_8));
        return Reply.arr(nonce, time, HexFormat.of().formatHex(sig));
    }

    /** 96 / 93: the device now belongs to the code's user; [[recId, userId, bookId, bookName, gradeSem, validUntil, ownerDeviceId, deviceCount]…] of the code's user. */
    static Object findpay(Request r) {
        JsonObject account = account(r);
        Store.User user = r.store().userForCode(r.param("code"), Data.num(account, "userId"));
        if (user == null) return Reply.error(1, "微信授权码无效。");
        if (!r.param("deviceid").isEmpty()) r.store().bindDevice(r.param("deviceid"), user);
        JsonArray rows = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("records")) {
            JsonObject rec = e.getAsJsonObject();
            JsonObject book = r.data().book(Data.num(rec, "bookId"));
            JsonArray devices = rec.getAsJsonArray("devices");
            rows.add(Reply.arr(Data.num(rec, "id"), user.id, Data.num(rec, "bookId"), Data.str(book, "edition"),
                    Data.str(book, "semester"), Data.str(rec, "validUntil"), devices.get(0).getAsString(), devices.size()));
        }
        return rows;
    }

    /** 42: the device now belongs to the code's user; [userId (0 none), "bookId;bookId"] of the books the code's user holds and may still use. */
    static Object findwxuser(Request r) throws ParseException {
        JsonObject account = account(r);
        Store.User user = r.store().userForCode(r.param("code"), Data.num(account, "userId"));
        if (user == null) return Reply.arr(0, "");
        if (!r.param("deviceid").isEmpty()) r.store().bindDevice(r.param("deviceid"), user);
        StringBuilder paid = new StringBuilder();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (JsonElement e : account.getAsJsonArray("records")) {
            JsonObject rec = e.getAsJsonObject();
            if (f.parse(Data.str(rec, "validUntil")).after(new Date())) {
                if (paid.length() > 0) paid.append(';');
                paid.append(Data.num(rec, "bookId"));
            }
        }
        return Reply.arr(user.id, paid.toString());
    }

    private static JsonObject account(Request r) {
        return r.data().file("pay.json").getAsJsonObject().getAsJsonObject("wechat");
    }
}
