/*
 * NavigationManager makes exactly one of these calls per position; after onDestinationReached none
 * follow until updates are requested again.
 */
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.navigation.NavigationProgress;

/** Hears the navigation along a route, on the thread that hands the navigation manager positions. */
public interface NavigationListener {

    void onDestinationReached();

    void onProgress(NavigationProgress navigationProgress);

    void onUserOutsideRoute();
}
