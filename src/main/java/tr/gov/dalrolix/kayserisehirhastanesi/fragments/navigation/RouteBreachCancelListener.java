/*
 * Handles the no answer to the route-breach question. It hides the dialog and gives back the start
 * button and map interaction, while leaving the search layout that RouteBreachDialogRunnable
 * already showed.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class RouteBreachCancelListener implements DuoDialog.ButtonListener {

    final RouteBreachDialogRunnable routeBreachRunnable;

    RouteBreachCancelListener(RouteBreachDialogRunnable routeBreachRunnable) {
        this.routeBreachRunnable = routeBreachRunnable;
    }

    @Override
    public void onClick() {
        routeBreachRunnable.routeListener.fragment.dialog.hide();
        routeBreachRunnable.routeListener.fragment.startButton.setVisibility(View.VISIBLE);
        routeBreachRunnable.routeListener.fragment.startButton.setEnabled(true);
        routeBreachRunnable.routeListener.fragment.interactionEnabled = true;
    }

}
