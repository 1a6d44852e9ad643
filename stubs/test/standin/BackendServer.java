/*
 * Stand-in for the app's backend server (api.service.example, pages and uploads on app.example).
 * A loopback HTTP server on an ephemeral port with in-memory state; start() points the app at it
 * through the JVM proxy properties http.proxyHost / http.proxyPort, so the URLs in the code stay
 * as written. The paths and their answers are in BackendPaths.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class BackendServer {

    /** Answer codes the app knows (Config): ok, forced re-login, open order, balance too low, send failure. */
    static final String OK = "10000", RELOGIN = "10001", ORDERED = "10047", LACK_MONEY = "10048", SEND_FAIL = "10010";
    /** Refusals of this stand-in: a request the state does not allow, and a path it does not serve. */
    static final String FAIL = "10002", UNSERVED = "10099";

    /** A bike and its lock. The Bluetooth lock stand-in reads number, mac, key and pass. */
    public static final class Bike {
        public final String number;
        public final String mac;
        /** 16-byte AES key of the lock. */
        public final byte[] key;
        /** 6-character unlock pass. */
        public final String pass;
        public final boolean pureBluetooth;
        /** WGS-84 position, as the app sends and reads it. */
        public volatile double lat, lng;
        /** Price in yuan per started block of baseSeconds. */
        public volatile double price = 1.0;
        public volatile int baseSeconds = 1800;
        public volatile boolean lockOpen;
        public volatile int battery = 90;
        /** Gift (red packet) in yuan for a ride that ends near one of the destination POI types; "0": none. */
        public volatile String gift = "0", destination = "0", range = "0";
        String reservedBy, ridingBy;

        /** The pass as the lock frames carry it: its 6 ASCII bytes. */
        public byte[] passBytes() {
            return pass.getBytes(StandardCharsets.US_ASCII);
        }

        Bike(String number, double lat, double lng, boolean pureBluetooth) {
            this.number = number;
            this.lat = lat;
            this.lng = lng;
            this.pureBluetooth = pureBluetooth;
            byte[] h = md5(("bike-" + number).getBytes(StandardCharsets.UTF_8));
            this.key = h;
            this.mac = String.format("C8:FD:19:%02X:%02X:%02X", h[0] & 0xff, h[1] & 0xff, h[2] & 0xff);
            this.pass = String.format("%06d", new BigInteger(1, h).mod(BigInteger.valueOf(1000000)).intValue());
        }
    }

    /** One request the app sent: its method, its path (the s parameter) and its parameters. */
    public static final class Request {
        public final String method, path;
        public final JSONObject params;

        Request(String method, String path, JSONObject params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    static final class User {
        String id, phone, token = "", nickname = "", imageUrl = "", idCard = "", invitation;
        boolean deposit, verified, refunding, refunded;
        /** 0 normal, 1 VIP, 2 dividend member; levelEnd in seconds. */
        int level;
        long levelEnd, foregift, balance, allRecharge, allGive, allUse, cardStart, cardEnd;
        int credit = 100;
        String bankCard, bankName, bankUser, reservedBike;
        long reserveUntil;
        Ride ride;
        final List<Ride> rides = new ArrayList<Ride>();
        final List<Record> recharges = new ArrayList<Record>(), deposits = new ArrayList<Record>(),
                credits = new ArrayList<Record>(), bonuses = new ArrayList<Record>();
        final List<Coupon> coupons = new ArrayList<Coupon>();
        final List<String> usedCodes = new ArrayList<String>();
    }

    static final class Ride {
        String logId, userId;
        Bike bike;
        long start, end;
        boolean opened, ended, settled, giftTaken;
        final List<double[]> track = new ArrayList<double[]>();
        double distance;
        long cost;
        Coupon coupon;
    }

    static final class Order {
        String no, userId, way, cardId;
        int type;
        long money, time;
        boolean paid, applied;
    }

    static final class Coupon {
        String name;
        int freeMinutes;
        long endTime;
        boolean used;
    }

    /** A money or credit line: type, payment channel, amount in cents (or points), time in seconds, note. */
    static final class Record {
        String type, payment, note;
        long amount, time;

        Record(String type, String payment, long amount, long time, String note) {
            this.type = type;
            this.payment = payment;
            this.amount = amount;
            this.time = time;
            this.note = note;
        }
    }

    static final class Card {
        String id;
        int days;
        long price;
    }

    static final class Fence {
        double lat, lng;
        int range;
    }

    static final class Message {
        String id, title, content, url;
    }

    final Map<String, User> usersById = new LinkedHashMap<String, User>();
    final Map<String, User> usersByPhone = new HashMap<String, User>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Map<String, Bike> bikes = new LinkedHashMap<String, Bike>();
    final Map<String, Ride> ridesById = new HashMap<String, Ride>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    /** Redeemable coupon codes: code → {free minutes, valid days}. Users' invitation codes are looked up apart. */
    final Map<String, int[]> couponCodes = new HashMap<String, int[]>();
    final List<Fence> fences = new ArrayList<Fence>();
    final List<Message> messages = new ArrayList<Message>();
    final List<Card> cards = new ArrayList<Card>();
    final List<String> faults = new ArrayList<String>();
    /** Recharge amounts offered: {amount, gift} in yuan. */
    final List<int[]> rechargeAmounts = new ArrayList<int[]>();
    /** Deposits in cents by member level (normal, VIP, dividend). */
    final long[] deposits = {19900, 29900, 99900};
    /** Files served on app.example: path → bytes. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> adverts = new ArrayList<String>();
    final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Answers on latePath wait while a test holds lateAnswers: an answer that comes late. */
    public final Object lateAnswers = new Object();
    public volatile String latePath;
    /** Answers on fieldPath carry fieldValue as their data's fieldName: a field as another server may send it. */
    public volatile String fieldPath, fieldName, fieldValue;
    /** Answers on emptyPath come as a 200 with no body. */
    public volatile String emptyPath;
    /** Keys that answers leave out, the envelope's ("data") or its data's: an answer short of a field. */
    public final Set<String> omitted = new CopyOnWriteArraySet<String>();
    /** Answers on these paths fail as a server in trouble does (HTTP 500, no body). */
    public final Set<String> failPaths = Collections.synchronizedSet(new HashSet<String>());
    final SecureRandom random = new SecureRandom();
    int seq;

    private HttpServer server;
    private ExecutorService executor;

    private BackendServer() {
        addBike("8800000001", 39.9087, 116.3975, false);
        addBike("8800000002", 39.9092, 116.3981, true);
        Fence f = new Fence();
        f.lat = 39.9089;
        f.lng = 116.3978;
        f.range = 100;
        fences.add(f);
        String[] faultNames = {"车铃", "刹车", "链条", "车锁", "二维码",
                "轮胎", "座椅", "其他"};
        Collections.addAll(faults, faultNames);
        int[][] amounts = {{10, 0}, {20, 0}, {50, 0}, {100, 0}};
        Collections.addAll(rechargeAmounts, amounts);
        int[][] cardRows = {{1, 30, 2000}, {2, 90, 5000}};
        for (int[] r : cardRows) {
            Card c = new Card();
            c.id = String.valueOf(r[0]);
            c.days = r[1];
            c.price = r[2];
            cards.add(c);
        }
        adverts.add("/Uploads/adv/1.png");
    }

    // ------------------------------------------------------------------ start / stop

    /** Starts a server with fresh state on a loopback ephemeral port and points the app at it. */
    public static synchronized BackendServer start() {
        BackendServer s = new BackendServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-standin");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        final BackendServer self = s;
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                self.handle(exchange);
            }
        });
        s.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private int port = -1;

    public int port() {
        if (port < 0 && server != null) port = server.getAddress().getPort();
        return port;
    }

    // ------------------------------------------------------------------ hooks for runs and tests

    /** The last SMS code sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Marks an order paid and applies it (recharge, deposit, card days, member level). */
    public synchronized void markOrderPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) throw new IllegalArgumentException("no order " + orderNo);
        o.paid = true;
        BackendPaths.applyOrder(this, o);
    }

    /** Number of the last order created, or null. */
    public synchronized String lastOrderNo() {
        String last = null;
        for (String no : orders.keySet()) last = no;
        return last;
    }

    /**
     * The lock of the bike closes. A network lock reports it, so an open ride on the bike ends here;
     * a Bluetooth-only lock can't, its ride ends when the app sends upLogByClose.
     */
    public synchronized void closeLock(String bikeNo) {
        Bike b = bikes.get(bikeNo);
        if (b == null) throw new IllegalArgumentException("no bike " + bikeNo);
        b.lockOpen = false;
        User u = b.ridingBy == null ? null : usersById.get(b.ridingBy);
        if (!b.pureBluetooth && u != null && u.ride != null && u.ride.bike == b && u.ride.opened)
            BackendPaths.endRide(this, u.ride, b.lat, b.lng);
    }

    public synchronized Bike addBike(String number, double lat, double lng, boolean pureBluetooth) {
        Bike b = new Bike(number, lat, lng, pureBluetooth);
        bikes.put(number, b);
        return b;
    }

    public synchronized Bike bike(String number) {
        return bikes.get(number);
    }

    /** Sets the account state of the user with this phone (created if new): 1 no deposit, 2 deposit paid, 3 verified. */
    public synchronized void setUserStatus(String phone, int status) {
        User u = user(phone);
        u.deposit = status >= 2;
        u.verified = status >= 3;
        u.refunding = false;
        if (u.deposit && u.foregift == 0) u.foregift = deposits[u.level];
    }

    /** Sets the balance in yuan of the user with this phone (created if new). */
    public synchronized void setBalance(String phone, double yuan) {
        user(phone).balance = Math.round(yuan * 100);
    }

    /** Gives the user with this phone (created if new) a monthly card of this many days, as a paid card order does. */
    public synchronized void addCardDays(String phone, int days) {
        BackendPaths.addCardDays(user(phone), days);
    }

    /** Drops the session of the user with this phone: the app's next signed request answers 10001. */
    public synchronized void expireSession(String phone) {
        User u = usersByPhone.get(phone);
        if (u != null) u.token = "";
    }

    public synchronized String userId(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.id;
    }

    /** A message in the news list; its detail page is served at the URL it lists. */
    public synchronized void addMessage(String title, String content) {
        Message m = new Message();
        m.id = String.valueOf(messages.size() + 1);
        m.title = title;
        m.content = content;
        m.url = "http://app.example/index.php?s=/home/News/detail.html&id=" + m.id;
        messages.add(0, m);
    }

    /** One more launch advert picture, served on its path like the first. */
    public synchronized void addAdvert(String path) {
        adverts.add(path);
    }

    /** A code that exchangeCoupon turns into a coupon of freeMinutes, valid for days. */
    public synchronized void addCouponCode(String code, int freeMinutes, int days) {
        couponCodes.put(code, new int[]{freeMinutes, days});
    }

    /** A coupon of freeMinutes, valid for days, held by the user with this phone (created if new). */
    public synchronized void addCoupon(String phone, int freeMinutes, int days) {
        Coupon c = new Coupon();
        c.name = freeMinutes + "分钟免费骑行券";
        c.freeMinutes = freeMinutes;
        c.endTime = now() / 1000 + days * 86400L;
        user(phone).coupons.add(c);
    }

    /** Sets the member level (0 normal, 1 VIP, 2 dividend) of the user with this phone and its end, in seconds. */
    public synchronized void setLevel(String phone, int level, long endSeconds) {
        User u = user(phone);
        u.level = level;
        u.levelEnd = endSeconds;
        if (u.deposit) u.foregift = deposits[level];
    }

    /** A line of this type ("3" a deposit paid) in the deposit history of the user with this phone (created if new), in yuan, through Alipay. */
    public synchronized void addDepositRecord(String phone, String type, double yuan) {
        user(phone).deposits.add(new Record(type, "1", Math.round(yuan * 100), now() / 1000, ""));
    }

    /** A dividend credited now to the (dividend member) user with this phone, in yuan. */
    public synchronized void addBonus(String phone, double yuan) {
        user(phone).bonuses.add(new Record("1", "", Math.round(yuan * 100), now() / 1000, ""));
    }

    /** A past ride, ended and settled, of the user with this phone on the bike: times in ms, track points {lat, lng}. */
    public synchronized String addRide(String phone, String bikeNo, long startMs, long endMs, double[]... track) {
        User u = user(phone);
        Ride r = new Ride();
        r.logId = nextId("L");
        r.userId = u.id;
        r.bike = bikes.get(bikeNo);
        r.start = startMs;
        r.end = endMs;
        r.opened = r.ended = r.settled = true;
        for (double[] p : track) r.track.add(new double[]{p[0], p[1], endMs});
        r.distance = BackendPaths.distanceKm(r);
        r.cost = BackendPaths.cost(u, r, endMs, null);
        u.balance -= r.cost;
        u.allUse += r.cost;
        ridesById.put(r.logId, r);
        u.rides.add(0, r);
        return r.logId;
    }

    /** A credit change of the user with this phone: points gained (positive) or deducted (negative). */
    public synchronized void addCredit(String phone, int points, String note) {
        User u = user(phone);
        u.credit += points;
        u.credits.add(new Record(points >= 0 ? "1" : "2", "", Math.abs(points), now() / 1000, note));
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** Requests to one path (case and trailing blanks ignored), oldest first. */
    public List<Request> requests(String path) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : requests()) if (r.path.equalsIgnoreCase(path.trim())) out.add(r);
        return out;
    }

    // ------------------------------------------------------------------ state helpers

    User user(String phone) {
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = String.valueOf(10000 + usersById.size() + 1);
            u.phone = phone;
            u.invitation = "YQ" + u.id;
            u.credits.add(new Record("1", "", 100, now() / 1000, "注册"));
            usersById.put(u.id, u);
            usersByPhone.put(phone, u);
        }
        return u;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String nextId(String prefix) {
        return prefix + new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new java.util.Date())
                + String.format("%04d", ++seq);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    static byte[] md5(byte[] in) {
        try {
            return MessageDigest.getInstance("MD5").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String s) {
        return hex(md5(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** The app's hmac: uppercase md5 of "k=v&..." over the non-empty params in key order, then "&token=". */
    static String hmac(JSONObject params, String token) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
            if ("hmac".equals(e.getKey()) || e.getValue() == null) continue;
            String v = text(e.getValue());
            if (v.isEmpty()) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(v);
        }
        return md5Hex(sb.append("&token=").append(token).toString());
    }

    /** A parameter as the app wrote it: strings as they are, decimals through Double.toString. */
    static String text(Object v) {
        if (v instanceof String) return (String) v;
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float)
            return Double.toString(((Number) v).doubleValue());
        if (v instanceof Number) return v.toString();
        return JSON.toJSONString(v);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String s = query.remove("s");
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (s == null && (path.equals("/") || path.startsWith("/Uploads/") || path.equals("/index.php"))) {
                serveFile(ex, path);
                return;
            }
            String api = (s != null ? s : path).trim();
            if (api.equalsIgnoreCase("/home/News/detail.html") || api.equalsIgnoreCase("/home/Notice/index.html")) {
                servePage(ex, api, query.get("id"));
                return;
            }
            JSONObject params = new JSONObject(true);
            params.putAll(query);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                params.putAll(JSON.parseObject(text, Feature.OrderedField));
            } else if (!text.isEmpty()) {
                params.putAll(parseQuery(text));
            }
            requests.add(new Request(ex.getRequestMethod(), api, params));
            if (api.equalsIgnoreCase(emptyPath)) {
                send(ex, 200, "application/json; charset=utf-8", new byte[0]);
                return;
            }
            if (api.equalsIgnoreCase(latePath)) {
                synchronized (lateAnswers) {
                    // held until the test lets go
                }
            }
            if (failPaths.contains(api)) {
                send(ex, 500, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            Object reply;
            synchronized (this) {
                reply = BackendPaths.answer(this, api, params);
                if (api.equalsIgnoreCase(fieldPath)) ((JSONObject) reply).getJSONObject("data").put(fieldName, fieldValue);
            }
            if (reply instanceof JSONObject) {
                JSONObject r = (JSONObject) reply, d = r.get("data") instanceof JSONObject ? r.getJSONObject("data") : null;
                for (String key : omitted) if (r.remove(key) == null && d != null) d.remove(key);
            }
            send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(path);
            if (data == null && adverts.contains(path)) data = BackendPaths.advertImage(this, path);
        }
        if (data == null) {
            send(ex, 404, "text/html; charset=utf-8",
                    "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
        }
    }

    /** A message's detail page; the notice pages (agreements, help) are not served. */
    private void servePage(HttpExchange ex, String api, String id) throws IOException {
        Message m = null;
        synchronized (this) {
            for (Message x : messages) if (x.id.equals(id) && api.equalsIgnoreCase("/home/News/detail.html")) m = x;
        }
        if (m == null) {
            send(ex, 404, "text/html; charset=utf-8",
                    "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + escape(m.title)
                    + "</title></head><body><h3>" + escape(m.title) + "</h3><p>" + escape(m.content) + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
