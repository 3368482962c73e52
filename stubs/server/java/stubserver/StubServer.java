// Stand-in for the app's backend: a small HTTPS server on the loopback address that answers the app's API.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's hosts are pointed at 127.0.0.1 by the run (-Djdk.net.hosts.file) and trust the certificate of
 * the key store named by -Djavax.net.ssl.trustStore, which this server also serves with (stubs/server/tls.sh).
 * <p>
 * Each area keeps its endpoints and state in its own {@link Routes} class, listed in {@link #AREAS}; its
 * {@code register} adds handlers with {@link #get}/{@link #post} (a path ending in "*" matches by prefix).
 * A handler returns the {@code data} of the answer {@code {code: 0, msg: "success", data}}, or a {@link Raw}
 * body; it throws {@link Fail} for {@code {code: 1, msg}}. {@link Request} gives the query, form and
 * multipart fields, uploaded files, a JSON body and the signed-in user of the {@code token} header.
 * Requests are handled one at a time. Tests reach an area's state with {@link #area(Class)} and the requests
 * served with {@link #requests()}.
 */
public class StubServer {

    public interface Routes {
        void register(StubServer server);
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final List<Supplier<Routes>> AREAS = List.of(AccountRoutes::new, ReadingRoutes::new, NotesRoutes::new, SettingsRoutes::new, DiskRoutes::new, WebRoutes::new, FollowRoutes::new, TtsRoutes::new, ShelfRoutes::new);

    /** An error answer: the envelope with code 1, or for a missing file the HTTP status a file server gives. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(String msg) {
            this(200, msg);
        }

        public Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A body sent as it is instead of the envelope. */
    public static class Raw {
        final String type;
        final byte[] body;

        public Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    public static class Upload {
        public final String filename;
        public final String type;
        public final byte[] bytes;

        Upload(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    public class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public JsonElement json;
        final HttpExchange exchange;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The field's value, or null when it was not sent. */
        public String param(String name) {
            return params.get(name);
        }

        /** The field's value; a missing or empty one fails the request. */
        public String need(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Fail("缺少参数 " + name);
            }
            return value;
        }

        public int intParam(String name, int defValue) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? defValue : Integer.parseInt(value);
        }

        /** The uploaded file of the multipart part; fails when it was not sent. */
        public Upload file(String part) {
            Upload upload = files.get(part);
            if (upload == null) {
                throw new Fail("请选择文件");
            }
            return upload;
        }

        /** The id of the user signed in with the token header; fails when there is none. */
        public int userId() {
            Integer id = tokens.get(String.valueOf(header("token")));
            if (id == null) {
                throw new Fail("请先登录");
            }
            return id;
        }
    }

    private final HttpsServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Class<?>, Routes> areas = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Raw> kept = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Gson gson = new Gson();

    /** Starts a server with fresh state; waits while another run holds the port. */
    public static StubServer start() throws Exception {
        return new StubServer();
    }

    private StubServer() throws Exception {
        for (Supplier<Routes> area : AREAS) {
            Routes routes = area.get();
            areas.put(routes.getClass(), routes);
            routes.register(this);
        }
        get("/files/*", r -> {
            Raw file = kept.get(r.path);
            if (file == null) {
                throw new Fail(404, "文件不存在");
            }
            return file;
        });
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 443);
        for (long deadline = System.currentTimeMillis() + 120_000; ; ) {
            try {
                server.bind(address, 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.start();
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public void get(String path, Handler handler) {
        routes.put("GET " + path, handler);
    }

    public void post(String path, Handler handler) {
        routes.put("POST " + path, handler);
    }

    @SuppressWarnings("unchecked")
    public <T extends Routes> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    Collection<Routes> areas() {
        return areas.values();
    }

    /** The requests handled so far (each once its handler has run), as "METHOD /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Keeps an uploaded file and answers the absolute URL it is served at (GET). */
    public synchronized String keep(Request request, Upload upload) {
        String name = upload.filename;
        String path = "/files/" + (kept.size() + 1) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        kept.put(path, new Raw(upload.type, upload.bytes));
        return "https://" + request.header("Host") + path;
    }

    /** The bytes of a kept file, by its URL or path; null when there is none. */
    public synchronized byte[] kept(String url) {
        Raw file = kept.get(url.substring(url.indexOf("/files/")));
        return file == null ? null : file.body;
    }

    /** Signs the user in: a new token for the user id. */
    public synchronized String signIn(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized boolean signedIn(String token) {
        return tokens.containsKey(token);
    }

    /** Ends every session of the user, or the one of the token when it is given. */
    public synchronized void signOut(int userId, String token) {
        tokens.entrySet().removeIf(e -> token != null ? e.getKey().equals(token) : e.getValue() == userId);
    }

    /** The handler that answers the request, so a test can wrap it; null when there is none. */
    public Handler find(String method, String path) {
        String key = method + " " + path;
        Handler handler = routes.get(key);
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String prefix = e.getKey().substring(0, e.getKey().length() - 1);
            if (handler == null && e.getKey().endsWith("*") && key.startsWith(prefix)) {
                handler = e.getValue();
            }
        }
        return handler;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Request request = new Request(exchange);
            Handler handler = find(request.method, request.path);
            if (handler == null) {
                System.err.println("stub server: no endpoint for " + request.method + " " + request.path);
                status = 404;
                body = envelope(404, "not found", null);
            } else {
                read(request, exchange.getRequestBody().readAllBytes());
                Object data;
                synchronized (this) {
                    try {
                        data = handler.handle(request);
                    } finally {
                        requests.add(request.method + " " + request.path);
                    }
                }
                if (data instanceof Raw) {
                    type = ((Raw) data).type;
                    body = ((Raw) data).body;
                } else {
                    body = envelope(0, "success", data);
                }
            }
        } catch (Fail e) {
            status = e.status;
            body = envelope(1, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = envelope(500, String.valueOf(e), null);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] envelope(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        return gson.toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    private void read(Request request, byte[] body) {
        form(request.params, request.exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(request.header("Content-Type"));
        if (body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(request.params, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/json")) {
            request.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            multipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        }
    }

    private static void form(Map<String, String> params, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(Request request, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            marks.add(i);
        }
        for (int m = 0; m + 1 < marks.size(); m++) {
            int start = marks.get(m) + delimiter.length + 2;
            int end = marks.get(m + 1) - 2;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, split + 4, end);
            String name = headerValue(head, "name");
            String filename = headerValue(head, "filename");
            if (filename == null) {
                request.params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                String partType = null;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        partType = line.substring(13).trim();
                    }
                }
                request.files.put(name, new Upload(filename, partType, content));
            }
        }
    }

    private static String headerValue(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
