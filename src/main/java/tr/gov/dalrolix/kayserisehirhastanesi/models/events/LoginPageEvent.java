/*
 * Immutable request naming one LoginPages value plus positional arguments whose meaning depends on
 * the page. The varargs array is kept and returned as it is, so a call with no extra arguments
 * yields an empty array.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

/**
 * Asks LoginActivity to show a page
 */
public class LoginPageEvent {

    /**
     * Pages of LoginActivity
     */
    public enum LoginPages {
        SIGNIN,
        SIGNUP,
        REMINDER,
        CONFIRMATION,
        RESET,
        STARTACTIVITY
    }

    private final LoginPages page;
    private final Object[] parameters;

    /**
     * @param page       Page to show
     * @param parameters Arguments of the page
     */
    public LoginPageEvent(LoginPages page, Object... parameters) {
        this.page = page;
        this.parameters = parameters;
    }

    public LoginPages getPage() {
        return page;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
