/*
 * Immutable request holding one NavigationPages value. Unlike the login and main page events, it
 * carries no arguments, and MAINACTIVITY sits among the pages it can name.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

/**
 * Asks NavigationActivity to show a page
 */
public class NavigationPageEvent {

    /**
     * Pages of NavigationActivity
     */
    public enum NavigationPages {
        MAP,
        SEARCH,
        MAINACTIVITY
    }

    private final NavigationPages page;

    /**
     * @param page Page to show
     */
    public NavigationPageEvent(NavigationPages page) {
        this.page = page;
    }

    public NavigationPages getPage() {
        return page;
    }
}
