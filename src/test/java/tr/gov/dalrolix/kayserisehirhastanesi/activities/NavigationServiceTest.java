/*
 * Runs NavigationService and NavigationActionReceiver under Robolectric against the shared servers
 * and ZaltarenSdk. Before each test the servers are started, sticky EventBus events are cleared
 * and the SDK is logged in. The first test feeds simulated location fixes, turned from plan metres
 * into latitude and longitude by fix, through NavigationActivity and then the service. It collects
 * the BuildingEvents posted on EventBus, reads the service's sticky state and inspects the
 * notifications. The second test goes from a notification action to a started NavigationActivity.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.CommunicationManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.api.model.UserAccount;
import app.shared.base.core.storage.prefs.PreferenceStore;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation.NavigationFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.receivers.NavigationActionReceiver;
import tr.gov.dalrolix.kayserisehirhastanesi.services.NavigationService;

/** NavigationService positioning in building 10452 from the device's (Robolectric's) fixes, and its notification action. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onMessage only while this test object is registered on EventBus, from registration
     * until unregister near the end of the first test.
     */
    public final List<BuildingEvent> positions = new ArrayList<>();
    /**
     * Timestamp for simulated fixes; each fix adds 1500 first, so the first fix has time 2500 and
     * later ones follow 1.5 s apart.
     */
    private long time = 1000;

    @Before
    public void start() throws Exception {
        Servers.start();
        // Clears any NavigationServiceEvent left by an earlier test, so state() can only read one
        // posted during this test.
        EventBus.getDefault().removeAllStickyEvents();
        ZaltarenSdk.setCredentials("kshh-app", "kshh-pass");
        // The tests use the SDK only after its source reports being authenticated, so the login
        // started by setCredentials has to finish first.
        Servers.await(() -> ((CommunicationManagerImpl) ZaltarenSdk.communicationManager()).source.isAuthenticated());
    }

    @Subscribe
    public void onMessage(BuildingEvent event) {
        positions.add(event);
    }

    private Intent navigation(String poi) {
        return new Intent(app, NavigationActivity.class).putExtra("buildingIdentifier", "10452")
                .putExtra("poiIdentifier", poi).putExtra("buildingLat", 38.739).putExtra("buildingLon", 35.462);
    }

    /** A device fix of the provider at (x, y) metres of the building's plan on the ground floor. */
    private void fix(String provider, double x, double y) {
        Location fix = new Location(provider);
        // 111194.93 metres is one degree of latitude on a sphere of radius 6371 km. Plan y grows
        // southward from the building point at y 60, so y = 12 gives 38.739 + 48 / 111194.93,
        // about 38.739432.
        fix.setLatitude(38.739 + (60 - y) / 111194.93);
        // Longitude degrees shrink by cos(latitude), so x = 100 lands exactly on 35.462 and each
        // metre of x moves the fix east by a little more than one latitude metre.
        fix.setLongitude(35.462 + (x - 100) / (111194.93 * Math.cos(Math.toRadians(38.739))));
        fix.setAltitude(0);
        fix.setAccuracy(3);
        fix.setTime(time += 1500);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Advancing the looper by 100 ms delivers the fix to the registered listeners before the
        // caller goes on.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static NavigationServiceEvent.EState state() {
        return EventBus.getDefault().getStickyEvent(NavigationServiceEvent.class).getState();
    }

    @Test
    public void startsNearTheBuildingRelaysNotifiesAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<NavigationActivity> activity = Robolectric.buildActivity(NavigationActivity.class, navigation(null)).setup();
        ShadowLooper.idleMainLooper();
        // At y = -20 the network fix lies 80 m north of the building point. That is close enough
        // for the activity to start the service, and the START command is checked below.
        fix(LocationManager.NETWORK_PROVIDER, 100, -20);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(EServiceCommand.START.ordinal(), command.getIntExtra("command", -1));
        assertEquals("10452", PreferenceStore.get("hawkBuildingId", ""));

        UserAccount subscriber = new UserAccount();
        subscriber.setSubscriberId(1001L);
        subscriber.setLanguage(ELanguage.EN);
        PreferenceStore.put("hawkSubscriber", subscriber);
        PreferenceStore.put("hawkMedricsKey", System.getenv("MEDRICS_API_KEY"));
        EventBus.getDefault().register(this);
        // The service is built from the intent the activity sent, so it runs with the activity's
        // real START command and the preferences stored above.
        ServiceController<NavigationService> service = Robolectric.buildService(NavigationService.class, command).create().startCommand(0, 1);
        assertEquals(191919, shadowOf(service.get()).getLastForegroundNotificationId());
        Servers.await(() -> ZaltarenSdk.locationManager().isRunning());
        // A new GPS fix is fed on every poll until the SDK posts the first BuildingEvent, since
        // the fixes made before the SDK was running give no position.
        Servers.await(() -> {
            fix(LocationManager.GPS_PROVIDER, 100, 12);
            return !positions.isEmpty();
        });
        assertTrue(positions.get(0).isSuccess());
        assertEquals("11", positions.get(0).getLocation().getFloorIdentifier());
        // The 0.5 m tolerance allows for rounding in the degree conversion of fix and its reversal
        // by the SDK.
        assertEquals(12, positions.get(0).getLocation().getPosition().getCartesianCoordinate().getY(), 0.5);
        assertEquals(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING, state());
        assertTrue(activity.get().isNavigationServiceRunning());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picasso hands the event's image on in a batch after 200 ms of the device's clock.
        Servers.await(() -> {
            // Each poll moves the device clock 50 ms, so after a few polls the 200 ms batch delay
            // has passed.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return shadowOf(notifications).getNotification(110452) != null
                    && shadowOf(notifications).getNotification(210452) != null;
        });
        // the event's header and image are shown in its own layout
        assertEquals(R.layout.notification_event, shadowOf(notifications).getNotification(110452).contentView.getLayoutId());
        // the service speaks TR unless hawkLanguage says otherwise
        assertEquals("Hoş geldiniz, danışma girişin sağındadır.",
                shadowOf(shadowOf(notifications).getNotification(110452)).getContentTitle().toString());
        assertEquals("Welcome to Kayseri City Hospital",
                shadowOf(shadowOf(notifications).getNotification(210452)).getContentTitle().toString());

        // Delivered to the same service instance with startId 2, so the STOP command follows the
        // START it ends.
        service.withIntent(new Intent(app, NavigationService.class).putExtra("command", EServiceCommand.STOP.ordinal()))
                .startCommand(0, 2);
        assertEquals(NavigationServiceEvent.EState.STOP_REQUEST_RECEIVED, state());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ZaltarenSdk.locationManager().isRunning());
        EventBus.getDefault().unregister(this);
        // The activity is torn down only after the service has stopped, since it was checked above
        // to see the running service.
        activity.pause().stop().destroy();
    }

    @Test
    public void notificationActionOpensTheNavigation() throws Exception {
        Intent action = new Intent(app, NavigationActionReceiver.class).putExtra("action", 3001)
                .putExtra("notificationId", 210452).putExtra("buildingIdentifier", "10452").putExtra("poiIdentifier", "poi-room-12");
        new NavigationActionReceiver().onReceive(app, action);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("poi-room-12", started.getStringExtra("poiIdentifier"));
        // The receiver starts the activity from a non-activity context, so Android needs
        // FLAG_ACTIVITY_NEW_TASK for the start to work.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<NavigationActivity> activity = Robolectric.buildActivity(NavigationActivity.class, started).setup();
        NavigationFragment map = (NavigationFragment) activity.get().getSupportFragmentManager().findFragmentByTag("map");
        TextView target = activity.get().findViewById(R.id.text_view_navigation_target);
        // The target's name for poi-room-12 arrives asynchronously, so the test waits for the text
        // before checking that the map and the start button are visible.
        Servers.await(() -> "Outpatient Clinic B-12 Cardiology".equals(target.getText().toString()));
        assertTrue(map.isVisible());
        assertEquals(View.VISIBLE, activity.get().findViewById(R.id.button_navigation_start).getVisibility());
        activity.pause().stop().destroy();
    }
}
