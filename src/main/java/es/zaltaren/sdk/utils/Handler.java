/*
 * Callback pair for asynchronous SDK results; EMPTY_HANDLER is typed Handler<Object> and discards
 * whatever it receives, for callers that want no outcome.
 */
package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/** Receives the result of an asynchronous SDK call: the value or the error. */
public interface Handler<T> {

    /** Ignores both outcomes. */
    Handler<Object> EMPTY_HANDLER = new Handler<Object>() {
        @Override
        public void onSuccess(Object data) {
        }

        @Override
        public void onFailure(Error error) {
        }
    };

    void onSuccess(T data);

    void onFailure(Error error);
}
