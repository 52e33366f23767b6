/*
 * Carries an integer code and a message for any SDK failure.
 */
package es.zaltaren.sdk.error;

/** An SDK failure: 3001 no connection, 0 bad data, 4011 refused credentials, else the HTTP status. */
public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: code 2001 with "No route between the points" prints as "2001: No route between
        // the points".
        return code + ": " + message;
    }
}
