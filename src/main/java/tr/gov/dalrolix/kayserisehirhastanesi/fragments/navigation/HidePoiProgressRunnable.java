/*
 * Hides the fragment's progress indicator; PoiFloorCallback posts it to the UI thread when loading
 * a floor image fails.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

class HidePoiProgressRunnable implements Runnable {

    final PoiFloorCallback callback;

    HidePoiProgressRunnable(PoiFloorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.positionListener.starter.fragment.setProgressVisible(false);
    }

}
