package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

/**
 * onCancel() always sets cameraMode to 0. onFinish() does so only when it is 1, leaving any other
 * mode unchanged.
 */
class CameraMoveListener implements com.google.android.gms.maps.GoogleMap.CancelableCallback {

    final RouteNavigationListener routeListener;

    CameraMoveListener(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void onCancel() {
        routeListener.fragment.cameraMode.set(0);
    }

    @Override
    public void onFinish() {
        if (routeListener.fragment.cameraMode.get() == 1) {
            routeListener.fragment.cameraMode.set(0);
        }
    }

}
