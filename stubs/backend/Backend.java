/*
 * Stand-in for the app's backend (its PHP server can't be had here): a small HTTP server on the JDK's
 * com.sun.net.httpserver, listening where ToolVars.SITE_URL points (this machine). Data is kept in memory.
 * Each request is a form-encoded POST; it is routed by the last segment of its path to the handler that an
 * area class registers with route(). Every reply is HTTP 200 with the app's JSON envelope
 * {"data":{"error":1|0,...},"message":{"code":...}, payload}. GET /images/... serves a placeholder picture.
 * Content that an operator would enter (car brands, fuel types and countries, the warning banner,
 * promotions) is seeded from seed.json beside this file.
 * Start it alone with: java ... backend.Backend (see README), or Backend.start() from a test.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class Backend {

    /** An endpoint: takes the POSTed form fields, returns the reply (a JSONObject, or a String sent as it is). */
    public interface Handler {
        Object handle(Map<String, String> p) throws Exception;
    }

    /** How a stored record of one category is written into a list row or a card (History, HisItem). */
    public interface Card {
        void put(Map<String, String> row, JSONObject item) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new HashMap<>();
    /** List rows (history_list) and full cards (hisitem) by category id (101-108, 201-213, 404, 901, 902). */
    public static final Map<Integer, Card> LIST_CARDS = new HashMap<>();
    public static final Map<Integer, Card> FULL_CARDS = new HashMap<>();

    /**
     * The store: named tables of rows. A row keeps the form fields as the app sent them, plus the
     * canonical keys that other areas read: _id, _user, _car, _cat, _date (unix s), _summa, _event.
     * Tables copy on write, so that a test reads them while the server thread adds rows.
     */
    private static final Map<String, List<Map<String, String>>> TABLES = new HashMap<>();
    private static int lastId = 0;
    public static JSONObject seed;

    private static HttpServer server;

    public static void route(String name, Handler h) { ROUTES.put(name, h); }

    public static synchronized List<Map<String, String>> table(String name) {
        return TABLES.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** Adds a row to a table under a new id (its _id), and returns it. */
    public static synchronized Map<String, String> insert(String table, Map<String, String> fields) {
        Map<String, String> row = new LinkedHashMap<>(fields);
        row.put("_id", String.valueOf(++lastId));
        table(table).add(row);
        return row;
    }

    public static synchronized Map<String, String> find(String table, int id) {
        for (Map<String, String> r : table(table))
            if (r.get("_id").equals(String.valueOf(id))) return r;
        return null;
    }

    public static synchronized boolean delete(String table, int id) {
        return table(table).remove(find(table, id));
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("data", new JSONObject().put("error", 1));
    }

    public static JSONObject fail(String code) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("error", 0))
                .put("message", new JSONObject().put("code", code));
    }

    public static int i(Map<String, String> p, String k, int def) {
        try { return (int) Double.parseDouble(p.get(k)); } catch (Exception e) { return def; }
    }

    /** A period filter's end: the app's date pickers send the start of the last day (fdateto, unix s), which counts whole. */
    public static int dateTo(Map<String, String> p) {
        return (int) Math.min(Integer.MAX_VALUE, i(p, "fdateto", Integer.MAX_VALUE) + 86399L);
    }

    public static double d(Map<String, String> p, String k) {
        try { return Double.parseDouble(p.get(k)); } catch (Exception e) { return 0; }
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        Accounts.register();
        Expenses.register();
        Incomes.register();
        History.register();
        Statistics.register();
        Planning.register();
        Ads.register();
        URI base = URI.create(com.obvenia.ostrovki.stoimost_avto.ToolVars.SITE_URL);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", Backend::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/images/")) {
                out = placeholder(path);
                type = "image/png";
            } else {
                Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Handler h = ROUTES.get(path.substring(path.lastIndexOf('/') + 1));
                Object reply = h == null ? fail("unknown endpoint " + path) : h.handle(p);
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"data\":{\"error\":0},\"message\":{\"code\":\"" + e.getClass().getSimpleName() + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> form(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** A plain picture: one solid rectangle whose colour comes from the file name. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage img = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(0x808080 | (path.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 60, 30);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in listening at " + com.obvenia.ostrovki.stoimost_avto.ToolVars.SITE_URL);
    }
}
