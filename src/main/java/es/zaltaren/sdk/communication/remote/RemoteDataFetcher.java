/*
 * Builds and dispatches the SDK's remote requests. Reads of buildings, building and model info,
 * scans, POI categories, images and themes go through two request executors, each with a cache
 * location. Uploads, patches, logout and session calls are sent without either executor. Data
 * requests use requestQueue, and images and icons use fallbackQueue; a successful logout clears
 * both. The static helpers at the end run the prefetch chain: one building at a time through the
 * callback classes, then optional floor images and POI category icons, carrying the highest-ranked
 * error by errorPriority to the final handler, with the id, floor and category lists consumed by
 * removal.
 */
package es.zaltaren.sdk.communication.remote;

import android.content.Context;
import android.graphics.Bitmap;

import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.remote.cache.CacheProvider;
import es.zaltaren.sdk.communication.remote.cache.PathBuilder;
import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;
import es.zaltaren.sdk.communication.remote.errors.ErrorMapper;
import es.zaltaren.sdk.communication.parsers.DateFormats;
import es.zaltaren.sdk.communication.remote.parsers.EventParsers;
import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.remote.parsers.calibration.ScanParsers;
import es.zaltaren.sdk.communication.remote.parsers.cartography.BuildingInfoParsers;
import es.zaltaren.sdk.communication.remote.parsers.cartography.BuildingParsers;
import es.zaltaren.sdk.communication.remote.parsers.cartography.ModelInfoParsers;
import es.zaltaren.sdk.communication.remote.parsers.cartography.poi.PoiCategoryParser;
import es.zaltaren.sdk.communication.remote.parsers.cartography.rail.RailWidthParser;
import es.zaltaren.sdk.communication.remote.parsers.organization.ThemeParsers;
import es.zaltaren.sdk.communication.remote.parsers.realtime.RealtimeOptions;
import es.zaltaren.sdk.communication.parsers.sensors.SensorParsers;
import es.zaltaren.sdk.communication.remote.response.BitmapParser;
import es.zaltaren.sdk.communication.remote.response.FloorImageParser;
import es.zaltaren.sdk.communication.remote.response.ResponseParser;
import es.zaltaren.sdk.communication.remote.response.ResultParser;
import es.zaltaren.sdk.configuration.mapping.CommunicationConfigAdapter;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalSdk;
import es.zaltaren.sdk.internal.db.ApsEntry;
import es.zaltaren.sdk.internal.db.PositionEntry;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.calibration.CalibrationScans;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.internal.InternalBuildingInfo;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.building.BuildingModel;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.Rounding;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to resources from remote servers.
 */
public class RemoteDataFetcher {

    static final String TAG = "l";
    /**
     * Executor for data requests. fetchFloorScans, fetchRailWidth and fetchOrganizationTheme pass
     * it their own fixed options rather than the caller's.
     */
    public RequestExecutor requestQueue;
    /**
     * Executor for image downloads: POI icons, building images and floor images.
     */
    private RequestExecutor fallbackQueue;
    public ApiClient apiClient;
    public CacheProvider cacheProvider;
    /**
     * Holds the application context taken in the constructor, so a passed Activity or other
     * short-lived context is not retained by this object.
     */
    public Context context;

    final HttpRequestExecutor httpExecutor;

    public RemoteDataFetcher(Context context, ApiClient apiClient,
            HttpRequestExecutor httpExecutor,
            CacheProvider cacheProvider) {
        // The public constructor gives each instance two new executors of its own.
        this(context, apiClient, httpExecutor, cacheProvider, new RequestExecutor(),
                new RequestExecutor());
    }

    private RemoteDataFetcher(Context context, ApiClient apiClient,
            HttpRequestExecutor httpExecutor,
            CacheProvider cacheProvider,
            RequestExecutor requestQueue,
            RequestExecutor fallbackQueue) {
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
        this.httpExecutor = httpExecutor;
        this.cacheProvider = cacheProvider;
        this.requestQueue = requestQueue;
        this.fallbackQueue = fallbackQueue;
    }

    /**
     * Fetches the buildings.
     *
     * @param options         the fetch options to respect
     * @param buildingHandler the callback for the response
     */
    public final void fetchBuildings(FetchOptions options,
            Handler<? super List<Building>> buildingHandler) {
        // buildings.json names the cache entry in the root cache directory. The response is parsed
        // by a ListParser over BuildingParser, giving one Building per element.
        NetworkRequest<List<Building>> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.projects, "buildings.json", cacheProvider.root(),
                new ResponseParser(),
                new ListParser<>(new BuildingParsers.BuildingParser()),
                "fetchBuildings");
        requestQueue.execute(options,
                buildingHandler, request, null, context);
    }

    public final void fetchFloorGtScans(Floor floor, ScansType scansType,
            Handler<List<CalibrationScans>> handler) {
        fetchFloorScans(ApiEndpoints.floorScans, floor, scansType, handler);
    }

    public final void fetchFloorWifiScans(Floor floor, ScansType scansType,
            Handler<List<CalibrationScans>> handler) {
        fetchFloorScans(ApiEndpoints.usedScans, floor, scansType, handler);
    }

    /**
     * Maps the scan type to a file name under the building and floor path, and the usedScans
     * endpoint adds a used_ prefix. So WIFI scans requested by fetchFloorWifiScans are cached as
     * used_wifi_floor_scans.json, while fetchFloorGtScans keeps the plain name.
     */
    private void fetchFloorScans(ApiEndpoints.Endpoint endpoint, Floor floor, ScansType scansType,
            Handler<List<CalibrationScans>> handler) {
        String fileName = null;
        switch (scansType) {
            case GT:
                fileName = "gt_scans.json";
                break;
            case BLE:
                fileName = "ble_floor_scans.json";
                break;
            case WIFI:
                fileName = "wifi_floor_scans.json";
                break;
        }
        // A type outside the three cases leaves no file name, and the method returns without
        // calling the handler.
        if (fileName == null) {
            new StringBuilder("fetchScans: invalid scanType ").append(scansType);
            return;
        }
        String path = PathBuilder.build(floor.getBuildingIdentifier(), floor.getIdentifier(),
                (endpoint == ApiEndpoints.usedScans ? "used_" : "") + fileName);

        NetworkRequest<List<CalibrationScans>> request = new NetworkRequest<>(
                apiClient, endpoint, path,
                cacheProvider.root(),
                new ResponseParser(), new ScanParsers.ScansParser(), "fetchScans");
        // Server-first caching is forced here whatever the caller wants. The floor id and the scan
        // type name are the arguments passed with the request.
        requestQueue.execute(CommunicationConfigAdapter.toRequestOptions(
                        new NetworkOptionsImpl.Builder()
                                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
                                .build()),
                handler, request,
                new String[]{floor.getIdentifier(), scansType.name()}, context);
    }

    public final void fetchPoiCategories(FetchOptions fetchOptions,
            Handler<? super List<PoiCategory>> categoryHandler) {
        NetworkRequest<List<PoiCategory>> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.poiCategories, "poi_categories.json", cacheProvider.root(),
                new ResponseParser(),
                new PoiCategoryParser(), "fetchPoiCategories");
        requestQueue.execute(fetchOptions, categoryHandler, request, null, context);
    }

    public final void fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected,
            FetchOptions fetchOptions, Handler<? super Bitmap> iconHandler) {
        fetchPoiCategoryIconWith(poiCategory, selected, fetchOptions, iconHandler,
                new BitmapParser());
    }

    /**
     * Serves fetchPoiCategoryIcon and any caller with another result parser. The selected flag
     * picks the URL, the cache subfolder and the operation name together.
     */
    final <T> void fetchPoiCategoryIconWith(PoiCategory poiCategory, boolean selected,
            FetchOptions fetchOptions,
            Handler<? super T> iconHandler, ResultParser<T> iconParser) {
        URL url;
        String operationName, selectedName;
        if (selected) {
            url = poiCategory.getSelectedIconUrl();
            selectedName = "selected";
            operationName = "fetchPoiCategorySelectedIcon";
        } else {
            url = poiCategory.getUnselectedIconUrl();
            selectedName = "normal";
            operationName = "fetchPoiCategoryUnselectedIcon";
        }
        // Cache key example: a selected icon of category 7, whose URL's last term is star.png, is
        // stored as poi_category/selected/7_star.png in the icons cache. Selected and normal icons
        // of one category therefore land in different folders.
        String cachePath = String.format("%s/%s/%s_%s", "poi_category", selectedName,
                poiCategory.getIdentifier(), url.getLastTerm());

        ImageRequest<T> request = new ImageRequest<>(apiClient,
                url.asStringURL(), cachePath, cacheProvider.icons(), iconParser, operationName);
        // Icons, like the other images here, are queued on fallbackQueue.
        fallbackQueue.execute(fetchOptions, iconHandler, request, null, context);
    }

    public final void fetchBuildingImage(String buildingId, URL url,
            FetchOptions fetchOptions, Handler<? super Bitmap> imageHandler) {
        // Building images are cached in that building's own directory under the URL's last term.
        // Two images of one building with the same last term therefore share an entry.
        CacheDirectory buildingCache = cacheProvider.buildingDir(buildingId);
        ImageRequest<Bitmap> request = new ImageRequest<>(
                apiClient, url.asStringURL(), url.getLastTerm(), buildingCache,
                new BitmapParser(), "fetchBuildingImage");
        fallbackQueue.execute(fetchOptions, imageHandler, request, null, context);
    }

    public final void fetchModelAps(FetchOptions fetchOptions,
            Handler<? super List<ApsEntry>> modelAPsHandler) {
        // The path is always scan_map/scans_mapping.json in the root cache, and the request takes
        // no building id.
        String path = String.format("%s/%s", "scan_map", "scans_mapping.json");
        NetworkRequest<List<ApsEntry>> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.model, path, cacheProvider.root(), new ResponseParser(),
                SensorParsers.SensorRecordParser.getInstance(), "fetchModelAps");
        requestQueue.execute(fetchOptions, modelAPsHandler, request, null, context);
    }

    public final void fetchBuildingInfo(String buildingId, FetchOptions fetchOptions,
            Handler<? super InternalBuildingInfo> infoHandler) {
        String path = PathBuilder.build(buildingId, "building_info.json");
        NetworkRequest<InternalBuildingInfo> request = new NetworkRequest<>(apiClient,
                ApiEndpoints.project, path, cacheProvider.root(), new ResponseParser(),
                new BuildingInfoParsers.BuildingInfoParser(), "fetchBuildingInfo");
        // The wrapper forwards both outcomes unchanged. It hands execute a Handler typed exactly
        // to InternalBuildingInfo instead of the caller's wildcard type.
        Handler<InternalBuildingInfo> target = new Handler<InternalBuildingInfo>() {
            @Override
            public void onSuccess(InternalBuildingInfo buildingInfo) {
                infoHandler.onSuccess(buildingInfo);
            }

            @Override
            public void onFailure(Error error) {
                infoHandler.onFailure(error);
            }
        };
        requestQueue.execute(fetchOptions, target, request, new String[]{buildingId}, context);
    }

    public final void fetchBuildingModelInfo(String buildingId, FetchOptions fetchOptions,
            Handler<? super BuildingModel> modelInfoHandler) {
        // Reads the same building_info.json path and endpoint as fetchBuildingInfo, but parses the
        // result with ModelInfoParser.
        String path = PathBuilder.build(buildingId, "building_info.json");
        NetworkRequest<BuildingModel> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.project, path, cacheProvider.root(),
                new ResponseParser(), ModelInfoParsers.ModelInfoParser.INSTANCE,
                "fetchBuildingModelInfo");

        Handler<BuildingModel> target = new Handler<BuildingModel>() {
            @Override
            public void onSuccess(BuildingModel modelInfo) {
                // A response that parses to no model deletes any stored model of this building and
                // becomes the noBuildingModel failure, so callers never receive null.
                if (modelInfo != null) {
                    modelInfoHandler.onSuccess(modelInfo);
                } else {
                    InternalSdk.dataManager().deleteBuildingModel(buildingId);
                    DebugLog.print();
                    modelInfoHandler.onFailure(LocationErrors.noBuildingModel());
                }
            }

            @Override
            public void onFailure(Error error) {
                modelInfoHandler.onFailure(error);
            }
        };
        requestQueue.execute(fetchOptions, target, request, new String[]{buildingId}, context);
    }

    public final void fetchRailWidth(String buildingId,
            Handler<Float> handleSuccess) {
        String path = PathBuilder.build(buildingId, "rail_width.json");
        NetworkRequest<Float> request = new NetworkRequest<>(apiClient,
                ApiEndpoints.railWidth, path, cacheProvider.root(), new ResponseParser(),
                new RailWidthParser(), "fetchRailWidth");
        // Like floor scans, rail width is fetched with fixed server-first options, and the method
        // takes none from the caller.
        requestQueue.execute(CommunicationConfigAdapter.toRequestOptions(
                        new NetworkOptionsImpl.Builder()
                                .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
                                .build()),
                handleSuccess, request, new String[]{buildingId}, context);
    }

    public final void patchMarkedFloors(final String buildingId, long version,
            List<String> floorIdentifiers, final Handler<Object> handleSuccess) {
        try {
            PatchRequest<Object> request = new PatchRequest<>(apiClient,
                    ApiEndpoints.calibrationList);
            // Sent straight through the ApiClient, bypassing both executors. Body example:
            // building b1, version 3 and floors f1 and f2 give
            // {"building_id":"b1","version":3,"marked":["f1","f2"]}. A JSON build error reaches
            // the handler as a mapped failure.
            JSONArray marked = new JSONArray();
            for (String floorIdentifier : floorIdentifiers) {
                marked.put(floorIdentifier);
            }
            String body = new JSONObject()
                    .put("building_id", buildingId)
                    .put("version", Long.valueOf(version))
                    .put("marked", marked)
                    .toString();
            String[] pathArgs = {buildingId};
            // The endpoint's path template is filled with the building id before the request is
            // made.
            String url = request.endpoint.format(pathArgs);
            request.apiClient.request("PATCH", url, body,
                    new PatchRequest.ResponseCallback(request, handleSuccess));
        } catch (JSONException e) {
            handleSuccess.onFailure(ErrorMapper.fromJson(e));
        }
    }

    public final void uploadRailWidth(String buildingId, float value,
            Handler<Object> handler) {
        try {
            // The body is a single field, for example {"rail_width":1.5}, and the building id
            // fills the endpoint path.
            String body = new JSONObject().put("rail_width", Float.valueOf(value)).toString();
            UpdateRequest<Object> request = new UpdateRequest<>(apiClient,
                    ApiEndpoints.railWidth, null);
            request.send(body, new String[]{String.valueOf(buildingId)}, handler);
        } catch (JSONException e) {
            handler.onFailure(ErrorMapper.fromJson(e));
        }
    }

    public final void uploadSimFile(String buildingId, File simFile,
            Handler<? super byte[]> mimeTypeCallback) {
        PostRequest<byte[]> request = new PostRequest<>(
                apiClient, ApiEndpoints.buildingSimFiles);
        String[] pathArgs = {buildingId};
        List<File> files = Collections.singletonList(simFile);
        String url = request.endpoint.format(pathArgs);
        ApiClient client = request.apiClient;
        PostRequest.UploadCallback callback = new PostRequest.UploadCallback(request, mimeTypeCallback);
        // The file is posted as the only multipart part, under the field sim_file[attachment],
        // with no other form fields.
        client.uploadMultipart(url, Collections.emptyMap(), "sim_file[attachment]", files, callback);
    }

    /**
     * The session response is cast to String before it reaches the handler. The return value is
     * true whether or not the request later succeeds.
     */
    public final synchronized boolean fetchSessionToken(final Handler<Object> handler) {
        apiClient.requestSession(new Handler<Object>() {
            @Override
            public void onSuccess(Object response) {
                String token = (String) response;
                handler.onSuccess(token);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
        return true;
    }

    /**
     * Splits the entries into indoor and outdoor JSON arrays, and writes each array key only when
     * it has entries. Two indoor entries and no outdoor ones give a body with only
     * indoor_position. An empty list sends a null body. Returns false only when building the JSON
     * fails, after reporting that failure to the handler.
     */
    public final boolean uploadPositions(List<PositionEntry> locations,
            long timestampSession, Handler<Object> handler) {
        try {
            PostRequest<Object> request = new PostRequest<>(
                    apiClient, ApiEndpoints.realtimePositions);
            RealtimeOptions realtimeOptions = new RealtimeOptions(timestampSession,
                    InternalSdk
                            .options().realtimeVolatileData());
            JSONObject obj = new JSONObject();
            String body = null;
            if (!locations.isEmpty()) {
                List<JSONObject> outdoorPositions = new ArrayList<>();
                List<JSONObject> indoorPositions = new ArrayList<>();
                for (PositionEntry positionEntry : locations) {
                    // Latitude and longitude keep 7 decimals and accuracy keeps 2, through
                    // Rounding.round. Every entry carries the session timestamp from
                    // realtimeOptions.
                    JSONObject json = new JSONObject()
                            .put("timestamp", positionEntry.timestamp)
                            .put("device_id", Long.valueOf(positionEntry.deviceId))
                            .put("lat", Rounding.round(7, positionEntry.latitude))
                            .put("lng", Rounding.round(7, positionEntry.longitude))
                            .put("accuracy", Rounding.round(2, positionEntry.accuracy))
                            .put("timestamp_session", realtimeOptions.sessionTimestamp);
                    realtimeOptions.addVolatileData(json);
                    if (positionEntry.isIndoor()) {
                        // Indoor entries add yaw, x and y of the indoor fix at 2 decimals, plus
                        // its building and level ids.
                        json
                                .put("yaw", Rounding.round(2, positionEntry.indoor.yaw))
                                .put("x", Rounding.round(2, positionEntry.indoor.x))
                                .put("y", Rounding.round(2, positionEntry.indoor.y))
                                .put("building_id", positionEntry.indoor.buildingId)
                                .put("level_id", positionEntry.indoor.levelId);
                        indoorPositions.add(json);
                    } else {
                        // Outdoor entries use the entry's own yaw and the outdoor snr.
                        json.put("yaw", Rounding.round(2, positionEntry.yaw))
                                .put("snr", positionEntry.outdoor.snr);
                        // building_ids is always an array, empty when no building is known. A
                        // known id must be numeric, because it is parsed with Integer.valueOf.
                        if (!positionEntry.outdoor.buildingId.isEmpty()) {
                            List<Integer> buildingIds = new ArrayList<>();
                            buildingIds.add(
                                    Integer.valueOf(positionEntry.outdoor.buildingId));
                            json.put("building_ids", new JSONArray(buildingIds));
                        } else {
                            json.put("building_ids", new JSONArray());
                        }
                        outdoorPositions.add(json);
                    }
                }

                if (outdoorPositions.size() > 0) {
                    obj.put("outdoor_position", new JSONArray(outdoorPositions));
                }

                if (indoorPositions.size() > 0) {
                    obj.put("indoor_position", new JSONArray(indoorPositions));
                }
                body = obj.toString();
            }
            // IdJoiner.join over the entries supplies the argument for the endpoint path.
            request.send(body, new String[]{IdJoiner.join(locations)}, handler);
            return true;
        } catch (JSONException e) {
            handler.onFailure(ErrorMapper.fromJson(e));
            return false;
        }
    }

    public final boolean uploadEventOccurrence(EventOccurrence eventOccurrence,
            Handler<? super EventOccurrence> handler) {
        try {
            // The body wraps encoded_macaddr, holding the phone id, inside an occurrence object.
            // It is posted under the event id, and the reply is parsed with EventParser.
            JSONObject json = new JSONObject()
                    .put("encoded_macaddr", eventOccurrence.getPhoneId());
            String body = new JSONObject().put("occurrence", json)
                    .toString();
            PostRequest<EventOccurrence> request = new PostRequest<>(
                    apiClient, ApiEndpoints.eventOccurrences, new EventParsers.EventParser());
            request.send(body, new String[]{String.valueOf(eventOccurrence.getEventId())}, handler);
            return true;
        } catch (JSONException e) {
            handler.onFailure(ErrorMapper.fromJson(e));
            return false;
        }
    }

    public final boolean uploadEventAction(final EventOccurrence eventOccurrence,
            EventAction eventAction,
            final Handler<? super EventOccurrence> handler) {
        try {
            ApiEndpoints.Endpoint endpoint;
            JSONObject body;
            // EVENT_CLICKED goes to the click endpoint with clicked_at. Every other action is
            // treated as a conversion and sends conversion_at. Both timestamps are formatted with
            // DateFormats.DateFormatter.
            switch (eventAction) {
                case EVENT_CLICKED:
                    endpoint = ApiEndpoints.occurrenceClick;
                    body = new JSONObject().put("encoded_macaddr", eventOccurrence.getPhoneId())
                            .put("clicked_at",
                                    DateFormats.DateFormatter.format(eventOccurrence.getWhenClicked()));
                    break;
                default:
                    endpoint = ApiEndpoints.occurrenceConversion;
                    body = new JSONObject().put("encoded_macaddr", eventOccurrence.getPhoneId())
                            .put("conversion_at",
                                    DateFormats.DateFormatter.format(eventOccurrence.getWhenConverted()));
            }

            String json = new JSONObject().put("occurrence", body).toString();
            UpdateRequest<EventOccurrence> request = new UpdateRequest<>(
                    apiClient, endpoint, new EventParsers.EventParser());
            // The handler receives the occurrence passed in, not the parsed server reply.
            request.send(json, new String[]{String.valueOf(eventOccurrence.getId())},
                    new Handler<Object>() {
                @Override
                public void onSuccess(Object object) {
                    handler.onSuccess(eventOccurrence);
                }

                @Override
                public void onFailure(Error error) {
                    handler.onFailure(error);
                }
            });
            new StringBuilder("uploadEventAction: ").append(eventAction.name());
            DebugLog.print();
            return true;
        } catch (JSONException e) {
            handler.onFailure(ErrorMapper.fromJson(e));
            return false;
        }
    }

    /**
     * Signs out of the Zaltaren account. On success the session and both request queues are
     * cleared.
     *
     * @param callback receives null on success or the Error of the failed logout; may be null
     */
    public final synchronized boolean logout(final Handler<Object> callback) {
        // Logout runs the request directly with the default request options instead of through a
        // queue.
        NetworkRequest<Object> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.signOut, "logout");
        request.run(context, null, new CommunicationConfigAdapter().requestOptions(),
                new Handler<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        // The session is cleared before the queues, and only on success. A failed
                        // logout leaves the session and the queued requests as they were.
                        apiClient.session.clear();
                        requestQueue.clear();
                        fallbackQueue.clear();
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Error error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
        return true;
    }

    public final synchronized boolean isAuthenticated() {
        // Reads the ApiClient's authenticated flag under the same instance lock as logout and
        // fetchSessionToken.
        return apiClient.authenticated;
    }

    @Deprecated
    public final synchronized void clearLocalData() {
        // The session is cleared at once without waiting for logout's result, so it ends up
        // cleared even when the sign-out request fails.
        logout(Handler.EMPTY_HANDLER);
        apiClient.session.clear();
    }

    final void fetchOrganizationTheme(final Handler<OrganizationTheme> handler,
            final OrganizationThemeHolder organization) {
        // The organization id names the cache path, while the theme id is the request argument.
        // Default request options are used, not the caller's.
        String path = PathBuilder.build(organization.organizationId);
        NetworkRequest<OrganizationTheme> request = new NetworkRequest<>(
                apiClient, ApiEndpoints.organizationAuth, path, cacheProvider.root(),
                new ResponseParser(), new ThemeParsers.ThemeParser(), "fetchOrganizationTheme");
        requestQueue.execute(new CommunicationConfigAdapter().requestOptions(), handler, request,
                new String[]{organization.themeId}, context);
    }

    public final synchronized boolean setDebugMode(boolean enabled) {
        // Passes the flag to the ApiClient and always returns true.
        apiClient.setDebugMode(enabled);
        return true;
    }

    // retrieve model
    public final void retrieveBuildingModel(BuildingModel modelInfo, FetchOptions fetchOptions,
            final Handler<Object> handler) {
        // Adapts the model task's callbacks to a plain Handler. onFinish gives success with null,
        // and onError gives a failure whose message is the ErrorType name, which ModelCallback
        // compares against NOT_CALIBRATED. Queue, start, step and cancel events are not forwarded.
        ZaltarenModelTask.ModelOfBuildingTaskCallback callback
                = new ZaltarenModelTask.ModelOfBuildingTaskCallback() {

            @Override
            public void onAddedToQueue(String s) {

            }

            @Override
            public void onStarted(String s) {

            }

            @Override
            public void onFinish(String s) {
                handler.onSuccess(null);
            }

            @Override
            public void onError(String s, ErrorType errorType) {
                handler.onFailure(ErrorMapper.fromException(new Exception(errorType.name())));
            }

            @Override
            public void onCancel(String s) {
            }

            @Override
            public void onStep(String identifier, ZaltarenModelTask.ProcessingSteps step, float progress) {

            }

        };
        // The model is requested from ZaltarenDataManager, not through the executors here.
        ZaltarenDataManager.getZaltarenDataManager()
                .retrieveModelForBuilding(modelInfo, true,
                        fetchOptions, callback);
    }

    /**
     * Queues a download of every floor's map image at once and ignores the results. All images are
     * cached in the directory of the first floor's building, so the floors must share one
     * building. An empty list does nothing.
     */
    public final void downloadFloorImages(List<Floor> floors,
            FetchOptions fetchOptions) {
        if (floors.isEmpty()) {
            return;
        }
        String buildingId = floors.get(0).getBuildingIdentifier();
        CacheDirectory buildingCache = this.cacheProvider.buildingDir(buildingId);
        for (Floor floor : floors) {
            URL url = floor.getMapUrl();
            ImageRequest<Bitmap> request = new ImageRequest<>(
                    apiClient, url.asStringURL(),
                    url.getLastTerm(), buildingCache,
                    new FloorImageParser(),
                    "downloadFloorImagesToCache");
            fallbackQueue.execute(fetchOptions, Handler.EMPTY_HANDLER, request, null, context);
        }
    }

    /**
     * One step of the building walk. It takes the head id off the list, so the list shrinks by one
     * per step, and starts the BuildingInfoCallback chain for that building with the error carried
     * so far. Example: ids [a, b] fetch a with [b] remaining, and the chain later calls
     * continuePrefetch, which calls back here for b. An empty list returns at once;
     * continuePrefetch and PrefetchRetryCallback only call this with ids left.
     */
    void prefetchBuildingInfos(final List<String> buildingIdentifiers,
                               final FetchOptions fetchOptions, final Handler<String> callback,
            final Error requestError) {
        if (buildingIdentifiers.isEmpty()) {
            return;
        }

        final String buildingId = buildingIdentifiers.get(0);
        // remove(Object) drops the first equal entry, which is the head just read, so duplicate
        // ids are each visited.
        buildingIdentifiers.remove(buildingId);
        DebugLog.print();

        final BuildingInfoCallback target = new BuildingInfoCallback(this, buildingId,
                fetchOptions, buildingIdentifiers, callback, requestError);
        fetchBuildingInfo(buildingId, fetchOptions, target);
    }

    /**
     * Called after each building, whatever its outcome. With ids left, it runs the next step. With
     * none left, it ends the run: a carried error fails it; otherwise, when images are prefetched,
     * the POI category icons are fetched before success is reported, and without images success is
     * reported at once.
     */
    static void continuePrefetch(RemoteDataFetcher fetcher, List buildingIds, FetchOptions fetchOptions,
            Handler handler, Error requestError) {

        if (buildingIds.isEmpty()) {
            if (requestError != null) {
                handler.onFailure(requestError);

                new StringBuilder("Buildings info prefetch failed. Error: ").append(requestError);

                DebugLog.print();
            } else {
                // All buildings have been prefetched
                if (fetchOptions.shouldPrefetchImages()) {
                    Handler<Object> target = new InfoPrefetchCallback(fetcher, handler);
                    // PoiCategoriesCallback starts the icon loop. InfoPrefetchCallback is the
                    // handler it reports to, and it turns the loop's end into the info-downloaded
                    // message.
                    fetcher.fetchPoiCategories(fetchOptions, new PoiCategoriesCallback(
                            fetcher, fetchOptions,
                            target));
                } else {
                    DebugLog.print();
                    handler.onSuccess("Info downloaded correctly");
                }
            }
        } else {
            // Prefetch the next buildings
            fetcher.prefetchBuildingInfos(buildingIds, fetchOptions, handler, requestError);
        }
    }

    /**
     * Ranks an error; when several requests fail, the error with the higher rank is reported.
     */
    static int errorPriority(Error error) {
        // Ranks by code: 3001 gives 5, 0 gives 4, 4011 gives 3, 401 gives 2, and any other code
        // gives 1. Callers keep the new error when its rank is equal or higher. So a carried 401
        // (rank 2) gives way to a new 4011 (rank 3), while a carried 0 (rank 4) outlasts a new 404
        // (rank 1).
        int priority = 1;
        if (error.getCode() == 3001) {
            priority = 5;
        } else if (error.getCode() == 0) {
            priority = 4;
        } else if (error.getCode() == 4011) {
            priority = 3;
        } else if (error.getCode() == 401) {
            priority = 2;
        }
        return priority;
    }

    /**
     * Removes the head category and fetches its unselected icon, then its selected one. An empty
     * list reports success at once.
     */
    static void fetchNextPoiIcon(final RemoteDataFetcher fetcher,
            final List<PoiCategory> categories,
            final FetchOptions fetchOptions, final Handler callback,
            final Error categoriesRequestError) {
        // The category is removed before its fetch, so PoiCategoryIconsCallback sees only the
        // remaining ones. For each category, PoiIconCallback fetches the unselected icon and then
        // the selected one via PoiIconDoneCallback, and PoiCategoryIconsCallback moves to the next
        // category or ends the pass.
        if (!categories.isEmpty()) {
            final PoiCategory poiCategory = categories.get(0);
            categories.remove(0);
            Handler<Object> first = new PoiCategoryIconsCallback(fetcher, categories,
                    categoriesRequestError,
                    callback, fetchOptions);

            final Handler<? super Bitmap> target = new PoiIconCallback(fetcher, poiCategory,
                    fetchOptions,
                    first);
            fetcher.fetchPoiCategoryIcon(poiCategory, false, fetchOptions, target);
        } else {
            // No categories: there is no icon to fetch, so the pass is done at once.
            callback.onSuccess("Poi categories images downloaded");
        }
    }

    /**
     * Downloads one floor image and removes that floor from the list. An empty list, a building
     * without floors, reports success at once.
     */
    static void downloadNextFloorImage(final RemoteDataFetcher fetcher, final List<Floor> floors,
            final FetchOptions fetchOptions,
            final Handler callback, final Error error) {
        // Example: floors [A, B] download A and leave [B]. FloorImagesCallback then calls back
        // here for B, and the following call finds the list empty and reports success. Images go
        // through fetchBuildingImage, so each lands in its building's cache directory.
        if (!floors.isEmpty()) {
            Floor floorDownload = floors.get(0);
            floors.remove(0);
            final Handler<? super Bitmap> target = new FloorImagesCallback(fetcher, floors,
                    callback,
                    fetchOptions,
                    error);
            fetcher.fetchBuildingImage(floorDownload.getBuildingIdentifier(),
                    floorDownload.getMapUrl(), fetchOptions, target);
        } else {
            callback.onSuccess("Floor images downloaded");
        }
    }
}
