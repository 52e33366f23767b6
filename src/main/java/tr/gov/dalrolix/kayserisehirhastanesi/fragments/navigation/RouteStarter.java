/*
 * Prepares the navigation fragment for a new destination, given either a single POI or a category.
 * It locks interaction, shows progress, switches to the route layout with navigationState 2 and
 * clears the earlier route, overlay and marker state. With a POI, it places that POI's marker,
 * moves to its floor and loads the floor image through FloorLoadCallback. With a category, it
 * places markers for every POI of the category, grouped by floor, and waits for the user's
 * position through PositionListener. With neither, or with an empty category, it shows the current
 * floor and posts an empty NavigationEvent.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.indoor.lib.data.managers.CartographyManager;
import app.core.indoor.lib.common.models.PoiMarker;

import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationEvent;

class RouteStarter implements Runnable {

    final NavigationFragment fragment;
    final Poi poi;
    final PoiCategory category;

    RouteStarter(NavigationFragment fragment, Poi poi, PoiCategory category) {
        this.fragment = fragment;
        this.poi = poi;
        this.category = category;
    }

    @Override
    public void run() {
        // interactionEnabled stays false until a dialog listener such as RouteBreachCancelListener
        // or DirectionBreachStopListener sets it back to true.
        fragment.interactionEnabled = false;
        fragment.setInteractionEnabled(fragment.interactionEnabled);
        fragment.setProgressVisible(true);
        fragment.positioningController.reset();
        fragment.searchLayout.setVisibility(View.GONE);
        fragment.routeLayout.setVisibility(View.VISIBLE);
        fragment.navigationState.set(2);
        fragment.routeOverlay.clear();

        fragment.positioningListener = null;
        fragment.routeMarkers.clear();
        fragment.clearRoute();
        fragment.clearPoiMarkers();

        // The POI takes precedence, so when both poi and category are given, the category is
        // ignored.
        if (poi != null) {
            Floor poiFloor = CartographyManager.getInstance().getFloor(
                    poi.getFloorIdentifier());
            Bitmap poiIcon = CartographyManager.getInstance().getCategoryIcon(poi.getCategory(), true);

            fragment.floorMarkers.clear();
            List<PoiMarker> poiMarkerList = new ArrayList<>();
            poiMarkerList.add(new PoiMarker(fragment.addPoiMarker(poi, poiIcon), poi));
            fragment.floorMarkers.put(poi.getFloorIdentifier(), poiMarkerList);
            LatLng poiLatLng = new LatLng(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
            fragment.currentLevel.set(poiFloor.getLevel());

            FloorLoadCallback floorLoadCallback = new FloorLoadCallback(RouteStarter.this, poiFloor, poiLatLng);
            CartographyManager.getInstance().loadFloorImage(floorLoadCallback, poiFloor.getLevel());
        } else if (category != null) {
            Bitmap categoryIcon = CartographyManager.getInstance().getCategoryIcon(category, true);
            Set<Poi> categoryPoi = CartographyManager.getInstance().getPoisOfCategory(category);

            fragment.floorMarkers.clear();
            // Markers are grouped by floor identifier, and a list is created the first time a
            // floor is seen; for example, three POIs on two floors give two keys.
            for (Poi categoryMarker : categoryPoi) {
                if (!fragment.floorMarkers.containsKey(categoryMarker.getFloorIdentifier())) {
                    fragment.floorMarkers.put(categoryMarker.getFloorIdentifier(), new ArrayList<PoiMarker>());
                }

                List<PoiMarker> markerList = fragment.floorMarkers.get(
                        categoryMarker.getFloorIdentifier());
                markerList.add(new PoiMarker(
                        fragment.addPoiMarker(categoryMarker, categoryIcon), categoryMarker));
            }

            if (!fragment.floorMarkers.isEmpty()) {
                fragment.positioningListener = new PositionListener(RouteStarter.this);
                // Without active positioning, the listener receives a connection failure at once,
                // which shows the category POIs, and is then cleared.
                if (!fragment.positioningController.isPositioningActive()) {
                    fragment.positioningListener.onConnectionFailed();
                    fragment.positioningListener = null;
                }
            } else {
                fragment.showFloor(fragment.currentLevel.get(), null);
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent());
            }
        } else {
            fragment.showFloor(fragment.currentLevel.get(), null);
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent());
        }
    }

}
