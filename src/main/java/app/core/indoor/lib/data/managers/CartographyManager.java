/*
 * Loads one building through the SDK and keeps it, with the icons of its POI categories and a
 * cache of floor images, in a single shared instance used on the main thread. loadBuilding fetches
 * the building info, then both icon states of every POI category, and publishes the building and
 * calls onBuildingLoaded only once every icon answer is in. The generation counter ties each
 * answer to the load or release that started it: both advance it, and answers carrying an older
 * value are dropped. The floor, POI and amenity queries read the published building and return
 * null or empty before it exists.
 */
package app.core.indoor.lib.data.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.core.indoor.lib.common.models.FloorData;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.app.shared.core.data.loaders.BuildingInfoLoader;

/**
 * The building shown by the navigation screens: its floors, POIs, category icons and floor images,
 * loaded once per screen through the SDK and kept until released. Used on the main thread.
 */
public final class CartographyManager {

    /**
     * Told on the main thread, after loadBuilding returned, once per load
     */
    public interface Callback {
        void onError(String error);

        void onConnectionError();

        void onBuildingLoaded();
    }

    /**
     * Lazily created by getInstance; every caller shares its state.
     */
    private static CartographyManager instance;

    /**
     * Posts to the main looper, so work sent through it runs after the current call returns.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BuildingInfo buildingInfo;
    /**
     * Icons by category identifier and state, e.g. "2:true" for the selected icon of category 2
     */
    private final Map<String, Bitmap> icons = new HashMap<>();
    /**
     * Floor images by level; filled by loadFloorImage and emptied only by release.
     */
    private final Map<Integer, FloorData> floorImages = new HashMap<>();
    /**
     * Counts loads and releases; answers of an earlier one are dropped
     */
    private int generation;

    private CartographyManager() {
    }

    /**
     * Synchronized so two threads can not each create an instance; the other members have no
     * locking and are called from the main thread.
     */
    public static synchronized CartographyManager getInstance() {
        if (instance == null) {
            instance = new CartographyManager();
        }
        return instance;
    }

    /**
     * Fetches the building, then the normal and selected icons of its POI categories; a missing icon
     * leaves the category without one.
     */
    public void loadBuilding(Context context, String buildingIdentifier, final Callback callback) {
        // Advancing first makes answers of any earlier load fail their current == generation
        // check. E.g. loads at 3 then 4: an answer captured at 3 finds 4 and is dropped.
        final int current = ++generation;
        Building building = new Building.Builder().identifier(buildingIdentifier).build();
        new BuildingInfoLoader().load(context, building, new BuildingInfoLoader.Callback() {
            @Override
            public void onNoInternetConnection() {
                // Each branch checks the generation so a release or newer load in between silences
                // this answer.
                if (current == generation) {
                    callback.onConnectionError();
                }
            }

            @Override
            public void onSuccess(BuildingInfo info) {
                if (current == generation) {
                    // Success does not publish yet; the icons must arrive first.
                    loadIcons(current, info, callback);
                }
            }

            @Override
            public void onError(String error) {
                if (current == generation) {
                    callback.onError(error);
                }
            }
        });
    }

    private void loadIcons(final int current, final BuildingInfo info, final Callback callback) {
        // Keyed by category identifier, so a category shared by many POIs is fetched once, in
        // first-seen order.
        Map<String, PoiCategory> categories = new LinkedHashMap<>();
        for (Poi poi : info.getIndoorPOIs()) {
            categories.put(poi.getCategory().getIdentifier(), poi.getCategory());
        }
        // Two requests per category, normal and selected; a one-element array so the Runnable can
        // decrement it. Three categories give 6.
        final int[] pending = {categories.size() * 2};
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                // Decrements before comparing: with 6 pending, the sixth answer reaches 0 and
                // publishes. buildingInfo is stored before onBuildingLoaded so the callback can
                // read it.
                if (--pending[0] <= 0 && current == generation) {
                    buildingInfo = info;
                    callback.onBuildingLoaded();
                }
            }
        };
        // With no indoor POIs there is nothing to wait for, so the count is set to 1 and one
        // posted run brings it to 0, delivering the answer later on the main thread.
        if (pending[0] == 0) {
            pending[0] = 1;
            mainHandler.post(done);
        }
        for (final PoiCategory category : categories.values()) {
            // false fetches the normal icon, true the selected one; the flag also ends the key,
            // e.g. "2:false".
            for (final boolean selected : new boolean[]{false, true}) {
                boolean queued = ZaltarenSdk.communicationManager().fetchPoiCategoryIcon(category, selected,
                        new es.zaltaren.sdk.utils.Handler<Bitmap>() {
                            @Override
                            public void onSuccess(Bitmap icon) {
                                // Stored before counting down so the icon is in the map when
                                // onBuildingLoaded runs.
                                icons.put(category.getIdentifier() + ":" + selected, icon);
                                done.run();
                            }

                            @Override
                            public void onFailure(Error error) {
                                // A failed icon still counts down, so one failure never blocks the
                                // load; that category just lacks an icon in that state.
                                done.run();
                            }
                        });
                // When the SDK does not take the request, no handler will answer, so the count is
                // brought down here through the main looper instead.
                if (!queued) {
                    mainHandler.post(done);
                }
            }
        }
    }

    /**
     * @return The loaded building, null before a load ends or after release
     */
    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }

    /**
     * Drops the building, its icons and images; answers still on their way are ignored
     */
    public void release() {
        // Advancing the counter makes pending building and icon loads skip publishing and pending
        // floor images skip the cache.
        generation++;
        buildingInfo = null;
        icons.clear();
        floorImages.clear();
    }

    /**
     * @return The floor with this identifier, null when unknown
     */
    public Floor getFloor(String floorIdentifier) {
        if (buildingInfo != null) {
            for (Floor floor : buildingInfo.getFloors()) {
                if (floor.getIdentifier().equals(floorIdentifier)) {
                    return floor;
                }
            }
        }
        return null;
    }

    /**
     * @return The floor of this level, null when unknown
     */
    public Floor getFloorByLevel(int level) {
        if (buildingInfo != null) {
            for (Floor floor : buildingInfo.getFloors()) {
                if (floor.getLevel() == level) {
                    return floor;
                }
            }
        }
        return null;
    }

    /**
     * @return The category's icon, in its selected state when selected is true; null when none
     */
    public Bitmap getCategoryIcon(PoiCategory category, boolean selected) {
        // Same key format loadIcons stores, e.g. "2:true"; a failed fetch or a released manager
        // gives null.
        return category == null ? null : icons.get(category.getIdentifier() + ":" + selected);
    }

    /**
     * @return The indoor POIs of the category (matched by identifier), never null
     */
    public Set<Poi> getPoisOfCategory(PoiCategory category) {
        // A fresh set each call, so callers may change it without touching the building; POIs
        // equal by Poi's own equals collapse.
        Set<Poi> pois = new HashSet<>();
        if (buildingInfo != null && category != null) {
            for (Poi poi : buildingInfo.getIndoorPOIs()) {
                if (category.getIdentifier().equals(poi.getCategory().getIdentifier())) {
                    pois.add(poi);
                }
            }
        }
        return pois;
    }

    /**
     * @return The categories offered as amenities: those of the indoor POIs except the venues
     * (code "search"), each once, in the order of their first POI
     */
    public List<PoiCategory> getAmenities() {
        Map<String, PoiCategory> amenities = new LinkedHashMap<>();
        if (buildingInfo != null) {
            for (Poi poi : buildingInfo.getIndoorPOIs()) {
                // Constant first so a null code counts as an amenity instead of throwing.
                if (!"search".equals(poi.getCategory().getCode())) {
                    amenities.put(poi.getCategory().getIdentifier(), poi.getCategory());
                }
            }
        }
        return new ArrayList<>(amenities.values());
    }

    /**
     * Hands the image of the floor of this level to the callback on the main thread, later; an
     * unknown level or a failed fetch reaches onError.
     */
    public void loadFloorImage(final FloorLoader.Callback callback, final int level) {
        // A cached image comes back with no SDK call, yet is still posted so the callback never
        // runs inside this call.
        FloorData cached = floorImages.get(level);
        if (cached != null) {
            mainHandler.post(() -> callback.onFloorLoaded(cached));
            return;
        }
        Floor floor = getFloorByLevel(level);
        if (floor == null) {
            mainHandler.post(() -> callback.onError("No floor of level " + level));
            return;
        }
        // Captured without advancing, so parallel floor loads do not cancel each other; only
        // release or a new building load does.
        final int current = generation;
        new FloorLoader(floor).load(new FloorLoader.Callback() {
            @Override
            public void onFloorLoaded(FloorData data) {
                // An image arriving after release or a new load is not cached, yet is still handed
                // to the caller.
                if (current == generation) {
                    floorImages.put(level, data);
                }
                callback.onFloorLoaded(data);
            }

            @Override
            public void onError(String error) {
                // Errors are not cached, so a later call for the same level asks the SDK again.
                callback.onError(error);
            }
        });
    }
}
