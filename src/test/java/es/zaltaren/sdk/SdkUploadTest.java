/*
 * Checks writes and data reads made through the communication manager and its source: event
 * occurrences, rail width, calibration areas and scans, marked floors, simulation files, positions
 * and the info prefetch. Results are checked from both sides: the answer reaching the SDK's
 * handler, and either what SdkApi.stored says the server received or the files left in the app's
 * cache and files directories.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.internal.db.PositionEntry;
import es.zaltaren.sdk.model.calibration.CalibrationScans;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SdkApi;

/** Calibration data, event occurrences and uploads against the SDK API stand-in. */
public class SdkUploadTest extends SdkTestBase {

    private Map<String, Object> last(String kind) {
        List<Map<String, Object>> stored = SdkApi.stored(kind);
        // The last record the server stored under that kind; if none was stored, get(-1) throws.
        return stored.get(stored.size() - 1);
    }

    @Test
    public void eventSeenClickedAndConverted() throws Exception {
        Result<Collection<ZaltarenEvent>> events = new Result<>();
        cm.fetchEventsFromBuilding(BUILDING, events);
        Result<EventOccurrence> seen = new Result<>();
        // createOccurrenceForEvent returns true when it sends the request, and the occurrence it
        // answers with carries an id.
        assertTrue(cm.createOccurrenceForEvent(events.get().iterator().next(), seen));
        EventOccurrence occurrence = seen.get();
        assertTrue(occurrence.hasId());
        // The server stored the SDK's device ID under encoded_macaddr.
        assertEquals(ZaltarenSdk.getDeviceID(), last("occurrences").get("encoded_macaddr"));
        // Converting an occurrence that was never clicked is refused at once by returning false.
        assertFalse(cm.updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, new Result<>()));
        Result<EventOccurrence> clicked = new Result<>();
        // After the click, conversion is accepted, and the last stored record then has both
        // clicked_at and conversion_at.
        assertTrue(cm.updateOccurrence(occurrence, EventAction.EVENT_CLICKED, clicked));
        clicked.get();
        Result<EventOccurrence> converted = new Result<>();
        assertTrue(cm.updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, converted));
        assertTrue(converted.get().isConverted());
        assertNotNull(last("occurrences").get("clicked_at"));
        assertNotNull(last("occurrences").get("conversion_at"));
    }

    @Test
    public void railWidthReadAndSet() throws Exception {
        // Widths of 0.5 and 12.5 are both rejected by returning false; 2.5 is accepted and read
        // back exactly, with zero tolerance.
        assertFalse(cm.updateRailWidth(BUILDING, 0.5f, new Result<>()));
        assertFalse(cm.updateRailWidth(BUILDING, 12.5f, new Result<>()));
        Result<Object> set = new Result<>();
        assertTrue(cm.updateRailWidth(BUILDING, 2.5f, set));
        set.get();
        Result<Float> read = new Result<>();
        cm.fetchRailWidth(BUILDING, read);
        assertEquals(2.5f, read.get(), 0);
    }

    @Test
    public void calibratedAreasAndScans() throws Exception {
        Building building = building();
        Floor ground = fetchFloors().get(0);
        Result<Collection<CalibrationArea>> areas = new Result<>();
        cm.fetchCalibratedArea(building, ground, areas);
        CalibrationArea area = areas.get().iterator().next();
        // The ground floor's calibrated area is a four-point polygon.
        assertEquals(4, area.getPoints().size());
        // (10, 10) lies 50 m north of the centre once y is mirrored: 38.7390 + 50 / 111320
        assertEquals(38.7394492, area.getPoints().get(0).getCoordinate().getLatitude(), 1e-6);
        Result<Scans> ble = new Result<>();
        Result<Scans> wifi = new Result<>();
        cm.fetchCalibrationBleScans(building, ground, ble);
        cm.fetchCalibrationWifiScans(building, ground, wifi);
        // Three BLE and two Wi-Fi calibration points on the ground floor.
        assertEquals(3, ble.get().getPoints().size());
        assertEquals(2, wifi.get().getPoints().size());
        Result<List<CalibrationScans>> gt = new Result<>();
        Result<List<CalibrationScans>> usedBle = new Result<>();
        // These calls go to the source directly, and both answers are also written under
        // zaltaren/10452/11 in the cache directory.
        cm.source.fetchFloorGtScans(ground, ScansType.GT, gt);
        assertEquals("1", gt.get().get(0).identifier);
        // fetchFloorWifiScans called with ScansType.BLE answers with BLE scans and is cached as
        // used_ble_floor_scans.json, so the type argument, not the method, decides the kind.
        cm.source.fetchFloorWifiScans(ground, ScansType.BLE, usedBle);
        assertEquals(ScansType.BLE, usedBle.get().get(0).type);
        File floorCache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zaltaren/10452/11");
        assertTrue(new File(floorCache, "gt_scans.json").exists());
        assertTrue(new File(floorCache, "used_ble_floor_scans.json").exists());
    }

    @Test
    public void markedFloorsPatch() throws Exception {
        Result<Object> r = new Result<>();
        cm.source.patchMarkedFloors(BUILDING, 3, Arrays.asList("11", "12"), r);
        r.get();
        // Floors "11" and "12" reach the server as sent; the unknown floor "99" is refused with
        // 400.
        assertEquals(Arrays.asList("11", "12"), last("marked").get("marked"));
        Result<Object> unknown = new Result<>();
        cm.source.patchMarkedFloors(BUILDING, 4, Arrays.asList("99"), unknown);
        assertEquals(400, unknown.failure().getCode());
    }

    @Test
    public void simFileUpload() throws Exception {
        File sim = File.createTempFile("walk", ".sim");
        // "t=0 x=100 y=5" is 13 ASCII characters, so 13 bytes in UTF-8.
        Files.write(sim.toPath(), "t=0 x=100 y=5".getBytes(StandardCharsets.UTF_8));
        Result<byte[]> r = new Result<>();
        cm.source.uploadSimFile(BUILDING, sim, r);
        // The raw response body is JSON whose size field is 13, the same as the size the server
        // stored.
        assertEquals(13, new JSONObject(new String(r.get(), StandardCharsets.UTF_8)).getInt("size"));
        // The stored record holds the size as a long, hence 13L.
        assertEquals(13L, last("sim_files").get("size"));
    }

    @Test
    public void positionsUpload() throws Exception {
        PositionEntry indoor = new PositionEntry();
        // The same device in both entries; the indoor one carries a building and level, the
        // outdoor one an empty Outdoor.
        indoor.deviceId = 17;
        indoor.latitude = 38.73912345678;
        indoor.indoor = new PositionEntry.Indoor();
        indoor.indoor.buildingId = BUILDING;
        indoor.indoor.levelId = "12";
        PositionEntry outdoor = new PositionEntry();
        outdoor.deviceId = 17;
        outdoor.outdoor = new PositionEntry.Outdoor();
        Result<Object> r = new Result<>();
        // 5L is the session timestamp, and uploadPositions returns true when it sends.
        assertTrue(cm.source.uploadPositions(new ArrayList<>(Arrays.asList(indoor, outdoor)), 5L, r));
        r.get();
        List<Map<String, Object>> stored = SdkApi.stored("positions");
        assertEquals(2, stored.size());
        assertEquals("12", stored.get(0).get("level_id"));
        // The latitude is stored rounded to seven decimals: 38.73912345678 becomes 38.7391235.
        assertEquals(38.7391235, stored.get(0).get("lat"));
        // Records are stored in list order, and each one carries the session timestamp 5.
        assertEquals(5L, stored.get(1).get("timestamp_session"));
    }

    @Test
    public void prefetchPositioningInfo() throws Exception {
        Result<String> r = new Result<>();
        // With preloadImages set, the prefetch also downloads floor images and POI category icons.
        cm.prefetchPositioningInfo(new ArrayList<>(Arrays.asList(BUILDING)), new es.zaltaren.sdk.communication
                .CommunicationConfigImpl(new es.zaltaren.sdk.configuration.network.NetworkOptionsImpl.Builder()
                .setPreloadImages(true).build()), r);
        assertEquals("Info downloaded correctly", r.get());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The model and its chunks go to the files directory; the scan mapping, the floor-12 image
        // and the selected category icons go to the cache directory.
        assertTrue(new File(files, "zaltaren/models/10452/model.bin").exists());
        assertTrue(new File(files, "zaltaren/models/10452/chunks/2").exists());
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zaltaren");
        assertTrue(new File(cache, "scan_map/scans_mapping.json").exists());
        assertTrue(new File(cache, "10452/12.png").exists());
        assertTrue(new File(cache, "icons/poi_category/selected/5_5-selected.png").exists());
    }
}
