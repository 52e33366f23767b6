/*
 * Handles the yes answer to the route-breach question. It hides the dialog and requests a new
 * route to the same destination, keeping the accessible setting of the current route's request.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class RouteBreachConfirmListener implements DuoDialog.ButtonListener {

    final RouteBreachDialogRunnable routeBreachRunnable;

    RouteBreachConfirmListener(RouteBreachDialogRunnable routeBreachRunnable) {
        this.routeBreachRunnable = routeBreachRunnable;
    }

    @Override
    public void onClick() {
        routeBreachRunnable.routeListener.fragment.dialog.hide();
        routeBreachRunnable.routeListener.fragment.requestRoute(
                routeBreachRunnable.routeListener.destination,
                routeBreachRunnable.routeListener.route.getRequest().isAccessible());
    }

}
