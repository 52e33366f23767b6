// Stand-in for the locationbox API (stubs/server): cities, districts, pharmacies by district or by
// distance, on-duty pharmacies, road distance and duration, over HTTPS. Data: data/locationbox.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LocationBox {
    private final Map<String, Object> data;

    LocationBox(Path dataDir) throws IOException {
        data = Json.parseObject(Files.readString(dataDir.resolve("locationbox.json"), StandardCharsets.UTF_8));
    }

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        Map<String, Object> out;
        try {
            out = answer(q);
        } catch (Medrics.Fail f) {
            out = Medrics.error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            out = Medrics.error(Medrics.INVALID_REQUEST, "Invalid request");
        }
        System.out.println("[locationbox] " + q.get("cmd") + " -> " + out.get("status"));
        StubServer.sendJson(ex, out);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String k) { return (List<Map<String, Object>>) data.get(k); }

    private static double num(Map<String, String> q, String k) {
        try {
            double d = Double.parseDouble(q.getOrDefault(k, ""));
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Medrics.Fail(Medrics.INVALID_REQUEST, "Invalid number: " + k);
    }

    private static void expect(Map<String, String> q, String k, String v) {
        if (!v.equals(q.get(k))) throw new Medrics.Fail(Medrics.INVALID_REQUEST, "Invalid " + k);
    }

    private static Map<String, Object> place(Map<String, Object> m) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "latitude", "longitude"}) r.put(k, m.get(k));
        return r;
    }

    private Map<String, Object> find(String list, String id) {
        for (Map<String, Object> m : list(list)) if (m.get("id").equals(id)) return m;
        throw new Medrics.Fail(Medrics.NOT_FOUND, "Unknown " + (list.equals("cities") ? "city" : "district"));
    }

    private Map<String, Object> answer(Map<String, String> q) {
        if (!data.get("key").equals(q.get("key"))) throw new Medrics.Fail(Medrics.INVALID_KEY, "Invalid key");
        expect(q, "type", "json");
        String cmd = q.getOrDefault("cmd", "");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "0");
        List<Object> l = new ArrayList<>();
        if (cmd.equals("IlList")) {
            for (Map<String, Object> c : list("cities")) l.add(place(c));
            m.put("illist", l);
        } else if (cmd.equals("ILCELIST")) {
            String il = (String) find("cities", q.getOrDefault("ilId", "")).get("id");
            for (Map<String, Object> d : list("districts")) if (d.get("ilId").equals(il)) l.add(place(d));
            m.put("ilcelist", l);
        } else if (cmd.startsWith("PoiList") || cmd.startsWith("PoiSearch")) {
            boolean ex = cmd.endsWith("Ex");
            if (ex) expect(q, "exType", "PHARMACYONDUTY");
            else expect(q, "category", "ECZANE");
            double lat, lon, radius = Double.MAX_VALUE;
            String ilce = null;
            if (cmd.startsWith("PoiList")) {
                Map<String, Object> d = find("districts", q.getOrDefault("ilceId", ""));
                if (!d.get("ilId").equals(q.get("ilId"))) throw new Medrics.Fail(Medrics.NOT_FOUND, "Unknown district");
                ilce = (String) d.get("id");
                lat = ((Number) d.get("latitude")).doubleValue();
                lon = ((Number) d.get("longitude")).doubleValue();
            } else {
                lat = num(q, "lat");
                lon = num(q, "lon");
                radius = num(q, "radius");
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> p : list("pharmacies")) {
                double dist = haversine(lat, lon, ((Number) p.get("latitude")).doubleValue(),
                        ((Number) p.get("longitude")).doubleValue());
                if ((ilce != null && !ilce.equals(p.get("ilceId"))) || dist > radius || (ex && !Boolean.TRUE.equals(p.get("onDuty"))))
                    continue;
                Map<String, Object> r = place(p);
                r.put("phone", p.get("phone"));
                r.put("address", p.get("address"));
                r.put("ilceAdi", find("districts", (String) p.get("ilceId")).get("name"));
                r.put("mahalleAdi", p.get("mahalleAdi"));
                r.put("distance", Math.round(dist));
                found.add(r);
            }
            found.sort(Comparator.comparing(r -> (Long) r.get("distance")));
            m.put("poilist", found);
        } else if (cmd.equals("Rota")) {
            String[] pts = q.getOrDefault("points", "").split("[,/]");
            if (pts.length != 4) throw new Medrics.Fail(Medrics.INVALID_REQUEST, "Invalid points");
            double[] v = new double[4];
            for (int i = 0; i < 4; i++) v[i] = num(Map.of("p", pts[i]), "p");
            // Road distance is 1.3 times the great-circle distance, not measured along roads, and
            // the duration assumes 40 km/h, in minutes to one decimal; two points 10 km apart give
            // 13000 and 19.5.
            long metres = Math.round(haversine(v[0], v[1], v[2], v[3]) * 1.3);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("distance", String.valueOf(metres));
            r.put("durationwithtmc", String.format(Locale.ROOT, "%.1f", metres / 1000.0 / 40 * 60));
            m.put("rota", r);
        } else {
            throw new Medrics.Fail(Medrics.INVALID_REQUEST, "Unknown command");
        }
        return m;
    }
}
