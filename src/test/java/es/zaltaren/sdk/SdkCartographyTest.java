/*
 * Reads one building's cartography through the SDK and checks what comes back: its custom fields
 * and dimensions, floors, indoor and outdoor POIs, categories with both icon variants, floor map
 * images, geofences and events. Each fetch delivers its value into a Result that the test then
 * reads. Several tests also check that downloaded images were written under the app's cache
 * directory, in separate folders for icons and maps.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.internal.InternalBuildingInfo;
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reading the hospital building from the SDK API stand-in. */
public class SdkCartographyTest extends SdkTestBase {

    /**
     * Indexes POIs by identifier so tests can pick one by id. If two POIs share an identifier, the
     * later one wins.
     */
    private static Map<String, Poi> byId(Collection<Poi> pois) {
        Map<String, Poi> map = new HashMap<>();
        for (Poi poi : pois) {
            map.put(poi.getIdentifier(), poi);
        }
        return map;
    }

    @Test
    public void buildingList() throws Exception {
        Building building = building();
        assertEquals(BUILDING, building.getIdentifier());
        // Custom fields come back as strings, even values that look numeric.
        assertEquals("38001", building.getCustomFields().get("hospital_id"));
        assertEquals(120.0, building.getDimensions().getHeight(), 0);
    }

    @Test
    public void buildingInfoJoinsPoisWithCategories() throws Exception {
        Result<BuildingInfo> r = new Result<>();
        assertTrue(cm.fetchBuildingInfo(BUILDING, r));
        BuildingInfo info = r.get();
        assertEquals(2, info.getFloors().size());
        assertEquals(3, info.getEvents().size());
        Poi room = byId(info.getIndoorPOIs()).get("poi-room-12");
        assertEquals("search", room.getCategory().getCode());
        assertEquals("12", room.getFloorIdentifier());
        // Keyword lists stay as raw JSON array text and are not parsed into a list.
        assertEquals("[\"kardiyoloji\",\"kalp\",\"poliklinik\",\"b-12\"]", room.getCustomFields().get("keywords_tr_TR"));
        assertEquals("parking", info.getOutdoorPOIs().iterator().next().getCategory().getCode());
        // The cast reaches route data that is not read through the public BuildingInfo type. 14 is
        // the node count expected for this building.
        assertEquals(14, ((InternalBuildingInfo) info).routeData.nodes.size());
        assertFalse(cm.fetchBuildingInfo("", r));
    }

    @Test
    public void floors() throws Exception {
        List<Floor> floors = fetchFloors();
        assertEquals(0, floors.get(0).getLevel());
        assertEquals(1, floors.get(1).getLevel());
        // Index 0 has level 0 and index 1 has level 1, and the last term of the map URL is the
        // image file name.
        assertEquals("11.png", floors.get(0).getMapUrl().getLastTerm());
    }

    @Test
    public void indoorAndOutdoorPois() throws Exception {
        Result<Collection<Poi>> indoor = new Result<>();
        Result<Collection<Poi>> outdoor = new Result<>();
        cm.fetchIndoorPOIsFromBuilding(BUILDING, indoor);
        cm.fetchOutdoorPOIsFromBuilding(BUILDING, outdoor);
        Poi entrance = byId(indoor.get()).get("poi-entrance");
        assertEquals("Main Entrance", entrance.getCustomFields().get("EN"));
        assertEquals("search", entrance.getCategory().getCode());
        Poi parking = byId(outdoor.get()).get("poi-parking");
        assertEquals("Otopark", parking.getCategory().getName());
        assertEquals(38.7398983, parking.getCoordinate().getLatitude(), 1e-6);
    }

    @Test
    public void categoriesAndBothIcons() throws Exception {
        Result<Collection<PoiCategory>> r = new Result<>();
        cm.fetchPoiCategories(r);
        // Index 1 depends on the collection's iteration order; here it is the wc category.
        PoiCategory wc = new ArrayList<>(r.get()).get(1);
        assertEquals("wc", wc.getCode());
        Result<Bitmap> selected = new Result<>();
        Result<Bitmap> normal = new Result<>();
        // The boolean chooses the selected or the normal icon. Each variant is cached in its own
        // folder, as the file checks below show.
        cm.fetchPoiCategoryIcon(wc, true, selected);
        cm.fetchPoiCategoryIcon(wc, false, normal);
        assertNotNull(selected.get());
        assertNotNull(normal.get());
        File icons = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zaltaren/icons/poi_category");
        assertTrue(new File(icons, "selected/2_2-selected.png").exists());
        assertTrue(new File(icons, "normal/2_2-normal.png").exists());
    }

    @Test
    public void floorMapImage() throws Exception {
        Result<Bitmap> r = new Result<>();
        cm.fetchMapFromFloor(fetchFloors().get(1), r);
        assertEquals(200, r.get().getWidth());
        // The fetched map is also written to the cache under its image file name.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "zaltaren/10452/12.png").exists());
    }

    @Test
    public void geofences() throws Exception {
        Result<List<Geofence>> r = new Result<>();
        cm.fetchGeofencesFromBuilding(building(), r);
        // The cast gives access to the name field read below.
        InternalGeofence er = (InternalGeofence) r.get().get(0);
        assertEquals("Acil Servis", er.name);
        assertEquals("11", er.getFloorIdentifier());
        assertEquals(4, er.getPolygonPoints().size());
        // The x coordinate is compared within 0.05.
        assertEquals(170.0, er.getPolygonPoints().get(0).getCartesianCoordinate().getX(), 0.05);
    }

    @Test
    public void events() throws Exception {
        Result<Collection<ZaltarenEvent>> r = new Result<>();
        cm.fetchEventsFromBuilding(BUILDING, r);
        ZaltarenEvent welcome = r.get().iterator().next();
        assertEquals("notification", welcome.getCustomFields().get("category"));
        assertEquals("11", welcome.getFloor_id());
        assertEquals(8f, welcome.getRadius(), 0);
        // The html keeps its markup, so the checks look for substrings rather than comparing the
        // whole text.
        assertTrue(welcome.getHtml().contains("<p>TR-START</p>Kayseri"));
        assertTrue(welcome.getHtml().contains("src=\"http://localhost:8082/public/events/1.png\""));
    }
}
