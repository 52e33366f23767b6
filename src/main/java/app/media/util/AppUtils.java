/*
 * Static helpers used across the app: turning error codes into dialog texts, picking the UI
 * language, checking form input, hashing, shrinking picked images, building an image loader with
 * custom HTTPS trust, measuring distances and wording route steps. Most methods are independent
 * and keep no state. The exception is buildPicasso with caSocketFactory: they share three static
 * fields, so one Picasso instance is built lazily and its HTTPS socket factory is rebuilt only
 * when the array in SehirHastaneleriApp.caCertificate changes. getAppLanguage needs
 * PreferenceStore.init to have run first. Distances come in two kinds: geographic metres from
 * latitude and longitude, and flat metres in a building's cartesian frame.
 */
package app.media.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.common.client.core.api.callback.ApiCallback;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.shared.base.core.storage.prefs.PreferenceStore;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.InternetCheckTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.services.SehirHastaneleriApp;

/**
 * Static helpers shared by the screens, tasks and services
 */
public final class AppUtils {

    /**
     * Longest side, in pixels, of a picked image after compression
     */
    private static final int MAX_IMAGE_SIZE = 2048;
    /**
     * Mean earth radius in metres
     */
    private static final double EARTH_RADIUS = 6371000d;

    /**
     * The single Picasso instance, created on the first buildPicasso call and reused afterwards;
     * the synchronized method guards it with the class lock.
     */
    private static Picasso picasso;
    /**
     * The certificate array that the cached socketFactory was built from; it is compared by
     * reference with SehirHastaneleriApp.caCertificate to decide whether to rebuild.
     */
    private static byte[] socketFactoryCertificate;
    /**
     * Socket factory built from socketFactoryCertificate; it is only valid while that field still
     * matches the current certificate array.
     */
    private static SSLSocketFactory socketFactory;

    /**
     * Private so the class is used only through its static methods.
     */
    private AppUtils() {
    }

    /**
     * Maps a server errCode or a local ErrorCodes value to the dialog that shows it
     *
     * @param code Error code
     * @return Dialog type and texts; unknown codes give the general error
     */
    public static ErrorMessage getStyleByType(int code) {
        // Server codes each get their own texts and the local connection codes share two dialogs.
        // Every other value falls to the general error in the default branch, for example
        // JSON_ERROR (-5) or an unknown server code such as 150.
        switch (code) {
            case ErrorCodes.WRONG_CREDENTIALS:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_error_credentials, R.string.dialog_text_error_credentials);
            case ErrorCodes.WRONG_SMS_CODE:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_error_sms_code, R.string.dialog_text_error_sms_code);
            case ErrorCodes.ACCOUNT_EXISTS:
                return new ErrorMessage(DuoDialog.DialogType.WARNING, R.string.dialog_header_error_account_exists, R.string.dialog_text_error_account_exists);
            case ErrorCodes.NOT_FOUND:
                return new ErrorMessage(DuoDialog.DialogType.WARNING, R.string.dialog_header_error_not_found, R.string.dialog_text_error_not_found);
            case ErrorCodes.INVALID_KEY:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_error_invalid_key, R.string.dialog_text_error_invalid_key);
            case ErrorCodes.CHECKIN_REFUSED:
                return new ErrorMessage(DuoDialog.DialogType.WARNING, R.string.dialog_header_error_checkin_refused, R.string.dialog_text_error_checkin_refused);
            case ErrorCodes.INVALID_REQUEST:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_error_invalid_request, R.string.dialog_text_error_invalid_request);
            // Both local no-internet codes show the same warning.
            case ErrorCodes.NO_INTERNET:
            case ErrorCodes.NO_INTERNET_CONNECTION:
                return new ErrorMessage(DuoDialog.DialogType.WARNING, R.string.dialog_header_error_no_internet, R.string.dialog_text_error_no_internet);
            // Malformed URL, protocol and I/O failures are all shown as one connection error.
            case ErrorCodes.MALFORMED_URL:
            case ErrorCodes.PROTOCOL_ERROR:
            case ErrorCodes.IO_ERROR:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_error_connection, R.string.dialog_text_error_connection);
            default:
                return new ErrorMessage(DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error);
        }
    }

    /**
     * @param context Any context of the app
     * @return Language stored in pref hawkLanguage, else TR for a Turkish device, else EN
     */
    public static ELanguage getAppLanguage(Context context) {
        // The preference holds an ELanguage constant name; valueOf is case sensitive, so only an
        // exact name such as "TR" restores a saved choice.
        String stored = PreferenceStore.get("hawkLanguage", null);
        if (stored != null) {
            try {
                return ELanguage.valueOf(stored);
            } catch (IllegalArgumentException e) {
                // An unknown stored name falls back to the device language.
            }
        }
        // Any device language other than Turkish, for example German, gives EN.
        Locale locale = context.getResources().getConfiguration().locale;
        return "tr".equals(locale.getLanguage()) ? ELanguage.TR : ELanguage.EN;
    }

    /**
     * @return New calendar at the current time whose week starts on Monday
     */
    public static Calendar getMondayFirstCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Only week-based fields such as WEEK_OF_YEAR depend on this setting; the current date and
        // time are unchanged.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    /**
     * @return True for a 9 or 11 character id
     */
    public static boolean isLengthNineOrEleven(String text) {
        // Only the length is checked, so letters pass; null and the empty string give false.
        return text != null && (text.length() == 9 || text.length() == 11);
    }

    public static boolean isLengthAtLeastSix(String text) {
        return text != null && text.length() >= 6;
    }

    public static boolean isLengthAtLeastTwo(String text) {
        return text != null && text.length() >= 2;
    }

    /**
     * @return True for a number of 10 digits, 11 digits starting with 0 or 12 digits starting
     * with 90
     */
    public static boolean isValidPhoneNumber(String phone) {
        // matches needs the whole string to fit: "5321234567", "05321234567" and "905321234567"
        // pass, while spaces, a plus sign or a 0 right after the prefix fail.
        return phone != null && phone.matches("(90|0)?[1-9][0-9]{9}");
    }

    public static boolean isValidEmail(String email) {
        // The null check comes first because matcher would throw on null.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * @return True for an existing date written dd-MM-yyyy
     */
    public static boolean isValidDate(String date) {
        // The pattern rejects other separators and short fields such as 1-2-2020 before any
        // parsing.
        if (date == null || !date.matches("[0-9]{2}-[0-9]{2}-[0-9]{4}"))
            return false;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // In lenient mode 31-02-2020 would roll over into March; strict parsing rejects it, while
        // 29-02-2020 passes as a leap day.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isEmptyOrNull(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it
     *
     * @param stream Stream to read
     * @return Text of the stream
     * @throws IOException when the stream can not be read
     */
    public static String readStream(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so the loop copies every chunk of up
            // to 8192 bytes.
            while ((count = stream.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // All bytes are joined before decoding, so a UTF-8 character split across two reads
            // still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading throws, so callers must not use it
            // afterwards.
            stream.close();
        }
    }

    /**
     * @param text Text to encode (a password)
     * @return Base64 (no line breaks) of the SHA-256 digest of the UTF-8 text
     */
    public static String base64Encode(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // A null text throws NullPointerException here. The same text always gives the same
        // result, 44 characters long, because a 32-byte digest encodes to 44 Base64 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * @return Lower case hex of the SHA-256 digest of the current UTC date written yyyyMMdd
     */
    public static String computeDailyKey() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // With UTC every device computes the same key for a given day; the key changes at midnight
        // UTC, not at local midnight.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(format.format(new Date()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies a picked image, scaled down and compressed to JPEG, into the cache folder
     *
     * @param context Any context of the app
     * @param uri     Picked image
     * @return Path of the copy, or null when the image can not be read or written
     */
    public static String compressImageAndSave(Context context, Uri uri) {
        if (uri == null)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            try {
                // If the data is not an image, outWidth and outHeight stay -1, so the sample size
                // stays 1 and the second pass gives null.
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sampleSize = 1;
            // Doubles the sample size until the longest side fits. For a 5000x3000 image, 2 gives
            // 2500, still over 2048, and 4 gives 1250, so the image decodes at about 1250x750.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIZE)
                sampleSize *= 2;
            // New options turn inJustDecodeBounds off, so the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            in = context.getContentResolver().openInputStream(uri);
            // The stream is opened again because the first pass used up and closed the first one;
            // a provider that returns null gives null.
            if (in == null)
                return null;
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // decodeStream gives null for data it can not decode.
            if (bitmap == null)
                return null;

            // The name comes from the current time, so each call writes a new file in the app
            // cache.
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 90 of 100; a false result from compress also gives null.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    return null;
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * @param context Any context of the app
     * @return Picasso instance whose HTTPS connections trust the hospital CA
     * (SehirHastaneleriApp.caCertificate)
     */
    public static synchronized Picasso buildPicasso(Context context) {
        // Only the first call builds; later calls return the same instance whatever context they
        // pass.
        if (picasso == null) {
            // The application context is kept so this long-lived instance does not hold on to an
            // activity.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            picasso = new Picasso.Builder(appContext).downloader(new UrlConnectionDownloader(appContext) {
                @Override
                protected HttpURLConnection openConnection(Uri uri) throws IOException {
                    HttpURLConnection connection = super.openConnection(uri);
                    // Requested for every connection, so a certificate loaded after Picasso was
                    // built still takes effect; while it is null, the connection keeps the default
                    // trust.
                    SSLSocketFactory factory = caSocketFactory();
                    if (connection instanceof HttpsURLConnection && factory != null)
                        ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                    return connection;
                }
            }).build();
        }
        return picasso;
    }

    /**
     * @return Socket factory trusting only the hospital CA, or null while it is not loaded
     */
    private static synchronized SSLSocketFactory caSocketFactory() {
        // Read on every call because the application can replace the array at any time.
        byte[] certificate = SehirHastaneleriApp.caCertificate;
        if (certificate == null)
            return null;
        // Reference comparison: a new array triggers a rebuild, but changed bytes inside the same
        // array do not.
        if (certificate != socketFactoryCertificate) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store; this must happen before any entry
                // can be added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate)));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers take this key store, which holds a single certificate, as
                // their only source of trusted roots.
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                socketFactory = sslContext.getSocketFactory();
                // Recorded only after the factory is built, so a failed attempt is tried again on
                // the next call.
                socketFactoryCertificate = certificate;
            } catch (GeneralSecurityException | IOException e) {
                // On a certificate that can not be parsed, the caller gets null and that
                // connection keeps the default trust.
                return null;
            }
        }
        return socketFactory;
    }

    /**
     * Great-circle distance between two coordinates (note the argument order: both latitudes
     * first)
     *
     * @return Distance in metres
     */
    public static double calculateDistance(double lat1, double lat2, double lon1, double lon2) {
        // Haversine formula: for one degree of latitude, dLat is 0.017453 rad, a is about 7.6e-5
        // and the result is about 111195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 gives the central angle in radians, and multiplying by the radius turns it into
        // metres.
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Checks the connection in the background: online gives onSuccess(null), offline
     * onError(ErrorCodes.NO_INTERNET, ..)
     *
     * @param context  Any context of the app
     * @param callback Callback told the outcome
     */
    public static void runIfOnline(Context context, ApiCallback<Void> callback) {
        // The thread pool executor lets the check run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor; the result reaches callback through
        // InternetCheckTask.
        new InternetCheckTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Distance on a floor between (x, y) and the position of a fix, both in the building's cartesian
     * frame
     *
     * @return Distance in metres
     */
    public static double distanceToLocation(double x, double y, Location location) {
        // Passes the fix's position to distanceToPoint; floors are never compared.
        return distanceToPoint(x, y, location.getPosition());
    }

    /**
     * @return Distance in metres on a floor between (x, y) and the point's cartesian position
     */
    public static double distanceToPoint(double x, double y, Point point) {
        CartesianCoordinate position = point.getCartesianCoordinate();
        // Plain straight-line distance: from (0, 0) to a point at (3, 4) it gives 5.
        return Math.hypot(position.getX() - x, position.getY() - y);
    }

    /**
     * @return Distance in metres between the cartesian positions of two points of one floor
     */
    public static double distanceBetween(Point a, Point b) {
        // The order of the two points does not matter, because the result is symmetric.
        return distanceToPoint(a.getCartesianCoordinate().getX(), a.getCartesianCoordinate().getY(), b);
    }

    /**
     * Sentence shown and spoken for an indication, e.g. "Turn left and go 60 metres"
     *
     * @param context  Any context of the app
     * @param language Language of the sentence
     * @param indication Indication of a route
     * @return The sentence; distances rounded to metres
     */
    public static String buildInstruction(Context context, ELanguage language, Indication indication) {
        // A copy is changed, so the app's own configuration keeps its locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(language.getLocale());
        // Strings from this context come from the chosen language's resources, whatever the device
        // language is.
        Context localized = context.createConfigurationContext(configuration);
        // Math.round rounds halves up, so 59.5 m reads as 60 and 0.4 m as 0.
        int metres = (int) Math.round(indication.getDistance());
        // Calling equals on the constant means a null type just fails the test; END and
        // CHANGE_FLOOR are checked before orientation, so their orientation is ignored.
        if (Indication.Action.END.equals(indication.getIndicationType()))
            return localized.getString(R.string.instruction_end);
        if (Indication.Action.CHANGE_FLOOR.equals(indication.getIndicationType())) {
            int levels = indication.getDistanceToNextLevel();
            // Zero or a positive level count reads as going up; -2 reads as going down 2 floors.
            return localized.getString(levels >= 0 ? R.string.instruction_floor_up : R.string.instruction_floor_down, Math.abs(levels));
        }
        // Any orientation other than left, right and backward, such as straight ahead, uses the
        // go-ahead text.
        switch (indication.getOrientationType()) {
            case LEFT:
                return localized.getString(R.string.instruction_turn_left, metres);
            case RIGHT:
                return localized.getString(R.string.instruction_turn_right, metres);
            case BACKWARD:
                return localized.getString(R.string.instruction_turn_back, metres);
            default:
                return localized.getString(R.string.instruction_go_ahead, metres);
        }
    }
}
