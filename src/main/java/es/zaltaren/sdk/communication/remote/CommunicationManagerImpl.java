/*
 * Turns requests for buildings, floors, points of interest, geofences, calibration data, events,
 * icons and account actions into calls on a RemoteDataFetcher. Each request runs on one background
 * HandlerThread, and results reach the caller on the Android main thread. The main request methods
 * return false on bad input. Otherwise they wrap the caller's handler with toMainThread, post a
 * Runnable to the background handler and return whether the post was queued. Overloads funnel into
 * one config-taking variant. Success callbacks may attach POI categories by identifier or convert
 * points between building cartesian space and geographic coordinates before the result moves to
 * the main thread.
 */
package es.zaltaren.sdk.communication.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;
import es.zaltaren.sdk.communication.remote.cache.PathBuilder;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.parsers.PointOfInterest;
import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.internal.parsers.json.CalibratedAreaParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.CalibrationScanParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.ExteriorPoiParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.FloorParsers;
import es.zaltaren.sdk.communication.geofence.GeofenceParsers;
import es.zaltaren.sdk.communication.internal.parsers.json.PointOfInterestParsers;
import es.zaltaren.sdk.communication.internal.response.NoOpHandler;
import es.zaltaren.sdk.communication.remote.response.ResponseParser;
import es.zaltaren.sdk.configuration.mapping.CommunicationConfigAdapter;
import es.zaltaren.sdk.configuration.mapping.CommunicationConfigFactory;
import es.zaltaren.sdk.configuration.mapping.CommunicationConfigSource;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.cache.CacheCleaner;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.cartography.calibration.internal.InternalScans;
import es.zaltaren.sdk.model.cartography.internal.InternalBuildingInfo;
import es.zaltaren.sdk.model.cartography.internal.InternalCalibrationArea;
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.handlers.HandlerCallback;
import es.zaltaren.sdk.utils.internal.handlers.RetryingHandler;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.sdk.v1.ZaltarenRouteCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state is the background handler, the context, the response cache directory and the
 * fetcher. A typical call has three hops. The fetcher calls a HandlerCallback on the thread it
 * uses, and any post-processing runs there. The toMainThread wrapper then reposts the final value
 * to the main looper.
 */
@SuppressWarnings({"WeakerAccess", "unused", "SynchronizeOnNonFinalField", "SameReturnValue"})
public class CommunicationManagerImpl implements CommunicationManager {

    private static final String TAG = "b";

    // Bound to the looper of the thread started in the constructor, so every posted request
    // Runnable runs on that one thread, one after another. Many methods have a parameter also
    // named handler, which is why the code reaches this field as this.handler.
    protected final android.os.Handler handler;
    private final Context context;
    // Used only by invalidateCache in this class; clearCache goes through CacheCleaner instead.
    private CacheDirectory responseCache;

    // The single delegate for network and cache work. Its apiClient, cacheProvider, requestQueue,
    // context and httpExecutor fields are read directly when requests are built by hand.
    public final RemoteDataFetcher source;

    // Runs on the caller's thread and does no I/O itself; all fetching waits until a request
    // method posts work to the handler created here.
    public CommunicationManagerImpl(Context context,
             RemoteDataFetcher source,
             CacheDirectory responseCache) {
        this.context = context;
        this.source = source;
        this.responseCache = responseCache;

        // The thread must be started before getLooper is called, because HandlerThread only
        // creates its Looper once it runs; getLooper waits for that and gives null for a thread
        // that was never started.
        HandlerThread thread = new HandlerThread("DataManagerThread");
        thread.start();
        handler = new android.os.Handler(thread.getLooper());
    }

    // The clear runs on the background thread, so it is ordered after any request already queued
    // there. The returned boolean only says whether the Runnable was queued, not whether clearing
    // succeeded.
    public final boolean clearCache() {
        return handler.post(new Runnable() {
            @Override
            public void run() {
                CacheCleaner.clear(context);
            }
        });
    }

    @Override
    public void invalidateCache() {
        // Unlike the other operations this one runs synchronously on the caller's thread rather
        // than being posted.
        responseCache.invalidate();
    }

    // Building must be non-null, because its identifier is read inside the posted Runnable on the
    // background thread. Only the success and failure of the building-info fetch reach the caller,
    // through the main-thread wrapper.
    @SuppressWarnings("deprecation")
    @Deprecated
    public final boolean fetchRouteCalculator(final Building building, final Handler<ZaltarenRouteCalculator> handler) {
        final Handler<ZaltarenRouteCalculator> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Null is passed as the fetch options, unlike the other building-info path, which
                // passes options from a CommunicationConfigAdapter.
                source.fetchBuildingInfo(
                        building.getIdentifier(),
                        null,
                        new Handler<InternalBuildingInfo>() {
                            @Override
                            public void onSuccess(InternalBuildingInfo data) {
                                // The calculator is built from the building, its floors and the
                                // routeData field of the fetched building info, on the thread that
                                // delivers the fetch result.
                                ZaltarenRouteCalculator calculator =
                                        new ZaltarenRouteCalculator(data.getBuilding(), data.getFloors(), data.routeData);
                                mainHandler.onSuccess(calculator);
                            }

                            @Override
                            public void onFailure(Error e) {
                                mainHandler.onFailure(e);
                            }
                        });
            }
        });
    }

    @Override
    public boolean fetchBuildings(Handler<Collection<Building>> handler) {
        // A fresh default CommunicationConfigImpl stands in for the missing config.
        return fetchBuildings(new CommunicationConfigImpl(), handler);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchBuildings(
            Map<String, Object> parameters,
            final Handler<Collection<Building>> handler) {
        // The legacy parameter map is turned into a CommunicationConfig by
        // CommunicationConfigFactory, and then the config-based overload runs.
        return fetchBuildings(CommunicationConfigFactory.create(parameters), handler);
    }

    @Override
    public boolean fetchBuildings(final CommunicationConfig config, final Handler<Collection<Building>> handler) {
        // A null handler is rejected before anything is posted, so no request is made when nobody
        // can receive the result.
        if (handler == null) {
            return false;
        }

        // The copying callback sits inside the main-thread wrapper, so the copy into a new
        // ArrayList and the caller's onSuccess both run on the main thread.
        final Handler<Collection<Building>> mainHandler = toMainThread(new HandlerCallback<Collection<Building>>(handler) {
            @Override
            public void onSuccess(Collection<Building> data) {
                ArrayList<Building> result = new ArrayList<>(data);
                handler.onSuccess(result);
            }
        });
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Options come from the adapter here, on the background thread, rather than when
                // the request is made.
                source.fetchBuildings(new CommunicationConfigAdapter(config).requestOptions(), mainHandler);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchBuildingInfo(
            Building building,
            Map<String, Object> parameters,
            Handler<BuildingInfo> callback) {
        // Building must be non-null; its identifier is read on the caller's thread before
        // delegation.
        return fetchBuildingInfo(building.getIdentifier(), CommunicationConfigFactory.create(parameters), callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> callback) {
        // The default config is built from a freshly built NetworkOptionsImpl, and then the
        // identifier-based overload runs.
        return fetchBuildingInfo(building.getIdentifier(), new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build()), callback);
    }

    @Override
    public boolean fetchBuildingInfo(
            String buildingId,
            Handler<BuildingInfo> callback) {
        // Same path as the config overload, with a default CommunicationConfigImpl.
        return fetchBuildingInfo(buildingId, new CommunicationConfigImpl(), callback);
    }

    @Override
    public boolean fetchBuildingInfo(String buildingId, CommunicationConfig config, Handler<BuildingInfo> callback) {
        // All building-info overloads end in loadBuildingInfo. That method does the null and empty
        // checks, so this one only adapts the config.
        final CommunicationConfigAdapter adapter = new CommunicationConfigAdapter(config);
        return loadBuildingInfo(buildingId, adapter, callback);
    }

    // Builds a fresh Runnable for both the first attempt and the retry, so both send the same
    // occurrence object and action.
    private Runnable updateOccurrenceTask(final EventOccurrence occurrence,
                                          final EventAction eventAction,
                                          final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                source.uploadEventAction(occurrence, eventAction, handler);
            }
        };
    }

    // Like updateOccurrenceTask: the same occurrence instance is captured and reused if the upload
    // is retried.
    private Runnable createOccurrenceTask(final EventOccurrence occurrence,
                                          final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                source.uploadEventOccurrence(occurrence, handler);
            }
        };
    }

    @Override
    public boolean createOccurrenceForEvent(ZaltarenEvent event, Handler<EventOccurrence> handler) {
        // An event and a handler are both required; false means nothing was created or posted.
        if (event == null || handler == null) {
            return false;
        }
        // The occurrence is built on the caller's thread from the event identifier and the device
        // ID, so the ID is read when the method is called, not when the upload runs.
        final EventOccurrence occurrence = new EventOccurrence(event.getId(), ZaltarenSdk.getDeviceID());
        final Handler<EventOccurrence> mainHandler = toMainThread(handler);
        // Only onFailure is overridden on the RetryingHandler. A first failure is not passed on;
        // it schedules one more upload whose handler is the plain main-thread wrapper. A second
        // failure therefore reaches the caller, and no third attempt is made.
        return this.handler.post(
                createOccurrenceTask(occurrence,
                        new RetryingHandler<EventOccurrence>(mainHandler) {
                            // The delay is in milliseconds, and the retry is posted to the same
                            // background handler, so it queues behind any work already waiting
                            // there.
                            @Override
                            public void onFailure(Error error) {
                                // Retry once after 30 seconds
                                CommunicationManagerImpl.this.handler.postDelayed(
                                        createOccurrenceTask(occurrence, mainHandler), 30000L);
                            }
                        }));
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventSeen(ZaltarenEvent event, Map<String, Object> parameters, Handler<EventOccurrence> handler) {
        // Delegates with only the event and handler, so it behaves like the two-argument
        // eventSeen.
        return createOccurrenceForEvent(event, handler);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> handler) {
        return createOccurrenceForEvent(event, handler);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventClicked(EventOccurrence occurrence, Map<String, Object> parameters, Handler<EventOccurrence> handler) {
        // Delegates to updateOccurrence with EVENT_CLICKED, passing only the occurrence and
        // handler.
        return updateOccurrence(occurrence, EventAction.EVENT_CLICKED, handler);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventClicked(EventOccurrence occurrence, Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CLICKED, handler);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventConverted(EventOccurrence occurrence, Map<String, Object> parameters, Handler<EventOccurrence> handler) {
        // Delegates to updateOccurrence with EVENT_CONVERTED, passing only the occurrence and
        // handler.
        return updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, handler);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean eventConverted(EventOccurrence occurrence, Handler<EventOccurrence> handler) {
        return updateOccurrence(occurrence, EventAction.EVENT_CONVERTED, handler);
    }

    @Override
    public boolean updateOccurrence(
            final EventOccurrence occurrence,
            final EventAction action,
            Handler<EventOccurrence> handler) {
        // An occurrence without an identifier is rejected. So are a null action and a null
        // handler. False means nothing was changed or sent.
        if (occurrence == null || !occurrence.hasId() || handler == null || action == null) {
            return false;
        }

        // The occurrence is changed here, on the caller's thread, before anything is posted, so
        // the change stays even if the post later fails or the upload fails.
        switch (action) {
            case EVENT_CLICKED:
                // A second click leaves the occurrence as first marked; clickedNow runs only when
                // isClicked is false.
                if (!occurrence.isClicked()) {
                    occurrence.clickedNow();
                }
                break;
            case EVENT_CONVERTED:
            // Any action other than EVENT_CLICKED takes the conversion branch. It needs a prior
            // click: an occurrence that was never clicked returns false with no upload. A repeated
            // conversion skips convertedNow but still uploads.
            default:
                if (!occurrence.isClicked()) {
                    return false;
                } else if (!occurrence.isConverted()) {
                    occurrence.convertedNow();
                }
                break;
        }

        final Handler<EventOccurrence> mainHandler = toMainThread(handler);
        // The retry works as in createOccurrenceForEvent: one further attempt after 30 seconds,
        // whose failure goes straight to the caller's handler.
        return this.handler.post(
                updateOccurrenceTask(occurrence, action,
                        new RetryingHandler<EventOccurrence>(mainHandler) {
                            @Override
                            public void onFailure(Error error) {
                                // Retry once after 30 seconds
                                CommunicationManagerImpl.this.handler.postDelayed(
                                        updateOccurrenceTask(occurrence, action, mainHandler), 30000L);
                            }
                        }));
    }

    @Override
    @Deprecated
    public boolean updateRailWidth(
            final Building building,
            final float railWidth,
            Handler<Object> handler) {
        // The accepted range is 1 to 12 inclusive. For example, 1 and 12 pass while 0.5 and 12.5
        // return false. The handler is not checked in this overload.
        if (building == null || railWidth < 1 || railWidth > 12) {
            return false;
        }
        final Handler<Object> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                source.uploadRailWidth(building.getIdentifier(), railWidth, mainHandler);
            }
        });
    }

    @Override
    public boolean updateRailWidth(final String buildingId, final float railWidth, Handler<Object> handler) {
        // Same 1 to 12 range as the Building overload, and a null or empty identifier is also
        // rejected before anything is posted.
        if (buildingId == null || buildingId.isEmpty() || railWidth < 1 || railWidth > 12) {
            return false;
        }
        final Handler<Object> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                source.uploadRailWidth(buildingId, railWidth, mainHandler);
            }
        });
    }

    @Override
    @Deprecated
    public boolean fetchRailWidth(final Building building, Handler<Float> handler) {
        // Both the handler and the building are required. The building's identifier is read later,
        // on the background thread.
        if (handler == null || building == null) {
            return false;
        }

        final Handler<Float> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                source.fetchRailWidth(building.getIdentifier(), mainHandler);
            }
        });
    }

    @Override
    public boolean fetchRailWidth(final String buildingId, Handler<Float> handler) {
        // Rejects a null or empty identifier as well as a null handler, so an empty identifier
        // never reaches the fetcher.
        if (handler == null || buildingId == null || buildingId.isEmpty()) {
            return false;
        }

        final Handler<Float> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                source.fetchRailWidth(buildingId, mainHandler);
            }
        });
    }

    @Override
    @Deprecated
    public boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> callback) {
        // Building must be non-null; the default config wraps a freshly built NetworkOptionsImpl.
        return fetchFloorsFromBuilding(building.getIdentifier(), new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build()), callback);
    }

    @Override
    public boolean fetchFloorsFromBuilding(String buildingIdentifier, Handler<Collection<Floor>> callback) {
        // Uses the same default config as the Building overload.
        return fetchFloorsFromBuilding(buildingIdentifier, new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().build()), callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean fetchFloorsFromBuilding(
            final String buildingIdentifier,
            final CommunicationConfig config,
            Handler<Collection<Floor>> handlerOriginal) {
        // Validation happens before wrapping and posting, so a false return means no request was
        // queued.
        if (buildingIdentifier == null || buildingIdentifier.isEmpty() || handlerOriginal == null) {
            return false;
        }
        // The local named handler shadows the field, which is why the post below goes through
        // this.handler.
        final Handler<Collection<Floor>> handler = toMainThread(handlerOriginal);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                fetchFloors(buildingIdentifier, new CommunicationConfigAdapter(config), handler);
            }
        });
    }

    // Runs on the background thread and builds the floors request by hand instead of calling a
    // fetcher method. The handler is raw-typed because it arrives as the caller's main-thread
    // wrapper for a Collection while the parser yields a List.
    private void fetchFloors(
            String buildingIdentifier,
            final CommunicationConfigSource adapter,
            final Handler handler) {
        RemoteDataFetcher fetcher = source;
        FetchOptions options = adapter.requestOptions();
        HandlerCallback callback = new HandlerCallback<List<Floor>>(handler) {
            // The floors are handed to the main-thread wrapper first, which only posts them. The
            // image download then starts on the thread that delivered the result, so the caller
            // never waits for it.
            @Override
            public void onSuccess(List<Floor> floors) {
                handler.onSuccess(floors);
                // Options are read from the adapter again at success time rather than reusing the
                // options captured before the request.
                if (adapter.requestOptions().shouldPrefetchImages()) {
                    source.downloadFloorImages(floors, adapter.requestOptions());
                }
            }
        };
        // The cache path is the building identifier plus floors.json, resolved under the cache
        // provider's root directory.
        String path = PathBuilder.build(buildingIdentifier, "floors.json");
        // Each hand-built request is given the API client, an endpoint, a cache path and root, a
        // response parser, a payload parser and a name string; only the endpoint, path, payload
        // parser and name change between request types.
        NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.floors, path,
                fetcher.cacheProvider.root(), new ResponseParser(), new FloorParsers.FloorsParser(),
                "fetchBuildingFloors");
        // The building identifier is passed as a one-element argument array alongside the options,
        // callback, request and fetcher context.
        fetcher.requestQueue.execute(options, callback, request, new String[]{buildingIdentifier}, fetcher.context);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchFloorsFromBuilding(
            Building building,
            Map<String, Object> parameters,
            Handler<Collection<Floor>> callback) {
        // Building must be non-null; the map is converted by CommunicationConfigFactory before
        // delegating.
        return fetchFloorsFromBuilding(building.getIdentifier(), CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    public boolean fetchGeofencesFromBuilding(Building building, Handler<List<Geofence>> callback) {
        // Delegates with a default CommunicationConfigImpl.
        return fetchGeofencesFromBuilding(building, new CommunicationConfigImpl(), callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchGeofencesFromBuilding(Building building, Map<String, Object> parameters, Handler<List<Geofence>> callback) {
        return fetchGeofencesFromBuilding(building, CommunicationConfigFactory.create(parameters), callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean fetchGeofencesFromBuilding(final Building building, CommunicationConfig config, final Handler<List<Geofence>> callback) {
        // The adapter and the copying callback are built before the null check below, but nothing
        // is posted unless the building is non-null. The callback itself is not checked.
        final CommunicationConfigSource adapter = new CommunicationConfigAdapter(config);
        // This layer runs on the main thread. It copies the converted geofences into a new
        // ArrayList typed as Geofence for the caller.
        final Handler<List<InternalGeofence>> handlerOriginal = new HandlerCallback<List<InternalGeofence>>(callback) {
            @Override
            public void onSuccess(List<InternalGeofence> data) {
                ArrayList<Geofence> result = new ArrayList<>(data);
                callback.onSuccess(result);
            }
        };
        if (building == null) {
            return false;
        }
        final Handler<List<InternalGeofence>> handler = toMainThread(handlerOriginal);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                String buildingID = building.getIdentifier();
                FetchOptions options = adapter.requestOptions();
                // Runs on the thread that delivers the fetch result. The coordinates are converted
                // here, before the main-thread hop, so the main thread receives finished Point
                // lists.
                HandlerCallback geofencesCallback = new HandlerCallback<List<InternalGeofence>>(handler) {
                    @Override
                    public void onSuccess(List<InternalGeofence> data) {
                        List geofences = toGeofences(building, data);
                        handler.onSuccess(geofences);
                    }
                };
                // The cache path is the building identifier plus geofences.json. The building
                // identifier is also the request's only argument.
                String path = PathBuilder.build(buildingID, "geofences.json");
                NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.geofencesSearch, path,
                        fetcher.cacheProvider.root(), new ResponseParser(),
                        new GeofenceParsers.GeofenceListParser(), "fetchInternalGeofences");
                fetcher.requestQueue.execute(options, geofencesCallback, request, new String[]{buildingID}, fetcher.context);
            }
        });
    }

    /** @noinspection deprecation*/
    @SuppressWarnings("ConstantConditions")
    @Override
    @Deprecated
    public boolean fetchIndoorPOIsFromBuilding(
            Building building,
            Map<String, Object> parameters,
            Handler<Collection<Poi>> callback) {
        // Building must be non-null; its identifier and the converted map are passed to the
        // identifier-based overload.
        return fetchIndoorPOIsFromBuilding(building.getIdentifier(), CommunicationConfigFactory.create(parameters), callback);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> callback) {
        // Delegates with the building's identifier and a default config.
        return fetchIndoorPOIsFromBuilding(building.getIdentifier(), new CommunicationConfigImpl(), callback);
    }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> callback) {
        return fetchIndoorPOIsFromBuilding(buildingId, new CommunicationConfigImpl(), callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean fetchIndoorPOIsFromBuilding(
            final String buildingId,
            final CommunicationConfig config,
            Handler<Collection<Poi>> callback) {
        // A null callback or a null or empty identifier returns false, and no category or POI
        // request is made.
        if (callback == null || buildingId == null || buildingId.isEmpty()) {
            return false;
        }
        final Handler<Collection<Poi>> mainHandler = toMainThread(callback);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                final CommunicationConfigSource adapter = new CommunicationConfigAdapter(config);
                // Two requests run in order. Categories are fetched first (with optional icon
                // prefetch), and only on their success is the POI request made. The categories
                // stay captured in the nested callback for the join below.
                fetchPoiCategoriesWithIcons(adapter, new HandlerCallback<Collection<PoiCategory>>(mainHandler) {

                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        RemoteDataFetcher fetcher = source;
                        FetchOptions options = adapter.requestOptions();
                        HandlerCallback poisCallback = new HandlerCallback<Collection<Poi>>(mainHandler) {
                            @Override
                            public void onSuccess(Collection<Poi> data) {
                                Collection<Poi> mapped;
                                // If either side is null or empty, the POIs pass through
                                // unchanged. Otherwise each POI's category is replaced by the full
                                // category with the same identifier.
                                if (categories != null && data != null && !categories.isEmpty() && !data.isEmpty()) {
                                    // A duplicate category identifier keeps the last category
                                    // seen, because HashMap.put overwrites earlier entries.
                                    Map<String, PoiCategory> indexedCategories = new HashMap<>();
                                    for (PoiCategory poiCategory : categories) {
                                        indexedCategories.put(poiCategory.getIdentifier(), poiCategory);
                                    }
                                    mapped = new ArrayList<>(data.size());
                                    for (Poi poi : data) {
                                        // Every POI must carry a category object, since its
                                        // identifier is read here. Take categories with identifier
                                        // c1 only, and POIs p1 in c1 and p2 in c9: p1 is rebuilt
                                        // with the full c1 category, and p2 with a null category
                                        // from the failed lookup.
                                        PoiCategory poiCategory = indexedCategories.get(poi.getCategory().getIdentifier());
                                        mapped.add(new Poi.Builder(poi).category(poiCategory).build());
                                    }
                                } else {
                                    mapped = data;
                                }
                                mainHandler.onSuccess(mapped);
                            }
                        };
                        // The cache path is the building identifier plus
                        // data/points_of_interest.json. Each list element is parsed by the indoor
                        // POI parser.
                        String path = PathBuilder.build(buildingId, "data/points_of_interest.json");
                        NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.pointsOfInterest, path,
                                fetcher.cacheProvider.root(), new ResponseParser(),
                                new ListParser(new PointOfInterestParsers.IndoorPoiParser()),
                                "fetchBuildingIndoorPois");
                        fetcher.requestQueue.execute(options, poisCallback, request, new String[]{buildingId}, fetcher.context);
                    }
                });
            }
        });
    }

    /** @noinspection deprecation*/
    @SuppressWarnings("ConstantConditions")
    @Override
    @Deprecated
    public boolean fetchOutdoorPOIsFromBuilding(
            Building building,
            Map<String, Object> parameters,
            Handler<Collection<Poi>> callback) {
        // Building must be non-null; the map is converted by CommunicationConfigFactory before
        // delegating.
        return fetchOutdoorPOIsFromBuilding(building.getIdentifier(), CommunicationConfigFactory.create(parameters), callback);
    }

    /** @noinspection deprecation*/
    @Override
    @Deprecated
    public boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> callback) {
        // Delegates with the building's identifier and a default config.
        return fetchOutdoorPOIsFromBuilding(building.getIdentifier(), new CommunicationConfigImpl(), callback);
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(String buildingId, Handler<Collection<Poi>> callback) {
        return fetchOutdoorPOIsFromBuilding(buildingId, new CommunicationConfigImpl(), callback);
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(
            final String buildingId,
            final CommunicationConfig config,
            Handler<Collection<Poi>> callback) {
        // Same rejection rules as the indoor POI fetch: callback required, identifier non-null and
        // non-empty.
        if (callback == null || buildingId == null || buildingId.isEmpty()) {
            return false;
        }
        final Handler<Collection<Poi>> mainHandler = toMainThread(callback);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                final CommunicationConfigSource adapter = new CommunicationConfigAdapter(config);
                // Follows the indoor POI sequence exactly: categories first, then the POI request,
                // then a join by category identifier. Only the endpoint, cache file and element
                // parser differ.
                fetchPoiCategoriesWithIcons(adapter, new HandlerCallback<Collection<PoiCategory>>(mainHandler) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        RemoteDataFetcher fetcher = source;
                        FetchOptions options = adapter.requestOptions();
                        HandlerCallback poisCallback = new HandlerCallback<Collection<Poi>>(mainHandler) {
                            @Override
                            public void onSuccess(Collection<Poi> data) {
                                Collection<Poi> mapped;
                                // Null or empty inputs pass the POIs through unchanged. A POI
                                // whose category identifier matches no fetched category gets a
                                // null category.
                                if (categories != null && data != null && !categories.isEmpty() && !data.isEmpty()) {
                                    Map<String, PoiCategory> indexedCategories = new HashMap<>();
                                    for (PoiCategory poiCategory : categories) {
                                        indexedCategories.put(poiCategory.getIdentifier(), poiCategory);
                                    }
                                    mapped = new ArrayList<>(data.size());
                                    for (Poi poi : data) {
                                        PoiCategory poiCategory = indexedCategories.get(poi.getCategory().getIdentifier());
                                        mapped.add(new Poi.Builder(poi).category(poiCategory).build());
                                    }
                                } else {
                                    mapped = data;
                                }
                                mainHandler.onSuccess(mapped);
                            }
                        };
                        // The cache path is the building identifier plus data/exterior_pois.json.
                        // Each element is parsed by the exterior POI parser.
                        String path = PathBuilder.build(buildingId, "data/exterior_pois.json");
                        NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.exteriorPois, path,
                                fetcher.cacheProvider.root(), new ResponseParser(),
                                new ListParser(new ExteriorPoiParsers.ExteriorPoiParser()),
                                "fetchBuildingOutdoorPois");
                        fetcher.requestQueue.execute(options, poisCallback, request, new String[]{buildingId}, fetcher.context);
                    }
                });
            }
        });
    }

    @Override
    public boolean fetchPoiCategories(Handler<Collection<PoiCategory>> callback) {
        // Delegates with a default CommunicationConfigImpl.
        return fetchPoiCategories(new CommunicationConfigImpl(), callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchPoiCategories(
            Map<String, Object> parameters,
            Handler<Collection<PoiCategory>> callback) {
        return fetchPoiCategories(CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    public boolean fetchPoiCategories(final CommunicationConfig config, Handler<Collection<PoiCategory>> callback) {
        // Without a callback nothing is posted and false is returned.
        if (callback == null) {
            return false;
        }
        final Handler<Collection<PoiCategory>> mainHandler = toMainThread(callback);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Goes through the same icon-prefetching helper that the POI and building-info
                // paths use, so the prefetch setting affects all of them alike.
                fetchPoiCategoriesWithIcons(new CommunicationConfigAdapter(config), mainHandler);
            }
        });
    }

    // Called only from Runnables already on the background thread in this class, so it posts
    // nothing itself. It forwards the category collection unchanged after optionally starting icon
    // downloads.
    @SuppressWarnings("deprecation")
    private void fetchPoiCategoriesWithIcons(
            final CommunicationConfigSource adapter,
            final Handler<Collection<PoiCategory>> handler) {
        source.fetchPoiCategories(adapter.requestOptions(), new HandlerCallback<Collection<PoiCategory>>(handler) {
            @Override
            public void onSuccess(Collection<PoiCategory> data) {
                // With prefetching on, the collection is iterated, so it must be non-null. Each
                // category gets two icon requests, one for the selected state (true) and one for
                // the normal state (false), matching what fetchPoiCategoryIconSelected and
                // fetchPoiCategoryIconNormal pass.
                if (adapter.requestOptions().shouldPrefetchImages()) {
                    for (PoiCategory category : data) {
                        FetchOptions options = adapter.requestOptions();
                        // The icon results go to empty handlers and are never awaited, so
                        // categories reach the handler right after the requests are issued.
                        source.fetchPoiCategoryIconWith(category, true, options, Handler.EMPTY_HANDLER, new NoOpHandler());
                        source.fetchPoiCategoryIconWith(category, false, options, Handler.EMPTY_HANDLER, new NoOpHandler());
                    }
                }
                handler.onSuccess(data);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconNormal(
            PoiCategory category,
            Map<String, Object> parameters,
            Handler<Bitmap> callback) {
        // False selects the normal icon. The map becomes a config through
        // CommunicationConfigFactory.
        return fetchPoiCategoryIcon(category, false, CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconNormal(PoiCategory category, Handler<Bitmap> callback) {
        // Normal icon with the no-config overload, which uses a default adapter.
        return fetchPoiCategoryIcon(category, false, callback);
    }

    @Override
    public boolean fetchPoiCategoryIcon(
            final PoiCategory category, final boolean isSelectedState,
            final CommunicationConfig config,
            Handler<Bitmap> callback) {
        // Category and callback are both required; false means no request was posted.
        if (category == null || callback == null) {
            return false;
        }
        final Handler<Bitmap> mainCallback = toMainThread(callback);
        return handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is built from the caller's config at run time on the background
                // thread.
                source.fetchPoiCategoryIcon(category, isSelectedState, new CommunicationConfigAdapter(config).requestOptions(), mainCallback);
            }
        });
    }

    @Override
    public boolean fetchPoiCategoryIcon(final PoiCategory category, final boolean isSelectedState, Handler<Bitmap> callback) {
        if (category == null || callback == null) {
            return false;
        }
        final Handler<Bitmap> mainCallback = toMainThread(callback);
        return handler.post(new Runnable() {
            @Override
            public void run() {
                // With no config supplied, options come from a CommunicationConfigAdapter made
                // with its no-argument constructor.
                source.fetchPoiCategoryIcon(category, isSelectedState, new CommunicationConfigAdapter().requestOptions(), mainCallback);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconSelected(
            PoiCategory category,
            Map<String, Object> parameters,
            Handler<Bitmap> callback) {
        // True selects the selected-state icon; the map is converted before delegating.
        return fetchPoiCategoryIcon(category, true, CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    @Deprecated
    public boolean fetchPoiCategoryIconSelected(PoiCategory category, Handler<Bitmap> callback) {
        // Selected-state icon with the default adapter options.
        return fetchPoiCategoryIcon(category, true, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean fetchMapFromFloor(
            final Floor floor,
            final CommunicationConfig config,
            Handler<Bitmap> callback) {
        // Floor and callback are required; the floor's building identifier and map URL are read
        // later, on the background thread.
        if (floor == null || callback == null) {
            return false;
        }
        final Handler<Bitmap> mainHandler = toMainThread(callback);
        return handler.post(new Runnable() {
            @Override
            public void run() {
                FetchOptions options = new CommunicationConfigAdapter(config).requestOptions();
                // The image is located by the floor's building identifier and map URL, not by a
                // floor identifier.
                source.fetchBuildingImage(
                        floor.getBuildingIdentifier(),
                        floor.getMapUrl(), options, mainHandler);
            }
        });
    }

    @Override
    public boolean fetchMapFromFloor(final Floor floor, Handler<Bitmap> callback) {
        // Delegates with a default CommunicationConfigImpl.
        return fetchMapFromFloor(floor, new CommunicationConfigImpl(), callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchMapFromFloor(final Floor floor, Map<String, Object> parameters, final Handler<Bitmap> callback) {
        // Converts the legacy map and delegates to the config overload.
        return fetchMapFromFloor(floor, CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    public boolean fetchEventsFromBuilding(String buildingIdentifier, Handler<Collection<ZaltarenEvent>> callback) {
        // Delegates with a default CommunicationConfigImpl.
        return fetchEventsFromBuilding(buildingIdentifier, new CommunicationConfigImpl(), callback);
    }

    @Override
    public boolean fetchEventsFromBuilding(final String buildingIdentifier, final CommunicationConfig config, final Handler<Collection<ZaltarenEvent>> callback) {
        // A null callback or a null or empty identifier returns false without posting.
        if (callback == null || buildingIdentifier == null || buildingIdentifier.isEmpty()) {
            return false;
        }
        final Handler<Collection<ZaltarenEvent>> mainHandler = toMainThread(callback);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                FetchOptions options = new CommunicationConfigAdapter(config).requestOptions();
                // The cache path is the building identifier plus events.json. The parsed list goes
                // straight to the main-thread wrapper with no post-processing.
                String path = PathBuilder.build(buildingIdentifier, "events.json");
                NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.events, path,
                        fetcher.cacheProvider.root(), new ResponseParser(), new PointOfInterest.PoiListParser(),
                        "fetchBuildingEvents");
                fetcher.requestQueue.execute(options, mainHandler, request, new String[]{buildingIdentifier}, fetcher.context);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean fetchEventsFromBuilding(Building building, Map<String, Object> parameters, final Handler<Collection<ZaltarenEvent>> callback) {
        // Building must be non-null; its identifier and the converted map are used.
        return fetchEventsFromBuilding(building.getIdentifier(), CommunicationConfigFactory.create(parameters), callback);
    }

    @Override
    @Deprecated
    public boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> callback) {
        // Delegates with the building's identifier and a default config.
        return fetchEventsFromBuilding(building.getIdentifier(), new CommunicationConfigImpl(), callback);
    }

    @SuppressWarnings("Deprecated")
    @Override
    public boolean fetchCalibratedArea(
            final Building building,
            final Floor floor,
            final Handler<Collection<CalibrationArea>> handler) {
        // This layer runs on the main thread and copies the converted areas into a new ArrayList
        // for the caller. The caller's handler is not checked for null.
        final Handler<Collection<CalibrationArea>> finalHandlerOriginal = new HandlerCallback<Collection<CalibrationArea>>(handler) {
            @Override
            public void onSuccess(Collection<CalibrationArea> internalCalibrationAreas) {
                ArrayList<CalibrationArea> result = new ArrayList<>(internalCalibrationAreas);
                handler.onSuccess(result);
            }
        };
        // Both the building and the floor are needed. The building supplies the geometry for
        // conversion, and the floor supplies the identifiers for the path and the points.
        if (building == null || floor == null) {
            return false;
        }
        final Handler<Collection<CalibrationArea>> mainHandler = toMainThread(finalHandlerOriginal);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                // Runs on the result-delivery thread and converts the points there, so the main
                // thread only receives the finished area list.
                HandlerCallback areasCallback = new HandlerCallback<List<InternalCalibrationArea>>(mainHandler) {
                    @Override
                    public void onSuccess(List<InternalCalibrationArea> data) {
                        List areas = toCalibrationAreas(building, floor, data);
                        mainHandler.onSuccess(areas);
                    }
                };
                // The path is built from the floor's own building identifier, while conversion
                // uses the building argument's geometry. The floor must belong to that building
                // for the two to agree.
                String path = PathBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "calibrated_areas.json");
                NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.calibratedArea, path,
                        fetcher.cacheProvider.root(), new ResponseParser(),
                        new CalibratedAreaParsers.AreasParser(), "fetchCalibratedArea");
                RequestExecutor dispatcher = fetcher.requestQueue;
                // No caller config is taken: calibrated areas always use the SERVER_FIRST cache
                // strategy. The floor identifier, not the building's, is passed as the request
                // argument.
                dispatcher.execute(CommunicationConfigAdapter.toRequestOptions(new NetworkOptionsImpl.Builder()
                                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), areasCallback, request,
                        new String[]{floor.getIdentifier()}, fetcher.context);
            }
        });
    }

    @SuppressWarnings("Deprecated")
    @Override
    public boolean fetchCalibrationBleScans(
            final Building building,
            final Floor floor,
            final Handler<Scans> handler) {
        // This layer only forwards the scans on the main thread; the points were already applied
        // before the hop.
        final Handler<Scans> finalHandlerOriginal = new HandlerCallback<Scans>(handler) {
            @Override
            public void onSuccess(Scans internalScans) {
                handler.onSuccess(internalScans);
            }
        };
        if (building == null || floor == null) {
            return false;
        }
        final Handler<Scans> mainHandler = toMainThread(finalHandlerOriginal);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                // The parser's result is cast to InternalScans, so the scans parser must produce
                // that type. applyScanPoints changes the same object before it is forwarded.
                HandlerCallback scansCallback = new HandlerCallback<Scans>(mainHandler) {
                    @Override
                    public void onSuccess(Scans data) {
                        InternalScans scans = (InternalScans) data;
                        applyScanPoints(scans, building, floor);
                        mainHandler.onSuccess(scans);
                    }
                };
                // The cache path nests the floor identifier under the floor's building identifier,
                // ending in ble_scans.json.
                String path = PathBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "ble_scans.json");
                NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.bleScans, path,
                        fetcher.cacheProvider.root(), new ResponseParser(),
                        new CalibrationScanParsers.ScansParser(), "fetchCalibrationBleScans");
                RequestExecutor dispatcher = fetcher.requestQueue;
                // Like calibrated areas, BLE scans always use SERVER_FIRST and ignore any caller
                // config.
                dispatcher.execute(CommunicationConfigAdapter.toRequestOptions(new NetworkOptionsImpl.Builder()
                                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), scansCallback, request,
                        new String[]{floor.getIdentifier()}, fetcher.context);
            }
        });
    }

    @SuppressWarnings("Deprecated")
    @Override
    public boolean fetchCalibrationWifiScans(
            final Building building,
            final Floor floor,
            final Handler<Scans> handler) {
        // Same pattern as the BLE scans fetch; only the endpoint, cache file name and request name
        // differ.
        final Handler<Scans> finalHandlerOriginal = new HandlerCallback<Scans>(handler) {
            @Override
            public void onSuccess(Scans internalScans) {
                handler.onSuccess(internalScans);
            }
        };
        if (building == null || floor == null) {
            return false;
        }
        final Handler<Scans> mainHandler = toMainThread(finalHandlerOriginal);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                HandlerCallback scansCallback = new HandlerCallback<Scans>(mainHandler) {
                    @Override
                    public void onSuccess(Scans data) {
                        // The same cast and in-place point update as for BLE scans; the parser
                        // must produce InternalScans here too.
                        InternalScans scans = (InternalScans) data;
                        applyScanPoints(scans, building, floor);
                        mainHandler.onSuccess(scans);
                    }
                };
                String path = PathBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "wifi_scans.json");
                NetworkRequest request = new NetworkRequest<>(fetcher.apiClient, ApiEndpoints.wifiScans, path,
                        fetcher.cacheProvider.root(), new ResponseParser(),
                        new CalibrationScanParsers.ScansParser(), "fetchCalibrationWifiScans");
                RequestExecutor dispatcher = fetcher.requestQueue;
                // SERVER_FIRST is fixed here as well, and the floor identifier is the only request
                // argument.
                dispatcher.execute(CommunicationConfigAdapter.toRequestOptions(new NetworkOptionsImpl.Builder()
                                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()), scansCallback, request,
                        new String[]{floor.getIdentifier()}, fetcher.context);
            }
        });
    }

    // The list is raw-typed, and each element must be an InternalCalibrationArea or the cast
    // fails. Each area is rebuilt with Points that pair the converted geographic coordinate with
    // the original cartesian value.
    @SuppressWarnings("unchecked")
    private static List toCalibrationAreas(Building building, Floor floor, List areas) {
        ArrayList result = new ArrayList<>();
        // One converter per call, configured from the building's dimensions, center and rotation,
        // is shared by all areas and points.
        CoordinateConverter converter = new CoordinateConverter(building.getDimensions(), building.getCenter(),
                building.getRotation());
        for (InternalCalibrationArea area : (List<InternalCalibrationArea>) areas) {
            List<Point> points = new ArrayList<>();
            for (CartesianCoordinate cartesian : area.cartesianPoints) {
                // The y axis is mirrored against the building height before converting
                Coordinate coordinate = converter.toCoordinate(new CartesianCoordinate(cartesian.getX(),
                        building.getDimensions().getHeight() - cartesian.getY()));
                // The Point keeps the unmirrored cartesian value. With a building height of 100
                // and a cartesian point (20, 30), the converter is given (20, 70), while the Point
                // stores (20, 30).
                points.add(new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, cartesian));
            }
            result.add(new InternalCalibrationArea.Builder(area).points(points).build());
        }
        return result;
    }

    // Converts in the opposite direction to toCalibrationAreas: each geofence's geographic
    // coordinates are turned into cartesian ones, with no y mirroring on this path.
    @SuppressWarnings("unchecked")
    private static List toGeofences(Building building, List geofences) {
        CoordinateConverter converter = new CoordinateConverter(building.getDimensions(), building.getCenter(),
                building.getRotation());
        List result = new ArrayList<>();
        for (InternalGeofence geofence : (List<InternalGeofence>) geofences) {
            List points = new ArrayList<>();
            for (Coordinate coordinate : geofence.coordinates) {
                // The Point takes its building and floor identifiers from the geofence itself.
                // Only the converter's geometry comes from the building argument.
                points.add(new Point(geofence.getBuildingIdentifier(), geofence.getFloorIdentifier(), coordinate,
                        converter.toCartesianCoordinate(coordinate)));
            }
            // The builder's result is cast back to InternalGeofence, so the returned raw list
            // holds only that type.
            result.add((InternalGeofence) new InternalGeofence.Builder(geofence)
                    .polygonPoints(points).build());
        }
        return result;
    }

    // Changes the scans object in place through setPoints rather than returning a copy. Its
    // cartesianPoints must be non-null.
    private static void applyScanPoints(InternalScans scans, Building building, Floor floor) {
        Collection<CartesianCoordinate> cartesianPoints = scans.cartesianPoints;
        CoordinateConverter converter = new CoordinateConverter(building.getDimensions(), building.getCenter(),
                building.getRotation());
        List<Point> points = new ArrayList<>();
        for (CartesianCoordinate cartesian : cartesianPoints) {
            // The y axis is mirrored against the building height before converting
            Coordinate coordinate = converter.toCoordinate(new CartesianCoordinate(cartesian.getX(),
                    building.getDimensions().getHeight() - cartesian.getY()));
            // As with calibrated areas, the stored cartesian value is the original one, and only
            // the converter sees the mirrored y.
            points.add(new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, cartesian));
        }
        scans.setPoints(points);
    }

    // Move results to main thread
    private <T> Handler<T> toMainThread(final Handler<T> handler) {
        // The wrapper returns at once on whatever thread the fetcher uses and reposts the real
        // call to the main looper. The caller's handler therefore always runs on the main thread,
        // even when the result already arrived there. The wrapped handler is not checked for null
        // here.
        return new Handler<T>() {

            @Override
            public void onFailure(final Error error) {
                // A new android.os.Handler on the main looper is made for each result, so the
                // wrapper holds no state of its own.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(error);
                    }
                });
            }

            @Override
            public void onSuccess(final T data) {
                // Success is reposted the same way as failure. Delivery is asynchronous even on
                // the main thread, so code after a fetch call runs before the result arrives.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(data);
                    }
                });
            }
        };
    }

    // Shared entry point for building info. It fetches categories first (with optional icon
    // prefetch), then the building info, joins categories into both indoor and outdoor POIs,
    // delivers the result and then optionally prefetches floor images.
    public final boolean loadBuildingInfo(
            final String buildingIdentifier,
            final CommunicationConfigSource adapter,
            final Handler<? super InternalBuildingInfo> handler) {

        // A null or empty identifier or a null handler returns false before anything is posted.
        if (buildingIdentifier == null || buildingIdentifier.isEmpty() || handler == null) {
            return false;
        }

        // Raw-typed because the handler accepts any supertype of InternalBuildingInfo while a
        // BuildingInfo is delivered.
        final Handler mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                fetchPoiCategoriesWithIcons(adapter, new HandlerCallback<Collection<PoiCategory>>(mainHandler) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        source.fetchBuildingInfo(buildingIdentifier, adapter.requestOptions(),
                                new HandlerCallback<InternalBuildingInfo>(this) {
                                    @Override
                                    public void onSuccess(final InternalBuildingInfo buildingData) {

                                        InternalBuildingInfo.Builder builder = new InternalBuildingInfo.Builder(buildingData);

                                        /* Mix categories with indoor pois */
                                        Collection<Poi> parsedIndoorPois = buildingData.getIndoorPOIs();
                                        // Indoor POIs pass through unchanged when either
                                        // collection is null or empty. Otherwise each is rebuilt
                                        // with the category that has the same identifier, or with
                                        // null when none matches.
                                        Collection<Poi> indoorPois;
                                        if (categories == null
                                                || parsedIndoorPois == null
                                                || categories.isEmpty()
                                                || parsedIndoorPois.isEmpty()) {
                                            indoorPois = parsedIndoorPois;
                                        } else {
                                            /* Indexing categories by ids */
                                            Map<String, PoiCategory> indexedCategories = new HashMap<>();
                                            for (PoiCategory category : categories) {
                                                indexedCategories.put(category.getIdentifier(), category);
                                            }

                                            indoorPois = new ArrayList<>(parsedIndoorPois.size());

                                            for (Poi poi : parsedIndoorPois) {
                                                String categoryId = poi.getCategory().getIdentifier();
                                                PoiCategory poiCategory = indexedCategories.get(categoryId);
                                                // Each POI must carry a category object. Its
                                                // identifier is read before the lookup, and an
                                                // identifier missing from the map gives null.
                                                indoorPois.add(new Poi.Builder(poi).category(poiCategory).build());
                                            }
                                        }
                                        builder.indoorPois(indoorPois);

                                        /* Mix categories with outdoor pois */
                                        Collection<Poi> parsedOutdoorPois = buildingData.getOutdoorPOIs();
                                        // Outdoor POIs follow exactly the same join rules as
                                        // indoor POIs, with their own freshly built category
                                        // index.
                                        Collection<Poi> outdoorPois;
                                        if (categories == null
                                                || parsedOutdoorPois == null
                                                || categories.isEmpty()
                                                || parsedOutdoorPois.isEmpty()) {
                                            outdoorPois = parsedOutdoorPois;
                                        } else {
                                            /* Indexing categories by ids */
                                            Map<String, PoiCategory> indexedCategories = new HashMap<>();
                                            for (PoiCategory category : categories) {
                                                indexedCategories.put(category.getIdentifier(), category);
                                            }

                                            outdoorPois = new ArrayList<>(parsedOutdoorPois.size());

                                            for (Poi poi : parsedOutdoorPois) {
                                                String categoryId = poi.getCategory().getIdentifier();
                                                PoiCategory poiCategory = indexedCategories.get(categoryId);
                                                outdoorPois.add(new Poi.Builder(poi).category(poiCategory).build());
                                            }
                                        }

                                        builder.outdoorPois(outdoorPois);

                                        BuildingInfo buildingInfo = builder.build();
                                        // The floors are copied into a separate list before the
                                        // info is handed over, and the later image prefetch
                                        // iterates that list.
                                        List<Floor> floors = new ArrayList<>(buildingInfo.getFloors());
                                        // Delivery only posts to the main thread, so the caller
                                        // receives the info while the floor image download may
                                        // already be under way.
                                        mainHandler.onSuccess(buildingInfo);
                                        if (adapter.requestOptions().shouldPrefetchImages()) {
                                            source.downloadFloorImages(floors, adapter.requestOptions());
                                        }
                                    }
                                });
                    }
                });
            }
        });
    }

    @Override
    public HttpRequestExecutor getHttpRequestExecutor() {
        // Returns the fetcher's executor field directly, with no wrapping.
        return source.httpExecutor;
    }


    @Override
    public boolean validateUserCredentials(final Handler<Object> handler) {
        // Runs on the caller's thread and returns the fetcher's own result. Success is not moved
        // to the main thread here. The cache clear is only posted to the background thread, so it
        // may finish after the handler's onSuccess returns.
        return this.source.fetchSessionToken(new HandlerCallback<Object>(handler) {
            @Override
            public void onSuccess(Object data) {
                CommunicationManagerImpl.this.clearCache();
                handler.onSuccess(data);
            }
        });
    }

    @Override
    public boolean fetchOrganizationTheme(Handler<OrganizationTheme> handler) {
        // Without a handler nothing is posted and false is returned.
        if (handler == null) {
            return false;
        }
        final Handler<OrganizationTheme> mainHandler = toMainThread(handler);
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDataFetcher fetcher = source;
                // No stored session data means no token is held yet. The token request goes first,
                // and SessionCallback is given the fetcher and the main-thread handler
                // so it can continue from there.
                OrganizationThemeHolder sessionData = fetcher.apiClient.session.organization;
                if (sessionData == null) {
                    fetcher.fetchSessionToken(new SessionCallback(fetcher, mainHandler, mainHandler));
                    return;
                }
                // With stored data present, the theme is fetched directly and the result goes to
                // the main-thread wrapper.
                fetcher.fetchOrganizationTheme(mainHandler, sessionData);
            }
        });
    }

    @Override
    public boolean logout(Handler<Object> handler) {
        // Delegates on the caller's thread with no main-thread wrapping, so the handler runs
        // wherever the fetcher calls it.
        return this.source.logout(handler);
    }

    @Override
    public boolean prefetchPositioningInfo(Handler<String> handler) {
        // Uses an empty building list and a default CommunicationConfigImpl.
        return this.prefetchPositioningInfo(new CommunicationConfigImpl(), handler);
    }

    @SuppressWarnings("Deprecated")
    @Override
    @Deprecated
    public boolean prefetchPositioningInfo(Map<String, Object> parameters, Handler<String> handler) {
        // Converts the legacy map and continues with an empty building list.
        return this.prefetchPositioningInfo(CommunicationConfigFactory.create(parameters), handler);
    }

    @Override
    public boolean prefetchPositioningInfo(CommunicationConfig config, Handler<String> handler) {
        // A new empty list stands for no named buildings. How BuildingsPrefetchCallback treats an
        // empty list is up to that class.
        return this.prefetchPositioningInfo(new ArrayList<String>(), config, handler);
    }

    @Override
    public boolean prefetchPositioningInfo(List<String> buildings, Handler<String> handler) {
        // Keeps the given building list and uses a default config.
        return this.prefetchPositioningInfo(buildings, new CommunicationConfigImpl(), handler);
    }

    @SuppressWarnings("Deprecated")
    @Override
    @Deprecated
    public boolean prefetchPositioningInfo(List<String> buildings, Map<String, Object> parameters, Handler<String> handler) {
        // Converts the map through CommunicationConfigFactory and keeps the building list.
        return this.prefetchPositioningInfo(buildings, CommunicationConfigFactory.create(parameters), handler);
    }

    @Override
    public boolean prefetchPositioningInfo(final List<String> buildings, final CommunicationConfig config, final Handler<String> handler) {
        // Nothing here is null-checked and the handler is not wrapped with toMainThread, so the
        // delivery thread depends on BuildingsPrefetchCallback and the fetcher.
        return this.handler.post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder("Buildings to prefetch: ").append(buildings);
                DebugLog.log();
                // One options object is built and shared by the building-list request and the
                // prefetch callback, so both steps use the same settings.
                final FetchOptions requestOptions = new CommunicationConfigAdapter(config).requestOptions();
                source.fetchBuildings(requestOptions, new BuildingsPrefetchCallback(source, handler, buildings, requestOptions));
            }
        });
    }
}
