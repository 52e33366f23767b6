/*
 * Receives the floor image that RouteStarter requested for a single destination POI. On success it
 * shows that floor with the POI's position, selects the floor and posts a NavigationEvent with the
 * POI and building. On error it logs the message and hides the progress indicator on the UI
 * thread.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;

import app.core.indoor.lib.data.managers.FloorLoader;
import app.core.indoor.lib.common.models.FloorData;

import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationEvent;

class FloorLoadCallback implements FloorLoader.Callback {

    final RouteStarter starter;
    final Floor floor;
    final LatLng latLng;

    FloorLoadCallback(RouteStarter starter, Floor floor, LatLng latLng) {
        this.starter = starter;
        this.floor = floor;
        this.latLng = latLng;
    }

    @Override
    public void onFloorLoaded(FloorData data) {
        starter.fragment.showFloorMap(data.getImage(), floor.getLevel(), latLng, null);
        starter.fragment.selectFloor(floor);
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(starter.poi, starter.fragment.building));
    }

    @Override
    public void onError(String error) {
        Log.d(NavigationFragment.TAG, error);
        // Only the error path hides the progress indicator in this class; onFloorLoaded does not
        // hide it.
        starter.fragment.getActivity().runOnUiThread(new HideProgressRunnable(FloorLoadCallback.this));
    }

}
