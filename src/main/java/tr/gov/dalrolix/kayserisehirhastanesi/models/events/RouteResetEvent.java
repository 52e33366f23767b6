/*
 * Immutable trio of a route, the current indication and the ELanguage whose locale voices it. All
 * three are fixed at construction and are never checked.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;

import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;

/**
 * The indication to show and speak for a route, or (all null) the end of the navigation
 */
public class RouteResetEvent {

    private final Route route;
    private final Indication indication;
    private final ELanguage language;

    /**
     * The navigation ended
     */
    public RouteResetEvent() {
        this(null, null, null);
    }

    /**
     * Values are stored as given, so passing a null route here makes the event look the same as
     * the end-of-navigation signal.
     */
    public RouteResetEvent(Route route, Indication indication, ELanguage language) {
        this.route = route;
        this.indication = indication;
        this.language = language;
    }

    public Route getRoute() {
        return route;
    }

    public Indication getIndication() {
        return indication;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
