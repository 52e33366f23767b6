/*
 * Runs a started Android service that tracks the user indoors through a beacon-based positioning
 * SDK and raises notifications along the way. A START command checks the building id, location
 * permission and connectivity, loads the building's info, then registers a location listener. Each
 * fix is posted on EventBus, and the first good in-building fix also fetches the subscriber's
 * appointments to show today's. Fixes near notification events on the current floor raise one
 * notification each. Lifecycle states go out as sticky NavigationServiceEvent posts, and every
 * failure or STOP ends in stopWithState.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import lib.app.shared.core.data.loaders.BuildingInfoLoader;
import app.shared.base.core.storage.prefs.PreferenceStore;
import app.api.response.AppointmentsResponse;
import app.api.model.Appointment;
import app.api.model.UserAccount;
import app.common.client.core.api.callback.ApiCallback;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentListTask;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.receivers.NavigationActionReceiver;

public class NavigationService extends Service {
    /**
     * Tag for every Log.d call in the service.
     */
    private static final String logTag = NavigationService.class.getSimpleName();

    /**
     * Set in onCreate from the stored preference, TR by default; the notification builders use it
     * for the resource locale and the event HTML markers.
     */
    private ELanguage language;
    /**
     * Read once in onCreate with an empty-string default; START stops the service when it is
     * empty.
     */
    private String buildingIdentifier;

    /**
     * Guards the START flow so only one connectivity check and building load runs at a time; set
     * by getAndSet(true) on START and cleared on STOP or any START failure.
     */
    private AtomicBoolean commandRunning = new AtomicBoolean(false);
    /**
     * Becomes true on the first good in-building fix so appointments are fetched once; the
     * appointment request's error handler resets it so a later fix retries.
     */
    private AtomicBoolean navigationWorking = new AtomicBoolean(false);

    /**
     * Filled by hasSubscriber(); showAppointmentNotification reads its language, so that method
     * must only run after hasSubscriber() returned true.
     */
    private UserAccount subscriber = null;

    /**
     * Set by fetchBuildingInfo before startLocationUpdates runs; the listener and the notification
     * builders read its building identifier and custom fields.
     */
    private BuildingInfo buildingInfo;
    /**
     * Overwritten with the last fix from the fused location callback.
     */
    private Location lastLocation;

    /**
     * Notification-category events grouped by floor id string; entries are removed as they fire,
     * so each event notifies at most once per load.
     */
    private Map<String, Set<ZaltarenEvent>> floorEvents;

    /**
     * "HH:mm" formatter in GMT, built in initialize().
     */
    private SimpleDateFormat timeFormat;

    /**
     * Created once by initLocationCallback.
     */
    private LocationCallback locationCallback;
    /**
     * High-accuracy fused request built once by initLocationRequest.
     */
    private LocationRequest locationRequest;
    /**
     * Settings request wrapping locationRequest, built by buildFusedRequest.
     */
    private LocationSettingsRequest fusedLocationRequest;

    /**
     * Holds the positioning listener while it is registered; null means no updates are requested.
     */
    private LocationListener locationListener;
    /** Picasso holds its targets weakly, so the event image's target is kept here until it answers. */
    private Target eventImageTarget;

    /**
     * Reads the stored account and caches it in subscriber as a side effect, so callers can use
     * the field right after a true result.
     */
    public boolean hasSubscriber() {
        Log.d(logTag, "subscriber id check");
        subscriber = PreferenceStore.get("hawkSubscriber", null);
        return subscriber != null;
    }

    /**
     * Only started with commands, never bound, so binding yields no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a custom-layout notification for one appointment with two buttons that send
     * broadcasts to NavigationActionReceiver.
     */
    private void showAppointmentNotification(Appointment appointment) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel");

        Intent receiverIntent = new Intent(this, NavigationActionReceiver.class);
        Intent earlyReceiverIntent = new Intent(this, NavigationActionReceiver.class);

        // Prefixes "2" to the building identifier, e.g. identifier "345" gives id 2345. This keeps
        // appointment notifications apart from event ones, which use prefix "1", and requires a
        // numeric identifier.
        int notificationId = Integer.valueOf("2" + buildingInfo.getBuilding().getIdentifier());

        receiverIntent.putExtra("notificationId", notificationId);
        receiverIntent.putExtra("action", 3001);
        receiverIntent.putExtra("buildingIdentifier", appointment.getBuildingIdentifier());
        receiverIntent.putExtra("poiIdentifier", appointment.getRoomId());
        // Action 3001 carries the building, room and language so the receiver can start navigation
        // to the appointment's room.
        receiverIntent.putExtra("languageIndex", subscriber.getLanguage().ordinal());

        earlyReceiverIntent.putExtra("notificationId", notificationId);
        earlyReceiverIntent.putExtra("action", 3002);

        // The two request codes differ, so the system keeps two separate PendingIntents instead of
        // merging them. FLAG_UPDATE_CURRENT refreshes their extras on each call.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3001, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent earlyPendingIntent = PendingIntent.getBroadcast(this, 3002, earlyReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_appointment);

        // The title's placeholder is filled with the building's custom field keyed by the
        // subscriber's language name.
        final String notificationTitle =
                String.format(
                        getResources().getString(R.string.notification_text_title),
                        buildingInfo.getBuilding().getCustomFields().get(subscriber.getLanguage().toString()));

        String buttonText;
        String text;
        // A checked-in appointment gets the details label and detail text; any other state gets
        // the check-in label and the unknown-detail text.
        if (EAppointmentState.CHECKEDIN.equals(appointment.getCheckinState())) {
            buttonText = getString(R.string.dialog_button_details);

            text = String.format(
                    getResources().getString(R.string.notification_text_navigation),
                    appointment.getDepartmentName(),
                    timeFormat.format(appointment.getAppointmentTime()),
                    getString(R.string.notification_text_navigation_detail_checkin));
        } else {
            buttonText = getString(R.string.dialog_button_checkin);

            text = String.format(
                    getResources().getString(R.string.notification_text_navigation),
                    appointment.getDepartmentName(),
                    timeFormat.format(appointment.getAppointmentTime()),
                    getString(R.string.notification_text_navigation_detail_unknown));
        }

        views.setTextViewText(R.id.button_checkin, buttonText);
        views.setTextViewText(R.id.button_navigate, getString(R.string.dialog_button_navigate));
        views.setTextViewText(R.id.text_view_title, notificationTitle);
        views.setTextViewText(R.id.text_view_context, text);

        // Both labels of the first button send action 3002, which carries only the notification
        // id.
        views.setOnClickPendingIntent(R.id.button_checkin, earlyPendingIntent);
        views.setOnClickPendingIntent(R.id.button_navigate, pendingIntent);

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle(notificationTitle);

        builder.setContent(views);
        builder.setAutoCancel(true);

        // Reusing the per-building id replaces an earlier appointment notification for the same
        // building.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Switches the process default locale and the resource configuration to the stored language
     * first, so getString returns text in that language.
     */
    private Notification createGoodByeNotification() {
        Configuration configuration = new Configuration();
        Locale.setDefault(language.getLocale());
        configuration.locale = language.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        // Uses the high-importance navigation channel, which createNotificationChannels makes on
        // Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "navigation_channel");

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notification_text_good_bye));
        // Ongoing, because it replaces the foreground notification under id 191919 just before the
        // service stops.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Creates only the channels that do not exist yet, so repeated onCreate calls leave existing
     * channels and their user settings alone.
     */
    private void createNotificationChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        List<NotificationChannel> channels = new ArrayList<>();

        // Navigation channel at high importance for the foreground notifications.
        if (manager.getNotificationChannel("navigation_channel") == null) {
            CharSequence name = getString(R.string.app_name) + "_navigation_channel";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("navigation_channel", name, importance);

            channels.add(mChannel);
        }

        if (manager.getNotificationChannel("notification_channel") == null) {
            CharSequence name = getString(R.string.app_name) + "_notification_channel";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel("notification_channel", name, importance);

            channels.add(mChannel);
        }

        // Called with an empty list when both channels already exist.
        manager.createNotificationChannels(channels);
    }

    /**
     * Builds the foreground notification shown while positioning is active; its navigate button
     * broadcasts action 3001 with the stored building identifier.
     */
    private Notification createNavigationNotification() {
        Configuration configuration = new Configuration();
        Locale.setDefault(language.getLocale());
        configuration.locale = language.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        final Intent button_intent =
                new Intent(this, NavigationActionReceiver.class);
        // The extra id 25353 goes to the receiver only; the service posts this notification under
        // 191919.
        button_intent.putExtra("notificationId", 25353);
        button_intent.putExtra("action", 3001);
        button_intent.putExtra("buildingIdentifier", buildingIdentifier);

        // Request code 4001 keeps this PendingIntent apart from the appointment ones, 3001 and
        // 3002.
        PendingIntent button_pending_event =
                PendingIntent.getBroadcast(this, 4001, button_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_navigation);

        contentView.setOnClickPendingIntent(R.id.button_navigate, button_pending_event);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "navigation_channel");
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setContentTitle(getString(R.string.notification_navigation_context));
        builder.setContent(contentView);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Takes a header and an image from marker sections inside the event's HTML, then posts a
     * notification that carries the image once Picasso loads it.
     */
    private void showEventNotification(final ZaltarenEvent event) {
        Locale.setDefault(language.getLocale());
        Configuration configuration = new Configuration();
        configuration.locale = language.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        String html = event.getHtml();

        // String.split treats the marker as a regex; its characters are all literal, e.g.
        // "<p>TR-START</p>" for Turkish.
        String checkToken = "<p>" + language.toString() + "-START</p>";

        String strHeader = "";

        // The header is the text between the language's START and END markers. For
        // "x<p>TR-START</p>Hi<p>TR-END</p>y" it is "Hi". If a marker appears more than once, or
        // nothing follows END (split drops trailing empty pieces), the length check fails and the
        // header stays empty.
        if (!html.isEmpty()) {
            String[] checkList = html.split(checkToken);

            if (checkList.length == 2) {
                checkToken = "<p>" + language.toString() + "-END</p>";
                checkList = checkList[1].split(checkToken);
                if (checkList.length == 2) {
                    strHeader = checkList[0];
                }
            }
        }

        String strBody = "";

        // The body is extracted the same way, between the IMG-START and IMG-END markers, and is
        // expected to hold an element with a src attribute.
        html = event.getHtml();

        if (!html.isEmpty()) {
            String[] checkList = html.split("<p>IMG-START</p>");

            if (checkList.length == 2) {
                checkList = checkList[1].split("<p>IMG-END</p>");
                if (checkList.length == 2) {
                    strBody = checkList[0];
                }
            }
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The title is the event's custom field named by the language, so it falls back to plain
        // text when no image is found.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel");

        builder.setSound(soundUri);

        builder.setSmallIcon(R.drawable.ic_stat_name);

        builder.setContentTitle(event.getCustomFields().get(language.toString()));

        builder.setAutoCancel(true);

        boolean showContent = false;
        // The image layout is used only when both header and body were found and the body has at
        // least one src element. Otherwise showContent stays false and the plain notification is
        // posted at once.
        if (!strBody.isEmpty() && !strHeader.isEmpty()) {
            final Document document = Jsoup.parse(strBody);
            final Elements srcs = document.select("[src]");
            if (srcs.size() > 0) {
                showContent = true;

                final RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_event);
                views.setTextViewText(R.id.text_view_header, Html.fromHtml(strHeader));

                // Only the first src in the body is downloaded.
                final String downloadImageUri = srcs.get(0).attr("src");
                // The notification is posted asynchronously from the target. On failure it goes
                // out without the custom layout, keeping the title-only form.
                Picasso.with(this).load(downloadImageUri).into(eventImageTarget = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // Event id is "1" plus the building identifier, so a newer event
                        // notification replaces the previous one.
                        notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), builder.build());
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        views.setImageViewBitmap(R.id.image_view_body, bitmap);
                        builder.setContent(views);
                        notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), builder.build());
                    }
                });
            }
        }

        // Covers every case where no image download was started.
        if (!showContent) {
            notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), builder.build());
        }
    }

    /**
     * Posts a non-sticky BuildingEvent, and only when some subscriber listens for it, so fixes are
     * dropped while no screen is listening.
     */
    private void broadcastLocation(es.zaltaren.sdk.model.location.Location location, boolean navigation) {
        Log.d(logTag, "location received and broadcasting...");
        // Skips building the event when nobody would receive it.
        if (EventBus.getDefault().hasSubscriberForEvent(BuildingEvent.class)) {
            EventBus.getDefault().post(new BuildingEvent(location, navigation));
        }
    }

    /**
     * Starts an AppointmentListTask for the subscriber and notifies only about the first returned
     * appointment, and only when it falls in today's window.
     */
    private void fetchAppointments(String hospitalId, String subscriberId, String token) {
        ApiCallback<AppointmentsResponse> apiCallback = new ApiCallback<AppointmentsResponse>() {
            @Override
            public void onSuccess(AppointmentsResponse item) {
                // An empty list does nothing and leaves navigationWorking true, so no retry
                // happens for this run.
                if (item.getAppointments().size() > 0) {
                    Appointment firstAppointment = item.getAppointments().get(0);

                    final Calendar startOfDay = AppUtils.getMondayFirstCalendar();
                    startOfDay.set(Calendar.HOUR_OF_DAY, AppUtils.getMondayFirstCalendar().get(Calendar.HOUR_OF_DAY));
                    final Calendar endOfDay = AppUtils.getMondayFirstCalendar();
                    endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                    endOfDay.set(Calendar.MINUTE, 59);
                    final Calendar appointmentDate = AppUtils.getMondayFirstCalendar();

                    // Raw offset of the calendar's zone, ignoring daylight saving; e.g. a +3 h
                    // zone gives 10,800,000 ms.
                    long timeOffset = startOfDay.getTimeZone().getRawOffset();

                    // Shifts the stored time back by that offset before comparing. With +3 h, a
                    // stored 14:00 becomes 11:00 on the calendar.
                    appointmentDate.setTimeInMillis(firstAppointment.getAppointmentTime() - timeOffset);

                    // Shown only when the shifted time is not before startOfDay and not after
                    // endOfDay, which is set to 23:59.
                    if (!appointmentDate.before(startOfDay) && !appointmentDate.after(endOfDay)) {
                        showAppointmentNotification(item.getAppointments().get(0));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                Log.d(logTag, reason);
                // Clearing the flag lets the next good in-building fix try the request again.
                navigationWorking.set(false);
            }
        };

        (new AppointmentListTask(this, apiCallback, hospitalId, subscriberId, token)).execute();
    }

    /**
     * Loads the building through BuildingInfoLoader and reports its identifier, or an error code,
     * to the given callback.
     */
    private void fetchBuildingInfo(final ApiCallback<String> callback, String identifier) {
        Building building = new Building.Builder().identifier(identifier).build();

        final BuildingInfoLoader.Callback loaderCallback = new BuildingInfoLoader.Callback() {
            @Override
            public void onNoInternetConnection() {
                Log.d(logTag, getString(R.string.dialog_text_no_internet_connection));
                callback.onError(ErrorCodes.NO_INTERNET_CONNECTION, getString(R.string.dialog_text_no_internet_connection));
            }

            @Override
            public void onSuccess(BuildingInfo info) {
                // Keeps only events whose custom field "category" is "notification", grouping them
                // under the floor id as a string. This matches the string the location gives in
                // getFloorIdentifier.
                for (es.zaltaren.sdk.v1.ZaltarenEvent event : info.getEvents()) {
                    if ("notification".equals(event.getCustomFields().get("category"))) {
                        String floorId = String.valueOf(event.getFloor_id());

                        // Creates the floor's set on first use; HashSet collapses events that are
                        // equal.
                        if (!floorEvents.containsKey(floorId)) {
                            floorEvents.put(floorId, new HashSet<ZaltarenEvent>());
                        }

                        floorEvents.get(floorId).add(event);
                    }
                }

                // Stored before the callback because startLocationUpdates reads the beacon UUIDs
                // and identifier from it.
                buildingInfo = info;

                // Passes the loaded building's identifier, which START hands to
                // startLocationUpdates.
                callback.onSuccess(buildingInfo.getBuilding().getIdentifier());
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "code : " + ErrorCodes.BUILDING_INFO_FAILED + ", reason : " + error);
                callback.onError(ErrorCodes.BUILDING_INFO_FAILED, error);
            }
        };

        new BuildingInfoLoader().load(this, building, loaderCallback);
    }

    /**
     * Requests BLE-only positioning for one building and routes each fix to broadcasting,
     * appointment fetching and event notifications.
     */
    private void startLocationUpdates(String identifier) {
        // Removes any earlier listener first, so at most one is registered.
        stopLocationUpdates();

        // Wi-Fi and GPS are off; beacons are filtered by the UUID string in the building's
        // "beacons_uuids" custom field, and motion is on foot.
        es.zaltaren.sdk.location.LocationRequest.Builder builder = new es.zaltaren.sdk.location.LocationRequest.Builder()
                .useWifi(false)
                .useBle(true)
                .addBeaconFilter(new BeaconFilter.Builder().uuid((String)buildingInfo.getBuilding().getCustomFields().get("beacons_uuids")).build())
                .useGps(false)
                .buildingIdentifier(identifier)
                .motionMode(es.zaltaren.sdk.location.LocationRequest.MotionMode.BY_FOOT);

        // For Android OREO version or higher enables Foreground Service for Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the SDK runs in the foreground with the navigation
            // notification.
            builder = builder.useForegroundService(true)
                    .foregroundServiceNotification(createNavigationNotification());
        } else {
            builder = builder.useForegroundService(false);
        }

        es.zaltaren.sdk.location.LocationRequest locationRequest = builder.build();

        // Kept in the field so stopLocationUpdates can unregister it.
        locationListener = new LocationListener() {
            @Override
            public void onError(es.zaltaren.sdk.error.Error error) {
                Log.d(logTag, error.getMessage());
                // Any SDK error ends the service with ERROR_OCCURED.
                stopWithState(NavigationServiceEvent.EState.ERROR_OCCURED);
            }

            @Override
            public void onLocationChanged(es.zaltaren.sdk.model.location.Location location) {
                // Low-quality fixes are broadcast with navigation false and skip events and
                // appointments; indoor fixes in the loaded building get the full path.
                if (es.zaltaren.sdk.model.location.Location.Quality.LOW.equals(location.getQuality())) {
                    broadcastLocation(location, false);
                } else if (location.isIndoor() &&
                        location.getBuildingIdentifier().equals(buildingInfo.getBuilding().getIdentifier())) {
                    // getAndSet makes the WORKING post and appointment fetch happen once, on the
                    // first good in-building fix.
                    if (!navigationWorking.getAndSet(true)) {
                        // Sticky, so screens registering later still see that navigation is
                        // working.
                        EventBus.getDefault().postSticky(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING));
                        String hospitalId = (String) buildingInfo.getBuilding().getCustomFields().get("hospital_id");
                        String token = PreferenceStore.get("hawkMedricsKey", null);
                        // Fetches only with a stored account, a non-empty "hospital_id" custom
                        // field and a stored token; otherwise the flag stays set and no fetch is
                        // tried again.
                        if (hasSubscriber() && hospitalId != null && !hospitalId.isEmpty() && token != null) {
                            String subscriberId = subscriber.getSubscriberId().toString();
                            fetchAppointments(hospitalId, subscriberId, token);
                        }
                    }

                    // No set means the floor has no pending events.
                    Set<ZaltarenEvent> floorSet = floorEvents.get(location.getFloorIdentifier());

                    if (floorSet != null) {
                        Iterator<ZaltarenEvent> iterator = floorSet.iterator();
                        while (iterator.hasNext()) {
                            es.zaltaren.sdk.v1.ZaltarenEvent event = iterator.next();
                            // Distance check against each event's radius, e.g. radius 5 and
                            // distance 3.2 triggers the event.
                            if (AppUtils.distanceToLocation(event.getX(), event.getY(), location) < event.getRadius()) {
                                showEventNotification(event);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException while looping and keeps the
                                // event from firing again.
                                iterator.remove();
                            }
                        }
                    }
                    // Broadcast after the event checks, with navigation true.
                    broadcastLocation(location, true);
                } else {
                    broadcastLocation(location, false);
                }
            }

            @Override
            public void onStatusChanged(LocationStatus locationStatus) {
                Log.d(logTag, locationStatus.name());
            }
        };

        ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
    }

    /**
     * Does nothing when no listener is registered, so it can be called repeatedly.
     */
    private void stopLocationUpdates() {
        if (locationListener != null) {
            ZaltarenSdk.locationManager().removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * Shared ending for failures and STOP: unregister updates, publish the final state, then stop
     * the service.
     */
    private void stopWithState(NavigationServiceEvent.EState state) {
        stopLocationUpdates();
        // Sticky, so a screen that subscribes after the service stopped still gets the final
        // state.
        EventBus.getDefault().postSticky(new NavigationServiceEvent(state));
        stopSelf();
    }

    /**
     * Asks the SDK's location manager; START uses it to avoid a second request while positioning
     * runs.
     */
    private boolean isPositioningRunning() {
        return ZaltarenSdk.locationManager().isRunning();
    }

    /**
     * Checks only fine location; without it START ends with PERMISSION_NOT_GIVEN.
     */
    private boolean hasLocationPermission() {
        Log.d(logTag, "permission check");
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the fused callback once; it records each result's last location in lastLocation.
     */
    private void initLocationCallback() {
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    lastLocation = locationResult.getLastLocation();
                }
            };
        }
    }

    /**
     * Built once with a 60 s interval, 30 s fastest interval and high accuracy.
     */
    private void initLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            // Intervals are in milliseconds.
            locationRequest.setInterval(60000L);
            locationRequest.setFastestInterval(30000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Must run after initLocationRequest because it wraps locationRequest; initialize() keeps that
     * order.
     */
    private void buildFusedRequest() {
        if (fusedLocationRequest == null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            fusedLocationRequest = builder.build();
        }
    }

    /**
     * Sets up state, channels and the language, then enters the foreground with the navigation
     * notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so floorEvents and the formatter exist before any command arrives.
        initialize();

        // NotificationChannel exists only from Android O on, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        // The stored value must be an enum constant name, since valueOf is used on it.
        language = ELanguage.TR;
        String localeLanguage = PreferenceStore.get("hawkLanguage", null);
        if (localeLanguage != null) {
            language = ELanguage.valueOf(localeLanguage);
        }

        // An empty default lets START detect a missing building.
        buildingIdentifier = PreferenceStore.get("hawkBuildingId", "");

        // Must follow the language setup, because createNavigationNotification reads language for
        // the locale.
        startForeground(191919, createNavigationNotification());
    }

    /**
     * Resets per-service state and builds the formatter and the fused location objects.
     */
    private void initialize() {
        floorEvents = new HashMap<>();
        buildingInfo = null;

        LocationServices.getFusedLocationProviderClient(this);
        LocationServices.getSettingsClient(this);

        // GMT formatting shows the stored millis without a zone shift, e.g. 36,000,000 ms shows
        // "10:00".
        timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        initLocationCallback();
        initLocationRequest();
        buildFusedRequest();
    }

    /**
     * Decodes an int command from the intent into EServiceCommand and runs START, STOP or the
     * fallback stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing beyond returning START_NOT_STICKY.
        if (intent != null) {
            int commandCode = intent.getIntExtra("command", -1);
            // The extra is an ordinal; a missing extra gives -1 and, like any out-of-range value,
            // goes to the fallback stop branch.
            if (commandCode >= 0 && commandCode < EServiceCommand.values().length) {
                EServiceCommand command = EServiceCommand.values()[commandCode];

                if (EServiceCommand.START.equals(command)) {
                    Log.d(logTag, "start command received");

                    // Without a building id the foreground notification is swapped for the goodbye
                    // text under the same id 191919, then the service stops.
                    if (buildingIdentifier == null || buildingIdentifier.isEmpty()) {
                        startForeground(191919, createGoodByeNotification());

                        Log.d(logTag, "buildingIdentifier nok");
                        commandRunning.set(false);
                        stopWithState(NavigationServiceEvent.EState.BUILDING_IDENTIFIER_NOT_ERCEIVED);
                    } else if (!isPositioningRunning()) {
                        Log.d(logTag, "buildingIdentifier ok : " + buildingIdentifier);

                        // Order of checks: building id, positioning not yet running, permission,
                        // then the commandRunning guard.
                        if (hasLocationPermission()) {
                            Log.d(logTag, "permission ok");
                            // getAndSet rejects a second START while the first is still checking
                            // connectivity or loading; a successful run leaves it set.
                            if (!commandRunning.getAndSet(true)) {
                                // Sticky CALCULATING state lets screens show progress until
                                // WORKING or an error state follows.
                                EventBus.getDefault().postSticky(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_CALCULATING));

                                final ApiCallback<String> callback = new ApiCallback<String>() {
                                    @Override
                                    public void onError(int errorCode, String reason) {
                                        Log.d(logTag, "code : " + errorCode + ", reason : " + reason);
                                        commandRunning.set(false);
                                        stopWithState(NavigationServiceEvent.EState.INFO_REQUEST_FAILED);
                                    }

                                    @Override
                                    public void onSuccess(String buildingId) {
                                        startLocationUpdates(buildingId);
                                    }
                                };

                                // Chain: runIfOnline calls this on success, which loads the
                                // building, and callback then starts location updates.
                                final ApiCallback<Void> connectionCallback = new ApiCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void item) {
                                        // Uses the identifier read in onCreate.
                                        fetchBuildingInfo(callback, buildingIdentifier);
                                    }

                                    @Override
                                    public void onError(int errorCode, String reason) {
                                        Log.d(logTag, "connection nok");
                                        commandRunning.set(false);
                                        stopWithState(NavigationServiceEvent.EState.NO_INTERNET_CONNECTION);
                                    }
                                };

                                // Starts the chain; a failure clears commandRunning and stops with
                                // NO_INTERNET_CONNECTION.
                                AppUtils.runIfOnline(this, connectionCallback);
                            } else {
                                Log.d(logTag, "location service already running");
                            }
                        } else {
                            Log.d(logTag, "permission nok");

                            commandRunning.set(false);
                            stopWithState(NavigationServiceEvent.EState.PERMISSION_NOT_GIVEN);
                        }
                    } else {
                        Log.d(logTag, "position calculation already started");
                    }
                } else if (EServiceCommand.STOP.equals(command)) {
                    // STOP swaps in the goodbye notification, clears the guard and stops with
                    // STOP_REQUEST_RECEIVED.
                    startForeground(191919, createGoodByeNotification());

                    Log.d(logTag, "stop command received");

                    commandRunning.set(false);
                    stopWithState(NavigationServiceEvent.EState.STOP_REQUEST_RECEIVED);
                }
            } else {
                // Unknown or missing commands are handled like STOP.
                startForeground(191919, createGoodByeNotification());

                Log.d(logTag, "command could not receive");

                commandRunning.set(false);
                stopWithState(NavigationServiceEvent.EState.STOP_REQUEST_RECEIVED);
            }
        }

        // The system will not recreate this service after killing it; a new START command is
        // needed.
        return START_NOT_STICKY;
    }
}
