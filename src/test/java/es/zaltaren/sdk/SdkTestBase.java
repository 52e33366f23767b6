/*
 * Shared setup for the SDK tests. The API server starts once per class. Before each test the SDK
 * is initialised on the Robolectric application and signed in with the hospital account, and the
 * setup waits until it is authenticated. Result turns the SDK's callback handlers into blocking
 * calls, and building() and fetchFloors() are shortcuts built on it.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertNull;

import es.zaltaren.sdk.communication.remote.CommunicationManagerImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.utils.Handler;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SdkApi;
import testsupport.Servers;

/** The SDK as the app starts it (ZaltarenSdk with the hospital's SDK account) against the SDK API stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String BUILDING = "10452";
    /**
     * The SDK's communication manager, cast to its implementation so that tests can reach source
     * and apiClient.
     */
    CommunicationManagerImpl cm;

    @BeforeClass
    public static void startApi() throws Exception {
        SdkApi.start(Paths.get("stubs/server/data"), 8082);
    }

    @Before
    public void startSdk() throws Exception {
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        cm = (CommunicationManagerImpl) ZaltarenSdk.communicationManager();
        ZaltarenSdk.setCredentials("kshh-app", "kshh-pass");
        // Sign-in finishes asynchronously; this waits until the source reports it is
        // authenticated.
        Servers.await(() -> cm.source.isAuthenticated());
        // the validation queues its cache wipe right after signing in: let it go ahead of the test's requests
        Thread.sleep(100);
    }

    /** Waits for the one result of a call. */
    static final class Result<T> implements Handler<T> {
        /**
         * Written on the SDK's callback thread and polled from the test thread; done is written
         * after value or error, so once done reads true, the answer is visible too.
         */
        volatile T value;
        volatile Error error;
        volatile boolean done;

        @Override
        public void onSuccess(T data) {
            value = data;
            done = true;
        }

        @Override
        public void onFailure(Error e) {
            error = e;
            done = true;
        }

        T get() throws InterruptedException {
            Servers.await(() -> done);
            // A failure fails the test with the error in the message; a null success value is
            // returned as it is.
            assertNull("failed: " + error, error);
            return value;
        }

        /**
         * For calls that are expected to fail: returns the error, or null if the call succeeded.
         */
        Error failure() throws InterruptedException {
            Servers.await(() -> done);
            return error;
        }
    }

    Building building() throws Exception {
        Result<Collection<Building>> r = new Result<>();
        cm.fetchBuildings(r);
        // Takes only the first building the collection yields.
        return r.get().iterator().next();
    }

    List<Floor> fetchFloors() throws Exception {
        Result<Collection<Floor>> r = new Result<>();
        cm.fetchFloorsFromBuilding(BUILDING, r);
        // Copied into a list so tests can index it; callers take get(0) as the ground floor.
        return new ArrayList<>(r.get());
    }
}
