/*
 * Immutable carrier of one EState value. The constants mix two working states and a stop request
 * with several failure causes. Only the state itself travels, with no detail or message attached.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

/**
 * State change of NavigationService
 */
public class NavigationServiceEvent {

    /**
     * States of the navigation service
     */
    public enum EState {
        NAVIGATION_SERVICE_CALCULATING,
        NAVIGATION_SERVICE_WORKING,
        ERROR_OCCURED,
        BUILDING_IDENTIFIER_NOT_ERCEIVED,
        INFO_REQUEST_FAILED,
        NO_INTERNET_CONNECTION,
        PERMISSION_NOT_GIVEN,
        STOP_REQUEST_RECEIVED
    }

    private final EState state;

    /**
     * @param state New state of the service
     */
    public NavigationServiceEvent(EState state) {
        this.state = state;
    }

    public EState getState() {
        return state;
    }
}
