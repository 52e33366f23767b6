/*
 * Checks sign-in, the organization theme and the on-disk response cache through the communication
 * manager. Each test starts signed in, through SdkTestBase. The @After hook starts the API again,
 * because the cache tests stop it partway through to see which cache strategies still answer.
 * buildings makes a fresh config with a single cache strategy on every call, so each fetch chooses
 * its own strategy.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.organization.OrganizationTheme;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SdkApi;
import testsupport.Servers;

/** SDK account, theme and the response cache against the SDK API stand-in. */
public class SdkSessionTest extends SdkTestBase {

    @After
    public void restartApi() throws Exception {
        // Same data directory and port as the class-wide start in SdkTestBase.
        SdkApi.start(Paths.get("stubs/server/data"), 8082);
    }

    private Result<Collection<Building>> buildings(CacheStrategy strategy) {
        Result<Collection<Building>> r = new Result<>();
        // Returns without waiting; the caller then calls get() when it expects success or
        // failure() when it expects an error.
        cm.fetchBuildings(new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().setCacheStrategy(strategy).build()), r);
        return r;
    }

    @Test
    public void credentialsSessionAndLogout() throws Exception {
        cm.source.apiClient.setCredentials("kshh-app", "wrong");
        Result<Object> refused = new Result<>();
        cm.validateUserCredentials(refused);
        // A wrong password is refused with code 4011 and leaves the source signed out.
        assertEquals(4011, refused.failure().getCode());
        assertFalse(cm.source.isAuthenticated());
        cm.source.apiClient.setCredentials("kshh-app", "kshh-pass");
        Result<Object> accepted = new Result<>();
        cm.validateUserCredentials(accepted);
        // A successful validation answers with a non-empty string and loads the organization,
        // whose theme id is "7".
        assertTrue(((String) accepted.get()).length() > 0);
        assertEquals("7", cm.source.apiClient.session.organization.themeId);
        Result<Object> logout = new Result<>();
        cm.logout(logout);
        assertNull(logout.get());
        assertFalse(cm.source.isAuthenticated());
        // After logout the building list can still be fetched, straight from the server.
        assertEquals(1, buildings(CacheStrategy.IGNORE_CACHE).get().size());
    }

    @Test
    public void organizationTheme() throws Exception {
        // The logout handler is thrown away; the test waits on isAuthenticated instead.
        cm.logout(new Result<>());
        Servers.await(() -> !cm.source.isAuthenticated());
        Result<OrganizationTheme> afterSignIn = new Result<>();
        // The theme is fetched while signed out and still comes with its primary colour; a second
        // fetch yields the same identifier "7".
        cm.fetchOrganizationTheme(afterSignIn);
        assertEquals("#0A5AA0", afterSignIn.get().primaryColor);
        Result<OrganizationTheme> again = new Result<>();
        cm.fetchOrganizationTheme(again);
        assertEquals("7", again.get().identifier);
    }

    @Test
    public void cacheClearAndInvalidate() throws Exception {
        // CACHE_FIRST on an empty cache goes to the server and leaves zaltaren/buildings.json in
        // the app's cache directory.
        buildings(CacheStrategy.CACHE_FIRST).get();
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zaltaren/buildings.json");
        assertTrue(cached.exists());
        cm.invalidateCache();
        SdkApi.stop();
        // With the entry invalidated and the server stopped, CACHE_FIRST does not serve the
        // invalidated entry and fails with 3001.
        assertEquals(3001, buildings(CacheStrategy.CACHE_FIRST).failure().getCode());
        // SERVER_FIRST still answers with the server down, so it falls back to the invalidated
        // cached copy; only after clearCache removes the file does it fail with 3001.
        buildings(CacheStrategy.SERVER_FIRST).get();
        assertTrue(cm.clearCache());
        // The file may disappear only after clearCache returns, hence the wait.
        Servers.await(() -> !cached.exists());
        assertEquals(3001, buildings(CacheStrategy.SERVER_FIRST).failure().getCode());
    }

    @Test
    public void cacheStrategiesServeFromCacheWhenServerIsDown() throws Exception {
        // IGNORE_CACHE still writes the response to the cache. Once the server is stopped, every
        // strategy except IGNORE_CACHE answers with the single cached building, 10452.
        buildings(CacheStrategy.IGNORE_CACHE).get();
        SdkApi.stop();
        assertEquals("10452", buildings(CacheStrategy.CACHE_FIRST).get().iterator().next().getIdentifier());
        assertEquals(1, buildings(CacheStrategy.TIMED_CACHE).get().size());
        assertEquals(1, buildings(CacheStrategy.SERVER_FIRST).get().size());
        assertEquals(3001, buildings(CacheStrategy.IGNORE_CACHE).failure().getCode());
    }
}
