// Stand-in for the hospital's medrics API (stubs/server): accounts, SMS codes (written to the log instead
// of being sent), sign-in, reminder, reset, profile and photo, appointments, check-in, kiosk codes, device
// registration, locations and initialize. Data from stubs/server/data; changes are kept in memory only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Medrics {
    static final int WRONG_CREDENTIALS = 101, WRONG_CODE = 102, EXISTS = 103, NOT_FOUND = 104,
            INVALID_KEY = 105, CHECKIN_REFUSED = 106, INVALID_REQUEST = 107;
    private static final Set<String> LANGS = Set.of("TR", "EN"), SEXES = Set.of("MALE", "FEMALE", "UNKNOWN");
    private static final String[] ACCOUNT_KEYS =
            {"subscriberId", "name", "lastname", "language", "phone", "birthDate", "mail", "sex", "accountState"};

    /** Failure answered as {"status":"<code>","errCode":code,"errDesc":text}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>(); // by tckn
    private final List<Map<String, Object>> appointments = new ArrayList<>();
    private final Map<String, Object> kiosk, hospital;
    private final Map<String, Map<String, Object>> registrations = new HashMap<>(), locations = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final Path imageDir;
    private final SecureRandom random = new SecureRandom();
    private int visitNo = 700200;

    @SuppressWarnings("unchecked")
    Medrics(Path dataDir, Path stateDir) throws IOException {
        for (Object o : (List<Object>) Json.parse(read(dataDir.resolve("accounts.json"))))
            accounts.put(Json.str((Map<String, Object>) o, "tckn"), (Map<String, Object>) o);
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        for (Object o : (List<Object>) Json.parse(read(dataDir.resolve("appointments.json")))) {
            Map<String, Object> a = (Map<String, Object>) o;
            LocalDateTime t;
            if (a.containsKey("inMinutes")) { // later today, but never past midnight
                t = now.plusMinutes(((Number) a.get("inMinutes")).longValue()).withSecond(0).withNano(0);
                if (!t.toLocalDate().equals(today)) t = today.atTime(23, 59);
            } else {
                t = today.plusDays(((Number) a.get("dayOffset")).longValue()).atTime(LocalTime.parse(Json.str(a, "time")));
            }
            a.put("appointmentTime", t.toInstant(ZoneOffset.UTC).toEpochMilli()); // wall clock encoded as UTC
            a.putIfAbsent("checkinStatus", 0L);
            a.putIfAbsent("receptionNo", "");
            a.putIfAbsent("medulaNo", "");
            appointments.add(a);
        }
        kiosk = Json.parseObject(read(dataDir.resolve("kiosk.json")));
        hospital = Json.parseObject(read(dataDir.resolve("hospital.json")));
        imageDir = Files.createDirectories(stateDir.resolve("images"));
    }

    private static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    /** Same as the app's AppUtils.base64Encode: Base64 of SHA-256 over the UTF-8 bytes. */
    static String base64Encode(String s) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same as the app's AppUtils.computeDailyKey: hex SHA-256 of the UTC date yyyyMMdd. */
    static String dailyKey(LocalDate utcDate) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(
                    utcDate.format(DateTimeFormatter.BASIC_ISO_DATE).getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Map<String, Object> lastLocation(String subscriberId) {
        Map<String, Object> l = locations.get("s:" + subscriberId);
        return l != null ? l : locations.get("a:" + subscriberId);
    }

    synchronized Map<String, Object> registration(String subscriberId) { return registrations.get(subscriberId); }

    synchronized String lastMessage(String contact) { return messages.get(contact); }

    /**
     * Texts on both channels, SMS codes and temporary passwords alike, are only kept in messages
     * for lastMessage and printed to standard output; nothing reaches a phone or a mailbox.
     */
    private void send(String channel, String to, String text) {
        messages.put(to, text);
        System.out.println(channel + " to " + to + ": " + text);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/medrics/images/profile/")) {
            String f = path.substring("/medrics/images/profile/".length());
            Path p = imageDir.resolve(f);
            if (!f.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(p)) {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.send(ex, 200, "image/jpeg", Files.readAllBytes(p));
            }
            return;
        }
        Map<String, Object> out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] seg = path.startsWith("/medrics/services/")
                    ? path.substring(18).split("/", -1) : new String[] {""};
            synchronized (this) {
                out = route(ex.getRequestMethod(), seg, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Fail f) {
            out = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[medrics] bad request: " + e);
            out = error(INVALID_REQUEST, "Invalid request");
        }
        System.out.println("[medrics] " + ex.getRequestMethod() + " " + path + " -> " + out.get("status"));
        StubServer.sendJson(ex, out);
    }

    static Map<String, Object> error(int code, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", String.valueOf(code));
        m.put("errCode", code);
        m.put("errDesc", text);
        return m;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "0");
        return m;
    }

    private static String seg(String[] s, int i) { return i < s.length ? s[i] : ""; }

    private Map<String, Object> route(String method, String[] s, byte[] raw, String type) {
        boolean post = "POST".equals(method);
        String op = s[0];
        if (op.equals("appointment") && !seg(s, 1).equals("checkin")) {
            if (post) throw new Fail(INVALID_REQUEST, "GET expected");
            return appointmentList(s);
        }
        if (op.equals("initialize")) {
            if (post) throw new Fail(INVALID_REQUEST, "GET expected");
            return initialize(seg(s, 1), seg(s, 2));
        }
        if (!post) throw new Fail(INVALID_REQUEST, "POST expected");
        if (op.equals("upload_image")) return uploadImage(byId(seg(s, 1)), raw, type);
        Map<String, Object> in = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
        switch (op) {
            case "signin": return signIn(in);
            case "signup": return signUp(in);
            case "confirmation": return confirm(byId(seg(s, 1)), in);
            case "remind": return remind(in);
            case "reset": return reset(byId(seg(s, 1)), in);
            case "update": return update(byId(seg(s, 1)), in);
            case "gcm": registrations.put(Json.str(byId(seg(s, 1)), "subscriberId"), in); return ok();
            case "appointment": return checkin(byId(seg(s, 2)), Json.str(in, "appointmentId"));
            case "kiosk": return kiosk(Json.str(in, "code"));
            case "send_location": return sendLocation(in);
            default: throw new Fail(NOT_FOUND, "Unknown service");
        }
    }

    private Map<String, Object> byId(String id) {
        for (Map<String, Object> a : accounts.values())
            if (Json.str(a, "subscriberId").equals(id) && !"DELETED".equals(a.get("accountState"))) return a;
        throw new Fail(NOT_FOUND, "Account not found");
    }

    private static Map<String, Object> account(Map<String, Object> a) {
        Map<String, Object> m = ok();
        for (String k : ACCOUNT_KEYS) m.put(k, Json.str(a, k));
        m.put("sessionId", "s" + a.get("subscriberId"));
        if (!Json.str(a, "profile").isEmpty()) m.put("profile", a.get("profile"));
        return m;
    }

    private Map<String, Object> signIn(Map<String, Object> in) {
        Map<String, Object> a = accounts.get(Json.str(in, "username"));
        if (a == null || !Json.str(a, "password").equals(Json.str(in, "password")))
            throw new Fail(WRONG_CREDENTIALS, "Wrong username or password");
        return account(a);
    }

    private static void checkProfile(Map<String, Object> in) {
        if (Json.str(in, "name").trim().isEmpty() || Json.str(in, "lastname").trim().isEmpty()
                || !LANGS.contains(Json.str(in, "language")) || !SEXES.contains(Json.str(in, "sex"))
                || Json.str(in, "phone").isEmpty())
            throw new Fail(INVALID_REQUEST, "Missing or invalid profile data");
    }

    private void newCode(Map<String, Object> a) {
        String code = String.format("%04d", random.nextInt(10000));
        a.put("smsCode", code);
        send("SMS", Json.str(a, "phone"), "code " + code);
    }

    private Map<String, Object> signUp(Map<String, Object> in) {
        String tckn = Json.str(in, "tckn");
        if (tckn.length() != 9 && tckn.length() != 11 || Json.str(in, "password").isEmpty())
            throw new Fail(INVALID_REQUEST, "Invalid identity number or password");
        checkProfile(in);
        Map<String, Object> a = accounts.get(tckn);
        if (a != null && !"PENDING".equals(a.get("accountState"))) throw new Fail(EXISTS, "Account already exists");
        if (a == null) {
            long next = 1001;
            for (Map<String, Object> o : accounts.values()) next = Math.max(next, Long.parseLong(Json.str(o, "subscriberId")) + 1);
            a = new LinkedHashMap<>();
            a.put("tckn", tckn);
            a.put("subscriberId", String.valueOf(next));
            a.put("birthDate", "");
            a.put("accountState", "PENDING");
            accounts.put(tckn, a);
        }
        for (String k : new String[] {"name", "lastname", "language", "phone", "mail", "sex", "password"})
            a.put(k, Json.str(in, k));
        newCode(a);
        return account(a);
    }

    private Map<String, Object> confirm(Map<String, Object> a, Map<String, Object> in) {
        if (!"PENDING".equals(a.get("accountState")) || !Json.str(a, "smsCode").equals(Json.str(in, "confirmation")))
            throw new Fail(WRONG_CODE, "Wrong confirmation code");
        a.remove("smsCode");
        a.put("accountState", "ACTIVE");
        return account(a);
    }

    private Map<String, Object> remind(Map<String, Object> in) {
        Map<String, Object> a = accounts.get(Json.str(in, "tckn"));
        String contact = Json.str(in, "contactInfo"), type = Json.str(in, "contactType");
        if (!type.equals("SMS") && !type.equals("EMAIL")) throw new Fail(INVALID_REQUEST, "Unknown contact type");
        boolean match = a != null && !contact.isEmpty() && (type.equals("SMS")
                ? Json.str(a, "phone").replaceAll("\\D", "").equals(contact.replaceAll("\\D", ""))
                : Json.str(a, "mail").equalsIgnoreCase(contact));
        if (!match || a.get("accountState").equals("PENDING") || a.get("accountState").equals("DELETED"))
            throw new Fail(NOT_FOUND, "No account with this contact");
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        a.put("password", base64Encode(pw.toString()));
        a.put("accountState", "PASSCHANGED");
        send(type.equals("SMS") ? "SMS" : "MAIL", contact, "temporary password " + pw);
        return ok();
    }

    private Map<String, Object> reset(Map<String, Object> a, Map<String, Object> in) {
        if (!"PASSCHANGED".equals(a.get("accountState")) || Json.str(in, "password").isEmpty())
            throw new Fail(INVALID_REQUEST, "Password reset not allowed");
        a.put("password", Json.str(in, "password"));
        a.put("accountState", "ACTIVE");
        return ok();
    }

    private Map<String, Object> update(Map<String, Object> a, Map<String, Object> in) {
        checkProfile(in);
        String birth = Json.str(in, "birthdate");
        if (!birth.isEmpty()) {
            try {
                LocalDate.parse(birth, DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT));
            } catch (DateTimeParseException e) {
                throw new Fail(INVALID_REQUEST, "Invalid birth date");
            }
            a.put("birthDate", birth);
        }
        for (String k : new String[] {"name", "lastname", "language", "phone", "mail", "sex"}) a.put(k, Json.str(in, k));
        return account(a);
    }

    private Map<String, Object> uploadImage(Map<String, Object> a, byte[] b, String type) {
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if (bi < 0) throw new Fail(INVALID_REQUEST, "multipart/form-data expected");
        byte[] delim = ("--" + type.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = new byte[delim.length + 2];
        end[0] = '\r';
        end[1] = '\n';
        System.arraycopy(delim, 0, end, 2, delim.length);
        int start = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(b, delim, 0));
        int stop = lastIndexOf(b, end);
        if (start < 0 || stop < start + 6 || (b[start + 4] & 0xff) != 0xFF || (b[start + 5] & 0xff) != 0xD8)
            throw new Fail(INVALID_REQUEST, "JPEG part expected");
        String name = a.get("subscriberId") + "-" + System.currentTimeMillis() + ".jpg";
        try {
            Files.write(imageDir.resolve(name), java.util.Arrays.copyOfRange(b, start + 4, stop));
        } catch (IOException e) {
            throw new Fail(INVALID_REQUEST, "Cannot store image");
        }
        a.put("profile", name);
        Map<String, Object> m = ok();
        m.put("profile", name);
        return m;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int lastIndexOf(byte[] b, byte[] p) {
        outer:
        for (int i = b.length - p.length; i >= 0; i--) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static long nowMillis() { return LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli(); }

    private List<Map<String, Object>> listOf(String subscriberId, boolean future) {
        long now = nowMillis();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : appointments)
            if (Json.str(a, "subscriberId").equals(subscriberId) && ((Long) a.get("appointmentTime") >= now) == future)
                l.add(a);
        Comparator<Map<String, Object>> c = Comparator.comparing(a -> (Long) a.get("appointmentTime"));
        l.sort(future ? c : c.reversed());
        return l;
    }

    private Map<String, Object> appointmentList(String[] s) {
        String kind = seg(s, 1);
        List<Map<String, Object>> l;
        if (kind.equals("backservice")) {
            String key = System.getenv("MEDRICS_API_KEY");
            if (key == null || key.isEmpty() || !key.equals(seg(s, 2))) throw new Fail(INVALID_KEY, "Invalid key");
            l = listOf(byId(seg(s, 3)).get("subscriberId").toString(), true);
        } else {
            String id = byId(seg(s, 2)).get("subscriberId").toString();
            if (kind.equals("future")) l = listOf(id, true);
            else if (kind.equals("history")) l = listOf(id, false);
            else if (kind.equals("last")) {
                l = listOf(id, true);
                if (l.isEmpty()) l = listOf(id, false);
                if (l.size() > 1) l = l.subList(0, 1);
            } else throw new Fail(NOT_FOUND, "Unknown service");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> a : l) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[] {"id", "appointmentId", "checkinStatus", "hospitalName", "departmentName",
                    "doctorFullName", "buildingIdentifier", "roomId", "venueId", "appointmentTime"})
                m.put(k, a.get(k));
            Map<String, Object> h = sub(hospital, "hospitalDTO");
            m.put("hospitalLatitude", h.get("latitude"));
            m.put("hospitalLongitude", h.get("longitude"));
            m.put("medulaNo", a.get("medulaNo"));
            m.put("receptionNo", a.get("receptionNo"));
            items.add(m);
        }
        Map<String, Object> m = ok();
        m.put("appointments", items);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> m, String k) { return (Map<String, Object>) m.get(k); }

    private Map<String, Object> checkin(Map<String, Object> acc, String appointmentId) {
        for (Map<String, Object> a : appointments) {
            if (!a.get("appointmentId").equals(appointmentId) || !a.get("subscriberId").equals(acc.get("subscriberId")))
                continue;
            LocalDate day = LocalDateTime.ofEpochSecond((Long) a.get("appointmentTime") / 1000, 0, ZoneOffset.UTC).toLocalDate();
            if (!day.equals(LocalDate.now()) || ((Number) a.get("checkinStatus")).intValue() != 0) break;
            a.put("checkinStatus", 1L);
            a.put("receptionNo", String.valueOf(++visitNo));
            a.put("medulaNo", "MD" + (100000 + random.nextInt(900000)));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("receptionNo", a.get("receptionNo"));
            r.put("medulaNo", a.get("medulaNo"));
            r.put("doctorName", a.get("doctorFullName"));
            r.put("roomName", a.get("roomName"));
            Map<String, Object> m = ok();
            m.put("checkinResponse", r);
            return m;
        }
        throw new Fail(CHECKIN_REFUSED, "Check-in not possible for this appointment");
    }

    private Map<String, Object> kiosk(String code) {
        Object k = kiosk.get(code);
        if (k == null) throw new Fail(NOT_FOUND, "Unknown kiosk code");
        Map<String, Object> m = ok();
        m.put("kioskDTO", Json.write(k));
        return m;
    }

    private Map<String, Object> initialize(String key, String lang) {
        if (!key.equals(dailyKey(LocalDate.now(ZoneOffset.UTC)))) throw new Fail(INVALID_KEY, "Invalid daily key");
        if (!LANGS.contains(lang)) throw new Fail(INVALID_REQUEST, "Unknown language");
        Map<String, Object> h = new LinkedHashMap<>(sub(hospital, "hospitalDTO"));
        h.putAll(sub(hospital, lang));
        Map<String, Object> m = ok();
        m.put("initDTO", hospital.get("initDTO"));
        m.put("hospitalDTO", h);
        return m;
    }

    private Map<String, Object> sendLocation(Map<String, Object> in) {
        Double lat = Json.num(in, "lat"), lon = Json.num(in, "lon");
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180)
            throw new Fail(INVALID_REQUEST, "Invalid position");
        if (in.get("subscriberId") != null) locations.put("s:" + in.get("subscriberId"), in);
        if (in.get("appointmentId") != null) locations.put("a:" + in.get("appointmentId"), in);
        return ok();
    }
}
