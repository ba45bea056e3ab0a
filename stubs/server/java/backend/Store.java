// Stand-in for the app's backend server: in-memory state (users, devices, purchases, records) and test switches.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    /** userlogin2 retcodes: log in at once, show terms first, ask WeChat login, WeChat QR login. */
    public static final int LOGIN_NORMAL = 1, LOGIN_TERMS = 91, LOGIN_WECHAT = 94, LOGIN_QR = 95;

    /** What userlogin2 answers a device it has not seen; once asked, the device's next call logs in. */
    public volatile int newUserLoginMode = LOGIN_NORMAL;
    /** gethwkey gives keys (longer than 3 characters) when true, empty strings when false. */
    public volatile boolean hwKeys = false;
    /** userlogin2 apkType: 0 no update, 1 optional update, 2 forced update. */
    public volatile int updateOffer = 0;
    /** userlogin2 ifcheck (review mode) when true. */
    public volatile boolean reviewMode = false;
    /** The WeChat account that new sign-in codes stand for (the one signed in to the device's WeChat app). */
    public volatile String wechatAccount = "wx-account-1";

    public static final class User {
        public final int id;
        public final Set<String> devices = Collections.synchronizedSet(new HashSet<>());
        public volatile int loginTimes;
        public volatile String mobileInfo = "";
        /** Book last asked for by bookinfo2. */
        public volatile int bookId;
        public final Set<Integer> paidBooks = Collections.synchronizedSet(new HashSet<>());
        private final Map<String, List<JsonObject>> records = new HashMap<>();

        User(int id) {
            this.id = id;
        }

        /** What the app sent of one kind ("wordbook", "progress", "exercise", "orders", ...), oldest first. */
        public synchronized List<JsonObject> records(String kind) {
            return records.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Set<String> askedDevices = new HashSet<>();
    private int nextUserId = 10001;
    private volatile int lastUserId;

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The user with this id, made when missing. */
    public synchronized User userOrCreate(int id) {
        nextUserId = Math.max(nextUserId, id + 1);
        return users.computeIfAbsent(id, User::new);
    }

    public synchronized User newUser() {
        return userOrCreate(nextUserId);
    }

    public synchronized User userForDevice(String deviceId) {
        Integer id = devices.get(deviceId);
        return id == null ? null : users.get(id);
    }

    public synchronized void bindDevice(String deviceId, User user) {
        Integer old = devices.put(deviceId, user.id);
        if (old != null && old != user.id) users.get(old).devices.remove(deviceId);
        user.devices.add(deviceId);
    }

    /** True the first time a device is asked to log in (terms / WeChat / QR), false afterwards. */
    public synchronized boolean firstAsk(String deviceId) {
        return askedDevices.add(deviceId);
    }

    public void setLastUser(User user) {
        lastUserId = user.id;
    }

    public synchronized User lastUser() {
        return users.get(lastUserId);
    }

    public void setPaid(int userId, int bookId, boolean paid) {
        User u = userOrCreate(userId);
        if (paid) u.paidBooks.add(bookId);
        else u.paidBooks.remove(bookId);
    }

    public boolean isPaid(int userId, int bookId) {
        User u = user(userId);
        return u != null && u.paidBooks.contains(bookId);
    }

    /** An order that wxreqpay / alireqpay / getpaycode made; payType 0 WeChat, 1 Alipay, 2 WeChat QR, 3 Alipay QR. */
    public static final class Order {
        public final String tradeNo, deviceId;
        public final int id, userId, bookId, price, payType;
        public volatile boolean paid;
        public volatile String payDate = "", validDate = "";

        Order(int id, String tradeNo, String deviceId, int userId, int bookId, int price, int payType) {
            this.id = id;
            this.tradeNo = tradeNo;
            this.deviceId = deviceId;
            this.userId = userId;
            this.bookId = bookId;
            this.price = price;
            this.payType = payType;
        }
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();
    private final Map<String, Set<Integer>> wechatUsers = new HashMap<>();
    private final Map<String, Set<Integer>> offers = new HashMap<>();
    private int nextTrade = 1;

    /** An order made on this device; its id numbers the pay record that restoring purchases lists. */
    public synchronized Order newOrder(String deviceId, int userId, int bookId, int price, int payType) {
        int id = nextTrade++;
        String tradeNo = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + String.format("%05d", id);
        Order o = new Order(id, tradeNo, deviceId, userId, bookId, price, payType);
        orders.put(tradeNo, o);
        return o;
    }

    public synchronized Order order(String tradeNo) {
        return orders.get(tradeNo);
    }

    /** The user's orders, oldest first. */
    public synchronized List<Order> orders(int userId) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.userId == userId) out.add(o);
        return out;
    }

    /** Test switch (billing never pays by itself): the trade is paid for a year and its book becomes the user's. */
    public synchronized void setTradePaid(String tradeNo) {
        Order o = orders.get(tradeNo);
        if (o == null) throw new IllegalArgumentException("no such trade: " + tradeNo);
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Calendar c = java.util.Calendar.getInstance();
        o.payDate = f.format(c.getTime());
        c.add(java.util.Calendar.YEAR, 1);
        o.validDate = f.format(c.getTime());
        o.paid = true;
        setPaid(o.userId, o.bookId, true);
    }

    /** The WeChat account an authorisation code of the sign-in stand-ins stands for; null for any other code. */
    public synchronized String accountForCode(String code) {
        if (code == null || !code.startsWith("wxcode-")) return null;
        return wechatCodes.computeIfAbsent(code, c -> wechatAccount);
    }

    /** The user signs in with the WeChat account; answers the account's pay records: the paid orders of all its users. */
    public synchronized List<Order> signIn(String account, User user) {
        Set<Integer> ids = wechatUsers.computeIfAbsent(account, a -> new HashSet<>());
        if (user != null) ids.add(user.id);
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.paid && ids.contains(o.userId)) out.add(o);
        return out;
    }

    /** A sign-in offered the device this user; the device moves to the user only once the app uses it ({@link #confirm}). */
    public synchronized void offer(String deviceId, int userId) {
        offers.computeIfAbsent(deviceId, d -> new HashSet<>()).add(userId);
    }

    /** The app sent a request as a user offered to its device: the user chose that record, so the device moves. */
    public synchronized void confirm(String deviceId, int userId) {
        Set<Integer> offered = offers.get(deviceId);
        if (offered == null || !offered.contains(userId)) return;
        offers.remove(deviceId);
        bindDevice(deviceId, userOrCreate(userId));
    }
}
