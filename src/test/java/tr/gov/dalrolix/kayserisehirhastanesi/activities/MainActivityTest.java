/*
 * Drives MainActivity under Robolectric against the shared StubServer and checks the results a
 * user sees: the home page, dialogs, fragment changes and started activities. Most tests go
 * through start, which optionally grants location permission, builds the activity and then blocks
 * in Servers.await until a hospital is stored and the progress view is hidden. Page changes are
 * triggered by clicks or by MainPageEvent posts on the default EventBus, and tests check the
 * fragment in R.id.contentFragment. Dialogs are found through ShadowDialog.getLatestDialog, and
 * their texts are read by id from the dialog's decor view.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.api.model.Hospital;
import app.api.model.UserAccount;
import app.shared.base.core.storage.prefs.PreferenceStore;
import stubs.server.StubServer;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.CityListFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.DetailFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.main.SplashFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
    }

    @After
    public void tearDown() {
        // The certificate test points this property at a directory that does not exist. Clearing
        // it after every test keeps later tests from starting with a certificate load that fails.
        System.clearProperty("firebase.storage.dir");
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        return start(intent, true);
    }

    /**
     * With granted false nothing is granted here, so the activity starts without location
     * permission and the test can grant it later.
     */
    private MainActivity start(Intent intent, boolean granted) throws InterruptedException {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Both conditions are needed: the stored hospital shows that initialization finished, and
        // the hidden progress view shows that the UI has caught up with it.
        Servers.await(() -> PreferenceStore.get("hospital", null) != null && !shown(activity, R.id.progress));
        return activity;
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithCertificateToHomePageWithInitializeData() throws Exception {
        // Removing the stored hospital means the hospital name and building identifier checked
        // below can only come from the initialization that this start runs.
        PreferenceStore.remove("hospital");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Checked straight after setup, before any looper idling, so the background initialization
        // has not yet hidden the progress view.
        assertTrue(shown(activity, R.id.progress));
        Servers.await(() -> page(activity) instanceof SplashFragment
                && !text(activity.getWindow().getDecorView(), R.id.text_view_hospital_name).isEmpty());

        assertEquals("Kayseri City Hospital", text(activity.getWindow().getDecorView(), R.id.text_view_hospital_name));
        Hospital hospital = PreferenceStore.get("hospital", null);
        assertEquals("10452", hospital.getBuildingIdentifier());
        assertEquals("lb-kshh-2026", PreferenceStore.get("lbKey", ""));
        assertFalse(shown(activity, R.id.progress));
    }

    @Test
    public void certificateThatCannotBeLoadedShowsErrorWhoseButtonCloses() throws Exception {
        // A storage directory that does not exist makes the certificate load fail, which should
        // raise the general error dialog instead of the home page.
        System.setProperty("firebase.storage.dir", "target/no-such-storage");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Servers.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_header_general_error), text(dialog.getWindow().getDecorView(), R.id.duo_dialog_header));
        // Clicking the positive button must finish the activity, because the app cannot go on
        // without the certificate.
        dialog.findViewById(R.id.duo_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnHomePageAsksBeforeClosing() throws Exception {
        MainActivity activity = start(new Intent());
        activity.onBackPressed();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_text_appclose), text(dialog.getWindow().getDecorView(), R.id.duo_dialog_text));
        // The negative button only dismisses the dialog, so the activity must still be running
        // afterwards.
        dialog.findViewById(R.id.duo_dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantedPermissionAndSettingsMakeLocationReadyForPharmacies() throws Exception {
        MainActivity activity = start(new Intent(), false);
        // Without the permission the page stays, and the app asks for it.
        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY));
        // The page check runs right after the post, without awaiting, so it sees that the
        // permission check kept the splash page.
        assertTrue(page(activity) instanceof SplashFragment);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant results are 0, which is PackageManager.PERMISSION_GRANTED, and they match the
        // permissions that were just granted on the shadow application.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, 0});
        Servers.await(() -> {
            // The event is posted again on every poll, because a post made before location became
            // ready does not switch the page.
            EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY));
            return page(activity) instanceof PharmacyFragment;
        });
        // the city list opens with its flag off too
        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, Boolean.FALSE));
        Servers.await(() -> page(activity) instanceof CityListFragment);
    }

    @Test
    public void hospitalDetailOpensFromHomePageAndExitReturns() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.button_hospital_detail).performClick();
        Servers.await(() -> page(activity) instanceof DetailFragment);

        activity.findViewById(R.id.image_button_exit).performClick();
        Servers.await(() -> page(activity) instanceof SplashFragment);
    }

    @Test
    public void scannedKioskCodeOpensNavigationToItsDestination() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.button_kiosk).performClick();
        // getNextStartedActivity removes the scanner intent from the queue, so the peek below can
        // only see an activity started after the scan result.
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Hands the activity the scanner's result directly, as the capture activity would return
        // it, with a kiosk code that the server knows.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "KSHH-KIOSK-001"));
        Servers.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        // The building identifier matches the one stored at startup, and the POI comes from the
        // server's answer for this kiosk code.
        assertEquals("10452", navigation.getStringExtra("buildingIdentifier"));
        assertEquals("poi-room-12", navigation.getStringExtra("poiIdentifier"));
    }

    @Test
    public void unknownKioskCodeShowsErrorDialog() throws Exception {
        MainActivity activity = start(new Intent());
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "NO-SUCH-CODE"));
        String header = activity.getString(R.string.dialog_header_constants_not_received);
        // Waiting for this particular header, not just any showing dialog, keeps a dialog left
        // over from startup from satisfying the wait.
        Servers.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && header.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.duo_dialog_header)));
        // No activity may start after an unknown code, so navigation never begins.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInStartRegistersTheDevice() throws Exception {
        UserAccount account = new UserAccount();
        account.setSubscriberId(1001L);
        start(new Intent().putExtra("subscriber", account));
        // The server keys registrations by subscriber id as a string, so 1001L is looked up as
        // "1001".
        Servers.await(() -> server.registration("1001") != null);
        assertNotNull(server.registration("1001").get("notificationToken"));
    }
}
