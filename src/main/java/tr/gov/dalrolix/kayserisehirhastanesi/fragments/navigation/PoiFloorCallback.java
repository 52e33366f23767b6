/*
 * Receives the floor image that PositionListener requested for the user's floor after picking the
 * nearest POI of a category. On success it shows the floor with the user's position, selects it,
 * opens the nearest POI's details and posts a NavigationEvent for that POI and the building. On
 * error it logs the message and hides the progress indicator on the UI thread.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;

import app.core.indoor.lib.data.managers.FloorLoader;
import app.core.indoor.lib.common.models.FloorData;

import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationEvent;

class PoiFloorCallback implements FloorLoader.Callback {

    final PositionListener positionListener;
    final Floor floor;
    final LatLng latLng;
    final Poi poi;

    PoiFloorCallback(PositionListener positionListener, Floor floor, LatLng latLng, Poi poi) {
        this.positionListener = positionListener;
        this.floor = floor;
        this.latLng = latLng;
        this.poi = poi;
    }

    @Override
    public void onFloorLoaded(FloorData data) {
        positionListener.starter.fragment.showFloorMap(data.getImage(), floor.getLevel(), latLng, null);
        positionListener.starter.fragment.selectFloor(floor);
        // The details are opened for the chosen POI, while the map position passed above is the
        // user's, not the POI's.
        positionListener.starter.fragment.showPoiDetails(poi, null);
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(poi, positionListener.starter.fragment.building));
    }

    @Override
    public void onError(String error) {
        Log.d(NavigationFragment.TAG, error);
        positionListener.starter.fragment.getActivity().runOnUiThread(new HidePoiProgressRunnable(PoiFloorCallback.this));
    }

}
