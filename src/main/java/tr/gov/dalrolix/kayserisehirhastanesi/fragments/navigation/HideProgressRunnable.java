/*
 * Hides the fragment's progress indicator; FloorLoadCallback posts it to the UI thread when a
 * floor image fails to load.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

class HideProgressRunnable implements Runnable {

    final FloorLoadCallback callback;

    HideProgressRunnable(FloorLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.starter.fragment.setProgressVisible(false);
    }

}
