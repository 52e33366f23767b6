/*
 * Shows a plain message dialog with the given header and text. Any dialog the fragment holds is
 * dismissed first, and the new one then replaces it in fragment.dialog, so the fragment keeps
 * track of one dialog at a time.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.MessageDialog;

class MessageDialogRunnable implements Runnable {

    final RouteNavigationListener routeListener;
    final String header;
    final String text;

    MessageDialogRunnable(RouteNavigationListener routeListener, String header, String text) {
        this.routeListener = routeListener;
        this.header = header;
        this.text = text;
    }

    @Override
    public void run() {
        routeListener.fragment.dismissDialog();
        MessageDialog messageDialog = new MessageDialog(routeListener.fragment.getActivity());
        messageDialog.setHeader(header);
        messageDialog.setMessage(text);
        routeListener.fragment.dialog = messageDialog;
        routeListener.fragment.dialog.show();
    }

}
