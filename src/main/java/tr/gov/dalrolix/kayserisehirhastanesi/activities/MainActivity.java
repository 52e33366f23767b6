/*
 * Drives the app's single main screen: it downloads a certificate from Firebase Storage, then
 * shows a splash page and swaps fragments in the contentFragment container as MainPageEvent
 * messages arrive on the EventBus. currentPage records the shown page; each show method skips its
 * work when that page is already shown, and onBackPressed uses it to choose the page to return to.
 * Location permission and settings checks set locationReady, which the pharmacy pages need before
 * they open. At most one BaseTask is tracked in currentTask: starting a new one, or pausing,
 * aborts the old one. Results from other activities (QR scanning, image picking, cropping,
 * location settings) all return through onActivityResult.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import es.zaltaren.sdk.ZaltarenSdk;

import app.shared.base.core.storage.prefs.PreferenceStore;
import app.api.model.City;
import app.api.model.District;
import app.api.model.Hospital;
import app.api.model.OutdoorPoi;
import app.api.model.UserAccount;
import app.api.model.Appointment;
import app.common.client.core.api.callback.ApiCallback;
import app.shared.base.core.data.callback.ExitListener;
import app.shared.base.core.data.callback.ResultListener;
import app.api.response.BaseResponse;
import app.api.response.DestinationResponse;
import app.media.util.AppUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.GcmRegistrationTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.KioskTask;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.AppointmentCardFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.AppointmentFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.CityListFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.DetailFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.DistrictListFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.ProfileEditFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.SplashFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.ImageSelectedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.services.SehirHastaneleriApp;

/**
 * The main activity of the application.
 */
public class MainActivity extends AppCompatActivity {

    static {
        // Loads the native library when the class is first used, so the native getAPIKey method
        // can be bound before onCreate calls it.
        System.loadLibrary("native-lib");
    }

    /**
     * Logged-in account passed in through the "subscriber" intent extra; null means no one is
     * logged in, and the appointment and profile pages then send the user to login.
     */
    private UserAccount subscriber;
    /**
     * Splash fragment kept between visits so it is reused; setting it to null makes the next
     * showSplash build a fresh one.
     */
    private SplashFragment splashFragment;
    private PharmacyFragment pharmacyFragment;
    private AppointmentFragment appointmentFragment;
    private ELanguage language;
    /**
     * The one background task this screen tracks; each callback sets it back to null when its task
     * ends.
     */
    private BaseTask currentTask;
    /**
     * Starts as null so that the first showSplash call passes its "not already shown" check.
     */
    private MainPageEvent.MainPages currentPage = null;
    /**
     * Set from the location settings callback and from onActivityResult; showPharmacy reads it to
     * decide whether pharmacies may be shown.
     */
    private AtomicBoolean locationReady = new AtomicBoolean(false);
    /**
     * The only dialog this screen tracks; dismissAlert closes it before a new one is assigned, so
     * no more than one tracked dialog stays open.
     */
    private Dialog alertDialog = null;
    private View progressView;
    private View progressContainer;
    /**
     * City and district of the last pharmacy search, kept so that going back from a pharmacy
     * detail page can rebuild the same search.
     */
    private City selectedCity = null;
    private District selectedDistrict = null;
    private static final String TAG = MainActivity.class.getSimpleName();

    // This function loads the certificate to the app from firebase cloud
    private void loadCertificate()
    {
        // Shows the progress overlay while the download runs; onCertReady or showGeneralError
        // hides it again.
        setLoading(true);

        // Downloads the file at the path given in resources, allowing at most 1024 * 1024 bytes (1
        // MiB); a larger file counts as a failure and calls onCertFailed.
        FirebaseStorage.getInstance().getReference().child(getString(R.string.ssl_cert_path))
                .getBytes(1024 * 1024)
                .addOnSuccessListener(this::onCertLoaded)
                .addOnFailureListener(this::onCertFailed);
    }

    // This function creates a task that registers the device for the given account.
    private GcmRegistrationTask createRegisterTask(String userId, String token, String deviceId, long zaltarenId)
    {
        // Only one task runs at a time, so a running task is aborted and cancelled before a new
        // registration task replaces it.
        if (currentTask != null) {
            currentTask.abort();
            currentTask.cancel(true);
        }

        // The callback does nothing with the response other than clear currentTask, so a finished
        // or failed registration leaves nothing tracked.
        ApiCallback callback = new ApiCallback<BaseResponse>() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "code : " + code + ", reason : " + message);
                currentTask = null;
            }

            @Override
            public void onSuccess(BaseResponse response){
                currentTask = null;
            }
        };

        // The task is returned without being started; registerDevice stores it in currentTask and
        // runs it on the thread pool.
        return new GcmRegistrationTask(this, callback, userId, token, deviceId, zaltarenId);
    }

    // This function performs the operations after cert is loaded.
    private void onCertLoaded(byte[] bytes)
    {
        // The downloaded bytes go into a static field of the application class, so code outside
        // this activity can read them.
        SehirHastaneleriApp.caCertificate = bytes;
        // Switches to the UI thread before touching views, because onCertReady changes the
        // progress views and commits a fragment.
        runOnUiThread(this::onCertReady);
    }

    // This function shows an error dialog when loading cert is failed.
    private void onCertFailed(Exception e)
    {
        // Any download failure ends in the same error dialog, whatever the exception.
        runOnUiThread(this::showGeneralError);
    }

    // This function hides the loading view and shows the splash screen after the cert is loaded.
    private void onCertReady()
    {
        // The splash page appears only once the certificate is stored, so nothing on it runs
        // before the bytes are available.
        setLoading(false);
        showSplash();
    }

    // This function shows an error dialog when the certificate cannot be loaded.
    private void showGeneralError()
    {
        dismissAlert();
        setLoading(false);

        // The dialog has no cancel button and cannot be cancelled, so its only button, which
        // closes the app, is the only way out of this state.
        DuoDialog dialog = new DuoDialog(this, DuoDialog.DialogType.ERROR);
        dialog.setHeader(getString(R.string.dialog_header_general_error));
        dialog.setText(getString(R.string.dialog_text_general_error));
        dialog.setPositiveButton(getString(R.string.dialog_button_ok));
        dialog.setNegativeVisible(false);
        dialog.setPositiveListener(this::closeApp);
        alertDialog = dialog;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // This function closes the app.
    private void closeApp() {
        finish();
    }

    // This function starts for loading animation.
    private void setLoading(boolean status)
    {
        // The fade uses the platform's short animation duration.
        int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With status true the spinner shows and the container is set to GONE, then fades to half
        // alpha and turns VISIBLE when the fade ends. With status false the spinner hides and the
        // container fades to 0 and turns GONE.
        progressView.setVisibility(status ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(status ? View.GONE : View.VISIBLE);

        // The alpha change runs on the container's view animator, so a later call to setLoading
        // replaces the fade that is still running.
        progressContainer.animate()
                .setDuration(animationDuration)
                .alpha(status ? 0.5f : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The final visibility is set only when the fade ends, so a container that
                        // is fading out stays on screen until its alpha reaches 0.
                        progressContainer.setVisibility(status ? View.VISIBLE : View.GONE);
                    }
                });
    }

    // This function controls whether the app has required permission for the location updates.
    // If required permission does not exist, then it asks for the permission.
    private void checkLocationPermission()
    {
        // Both fine and coarse location must be granted; if either is missing the user is asked
        // again, and only when both are granted do the device's location settings get checked.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // The stored flag starts as true, so the first time permission is missing the
            // explanation dialog appears; later calls go straight to the system permission prompt.
            if(isRationaleRequired())
                showLocationRationale();
            else
                requestLocationPermission();
        }
        else
            checkLocationSettings();
    }

    // This function shows the rationale explanation of app permission when the users disallows the permission.
    private void showLocationRationale()
    {
        // The flag is cleared before the dialog shows, so the explanation is shown at most once,
        // even if the user cancels it.
        PreferenceStore.put("shouldShowRequestPermissionRationale", false);

        DuoDialog dialog = new DuoDialog(this, DuoDialog.DialogType.QUESTION);
        dialog.setHeader(getString(R.string.dialog_header_location_permission));
        dialog.setText(getString(R.string.dialog_text_location_permission));
        dialog.setPositiveButton(getString(R.string.dialog_button_ok));
        dialog.setNegativeButton(getString(R.string.dialog_button_cancel));
        dialog.setPositiveListener(this::requestLocationPermission);

        Handler handler = new Handler(Looper.getMainLooper());
        // The dialog shows 500 ms later on the main looper instead of at once.
        handler.postDelayed(dialog::show, 500);
    }

    // This function shows permission dialog from here.
    private void requestLocationPermission()
    {
        // Request code 2 is the value that onRequestPermissionsResult checks to find this
        // request's answer.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
    }

    // This function checks whether the rationale of app should be displayed to user.
    private boolean isRationaleRequired()
    {
        // Reads the flag written in showLocationRationale, with true as the default when the flag
        // was never stored.
        return PreferenceStore.get("shouldShowRequestPermissionRationale", true);
    }

    // This function hides the dialog showed earlier.
    private void dismissAlert() {
        // A dialog that was only hidden is dismissed too, so its window does not leak.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    // This function controls the location settings and the state of the settings.
    private void checkLocationSettings() {
        // A new Google API client is built for each check and is disconnected in the result
        // callback.
        GoogleApiClient client = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .build();
        client.connect();

        // Asks for high accuracy with a 10000 ms interval and a 5000 ms fastest interval; only the
        // settings check uses this request.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(5000);

        // setAlwaysShow(true) makes the settings check offer its resolution dialog to the user
        // when the device settings fall short.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // The client is needed only for this one check, so it is disconnected as soon as
                // the result arrives.
                client.disconnect();
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "All location settings are satisfied.");
                        // Settings are satisfied, so pharmacy pages may open from now on without
                        // another check.
                        locationReady.set(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        locationReady.set(false);
                        try {
                            // Opens the system dialog that lets the user turn location on; request
                            // code 3 sends its answer to onActivityResult, which updates
                            // locationReady.
                            status.startResolutionForResult(MainActivity.this, 3);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d(TAG, "PendingIntent unable to execute request.");
                           }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        locationReady.set(false);
                        break;
                    default:
                        // Any other status code also leaves location marked as not ready.
                        locationReady.set(false);
                }

            }
        });
    }

    // On the splash screen this function acts like an exit button and shows a dialog which leads to close the app.
    // On the other pages it goes back to the previous page.
    @Override
    public void onBackPressed() {
        // Closes any open dialog first so that the exit question or the next page does not appear
        // on top of an old dialog.
        dismissAlert();

        // The splash page is the root: back asks whether to close the app. From a pharmacy detail
        // page back goes to that search's results, from search results it goes to the plain
        // pharmacy list, and from any other page it goes to the splash page.
        if(this.currentPage == MainPageEvent.MainPages.SPLASH_SCREEN)
        {
            DuoDialog.ButtonListener positiveListener = new DuoDialog.ButtonListener()
            {
                @Override
                public void onClick()
                {
                    // alertDialog holds this same dialog, because showAlert assigns it before
                    // showing it.
                    alertDialog.dismiss();
                    finish();
                    System.exit(0);
                }
            };
            showAlert(getString(R.string.dialog_header_appclose),
                    getString(R.string.dialog_text_appclose),
                    getString(R.string.dialog_button_yes), getString(R.string.dialog_button_no),
                    true, positiveListener, null, DuoDialog.DialogType.QUESTION);
        }
        else if(this.currentPage == MainPageEvent.MainPages.PHARMACYDETAIL)
            showPharmacy(selectedCity, selectedDistrict);
        else if(this.currentPage == MainPageEvent.MainPages.PHARMACYSEARCH)
            showPharmacy(null, null);
        else if(this.currentPage == MainPageEvent.MainPages.HOSPITALDETAIL)
            showSplash();
        else
            showSplash();
    }

    // This function shows an alert dialog to the users.
    private void showAlert(String header, String text, String positiveText, String negativeText, boolean displayNegative,
                           DuoDialog.ButtonListener positiveListener, DuoDialog.ButtonListener negativeListener,
                           DuoDialog.DialogType type)
    {
        // Replaces the tracked dialog, so callers never need to close the previous one themselves.
        dismissAlert();

        // Every part of the dialog comes from the arguments; a null listener is passed on to
        // DuoDialog as it is.
        DuoDialog dialog = new DuoDialog(this, type);
        dialog.setHeader(header);
        dialog.setText(text);
        dialog.setPositiveButton(positiveText);
        dialog.setNegativeButton(negativeText);
        dialog.setNegativeVisible(displayNegative);
        dialog.setPositiveListener(positiveListener);
        dialog.setNegativeListener(negativeListener);
        alertDialog = dialog;
        alertDialog.show();
    }

    // This function creates a Kiosk task to get poi identifier from the backend.
    private KioskTask startBarcodeLookup(String barcode) {
        // Same single-task rule as createRegisterTask: a running task is stopped before the lookup
        // replaces it.
        if (currentTask != null) {
            currentTask.abort();
            currentTask.cancel(true);
        }

        ApiCallback<DestinationResponse> callback = new ApiCallback<DestinationResponse>() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "code : " + code + ", reason : " + message);
                currentTask = null;

                // The error dialog is built on the UI thread, since the callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        dismissAlert();

                        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.ERROR);
                        dialog.setHeader(getString(R.string.dialog_header_constants_not_received));
                        dialog.setText(getString(R.string.dialog_text_constants_not_received));
                        dialog.setPositiveButton(getString(R.string.dialog_button_ok));
                        dialog.setNegativeVisible(false);
                        dialog.setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                // The button only hides the dialog; the later dismissAlert call
                                // closes it for good.
                                alertDialog.hide();
                            }
                        });

                        alertDialog = dialog;
                        alertDialog.show();
                    }
                });
            }
            @Override
            public void onSuccess(DestinationResponse response) {
                // Only the overlay change is sent to the UI thread; the rest of onSuccess runs on
                // the thread that called back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                });

                // Cleared before navigation starts, so a later pause does not abort a task that
                // has already finished.
                currentTask = null;

                // The hospital saved in preferences supplies the building identifier and
                // coordinates; the destination from the response becomes the poi identifier for
                // NavigationActivity.
                Hospital hospital = PreferenceStore.get("hospital", null);
                if (hospital != null)
                    openNavigation(hospital.getBuildingIdentifier(), response.getDestination(), hospital.getLatitude(), hospital.getLongitude());
                else {
                    // Without a saved hospital the splash fragment is rebuilt; showSplash still
                    // skips the swap if the splash page is already shown.
                    splashFragment = null;
                    showSplash();
                }
            }
        };

        return new KioskTask(this, callback, barcode);
    }

    // This function shows the city list fragment by putting it into the contentFragment placeholder.
    private void showCityList(boolean reset)
    {
        // Skips the transaction when the city list is already shown, so repeated events do not
        // stack fades.
        if(this.currentPage != MainPageEvent.MainPages.CITYLIST)
        {
            this.currentPage = MainPageEvent.MainPages.CITYLIST;

            // When reset is false, picking or cancelling does nothing here. When reset is true, a
            // city opens its district list and cancelling goes back to the pharmacy list.
            ResultListener listener = new ResultListener() {
                @Override
                public void onResult(Object... objects) {
                    // Exactly one result object, a City, is expected; any other count is ignored.
                    if (objects != null && objects.length == 1) {
                        City selectedCity = (City) objects[0];
                        if(reset)
                            showDistrictList(selectedCity, reset);
                    }
                }
                @Override
                public void onCancel() {
                    if(reset)
                        showPharmacy(null, null);
                }
            };
            // A new city list fragment is made on every visit, unlike the cached splash and
            // pharmacy fragments.
            Fragment fragment = CityListFragment.newInstance(listener);

            // Begin a transaction for the current Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the contentFragment view with this fragment
            transaction.replace(R.id.contentFragment, fragment);

            // Apply changes
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }

    }

    // This function shows the district list fragment by putting it into the contentFragment placeholder.
    private void showDistrictList(City city, boolean reset)
    {
        // Same guard as the city list: nothing happens while the district list is already shown.
        if(this.currentPage != MainPageEvent.MainPages.DISTRICTLIST)
        {
            this.currentPage = MainPageEvent.MainPages.DISTRICTLIST;

            // reset is passed both to the fragment and into the listener, so the choice made at
            // the city list stays in force through the district step.
            Fragment fragment = DistrictListFragment.newInstance(city, reset, new ResultListener()
            {
                @Override
                public void onResult(Object... objects)
                {
                    // Expects a City and a District, in that order; for example, picking a
                    // district with reset true opens the pharmacy search for that pair.
                    if(objects != null && objects.length == 2)
                    {
                        City selectedCity = (City)objects[0];
                        District selectedDistrict = (District)objects[1];
                        if(reset)
                            showPharmacy(selectedCity, selectedDistrict);
                    }
                }
                @Override
                public void onCancel()
                {
                    // Cancelling always returns to the city list with the same reset value,
                    // whatever reset is.
                    showCityList(reset);
                }
            });

            // Begin a transaction for the current Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the contentFragment view with this fragment
            transaction.replace(R.id.contentFragment, fragment);

            // Apply changes
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * Starts the splash screen fragment.
     */
    // This function shows the splash fragment for the app by putting it into the contentFragment placeholder.
    private void showSplash()
    {
        // Does nothing while the splash page is already shown, which also means a freshly nulled
        // splashFragment is not built until the page changes.
        if(this.currentPage != MainPageEvent.MainPages.SPLASH_SCREEN)
        {
            this.currentPage = MainPageEvent.MainPages.SPLASH_SCREEN;

            // The fragment is built with the subscriber and language in effect the first time it
            // is needed, and is then reused until splashFragment is set to null.
            if(splashFragment == null)
                splashFragment = SplashFragment.newInstance(subscriber, language);
            // Begin a transaction for the current Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the contentFragment view with this fragment
            transaction.replace(R.id.contentFragment, splashFragment);

            // Apply changes
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();

        }
    }

    // This function calls the barcode scanner activity by using zxing library.
    private void startBarcodeScanner()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scanner accepts only QR codes; its result comes back through onActivityResult and
        // starts a barcode lookup.
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt(getString(R.string.info_text_scan_barcode));
        // Camera id 0 is passed to the scanner.
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    // This function shows the appointments fragment, or asks the user to log in first.
    private void showAppointments()
    {
        // Appointments require a logged-in subscriber; otherwise a warning is shown whose OK
        // button opens login.
        if(subscriber != null)
        {
            if(this.currentPage != MainPageEvent.MainPages.APPOINTMENT)
            {
                // The appointments fragment is cached, so going back to it from a detail page
                // reuses the same instance.
                if(appointmentFragment == null)
                    appointmentFragment = AppointmentFragment.newInstance(subscriber);
                Fragment fragment = appointmentFragment;
                this.currentPage = MainPageEvent.MainPages.APPOINTMENT;

                // Begin a transaction for the current Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the contentFragment view with this fragment
                transaction.replace(R.id.contentFragment, fragment);

                // Apply changes
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
        else
        {
            // No negative button is shown here, and a null negative text and listener are passed
            // on.
            showAlert(getString(R.string.dialog_header_must_login),
                    getString(R.string.dialog_text_must_login),
                    getString(R.string.dialog_button_ok), null, false,
                    new DuoDialog.ButtonListener() {
                        @Override
                        public void onClick() {
                            openLogin();
                        }
                    }, null, DuoDialog.DialogType.WARNING);
        }
    }

    /**
     * Starts the pharmacy fragment by replacing contentFragment view.
     * @param city the selected city
     * @param district the selected district arae
     */
    // This function helps to show the pharmacies which located in the newly selected district.
    private void showPharmacy(City city, District district)
    {
        // The remembered search is cleared first and set again only for a search with both city
        // and district, so the plain list leaves nothing to return to.
        this.selectedCity = null;
        this.selectedDistrict = null;

        // When location is not ready, no page is shown; the permission and settings checks run
        // instead, and the user must ask for the pharmacies again once they pass.
        if(locationReady.get())
        {
            if(this.currentPage != MainPageEvent.MainPages.PHARMACY)
            {
                Fragment fragment;
                // With a city or district missing, the cached plain pharmacy list is shown; with
                // both present, a new search fragment is made and the page is recorded as
                // PHARMACYSEARCH.
                if (city == null || district == null) {
                    this.currentPage = MainPageEvent.MainPages.PHARMACY;

                    if(pharmacyFragment == null)
                        pharmacyFragment = PharmacyFragment.newInstance();
                    fragment = pharmacyFragment;
                } else {
                    // This page value is what makes back go to the plain list, and it is also why
                    // a later showPharmacy call for another search is not blocked by the PHARMACY
                    // guard.
                    this.currentPage = MainPageEvent.MainPages.PHARMACYSEARCH;
                    selectedCity = city;
                    selectedDistrict = district;
                    fragment = PharmacyFragment.newInstance(city, district);
                }

                // Begin a transaction for the current Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the contentFragment view with this fragment
                transaction.replace(R.id.contentFragment, fragment);

                // Apply changes
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
        else
            checkLocationPermission();
    }

    /**
     * Opens profile editing for the logged-in subscriber with a new fragment on each visit, or
     * goes straight to login when no one is logged in.
     */
    private void showProfileEdit()
    {
        if(subscriber != null)
        {
            if(this.currentPage != MainPageEvent.MainPages.PROFILEEDIT)
            {
                this.currentPage = MainPageEvent.MainPages.PROFILEEDIT;
                Fragment fragment = ProfileEditFragment.newInstance(subscriber);

                // Begin a transaction for the current Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the contentFragment view with this fragment
                transaction.replace(R.id.contentFragment, fragment);

                // Apply changes
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
        else
            openLogin();
    }

    /**
     * This function opens the hospital detail page
     */
    private void showHospitalDetail()
    {
        // The page depends on the hospital saved in preferences; without one, a fresh splash page
        // is shown instead.
        Hospital hospital = PreferenceStore.get("hospital", null);
        if(hospital != null)
        {
            if(this.currentPage != MainPageEvent.MainPages.HOSPITALDETAIL)
            {
                this.currentPage = MainPageEvent.MainPages.HOSPITALDETAIL;
                Fragment fragment = DetailFragment.newInstance(hospital, new ExitListener() {
                    @Override
                    public void onExit() {
                        showSplash();
                    }

                });

                // Begin a transaction for the current Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the contentFragment view with this fragment
                transaction.replace(R.id.contentFragment, fragment);

                // Apply changes
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
        else {
            // Clearing the cached splash fragment forces a rebuild the next time showSplash swaps
            // it in.
            splashFragment = null;
            showSplash();
        }
    }

    /**
     * Opens the card for one appointment and returns, on exit, to the page that was shown before
     * it; with no logged-in subscriber it opens login instead.
     */
    private void showAppointmentDetail(Appointment appointment)
    {
        if(subscriber != null)
        {
            // The page is captured before currentPage changes, so the exit listener knows where to
            // return; for example, coming from the appointment list gives APPOINTMENT, and exit
            // shows the list again.
            MainPageEvent.MainPages page = this.currentPage;
            if(this.currentPage != MainPageEvent.MainPages.APPOINTMENTDETEAIL)
            {
                this.currentPage = MainPageEvent.MainPages.APPOINTMENTDETEAIL;
                ExitListener listener = new ExitListener() {
                    @Override
                    public void onExit() {
                        // Only the appointment list is returned to directly; any other earlier
                        // page, including null, leads to the splash page.
                        switch (page)
                        {
                            case APPOINTMENT:
                                showAppointments();
                                break;
                            case SPLASH_SCREEN:
                            default:
                                showSplash();
                                break;
                        }
                    }
                };
                // The subscriber id is passed as text, together with the locale of the current app
                // language.
                Fragment fragment = AppointmentCardFragment.newInstance(appointment,String.valueOf(subscriber.getSubscriberId()), listener, true, language.getLocale());

                // Begin a transaction for the current Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the contentFragment view with this fragment
                transaction.replace(R.id.contentFragment, fragment);

                // Apply changes
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
        else
            openLogin();
    }


    /**
     * This function opens the detail page for a pharmacy
     * @param poi pharmacy object
     */
    private void showPharmacyDetail(OutdoorPoi poi)
    {
        // Records PHARMACYDETAIL so that back and the exit listener both return to the search
        // stored in selectedCity and selectedDistrict.
        if(this.currentPage != MainPageEvent.MainPages.PHARMACYDETAIL)
        {
            this.currentPage = MainPageEvent.MainPages.PHARMACYDETAIL;
            // The exit listener reads the fields when it runs, not when it is made, so it uses
            // whatever search was stored last.
            Fragment fragment = DetailFragment.newInstance(poi, new ExitListener() {
                @Override
                public void onExit() {
                    showPharmacy(selectedCity, selectedDistrict);
                }

            });

            // Begin a transaction for the current Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the contentFragment view with this fragment
            transaction.replace(R.id.contentFragment, fragment);

            // Apply changes
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * Starts the navigation activity.
     */
    private void openNavigation(String buildingIdentifier, String poiIdentifier, double latitude, double longitude)
    {
        // Every value NavigationActivity needs goes in as an intent extra, with no result expected
        // back.
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("buildingIdentifier", buildingIdentifier);
        intent.putExtra("poiIdentifier", poiIdentifier);
        intent.putExtra("buildingLat", latitude);
        intent.putExtra("buildingLon", longitude);
        // The language travels as its enum ordinal, so the receiver maps the number back by
        // position, and reordering the ELanguage constants changes which language it means.
        intent.putExtra("languageIndex", language.ordinal());
        startActivity(intent);
    }

    /**
     * Starts the login screen on top of this one without finishing this activity.
     */
    private void openLogin()
    {
        // The intent is to open the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Handles the results of the location settings dialog, the barcode scanner, the image picker and the image cropper.
     * @param resultCode result code from other activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Logs only the result code, for every result that arrives.
        Log.d(TAG, Integer.toString(resultCode));
        // The zxing helper returns null unless the request code is its own scan code, which lets
        // the later checks tell a scan result apart from the other requests.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Request code 3 comes from the location settings dialog started in checkLocationSettings;
        // only RESULT_OK marks location as ready.
        if (3 == requestCode) {
            if (resultCode == RESULT_OK) {
                locationReady.set(true);
            }else{
                locationReady.set(false);
            }
        } else if(result != null) {
            if(result.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            }
            else {
                Log.d("barcode=",result.getContents());
                // A scanned code starts the backend lookup; on success the lookup opens navigation
                // to the destination it returns.
                currentTask = startBarcodeLookup(result.getContents());
                // Runs on the thread pool, and currentTask keeps the task so onPause can abort it.
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                // Reads the chosen image's URI from the picker result and saves a compressed copy
                // of it; a null path means no copy could be made, and a warning asks for a
                // different source.
                Uri mImageCaptureUri = CropImage.getPickImageResultUri(this, intent);
                String filePath = AppUtils.compressImageAndSave(getApplicationContext(),mImageCaptureUri);

                if(filePath != null)
                {
                    // The compressed file, not the original, goes to the cropper with rotation
                    // turned off.
                    CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(new File(filePath)))
                            .setAllowRotation(false);
                    // The crop result is kept between 500x500 and 1280x1280 pixels, with a fixed
                    // aspect ratio.
                    builder.setMinCropResultSize(500,500);
                    builder.setMaxCropResultSize(1280,1280);
                    builder.setFixAspectRatio(true);
                    builder.start(this);
                }
                else
                {
                    showAlert(getString(R.string.dialog_header_general_error),
                            getString(R.string.dialog_text_image_pick_different_source_error),
                            getString(R.string.dialog_button_ok), null, false, null, null, DuoDialog.DialogType.WARNING);
                }

            }

            else {
                showAlert(getString(R.string.dialog_header_general_error),
                        getString(R.string.dialog_text_image_pick_error),
                        getString(R.string.dialog_button_ok), null, false, null, null, DuoDialog.DialogType.WARNING);
            }
        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // The crop result is read before the result code is checked; a cancel, which is
            // neither OK nor the error code, does nothing.
            CropImageView.CropResult cropResult = CropImage.getActivityResult(intent);
            if(resultCode == RESULT_OK) {
                Uri resultUri = cropResult.getUri();
                File file = new File(resultUri.getPath());
                String filePath = file.getPath();
                // Decodes the cropped file into a bitmap in memory.
                Bitmap selectedImage = BitmapFactory.decodeFile(filePath);

                // The bitmap is handed to whatever is subscribed to ImageSelectedEvent, so this
                // activity keeps no reference to the image.
                EventBus.getDefault().post(new ImageSelectedEvent(selectedImage));
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showAlert(getString(R.string.dialog_header_image_crop_error),
                        getString(R.string.dialog_text_image_crop_error),
                        getString(R.string.dialog_button_ok), null, false, null, null, DuoDialog.DialogType.WARNING);
            }
        } else {
            // Request codes not handled above are passed on to the superclass so the activity's
            // default handling still runs.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns the API key from the native library.
     * @return the API key.
     */
    public native String getAPIKey();

    /**
     * This function sets up the screen and starts loading the certificate.
     * @param savedInstanceState default
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);

        // Registered before any other setup, so page events arriving during startup reach
        // onMessage; onDestroy removes the registration.
        EventBus.getDefault().register(this);

        // The old value is removed and then the value from the native method is stored under the
        // same key each time the activity is created.
        PreferenceStore.remove("hawkMedricsKey");
        PreferenceStore.put("hawkMedricsKey", getAPIKey());

        // A null extra leaves the screen working without a logged-in user and skips device
        // registration.
        subscriber = (UserAccount) getIntent().getSerializableExtra("subscriber");
        language = AppUtils.getAppLanguage(MainActivity.this);
        // Device registration runs only for a logged-in subscriber, since the task needs the
        // subscriber id.
        if(subscriber != null)
            registerDevice();

        // The layout must be set before the progress views are looked up, and those views must
        // exist before loadCertificate calls setLoading.
        setContentView(R.layout.activity_main);

        progressView = findViewById(R.id.progress);
        // The spinner's Z of 1500 puts it above the container's Z of 1400, and both sit above the
        // page content.
        progressView.setZ(1500);
        progressContainer = findViewById(R.id.progress_container);
        progressContainer.setZ(1400);
        // Starts the first step; the splash page is shown only after the certificate arrives.
        loadCertificate();
    }

    /**
     * This function gets the device token from firebase and registers the device.
     */
    private void registerDevice() {
        // Registration waits for the Firebase instance token; if the token call fails, no
        // registration is started.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // Get new Instance ID token
                String token = instanceIdResult.getToken();
                Log.d(TAG, "Received token: " + token);
                // The Android ID, the token and the device id from ZaltarenSdk are all sent
                // together for this subscriber.
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                long zaltarenDeviceId = ZaltarenSdk.getDeviceID();

                // The new task replaces currentTask, so a later onPause aborts it as well.
                currentTask = createRegisterTask(String.valueOf(subscriber.getSubscriberId()), token, android_id, zaltarenDeviceId);
                ((GcmRegistrationTask)currentTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    // Unregisters from the event bus when the screen is destroyed
    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so a destroyed activity no longer receives page
        // events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     ** This function drives the MainActivity.this class to specific screens with the help of Fragments
     ** @param event Event for the activity.
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MainPageEvent event)
    {
        // Hides the soft keyboard before any page change, so it does not stay open over the new
        // fragment.
        View view = getCurrentFocus();
        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Events for the page already shown are ignored, the same guard the show methods use.
        if(event.getPage() != this.currentPage)
        {
            Object[] args = event.getArgs();
            switch(event.getPage())
            {
                case SPLASH_SCREEN:
                    showSplash();
                    break;
                case APPOINTMENT:
                    showAppointments();
                    break;
                case APPOINTMENTDETEAIL:
                    // Events whose args do not have the expected count or type are dropped without
                    // any change of page.
                    if(args != null && args.length == 1 && args[0] instanceof Appointment)
                        showAppointmentDetail((Appointment)args[0]);
                    break;
                case PHARMACY:
                    showPharmacy(null, null);
                    break;
                case STARTLOGIN:
                    openLogin();
                    break;
                case CITYLIST:
                    // The single argument is the reset flag that showCityList passes on to the
                    // district step.
                    if(args != null && args.length == 1)
                        showCityList((Boolean)args[0]);
                    break;
                case DISTRICTLIST:
                    if(args != null && args.length == 2 && args[0] instanceof City)
                        showDistrictList((City)args[0], (Boolean)args[1]);
                    break;
                case PHARMACYDETAIL:
                    if(args != null && args.length == 1 && args[0] instanceof OutdoorPoi)
                        showPharmacyDetail((OutdoorPoi)args[0]);
                    break;
                case HOSPITALDETAIL:
                    showHospitalDetail();
                    break;
                case NAVIGATION:
                    // Expects building id, poi id, latitude and longitude in that order; the
                    // coordinates are unboxed into doubles.
                    if(args != null && args.length == 4)
                        openNavigation((String)args[0], (String)args[1], (double)args[2], (double)args[3]);
                    break;
                case KIOSK:
                    startBarcodeScanner();
                    break;
                case PROFILEEDIT:
                    showProfileEdit();
                    break;
                case EXIT:
                    // Removes the stored subscriber entry so the login is not kept.
                    PreferenceStore.remove("hawkSubscriber");
                    // The new intent carries no "subscriber" extra, so the MainActivity it starts
                    // runs without a logged-in user.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     ** This function drives the Alert Dialog off the Activity when paused and also aborts active task
     **/
    @Override
    protected void onPause() {
        // Closes the tracked dialog so its window does not outlive the paused screen.
        dismissAlert();

        // A running task is aborted on pause; the callbacks normally clear currentTask, so a
        // non-null value means work is still in progress.
        if(currentTask != null)
        {
            currentTask.abort();
            currentTask.cancel(true);
            // The overlay is hidden because the aborted task will not be relied on to hide it.
            setLoading(false);
        }
        super.onPause();
    }

    /**
     ** This function handles the request of user for the location usage.
     ** @param requestCode Code of the operation.
     ** @param permissions Permissions required for the operation.
     ** @param grantResults Result of the permissions.
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 2: {
                // Only the first result, for fine location, is checked; an empty result array,
                // such as an interrupted request, leaves locationReady as it was.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, check the location settings.
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        checkLocationSettings();
                    else
                        locationReady.set(false);
                }
                break;
            }
        }
    }

    /**
     ** Controls the location permission for the app.
     **/
    @Override
    protected void onStart()
    {
        // The saved app language sets the default locale and the resource configuration before
        // super.onStart, so screens started from here use that language.
        Locale.setDefault(language.getLocale());
        Configuration config = new Configuration();
        config.locale = language.getLocale();
        // Changes the base context's resources in place, so strings loaded afterwards come from
        // the chosen language.
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
        super.onStart();
        // The permission and settings checks run each time the activity becomes visible, which
        // keeps locationReady current after the user changes settings elsewhere.
        checkLocationPermission();

    }
}
