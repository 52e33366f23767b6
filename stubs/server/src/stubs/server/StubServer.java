// Stand-in servers for the hospital app (stubs/server): the hospital's medrics API and the locationbox
// API (HTTPS, own CA made with keytool), the connectivity check (HTTP), and a hook that starts the
// SDK cartography API stand-in (SdkApi, a separate file) when present. JDK only; data in stubs/server/data.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int MEDRICS_PORT = 8443, CHECK_PORT = 8081, SDK_PORT = 8082;
    private static final String PASS = "stubpass"; // protects only the generated stub keystores

    private final Medrics medrics;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path caPem;
    private Class<?> sdk;

    private StubServer(Path state) throws Exception {
        Path data = Paths.get(env("STUB_DATA_DIR", "stubs/server/data")).toAbsolutePath();
        if (!Files.isDirectory(data)) throw new IOException("data folder not found: " + data + " (set STUB_DATA_DIR)");
        Files.createDirectories(state);
        Path storage = Paths.get(env("FIREBASE_STORAGE_DIR", state.resolve("storage").toString()));
        caPem = storage.resolve("certs/medrics-ca.pem");
        makeKeys(state, caPem);
        medrics = new Medrics(data, state);
        LocationBox lb = new LocationBox(data);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(state.resolve("server.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", MEDRICS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/medrics/", ex -> serve(ex, medrics::handle));
        https.createContext("/locationbox/service", ex -> serve(ex, lb::handle));
        https.setExecutor(pool);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", CHECK_PORT), 0);
        http.createContext("/generate_204", ex -> serve(ex, e -> e.sendResponseHeaders(204, -1)));
        http.setExecutor(pool);
        https.start();
        http.start();
        try {
            sdk = Class.forName("stubs.server.SdkApi");
            sdk.getMethod("start", Path.class, int.class).invoke(null, data, SDK_PORT);
        } catch (ClassNotFoundException e) {
            System.out.println("[stub] SdkApi not present; SDK API not started");
        } catch (InvocationTargetException e) {
            stop();
            throw (Exception) e.getCause();
        }
        System.out.println("[stub] medrics https://localhost:" + MEDRICS_PORT + "/medrics/ (CA " + caPem
                + "), locationbox https://localhost:" + MEDRICS_PORT + "/locationbox/"
                + (sdk != null ? ", SDK http://localhost:" + SDK_PORT + "/" : ""));
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Paths.get(env("STUB_STATE_DIR", "target/stub-state")));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    /** Starts all services with keys and images kept under stateDir (tests run it in-process). */
    public static StubServer start(Path stateDir) throws Exception {
        return new StubServer(stateDir.toAbsolutePath());
    }

    public void stop() {
        if (sdk != null) {
            try {
                sdk.getMethod("stop").invoke(null);
            } catch (ReflectiveOperationException e) {
                System.out.println("[stub] SdkApi stop failed: " + e);
            }
            sdk = null;
        }
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    /** The CA certificate (PEM) that the app's Firebase Storage stand-in serves. */
    public Path caCertificate() { return caPem; }

    /** Last position sent by send_location for this subscriber (or appointment) id, or null. */
    public Map<String, Object> lastLocation(String subscriberId) { return medrics.lastLocation(subscriberId); }

    /** Device registration (gcm) of this subscriber, or null. */
    public Map<String, Object> registration(String subscriberId) { return medrics.registration(subscriberId); }

    /** Last SMS or mail text "sent" (logged) to this phone or mail address, or null. */
    public String lastMessage(String contact) { return medrics.lastMessage(contact); }

    interface Handler { void handle(HttpExchange ex) throws IOException; }

    private static void serve(HttpExchange ex, Handler h) {
        try {
            h.handle(ex);
        } catch (Exception e) {
            System.out.println("[stub] " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange ex, Map<String, Object> m) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    /** Makes (once) a CA and a localhost server key signed by it, and writes the CA as PEM to caPem. */
    private static void makeKeys(Path state, Path caPem) throws IOException, InterruptedException {
        Path ca = state.resolve("ca.p12"), server = state.resolve("server.p12"), pem = state.resolve("ca.pem");
        if (!Files.exists(server) || !Files.exists(pem)) {
            Files.deleteIfExists(ca);
            Files.deleteIfExists(server);
            String csr = state.resolve("server.csr").toString(), cer = state.resolve("server.cer").toString();
            keytool(state, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=KSHH Stub CA", "-ext", "bc:c", "-keystore", ca.toString());
            keytool(state, "-exportcert", "-rfc", "-alias", "ca", "-file", pem.toString(), "-keystore", ca.toString());
            keytool(state, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-keystore", server.toString());
            keytool(state, "-certreq", "-alias", "server", "-file", csr, "-keystore", server.toString());
            keytool(state, "-gencert", "-rfc", "-alias", "ca", "-infile", csr, "-outfile", cer, "-validity", "3650",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-ext", "eku=serverAuth", "-keystore", ca.toString());
            keytool(state, "-importcert", "-noprompt", "-alias", "ca", "-file", pem.toString(), "-keystore", server.toString());
            keytool(state, "-importcert", "-noprompt", "-alias", "server", "-file", cer, "-keystore", server.toString());
        }
        Files.createDirectories(caPem.getParent());
        Files.copy(pem, caPem, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static void keytool(Path dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASS));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }
}
