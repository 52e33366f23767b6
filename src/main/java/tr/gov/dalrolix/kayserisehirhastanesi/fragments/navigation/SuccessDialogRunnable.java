/*
 * Shows the route-finalize success dialog. It resets positioning, switches from the route layout
 * to the search layout, replaces any current dialog and shows one with only an OK button. OK is
 * handled by RouteFinalizeDialogListener, which finishes the route for the selected target.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.view.View;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class SuccessDialogRunnable implements Runnable {

    final RouteNavigationListener routeListener;

    SuccessDialogRunnable(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void run() {
        routeListener.fragment.positioningController.reset();
        routeListener.fragment.searchLayout.setVisibility(View.VISIBLE);
        routeListener.fragment.routeLayout.setVisibility(View.GONE);
        routeListener.fragment.dismissDialog();
        DuoDialog dialog = new DuoDialog(routeListener.fragment.getActivity(), DuoDialog.DialogType.SUCCESS);
        dialog.setHeader(routeListener.fragment.getString(R.string.dialog_header_routefinalize));
        dialog.setText(routeListener.fragment.getString(R.string.dialog_text_routefinalize));
        dialog.setPositiveButton(routeListener.fragment.getString(R.string.dialog_button_ok));
        // Only the positive button is shown, so no negative listener is registered.
        dialog.setNegativeVisible(false);
        dialog.setPositiveListener(
                new RouteFinalizeDialogListener(SuccessDialogRunnable.this));
        routeListener.fragment.dialog = dialog;
        routeListener.fragment.dialog.show();
    }

}
