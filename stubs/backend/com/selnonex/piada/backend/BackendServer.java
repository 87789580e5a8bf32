package com.selnonex.piada.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had here.
 *
 * An in-memory HTTP server on 127.0.0.1 (port 8765 by default) that answers every request
 * PiadaApi (base URL) and OloApi (base URL + "olo/") send, with the shapes their callers parse
 * with Gson. State (accounts and tokens, baskets, orders, gift cards, rewards, messages) lives in
 * {@link BackendStore} and is seeded from backend-seed.json (class path, or the file under
 * stubs/backend). Errors answer a 4xx status with {"code":int,"message":str,"num":int}; an
 * invalid or expired auth token answers code 498.
 *
 * Use from tests: {@code BackendServer.start()} ... {@code BackendServer.stop()}; both are safe to
 * call twice. {@code reset()} reloads the seed. Standalone: {@code main [port]}.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 8765;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** 1x1 transparent PNG served for every image URL under /img/. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private static ServerSocket server;
    private static ExecutorService executor;
    private static BackendStore store;

    private BackendServer() { }

    public static synchronized void start() { start(DEFAULT_PORT); }

    /** Starts the server on 127.0.0.1:port; does nothing when it already runs. */
    public static synchronized void start(int port) {
        if (server != null) return;
        if (store == null) store = new BackendStore(loadSeed());
        ServerSocket ss = null;
        try {
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (BindException e) {
            // Another process (e.g. the start command) already serves this port: use that one.
            System.err.println("BackendServer: port " + port + " is in use; assuming a backend already runs there.");
            return;
        } catch (IOException e) {
            throw new IllegalStateException("BackendServer could not start on port " + port, e);
        }
        final ServerSocket listening = ss;
        final ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    if (!listening.isClosed()) e.printStackTrace();
                    return;
                }
            }
        });
        server = ss;
        executor = pool;
    }

    public static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) { }
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static synchronized boolean isRunning() { return server != null; }

    /** Drops all state and reloads the seed (users, gift cards, ...). */
    public static synchronized void reset() { store = new BackendStore(loadSeed()); }

    /** Makes a token expire now, so the next call with it answers code 498. */
    public static synchronized void expireToken(String token) {
        if (store == null) return;
        synchronized (store) { store.expire(token); }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(BackendServer::stop));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    static JsonObject loadSeed() {
        try {
            InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("backend-seed.json");
            if (in == null) {
                String prop = System.getProperty("backend.seed");
                Path p = prop != null ? Paths.get(prop) : Paths.get("stubs", "backend", "backend-seed.json");
                in = Files.newInputStream(p);
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new JsonParser().parse(r).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend-seed.json not found (class path or stubs/backend)", e);
        }
    }

    /** One HTTP/1.1 exchange per connection (Connection: close); header names are sent exactly as written. */
    private static void serve(Socket socket) {
        try (Socket sock = socket) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream os = sock.getOutputStream();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) { os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); os.flush(); }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    copy(in, body, n);
                    readLine(in);
                }
            } else if (headers.containsKey("content-length")) {
                copy(in, body, Integer.parseInt(headers.get("content-length")));
            }
            String method = line[0].toUpperCase(Locale.ROOT), target = line[1];
            int qm = target.indexOf('?');
            String path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("^https?://[^/]+", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
            Map<String, String> out = new LinkedHashMap<>();
            byte[] bytes;
            int status = 200;
            if (path.startsWith("img/") && !"POST".equals(method)) {
                out.put("Content-Type", "image/png");
                bytes = PNG;
            } else {
                BackendStore.Req r = new BackendStore.Req(method, path, query(qm < 0 ? null : target.substring(qm + 1)), body(body.toByteArray()), headers);
                JsonElement res;
                BackendStore s;
                synchronized (BackendServer.class) { s = store; }
                try {
                    synchronized (s) { res = s.dispatch(r); }
                } catch (BackendStore.ApiError e) {
                    status = e.status;
                    res = e.body();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    res = new BackendStore.ApiError(500, 500, "An unknown error occurred.", 500).body();
                }
                out.putAll(r.outHeaders);
                out.put("Content-Type", "application/json; charset=utf-8");
                bytes = GSON.toJson(res == null ? new JsonObject() : res).getBytes(StandardCharsets.UTF_8);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
            for (Map.Entry<String, String> h : out.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
            os.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(method)) os.write(bytes);
            os.flush();
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof java.net.SocketTimeoutException)) e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int k = in.read(buf, 0, Math.min(n, buf.length));
            if (k < 0) throw new IOException("request body cut short");
            out.write(buf, 0, k);
            n -= k;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Request bodies are read as JSON whatever the Content-Type; a form body is read as key=value pairs. */
    static JsonObject body(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return body(e.getAsString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {
            // not JSON: fall through to form parsing
        }
        JsonObject o = new JsonObject();
        if (text.contains("=")) for (Map.Entry<String, String> q : query(text).entrySet()) o.add(q.getKey(), new JsonPrimitive(q.getValue()));
        return o;
    }

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        return GSON.toJsonTree(v);
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(tree(o));
        return a;
    }
}
