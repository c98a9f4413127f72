// Stand-in for the app's whole server side, for local runs and tests: the backend REST API
// (see Backend), a hosted web analytics tracking/report service under /woopra, and a static host
// for ad (VAST) documents, placeholder images, web pages and fake media URLs.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private Backend backend;
    private final List<Map<String, String>> trackedEvents = new ArrayList<Map<String, String>>();
    private final List<String> requestLog = new ArrayList<String>();

    /** @param port the port to listen on, 0 for any free port */
    public StubServer(int port) {
        this.requestedPort = port;
    }

    /** Binds on 127.0.0.1 and loads the seed data (event dates are relative to this moment). */
    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        backend = new Backend(this, new String(readResource("data.json"), UTF8));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /** Changes one value of GET /settings (e.g. "droidVersion"); call after start(). */
    public void setSetting(String key, String value) {
        backend.setSetting(key, value);
    }

    /** Billing decision for POST /events/{id}/buy: this stand-in has no billing, so it always declines. */
    protected boolean chargeCard(String userId, String eventId, String cardId, String amount) {
        return false;
    }

    /** Query parameters of every /woopra/track call received, oldest first. */
    public synchronized List<Map<String, String>> getTrackedEvents() {
        return new ArrayList<Map<String, String>>(trackedEvents);
    }

    /** "METHOD /path?query" of every request received, oldest first. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<String>(requestLog);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println(s.getBaseUrl());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            synchronized (this) {
                requestLog.add(method + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> params = parseForm(query);
            if (path.startsWith("/static/")) {
                serveStatic(ex, path.substring(1));
            } else if (path.startsWith("/media/")) {
                send(ex, 200, "video/mp4", new byte[16]);
            } else if (path.startsWith("/ads/")) {
                send(ex, 200, "text/plain", "ok".getBytes(UTF8));
            } else if (path.startsWith("/woopra/")) {
                sendJson(ex, 200, analytics(path, params));
            } else {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), UTF8));
                JsonObject o = new JsonObject();
                try {
                    JsonElement result = backend.handle(method, path, params, form);
                    o.addProperty("ok", true);
                    o.add("result", result);
                    sendJson(ex, 200, o);
                } catch (Backend.ApiError e) {
                    o.addProperty("ok", false);
                    o.addProperty("error", e.getMessage());
                    sendJson(ex, e.status, o);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    /** The analytics service: /woopra/track/... records its query, /woopra/report/views counts v_start by title. */
    private synchronized JsonObject analytics(String path, Map<String, String> params) {
        JsonObject o = new JsonObject();
        if (path.startsWith("/woopra/track")) {
            trackedEvents.add(params);
            o.addProperty("ok", true);
        } else if (path.equals("/woopra/report/views")) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (Map<String, String> e : trackedEvents) {
                String title = e.get("title");
                if ("v_start".equals(e.get("event")) && title != null) {
                    counts.put(title, counts.containsKey(title) ? counts.get(title) + 1 : 1);
                }
            }
            JsonArray rows = new JsonArray();
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("title", c.getKey());
                row.addProperty("views", c.getValue());
                rows.add(row);
            }
            o.add("rows", rows);
        } else {
            o.addProperty("ok", false);
        }
        return o;
    }

    private void serveStatic(HttpExchange ex, String name) throws IOException {
        byte[] body = name.contains("..") ? null : readResource(name);
        if (body == null) {
            send(ex, 404, "text/plain", ("Not found: " + name).getBytes(UTF8));
            return;
        }
        String type = "application/octet-stream";
        if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".html") || name.endsWith(".xml")) {
            type = name.endsWith(".html") ? "text/html; charset=utf-8" : "application/xml; charset=utf-8";
            body = new String(body, UTF8).replace("{base}", getBaseUrl()).getBytes(UTF8);
        }
        send(ex, 200, type, body);
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** Decodes "a=1&b=x+y" (query string or form body) into an ordered map. */
    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s != null) {
            for (String pair : s.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
        }
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
