/*
 * Declares every server operation the SDK offers, from buildings, floors, maps and points of
 * interest to geofencing events, calibration data, the organization theme, sign-in and positioning
 * prefetch. Most operations come as a family of overloads: a plain one, one taking a
 * CommunicationConfig, and deprecated ones taking a Building object or a raw parameter map.
 * ZaltarenSdk.communicationManager hands out the one instance, a CommunicationManagerImpl.
 */
package es.zaltaren.sdk.communication;

import android.graphics.Bitmap;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The SDK's access to its cartography server. Each call returns whether the work was accepted; its
 * result reaches the handler later, on the main thread unless the implementation says otherwise.
 */
@SuppressWarnings("DeprecatedIsStillUsed")
public interface CommunicationManager {

    /**
     * Unlike every other operation, this takes no handler and returns nothing.
     */
    void invalidateCache();

    /**
     * Plain overload of the CommunicationConfig variant below, with no config passed.
     */
    boolean fetchBuildings(Handler<Collection<Building>> handler);

    @Deprecated
    boolean fetchBuildings(Map<String, Object> parameters, Handler<Collection<Building>> handler);

    boolean fetchBuildings(CommunicationConfig config, Handler<Collection<Building>> handler);

    @Deprecated
    boolean fetchBuildingInfo(Building building, Map<String, Object> parameters, Handler<BuildingInfo> callback);

    @Deprecated
    boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> callback);

    /**
     * Current overloads take the building's id string where the deprecated ones take a Building.
     */
    boolean fetchBuildingInfo(String buildingId, Handler<BuildingInfo> callback);

    boolean fetchBuildingInfo(String buildingId, CommunicationConfig config, Handler<BuildingInfo> callback);

    /**
     * The EventOccurrence this delivers is what updateOccurrence later takes along with an
     * EventAction.
     */
    boolean createOccurrenceForEvent(ZaltarenEvent event, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Map<String, Object> parameters, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventClicked(EventOccurrence occurrence, Map<String, Object> parameters, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventClicked(EventOccurrence occurrence, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventConverted(EventOccurrence occurrence, Map<String, Object> parameters, Handler<EventOccurrence> handler);

    @Deprecated
    boolean eventConverted(EventOccurrence occurrence, Handler<EventOccurrence> handler);

    boolean updateOccurrence(EventOccurrence occurrence, EventAction action, Handler<EventOccurrence> handler);

    @Deprecated
    boolean updateRailWidth(Building building, float railWidth, Handler<Object> handler);

    /**
     * The update reports through Handler<Object>, while fetchRailWidth delivers the value as a
     * Float.
     */
    boolean updateRailWidth(String buildingId, float railWidth, Handler<Object> handler);

    @Deprecated
    boolean fetchRailWidth(Building building, Handler<Float> handler);

    boolean fetchRailWidth(String buildingId, Handler<Float> handler);

    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> callback);

    boolean fetchFloorsFromBuilding(String buildingIdentifier, Handler<Collection<Floor>> callback);

    /**
     * The handler parameter is named handlerOriginal here, unlike its siblings.
     */
    boolean fetchFloorsFromBuilding(String buildingIdentifier, CommunicationConfig config, Handler<Collection<Floor>> handlerOriginal);

    @Deprecated
    boolean fetchFloorsFromBuilding(Building building, Map<String, Object> parameters, Handler<Collection<Floor>> callback);

    /**
     * Geofences have no id-string overload: every variant takes a Building and delivers a List
     * rather than a Collection.
     */
    boolean fetchGeofencesFromBuilding(Building building, Handler<List<Geofence>> callback);

    @Deprecated
    boolean fetchGeofencesFromBuilding(Building building, Map<String, Object> parameters, Handler<List<Geofence>> callback);

    boolean fetchGeofencesFromBuilding(Building building, CommunicationConfig config, Handler<List<Geofence>> callback);

    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Map<String, Object> parameters, Handler<Collection<Poi>> callback);

    @Deprecated
    boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> callback);

    /**
     * Indoor and outdoor points of interest come from separate calls with the same four overloads
     * each.
     */
    boolean fetchIndoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> callback);

    boolean fetchIndoorPOIsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<Poi>> callback);

    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(Building building, Map<String, Object> parameters, Handler<Collection<Poi>> callback);

    @Deprecated
    boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> callback);

    boolean fetchOutdoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> callback);

    boolean fetchOutdoorPOIsFromBuilding(String buildingId, CommunicationConfig config, Handler<Collection<Poi>> callback);

    /**
     * Categories take no building argument.
     */
    boolean fetchPoiCategories(Handler<Collection<PoiCategory>> callback);

    @Deprecated
    boolean fetchPoiCategories(Map<String, Object> parameters, Handler<Collection<PoiCategory>> callback);

    boolean fetchPoiCategories(CommunicationConfig config, Handler<Collection<PoiCategory>> callback);

    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory category, Map<String, Object> parameters, Handler<Bitmap> callback);

    @Deprecated
    boolean fetchPoiCategoryIconNormal(PoiCategory category, Handler<Bitmap> callback);

    /**
     * The selected state is a boolean here, where the deprecated methods split it into a Normal
     * and a Selected pair.
     */
    boolean fetchPoiCategoryIcon(PoiCategory category, boolean isSelectedState, CommunicationConfig config, Handler<Bitmap> callback);

    boolean fetchPoiCategoryIcon(PoiCategory category, boolean isSelectedState, Handler<Bitmap> callback);

    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory category, Map<String, Object> parameters, Handler<Bitmap> callback);

    @Deprecated
    boolean fetchPoiCategoryIconSelected(PoiCategory category, Handler<Bitmap> callback);

    /**
     * Floor maps are delivered as a Bitmap and take the Floor object itself, not an id.
     */
    boolean fetchMapFromFloor(Floor floor, CommunicationConfig config, Handler<Bitmap> callback);

    boolean fetchMapFromFloor(Floor floor, Handler<Bitmap> callback);

    @Deprecated
    boolean fetchMapFromFloor(Floor floor, Map<String, Object> parameters, Handler<Bitmap> callback);

    /**
     * Events are keyed by building id, with a config overload and two deprecated Building forms.
     */
    boolean fetchEventsFromBuilding(String buildingIdentifier, Handler<Collection<ZaltarenEvent>> callback);

    boolean fetchEventsFromBuilding(String buildingIdentifier, CommunicationConfig config, Handler<Collection<ZaltarenEvent>> callback);

    @Deprecated
    boolean fetchEventsFromBuilding(Building building, Map<String, Object> parameters, Handler<Collection<ZaltarenEvent>> callback);

    @Deprecated
    boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> callback);

    /**
     * The three calibration fetches take both a Building and a Floor and have no config or
     * deprecated overloads.
     */
    boolean fetchCalibratedArea(Building building, Floor floor, Handler<Collection<CalibrationArea>> handler);

    boolean fetchCalibrationBleScans(Building building, Floor floor, Handler<Scans> handler);

    boolean fetchCalibrationWifiScans(Building building, Floor floor, Handler<Scans> handler);

    /**
     * HttpRequestExecutor declares no methods, so the returned object is only usable cast to a
     * concrete type such as ApiClient, which implements it.
     */
    HttpRequestExecutor getHttpRequestExecutor();

    /**
     * ZaltarenSdk.setCredentials calls this after handing the ApiClient new credentials and only
     * logs the result.
     */
    boolean validateUserCredentials(Handler<Object> handler);

    boolean fetchOrganizationTheme(Handler<OrganizationTheme> handler);

    boolean logout(Handler<Object> handler);

    /**
     * Six overloads cover all buildings or a list of building ids, each with plain, config and
     * deprecated map forms; results arrive as a String.
     */
    boolean prefetchPositioningInfo(Handler<String> handler);

    @Deprecated
    boolean prefetchPositioningInfo(Map<String, Object> parameters, Handler<String> handler);

    boolean prefetchPositioningInfo(CommunicationConfig config, Handler<String> handler);

    boolean prefetchPositioningInfo(List<String> buildings, Handler<String> handler);

    @Deprecated
    boolean prefetchPositioningInfo(List<String> buildings, Map<String, Object> parameters, Handler<String> handler);

    boolean prefetchPositioningInfo(List<String> buildings, CommunicationConfig config, Handler<String> handler);
}
