/*
 * Draws an indoor map page on a Google map. It shows one ground overlay for the current floor, POI
 * markers grouped by floor, a user marker, and a route drawn as one polyline per floor with
 * markers at floor changes. Building data arrives as a BuildingChangedEvent. showBuilding then
 * runs once the map, the view and the building all exist: it builds the floor buttons, centres the
 * camera and picks the starting POI. setDestination hands targets to RouteStarter, and the start
 * button calls requestRoute, which asks the SDK for directions from the last indoor location and
 * gives navigation updates to RouteNavigationListener. Location callbacks from the activity move
 * the user marker, answer a pending PositioningListener once, and feed the SDK while a route runs.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.directions.DirectionsRequest;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import app.core.indoor.lib.common.models.FloorData;
import app.core.indoor.lib.common.models.PoiMarker;
import app.core.indoor.lib.data.managers.CartographyManager;
import app.core.indoor.lib.data.managers.FloorLoader;
import app.media.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingChangedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.RouteResetEvent;

/**
 * -------------------
 * -    MAP PAGE     -
 * -------------------
 * Indoor map of the building: floor images, POI markers and the user's position on the map, a
 * target (a POI, or the nearest POI of a category), the route to it and the turn-by-turn guidance
 * along it. The package's helper classes read and write the fields below directly; all of them run
 * on the main thread.
 */
public class NavigationFragment extends Fragment {
    static final String TAG = NavigationFragment.class.getSimpleName();

    private static final float DEFAULT_ZOOM = 18.5f;
    private static final int ROUTE_COLOR = 0xff1565c0;
    /**
     * Metres of one degree of latitude
     */
    private static final double METRES_PER_DEGREE = 111194.93;

    /**
     * Hears the user's position once, to pick the target of a category route
     */
    interface PositioningListener {
        /**
         * The fragment nulls positioningListener before calling any of these, so whichever
         * callback comes first is the only one.
         */
        void onConnectionFailed();

        void onPositionCalculating(String message);

        void onUserOutsideBuilding();

        void onLocationChanged(Location location);
    }

    /**
     * Whether positions arrive from the navigation service, and the per-route positioning state
     */
    final class PositioningController {
        /**
         * Set by onPositioningStarted and onPositioningStopped; requestRoute refuses to route
         * while it is false.
         */
        private boolean active;

        /**
         * The camera may follow the user again
         */
        void reset() {
            // resetMapCamera and a newly started route also reset the camera mode this way.
            cameraMode.set(0);
        }

        boolean isPositioningActive() {
            return active;
        }
    }

    /**
     * The route drawn on the map: one line per floor, and the floor change markers listed in
     * routeMarkers. Never null; clear() removes both from the map.
     */
    final class RouteOverlay {
        /**
         * Keyed by the floor identifier where each step starts; selectFloor makes only the current
         * floor's line visible.
         */
        final Map<String, Polyline> polylines = new HashMap<>();

        /**
         * The route markers leave the map, but routeMarkers keeps its entries; drawRoute empties
         * that list right after calling this.
         */
        void clear() {
            for (Polyline polyline : polylines.values()) {
                polyline.remove();
            }
            polylines.clear();
            for (Marker marker : routeMarkers) {
                marker.remove();
            }
        }
    }

    /**
     * The activity, used here for speech: speak, stopSpeaking and its ttsState.
     */
    NavigationActivity speechHelper;
    ELanguage language;
    private String poiIdentifier;
    /**
     * If either value is zero, it is replaced by the building's centre when a BuildingChangedEvent
     * arrives.
     */
    private double buildingLat, buildingLon;

    private BuildingInfo buildingInfo;
    Building building;
    /**
     * Events of the building with a position, by floor identifier; an announced event is removed
     */
    final Map<String, Set<ZaltarenEvent>> floorEvents = new HashMap<>();

    private MapView mapView;
    GoogleMap googleMap;
    /**
     * The only floor image on the map; each showFloorMap removes it and adds a new one.
     */
    private GroundOverlay floorOverlay;
    Marker userMarker;
    /**
     * The last fix from onLocationReceived. requestRoute starts from it, and selectFloor uses its
     * floor to show or hide the user marker.
     */
    private Location lastLocation;
    /**
     * Makes showBuilding run once per building; each BuildingChangedEvent resets it.
     */
    private boolean buildingShown;

    /**
     * 0 the camera may follow the user, 1 a follow animation is running
     */
    final AtomicInteger cameraMode = new AtomicInteger(0);
    /**
     * 1 no route, 2 a target is being prepared, 3 a route is navigated
     */
    final AtomicInteger navigationState = new AtomicInteger(1);
    /**
     * Level of the floor shown
     */
    final AtomicInteger currentLevel = new AtomicInteger(0);

    /**
     * POI markers by floor identifier; only the selected floor's markers are visible.
     */
    final Map<String, List<PoiMarker>> floorMarkers = new HashMap<>();
    /**
     * Floor change markers of the current route, each tagged with its floor identifier.
     */
    final List<Marker> routeMarkers = new ArrayList<>();
    final RouteOverlay routeOverlay = new RouteOverlay();
    final PositioningController positioningController = new PositioningController();
    /**
     * A one-shot listener waiting for the next position, null when nothing waits.
     */
    PositioningListener positioningListener;

    /**
     * The route navigated, null without one
     */
    Route currentNavigation;
    /**
     * Destination of the route navigated, null without one
     */
    Poi destination;
    /**
     * The target shown, kept after arrival
     */
    Poi selectedTarget;
    Dialog dialog;
    /**
     * Click handlers read it when they fire. requestRoute turns it off while directions load.
     */
    boolean interactionEnabled = true;

    View searchLayout, routeLayout;
    Button startButton;
    private View progressView;
    private CheckBox accessibleCheckBox;
    private TextView targetText, instructionText, arrowText, distanceText;
    private LinearLayout floorSelector;

    public NavigationFragment() {}

    /**
     * The fields are assigned directly, so this factory is the only way they get set.
     */
    public static NavigationFragment newInstance(NavigationActivity activity, ELanguage language, String poiIdentifier,
                                                 double buildingLat, double buildingLon) {
        NavigationFragment fragment = new NavigationFragment();
        fragment.speechHelper = activity;
        fragment.language = language;
        fragment.poiIdentifier = poiIdentifier;
        fragment.buildingLat = buildingLat;
        fragment.buildingLon = buildingLon;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life: it is hidden, not destroyed, while the search page shows.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        searchLayout = view.findViewById(R.id.layout_navigation_search);
        routeLayout = view.findViewById(R.id.layout_navigation_route);
        startButton = view.findViewById(R.id.button_navigation_start);
        progressView = view.findViewById(R.id.progress_navigation);
        accessibleCheckBox = view.findViewById(R.id.checkbox_navigation_accessible);
        targetText = view.findViewById(R.id.text_view_navigation_target);
        instructionText = view.findViewById(R.id.text_view_navigation_instruction);
        arrowText = view.findViewById(R.id.text_view_navigation_arrow);
        distanceText = view.findViewById(R.id.text_view_navigation_distance);
        floorSelector = view.findViewById(R.id.layout_navigation_floors);
        view.findViewById(R.id.text_view_navigation_search).setOnClickListener(v -> {
            if (interactionEnabled) {
                EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.SEARCH));
            }
        });
        view.findViewById(R.id.button_navigation_back).setOnClickListener(
                v -> EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.MAINACTIVITY)));
        // Does nothing until a target is chosen; the checkbox requests an accessible route.
        startButton.setOnClickListener(v -> {
            if (selectedTarget != null) {
                requestRoute(selectedTarget, accessibleCheckBox.isChecked());
            }
        });
        mapView = view.findViewById(R.id.map_navigation);
        // The map arrives asynchronously. showBuilding is also called on BuildingChangedEvent and
        // draws only once both are there.
        mapView.getMapAsync(map -> {
            googleMap = map;
            googleMap.setOnMarkerClickListener(this::onMarkerClick);
            showBuilding();
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissDialog();
    }

    @Override
    public void onDestroy() {
        // Navigation updates are requested only when a route starts, so they are removed only when
        // one exists.
        if (currentNavigation != null) {
            ZaltarenSdk.navigationManager().removeUpdates();
        }
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    // <!-- NOTE: calls of NavigationActivity

    public void setDestination(Poi poi) {
        // Runs RouteStarter on the UI thread with the POI and no category.
        getActivity().runOnUiThread(new RouteStarter(this, poi, null));
    }

    /**
     * Targets the indoor POI nearest to the point on its floor
     */
    public void setDestination(Point point) {
        // Example: POIs at distances 5 and 3 on the point's floor and 1 on another floor give the
        // one at 3. With no POI on that floor nothing happens, and without building info the loop
        // runs over an empty list.
        Poi nearest = null;
        double best = Double.MAX_VALUE;
        for (Poi poi : buildingInfo == null ? new ArrayList<Poi>() : buildingInfo.getIndoorPOIs()) {
            if (poi.getFloorIdentifier().equals(point.getFloorIdentifier()) && AppUtils.distanceBetween(point, poi.getPosition()) < best) {
                nearest = poi;
                best = AppUtils.distanceBetween(point, poi.getPosition());
            }
        }
        if (nearest != null) {
            setDestination(nearest);
        }
    }

    /**
     * Targets the nearest POI of the category once the user's position is known
     */
    public void setDestination(PoiCategory category) {
        getActivity().runOnUiThread(new RouteStarter(this, null, category));
    }

    public void onLocationReceived(Location location) {
        lastLocation = location;
        // Null when the cartography has no floor for this identifier, which hides the user marker.
        Floor floor = CartographyManager.getInstance().getFloor(location.getFloorIdentifier());
        if (googleMap != null) {
            LatLng at = latLng(location.getPosition().getCoordinate());
            // The first fix creates the marker; later fixes move it only when no route is being
            // navigated.
            if (userMarker == null) {
                userMarker = googleMap.addMarker(new MarkerOptions().position(at)
                        .icon(BitmapDescriptorFactory.fromBitmap(userIcon())));
            } else if (currentNavigation == null) {
                // While navigating, the route listener puts the marker on the route.
                animateMarker(userMarker, userMarker.getPosition(), at);
            }
            // Visible only when the user's floor level is the level shown.
            userMarker.setVisible(floor != null && floor.getLevel() == currentLevel.get());
        }
        // The listener is cleared before it is called, so it fires once, and a listener set from
        // inside the call survives.
        if (positioningListener != null) {
            PositioningListener listener = positioningListener;
            positioningListener = null;
            listener.onLocationChanged(location);
        }
        // While navigating, if the user moves to another floor, that floor is shown before the SDK
        // gets the location.
        if (currentNavigation != null) {
            if (floor != null && floor.getLevel() != currentLevel.get()) {
                showFloor(floor);
            }
            ZaltarenSdk.navigationManager().updateWithLocation(location);
        }
    }

    public void onLocationMissed(Location location) {
        if (positioningListener != null) {
            PositioningListener listener = positioningListener;
            positioningListener = null;
            // Outside means not indoor, no building loaded, or a different building; otherwise the
            // position is still being worked out.
            if (!location.isIndoor() || building == null || !building.getIdentifier().equals(location.getBuildingIdentifier())) {
                listener.onUserOutsideBuilding();
            } else {
                listener.onPositionCalculating(getString(R.string.text_navigation_position_calculating));
            }
        }
    }

    public void onPositioningStarted() {
        positioningController.active = true;
    }

    /**
     * When positioning stops, any pending position request fails as a lost connection.
     */
    public void onPositioningStopped() {
        positioningController.active = false;
        if (positioningListener != null) {
            PositioningListener listener = positioningListener;
            positioningListener = null;
            listener.onConnectionFailed();
        }
    }

    // <!-- NOTE: events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingChangedEvent event) {
        // Events are regrouped by floor id as a string; any previous grouping is dropped.
        buildingInfo = event.getBuildingInfo();
        building = buildingInfo.getBuilding();
        floorEvents.clear();
        for (ZaltarenEvent zaltarenEvent : buildingInfo.getEvents()) {
            String floorId = String.valueOf(zaltarenEvent.getFloor_id());
            if (!floorEvents.containsKey(floorId)) {
                floorEvents.put(floorId, new HashSet<ZaltarenEvent>());
            }
            floorEvents.get(floorId).add(zaltarenEvent);
        }
        // A zero latitude or longitude from newInstance counts as unknown and is replaced by the
        // building centre.
        if ((buildingLat == 0 || buildingLon == 0) && building.getCenter() != null) {
            buildingLat = building.getCenter().getLatitude();
            buildingLon = building.getCenter().getLongitude();
        }
        // Reset so the new building gets drawn; showBuilding still waits for the map and the view.
        buildingShown = false;
        showBuilding();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NavigationEvent event) {
        // Events can arrive while the view is gone, since registration lasts for the fragment's
        // whole life.
        if (getView() == null) {
            return;
        }
        // A POI becomes the selected target and offers the start button; no POI returns to state 1
        // and the search bar.
        if (event.getPoi() != null) {
            selectedTarget = event.getPoi();
            showPoiDetails(event.getPoi(), null);
            startButton.setVisibility(View.VISIBLE);
            startButton.setEnabled(true);
        } else {
            // no target: back to the search bar
            navigationState.set(1);
            searchLayout.setVisibility(View.VISIBLE);
            routeLayout.setVisibility(View.GONE);
        }
        setProgressVisible(false);
        setInteractionEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RouteResetEvent event) {
        if (getView() == null) {
            return;
        }
        Indication indication = event.getIndication();
        // A null route or indication marks the end. compareAndSet changes ttsState from 2 to 0
        // only if it is 2, and leaves any other value as it is.
        if (event.getRoute() == null || indication == null) {
            // The navigation ended: silence, and let the next route speak again.
            speechHelper.stopSpeaking();
            speechHelper.ttsState.compareAndSet(2, 0);
            updateNavigationViews();
            return;
        }
        String text = AppUtils.buildInstruction(getActivity(), language, indication);
        instructionText.setText(text);
        arrowText.setText(arrowOf(indication));
        // A distance is shown only for go-ahead indications, rounded to a whole number.
        distanceText.setText(Indication.Action.GO_AHEAD.equals(indication.getIndicationType())
                ? getString(R.string.text_navigation_distance, Math.round(indication.getDistance())) : "");
        speechHelper.speak(text, indication.getStepIdxOrigin());
    }

    /**
     * End and floor change have their own symbols. Floor change picks one of two by the sign of
     * getDistanceToNextLevel, with zero going with the non-negative one. Other actions map by
     * orientation, and an orientation not listed gets the default symbol.
     */
    private static String arrowOf(Indication indication) {
        if (Indication.Action.END.equals(indication.getIndicationType())) {
            return "\u25CF";
        }
        if (Indication.Action.CHANGE_FLOOR.equals(indication.getIndicationType())) {
            return indication.getDistanceToNextLevel() >= 0 ? "\u21E7" : "\u21E9";
        }
        switch (indication.getOrientationType()) {
            case LEFT:
                return "\u2190";
            case RIGHT:
                return "\u2192";
            case BACKWARD:
                return "\u2193";
            default:
                return "\u2191";
        }
    }

    // <!-- NOTE: map

    /**
     * Draws the building once the map, the views and the building are there: the floor selector,
     * the camera on the building, then the starting POI (appointment or kiosk) as target or the
     * lowest floor.
     */
    private void showBuilding() {
        // Returns if anything is missing; whichever arrives later calls this again.
        if (buildingShown || building == null || googleMap == null || getView() == null) {
            return;
        }
        buildingShown = true;
        floorSelector.removeAllViews();
        List<Floor> floors = new ArrayList<>(buildingInfo.getFloors());
        // Sorted by level, highest first, so the top floor's button comes first and the last
        // element is the lowest floor.
        Collections.sort(floors, (a, b) -> b.getLevel() - a.getLevel());
        for (final Floor floor : floors) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(floor.getLevel()));
            button.setTag(floor);
            button.setOnClickListener(v -> {
                if (interactionEnabled) {
                    showFloor(floor);
                }
            });
            floorSelector.addView(button);
        }
        resetMapCamera();
        Poi start = null;
        // There is no break, so the last POI with a matching identifier wins; a null poiIdentifier
        // matches none.
        for (Poi poi : buildingInfo.getIndoorPOIs()) {
            if (poi.getIdentifier().equals(poiIdentifier)) {
                start = poi;
            }
        }
        // A starting POI goes through setDestination; otherwise the lowest floor is shown.
        if (start != null) {
            setDestination(start);
        } else if (!floors.isEmpty()) {
            showFloor(floors.get(floors.size() - 1));
        }
    }

    /**
     * Always returns true, which stops the map's default marker handling (info window and
     * centring). During navigation, or on the target already selected, a tap does nothing.
     */
    private boolean onMarkerClick(Marker marker) {
        if (interactionEnabled && currentNavigation == null) {
            for (List<PoiMarker> markers : floorMarkers.values()) {
                for (PoiMarker poiMarker : markers) {
                    if (poiMarker.getMarker() == marker && !poiMarker.getPoi().equals(selectedTarget)) {
                        setDestination(poiMarker.getPoi());
                        return true;
                    }
                }
            }
        }
        return true;
    }

    private static LatLng latLng(Coordinate coordinate) {
        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    private static Bitmap userIcon() {
        // A 36 px square with a white disc of radius 18 under a coloured disc of radius 13, which
        // leaves a 5 px white ring.
        Bitmap icon = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        new Canvas(icon).drawCircle(18, 18, 18, paint);
        paint.setColor(Color.rgb(25, 118, 210));
        new Canvas(icon).drawCircle(18, 18, 13, paint);
        return icon;
    }

    /**
     * The building's extent, where the floor images lie (north up)
     */
    private LatLngBounds buildingBounds() {
        // Without dimensions the half-extents are 60 and 100, in the same units that
        // METRES_PER_DEGREE turns into degrees.
        double halfHeight = 60, halfWidth = 100;
        if (building.getDimensions() != null) {
            halfHeight = building.getDimensions().getHeight() / 2;
            halfWidth = building.getDimensions().getWidth() / 2;
        }
        // A degree of longitude shrinks by cos(latitude). Example at latitude 40: a half-width of
        // 100 is 100 / (111194.93 × 0.766) ≈ 0.00117 degrees, while a half-height of 60 is about
        // 0.00054 degrees.
        double dLat = halfHeight / METRES_PER_DEGREE;
        double dLon = halfWidth / (METRES_PER_DEGREE * Math.cos(Math.toRadians(buildingLat)));
        LatLng center = building.getCenter() != null ? latLng(building.getCenter()) : new LatLng(buildingLat, buildingLon);
        return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLon),
                new LatLng(center.latitude + dLat, center.longitude + dLon));
    }

    void showFloorMap(Bitmap image, int level, LatLng center, Object extra) {
        if (googleMap == null) {
            return;
        }
        if (floorOverlay != null) {
            floorOverlay.remove();
        }
        floorOverlay = googleMap.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(image)).positionFromBounds(buildingBounds()));
        currentLevel.set(level);
        if (center != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
        }
    }

    /**
     * Makes the floor the selected one: its button, its markers, its part of the route and the
     * user's marker when the user is on it
     */
    void selectFloor(Floor floor) {
        if (floor == null || getView() == null) {
            return;
        }
        currentLevel.set(floor.getLevel());
        String floorId = floor.getIdentifier();
        for (int i = 0; i < floorSelector.getChildCount(); i++) {
            View button = floorSelector.getChildAt(i);
            // Matched by the same Floor object first, then by identifier, so a Floor from the
            // cartography manager still finds its button.
            button.setSelected(button.getTag() == floor || ((Floor) button.getTag()).getIdentifier().equals(floorId));
            button.setAlpha(button.isSelected() ? 1f : 0.6f);
        }
        for (Map.Entry<String, List<PoiMarker>> entry : floorMarkers.entrySet()) {
            for (PoiMarker poiMarker : entry.getValue()) {
                poiMarker.getMarker().setVisible(entry.getKey().equals(floorId));
            }
        }
        for (Map.Entry<String, Polyline> entry : routeOverlay.polylines.entrySet()) {
            entry.getValue().setVisible(entry.getKey().equals(floorId));
        }
        for (Marker marker : routeMarkers) {
            // drawRoute tags these markers with their floor identifier.
            marker.setVisible(floorId.equals(marker.getTag()));
        }
        if (userMarker != null && lastLocation != null) {
            userMarker.setVisible(floorId.equals(lastLocation.getFloorIdentifier()));
        }
    }

    /**
     * Loads the floor's image, then shows and selects the floor (unless another floor was asked for
     * in the meantime)
     */
    void showFloor(final Floor floor) {
        if (floor == null) {
            return;
        }
        // Set before the load starts, so an earlier, slower load for another level is dropped.
        // Example: tap level 2, then 0; when level 2's image arrives currentLevel is 0, so the
        // image is ignored.
        currentLevel.set(floor.getLevel());
        CartographyManager.getInstance().loadFloorImage(new FloorLoader.Callback() {
            @Override
            public void onFloorLoaded(FloorData data) {
                if (getView() != null && currentLevel.get() == floor.getLevel()) {
                    showFloorMap(data.getImage(), floor.getLevel(), null, null);
                    selectFloor(floor);
                }
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, error);
            }
        }, floor.getLevel());
    }

    void showFloor(int level, LatLng center) {
        // The camera moves at once, before the floor image has finished loading.
        showFloor(CartographyManager.getInstance().getFloorByLevel(level));
        if (center != null && googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
        }
    }

    void resetMapCamera() {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(buildingLat, buildingLon), DEFAULT_ZOOM, 0, 0)));
        }
        cameraMode.set(0);
    }

    void animateMarker(Marker marker, LatLng from, LatLng to) {
        marker.setPosition(to);
    }

    /**
     * @return Compass direction of the step, in degrees clockwise from north
     */
    float computeBearing(RouteStep step) {
        Coordinate from = step.getFrom().getCoordinate();
        Coordinate to = step.getTo().getCoordinate();
        // Flat approximation: the east difference is scaled by cos(latitude), then atan2(east,
        // north) gives 0 for north and 90 for east. Adding 360 and taking % 360 turns negative
        // angles, such as -90 for west, into 270.
        double north = to.getLatitude() - from.getLatitude();
        double east = (to.getLongitude() - from.getLongitude()) * Math.cos(Math.toRadians(from.getLatitude()));
        return (float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
    }

    Marker addPoiMarker(Poi poi, Bitmap icon) {
        // Falls back to the default pin when no icon is given.
        return googleMap.addMarker(new MarkerOptions().position(latLng(poi.getCoordinate())).title(nameOf(poi))
                .icon(icon != null ? BitmapDescriptorFactory.fromBitmap(icon) : BitmapDescriptorFactory.defaultMarker()));
    }

    /**
     * The markers leave the map, but the floorMarkers map is not emptied here.
     */
    void clearPoiMarkers() {
        for (List<PoiMarker> markers : floorMarkers.values()) {
            for (PoiMarker poiMarker : markers) {
                poiMarker.getMarker().remove();
            }
        }
    }

    void clearRoute() {
        routeOverlay.clear();
        if (getView() != null) {
            instructionText.setText("");
            arrowText.setText("");
            distanceText.setText("");
        }
    }

    // <!-- NOTE: views

    void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && currentNavigation == null) {
            // a target search that ends without a target gives the map back
            interactionEnabled = true;
        }
    }

    /**
     * The map's marker taps, the floor selector and the search bar act only while interaction is
     * enabled; they read the flag when they fire.
     */
    void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    private String nameOf(Poi poi) {
        Object name = poi.getCustomFields() == null ? null : poi.getCustomFields().get(language.toString());
        // Falls back to the identifier, not to a name.
        return name != null ? name.toString() : poi.getIdentifier();
    }

    /**
     * Shows the POI's name in the route layout, with the details under it when given
     */
    void showPoiDetails(Poi poi, String details) {
        targetText.setText(details == null ? nameOf(poi) : nameOf(poi) + "\n" + details);
    }

    /**
     * Shows every POI of the category on the current floor, when no nearest one can be chosen
     */
    void showCategoryPois(PoiCategory category) {
        Object name = category.getCustomFields() == null ? null : category.getCustomFields().get(language.toString());
        targetText.setText(name != null ? name.toString() : category.getName());
        startButton.setVisibility(View.GONE);
        // Reloads the current level, which makes its markers visible again after the floor is
        // selected.
        showFloor(currentLevel.get(), null);
        setProgressVisible(false);
        setInteractionEnabled(true);
    }

    void updateNavigationViews() {
        // While a route is still navigated, the texts are left as they are.
        if (getView() != null && currentNavigation == null) {
            instructionText.setText("");
            arrowText.setText("");
            distanceText.setText("");
        }
    }

    // <!-- NOTE: route

    /**
     * Asks the SDK for a route from the user's position to the POI and navigates it
     */
    void requestRoute(final Poi target, boolean accessible) {
        // Needs a known indoor position and active positioning; otherwise the start button stays
        // usable and a warning is shown.
        if (lastLocation == null || !positioningController.isPositioningActive() || !lastLocation.isIndoor()) {
            startButton.setVisibility(View.VISIBLE);
            startButton.setEnabled(true);
            showMessage(R.string.dialog_header_navigation_noposition, R.string.dialog_text_navigation_noposition);
            return;
        }
        // Input is locked and the button hidden until the SDK answers. setProgressVisible(true)
        // does not turn interaction back on.
        startButton.setEnabled(false);
        startButton.setVisibility(View.GONE);
        interactionEnabled = false;
        setProgressVisible(true);
        // Any earlier navigation updates stop before the new route is requested.
        ZaltarenSdk.navigationManager().removeUpdates();
        // Captured now, so the route and the floor shown start from where the user stood when the
        // request was made.
        final Point origin = lastLocation.getPosition();
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest(origin, target.getPosition(), accessible),
                new Handler<Route>() {
                    @Override
                    public void onSuccess(Route route) {
                        // The reply can come after the view is gone; then nothing is drawn and no
                        // route state is set.
                        if (getView() == null) {
                            return;
                        }
                        currentNavigation = route;
                        destination = target;
                        navigationState.set(3);
                        searchLayout.setVisibility(View.GONE);
                        routeLayout.setVisibility(View.VISIBLE);
                        drawRoute(route);
                        showFloor(CartographyManager.getInstance().getFloor(origin.getFloorIdentifier()));
                        cameraMode.set(0);
                        // currentNavigation is already set, so this leaves interaction alone; the
                        // next line turns it on.
                        setProgressVisible(false);
                        interactionEnabled = true;
                        ZaltarenSdk.navigationManager().requestNavigationUpdates(route,
                                new RouteNavigationListener(NavigationFragment.this, route, route.getDistance(), target));
                        // Posting the first indication fills the instruction texts and starts
                        // speech through onMessage(RouteResetEvent), so the route must have at
                        // least one indication.
                        EventBus.getDefault().post(new RouteResetEvent(route, route.getIndications().get(0), language));
                    }

                    @Override
                    public void onFailure(Error error) {
                        Log.d(TAG, "route failed: " + error);
                        if (getView() == null) {
                            return;
                        }
                        // With no route navigated, hiding the progress also gives interaction
                        // back.
                        setProgressVisible(false);
                        startButton.setVisibility(View.VISIBLE);
                        startButton.setEnabled(true);
                        showMessage(R.string.dialog_header_navigation_noroute, R.string.dialog_text_navigation_noroute);
                    }
                });
    }

    private void drawRoute(Route route) {
        // The old route's lines and floor change markers leave the map before the new ones are
        // drawn.
        routeOverlay.clear();
        routeMarkers.clear();
        Map<String, List<LatLng>> lines = new HashMap<>();
        for (RouteStep step : route.getSteps()) {
            // A floor change step adds a marker at each end, tagged with that end's floor, and
            // adds no line.
            if (step.isFloorChange()) {
                for (Point end : new Point[]{step.getFrom(), step.getTo()}) {
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng(end.getCoordinate()))
                            .title(getString(R.string.text_navigation_floor_change)));
                    marker.setTag(end.getFloorIdentifier());
                    routeMarkers.add(marker);
                }
                continue;
            }
            // Each step extends the line of its start floor, and a floor's first step also adds
            // its start point. Example: steps A→B and B→C on one floor give [A, B, C]. Separate
            // stretches on the same floor are joined into one line.
            String floorId = step.getFrom().getFloorIdentifier();
            if (!lines.containsKey(floorId)) {
                lines.put(floorId, new ArrayList<LatLng>());
                lines.get(floorId).add(latLng(step.getFrom().getCoordinate()));
            }
            lines.get(floorId).add(latLng(step.getTo().getCoordinate()));
        }
        for (Map.Entry<String, List<LatLng>> line : lines.entrySet()) {
            // Every line is added visible; the showFloor call that follows drawRoute hides the
            // other floors' lines once the image loads.
            routeOverlay.polylines.put(line.getKey(), googleMap.addPolyline(
                    new PolylineOptions().addAll(line.getValue()).color(ROUTE_COLOR).width(12)));
        }
    }

    /**
     * After the arrival dialog: the target is shown again (marker, details, start button) for a new route
     */
    void finishRoute(Poi target) {
        // Back to "no route"; RouteStarter then shows the target again.
        navigationState.set(1);
        if (target != null) {
            new RouteStarter(this, target, null).run();
        }
    }

    private void showMessage(int header, int text) {
        // Only one dialog at a time: any previous one is dismissed first.
        dismissDialog();
        DuoDialog duoDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
        duoDialog.setHeader(getString(header));
        duoDialog.setText(getString(text));
        duoDialog.setPositiveButton(getString(R.string.dialog_button_ok));
        duoDialog.setNegativeVisible(false);
        dialog = duoDialog;
        dialog.show();
    }
}
