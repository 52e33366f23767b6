/*
 * Keeps one StubServer for the whole test JVM in a static field and hands its CA certificate to
 * the app on every start call, so each test's setUp can call start without restarting it. The
 * await method polls a condition and idles Robolectric's main looper between polls, so callbacks
 * posted by background threads run while the test waits.
 */
package testsupport;

import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;
import tr.gov.dalrolix.kayserisehirhastanesi.services.SehirHastaneleriApp;

/** Starts the stub servers once for the test JVM and waits for the app's background work. */
public final class Servers {
    private static StubServer server;

    private Servers() {
    }

    /** The running stub servers; the app trusts their CA as MainActivity's certificate load would do. */
    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = StubServer.start(Paths.get("target/stub-state"));
        }
        // Set on every call, not only the first, so each test begins with this server's CA even if
        // an earlier test replaced caCertificate.
        SehirHastaneleriApp.caCertificate = Files.readAllBytes(server.caCertificate());
        return server;
    }

    /** Runs the main looper until done holds (tasks finish on background threads), failing after 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The deadline is checked only between polls, so a done supplier that itself
                // blocks is never cut short; fail throws, which ends the loop.
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
