package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.RouteResetEvent;

class DirectionBreachRecalcListener implements DuoDialog.ButtonListener {

    final DirectionBreachDialogRunnable dialogRunnable;

    DirectionBreachRecalcListener(DirectionBreachDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick() {
        dialogRunnable.routeListener.fragment.dialog.hide();
        // The indication that raised the dialog becomes the listener's current one and is sent
        // with the route and language in RouteResetEvent.
        dialogRunnable.routeListener.indication = dialogRunnable.indication;
        org.greenrobot.eventbus.EventBus.getDefault().post(new RouteResetEvent(dialogRunnable.routeListener.route,
                dialogRunnable.routeListener.indication, dialogRunnable.routeListener.fragment.language));
    }

}
