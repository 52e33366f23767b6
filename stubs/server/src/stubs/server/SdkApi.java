// Stand-in for the SDK cartography API (the indoor-positioning SDK's dashboard server), plain HTTP on
// localhost: SDK sign-in and sign-out, organization theme, buildings with floors, POIs, categories, icons,
// floor images, events, paths, geofences, calibration data, model files and access points, all read from
// stubs/server/data/sdk; event occurrences, rail widths, marked floors, positions and sim files are stored
// (in memory; sim files under $STUB_STATE_DIR/sdk). The SDK account is the one hospital.json's initDTO names.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SdkApi {
    private static HttpServer server;
    private static Path data;
    private static Path simDir;
    private static String user;
    private static String pass;
    private static List<Object> categories;
    private static Map<String, Object> organization;
    private static final Map<String, Map<String, Object>> buildings = new LinkedHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Object> railWidths = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, Object>>> stored = new ConcurrentHashMap<>();

    private SdkApi() {
    }

    /** Serves the data under dataDir/sdk on 127.0.0.1:port. */
    public static synchronized void start(Path dataDir, int port) throws IOException {
        stop();
        data = dataDir.resolve("sdk");
        String stateDir = System.getenv("STUB_STATE_DIR");
        simDir = Paths.get(stateDir == null || stateDir.isEmpty() ? "target/stub-state" : stateDir, "sdk", "sim_files");
        Map<String, Object> init = obj(Json.parseObject(read(dataDir.resolve("hospital.json"))).get("initDTO"));
        user = (String) init.get("zaltarenUser");
        pass = (String) init.get("zaltarenPass");
        categories = list(Json.parse(read(data.resolve("poi_categories.json"))));
        organization = Json.parseObject(read(data.resolve("organization.json")));
        buildings.clear();
        railWidths.clear();
        tokens.clear();
        stored.clear();
        try (Stream<Path> files = Files.list(data.resolve("buildings"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                Map<String, Object> b = Json.parseObject(read(file).replace("{base}", "http://localhost:" + port));
                String id = (String) obj(b.get("building")).get("id");
                buildings.put(id, b);
                railWidths.put(id, b.get("rail_width"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SdkApi::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the API has stored: "occurrences", "positions", "marked" or "sim_files". */
    public static List<Map<String, Object>> stored(String kind) {
        return new ArrayList<>(stored.getOrDefault(kind, Collections.emptyList()));
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/public/")) {
                file(ex, data.resolve("public").resolve(path.substring(8)).normalize());
            } else if (path.equals("/api/v1/auth/access_tokens") && method.equals("POST")) {
                Map<String, Object> creds = Json.parseObject(text(body));
                if (!user.equals(creds.get("username")) || !pass.equals(creds.get("password"))) {
                    error(ex, 401, "invalid credentials");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                json(ex, 200, map("access_token", token, "organization_id", organization.get("organization_id"),
                        "theme_id", obj(organization.get("theme")).get("id")));
            } else if (!path.startsWith("/api/v1/")) {
                error(ex, 404, "not found");
            } else if (!tokens.contains(bearer(ex))) {
                error(ex, 401, "token missing or unknown");
            } else {
                api(ex, method, path.substring(7), query, body);
            }
        } catch (RuntimeException e) {
            error(ex, 400, "invalid request: " + e);
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String method, String path, Map<String, List<String>> q, byte[] body)
            throws IOException {
        Matcher m;
        if (path.equals("/sign_out")) {
            tokens.remove(bearer(ex));
            ex.sendResponseHeaders(204, -1);
        } else if ((m = match("/auth/organizations/([^/]+)", path)) != null) {
            Map<String, Object> theme = obj(organization.get("theme"));
            if (m.group(1).equals(theme.get("id")) || m.group(1).equals(organization.get("organization_id"))) {
                json(ex, 200, theme);
            } else {
                error(ex, 404, "unknown organization " + m.group(1));
            }
        } else if (path.equals("/poi_categories")) {
            json(ex, 200, categories);
        } else if (path.equals("/projects")) {
            List<Object> list = new ArrayList<>();
            buildings.values().forEach(b -> list.add(b.get("building")));
            json(ex, 200, list);
        } else if ((m = match("/projects/([^/]+)(/[a-z_]+)?", path)) != null) {
            Map<String, Object> b = building(ex, m.group(1));
            if (b == null) {
                return;
            }
            if (m.group(2) != null) {
                json(ex, 200, b.get(m.group(2).substring(1)));
                return;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            for (String key : new String[]{"building", "floors", "points_of_interest", "exterior_pois", "events",
                    "paths", "model"}) {
                info.put(key, b.get(key));
            }
            json(ex, 200, info);
        } else if ((m = match("/projects/([^/]+)/model/([^/]+)", path)) != null) {
            file(ex, data.resolve("model").resolve(m.group(1)).resolve(m.group(2)).normalize());
        } else if (path.equals("/geofences/search")) {
            Map<String, Object> b = building(ex, first(q, "building_id"));
            if (b != null) {
                List<Object> fences = list(b.get("geofences"));
                json(ex, 200, map("data", fences, "page", 1, "total", fences.size()));
            }
        } else if ((m = match("/calibrations/floor/([^/]+)/calibratedArea", path)) != null) {
            json(ex, 200, floorItems("calibrated_areas", m.group(1)));
        } else if ((m = match("/calibrations/scans/(ble|wifi)", path)) != null) {
            String floor = first(q, "floor_id");
            Object cells = null;
            for (Map<String, Object> b : buildings.values()) {
                Map<String, Object> grid = obj(obj(b.get("scan_grids")).get(floor));
                cells = grid == null ? cells : grid.get(m.group(1));
            }
            if (cells == null) {
                error(ex, 404, "unknown floor " + floor);
            } else {
                json(ex, 200, map("floor_id", floor, "cell_size", Long.valueOf(first(q, "cell_size")), "cartesians", cells));
            }
        } else if (path.equals("/calibrations/scans")) {
            List<Object> result = new ArrayList<>();
            for (Object o : floorItems("scans", first(q, "floor_id"))) {
                Map<String, Object> scan = obj(o);
                if (scan.get("type").equals(first(q, "type"))
                        && (!q.containsKey("state") || q.get("state").contains(scan.get("state")))) {
                    result.add(scan);
                }
            }
            json(ex, 200, result);
        } else if ((m = match("/calibrations/rail_width/([^/]+)", path)) != null) {
            if (building(ex, m.group(1)) == null) {
                return;
            }
            if (method.equals("PUT")) {
                Object width = Json.parseObject(text(body)).get("rail_width");
                if (!(width instanceof Number)) {
                    error(ex, 400, "rail_width must be a number");
                    return;
                }
                railWidths.put(m.group(1), width);
            }
            json(ex, 200, map("rail_width", railWidths.get(m.group(1))));
        } else if (path.equals("/calibrations") && method.equals("PATCH")) {
            Map<String, Object> patch = Json.parseObject(text(body));
            Map<String, Object> b = building(ex, (String) patch.get("building_id"));
            if (b == null) {
                return;
            }
            for (Object floor : list(patch.get("marked"))) {
                if (list(b.get("floors")).stream().noneMatch(f -> obj(f).get("id").equals(floor))) {
                    error(ex, 400, "unknown floor " + floor);
                    return;
                }
            }
            store("marked", patch);
            json(ex, 200, map());
        } else if (path.equals("/model")) {
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> b : buildings.values()) {
                Map<String, Object> aps = obj(b.get("access_points"));
                Map<String, Object> sensors = new LinkedHashMap<>();
                for (String type : new String[]{"wifi", "ble"}) {
                    Map<String, Object> codes = new LinkedHashMap<>();
                    list(aps.get(type)).forEach(code -> codes.put((String) code, 1L));
                    sensors.put(type, map("aps", codes));
                }
                result.add(map("building_id", obj(b.get("building")).get("id"), "sensors", sensors));
            }
            json(ex, 200, result);
        } else if ((m = match("/events/([0-9]+)/occurrences", path)) != null && method.equals("POST")) {
            long eventId = Long.parseLong(m.group(1));
            boolean known = buildings.values().stream().flatMap(b -> list(b.get("events")).stream())
                    .anyMatch(e -> Long.valueOf(eventId).equals(obj(e).get("id")));
            if (!known) {
                error(ex, 404, "unknown event " + eventId);
                return;
            }
            Map<String, Object> occurrence = map("id", 900L + stored("occurrences").size(), "event_id", eventId,
                    "encoded_macaddr", obj(Json.parseObject(text(body)).get("occurrence")).get("encoded_macaddr"),
                    "created_at", now(), "clicked_at", null, "conversion_at", null);
            store("occurrences", occurrence);
            json(ex, 201, occurrence);
        } else if ((m = match("/occurrences/([0-9]+)/(click|conversion)", path)) != null && method.equals("PUT")) {
            Map<String, Object> sent = obj(Json.parseObject(text(body)).get("occurrence"));
            String key = m.group(2).equals("click") ? "clicked_at" : "conversion_at";
            for (Map<String, Object> occurrence : stored.getOrDefault("occurrences", Collections.emptyList())) {
                if (occurrence.get("id").equals(Long.valueOf(m.group(1)))) {
                    occurrence.put(key, sent.get(key));
                    json(ex, 200, occurrence);
                    return;
                }
            }
            error(ex, 404, "unknown occurrence " + m.group(1));
        } else if (path.equals("/realtime/positions") && method.equals("POST")) {
            if (body.length > 0) {
                Map<String, Object> positions = Json.parseObject(text(body));
                for (String key : new String[]{"indoor_position", "outdoor_position"}) {
                    for (Object p : positions.containsKey(key) ? list(positions.get(key)) : List.of()) {
                        obj(p).put("kind", key);
                        store("positions", obj(p));
                    }
                }
            }
            ex.sendResponseHeaders(204, -1);
        } else if ((m = match("/buildings/([^/]+)/sim_files", path)) != null && method.equals("POST")) {
            if (building(ex, m.group(1)) == null) {
                return;
            }
            byte[] file = part(ex.getRequestHeaders().getFirst("Content-Type"), body, "sim_file[attachment]");
            if (file == null) {
                error(ex, 400, "sim_file[attachment] missing");
                return;
            }
            Map<String, Object> sim = map("id", String.valueOf(stored("sim_files").size() + 1), "building_id", m.group(1),
                    "size", (long) file.length);
            Files.createDirectories(simDir.resolve(m.group(1)));
            Files.write(simDir.resolve(m.group(1)).resolve(sim.get("id") + ".sim"), file);
            store("sim_files", sim);
            json(ex, 201, sim);
        } else {
            error(ex, 404, "no endpoint " + method + " " + path);
        }
    }

    /** The items of every building under key whose floor_id is floor. */
    private static List<Object> floorItems(String key, String floor) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> b : buildings.values()) {
            for (Object item : list(b.get(key))) {
                if (obj(item).get("floor_id").equals(floor)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static Map<String, Object> building(HttpExchange ex, String id) throws IOException {
        Map<String, Object> b = id == null ? null : buildings.get(id);
        if (b == null) {
            error(ex, 404, "unknown building " + id);
        }
        return b;
    }

    /** The content of the multipart part with the given name. */
    private static byte[] part(String contentType, byte[] body, String name) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static synchronized void store(String kind, Map<String, Object> item) {
        stored.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(item);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void file(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            error(ex, 404, "no file " + data.relativize(file));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".png") ? "image/png"
                : "application/octet-stream");
        send(ex, 200, Files.readAllBytes(file));
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, map("error", message));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
