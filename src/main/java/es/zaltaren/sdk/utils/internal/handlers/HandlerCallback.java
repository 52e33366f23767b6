/*
 * Base for handler wrappers that pass both outcomes on to another handler unchanged; the target is
 * held as a raw type, so a result of type T can be handed to a handler of any type.
 */
package es.zaltaren.sdk.utils.internal.handlers;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** Forwards both outcomes to the target handler; subclasses replace onSuccess. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class HandlerCallback<T> implements Handler<T> {
    private final Handler target;

    public HandlerCallback(Handler<?> target) {
        this.target = target;
    }

    @Override
    public void onSuccess(T data) {
        target.onSuccess(data);
    }

    @Override
    public void onFailure(Error error) {
        target.onFailure(error);
    }
}
