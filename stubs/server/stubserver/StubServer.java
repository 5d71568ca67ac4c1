/*
 * StubServer: a stand-in for the app's server, which is not available. It serves the endpoints
 * APIService declares, on 127.0.0.1, from stubs/server/data.json plus in-memory state (users,
 * orders, uploads, feedback). Sign-in is a plain stand-in: any phone with a non-empty code.
 * Orders are priced from the goods; a payYuan that differs is refused. Payment always answers
 * unpaid; only a test's own call to markPaid(orderId) marks an order paid.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves data.json, read relative to the working directory, plus per-instance users, orders,
 * uploads and feedback. handle answers /img/ with a PNG coloured by the path's hash and /video/
 * with a fixed 12-byte header; other paths have their query and URL-encoded form decoded for
 * route, and any exception becomes a 500 failure body. route and the public accessors synchronize
 * on the instance. Callers are matched by the token header, which each /login replaces. userBean
 * derives VIP status only at login, from paid type-2 orders (order date plus vipMonth, latest
 * wins), so markPaid shows at the next login.
 */
public class StubServer {
    static class User { int id; String phone, token; }
    static class Order { String orderId, title, price; int orderType; String goodsId; boolean paid; String addTime; transient int owner; }
    record Res(int status, Map<String, Object> body) {}

    private final HttpServer http;
    private final JsonObject db;
    private final Gson gson = new Gson();
    private final List<User> users = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<Integer, byte[]> uploads = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();

    private StubServer(int port) throws IOException {
        db = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"), UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }
    public synchronized void markPaid(String orderId) { Order o = order(orderId); if (o != null) o.paid = true; }
    public synchronized byte[] upload(int userId) { return uploads.get(userId); }
    public synchronized List<String> feedbacks() { return new ArrayList<>(feedbacks); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("StubServer listening on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] out;
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (path.startsWith("/img/")) {
                BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(path.hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, 120, 80);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ImageIO.write(img, "png", bo);
                out = bo.toByteArray();
                type = "image/png";
            } else if (path.startsWith("/video/")) {
                out = new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
                type = "video/mp4";
            } else {
                Map<String, String> f = ct.startsWith("application/x-www-form-urlencoded") ? form(new String(body, UTF_8)) : Map.of();
                Res r = route(path, form(ex.getRequestURI().getRawQuery()), f, ex.getRequestHeaders().getFirst("token"), ct, body);
                status = r.status;
                out = gson.toJson(r.body).getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = gson.toJson(fail(e.toString())).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized Res route(String path, Map<String, String> q, Map<String, String> f, String token, String ct, byte[] body) throws IOException {
        User u = null;
        for (User x : users) if (x.token.equals(token)) u = x;
        String base = baseUrl();
        switch (path) {
            case "/login": {
                String phone = f.getOrDefault("phone", "");
                if (phone.isEmpty()) return ok(fail("请输入手机号"));
                if (f.getOrDefault("code", "").isEmpty()) return ok(fail("请输入验证码"));
                User x = users.stream().filter(p -> p.phone.equals(phone)).findFirst().orElse(null);
                if (x == null) {
                    x = new User();
                    x.id = users.size() + 1;
                    x.phone = phone;
                    users.add(x);
                }
                x.token = UUID.randomUUID().toString();
                return ok(r(true, "登录成功", userBean(x), null));
            }
            case "/banner": {
                JsonArray a = db.getAsJsonArray("banners").deepCopy();
                for (JsonElement b : a) prefix(b.getAsJsonObject(), "imageUrl", base);
                return ok(r(true, "", a, null));
            }
            case "/common":
                return ok(r(true, "", m("vips", db.get("vips")), null));
            case "/order/create": {
                if (u == null) return new Res(401, fail("请先登录"));
                int payType = Integer.parseInt(f.getOrDefault("payType", "0"));
                String gid = f.get("goodsId");
                JsonObject g = payType == 2 ? find("vips", "vipId", gid) : payType == 3 ? find("courses", "id", gid) : null;
                if (g == null) return ok(fail("商品不存在"));
                Order o = new Order();
                o.orderId = "O" + (orders.size() + 1);
                o.title = f.get("title");
                o.price = g.get(payType == 2 ? "vipPrice" : "price").getAsString();
                if (f.containsKey("payYuan") && !f.get("payYuan").equals(o.price)) return ok(fail("支付金额与商品价格不符"));
                o.orderType = payType;
                o.goodsId = gid;
                o.addTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                o.owner = u.id;
                orders.add(o);
                return ok(r(true, "下单成功", o, null));
            }
            case "/order/pay": {
                Order o = order(f.get("orderId"));
                if (o == null) return ok(fail("订单不存在"));
                return ok(r(true, o.paid ? "支付成功" : "支付未完成", o, null));
            }
            case "/order/mine": {
                List<Order> l = new ArrayList<>();
                for (Order o : orders) if (u != null && o.owner == u.id) l.add(o);
                return ok(r(true, "", l, null));
            }
            case "/course/mine": {
                List<Object> l = new ArrayList<>();
                if (u != null) for (JsonElement e : db.getAsJsonArray("courses")) {
                    JsonObject c = e.getAsJsonObject();
                    String id = s(c, "id");
                    l.add(m("addTime", s(c, "addTime"), "classParentId", id, "classId", id, "classImg", base + s(c, "image"),
                            "className", s(c, "courseName"), "classIntroduce", s(c, "introduce")));
                }
                return ok(r(true, "", l, null));
            }
            case "/course/detail": {
                JsonObject c = find("courses", "id", q.get("classParentId"));
                if (c == null) return ok(fail("课程不存在"));
                JsonObject k = new JsonObject();
                for (String key : new String[] {"id", "courseName", "price"}) k.add(key, c.get(key));
                JsonArray t = c.getAsJsonArray("teachers").deepCopy();
                for (JsonElement e : t) prefix(e.getAsJsonObject(), "teacherImg", base);
                k.add("teachers", t);
                return ok(r(true, "", List.of(k), k));
            }
            case "/course/chapters": {
                String id = q.get("courseId");
                JsonObject c = find("courses", "id", id);
                boolean bought = false;
                for (Order o : orders) bought |= u != null && o.owner == u.id && o.paid && o.orderType == 3 && o.goodsId.equals(id);
                JsonArray secs = c == null ? new JsonArray() : c.getAsJsonArray("sections").deepCopy();
                for (JsonElement sec : secs)
                    for (JsonElement fc : sec.getAsJsonObject().getAsJsonArray("fourClassifyIdDtoList"))
                        for (JsonElement v : fc.getAsJsonObject().has("dictVideoInfoIdDtoList") ? fc.getAsJsonObject().getAsJsonArray("dictVideoInfoIdDtoList") : new JsonArray()) {
                            JsonObject vo = v.getAsJsonObject();
                            prefix(vo, "videoUrl", base);
                            vo.addProperty("isBuy", vo.remove("free").getAsBoolean() || bought);
                        }
                return ok(r(true, "", secs, null));
            }
            case "/upload": {
                String b = ct.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
                int start = indexOf(body, ("--" + b).getBytes(UTF_8), 0);
                int from = indexOf(body, "\r\n\r\n".getBytes(UTF_8), start) + 4;
                int end = indexOf(body, ("\r\n--" + b).getBytes(UTF_8), from);
                uploads.put(Integer.parseInt(q.get("userId")), Arrays.copyOfRange(body, from, end));
                return ok(r(true, "上传成功", null, null));
            }
            case "/feedback": {
                String content = f.getOrDefault("content", "");
                if (content.isEmpty()) return ok(fail("请输入反馈内容"));
                feedbacks.add(content);
                return ok(r(true, "感谢您的反馈", null, null));
            }
            default:
                return new Res(404, fail("接口不存在"));
        }
    }

    private Map<String, Object> userBean(User u) {
        LocalDate due = null;
        for (Order o : orders) {
            if (o.owner != u.id || !o.paid || o.orderType != 2) continue;
            JsonObject v = find("vips", "vipId", o.goodsId);
            LocalDate d = LocalDate.parse(o.addTime.substring(0, 10)).plusMonths(v == null ? 0 : v.get("vipMonth").getAsInt());
            if (due == null || d.isAfter(due)) due = d;
        }
        return m("userId", u.id, "loginUserId", "u" + u.id, "phone", u.phone, "userName", u.phone, "token", u.token,
                "isVip", due != null, "vipDueDate", due == null ? null : due.toString());
    }

    private Order order(String id) {
        for (Order o : orders) if (o.orderId.equals(id)) return o;
        return null;
    }

    private JsonObject find(String list, String key, String val) {
        for (JsonElement e : db.getAsJsonArray(list)) if (s(e.getAsJsonObject(), key).equals(val)) return e.getAsJsonObject();
        return null;
    }

    private static String s(JsonObject o, String key) { return o.get(key).getAsString(); }
    private static void prefix(JsonObject o, String key, String base) { o.addProperty(key, base + s(o, key)); }
    private static Res ok(Map<String, Object> body) { return new Res(200, body); }
    private static Map<String, Object> fail(String msg) { return r(false, msg, null, null); }
    private static Map<String, Object> r(boolean ok, String msg, Object data, Object obj) {
        return m("success", ok, "msg", msg, "data", data, "obj", obj);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static int indexOf(byte[] a, byte[] n, int from) {
        for (int i = Math.max(from, 0); i <= a.length - n.length; i++)
            if (Arrays.equals(a, i, i + n.length, n, 0, n.length)) return i;
        return -1;
    }
}
