/*
 * Stand-in for what the app cannot reach here, all on one local HTTP port:
 *  - the app's own backend (the Retrofit services in com.example.yanmo.mapper and ApiUtils):
 *    POST form calls answering {"code": int, "data": ...}, computed from an in-memory store
 *    seeded from the class-path resource /standin/data.json (stubs/server/resources);
 *  - Alibaba OSS, path-style (/<bucket>/<key>) for the buckets meiyi-ym and lmc-yanmo:
 *    GET / HEAD / PUT / DELETE objects and ListObjects, objects held in memory; every object
 *    put into lmc-yanmo is copied into meiyi-ym under the same key, as OSS replication keeps it;
 *  - the SMS gateway behind ZhifubaoService.sendYZM: the code is only recorded and logged;
 *  - the Alipay order-info call (AlipayService.alipay): the trade is only recorded;
 *  - the privacy page the first-start dialog of MainActivity shows, at "/".
 * Written from the callers in src/main/java; uses only the JDK HTTP server, Gson and PDFBox.
 * Run alone: java -cp <classes>:gson.jar:pdfbox jars standin.StandInServer [port]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class StandInServer {

    // ---- store (seed format of data.json) ----
    static final class User { int id; String username, password, name, url, jianjie, balance, paypw; }
    static final class Course { String kid, title, kjexplain, price, age, kjdate, putaway, username, kjurl, fmurl; boolean video; }
    static final class Purchase { String kjid, username, orderNo, date; }
    static final class Topup { String orderno, price, username, date; }
    static final class Card { String username, bank, number; }
    static final class Pair { String username, kid, me, author; }
    static final class Seed {
        List<User> users = new ArrayList<>(); List<Course> courses = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>(); List<Topup> topups = new ArrayList<>();
        List<Pair> likes = new ArrayList<>(); List<Pair> follows = new ArrayList<>(); List<Card> cards = new ArrayList<>();
    }
    static final class Obj { final byte[] data; final long modified; final String etag, crc64;
        Obj(byte[] d) { data = d; modified = System.currentTimeMillis(); etag = md5(d).toUpperCase(Locale.ROOT); crc64 = Long.toUnsignedString(crc64(d)); } }
    static final class Part { String filename; byte[] data; }

    static final String MEIYI = "meiyi-ym", LMC = "lmc-yanmo";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Object lock = new Object();
    private final Seed db;
    private final Set<String> likes = new LinkedHashSet<>(), follows = new LinkedHashSet<>();
    private final Map<String, Map<String, String>> trades = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, TreeMap<String, Obj>> buckets = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
            if (in == null) throw new IllegalStateException("class-path resource /standin/data.json missing");
            db = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) { throw new IllegalStateException(e); }
        for (Pair p : db.likes) likes.add(p.username + "|" + p.kid);
        for (Pair p : db.follows) follows.add(p.me + "|" + p.author);
        buckets.put(MEIYI, new TreeMap<>()); buckets.put(LMC, new TreeMap<>());
        for (Course c : db.courses) {
            if (c.kjurl == null) c.kjurl = "file/" + c.kid + "_" + c.title + ".pdf";
            if (c.fmurl == null) c.fmurl = "image/" + c.kid + "_fm.jpg";
            c.price = money(c.price);
            seedCourseObjects(c);
        }
        for (User u : db.users) if (u.url != null) putObject(MEIYI, u.url, image(64, 64, new Color(0x8899AA), String.valueOf(u.id), "jpg"));
        putObject(MEIYI, "apkfile/1.0.0.apk", "stand-in apk 1.0.0".getBytes(StandardCharsets.UTF_8));
        putObject(MEIYI, "apkfile/1.0.1.apk", "stand-in apk 1.0.1".getBytes(StandardCharsets.UTF_8));
    }

    private void seedCourseObjects(Course c) {
        int k = c.kid.hashCode();
        Color col = Color.getHSBColor((k * 0.137f) % 1f, 0.55f, 0.9f);
        putObject(MEIYI, c.fmurl, image(160, 120, col, c.kid, c.fmurl.endsWith(".jpg") ? "jpg" : "png"));
        putObject(MEIYI, "image/" + c.kid + "_yugao", image(160, 120, col.brighter(), c.kid, "png"));
        putObject(MEIYI, "image/" + c.kid + "_zuoye", image(160, 120, col.darker(), c.kid, "png"));
        putObject(MEIYI, c.kjurl, pdf(2));
        for (int p = 0; p < 2; p++) putObject(MEIYI, "file/" + c.kid + "/" + p + "_page.png", image(160, 120, Color.WHITE, String.valueOf(p), "png"));
        if (c.video) {
            byte[] v = ("stand-in video of course " + c.kid).getBytes(StandardCharsets.UTF_8);
            putObject(MEIYI, "vedio/" + c.kid + "_video.mp4", v);
            putObject(MEIYI, "file/" + c.kid + "_video.mp4", v);
        }
    }

    // ---- public API (tests) ----
    public static StandInServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }
    public int port() { return http.getAddress().getPort(); }
    /**
     * Buckets and the store live only in this process's memory. stop drops them, and a new server
     * starts again from data.json, whereas OSS keeps objects until they are deleted.
     */
    public void stop() { http.stop(0); pool.shutdownNow(); }
    public void putObject(String bucket, String key, byte[] data) { synchronized (lock) { bucket(bucket).put(key, new Obj(data)); } }
    public void deleteObject(String bucket, String key) { synchronized (lock) { bucket(bucket).remove(key); } }
    /** The object's bytes, or null. */
    public byte[] getObject(String bucket, String key) { synchronized (lock) { Obj o = bucket(bucket).get(key); return o == null ? null : o.data; } }
    /** The last code sendYZM recorded for this phone, or null. */
    public String lastSmsCode(String phone) { synchronized (lock) { return smsCodes.get(phone); } }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StandInServer listening on port " + s.port());
    }

    private TreeMap<String, Obj> bucket(String b) {
        TreeMap<String, Obj> m = buckets.get(b);
        if (m == null) throw new IllegalArgumentException("unknown bucket " + b);
        return m;
    }

    // ---- HTTP dispatch ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            String[] seg = path.split("/", 3);
            // No Authorization header or signature is read, so every request is served; OSS
            // refuses unsigned requests to private buckets and objects with 403.
            if (seg.length > 1 && buckets.containsKey(seg[1])) status = oss(ex, seg[1], seg.length > 2 ? seg[2] : "");
            else if (path.equals("/") && !ex.getRequestMethod().equals("POST")) status = send(ex, 200, "text/html; charset=UTF-8", PRIVACY.getBytes(StandardCharsets.UTF_8));
            else status = backend(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            try { status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            System.err.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        return status;
    }

    // ---- OSS (path-style) ----
    private int oss(HttpExchange ex, String bucket, String key) throws IOException {
        String m = ex.getRequestMethod();
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT));
        ex.getResponseHeaders().set("Server", "AliyunOSS");
        if (key.isEmpty()) {
            // Any GET on a bucket is answered with an object listing, whatever subresource its
            // query names, and every other bucket-level method gets 405. OSS serves bucket
            // operations such as creating, deleting or describing a bucket.
            if (!m.equals("GET")) return ossError(ex, 405, "MethodNotAllowed", "Only listing is served on a bucket.", key);
            return send(ex, 200, "application/xml", list(bucket, query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
        }
        switch (m) {
            case "PUT": {
                // Only the body is kept; request headers such as Content-Type or x-oss-meta-* are
                // dropped. A later GET therefore gets a type guessed from the key and no user
                // metadata, whereas OSS returns what was given on upload.
                byte[] data = ex.getRequestBody().readAllBytes();
                Obj o = new Obj(data);
                // The copy into meiyi-ym is made at once, under the same lock, so it can be read
                // as soon as the PUT returns. OSS replication copies objects asynchronously, after
                // a delay.
                synchronized (lock) { bucket(bucket).put(key, o); if (bucket.equals(LMC)) bucket(MEIYI).put(key, o); }
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                ex.getResponseHeaders().set("x-oss-hash-crc64ecma", o.crc64);
                return send(ex, 200, "application/xml", new byte[0]);
            }
            case "DELETE":
                synchronized (lock) { bucket(bucket).remove(key); }
                ex.sendResponseHeaders(204, -1);
                return 204;
            case "GET": case "HEAD": {
                Obj o;
                synchronized (lock) { o = bucket(bucket).get(key); }
                if (o == null) return ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                ex.getResponseHeaders().set("Last-Modified", rfc822(o.modified));
                ex.getResponseHeaders().set("x-oss-object-type", "Normal");
                ex.getResponseHeaders().set("x-oss-hash-crc64ecma", o.crc64);
                ex.getResponseHeaders().set("x-oss-storage-class", "Standard");
                // A Range header is ignored and the whole object always comes back with 200, where
                // OSS answers a valid range with 206 and only the requested bytes.
                return send(ex, 200, contentType(key), o.data);
            }
            default:
                return ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed.", key);
        }
    }

    private int ossError(HttpExchange ex, int status, String code, String msg, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>127.0.0.1</HostId><Key>"
                + xml(key) + "</Key></Error>";
        return send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private String list(String bucket, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", ""), delim = q.getOrDefault("delimiter", "");
        boolean url = "url".equals(q.get("encoding-type"));
        int max = 100;
        try { if (q.containsKey("max-keys")) max = Math.max(0, Math.min(1000, Integer.parseInt(q.get("max-keys")))); } catch (NumberFormatException ignored) { }
        List<Map.Entry<String, Obj>> contents = new ArrayList<>();
        Set<String> prefixes = new TreeSet<>();
        boolean truncated = false;
        String last = null;
        synchronized (lock) {
            for (Map.Entry<String, Obj> e : bucket(bucket).tailMap(marker, false).entrySet()) {
                String k = e.getKey();
                if (!k.startsWith(prefix)) { if (k.compareTo(prefix) > 0) break; else continue; }
                String common = null;
                if (!delim.isEmpty()) { int i = k.indexOf(delim, prefix.length()); if (i >= 0) common = k.substring(0, i + delim.length()); }
                if (common != null && prefixes.contains(common)) continue;
                if (contents.size() + prefixes.size() >= max) { truncated = true; break; }
                if (common != null) { prefixes.add(common); last = bucket(bucket).subMap(common, common + "\uffff").lastKey(); }
                else { contents.add(e); last = k; }
            }
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        sb.append("<Name>").append(bucket).append("</Name><Prefix>").append(enc(prefix, url)).append("</Prefix><Marker>").append(enc(marker, url))
          .append("</Marker><MaxKeys>").append(max).append("</MaxKeys><Delimiter>").append(enc(delim, url)).append("</Delimiter>");
        if (url) sb.append("<EncodingType>url</EncodingType>");
        sb.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated && last != null) sb.append("<NextMarker>").append(enc(last, url)).append("</NextMarker>");
        for (Map.Entry<String, Obj> e : contents) {
            Obj o = e.getValue();
            sb.append("<Contents><Key>").append(enc(e.getKey(), url)).append("</Key><LastModified>").append(iso.format(new Date(o.modified)))
              .append("</LastModified><ETag>\"").append(o.etag).append("\"</ETag><Type>Normal</Type><Size>").append(o.data.length)
              .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner></Contents>");
        }
        for (String p : prefixes) sb.append("<CommonPrefixes><Prefix>").append(enc(p, url)).append("</Prefix></CommonPrefixes>");
        return sb.append("</ListBucketResult>").toString();
    }

    private static String enc(String s, boolean url) { return url ? URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20") : xml(s); }
    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String rfc822(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }
    private static String contentType(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".png") || k.endsWith("_yugao") || k.endsWith("_zuoye")) return "image/png";
        if (k.endsWith(".pdf")) return "application/pdf";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- backend ----
    private int backend(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> f = query(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> parts = new HashMap<>();
        if (type.startsWith("multipart/")) parts = multipart(type, body, f);
        else f.putAll(query(new String(body, StandardCharsets.UTF_8)));
        JsonObject r;
        synchronized (lock) { r = call(path, f, parts); }
        if (r == null) { r = new JsonObject(); r.addProperty("code", 404); r.add("data", JsonNull.INSTANCE); }
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        return r.get("code").getAsInt();
    }

    private static JsonObject res(int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }
    private static JsonObject ok(JsonElement d) { return res(200, d); }
    private static JsonObject ok() { return res(200, JsonNull.INSTANCE); }
    private static JsonObject bad() { return res(400, JsonNull.INSTANCE); }
    private static JsonObject is(boolean b) { return b ? ok() : bad(); }
    private static JsonPrimitive str(String s) { return new JsonPrimitive(s); }

    /** Answers one backend call from the store, or null for an unknown path. Caller holds the lock. */
    private JsonObject call(String path, Map<String, String> f, Map<String, Part> parts) {
        String u = f.getOrDefault("username", ""), kid = f.containsKey("kjid") ? f.get("kjid") : f.getOrDefault("kid", "");
        User me = user(u);
        Course c = course(kid);
        switch (path) {
            // UserService
            case "/user/login": {
                User x = user(f.get("username"));
                return x != null && x.password != null && sameHash(x.password, f.get("password")) ? ok(userJson(x)) : bad();
            }
            case "/user/selAUser": return is(me != null);
            case "/user/changepw": if (me == null) return bad(); me.password = f.get("password"); return ok();
            case "/user/selCard": {
                JsonArray a = new JsonArray();
                for (Card k : db.cards) if (k.username.equals(u)) { JsonObject o = new JsonObject(); o.addProperty("card", k.bank + " " + k.number); a.add(o); }
                return ok(a);
            }
            case "/user/selLimit": return ok(rows(page(listed(x -> x.age.equals(f.get("flag"))), f, "page", "count")));
            case "/user/selHaokeItem": return ok(authorRows(page(authors(x -> true), f, "page", "count")));
            case "/user/likeSelUser": {
                String q = f.getOrDefault("field", "");
                return ok(authorRows(page(db.users.stream().filter(x -> contains(x.name, q) || contains(x.username, q)).collect(Collectors.toList()), f, "pageno", "pagesize")));
            }
            // CoursewareService
            case "/courseware/tab2limit": return ok(rows(page(listed(x -> true), f, "pageno", "pagesize")));
            case "/courseware/tab3limit": return ok(rows(page(listed(x -> "0.00".equals(x.price)), f, "pageno", "pagesize")));
            case "/courseware/selCourlimitByUser": return ok(courses(page(listed(x -> x.username.equals(u)), f, "pageno", "pagesize")));
            case "/courseware/likeSelCour": {
                String q = f.getOrDefault("field", "");
                return ok(courses(page(listed(x -> contains(x.title, q) || contains(x.kjexplain, q)), f, "pageno", "pagesize")));
            }
            case "/courseware/updExplain": if (c == null || f.get("kjexplain") == null) return bad(); c.kjexplain = f.get("kjexplain"); return ok();
            case "/courseware/updAge": if (c == null || f.get("age") == null) return bad(); c.age = f.get("age"); return ok();
            case "/courseware/updPrice": {
                String p = money(f.get("price"));
                if (c == null || p == null) return bad();
                c.price = p; return ok();
            }
            case "/courseware/insCour": {
                String p = money(f.get("price")), title = f.get("title");
                if (me == null || p == null || title == null || title.isEmpty()) return bad();
                Course n = new Course();
                n.kid = String.valueOf(db.courses.stream().mapToLong(x -> num(x.kid)).max().orElse(0) + 1);
                n.title = title; n.kjexplain = f.getOrDefault("kjexplain", ""); n.price = p; n.age = f.getOrDefault("age", "1");
                n.username = u; n.putaway = "1"; n.kjdate = today();
                n.kjurl = "file/" + n.kid + "_" + title + ".pdf"; n.fmurl = "image/" + n.kid + "_fm.jpg";
                db.courses.add(n);
                return ok(courseJson(n));
            }
            // UserAndCourService
            case "/userandcour/selUserByKid": { User o = c == null ? null : user(c.username); return o == null ? bad() : ok(userJson(o)); }
            case "/userandcour/selAll": return ok(new JsonPrimitive(db.courses.stream().filter(x -> x.username.equals(u)).count()));
            // ZanService / AttentionService
            case "/zan/selAZan": return is(!likes.contains(u + "|" + kid));
            case "/zan/insZan": {
                if (me == null || c == null) return bad();
                if (likes.remove(u + "|" + kid)) return bad();
                likes.add(u + "|" + kid); return ok();
            }
            case "/attention/selAAtten": return is(!follows.contains(f.get("me") + "|" + f.get("author")));
            case "/attention/insAttention":
                if (user(f.get("me")) == null || user(f.get("author")) == null) return bad();
                follows.add(f.get("me") + "|" + f.get("author")); return ok();
            case "/attention/delAttention": follows.remove(f.get("me") + "|" + f.get("author")); return ok();
            // PurchaseService
            case "/purchase/selItemBykjid": {
                if (c == null) return bad();
                JsonObject o = new JsonObject();
                o.add("courseware", courseJson(c)); o.add("user", userJson(user(c.username)));
                return ok(o);
            }
            case "/purchase/selAllBykjid": return ok(new JsonPrimitive(db.purchases.stream().filter(p -> p.kjid.equals(kid)).count()));
            case "/purchase/selPurByUsernameAndKjid": return is(c != null && (c.username.equals(u) || bought(u, kid)));
            case "/purchase/insPurchase": {
                if (me == null || c == null) return bad();
                if (!bought(u, kid)) addPurchase(kid, u, f.get("orderNo"), f.get("date"));
                return ok();
            }
            case "/purchase/delPurchase": return is(db.purchases.removeIf(p -> p.kjid.equals(kid) && p.username.equals(u)));
            case "/purchase/selAllByUsername": return ok(purchases(mine(u)));
            case "/purchase/selPurchaseLimit": return ok(purchases(page(mine(u), f, "pageno", "pagesize")));
            case "/purchase/likeSelPurchaseLimitIOS": {
                String q = f.getOrDefault("field", "");
                List<Purchase> hits = mine(u).stream().filter(p -> { Course x = course(p.kjid); return x != null && (contains(x.title, q) || contains(x.kjexplain, q)); })
                        .collect(Collectors.toList());
                JsonArray a = new JsonArray();
                for (Purchase p : page(hits, f, "pageno", "pagesize")) {
                    Course x = course(p.kjid);
                    JsonObject o = new JsonObject();
                    o.add("courseware", courseJson(x)); o.add("user", userJson(user(x.username)));
                    a.add(o);
                }
                return ok(a);
            }
            case "/purchase/selCourPurchaseLimit": {
                List<Purchase> sold = purchasesWhere(p -> { Course x = course(p.kjid); return x != null && x.username.equals(u); });
                JsonArray a = new JsonArray();
                for (Purchase p : page(sold, f, "pageno", "pagesize")) {
                    Course x = course(p.kjid);
                    JsonObject o = purchaseJson(p);
                    o.addProperty("kjurl", x.kjurl); o.addProperty("fmurl", x.fmurl); o.addProperty("price", x.price);
                    a.add(o);
                }
                return ok(a);
            }
            case "/pruchase/isTruePW": case "/purchase/isTruePW": return is(me != null && sameHash(me.paypw, f.get("strpw")));
            case "/chonzhi/inschonzhi": {
                String p = money(f.get("price"));
                if (me == null || p == null) return bad();
                Topup t = new Topup(); t.orderno = f.get("orderno"); t.price = p; t.username = u; t.date = today();
                db.topups.add(t);
                return ok();
            }
            // YuerService
            case "/yuer/selyuer": return me == null || me.balance == null ? bad() : ok(str(me.balance));
            case "/yuer/selyuer3": {
                BigDecimal ye = dec(f.get("ye"));
                return is(me != null && me.balance != null && ye != null && ye.compareTo(new BigDecimal(me.balance)) <= 0);
            }
            case "/yuer/chaye": {
                String ye = money(f.get("ye"));
                if (me == null || ye == null) return bad();
                me.balance = ye; return ok();
            }
            case "/yuer/insYuer": if (me == null) return bad(); if (me.balance == null) me.balance = "0.00"; return ok();
            case "/yuer/selYEPW": return is(me != null && me.paypw != null && !me.paypw.isEmpty());
            case "/yuer/setYEPW": if (me == null || f.get("yepw") == null) return bad(); me.paypw = f.get("yepw"); return ok();
            case "/yuer/yanYEPW": return is(me != null && sameHash(me.paypw, f.get("pw")));
            case "/yuer/changeYEPW": if (me == null || f.get("password") == null) return bad(); me.paypw = f.get("password"); return ok();
            case "/yuer/changeYuerAll": {
                User seller = user(f.get("maijiausername"));
                BigDecimal amount = dec(f.get("yuer"));
                if (me == null || seller == null || c == null || amount == null || amount.signum() < 0 || me.balance == null
                        || !sameHash(me.paypw, f.get("pwstr")) || bought(u, kid)) return bad();
                BigDecimal left = new BigDecimal(me.balance).subtract(amount);
                if (left.signum() < 0) return bad();
                me.balance = left.setScale(2, RoundingMode.HALF_UP).toPlainString();
                credit(seller, amount);
                addPurchase(kid, u, f.get("orderNo"), today());
                return ok();
            }
            // ZhifubaoService / AlipayService (stand-ins: nothing is sent, nothing is charged)
            case "/zhifubao/sendYZM": {
                String phone = f.get("phone"), code = f.get("code");
                if (phone == null || code == null) return bad();
                // Nothing is sent: the code is only kept for lastSmsCode and printed, and no
                // message reaches the phone.
                smsCodes.put(phone, code);
                System.err.println("[standin] SMS to " + phone + " template " + f.get("template") + ": code " + code);
                return ok();
            }
            case "/alipay/alipay": {
                String no = f.get("tradeNo"), p = money(f.get("price"));
                if (no == null || p == null) return bad();
                Map<String, String> t = new HashMap<>();
                t.put("subject", f.getOrDefault("subject", "")); t.put("price", p);
                trades.put(no, t);
                // The order string carries no sign or sign_type field, unlike one built for the
                // Alipay app-pay API, which must be signed; the PayTask here never checks it.
                return ok(str("app_id=standin&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                        + URLEncoder.encode("{\"subject\":\"" + t.get("subject") + "\",\"out_trade_no\":\"" + no + "\",\"total_amount\":\"" + p + "\"}", StandardCharsets.UTF_8)));
            }
            case "/zhifubao/selorderNo": return is(trades.containsKey(f.get("tradeNo")));
            case "/zhifubao/selorderNoAll": {
                String buyer = f.get("buyer"), k = f.get("kid"), p = money(f.get("price"));
                Map<String, String> t = trades.get(f.get("tradeNo"));
                User seller = user(f.get("seller"));
                if (t == null || p == null || !p.equals(t.get("price")) || user(buyer) == null || seller == null || course(k) == null) return bad();
                if (!bought(buyer, k)) {
                    addPurchase(k, buyer, f.get("tradeNo"), today());
                    credit(seller, new BigDecimal(p));
                }
                return ok();
            }
            // FileService
            case "/file/fileToppt": return fileToppt(f, parts);
            default: return null;
        }
    }

    private JsonObject fileToppt(Map<String, String> f, Map<String, Part> parts) {
        Part file = parts.get("file");
        String name = f.get("courname");
        if (name == null && file != null) name = file.filename;
        if (file == null || name == null || name.isEmpty()) return bad();
        name = name.substring(name.lastIndexOf('/') + 1);
        int us = name.lastIndexOf('_');
        String id = us > 0 ? name.substring(0, us) : (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        bucket(MEIYI).put("file/" + name, new Obj(file.data));
        bucket(MEIYI).subMap("file/" + id + "/", "file/" + id + "/\uffff").clear();
        try (PDDocument doc = Loader.loadPDF(file.data)) {
            PDFRenderer r = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(r.renderImageWithDPI(i, 40, ImageType.RGB), "png", out);
                bucket(MEIYI).put("file/" + id + "/" + i + "_page.png", new Obj(out.toByteArray()));
            }
            return ok(new JsonPrimitive(doc.getNumberOfPages()));
        } catch (IOException e) {
            System.err.println("[standin] fileToppt: " + name + " is not a readable PDF: " + e);
            return bad();
        }
    }

    // ---- store helpers ----
    /** Raises the seller's balance by a sale's amount. */
    private static void credit(User seller, BigDecimal amount) {
        BigDecimal sb = seller.balance == null ? BigDecimal.ZERO : new BigDecimal(seller.balance);
        seller.balance = sb.add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
    private User user(String username) {
        if (username == null) return null;
        for (User x : db.users) if (x.username.equals(username)) return x;
        return null;
    }
    private Course course(String kid) {
        if (kid == null) return null;
        for (Course x : db.courses) if (x.kid.equals(kid)) return x;
        return null;
    }
    private boolean bought(String username, String kid) {
        for (Purchase p : db.purchases) if (p.username.equals(username) && p.kjid.equals(kid)) return true;
        return false;
    }
    private void addPurchase(String kid, String username, String orderNo, String date) {
        Purchase p = new Purchase();
        p.kjid = kid; p.username = username; p.orderNo = orderNo == null ? "" : orderNo; p.date = date == null || date.isEmpty() ? today() : date;
        db.purchases.add(p);
    }
    private static final Comparator<Course> NEWEST = Comparator.comparing((Course x) -> x.kjdate).thenComparingLong(x -> num(x.kid)).reversed();
    /** Courses on sale (putaway "1") matching the filter, newest first. */
    private List<Course> listed(Predicate<Course> filter) {
        return db.courses.stream().filter(x -> "1".equals(x.putaway)).filter(filter).sorted(NEWEST).collect(Collectors.toList());
    }
    /** Users owning at least one listed course, in id order. */
    private List<User> authors(Predicate<User> filter) {
        return db.users.stream().filter(filter).filter(x -> !listed(c -> c.username.equals(x.username)).isEmpty()).collect(Collectors.toList());
    }
    /** Purchases matching the filter, newest first (by date, then latest recorded). */
    private List<Purchase> purchasesWhere(Predicate<Purchase> filter) {
        List<Purchase> l = new ArrayList<>();
        for (int i = db.purchases.size() - 1; i >= 0; i--) if (filter.test(db.purchases.get(i))) l.add(db.purchases.get(i));
        l.sort(Comparator.comparing((Purchase p) -> p.date).reversed());
        return l;
    }
    private List<Purchase> mine(String username) { return purchasesWhere(p -> p.username.equals(username)); }
    /** Pages are numbered from 1 (every caller starts at 1); a page below 1 counts as 1. */
    private static <T> List<T> page(List<T> all, Map<String, String> f, String pageField, String sizeField) {
        int page = (int) Math.max(1, num(f.get(pageField))), size = (int) num(f.get(sizeField));
        if (size <= 0) size = 10;
        long from = (long) (page - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    // ---- JSON shapes ----
    private static JsonObject userJson(User x) {
        if (x == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id); o.addProperty("username", x.username); o.addProperty("name", x.name);
        o.addProperty("url", x.url); o.addProperty("jianjie", x.jianjie);
        return o;
    }
    private static JsonObject courseJson(Course c) {
        JsonObject o = new JsonObject();
        o.addProperty("kid", c.kid); o.addProperty("kjurl", c.kjurl); o.addProperty("fmurl", c.fmurl);
        o.addProperty("kjexplain", c.kjexplain); o.addProperty("price", c.price); o.addProperty("putaway", c.putaway);
        o.addProperty("kjdate", c.kjdate); o.addProperty("age", c.age);
        return o;
    }
    private static JsonObject purchaseJson(Purchase p) {
        JsonObject o = new JsonObject();
        o.addProperty("kjid", p.kjid); o.addProperty("username", p.username); o.addProperty("orderNo", p.orderNo); o.addProperty("date", p.date);
        return o;
    }
    private JsonArray courses(List<Course> l) { JsonArray a = new JsonArray(); for (Course c : l) a.add(courseJson(c)); return a; }
    private JsonArray purchases(List<Purchase> l) { JsonArray a = new JsonArray(); for (Purchase p : l) a.add(purchaseJson(p)); return a; }
    /** [{"user":owner, "courseware":course}] */
    private JsonArray rows(List<Course> l) {
        JsonArray a = new JsonArray();
        for (Course c : l) { JsonObject o = new JsonObject(); o.add("user", userJson(user(c.username))); o.add("courseware", courseJson(c)); a.add(o); }
        return a;
    }
    /** [{"user":user, "list":[that user's listed courses]}] */
    private JsonArray authorRows(List<User> l) {
        JsonArray a = new JsonArray();
        for (User x : l) { JsonObject o = new JsonObject(); o.add("user", userJson(x)); o.add("list", courses(listed(c -> c.username.equals(x.username)))); a.add(o); }
        return a;
    }

    // ---- small utilities ----
    private static boolean contains(String s, String q) { return s != null && s.contains(q == null ? "" : q); }
    private static long num(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }
    private static BigDecimal dec(String s) { try { return new BigDecimal(s.trim()); } catch (Exception e) { return null; } }
    /** "9.9" -> "9.90"; null if not a non-negative number. */
    private static String money(String s) { BigDecimal d = dec(s); return d == null || d.signum() < 0 ? null : d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }
    /** MD5 hex as the app makes it (BigInteger.toString(16) drops leading zeros), compared loosely. */
    private static boolean sameHash(String stored, String given) {
        if (stored == null || given == null || stored.isEmpty()) return false;
        return stored.toLowerCase(Locale.ROOT).replaceFirst("^0+", "").equals(given.trim().toLowerCase(Locale.ROOT).replaceFirst("^0+", ""));
    }
    static String md5(byte[] d) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(d)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /** CRC-64/XZ (ECMA-182, reflected), the checksum OSS reports in x-oss-hash-crc64ecma. */
    static long crc64(byte[] d) {
        long crc = -1L;
        for (byte b : d) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Minimal multipart/form-data split: parts with a filename go to the result, plain fields into f. */
    private static Map<String, Part> multipart(String type, byte[] body, Map<String, String> f) {
        Map<String, Part> parts = new HashMap<>();
        int bi = type.indexOf("boundary=");
        if (bi < 0) return parts;
        String b = type.substring(bi + 9).split(";")[0].trim();
        if (b.startsWith("\"")) b = b.substring(1, b.length() - 1);
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) { pos = next; continue; }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = param(head, "name"), filename = param(head, "filename");
            if (name != null) {
                if (filename != null) { Part p = new Part(); p.filename = filename; p.data = data; parts.put(name, p); }
                else {
                    String v = new String(data, StandardCharsets.UTF_8).trim();
                    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1); // Gson-converted @Part String
                    f.put(name, v);
                }
            }
            pos = next;
        }
        return parts;
    }
    private static String param(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
            for (String t : line.split(";")) {
                t = t.trim();
                if (t.startsWith(key + "=")) { String v = t.substring(key.length() + 1); return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v; }
            }
        }
        return null;
    }
    private static int indexOf(byte[] a, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A small solid image with a number drawn in seven-segment strokes (no fonts needed). */
    static byte[] image(int w, int h, Color bg, String digits, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg); g.fillRect(0, 0, w, h);
        g.setColor(bg.getRed() + bg.getGreen() + bg.getBlue() > 380 ? Color.DARK_GRAY : Color.WHITE);
        int dh = h / 2, dw = dh / 2, t = Math.max(2, dh / 8), x = (w - digits.length() * (dw + t)) / 2, y = (h - dh) / 2;
        for (char ch : digits.toCharArray()) {
            if (ch >= '0' && ch <= '9') {
                int m = SEG[ch - '0'];
                if ((m & 1) != 0) g.fillRect(x, y, dw, t);
                if ((m & 2) != 0) g.fillRect(x + dw - t, y, t, dh / 2);
                if ((m & 4) != 0) g.fillRect(x + dw - t, y + dh / 2, t, dh / 2);
                if ((m & 8) != 0) g.fillRect(x, y + dh - t, dw, t);
                if ((m & 16) != 0) g.fillRect(x, y + dh / 2, t, dh / 2);
                if ((m & 32) != 0) g.fillRect(x, y, t, dh / 2);
                if ((m & 64) != 0) g.fillRect(x, y + dh / 2 - t / 2, dw, t);
            }
            x += dw + t;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, format, out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }
    /** A plain PDF with n pages, each holding one filled square (no fonts needed). */
    static byte[] pdf(int n) {
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < n; i++) {
                PDPage p = new PDPage();
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) { cs.addRect(100 + 40 * i, 300, 200, 200); cs.fill(); }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    private static final int[] SEG = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};

    private static final String PRIVACY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>隐私政策</title></head><body><h2>美艺课件 隐私政策</h2>"
            + "<p>本页由本机的替身服务器提供。应用仅收集登录所需的手机号、昵称与头像，用于课件的购买、下载与展示；"
            + "支付与短信均为本地替身，不会产生真实交易或发送短信。</p>"
            + "<p>您可以在设置中修改密码或注销账号。继续使用即表示您同意本政策。</p></body></html>";
}
