/*
 * Immutable request for one MainPages value with page-specific positional arguments. Receivers
 * must know the expected order and types for each page, because nothing here checks them.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

/**
 * Asks MainActivity to show a page
 */
public class MainPageEvent {

    /**
     * Pages of MainActivity
     */
    public enum MainPages {
        SPLASH_SCREEN,
        APPOINTMENT,
        APPOINTMENTDETEAIL,
        PHARMACY,
        PHARMACYSEARCH,
        PHARMACYDETAIL,
        STARTLOGIN,
        CITYLIST,
        DISTRICTLIST,
        HOSPITALDETAIL,
        NAVIGATION,
        KIOSK,
        PROFILEEDIT,
        EXIT
    }

    private final MainPages page;
    /**
     * The varargs array is stored without copying. It is empty when no arguments are given and
     * null only if null is passed explicitly.
     */
    private final Object[] args;

    /**
     * @param page Page to show
     * @param args Arguments of the page
     */
    public MainPageEvent(MainPages page, Object... args) {
        this.page = page;
        this.args = args;
    }

    public MainPages getPage() {
        return page;
    }

    public Object[] getArgs() {
        return args;
    }
}
