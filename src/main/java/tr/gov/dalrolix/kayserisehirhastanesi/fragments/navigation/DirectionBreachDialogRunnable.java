/*
 * Shows a yes/no question dialog for a direction breach, replacing whatever dialog the fragment
 * holds. Before showing it, the runnable resets the route listener's progress counters to the
 * distance it was given. Yes goes to DirectionBreachRecalcListener and no goes to
 * DirectionBreachStopListener, and both read routeListener and indication back from this runnable.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import es.zaltaren.sdk.model.directions.Indication;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class DirectionBreachDialogRunnable implements Runnable {

    final RouteNavigationListener routeListener;
    final double distance;
    final Indication indication;

    DirectionBreachDialogRunnable(RouteNavigationListener routeListener, double distance, Indication indication) {
        this.routeListener = routeListener;
        this.distance = distance;
        this.indication = indication;
    }

    @Override
    public void run() {
        routeListener.fragment.dismissDialog();

        // stuckCount restarts at 0 and bestDistance takes the distance at the breach, so tracking
        // starts over from that value while the user decides.
        routeListener.stuckCount = 0;
        routeListener.bestDistance = distance;

        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.QUESTION);
        dialog.setHeader(routeListener.fragment.getString(R.string.dialog_header_directionbreach));
        dialog.setText(routeListener.fragment.getString(R.string.dialog_text_directionbreach));
        dialog.setPositiveButton(routeListener.fragment.getString(R.string.dialog_button_yes));
        dialog.setNegativeButton(routeListener.fragment.getString(R.string.dialog_button_no));
        dialog.setPositiveListener(new DirectionBreachRecalcListener(DirectionBreachDialogRunnable.this));
        dialog.setNegativeListener(new DirectionBreachStopListener(DirectionBreachDialogRunnable.this));
        // The dialog is stored on the fragment because both button listeners hide it through
        // fragment.dialog.
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }

}
