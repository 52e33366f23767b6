/*
 * Handles the no answer to the direction-breach question by dropping the current navigation and
 * returning the fragment to its search state. It stops positioning and SDK navigation updates and
 * posts an empty RouteResetEvent. It then brings back the start button and search layout, clears
 * the route, overlay, markers and positioning listener, resets the camera and reselects the floor
 * at the current level.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.view.View;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;

import app.core.indoor.lib.data.managers.CartographyManager;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.RouteResetEvent;

class DirectionBreachStopListener implements DuoDialog.ButtonListener {

    final DirectionBreachDialogRunnable dialogRunnable;

    DirectionBreachStopListener(DirectionBreachDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick() {
        dialogRunnable.routeListener.fragment.dialog.hide();
        dialogRunnable.routeListener.fragment.positioningController.reset();
        ZaltarenSdk.navigationManager().removeUpdates();
        // This RouteResetEvent carries no route, indication or language, unlike the one posted by
        // DirectionBreachRecalcListener.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RouteResetEvent());

        dialogRunnable.routeListener.fragment.currentNavigation = null;
        dialogRunnable.routeListener.fragment.interactionEnabled = true;
        dialogRunnable.routeListener.fragment.startButton.setVisibility(View.VISIBLE);
        dialogRunnable.routeListener.fragment.startButton.setEnabled(true);
        dialogRunnable.routeListener.fragment.searchLayout.setVisibility(View.VISIBLE);
        dialogRunnable.routeListener.fragment.routeLayout.setVisibility(View.GONE);
        // navigationState goes to 1 together with the search layout; RouteStarter sets 2 when it
        // switches to the route layout.
        dialogRunnable.routeListener.fragment.navigationState.set(1);
        dialogRunnable.routeListener.fragment.clearRoute();
        dialogRunnable.routeListener.fragment.clearPoiMarkers();
        dialogRunnable.routeListener.fragment.routeOverlay.clear();

        dialogRunnable.routeListener.fragment.positioningListener = null;
        dialogRunnable.routeListener.fragment.routeMarkers.clear();
        dialogRunnable.routeListener.fragment.floorMarkers.clear();
        dialogRunnable.routeListener.fragment.resetMapCamera();
        // currentLevel is not changed here, so the floor that gets reselected is the level the
        // user was last on.
        Floor floor = CartographyManager.getInstance().getFloorByLevel(
                dialogRunnable.routeListener.fragment.currentLevel.get());
        dialogRunnable.routeListener.fragment.selectFloor(floor);
    }

}
