// Stand-in for the app's backend server: book price and detail, orders (WeChat Pay, Alipay, QR codes), pay queries, order history.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

final class PayApi {
    private static final String WX_APP_ID = "wx-stand-in-app", ALI_APP_ID = "2021000000000000";

    private PayApi() {
    }

    static void register(BackendServer s) {
        s.route("/v3/bookdata/bookdetail", PayApi::bookdetail);
        s.route("/v3/userdata/getpays", PayApi::getpays);
        s.route("/v3/WXpay/wxreqpay", PayApi::wxreqpay);
        s.route("/v3/ALIpay/alireqpay", PayApi::alireqpay);
        s.route("/v3/WXpay/querypay", r -> querypay(r, "SUCCESS", "NOTPAY"));
        s.route("/v3/ALIpay/querypay", r -> querypay(r, "TRADE_SUCCESS", "WAIT_BUYER_PAY"));
        s.route("/v3/WXpay/getpaycode", r -> getpaycode(r, 2, "weixin://wxpay/bizpayurl?pr="));
        s.route("/v3/ALIpay/getpaycode", r -> getpaycode(r, 3, "https://qr.alipay.com/"));
    }

    /** 5: [available, price, salePrice, detailHtml, contentLines, paidAmount, payDate, validDate]; [0] when no such book. */
    static Object bookdetail(Request r) {
        int id = r.intParam("bookid", 0);
        JsonObject book = r.data().book(id);
        if (book == null) return Reply.arr(0);
        JsonObject sale = sale(r, id);
        Store.Order paid = paidOrder(r, id);
        return Reply.arr(1, Data.num(book, "price"), Data.num(sale, "salePrice"), Data.str(sale, "detail"),
                Data.str(sale, "content"), paid == null ? 0 : paid.price, paid == null ? "" : paid.payDate,
                paid == null ? "" : paid.validDate);
    }

    /** 7: the user's paid orders, [[title, subtitle, faceFileName, tradeNo, payDate, validDate, price, userId, payType, bookId, faceUrl]…]. */
    static Object getpays(Request r) {
        JsonArray rows = new JsonArray();
        Store.User user = r.user();
        if (user == null) return rows;
        for (Store.Order o : r.store().orders(user.id)) {
            if (!o.paid) continue;
            JsonObject book = r.data().book(o.bookId);
            String cover = Data.str(book, "cover");
            rows.add(Reply.arr(Data.str(book, "edition"), Data.str(book, "semester"), cover, o.tradeNo, o.payDate,
                    o.validDate, o.price, o.userId, o.payType, o.bookId, r.fileUrl(cover)));
        }
        return rows;
    }

    /** 6: [0, "success", tradeNo, {appid, partnerid, prepayid, noncestr, timestamp, package, sign}]. */
    static Object wxreqpay(Request r) {
        Store.Order o = newOrder(r, 0);
        if (o == null) return Reply.error(1, "下单失败：没有找到该课本。");
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", WX_APP_ID);
        pay.addProperty("partnerid", "1900000109");
        pay.addProperty("prepayid", "wx" + o.tradeNo);
        pay.addProperty("noncestr", BackendServer.nonce());
        pay.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.addProperty("package", "Sign=WXPay");
        // The sign is the upper-case hex of String.hashCode over the JSON built so far. It is not
        // a signature made with a merchant key, which is what WeChat Pay's app payment parameters
        // carry.
        pay.addProperty("sign", Integer.toHexString(pay.toString().hashCode()).toUpperCase());
        return Reply.arr(0, "success", o.tradeNo, pay);
    }

    /** 10: [tradeNo, orderInfo] (the signed order string PayTask.payV2 takes). */
    static Object alireqpay(Request r) {
        Store.Order o = newOrder(r, 1);
        if (o == null) return Reply.arr("", "FAIL");
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.tradeNo);
        biz.addProperty("total_amount", String.format("%d.%02d", o.price / 100, o.price % 100));
        biz.addProperty("subject", Data.str(r.data().book(o.bookId), "title"));
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String info = "app_id=" + ALI_APP_ID + "&biz_content=" + enc(biz.toString()) + "&charset=utf-8"
                + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + enc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&version=1.0";
        // The sign is the hex of String.hashCode over the order text. It is not the SHA256withRSA,
        // Base64-encoded signature that sign_type=RSA2 declares to Alipay.
        return Reply.arr(o.tradeNo, info + "&sign=" + enc(Integer.toHexString(info.hashCode())));
    }

    /** 9 / 12: [status, showAd, adTitle, adBody]; unpaid unless a test set the trade paid (Store.setTradePaid). */
    static Object querypay(Request r, String paidStatus, String unpaidStatus) {
        Store.Order o = r.store().order(r.param("tradeno"));
        boolean paid = o != null && o.paid && o.bookId == r.intParam("bookid", o.bookId);
        return Reply.arr(paid ? paidStatus : unpaidStatus, 0, "", "");
    }

    /** 47 / 48: [0, "success", tradeNo, codeUrl]. */
    static Object getpaycode(Request r, int payType, String codeBase) {
        Store.Order o = newOrder(r, payType);
        if (o == null) return Reply.arr(1, "没有找到该课本。", "", "");
        return Reply.arr(0, "success", o.tradeNo, codeBase + o.tradeNo);
    }

    /** An order at the book's sale price for the calling user; null when the book or user is unknown. */
    private static Store.Order newOrder(Request r, int payType) {
        int id = r.intParam("bookid", 0);
        Store.User user = r.user();
        if (r.data().book(id) == null || user == null) return null;
        return r.store().newOrder(r.param("deviceid"), user.id, id, Data.num(sale(r, id), "salePrice"), payType);
    }

    private static Store.Order paidOrder(Request r, int bookId) {
        Store.User user = r.user();
        if (user == null) return null;
        Store.Order last = null;
        for (Store.Order o : r.store().orders(user.id)) if (o.paid && o.bookId == bookId) last = o;
        return last;
    }

    private static JsonObject sale(Request r, int bookId) {
        return r.data().file("pay.json").getAsJsonObject().getAsJsonObject("books").getAsJsonObject(String.valueOf(bookId));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
