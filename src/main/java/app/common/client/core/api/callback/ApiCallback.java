package app.common.client.core.api.callback;

/**
 * Callback that receives the outcome of a background call
 *
 * @param <T> Type of the successful result
 */
public interface ApiCallback<T> {

    /**
     * Called when the call succeeds
     *
     * @param response Result of the call
     */
    void onSuccess(T response);

    /**
     * Called when the call fails
     *
     * @param code    Error code (server errCode or a local ErrorCodes value)
     * @param message Error text
     */
    void onError(int code, String message);
}
