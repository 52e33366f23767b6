/*
 * Checks the location manager against device positions injected through Robolectric's
 * LocationManager shadow. A Recorder listener collects every location and status and the last
 * error. Updates arrive asynchronously, so each test waits with Servers.await for the callback it
 * needs before asserting. The last test checks that prefetching positioning info fills the
 * access-point table with four rows, and that a second prefetch replaces those rows rather than
 * adding to them.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.db.ApsDao;
import es.zaltaren.sdk.internal.db.ApsEntry;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.Servers;

/** Positioning through ZaltarenSdk.locationManager(), fed by the device's (Robolectric's) location service. */
public class SdkPositioningTest extends SdkTestBase {

    /**
     * Keeps every location and status in the order they arrived; error holds only the most recent
     * one reported.
     */
    static final class Recorder implements LocationListener {
        final List<Location> locations = new ArrayList<>();
        final List<LocationStatus> statuses = new ArrayList<>();
        Error error;

        @Override
        public void onError(Error e) {
            error = e;
        }

        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);
        }

        @Override
        public void onStatusChanged(LocationStatus status) {
            statuses.add(status);
        }
    }

    private static LocationRequest request(String building) {
        // BLE is on and updates are scoped to one building identifier; the unknown-building test
        // passes an id the server lacks.
        return new LocationRequest.Builder().useBle(true).buildingIdentifier(building).build();
    }

    /** A device fix; altitude in metres over the ground floor. */
    private static void feed(double lat, double lng, double altitude, long time) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAltitude(altitude);
        fix.setAccuracy(3);
        fix.setTime(time);
        // The elapsed-realtime nanos are derived from the same millisecond time, so readings 2000
        // ms apart are also 2 s apart on that clock.
        fix.setElapsedRealtimeNanos(time * 1000000);
        android.location.LocationManager device = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the reading to whatever listens on the device's location service.
        shadowOf(device).simulateLocation(fix);
    }

    @Test
    public void locationsOnTheRightFloorUntilStopped() throws Exception {
        // Fine location is granted before updates are requested; the unknown-building test grants
        // nothing and still expects the 404 error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Recorder r = new Recorder();
        ZaltarenSdk.locationManager().requestLocationUpdates(request(BUILDING), r);
        assertTrue(ZaltarenSdk.locationManager().isRunning());
        // Waits for CALCULATING before the first reading, so the SDK is already listening when
        // that reading arrives.
        Servers.await(() -> r.statuses.contains(LocationStatus.CALCULATING));
        feed(38.7388203, 35.461309, 4.0, 1000);   // cardiology room B-12, one floor up
        Servers.await(() -> !r.locations.isEmpty());
        Location first = r.locations.get(0);
        assertEquals("12", first.getFloorIdentifier());
        assertEquals(BUILDING, first.getBuildingIdentifier());
        assertTrue(first.isIndoor());
        assertEquals(Location.Quality.HIGH, first.getQuality());
        // Expects x 40 and y 80 in the building's cartesian frame, each within half a metre.
        assertEquals(40, first.getPosition().getCartesianCoordinate().getX(), 0.5);
        assertEquals(80, first.getPosition().getCartesianCoordinate().getY(), 0.5);
        feed(38.7394941, 35.462, 0, 3000);         // main entrance, ground floor
        // Checks only the newest location, because the earlier floor-12 locations stay in the
        // list.
        Servers.await(() -> "11".equals(r.locations.get(r.locations.size() - 1).getFloorIdentifier()));
        feed(38.75, 35.462, 0, 5000);              // 1.2 km north: outside
        Servers.await(() -> !r.locations.get(r.locations.size() - 1).isIndoor());

        ZaltarenSdk.locationManager().removeUpdates(r);
        assertFalse(ZaltarenSdk.locationManager().isRunning());
        // After removeUpdates no more locations may arrive: the count is taken, just over a second
        // passes, await runs once, and the count must not have grown.
        int count = r.locations.size();
        Thread.sleep(1200);
        Servers.await(() -> true);
        assertEquals(count, r.locations.size());
        // None of the readings, including the one outside the building, produced an error.
        assertEquals(null, r.error);
    }

    @Test
    public void unknownBuildingReachesOnError() throws Exception {
        Recorder r = new Recorder();
        ZaltarenSdk.locationManager().requestLocationUpdates(request("no-such-building"), r);
        // The unknown building ends in onError with code 404; the manager is no longer running and
        // no location was delivered.
        Servers.await(() -> r.error != null);
        assertEquals(404, r.error.getCode());
        assertFalse(ZaltarenSdk.locationManager().isRunning());
        assertTrue(r.locations.isEmpty());
    }

    @Test
    public void accessPointsStoredAndReplaced() throws Exception {
        Result<String> first = new Result<>();
        cm.prefetchPositioningInfo(new ArrayList<>(Collections.singletonList(BUILDING)), first);
        first.get();
        ApsDao dao = ApsDao.get(RuntimeEnvironment.getApplication());
        // The first prefetch stores four access-point rows; the final check shows two of them are
        // wifi and two are ble.
        Servers.await(() -> dao.getAll().size() == 4);
        // An extra ble row, id 999, that the next prefetch must remove.
        dao.insert(Collections.singletonList(new ApsEntry(BUILDING, "ble", 999)));
        // a write that fails in the database (a row without type) leaves later writes running
        ApsDao.inserter(RuntimeEnvironment.getApplication()).insert(Collections.singletonList(new ApsEntry(BUILDING, null, 1)));
        Result<String> second = new Result<>();
        cm.prefetchPositioningInfo(new ArrayList<>(Collections.singletonList(BUILDING)), second);
        second.get();
        // Back to four rows: the second prefetch replaced the building's rows, so id 999 is gone,
        // and the failed insert with a null type added none.
        Servers.await(() -> dao.getAll().size() == 4);
        List<String> rows = new ArrayList<>();
        for (ApsEntry e : dao.getAll()) {
            rows.add(e.buildingIdentifier + " " + e.type + " " + e.id);
        }
        // Wifi rows come before ble rows, in the order dao.getAll returns them.
        assertEquals("[10452 wifi 18838586676582, 10452 wifi 18838586676583, 10452 ble 4660, "
                + "10452 ble 4661]", rows.toString());
    }
}
