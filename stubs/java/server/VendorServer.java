// Stand-in for the vendor's server: the HTTPS JSON API at https://server.example:22402/<action> (ApiClient.kt), answered from in-memory state.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One JSON POST per action, one JSON answer with an int "code" (0 = OK). Error codes used:
 * 1 bad or missing field, 2 unknown device (or device not the given user's), 3 wrong deviceID/loginCode,
 * 4 unknown task, 5 unknown match code, 6 task limit reached, 7 unknown or expired grant, 8 unknown order,
 * 9 device cannot be removed, 10 peer shares no task, 11 unknown plan, gift item or share template.
 */
public final class VendorServer {
    static final int FREE_TASKS = 2;
    static final long GRANT_SECONDS = 600;
    static final int[] GIFT_YUAN = {1, 10, 100, 500, 1000};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final Set<String> ACTIONS = Set.of("msgList", "loginByWeixin", "loginByGrant", "autoLogin", "grantLogin", "gettaskanddevice",
            "removedevice", "modifydevicename", "modifyNickname", "yhxy", "ysxy", "deletetask", "modifyTypes", "createLocalTask",
            "createMatch", "queryMatch", "cancelMatch", "matchTask", "validfriend", "queryShareTempl", "share", "getTaskTempl",
            "queryQuestion", "createQuestion", "vipinfo", "buyVip", "dashang", "reportPayOK", "reportPayErr");
    private static VendorServer running;

    /** A failed request: answered as {code}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code) { super(null, null, false, false); this.code = code; }
    }

    static final class User {
        int id, vipType, taskCount = FREE_TASKS, yhxy, ysxy;
        long regTime, vipUntil;
        String nickname, vipName = "Free", vipDate = "";
        final List<JSONObject> questions = new ArrayList<>(), shares = new ArrayList<>();
    }

    static final class Device {
        int id, userid;
        long firstTime, lastTime;
        String loginCode, name, address = "[]";
        final JSONObject ext = new JSONObject();
    }

    static final class Task {
        int id, d1, d2, mode;
        String name, path1, path2, types;
    }

    static final class Match {
        int deviceID, mode;
        long lastTime;
        String code, taskName, path1, types;
    }

    static final class Grant {
        int userid;
        long time;
    }

    static final class Order {
        long tid;
        int userid, deviceID, vipType, itemID, amount, money, errCode;
        boolean paid;
        String tradeType, goods, nonceStr, timeStamp;
    }

    final int port;
    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Object lock = new Object();
    private final SecureRandom rnd = new SecureRandom();
    private int nextId = 1000;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final JSONArray messages = new JSONArray(), shareTempls = new JSONArray(), taskTempls = new JSONArray(), vipPlans = new JSONArray();
    private final JSONObject globalInfo = o("androidWXAppID", "wx0000000000000000", "yhxy", 1, "ysxy", 1);

    private VendorServer(int port) throws Exception {
        this.port = port;
        long t = now();
        messages.add(o("sortidx", 1, "starttime", t, "title", "Welcome", "content", "Pair two devices with a match code to sync a folder.",
                "icon", "tips", "detail", "<p>Create a task, then enter its match code on the other device.</p>"));
        messages.add(o("sortidx", 2, "starttime", t, "title", "Free tier", "content", "The free tier keeps " + FREE_TASKS + " tasks.",
                "icon", "mail", "detail", "<p>Buy VIP for more tasks.</p>"));
        messages.add(o("sortidx", 3, "starttime", t, "title", "Help", "content", "How folder sync works.",
                "url", "https://www.nas-app.example/nas/help"));
        shareTempls.add(o("id", 1, "title", "Folder sync", "content", "I sync my folders between devices with this app."));
        shareTempls.add(o("id", 2, "title", "Photo backup", "content", "My phone photos back up to my computer by themselves."));
        taskTempls.add(o("path", "DCIM", "title", "Camera", "desc", "Back up camera photos", "type", 3, "types", "jpg,jpeg,png,mp4"));
        taskTempls.add(o("path", "Download", "title", "Downloads", "desc", "Keep downloads in sync", "type", 5, "types", ""));
        taskTempls.add(o("path", "Documents", "title", "Documents", "desc", "Copy documents to another folder", "type", 1, "types", "pdf,doc,docx,txt"));
        vipPlans.add(o("name", "VIP", "taskCount", 10, "type", 1, "price", 3000, "priceDesc", "one year", "cost", 50, "costDesc", "teachers half price"));
        vipPlans.add(o("name", "VIP Pro", "taskCount", 50, "type", 2, "price", 9800, "priceDesc", "one year", "cost", 100, "costDesc", ""));

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/server.jks")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on server.example:port (stubs/hosts points it at this machine), or returns the one already running on that port. */
    public static synchronized VendorServer start(int port) throws Exception {
        if (running != null) {
            if (running.port == port) return running;
            throw new IllegalStateException("vendor server already running on port " + running.port);
        }
        return running = new VendorServer(port);
    }

    public void stop() {
        synchronized (VendorServer.class) { if (running == this) running = null; }
        http.stop(0);
        pool.shutdown();
    }

    /** For tests only: marks an order paid and, for BuyVip, gives its plan to the user. */
    public static boolean markPaid(long tid) {
        VendorServer s;
        synchronized (VendorServer.class) { s = running; }
        if (s == null) return false;
        synchronized (s.lock) {
            Order order = s.orders.get(tid);
            if (order == null) return false;
            if (!order.paid && order.tradeType.equals("BuyVip")) {
                JSONObject plan = s.plan(order.vipType);
                User u = s.users.get(order.userid);
                u.vipType = order.vipType;
                u.vipName = plan.getString("name");
                u.taskCount = plan.getIntValue("taskCount");
                u.vipUntil = now() + 365L * 86400;
                u.vipDate = DATE.format(Instant.ofEpochSecond(u.vipUntil));
            }
            order.paid = true;
            return true;
        }
    }

    /** For tests only: the errCode that the app reported for order tid (reportPayErr), or 0. */
    public static int payErr(long tid) {
        VendorServer s;
        synchronized (VendorServer.class) { s = running; }
        synchronized (s.lock) { return s.orders.get(tid).errCode; }
    }

    /** For tests only: the server's clock moves on by seconds (a bought VIP lapses when its year is over). */
    public static void passTime(long seconds) {
        clockOffset += seconds;
    }

    /** For tests only: the vendor publishes a new version of agreement "yhxy" or "ysxy"; users who signed an older one are asked again. */
    public static void publishAgreement(String name) {
        VendorServer s;
        synchronized (VendorServer.class) { s = running; }
        synchronized (s.lock) { s.globalInfo.put(name, s.globalInfo.getIntValue(name) + 1); }
    }

    /** For tests only: the support staff answers question id. */
    public static boolean answerQuestion(int id, String answer) {
        VendorServer s;
        synchronized (VendorServer.class) { s = running; }
        if (s == null) return false;
        synchronized (s.lock) {
            for (User u : s.users.values())
                for (JSONObject q : u.questions)
                    if (q.getIntValue("id") == id) {
                        q.put("answer", answer);
                        q.put("answerTime", now());
                        return true;
                    }
            return false;
        }
    }

    /** For tests only: the shares the user reported, oldest first ({templid, type, openid}). */
    public static List<JSONObject> shares(int userid) {
        VendorServer s;
        synchronized (VendorServer.class) { s = running; }
        if (s == null) return List.of();
        synchronized (s.lock) {
            User u = s.users.get(userid);
            return u == null ? List.of() : new ArrayList<>(u.shares);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 22402;
        start(port);
        System.out.println("vendor server stand-in on https://server.example:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String action = ex.getRequestURI().getPath().substring(1);
            if (!ACTIONS.contains(action)) { ex.sendResponseHeaders(404, -1); return; }
            if (!ex.getRequestMethod().equals("POST")) { ex.sendResponseHeaders(405, -1); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject out = new JSONObject();
            byte[] bytes;
            synchronized (lock) {
                JSONObject r = new JSONObject();
                out.put("code", 0);
                try {
                    if (!body.isBlank()) r = JSON.parseObject(body);
                    act(action, r, out);
                } catch (Fail f) {
                    out.clear();
                    out.put("code", f.code);
                } catch (RuntimeException e) { // unparsable body or a field of the wrong type
                    out.clear();
                    out.put("code", 1);
                }
                if (action.equals("validfriend")) out.put("friendID", r == null ? 0 : r.getIntValue("friendID"));
                if (action.equals("msgList") && !out.containsKey("msgList")) { out.put("msgList", messageList()); out.put("globalInfo", globalInfo); }
                bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } finally {
            ex.close();
        }
    }

    /** Runs one action into out (which holds code 0). */
    private void act(String action, JSONObject r, JSONObject out) {
        Device d;
        switch (action) {
            case "msgList":
                out.put("msgList", messageList());
                out.put("globalInfo", globalInfo);
                return;
            case "loginByWeixin":
            case "loginByGrant":
                login(action.equals("loginByGrant"), r, out);
                return;
            case "autoLogin":
                d = auth(r);
                register(d, r);
                loginResult(d, out);
                return;
            case "grantLogin": {
                d = auth(r);
                String code = need(r, "grantCode", 64);
                Grant g = new Grant();
                g.userid = d.userid;
                g.time = now();
                grants.put(code, g);
                return;
            }
            case "gettaskanddevice":
                lists(auth(r), out);
                return;
            case "removedevice": {
                d = auth(r);
                Device target = devices.get(r.getIntValue("targetDeviceID"));
                if (target == null) throw new Fail(2);
                boolean inUse = tasks.values().stream().anyMatch(t -> t.d1 == target.id || t.d2 == target.id);
                if (target.userid != d.userid || target == d || inUse) throw new Fail(9);
                devices.remove(target.id);
                lists(d, out);
                return;
            }
            case "modifydevicename":
                auth(r).name = need(r, "deviceName", 32);
                return;
            case "modifyNickname":
                users.get(auth(r).userid).nickname = need(r, "nickname", 32);
                return;
            case "yhxy":
            case "ysxy": {
                User u = users.get(auth(r).userid);
                int version = r.getIntValue("version");
                if (action.equals("yhxy")) u.yhxy = version; else u.ysxy = version;
                return;
            }
            case "deletetask": {
                Task t = task(auth(r), r);
                tasks.remove(t.id);
                out.put("taskID", t.id);
                return;
            }
            case "modifyTypes":
                task(auth(r), r).types = types(r);
                return;
            case "createLocalTask": {
                d = auth(r);
                checkLimit(d.userid);
                newTask(d.id, d.id, mode(r), need(r, "taskName", 64), need(r, "path1", 4096), need(r, "path2", 4096), types(r));
                return;
            }
            case "createMatch": {
                d = auth(r);
                checkLimit(d.userid);
                final int own = d.id;
                matches.values().removeIf(m -> m.deviceID == own);
                Match m = new Match();
                m.deviceID = d.id;
                m.mode = mode(r);
                m.taskName = need(r, "taskName", 64);
                m.path1 = need(r, "path1", 4096);
                m.types = types(r);
                m.lastTime = now();
                do m.code = String.valueOf(100000 + rnd.nextInt(900000)); while (matches.containsKey(m.code));
                matches.put(m.code, m);
                out.put("matchInfo", matchInfo(m));
                return;
            }
            case "queryMatch": {
                d = auth(r);
                for (Match m : matches.values()) if (m.deviceID == d.id) out.put("matchInfo", matchInfo(m));
                return;
            }
            case "cancelMatch": {
                d = auth(r);
                Match m = matches.get(r.getString("matchCode"));
                if (m == null || m.deviceID != d.id) throw new Fail(5);
                matches.remove(m.code);
                return;
            }
            case "matchTask": {
                d = auth(r);
                Match m = matches.get(r.getString("matchCode"));
                if (m == null || m.deviceID == d.id) throw new Fail(5);
                Device creator = devices.get(m.deviceID);
                if (creator == null) throw new Fail(2);
                String path2 = need(r, "path2", 4096);
                checkLimit(d.userid);
                checkLimit(creator.userid);
                newTask(creator.id, d.id, m.mode, m.taskName, m.path1, path2, m.types);
                matches.remove(m.code);
                out.put("deviceID1", creator.id);
                lists(d, out);
                return;
            }
            case "validfriend": {
                d = auth(r);
                Device friend = devices.get(r.getIntValue("friendID"));
                if (friend == null) throw new Fail(2);
                JSONArray shared = new JSONArray();
                for (Task t : tasks.values())
                    if ((t.d1 == d.id && t.d2 == friend.id) || (t.d2 == d.id && t.d1 == friend.id)) shared.add(json(t));
                if (shared.isEmpty()) throw new Fail(10);
                out.put("friendInfo", json(friend));
                out.put("tasklist", shared);
                return;
            }
            case "queryShareTempl":
                auth(r);
                out.put("templList", shareTempls);
                return;
            case "share": {
                d = auth(r);
                int id = r.getIntValue("templid");
                if (shareTempls.stream().noneMatch(t -> ((JSONObject) t).getIntValue("id") == id)) throw new Fail(11);
                users.get(d.userid).shares.add(o("templid", id, "type", r.getIntValue("type"), "openid", r.getString("openid")));
                return;
            }
            case "getTaskTempl":
                owned(r);
                out.put("templ", taskTempls);
                return;
            case "queryQuestion":
            case "createQuestion": {
                User u = users.get(auth(r).userid);
                if (action.equals("createQuestion"))
                    u.questions.add(o("id", nextId++, "title", need(r, "title", 100), "content", need(r, "content", 2000),
                            "createTime", now(), "answerTime", 0L, "answer", ""));
                out.put("questionList", new JSONArray(new ArrayList<Object>(u.questions)));
                return;
            }
            case "vipinfo":
                out.put("vipList", vipPlans);
                return;
            case "buyVip":
            case "dashang":
                order(action.equals("buyVip"), owned(r), r, out);
                return;
            case "reportPayOK": {
                d = auth(r);
                Order order = order(d.userid, r);
                out.put("tradeType", order.tradeType);
                // status becomes 100 here only through markPaid, while a WeChat Pay merchant
                // server learns of payments from WeChat Pay's own payment notices.
                out.put("status", order.paid ? 100 : 0);
                if (order.paid && order.tradeType.equals("BuyVip")) {
                    User u = users.get(d.userid);
                    out.put("vipName", u.vipName);
                    out.put("vipType", u.vipType);
                    out.put("vipDate", u.vipDate);
                    out.put("taskCount", u.taskCount);
                }
                return;
            }
            case "reportPayErr":
                order(owned(r).userid, r).errCode = r.getIntValue("errCode");
                return;
            default:
                throw new IllegalArgumentException(action);
        }
    }

    /** loginByWeixin (wxCode taken as opaque) or loginByGrant (grantCode approved by grantLogin). */
    private void login(boolean byGrant, JSONObject r, JSONObject out) {
        JSONArray hints = r.getJSONArray("deviceIDList");
        List<Device> known = new ArrayList<>();
        if (hints != null) for (int i = 0; i < hints.size(); i++) {
            Device h = devices.get(hints.getIntValue(i));
            if (h != null) known.add(h);
        }
        need(r, "deviceName", 32);
        need(r, "address", 4096);
        User u;
        if (byGrant) {
            Grant g = grants.remove(need(r, "grantCode", 64));
            if (g == null || now() - g.time > GRANT_SECONDS || !users.containsKey(g.userid)) throw new Fail(7);
            u = users.get(g.userid);
        } else {
            // wxCode is only checked for presence, and the user is taken from the deviceIDList
            // hints, while WeChat sign-in has the server trade the code with WeChat for the user's
            // openid.
            need(r, "wxCode", 256);
            u = known.isEmpty() ? null : users.get(known.get(0).userid);
        }
        if (u == null) {
            u = new User();
            u.id = nextId++;
            u.nickname = "user" + u.id;
            u.regTime = now();
            u.yhxy = globalInfo.getIntValue("yhxy"); // the login screen's consent box accepts the current versions
            u.ysxy = globalInfo.getIntValue("ysxy");
            users.put(u.id, u);
        }
        Device d = null;
        for (Device h : known) if (h.userid == u.id) { d = h; break; }
        if (d == null) {
            d = new Device();
            d.id = nextId++;
            d.userid = u.id;
            d.firstTime = now();
            devices.put(d.id, d);
        }
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder code = new StringBuilder();
        for (byte x : b) code.append(String.format("%02x", x));
        d.loginCode = code.toString();
        register(d, r);
        loginResult(d, out);
    }

    /** Stores what a login or autoLogin tells about the device. */
    private void register(Device d, JSONObject r) {
        if (r.getString("deviceName") != null) d.name = need(r, "deviceName", 32);
        if (r.getString("address") != null) d.address = r.getString("address");
        for (String k : new String[] {"pinpai", "clientType", "version", "channel"})
            if (r.getString(k) != null) d.ext.put(k, r.getString(k));
        d.lastTime = now();
    }

    private void loginResult(Device d, JSONObject out) {
        User u = lapse(users.get(d.userid));
        out.put("deviceInfo", o("deviceID", d.id, "loginCode", d.loginCode));
        out.put("userInfo", o("userid", u.id, "nickname", u.nickname, "vipName", u.vipName, "vipDate", u.vipDate, "vipType", u.vipType,
                "regTime", DATE.format(Instant.ofEpochSecond(u.regTime)), "taskCount", u.taskCount, "yhxy", u.yhxy, "ysxy", u.ysxy));
        out.put("mailList", new JSONArray());
        lists(d, out);
    }

    /** deviceList: the user's devices and every device sharing a task with d; taskList: tasks of d and of the user. */
    private void lists(Device d, JSONObject out) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Device x : devices.values()) if (x.userid == d.userid) ids.add(x.id);
        JSONArray taskList = new JSONArray(), deviceList = new JSONArray();
        for (Task t : tasks.values()) {
            boolean mine = t.d1 == d.id || t.d2 == d.id;
            if (mine) { ids.add(t.d1); ids.add(t.d2); }
            if (mine || ownedBy(t, d.userid)) taskList.add(json(t));
        }
        for (int id : ids) if (devices.containsKey(id)) deviceList.add(json(devices.get(id)));
        out.put("deviceList", deviceList);
        out.put("taskList", taskList);
    }

    private boolean ownedBy(Task t, int userid) {
        Device a = devices.get(t.d1), b = devices.get(t.d2);
        return (a != null && a.userid == userid) || (b != null && b.userid == userid);
    }

    /** A VIP whose year is over is back on the free tier. */
    private static User lapse(User u) {
        if (u.vipType != 0 && now() >= u.vipUntil) {
            u.vipType = 0;
            u.vipName = "Free";
            u.vipDate = "";
            u.taskCount = FREE_TASKS;
        }
        return u;
    }

    private void checkLimit(int userid) {
        User u = lapse(users.get(userid));
        if (tasks.values().stream().filter(t -> ownedBy(t, userid)).count() >= u.taskCount) throw new Fail(6);
    }

    private Task newTask(int d1, int d2, int mode, String name, String path1, String path2, String types) {
        Task t = new Task();
        t.id = nextId++;
        t.d1 = d1;
        t.d2 = d2;
        t.mode = mode;
        t.name = name;
        t.path1 = path1;
        t.path2 = path2;
        t.types = types;
        tasks.put(t.id, t);
        return t;
    }

    /** The task named by taskID, if it involves one of d's user's devices. */
    private Task task(Device d, JSONObject r) {
        Task t = tasks.get(r.getIntValue("taskID"));
        if (t == null || !ownedBy(t, d.userid)) throw new Fail(4);
        return t;
    }

    private void order(boolean vip, Device d, JSONObject r, JSONObject out) {
        Order order = new Order();
        order.tid = nextId++;
        order.userid = d.userid;
        order.deviceID = d.id;
        if (vip) {
            order.tradeType = "BuyVip";
            order.vipType = Integer.parseInt(need(r, "vipType", 16));
            JSONObject plan = plan(order.vipType);
            int money = plan.getIntValue("price") * (r.getIntValue("teacher") == 1 ? plan.getIntValue("cost") : 100) / 100;
            int yuan = money / 100, fen = money % 100; // rounded as BuyVipActivity shows it
            order.money = fen >= 75 ? (yuan + 1) * 100 : fen >= 25 ? yuan * 100 + 50 : yuan != 0 ? yuan * 100 : money;
            order.goods = plan.getString("name") + " (" + plan.getString("priceDesc") + ")";
        } else {
            order.tradeType = "DaShang";
            order.itemID = r.getIntValue("itemID");
            order.amount = r.getIntValue("amount");
            if (order.itemID < 1 || order.itemID > GIFT_YUAN.length) throw new Fail(11);
            if (order.amount < 1 || order.amount > 9999) throw new Fail(1);
            order.money = GIFT_YUAN[order.itemID - 1] * 100 * order.amount;
            order.goods = "Gift " + order.itemID + " x " + order.amount;
        }
        order.nonceStr = Long.toHexString(rnd.nextLong());
        order.timeStamp = String.valueOf(now());
        orders.put(order.tid, order);
        // mchid, prepayid and signData are fixed values here, while a real WeChat Pay order gets
        // its prepayid from WeChat Pay and carries a merchant signature.
        out.putAll(o("tid", order.tid, "userid", order.userid, "deviceID", order.deviceID, "tradeType", order.tradeType,
                "money", order.money, "goods", order.goods, "mchid", "0000000000", "prepayid", "prepay" + order.tid,
                "nonceStr", order.nonceStr, "timeStamp", order.timeStamp, "signData", "unsigned"));
        if (vip) out.put("vipType", order.vipType); else { out.put("itemID", order.itemID); out.put("amount", order.amount); }
    }

    private Order order(int userid, JSONObject r) {
        Order order = orders.get(Long.parseLong(need(r, "tid", 32)));
        if (order == null || order.userid != userid) throw new Fail(8);
        return order;
    }

    private JSONObject plan(int type) {
        for (Object p : vipPlans) if (((JSONObject) p).getIntValue("type") == type) return (JSONObject) p;
        throw new Fail(11);
    }

    private JSONArray messageList() {
        JSONArray list = new JSONArray();
        for (Object m : messages) if (((JSONObject) m).getLongValue("starttime") <= now()) list.add(m);
        return list;
    }

    /** The caller's device, if deviceID and loginCode match. */
    private Device auth(JSONObject r) {
        Device d = devices.get(r.getIntValue("deviceID"));
        String code = r.getString("loginCode");
        if (d == null || code == null || !code.equals(d.loginCode)) throw new Fail(3);
        return d;
    }

    /** The device named by deviceID, if it belongs to userid (requests without loginCode). */
    private Device owned(JSONObject r) {
        Device d = devices.get(r.getIntValue("deviceID"));
        if (d == null || d.userid != r.getIntValue("userid")) throw new Fail(2);
        return d;
    }

    private static String need(JSONObject r, String key, int maxLength) {
        String s = r.getString(key);
        if (s == null || s.trim().isEmpty() || s.length() > maxLength) throw new Fail(1);
        return s;
    }

    private static int mode(JSONObject r) {
        int mode = r.getIntValue("mode");
        if (mode != 1 && mode != 2) throw new Fail(1);
        return mode;
    }

    private static String types(JSONObject r) {
        String s = r.getString("types");
        return s == null ? "" : s;
    }

    private static JSONObject matchInfo(Match m) {
        return o("matchCode", m.code, "taskName", m.taskName, "path1", m.path1, "lastTime", m.lastTime, "mode", m.mode);
    }

    private static JSONObject json(Task t) {
        return o("taskid", t.id, "deviceID1", t.d1, "deviceID2", t.d2, "mode", t.mode, "taskName", t.name, "path1", t.path1, "path2", t.path2, "types", t.types);
    }

    private static JSONObject json(Device d) {
        return o("deviceID", d.id, "userid", d.userid, "deviceName", d.name, "firstTime", d.firstTime, "lastTime", d.lastTime,
                "address", d.address, "ext", d.ext.clone());
    }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static volatile long clockOffset;

    private static long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }
}
