package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

/**
 * l() always sets cameraMode to 0. q() does so only when it is 1, leaving any other mode
 * unchanged.
 */
class CameraMoveListener implements com.google.android.gms.maps.c_2.a_2 {

    final RouteNavigationListener routeListener;

    CameraMoveListener(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void l() {
        routeListener.fragment.cameraMode.set(0);
    }

    @Override
    public void q() {
        if (routeListener.fragment.cameraMode.get() == 1) {
            routeListener.fragment.cameraMode.set(0);
        }
    }

}
