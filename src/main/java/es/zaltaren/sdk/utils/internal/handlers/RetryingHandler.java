/*
 * Declares no behaviour of its own, so as shown both outcomes reach the target unchanged.
 */
package es.zaltaren.sdk.utils.internal.handlers;

import es.zaltaren.sdk.utils.Handler;

/** A forwarding handler whose users replace onFailure with a retry. */
public class RetryingHandler<T> extends HandlerCallback<T> {
    public RetryingHandler(Handler<T> target) {
        super(target);
    }
}
