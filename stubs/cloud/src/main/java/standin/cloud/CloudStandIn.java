/*
 * Stands in for the maker's cloud. Own code, written from the station's Forest interfaces (service/rpc) and the
 * fixed hosts the station names in code; it is not the maker's service. Every answer uses the {code,msg,data}
 * envelope that the station's ForestGlobalInterceptor reads (200 = success, 3044 = no such data, 505/510 = token
 * no longer valid, anything else = refusal with a message).
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the stand-in: plain HTTP on {@code http.port} (or the first argument, default 80) and HTTPS on
 * {@code https.port} (or the second argument, default 443) with the PKCS12 key store named by the system
 * properties {@code keystore} and {@code keystore.password} (no key store: HTTP only). Both serve the same routes.
 * All state is in memory and lasts as long as the process.
 */
public final class CloudStandIn {

    static final int HTTP_PORT = Integer.getInteger("http.port", 80);
    static final int HTTPS_PORT = Integer.getInteger("https.port", 443);
    static String baseUrl;

    /** Where the S3 stand-in listens and what the STS routes hand out. */
    static final String S3_ENDPOINT = System.getProperty("s3.endpoint", "http://127.0.0.1:9000");
    static final String S3_ACCESS_KEY = System.getProperty("s3.accessKey", "local-identity");
    static final String S3_SECRET_KEY = System.getProperty("s3.secretKey", "local-credential");
    static final String S3_BUCKET = System.getProperty("s3.bucket", "cloud-disk");
    /** What the OSS STS routes hand out: a relay in front of the S3 stand-in (see relayToS3). */
    static volatile String OSS_ENDPOINT = S3_ENDPOINT;

    /** Messages the cloud "sent" (verification codes, order notices): logged and listed at /standin/outbox. */
    static final List<JSONObject> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    /** Generated files served at /standin/files/{kind}/{id}/{name}, by kind. */
    static final Map<String, BiFunction<String, String, byte[]>> FILES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTPS_PORT;
        String bind = System.getProperty("cloud.bind", "127.0.0.1");
        baseUrl = System.getProperty("cloud.baseUrl", "http://" + bind + ":" + httpPort);

        Router router = new Router();
        Accounts accounts = new Accounts();
        accounts.register(router);
        new Licences(accounts).register(router);
        new CloudDisk(accounts).register(router);
        new StrategyLibrary().register(router);
        new OrderServices(accounts).register(router);
        router.get("/", c -> ok("cloud stand-in"));
        router.get("/chairSaas/login/isOnline", c -> ok(true));
        router.get("/standin/outbox", c -> ok(new ArrayList<>(OUTBOX)));
        router.get("/standin/files/{kind}/{id}/{name}", CloudStandIn::file);

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/", router);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("cloud stand-in: http://" + bind + ":" + httpPort + " (" + router.size() + " routes), files at " + baseUrl);

        HttpServer oss = HttpServer.create(new InetSocketAddress(bind, 0), 0);
        oss.createContext("/", CloudStandIn::relayToS3);
        oss.setExecutor(Executors.newCachedThreadPool());
        oss.start();
        OSS_ENDPOINT = "http://" + bind + ":" + oss.getAddress().getPort();
        log("cloud stand-in: OSS relay at " + OSS_ENDPOINT + " to " + S3_ENDPOINT);

        String keystore = System.getProperty("keystore");
        if (keystore == null || keystore.isBlank()) {
            log("cloud stand-in: no -Dkeystore given, HTTPS not started");
            return;
        }
        char[] password = System.getProperty("keystore.password", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", router);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        log("cloud stand-in: https://" + bind + ":" + httpsPort + " with key store " + keystore);
    }

    // ---- envelope ----

    static JSONObject ok(Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        r.put("msg", "ok");
        r.put("data", data);
        return r;
    }

    static JSONObject page(List<?> rows, long total) {
        JSONObject r = ok(rows);
        r.put("total", total);
        return r;
    }

    /** Code 3044: the station reads it as "no such data" and carries on with null. */
    static JSONObject none(String msg) {
        return fail(3044, msg);
    }

    static JSONObject fail(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    /** Thrown by handlers to answer with an error envelope. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A non-envelope answer (files). */
    record Raw(int status, String type, byte[] body) {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void log(String s) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + " " + s);
    }

    static void send(String channel, String to, String subject, String text) {
        JSONObject m = new JSONObject(true);
        m.put("time", now());
        m.put("channel", channel);
        m.put("to", to);
        m.put("subject", subject);
        m.put("text", text);
        OUTBOX.add(m);
        log("outbox " + channel + " to " + to + ": " + subject + " | " + text);
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static JSONObject catalogue;

    /** The stand-in's data file (/catalogue.json on the class path), read once, in field order. */
    static synchronized JSONObject catalogue() {
        if (catalogue == null) {
            try (InputStream in = CloudStandIn.class.getResourceAsStream("/catalogue.json")) {
                if (in == null) {
                    throw new IOException("catalogue.json is not on the class path");
                }
                catalogue = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // ---- requests and routing ----

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** One request: verb, path, query, path variables, headers and body. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> vars = new LinkedHashMap<>();
        private byte[] body;

        Call(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            URI uri = ex.getRequestURI();
            this.path = uri.getPath();
            String raw = uri.getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i);
                    String v = i < 0 ? "" : pair.substring(i + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        Long qLong(String name) {
            String v = query.get(name);
            try {
                return blank(v) ? null : Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                throw new Refused(400, "not a number: " + name + "=" + v);
            }
        }

        String var(String name) {
            return vars.get(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                body = ex.getRequestBody().readAllBytes();
            }
            return body;
        }

        Object json() throws IOException {
            String s = new String(body(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : JSON.parse(s);
        }

        JSONObject obj() throws IOException {
            Object o = json();
            if (o == null) {
                return new JSONObject(true);
            }
            if (o instanceof JSONObject j) {
                return j;
            }
            throw new Refused(400, "a JSON object is expected");
        }

        JSONArray arr() throws IOException {
            Object o = json();
            if (o == null) {
                return new JSONArray();
            }
            if (o instanceof JSONArray a) {
                return a;
            }
            throw new Refused(400, "a JSON array is expected");
        }
    }

    static final class Router implements HttpHandler {
        private record Route(String method, String[] parts, Handler handler) {
        }

        private final List<Route> routes = new ArrayList<>();

        void get(String pattern, Handler h) {
            routes.add(new Route("GET", pattern.split("/"), h));
        }

        void post(String pattern, Handler h) {
            routes.add(new Route("POST", pattern.split("/"), h));
        }

        int size() {
            return routes.size();
        }

        @Override
        public void handle(HttpExchange ex) {
            Call c = new Call(ex);
            Object out;
            try {
                Route route = find(c);
                if (route == null) {
                    log(c.method + " " + c.path + " -> no such route");
                    reply(ex, 404, "application/json;charset=UTF-8", bytes(fail(404, "no such route: " + c.method + " " + c.path)));
                    return;
                }
                out = route.handler.handle(c);
            } catch (Refused e) {
                out = fail(e.code, e.getMessage());
            } catch (Exception e) {
                log(c.method + " " + c.path + " failed: " + e);
                out = fail(500, String.valueOf(e.getMessage()));
            }
            try {
                if (out instanceof Raw raw) {
                    reply(ex, raw.status, raw.type, raw.body);
                    log(c.method + " " + c.path + " -> " + raw.status + " " + raw.body.length + " bytes");
                } else if (out != null) {
                    JSONObject env = (JSONObject) out;
                    reply(ex, 200, "application/json;charset=UTF-8", bytes(env));
                    log(c.method + " " + c.path + " -> " + env.get("code")
                            + (env.getIntValue("code") == 200 ? "" : " " + env.get("msg")));
                }
            } catch (IOException e) {
                log(c.method + " " + c.path + " could not answer: " + e);
            } finally {
                ex.close();
            }
        }

        private Route find(Call c) {
            String[] parts = c.path.split("/");
            for (Route r : routes) {
                if (!r.method.equals(c.method) && !("HEAD".equals(c.method) && "GET".equals(r.method))) {
                    continue;
                }
                if (r.parts.length != parts.length) {
                    continue;
                }
                Map<String, String> vars = new LinkedHashMap<>();
                boolean match = true;
                for (int i = 0; i < parts.length && match; i++) {
                    String p = r.parts[i];
                    if (p.startsWith("{") && p.endsWith("}")) {
                        vars.put(p.substring(1, p.length() - 1), URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                    } else {
                        match = p.equals(parts[i]);
                    }
                }
                if (match) {
                    c.vars.putAll(vars);
                    return r;
                }
            }
            return null;
        }

        private static byte[] bytes(JSONObject o) {
            return JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8);
        }

        private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        }
    }

    // ---- files the stand-in serves itself ----

    static String fileUrl(String kind, Object id, String name) {
        return baseUrl + "/standin/files/" + kind + "/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Object file(Call c) {
        BiFunction<String, String, byte[]> maker = FILES.get(c.var("kind"));
        byte[] data = maker == null ? null : maker.apply(c.var("id"), c.var("name"));
        if (data == null) {
            return new Raw(404, "text/plain;charset=UTF-8", ("no such file: " + c.path).getBytes(StandardCharsets.UTF_8));
        }
        return new Raw(200, contentType(c.var("name")), data);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".json")) {
            return "application/json;charset=UTF-8";
        }
        if (n.endsWith(".zip")) {
            return "application/zip";
        }
        if (n.endsWith(".ini") || n.endsWith(".txt")) {
            return "text/plain;charset=UTF-8";
        }
        return "application/octet-stream";
    }

    /** A small square picture, its colour taken from the seed, with a darker frame. */
    static byte[] png(String seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color color = Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f);
        g.setColor(color.darker());
        g.fillRect(0, 0, 64, 64);
        g.setColor(color);
        g.fillRect(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An ASCII STL box of the given size (mm), named after what it stands for. */
    static byte[] stl(String name, double x, double y, double z) {
        double[][] v = {{0, 0, 0}, {x, 0, 0}, {x, y, 0}, {0, y, 0}, {0, 0, z}, {x, 0, z}, {x, y, z}, {0, y, z}};
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};
        double[][] normals = {{0, 0, -1}, {0, 0, -1}, {0, 0, 1}, {0, 0, 1}, {0, -1, 0}, {0, -1, 0},
                {1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 1, 0}, {-1, 0, 0}, {-1, 0, 0}};
        String solid = name.replaceAll("\\s+", "_");
        StringBuilder sb = new StringBuilder("solid ").append(solid).append('\n');
        for (int i = 0; i < faces.length; i++) {
            sb.append(String.format("  facet normal %s %s %s%n    outer loop%n", normals[i][0], normals[i][1], normals[i][2]));
            for (int k : faces[i]) {
                sb.append(String.format("      vertex %s %s %s%n", v[k][0], v[k][1], v[k][2]));
            }
            sb.append("    endloop\n  endfacet\n");
        }
        sb.append("endsolid ").append(solid).append('\n');
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- the S3 stand-in (objects the station uploaded with the credentials handed out here) ----

    private static final HttpClient S3 = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private static volatile boolean bucketReady;

    static String objectUrl(String key) {
        StringBuilder sb = new StringBuilder(S3_ENDPOINT).append('/').append(S3_BUCKET);
        for (String seg : key.replaceFirst("^/+", "").split("/")) {
            sb.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** The object's bytes, or null when it is not there or the S3 stand-in cannot be reached. */
    static byte[] s3Get(String key) {
        if (blank(key)) {
            return null;
        }
        try {
            HttpResponse<byte[]> r = S3.send(HttpRequest.newBuilder(URI.create(objectUrl(key))).timeout(Duration.ofSeconds(30))
                    .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) {
            log("S3 stand-in: cannot read " + key + ": " + e);
            return null;
        }
    }

    static boolean s3Exists(String key) {
        if (blank(key)) {
            return false;
        }
        try {
            HttpResponse<Void> r = S3.send(HttpRequest.newBuilder(URI.create(objectUrl(key))).timeout(Duration.ofSeconds(10))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            return r.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean s3Put(String key, byte[] data, String type) {
        if (!ensureBucket()) {
            return false;
        }
        try {
            HttpResponse<String> r = S3.send(HttpRequest.newBuilder(URI.create(objectUrl(key))).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", type).PUT(HttpRequest.BodyPublishers.ofByteArray(data)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() / 100 != 2) {
                log("S3 stand-in: cannot write " + key + ": " + r.statusCode() + " " + r.body());
            }
            return r.statusCode() / 100 == 2;
        } catch (Exception e) {
            log("S3 stand-in: cannot write " + key + ": " + e);
            return false;
        }
    }

    /**
     * The OSS client sends uploads without their length (chunked), which S3 refuses: the relay reads each request
     * whole and passes it on to the S3 stand-in with its length.
     */
    private static void relayToS3(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(S3_ENDPOINT + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())))
                    .timeout(Duration.ofSeconds(60))
                    .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            for (String h : List.of("Content-Type", "Range")) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null) {
                    b.header(h, v);
                }
            }
            HttpResponse<byte[]> r = S3.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            r.headers().map().forEach((k, v) -> {
                if (!k.startsWith(":") && !k.equalsIgnoreCase("content-length") && !k.equalsIgnoreCase("transfer-encoding")) {
                    ex.getResponseHeaders().put(k, v);
                }
            });
            boolean noBody = "HEAD".equals(ex.getRequestMethod()) || r.body().length == 0;
            ex.sendResponseHeaders(r.statusCode(), noBody ? -1 : r.body().length);
            if (!noBody) {
                ex.getResponseBody().write(r.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates the bucket the STS routes name, once; false while the S3 stand-in cannot be reached. */
    static boolean ensureBucket() {
        if (bucketReady) {
            return true;
        }
        synchronized (CloudStandIn.class) {
            if (bucketReady) {
                return true;
            }
            try {
                HttpResponse<String> r = S3.send(HttpRequest.newBuilder(URI.create(S3_ENDPOINT + "/" + S3_BUCKET))
                        .timeout(Duration.ofSeconds(10)).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.ofString());
                // 409: the bucket is there already.
                bucketReady = r.statusCode() / 100 == 2 || r.statusCode() == 409;
                if (!bucketReady) {
                    log("S3 stand-in: cannot create bucket " + S3_BUCKET + ": " + r.statusCode() + " " + r.body());
                }
            } catch (Exception e) {
                log("S3 stand-in: not reachable at " + S3_ENDPOINT + ": " + e);
            }
            return bucketReady;
        }
    }

    static String extension(String path, String fallback) {
        if (path == null) {
            return fallback;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? fallback : name.substring(dot);
    }

    private CloudStandIn() {
    }
}
