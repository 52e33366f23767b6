/*
 * The single parsing contract used by every JSON parser here; failures surface as JSONException.
 */
package es.zaltaren.sdk.communication.parsers;

import org.json.JSONException;

/** Turns response text into a value. */
public interface Parser<T> {
    T parse(String string) throws JSONException;
}
