/*
 * Hosts indoor navigation for one building. onCreate reads the building id and coordinates from
 * the launching Intent, loads the building through CartographyManager, and stacks a map fragment
 * and a search fragment in one container, switching between them on page events. On each start it
 * checks location permission and settings, then takes one network fix, and starts
 * NavigationService if the user is closer than 1000 by AppUtils.calculateDistance. Once the
 * building has loaded, the activity joins the EventBus and passes positioning and service-state
 * events on to the map fragment, counting misses in a row. A text-to-speech engine is set up
 * alongside, and ttsState (-1 not ready, 0 idle, 1 speaking, 2 stopped) gates speak() so that only
 * the newest waiting phrase is kept.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

import app.core.indoor.lib.data.managers.CartographyManager;
import app.shared.base.core.storage.prefs.PreferenceStore;
import app.media.util.AppUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation.NavigationFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation.SearchFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingChangedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.PoiSelectedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.services.NavigationService;

public class NavigationActivity extends AppCompatActivity implements TextToSpeech.OnInitListener{

    private final String TAG = NavigationActivity.class.getSimpleName();
    //Member variables

    private NavigationPageEvent.NavigationPages currentPage = NavigationPageEvent.NavigationPages.MAP;

    // <!-- NOTE: Depending fragment instances
    private NavigationFragment mapFragment;
    /**
     * Both fragments are created once in onCreate and are only shown or hidden by showMapPage and
     * showSearchPage, so each keeps its own state across page switches.
     */
    private SearchFragment searchFragment;


    // language of the app
    private ELanguage language;
    // current alert dialog if there is any
    private Dialog currentDialog = null;
    // Is location settings are OK?
    private AtomicBoolean locationSettingsOk = new AtomicBoolean(false);
    // location manager
    private LocationManager locationManager;
    // location listener
    private LocationListener locationListener;
    // location of the selected building
    private double buildingLat, buildingLon;
    // zaltaren building id
    private String buildingIdentifier;
    // zaltaren poi id
    private String poiIdentifier;

    // tts required variables
    private TextToSpeech textToSpeech;
    /**
     * Built in onCreate to route speech to the notification audio stream, and passed with every
     * speak call.
     */
    private Bundle ttsParams;
    /**
     * Puts ttsState back to 0 when an utterance finishes or fails, which is what lets a waiting
     * pendingSpeak retry go through.
     */
    public UtteranceProgressListener utteranceListener;
    /**
     * Stays -1 until initTtsLanguage accepts a language, is 0 when idle, 1 while an utterance
     * plays and 2 after stopSpeaking; speak acts only on 0 and 1.
     */
    public AtomicInteger ttsState = new AtomicInteger(-1);
    /**
     * At most one retry waits here; a newer speak call made while busy replaces it, so older
     * waiting phrases are dropped.
     */
    private Runnable pendingSpeak;
    /**
     * Created while the activity is constructed, so it posts to the main thread's Looper; it is
     * used only for the pendingSpeak retries.
     */
    private Handler handler = new Handler();

    /**
     * Changes only while the map page is visible: a successful BuildingEvent resets it, and
     * reaching 60 stops positioning on the map.
     */
    private AtomicInteger missedLocationCount = new AtomicInteger(0); // how many times the location request is missed

    // <!-- START - NAVIGATION: Variable for location lock and positioning service
    private AtomicBoolean navigationServiceRunning = new AtomicBoolean(false); // to get the condition of navigation service
    // NAVIGATION: Variable for location lock and positioning service END

    private void requestLocationPermission(){
 // Both fine and coarse must already be granted to go straight to the settings check; otherwise
 // both are requested, and onRequestPermissionsResult picks the flow up again under request code
 // 2.
 if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            // location permission granted, so check the location settings
            checkLocationSettings();
        }
        else
        {
            // request code 2: location permission request
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    2);
        }
    }

    /**
     * Safe to call with no dialog; a dialog that was only hidden is dismissed too, so its window
     * does not leak.
     */
    private void dismissCurrentDialog(){
        if(currentDialog != null)
        {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * Builds a new GoogleApiClient on every call and disconnects it once the result is in. The
     * request asks for high accuracy with a 10 s interval and 5 s fastest interval, and
     * setAlwaysShow(true) shows the upgrade dialog without a "never" option.
     */
    private void checkLocationSettings(){
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
        builder.addApi(LocationServices.API);
        final GoogleApiClient mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
        settingsBuilder.addLocationRequest(mLocationRequest);
        settingsBuilder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, settingsBuilder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                mGoogleApiClient.disconnect();
                final Status status = result.getStatus();
                // Each branch records the outcome in locationSettingsOk, and only SUCCESS goes on
                // to the single location fix.
                switch (status.getStatusCode()){
                    case CommonStatusCodes.SUCCESS:
                    {
                        // all of the location settings are satisfied
                        Log.d(TAG, "All location settings are satisfied.");
                        locationSettingsOk.set(true);
                        // Reached only after the permission and settings checks have passed, which
                        // is the order requestSingleLocation expects.
                        requestSingleLocation(); // request for once first location point
                        break;
                    }
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                    {
                        // location settings are not satisfied
                        Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        locationSettingsOk.set(false); // change the flag
                        // The user's answer in the system dialog comes back to onActivityResult
                        // under request code 3.
                        try
                        {
                            // Show the dialog by calling startResolutionForResult (request code 3: location settings)
                            status.startResolutionForResult(NavigationActivity.this, 3);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            Log.d(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    }
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    {
                        //Location settings are inadequate, and cannot be fixed here. Dialog not created.
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        locationSettingsOk.set(false); // change the flag
                        break;
                    }
                    // Any other status code leaves the flag false and takes no further step.
                    default:
                    {
                        locationSettingsOk.set(false); // change the flag
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sets currentPage before the transaction, so onBackPressed and the event handlers see the new
     * page at once, even before the commit has run.
     */
    private void showMapPage()
    {
        currentPage = NavigationPageEvent.NavigationPages.MAP;
        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment's tag is set by the add below, so on the first call it is added under
        // "map"; after that the lookup finds it and it is only shown.
        if(manager.findFragmentByTag(mapFragment.getTag()) != null){
            transaction.show(mapFragment); // show the fragment
        }
        else{
            transaction.add(R.id.contentFragment, mapFragment, "map");
        }
        // The other fragment is hidden only if it has already been added; hiding instead of
        // removing keeps its views and state alive.
        if(manager.findFragmentByTag(searchFragment.getTag()) != null){
            transaction.hide(searchFragment); // hide the fragment
        }
        // commit schedules the transaction on the main thread rather than running it on the spot.
        transaction.commit();
    }

    /**
     * Mirrors showMapPage with the roles swapped: search is shown, or added under "search", and
     * the map is hidden.
     */
    private void showSearchPage()
    {
        currentPage = NavigationPageEvent.NavigationPages.SEARCH;
        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if(manager.findFragmentByTag(searchFragment.getTag()) != null){
            transaction.show(searchFragment); // show the fragment
        }
        else{
            transaction.add(R.id.contentFragment, searchFragment, "search");
        }
        if(manager.findFragmentByTag(mapFragment.getTag()) != null){
            transaction.hide(mapFragment); // hide the fragment
        }
        transaction.commit();
    }

    /**
     * A one-button warning with an empty header; it is not stored in currentDialog, so
     * dismissCurrentDialog and onPause do not close it.
     */
    private void showIndoorInfoDialog(){
        DuoDialog dialog = new DuoDialog(this, DuoDialog.DialogType.WARNING);
        dialog.setHeader("");
        dialog.setText(getString(R.string.dialog_text_indoor_info));
        dialog.setPositiveButton(getString(R.string.dialog_button_ok));
        dialog.setNegativeVisible(false);
        dialog.show();
    }

    /**
     * Needs non-zero building coordinates from the Intent; if either latitude or longitude is
     * exactly 0, it only logs and requests nothing.
     */
    private void requestSingleLocation(){
        // find the location once to decide whether to start the navigation service
        if(buildingLat != 0 && buildingLon != 0)
        {
            // Returns only when neither permission is granted; with either one granted the request
            // goes ahead.
            if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) { return; }
            Log.d(TAG, "find location start");
            // check whether the gps location provider is enabled
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                // When the GPS provider is off, the user gets a warning and no fix is requested;
                // when it is on, the fix below is taken from the network provider.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissCurrentDialog();
                        currentDialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);
                        ((DuoDialog)currentDialog).setHeader(getString(R.string.dialog_header_location_setting_error));
                        ((DuoDialog)currentDialog).setText(getString(R.string.dialog_text_location_setting_error));
                        ((DuoDialog)currentDialog).setPositiveButton(getString(R.string.dialog_button_ok));
                        ((DuoDialog)currentDialog).setNegativeVisible(false);
                        ((DuoDialog)currentDialog).setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                currentDialog.hide();
                            }
                        });
                        currentDialog.show();
                    }
                });
            }
            else{
                // register the locationListener
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location loc) {
                        Log.d(TAG, "single location received");
                        // user location find attempt
                        locationManager.removeUpdates(this); // remove the location listener

                        // Unregistering and clearing the field here keeps onPause from trying to
                        // remove a listener that has already fired.
                        if(locationListener != null)
                        {
                            locationListener = null;
                        }
                        // calculate the distance between user loc and building loc
                        double distance = AppUtils.calculateDistance(buildingLat, loc.getLatitude(), buildingLon, loc.getLongitude());
                        // Only a user closer than 1000 starts the service. For example, a fix 400
                        // away starts it, while one 1500 away leaves positioning off until the
                        // next onStart repeats the sequence.
                        if(distance < 1000)
                        {
                            Log.d(TAG, "starting navigation service with hand.");
                            final Intent intent;
                            // The building id is written to PreferenceStore under "hawkBuildingId"
                            // before the service starts, and the command travels as the ordinal of
                            // EServiceCommand.START, so both sides depend on that key and on the
                            // enum's order.
                            intent = new Intent(NavigationActivity.this, NavigationService.class);
                            // set the building identifier
                            PreferenceStore.put("hawkBuildingId", getIntent().getStringExtra("buildingIdentifier"));
                            // send the start command to start the service
                            intent.putExtra("command", EServiceCommand.START.ordinal());
                            startNavigationService(NavigationActivity.this, intent);
                        }
                        // otherwise the user is too far from the building, do nothing
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {}

                    @Override
                    public void onProviderEnabled(String s) {}

                    @Override
                    public void onProviderDisabled(String s) {}
                };
                // Location callbacks are delivered on the Looper of the thread making this call.
                Looper looper = Looper.myLooper();
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
            }
        }
        else
        {
            Log.d(TAG, "building location not found");
        }
    }


    /**
     * From Android O on, startForegroundService is used to launch the service; earlier versions
     * use startService.
     */
    private void startNavigationService(Context context, Intent serviceIntent)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(serviceIntent);
        }
        else
        {
            context.startService(serviceIntent);
        }
    }

    /**
     * Reflects the last NavigationServiceEvent received, not a direct query of the service.
     */
    public boolean isNavigationServiceRunning() {
        return navigationServiceRunning.get();
    }

    /**
     * Set the tts engine language
     */
    public void initTtsLanguage() {
        // This is the only path that moves ttsState from -1 to 0 before anything has been spoken.
        // With missing or unsupported language data, speak stays a no-op and the user is offered
        // an install instead.
        int langStatus = textToSpeech.setLanguage(language.getLocale());
        if(langStatus == TextToSpeech.LANG_MISSING_DATA || langStatus == TextToSpeech.LANG_NOT_SUPPORTED)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissCurrentDialog();
                    currentDialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);
                    ((DuoDialog)currentDialog).setHeader(getString(R.string.dialog_header_navigation_tts_nolanguagepackage));
                    ((DuoDialog)currentDialog).setText(getString(R.string.toast_text_navigation_tts_nolanguagepackage));
                    ((DuoDialog)currentDialog).setPositiveButton(getString(R.string.dialog_button_yes));
                    ((DuoDialog)currentDialog).setNegativeButton(getString(R.string.dialog_button_no));
                    ((DuoDialog)currentDialog).setPositiveListener(new DuoDialog.ButtonListener() {
                        @Override
                        public void onClick() {
                            Intent installIntent = new Intent();
                            installIntent.setAction(
                                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            // Wraps the install request in a chooser so the user picks which
                            // engine handles it.
                            Intent intent = Intent.createChooser(installIntent, getString(R.string.dialog_header_navigation_tts_chooser));
                            startActivity(intent);
                        }
                    });
                    currentDialog.show();
                }
            });
        }
        else
        {
            // Any other result, such as LANG_AVAILABLE or a country variant, makes the engine idle
            // so speak starts working.
            ttsState.set(0);
        }
    }

    /**
     * speaks the given text if the engine is in valid state
     */
    public synchronized void speak(final String text, final Integer utteranceId){
        // Synchronized so two callers cannot both see 0 and start overlapping utterances; the
        // state is set to 1 before the post, so a second call that comes before playback starts is
        // queued rather than flushed.
        if (ttsState.get() == 0)
        {
            ttsState.set(1);
            // The new Handler binds to the calling thread's Looper, so callers need one.
            // QUEUE_FLUSH drops anything the engine still has queued, and the utterance id is
            // passed as its decimal string.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams, utteranceId.toString());
                }
            });
        }
        else if(ttsState.get() == 1){
            // Still speaking last one, just schedule the request
            if (pendingSpeak != null) {
                // Only the newest phrase waits: a third call within the 500 ms window cancels the
                // second call's retry.
                handler.removeCallbacks(pendingSpeak);
            }
            pendingSpeak = new Runnable() {
                @Override
                public void run() {
                    pendingSpeak = null;
                    speak(text, utteranceId);
                }
            };
            // Example: A is playing and B arrives, so B is retried after 500 ms. If C arrives 200
            // ms later, B is cancelled and C is retried 500 ms from then. If onDone has set
            // ttsState to 0 by that time, C is spoken; otherwise it waits again. In states -1 and
            // 2 both branches are skipped and the text is dropped.
            handler.postDelayed(pendingSpeak, 500);
        }
    }

    /**
     * cancels any scheduled speech and stops the tts engine
     */
    public void stopSpeaking()
    {
        // The waiting retry is cancelled first so it cannot start speech again after the stop.
        if(pendingSpeak != null)
        {
            handler.removeCallbacks(pendingSpeak);
            pendingSpeak = null;
        }
        if(textToSpeech != null)
        {
            textToSpeech.stop(); // stops the output of the text-to-speech engine immediately.
            // With ttsState at 2, every later speak call is ignored until something sets it back
            // to 0, such as the utterance listener.
            ttsState.set(2); // set the flag to released
        }
    }

    //<!-- NOTE: Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The expression always yields null, so no saved state is handed to the superclass and the
        // fragments below are always created and added fresh.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState); // Always call the superclass first
        // find the current language of the app
        language = AppUtils.getAppLanguage(this);
        setContentView(R.layout.activity_navigation); // set the content from activity_navigation.xml file
        // get the variables
        buildingLat = getIntent().getDoubleExtra("buildingLat", 0);
        buildingLon = getIntent().getDoubleExtra("buildingLon", 0);
        buildingIdentifier = getIntent().getStringExtra("buildingIdentifier");
        // close the activity if buildingIdentifier is null
        if(buildingIdentifier == null)
        {
            // Finishing here makes Android skip onStart and go straight to onDestroy, where
            // textToSpeech is still null. onCreate itself still goes on to schedule the info
            // dialog below, which isFinishing then suppresses.
            finish();
        }
        else
        {
            // get the optional parameters
            poiIdentifier = getIntent().getStringExtra("poiIdentifier");
            // setup tts engine
            textToSpeech = new TextToSpeech(this, this);

            // Speech goes to the notification stream, so its volume follows the notification
            // setting rather than the media one.
            ttsParams = new Bundle();
            ttsParams.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            utteranceListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}
                @Override
                public void onDone(String utteranceId) {
                    ttsState.set(0);
                }
                @Override
                public void onError(String utteranceId) {
                    ttsState.set(0);
                }
            };
            textToSpeech.setOnUtteranceProgressListener(utteranceListener);

            // register the fragments
            mapFragment = NavigationFragment.newInstance(this, language, poiIdentifier, buildingLat, buildingLon);
            // The map fragment gets the POI and building coordinates up front, while the search
            // fragment only needs the language.
            searchFragment = SearchFragment.newInstance(language);
            // Every failure path ends the activity: load errors finish at once, connection errors
            // finish once the user presses OK, and a null building info also finishes.
            CartographyManager.Callback cartographyCallback = new CartographyManager.Callback() {
                @Override
                public void onError(String error)
                {
                    Log.d(TAG, error);
                    finish();
                }
                @Override
                public void onConnectionError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissCurrentDialog();
                            currentDialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING);
                            ((DuoDialog)currentDialog).setHeader(getString(R.string.dialog_header_no_internet_connection));
                            ((DuoDialog)currentDialog).setText(getString(R.string.dialog_text_no_internet_connection));
                            ((DuoDialog)currentDialog).setPositiveButton(getString(R.string.dialog_button_ok));
                            ((DuoDialog)currentDialog).setNegativeVisible(false);
                            ((DuoDialog)currentDialog).setPositiveListener(new DuoDialog.ButtonListener() {
                                @Override
                                public void onClick() {
                                    // user select ok to go back
                                    currentDialog.hide();
                                    finish();
                                }
                            });
                            currentDialog.show();
                        }
                    });
                }
                @Override
                public void onBuildingLoaded() {
                    BuildingInfo buildingInfo = CartographyManager.getInstance().getBuildingInfo();
                    if(buildingInfo != null)
                    {
                        // register activity to eventbus and send the buildingInfo
                        org.greenrobot.eventbus.EventBus.getDefault().register(NavigationActivity.this);
                        // Posted after registering, so every subscriber registered by now, this
                        // activity included, receives the loaded building.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new BuildingChangedEvent(buildingInfo));
                    }
                    else
                    {
                        Log.d(TAG, "Building info received null");
                        finish();
                    }
                }
            };
            // Loading runs while the pages are being set up; the building itself reaches
            // subscribers later through BuildingChangedEvent.
            CartographyManager.getInstance().loadBuilding(this, buildingIdentifier, cartographyCallback);
            // Search is added first and the map second, so currentPage ends as MAP.
            showSearchPage();
            showMapPage();
        }
        // schedule the indoor info
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not for an activity that finished in the meantime, which has no window left.
                if (!isFinishing())
                    showIndoorInfoDialog();
            }
        }, 1000);
    }

    @Override
    public void onStart(){
        // change the default app language to use when getting default resources
        Locale.setDefault(language.getLocale());
        // The default locale and resources are switched before super.onStart, so the activity and
        // fragments starting now resolve strings in the app language; this runs again on every
        // start.
        Configuration configuration = new Configuration();
        configuration.locale = language.getLocale();
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        // start the activity and the fragments
        super.onStart();
        // Fetched here because requestSingleLocation, reached through the permission flow below,
        // depends on it.
        if(locationManager == null)
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Runs on every start, so each return to the foreground repeats the permission, settings
        // and single-fix sequence.
        requestLocationPermission();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A single-fix listener still waiting is removed so no fix can arrive and start the
        // service while the activity is paused; the next onStart requests a fresh one.
        if(locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        dismissCurrentDialog();
    }


    @Override
    protected void onDestroy(){
        // The engine exists only when onCreate found a building id, hence the null check.
        if(textToSpeech != null)
        {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // Releases the cartography data on every destroy, including one that follows an early
        // finish in onCreate.
        CartographyManager.getInstance().release();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        dismissCurrentDialog(); // just in case
        // The map page asks before closing and the search page goes back to the map;
        // super.onBackPressed is never called, so the back key alone never closes the activity.
        if(currentPage == NavigationPageEvent.NavigationPages.MAP)
        {
            dismissCurrentDialog();
            currentDialog = new DuoDialog(this, DuoDialog.DialogType.QUESTION);
            ((DuoDialog)currentDialog).setHeader(getString(R.string.dialog_header_appclose));
            ((DuoDialog)currentDialog).setText(getString(R.string.dialog_text_navigation_activityclose));
            ((DuoDialog)currentDialog).setPositiveButton(getString(R.string.dialog_button_yes));
            ((DuoDialog)currentDialog).setNegativeButton(getString(R.string.dialog_button_no));
            ((DuoDialog)currentDialog).setPositiveListener(new DuoDialog.ButtonListener() {
                @Override
                public void onClick() {
                    // close the activity
                    currentDialog.hide();
                    finish();
                }
            });
            ((DuoDialog)currentDialog).setNegativeListener(new DuoDialog.ButtonListener() {
                @Override
                public void onClick() {
                    currentDialog.hide();
                }
            });
            currentDialog.show();
        }
        else if(currentPage == NavigationPageEvent.NavigationPages.SEARCH)
        {
            showMapPage();
        }
    }

    @Override
    public void onInit(final int code) {
        // initilize tts engine
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The data-check activity is started from a worker thread; its result comes back
                // to onActivityResult under code 5, which leads to initTtsLanguage.
                if (code == TextToSpeech.SUCCESS) {
                    // start to get the voice library (request code 5: tts data check)
                    Intent checkIntent = new Intent();
                    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(checkIntent, 5);
                } else {
                    Log.d("TTS", "Initilization Failed");
                }
            }
        }).start();
    }

    //<!-- NOTE: Request Results
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // If grantResult[0], the fine location result, is denied or empty, nothing happens until
        // the next onStart asks again; otherwise both permissions are read again because the user
        // may have granted one and denied the other.
        if(2 == requestCode) // location permission request
        {
            if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) //location permission granted
            {
                if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    checkLocationSettings();
                }
                else
                {
                    // Reached when fine location was granted but coarse was not.
                    locationSettingsOk.set(false);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data)
    {
        Log.d(TAG, Integer.toString(resultCode));
        // RESULT_OK only sets the flag; requestSingleLocation is not called from this path, so no
        // single fix is requested here.
        if(3 == activityRequestCode) { // location settings request
            if(resultCode == Activity.RESULT_OK) {
                // all of the location settings are satisfied
                locationSettingsOk.set(true);
            }
            else{
                // location setting not satisfied
                locationSettingsOk.set(false);
            }
        }
        else if(5 == activityRequestCode) { // tts data check request
            // Any result other than CHECK_VOICE_DATA_PASS sends the user straight to the
            // installer, and ttsState stays -1.
            if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // enable tts
                initTtsLanguage();
            }
            else
            {
                // tts languages are missing
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    //<!-- NOTE: Event Fired
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PoiSelectedEvent event){
        // NOTE: hide the keyboard
        final View w = getCurrentFocus();
        // The keyboard is hidden before the page check, so it closes even when the event is
        // otherwise ignored.
        if (w != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
        }
        // The destination is applied only when the selection comes while the search page is
        // showing; a selection made while the map is showing changes nothing here.
        if(currentPage == NavigationPageEvent.NavigationPages.MAP)
        {
            // already on the map page, nothing to do
            return;
        }
        // set the destination point
        if(event.getPoi() != null)
        {
            // The order of priority is POI, then point, then category; if all three are null the
            // map is still shown, with its previous destination.
            mapFragment.setDestination(event.getPoi());
        }
        else if(event.getPoint() != null)
        {
            mapFragment.setDestination(event.getPoint());
        }
        else if(event.getCategory() != null)
        {
            mapFragment.setDestination(event.getCategory());
        }
        // show the map page if other poi selected
        showMapPage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NavigationPageEvent event)
    {
        // NOTE: hide the keyboard
        final View w = getCurrentFocus();
        if (w != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
        }
        // A request for the page already shown is dropped, so no transaction is committed for it.
        if(event.getPage() == currentPage)
        {
            return;
        }
        switch (event.getPage())
        {
            case MAP:
                showMapPage();
                break;
            case SEARCH:
                showSearchPage();
                break;
            // Leaves by finishing the activity; a page value with no case here does nothing.
            case MAINACTIVITY:
            {
                finish();
                break;
            }
        }
    }

    /**
     * Events for this building drive the map only while it is the visible page; an event for
     * another building stops positioning on the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingEvent event)
    {
        // event received, decide hide the navigation service with timeout
        if(buildingIdentifier.equals(event.getLocation().getBuildingIdentifier()))
        {
            // current location monitored and event recieved && building not changed(not gone out)
            if(currentPage.equals(NavigationPageEvent.NavigationPages.MAP))
            {
                // The miss counter starts at 0 after a success. Misses 1 to 59 each call
                // onLocationMissed. On the 60th miss in a row incrementAndGet returns 60, which
                // resets the count and calls onPositioningStopped, and counting starts over.
                if (event.isSuccess()) // current event success
                {
                    mapFragment.onLocationReceived(event.getLocation());
                    missedLocationCount.set(0);
                }
                else if(missedLocationCount.incrementAndGet() < 60) // missed less than 60 times in a row
                {
                    mapFragment.onLocationMissed(event.getLocation());
                }
                else
                {
                    missedLocationCount.set(0);
                    mapFragment.onPositioningStopped();
                }
            }
        }
        else
        {
            // the building selected is changed
            if(currentPage.equals(NavigationPageEvent.NavigationPages.MAP))
            {
                mapFragment.onPositioningStopped();
            }
            Log.d(TAG, "stop reason : identifier not matched; curr : " + event.getLocation().getBuildingIdentifier() + ", expected : " + buildingIdentifier);
        }
    }

    /**
     * Sticky, so the register call in onBuildingLoaded at once delivers the last service state
     * posted, and the map catches up with a service that was already running.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessage(NavigationServiceEvent event){
        // Any state other than NAVIGATION_SERVICE_WORKING counts as stopped.
        if(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING.equals(event.getState()))
        {
            navigationServiceRunning.set(true);
            mapFragment.onPositioningStarted();
        }
        else
        {
            navigationServiceRunning.set(false);
            mapFragment.onPositioningStopped();
        }
        Log.d(TAG, "positioning state : " + event.getState());
    }
}
