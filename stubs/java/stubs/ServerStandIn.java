/*
 * Stand-in for the program's botanical server, which these machines lack. A small HTTP server on
 * 127.0.0.1 that answers what model/RestModel and WWWBrowserController ask: the theme and its
 * stylesheet, login, the look-up lists, the locality import with its count check, and the
 * "editremote" pages that add a source, project, person or named place. Its data come from the
 * plain data file stubs/server-data.json (system property stub.data); what is posted is kept in
 * memory. Port: system property stub.port, 8080 by default.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStandIn {

    private static final List<String> LOCALITY_REQUIRED = Arrays.asList("locality", "coordsource",
            "longitude", "latitude", "coordaccuracy", "namedplace", "importid");
    private static final List<String> OCCURENCE_REQUIRED = Arrays.asList("taxon", "date1", "source",
            "project", "collectors");
    private static final List<String> COORDSOURCES = Arrays.asList("1", "2", "3");
    private static final List<String> COORDACCURACIES = Arrays.asList("1", "10", "100", "1000", "10000");
    private static final List<String> PAGES = Arrays.asList("source", "project", "person", "namedplace");

    /** Service and page names to the lists of the data file. */
    private static final Map<String, String> LISTS = new HashMap<>();

    static {
        LISTS.put("taxon", "taxa");
        LISTS.put("phytochorion", "phytochoria");
        LISTS.put("source", "sources");
        LISTS.put("collector", "persons");
        LISTS.put("person", "persons");
        LISTS.put("project", "projects");
        LISTS.put("namedplace", "namedplaces");
    }

    private final JSONObject data;
    /** user + "#" + importid -> {localities, occurrences} received. */
    private final Map<String, int[]> imported = new HashMap<>();
    private final HttpServer server;
    private int lastId = 1000;

    public ServerStandIn(int port, Path dataFile) throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> query = parse(uri.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int edit = path.lastIndexOf("/editremote");
            if (edit > 0) {
                String kind = path.substring(path.lastIndexOf('/', edit - 1) + 1, edit);
                editRemote(ex, kind, query, "POST".equals(ex.getRequestMethod()) ? parse(body) : null);
            } else if (path.contains("service/")) {
                service(ex, path.substring(path.lastIndexOf("service/") + 8), query, body);
            } else if (path.endsWith("/css/" + data.getString("theme") + ".css")) {
                send(ex, 200, "text/css", ".root { -fx-base: #dfe9d6; }\nbody { font-family: sans-serif; }\n");
            } else {
                json(ex, 404, error("Nenalezeno"));
            }
        } catch (RuntimeException e) {
            json(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void service(HttpExchange ex, String name, Map<String, String> q, String body) throws IOException {
        switch (name) {
            case "theme":
                json(ex, 200, new JSONObject().put("theme", data.getString("theme")).toString());
                return;
            case "login":
                boolean ok = known(q.get("user"), q.get("password"));
                json(ex, 200, new JSONObject().put("status", ok)
                        .put("message", ok ? "Přihlášení proběhlo v pořádku" : "Chybné přihlašovací jméno nebo heslo").toString());
                return;
            case "taxon":
            case "phytochorion":
                json(ex, 200, find(LISTS.get(name), q.get("sample"), false).toString());
                return;
            case "taxon2":
                json(ex, 200, find("taxa", q.get("name"), true).toString());
                return;
            case "source":
            case "collector":
            case "project":
            case "namedplace":
            case "namedplace2":
                if (!known(q.get("user"), q.get("password"))) {
                    json(ex, 403, error("Chybné přihlašovací jméno nebo heslo"));
                } else if (name.equals("namedplace2")) {
                    json(ex, 200, find("namedplaces", q.get("name"), true).toString());
                } else {
                    json(ex, 200, find(LISTS.get(name), q.get("sample"), false).toString());
                }
                return;
            case "localityoccurences":
                saveLocality(ex, new JSONObject(body));
                return;
            case "countimported":
                JSONObject b = new JSONObject(body);
                if (!known(b.optString("user"), b.optString("password"))) {
                    json(ex, 403, error("Chybné přihlašovací jméno nebo heslo"));
                    return;
                }
                int[] count = imported.getOrDefault(b.optString("user") + "#" + b.get("importid"), new int[2]);
                json(ex, 200, new JSONObject().put("locality", String.valueOf(count[0]))
                        .put("occurence", String.valueOf(count[1])).toString());
                return;
            default:
                json(ex, 404, error("Neznámá služba " + name));
        }
    }

    private void saveLocality(HttpExchange ex, JSONObject loc) throws IOException {
        if (!known(loc.optString("user"), loc.optString("password"))) {
            json(ex, 403, error("Chybné přihlašovací jméno nebo heslo"));
            return;
        }
        JSONArray occurences = loc.optJSONArray("occurences");
        if (occurences == null || missing(loc, LOCALITY_REQUIRED)) {
            json(ex, 402, error("Chybí povinné položky lokality"));
            return;
        }
        for (int i = 0; i < occurences.length(); i++) {
            if (missing(occurences.getJSONObject(i), OCCURENCE_REQUIRED)) {
                json(ex, 402, error("Chybí povinné položky nálezu"));
                return;
            }
        }
        boolean valid = exists("namedplaces", loc.getString("namedplace"))
                && (!loc.has("phytochorion") || exists("phytochoria", loc.getString("phytochorion")))
                && COORDSOURCES.contains(loc.getString("coordsource"))
                && COORDACCURACIES.contains(loc.getString("coordaccuracy"));
        for (int i = 0; valid && i < occurences.length(); i++) {
            JSONObject occ = occurences.getJSONObject(i);
            valid = exists("taxa", occ.getString("taxon")) && exists("sources", occ.getString("source"))
                    && exists("projects", occ.getString("project"));
            for (String person : occ.getString("collectors").split("#")) {
                valid = valid && exists("persons", person);
            }
        }
        if (!valid) {
            json(ex, 405, error("Hodnota neodpovídá záznamu serveru"));
            return;
        }
        int[] count = imported.computeIfAbsent(loc.getString("user") + "#" + loc.getString("importid"), k -> new int[2]);
        count[0]++;
        count[1] += occurences.length();
        json(ex, 200, new JSONObject().put("id", String.valueOf(++lastId)).toString());
    }

    private void editRemote(HttpExchange ex, String kind, Map<String, String> q, Map<String, String> form) throws IOException {
        String list = LISTS.get(kind);
        if (!PAGES.contains(kind)) {
            send(ex, 404, "text/html; charset=UTF-8", page("Stránka nenalezena"));
        } else if (!known(q.get("login"), q.get("password"))) {
            send(ex, 403, "text/html; charset=UTF-8", page("Chybné přihlašovací jméno nebo heslo"));
        } else if (form == null) {
            String coords = !kind.equals("namedplace") ? ""
                    : "<p>Zeměpisná šířka <input name='lat' value='" + q.getOrDefault("lat", "") + "'></p>"
                    + "<p>Zeměpisná délka <input name='long' value='" + q.getOrDefault("long", "") + "'></p>";
            send(ex, 200, "text/html; charset=UTF-8", page("<form method='post'><p>Název <input name='name'></p>"
                    + coords + "<p><button type='submit'>Uložit</button></p></form>"));
        } else if (form.getOrDefault("name", "").trim().isEmpty()) {
            send(ex, 400, "text/html; charset=UTF-8", page("Zadejte název"));
        } else {
            JSONObject entry = new JSONObject().put("id", String.valueOf(++lastId)).put("name", form.get("name").trim());
            if (kind.equals("namedplace")) {
                entry.put("longitude", Double.parseDouble(form.get("long"))).put("latitude", Double.parseDouble(form.get("lat")));
            }
            data.getJSONArray(list).put(entry);
            send(ex, 200, "text/html; charset=UTF-8", page("Uloženo: " + entry.getString("name") + " (" + entry.getString("id") + ")"));
        }
    }

    /** Entries whose name contains the filter (case-insensitive), or equals it. */
    private JSONArray find(String list, String filter, boolean exact) {
        JSONArray found = new JSONArray();
        String f = filter == null ? "" : filter.toLowerCase();
        for (Object o : data.getJSONArray(list)) {
            String name = ((JSONObject) o).getString("name");
            if (exact ? name.equals(filter) : name.toLowerCase().contains(f)) {
                found.put(o);
            }
        }
        return found;
    }

    private boolean exists(String list, String id) {
        for (Object o : data.getJSONArray(list)) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean known(String user, String password) {
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (u.getString("user").equals(user) && u.getString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    private static boolean missing(JSONObject o, List<String> keys) {
        for (String key : keys) {
            if (o.optString(key, "").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String error(String text) {
        return new JSONObject().put("error", text).toString();
    }

    private static String page(String content) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>" + content + "</body></html>";
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", text);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn s = new ServerStandIn(Integer.getInteger("stub.port", 8080),
                Paths.get(System.getProperty("stub.data", "stubs/server-data.json")));
        System.out.println("Server stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }
}
