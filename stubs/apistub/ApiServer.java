// Stand-in for the vendor's server behind ApiClient.BASE_URL (".../clients/apiv1"), which can't be had here.
// A small working replacement written from the app's own calls (ApiInterface and the replies' models):
// POST {base}apiv1 with form fields, "m" naming the call and "ses" the session that "login" handed out;
// JSON replies whose "err" is "0" on success, payloads under "res". State lives in memory, seeded at start
// (and by reset) with users, machines, products, messages and chat lines; every reply is computed from it.
// Seeded logins (username / password): root / root (role root), oper / oper (rights Messages),
// driver / driver (no Messages right).
package apistub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    // the types whose new messages have counters of their own; the clock counts every other
    private static final List<String> COUNTED = Arrays.asList("ODOOR", "OFFLINE", "PDOWN");

    private static class User {
        String login, hash, role, rights, realName;
    }

    private static class Product {
        String name, unit;
        int max, alert;
    }

    private static class Machine {
        int id;
        String num, name;
        long payment;
        Map<Integer, Integer> sold = new LinkedHashMap<>(); // product id -> sold since the last collection
    }

    private static class Message {
        int id, type, machine, qty;
        long time;
        String accepted = ""; // empty while new
    }

    private final Gson gson = new Gson();
    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final HttpServer http;

    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<Integer, Product> products = new HashMap<>();
    private final List<Machine> machines = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>(); // newest first
    private final List<Map<String, Object>> chats = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();

    public ApiServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                byte[] body;
                synchronized (ApiServer.this) {
                    body = gson.toJson(answer(form)).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/clients/";
    }

    public synchronized boolean hasToken(String token) {
        return tokens.containsKey(token);
    }

    // back to the seeded state: sessions and tokens are forgotten
    public synchronized void reset() {
        types.clear();
        for (int i = 1; i <= 16; i++) types.put(i, "Error " + i);
        String[] named = {"Machinecontrboard", "ReleaseCup", "FB1piston", "FB1scraper", "FB2piston", "FB2scraper", "ReleaseCoffee2",
                "Nocoffee2", "SliderMotor", "CapsuleBlock", "Carbonatorempty", "ColdCompressor", "Coldboard"};
        for (int i = 0; i < named.length; i++) types.put(17 + i, named[i]);
        String[] events = {"ODOOR", "CDOOR", "PDOWN", "PUP", "ERROR", "OFFLINE", "ONLINE", "RESET", "MISS_REPORT"};
        for (int i = 0; i < events.length; i++) types.put(1001 + i, events[i]);

        users.clear();
        user("root", "root", "root", "", "Administrator");
        user("oper", "oper", "operator", "Messages", "Ivan Operator");
        user("driver", "driver", "driver", "Chat", "Petr Driver");

        products.clear();
        product(1, "Coffee beans", "g", 2000, 1500);
        product(2, "Cups", "pcs", 500, 400);
        product(3, "Sugar", "g", 1000, 0);
        product(4, "Water", "pcs", 60, 50);
        product(5, "Chocolate bars", "pcs", 40, 30);

        long now = System.currentTimeMillis();
        machines.clear();
        machine(1, "101", "Lobby coffee", now - 5 * DAY, 1, 1600, 2, 120, 3, 300);
        machine(2, "102", "Station snacks", now - 12 * DAY, 2, 20, 5, 12);
        machine(3, "103", "Office drinks", now - 2 * DAY - HOUR, 2, 80, 4, 10);

        messages.clear();
        message(1, 1001, 1, 1, now - 2 * HOUR, false);
        message(2, 1006, 2, 1, now - 5 * HOUR, false);
        message(3, 1003, 3, 1, now - DAY, false);
        message(4, 3, 1, 2, now - DAY - 3 * HOUR, false);
        message(5, 24, 2, 1, now - 2 * DAY, true);
        message(6, 1002, 3, 1, now - 2 * DAY - 2 * HOUR, true);
        message(7, 18, 1, 3, now - 10 * DAY, false);
        message(8, 1001, 2, 1, now - 20 * DAY, false);
        message(9, 1009, 3, 1, now - 30 * DAY, true);

        chats.clear();
        chat("Ivan Operator", "Machine 101 is short of cups", now - 3 * HOUR);
        chat("Petr Driver", "On my way with a box", now - 2 * HOUR);
        chat("Administrator", "Thanks, both", now - HOUR);

        sessions.clear();
        tokens.clear();
    }

    private void user(String login, String password, String role, String rights, String realName) {
        User u = new User();
        u.login = login;
        u.hash = sha1(password);
        u.role = role;
        u.rights = rights;
        u.realName = realName;
        users.add(u);
    }

    private void product(int id, String name, String unit, int max, int alert) {
        Product p = new Product();
        p.name = name;
        p.unit = unit;
        p.max = max;
        p.alert = alert;
        products.put(id, p);
    }

    private void machine(int id, String num, String name, long payment, int... sold) {
        Machine m = new Machine();
        m.id = id;
        m.num = num;
        m.name = name;
        m.payment = payment;
        for (int i = 0; i < sold.length; i += 2) m.sold.put(sold[i], sold[i + 1]);
        machines.add(m);
    }

    private void message(int id, int type, int machine, int qty, long time, boolean accepted) {
        Message m = new Message();
        m.id = id;
        m.type = type;
        m.machine = machine;
        m.qty = qty;
        m.time = time;
        if (accepted) m.accepted = dateTime.format(time + HOUR);
        messages.add(m);
    }

    private int chat(String author, String msg, long time) {
        int id = chats.size() + 1;
        chats.add(obj("id", String.valueOf(id), "author", author, "msg", msg, "ts", dateTime.format(time)));
        return id;
    }

    private Object answer(Map<String, String> f) {
        String m = String.valueOf(f.get("m"));
        if (m.equals("login")) return login(f.get("u"), f.get("p"));
        if (m.equals("deltoken")) {
            tokens.remove(f.get("token"));
            return obj("err", "0");
        }
        User user = sessions.get(f.get("ses"));
        if (user == null) return obj("err", "err_login");
        switch (m) {
            case "errortypes":
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String> t : types.entrySet()) list.add(obj("id", t.getKey(), "name", t.getValue()));
                return res(list);
            case "machines":
                List<Object> ms = new ArrayList<>();
                for (Machine mc : machines) ms.add(obj("id", mc.id, "num", mc.num, "name", mc.name));
                return res(ms);
            case "messages":
                return res(messages(number(f.get("status")), number(f.get("error")), number(f.get("machine")), f.get("from"), f.get("to")));
            case "accept":
            case "refresh":
                Message msg = findMessage(number(f.get("id")));
                if (msg == null) return obj("err", "err_id");
                msg.accepted = m.equals("accept") ? dateTime.format(System.currentTimeMillis()) : "";
                return obj("err", "0");
            case "notif":
                return res(notif());
            case "getchats":
                int lastID = number(f.get("lastID")); // ids run 1, 2, ... in the list's order
                return res(chats.subList(Math.max(0, Math.min(lastID, chats.size())), chats.size()));
            case "semdmsg":
                return res(String.valueOf(chat(user.realName, f.get("msg"), System.currentTimeMillis())));
            case "qtys":
                return res(qtys());
            case "addpayment":
                return addPayment(f.get("incasoSum"), number(f.get("machineID")));
            case "addtoken":
                tokens.put(f.get("token"), user);
                return obj("err", "0");
            default:
                return obj("err", "err_method");
        }
    }

    private Object login(String login, String hash) {
        for (User u : users) {
            if (u.login.equals(login) && u.hash.equals(hash)) {
                String ses = UUID.randomUUID().toString();
                sessions.put(ses, u);
                return obj("err", "0", "ses", ses, "role", u.role, "rights", u.rights, "user_real_name", u.realName);
            }
        }
        return obj("err", "err_auth");
    }

    // status 0 all, 1 new, 2 accepted; error 0 all, -1 all but the counted types, else a type id;
    // machine 0 all, else its id; the message's day within from..to
    private List<Object> messages(int status, int error, int machine, String from, String to) {
        List<Object> out = new ArrayList<>();
        for (Message x : messages) {
            String type = types.get(x.type);
            String day = dateTime.format(x.time).substring(0, 10);
            boolean isNew = x.accepted.isEmpty();
            if (status == 1 && !isNew || status == 2 && isNew) continue;
            if (error == -1 ? COUNTED.contains(type) : error != 0 && error != x.type) continue;
            if (machine != 0 && machine != x.machine) continue;
            if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            Machine mc = findMachine(x.machine);
            out.add(obj("ErrorID", String.valueOf(x.id), "ErrorNum", type, "Qty", String.valueOf(x.qty),
                    "MachineName", mc.name, "MachineNum", mc.num, "Time", dateTime.format(x.time),
                    "Status", isNew ? "New" : "Accepted", "AcceptTime", x.accepted,
                    "canAccept", isNew ? "Yes" : "No", "canRefresh", isNew ? "No" : "Yes"));
        }
        return out;
    }

    private Object notif() {
        int clock = 0, door = 0, signal = 0, power = 0;
        for (Message x : messages) {
            if (!x.accepted.isEmpty()) continue;
            switch (types.get(x.type)) {
                case "ODOOR": door++; break;
                case "OFFLINE": signal++; break;
                case "PDOWN": power++; break;
                default: clock++;
            }
        }
        return obj("clock", clock, "door", door, "signal", signal, "power", power);
    }

    private List<Object> qtys() {
        List<Object> out = new ArrayList<>();
        for (Machine mc : machines) {
            boolean alert = false;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, Integer> s : mc.sold.entrySet()) {
                Product p = products.get(s.getKey());
                alert |= p.alert > 0 && s.getValue() >= p.alert;
                list.add(obj("ProductID", s.getKey(), "ProductName", p.name, "SoldQty", String.valueOf(s.getValue()),
                        "MaxQty", String.valueOf(p.max), "AlertQty", String.valueOf(p.alert), "MeasureUnitName", p.unit));
            }
            out.add(obj("MachineID", String.valueOf(mc.id), "MachineNum", mc.num, "MachineName", mc.name,
                    "PaymentDateTime", dateTime.format(mc.payment),
                    "Days", String.valueOf((System.currentTimeMillis() - mc.payment) / DAY),
                    "products", list, "Alert", String.valueOf(alert)));
        }
        return out;
    }

    private Object addPayment(String sum, int machineID) {
        double value;
        try {
            value = Double.parseDouble(sum);
        } catch (NumberFormatException | NullPointerException e) {
            value = 0;
        }
        if (!(value > 0)) return obj("err", "bad_value");
        Machine mc = findMachine(machineID);
        if (mc == null) return obj("err", "err_machine");
        mc.payment = System.currentTimeMillis();
        for (Map.Entry<Integer, Integer> s : mc.sold.entrySet()) s.setValue(0);
        return obj("err", "0");
    }

    private Machine findMachine(int id) {
        for (Machine mc : machines) if (mc.id == id) return mc;
        return null;
    }

    private Message findMessage(int id) {
        for (Message x : messages) if (x.id == id) return x;
        return null;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> res(Object payload) {
        return obj("err", "0", "res", payload);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
