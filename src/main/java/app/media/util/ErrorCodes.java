/*
 * Integer error codes: negative values for failures found locally, positive ones matching the
 * server's errCode. AppUtils.getStyleByType turns them into dialogs. Every server code and every
 * connection code gets its own texts. The other local codes, such as GENERAL_ERROR or
 * JSON_PARSING_EXCEPTION, show the general error.
 */
package app.media.util;

/**
 * Local error codes passed to ApiCallback.onError. They are negative, so they never collide with
 * the server's errCode values (101-107).
 */
public final class ErrorCodes {

    public static final int MALFORMED_URL = -1;
    public static final int PROTOCOL_ERROR = -2;
    public static final int IO_ERROR = -3;
    public static final int GENERAL_ERROR = -4;
    public static final int JSON_ERROR = -5;
    public static final int TASK_INTERRUPTED = -6;
    public static final int NO_INTERNET = -7;
    public static final int NO_INTERNET_CONNECTION = -8;
    public static final int BUILDING_INFO_FAILED = -9;
    public static final int TEXTTOSPEECH_FAILED = -10;
    public static final int JSON_PARSING_EXCEPTION = -11;

    /**
     * Server errCode values
     */
    public static final int WRONG_CREDENTIALS = 101;
    public static final int WRONG_SMS_CODE = 102;
    public static final int ACCOUNT_EXISTS = 103;
    public static final int NOT_FOUND = 104;
    public static final int INVALID_KEY = 105;
    public static final int CHECKIN_REFUSED = 106;
    public static final int INVALID_REQUEST = 107;

    private ErrorCodes() {
    }
}
