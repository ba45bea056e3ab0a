// Stand-in for the app's backend server: WeChat QR login parameters, pay records and lost-user lookup by sign-in code.
package backend;

import com.google.gson.JsonArray;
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

    /**
     * 96 / 93: the caller signs in with the code's WeChat account; [[recId, userId, bookId, bookName, gradeSem, validUntil,
     * ownerDeviceId, deviceCount]…] of the account's paid orders. The device moves to a record's user only when the app
     * then uses that user (Store.confirm).
     */
    static Object findpay(Request r) {
        String account = r.store().accountForCode(r.param("code"));
        if (account == null) return Reply.error(1, "微信授权码无效。");
        JsonArray rows = new JsonArray();
        for (Store.Order o : r.store().signIn(account, r.user())) {
            JsonObject book = r.data().book(o.bookId);
            r.store().offer(r.param("deviceid"), o.userId);
            rows.add(Reply.arr(o.id, o.userId, o.bookId, Data.str(book, "edition"), Data.str(book, "semester"),
                    o.validDate, o.deviceId, r.store().user(o.userId).devices.size()));
        }
        return rows;
    }

    /**
     * 42: [userId, "bookId;bookId"] of the user whose valid pay record of param bookid the code's account holds, with the
     * books that user may still use; userId 0 when there is none, -1 when each such record was used on too many devices
     * (two or more, and this is not its owner device), as the pay-record picker refuses it.
     */
    static Object findwxuser(Request r) throws ParseException {
        String account = r.store().accountForCode(r.param("code"));
        if (account == null) return Reply.arr(0, "");
        String device = r.param("deviceid");
        Store.User found = null;
        boolean refused = false;
        for (Store.Order o : r.store().signIn(account, r.user())) {
            if (o.bookId != r.intParam("bookid", 0) || !valid(o)) continue;
            if (r.store().user(o.userId).devices.size() >= 2 && !o.deviceId.equals(device)) refused = true;
            else found = r.store().user(o.userId);
        }
        if (found == null) return Reply.arr(refused ? -1 : 0, "");
        r.store().offer(device, found.id);
        StringBuilder paid = new StringBuilder();
        for (Store.Order o : r.store().orders(found.id)) {
            if (o.paid && valid(o)) {
                if (paid.length() > 0) paid.append(';');
                paid.append(o.bookId);
            }
        }
        return Reply.arr(found.id, paid.toString());
    }

    private static boolean valid(Store.Order o) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.validDate).after(new Date());
    }
}
