package app.shared.base.core.data.callback;

/**
 * Listener told when a page is left
 */
public interface ExitListener {

    /**
     * Called when the page exits
     */
    void onExit();
}
