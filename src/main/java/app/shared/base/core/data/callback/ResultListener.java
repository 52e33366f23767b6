package app.shared.base.core.data.callback;

/**
 * Listener that receives the choice made on a page
 */
public interface ResultListener {

    /**
     * Called with the chosen values
     *
     * @param objects Chosen values
     */
    void onResult(Object... objects);

    /**
     * Called when the page is left without a choice
     */
    void onCancel();
}
