// Stand-in for the game's servers (not rebuilt): one local HTTP server for tests and the start command.
package com.meldelix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local HTTP server: handlers by longest path prefix, files with Range, and a request log. */
public final class StubServer {

    public interface Handler {
        Reply handle(Request r) throws Exception;
    }

    public static final class Request {
        public final String method, path, query;
        public final Map<String, String> headers;
        public final byte[] body;

        public Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    public static final class Reply {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;

        private Reply(int status, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
        }

        public static Reply of(int status, String contentType, byte[] body) {
            Reply r = new Reply(status, body);
            if (contentType != null) r.header("Content-Type", contentType);
            return r;
        }

        public static Reply text(int status, String text) {
            return of(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(String jsonText) {
            return of(200, "application/json; charset=utf-8", jsonText.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    private static StubServer instance;

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> log = new ArrayList<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::exchange);
    }

    /** Starts the server once (port from -Dstub.port, default 18765) and returns it. */
    public static synchronized StubServer get() {
        if (instance == null) {
            int port = Integer.getInteger("stub.port", 18765);
            try {
                StubServer s = new StubServer(port);
                // Started from a daemon thread so the dispatcher thread is a daemon too: the
                // server never keeps a JVM alive on its own.
                Thread starter = new Thread(s.server::start, "stub-server-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                EchoStub.install(s);
                AssetStub.install(s);
                DapiStub.install(s);
                PushStub.install(s);
                InstallTrackerStub.install(s);
                AdEngineStub.install(s);
                EconomyStub.install(s);
                instance = s;
            } catch (IOException e) {
                throw new IllegalStateException("stub server: cannot listen on 127.0.0.1:" + port, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("stub server: interrupted while starting", e);
            }
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Routes paths starting with pathPrefix to h; the longest matching prefix wins. */
    public void route(String pathPrefix, Handler h) {
        routes.put(pathPrefix, h);
    }

    /** Serves files under dir at pathPrefix: HEAD and GET, with single byte ranges. */
    public void serveFolder(String pathPrefix, File dir) {
        route(pathPrefix, r -> fileReply(r, r.path.substring(pathPrefix.length()), dir));
    }

    public List<Request> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    public void clearRequests() {
        synchronized (log) {
            log.clear();
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody().readAllBytes());
            synchronized (log) {
                log.add(r);
            }
            Reply reply;
            Handler h = handlerFor(r.path);
            if (h == null) {
                reply = Reply.text(404, "no stub for " + r.path + "\n");
            } else {
                try {
                    reply = h.handle(r);
                    if (reply == null) reply = Reply.text(500, "no reply from the handler for " + r.path);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(500, e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private Handler handlerFor(String path) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : routes.get(best);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        boolean noBody = head || reply.status == 204 || reply.status == 304 || reply.body.length == 0;
        if (head && !ex.getResponseHeaders().containsKey("Content-Length")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(reply.body.length));
        }
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static Reply fileReply(Request r, String rel, File dir) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return Reply.text(405, "method not allowed\n").header("Allow", "GET, HEAD");
        }
        File root = dir.getCanonicalFile();
        File f = new File(root, rel).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            return Reply.text(404, "no file " + r.path + "\n");
        }
        long len = f.length();
        long start = 0, end = len - 1;
        int status = 200;
        String range = r.header("range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                long n = Long.parseLong(m.group(2));
                start = Math.max(0, len - n);
                if (n == 0) start = len;
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            if (start >= len || end < start) {
                return Reply.of(416, null, null).header("Content-Range", "bytes */" + len);
            }
            status = 206;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        Reply reply = Reply.of(status, type != null ? type : "application/octet-stream", null)
                .header("Accept-Ranges", "bytes")
                .header("Content-Length", Long.toString(end - start + 1));
        if (status == 206) reply.header("Content-Range", "bytes " + start + "-" + end + "/" + len);
        if (r.method.equals("GET")) {
            byte[] body = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(start);
                in.readFully(body);
            }
            reply.body = body;
        }
        return reply;
    }
}
