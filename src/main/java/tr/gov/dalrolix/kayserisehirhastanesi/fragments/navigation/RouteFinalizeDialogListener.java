/*
 * Handles the OK button of the route-finalize dialog shown by SuccessDialogRunnable. It dismisses
 * the dialog through the fragment and then finishes the route with the fragment's currently
 * selected target.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

class RouteFinalizeDialogListener implements DuoDialog.ButtonListener {

    final SuccessDialogRunnable successDialog;

    RouteFinalizeDialogListener(SuccessDialogRunnable successDialog) {
        this.successDialog = successDialog;
    }

    @Override
    public void onClick() {
        successDialog.routeListener.fragment.dismissDialog();
        successDialog.routeListener.fragment.finishRoute(
                successDialog.routeListener.fragment.selectedTarget);
    }

}
