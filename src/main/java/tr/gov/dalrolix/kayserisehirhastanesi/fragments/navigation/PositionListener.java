/*
 * Reacts to positioning updates while a category search waits for the user's location. If the
 * connection fails, the position is still being calculated or the user is outside the building, it
 * falls back to showing all POIs of the category. When a location arrives, it picks the category
 * POI nearest to the user on the same floor. It then sets the fragment's current level to that
 * floor and loads its image through a PoiFloorCallback. If no such POI exists, it falls back to
 * the category view as well.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.location.Location;

import java.util.Set;

import app.core.indoor.lib.data.managers.CartographyManager;
import app.media.util.AppUtils;

class PositionListener implements NavigationFragment.PositioningListener {

    final RouteStarter starter;

    PositionListener(RouteStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onConnectionFailed() {
        Log.d(NavigationFragment.TAG, "connection failed");
        starter.fragment.showCategoryPois(starter.category);
    }

    @Override
    public void onPositionCalculating(String message) {
        Log.d(NavigationFragment.TAG, "user position calculating");
        starter.fragment.showCategoryPois(starter.category);
    }

    @Override
    public void onUserOutsideBuilding() {
        Log.d(NavigationFragment.TAG, "user not in building");
        starter.fragment.showCategoryPois(starter.category);
    }

    @Override
    public void onLocationChanged(Location location) {
        // RouteStarter keys floorMarkers by floor identifier and fills it with the category's
        // POIs, so a missing key means no category POI is on the user's floor.
        if (starter.fragment.floorMarkers.containsKey(location.getFloorIdentifier())) {
            // Pick the nearest POI of the category on the user's floor
            Poi nearestPoi = null;
            Double distanceToPoi = Double.MAX_VALUE;
            Set<Poi> pois = CartographyManager.getInstance().getPoisOfCategory(
                    starter.category);
            for (Poi poi : pois) {
                if (location.getFloorIdentifier().equals(poi.getFloorIdentifier())) {
                    Double distance = AppUtils.distanceBetween(location.getPosition(), poi.getPosition());
                    // A strict comparison keeps the first POI found when two are the same distance
                    // away, so ties depend on the set's iteration order.
                    if (distanceToPoi > distance) {
                        nearestPoi = poi;
                        distanceToPoi = distance;
                    }
                }
            }

            if (nearestPoi != null) {
                LatLng userLatLng = new LatLng(location.getPosition().getCoordinate().getLatitude(),
                        location.getPosition().getCoordinate().getLongitude());
                Floor userFloor = CartographyManager.getInstance().getFloor(location.getFloorIdentifier());
                // currentLevel is updated before the image loads, so it already names the user's
                // floor if loading fails.
                starter.fragment.currentLevel.set(userFloor.getLevel());

                PoiFloorCallback poiFloorCallback = new PoiFloorCallback(PositionListener.this, userFloor, userLatLng, nearestPoi);
                CartographyManager.getInstance().loadFloorImage(poiFloorCallback, userFloor.getLevel());
            } else {
                Log.d(NavigationFragment.TAG, "no poi found in same floor with user");
                starter.fragment.showCategoryPois(starter.category);
            }
        } else {
            Log.d(NavigationFragment.TAG, "no poi found in same floor with user");
            starter.fragment.showCategoryPois(starter.category);
        }
    }

}
