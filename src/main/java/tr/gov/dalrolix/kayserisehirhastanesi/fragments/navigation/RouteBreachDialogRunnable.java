/*
 * Runs when the route is breached. It resets positioning, switches the fragment from the route
 * layout back to the search layout and asks a yes/no question in a dialog. Yes is handled by
 * RouteBreachConfirmListener, which requests a new route, and no by RouteBreachCancelListener;
 * each reads routeListener back from this runnable.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class RouteBreachDialogRunnable implements Runnable {

    final RouteNavigationListener routeListener;

    RouteBreachDialogRunnable(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void run() {
        routeListener.fragment.positioningController.reset();
        routeListener.fragment.searchLayout.setVisibility(View.VISIBLE);
        routeListener.fragment.routeLayout.setVisibility(View.GONE);
        // The previous dialog is dismissed before the new one takes its place in fragment.dialog,
        // which both button listeners hide.
        routeListener.fragment.dismissDialog();
        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.QUESTION);
        dialog.setHeader(routeListener.fragment.getString(R.string.dialog_header_routebreach));
        dialog.setText(routeListener.fragment.getString(R.string.dialog_text_routebreach));
        dialog.setPositiveButton(routeListener.fragment.getString(R.string.dialog_button_yes));
        dialog.setNegativeButton(routeListener.fragment.getString(R.string.dialog_button_no));
        dialog.setPositiveListener(
                new RouteBreachConfirmListener(RouteBreachDialogRunnable.this));
        dialog.setNegativeListener(
                new RouteBreachCancelListener(RouteBreachDialogRunnable.this));
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }

}
