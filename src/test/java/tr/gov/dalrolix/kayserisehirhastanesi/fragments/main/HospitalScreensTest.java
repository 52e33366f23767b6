/*
 * Robolectric tests drive the hospital fragments (appointment list, appointment card, hospital
 * detail) and two background tasks against a stub server started before each test. show swaps each
 * fragment into the activity's content view. Page changes are observed by collecting every
 * MainPageEvent posted on the default EventBus into events. The appointment helper loads the list,
 * taps a row and returns the Appointment carried by that tap's event, so every card test runs it
 * first to get its input. Server answers are waited for with Servers.await and a condition, and
 * dialogs are read from ShadowDialog's latest dialog.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.model.Appointment;
import app.api.model.Hospital;
import app.api.model.UserAccount;
import app.api.response.AppointmentsResponse;
import app.api.response.BaseResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.shared.base.core.storage.prefs.PreferenceStore;
import shared.mobile.client.core.ui.showcase.ShowcaseItem;
import stubs.server.StubServer;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentListTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SendLocationTask;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/** Hospital detail, appointment list, appointment card (check-in, navigation, distance, tutorial), location upload. */
@RunWith(RobolectricTestRunner.class)
public class HospitalScreensTest {
    /**
     * Kept so a test can read back what the stub stored, as the location upload test does with
     * lastLocation.
     */
    private StubServer server;
    private FragmentActivity activity;
    /**
     * Tests clear this list right before the action they check, so index 0 is the event of that
     * action.
     */
    private final List<MainPageEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
        // Registered before any fragment is shown, so events posted while a page is being created
        // are captured too.
        EventBus.getDefault().register(this);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the activity before setup runs onCreate, so every view inflated
        // later uses AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessage(MainPageEvent event) {
        events.add(event);
    }

    private View show(Fragment fragment) {
        // commitNow runs the transaction at once, so getView is non-null on return; replace drops
        // whatever fragment the previous call showed.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A latest dialog that has already been dismissed counts as none, so await conditions built on
     * this wait for a dialog that is actually on screen.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The appointments of subscriber 1001 as the list page shows them; tapping one posts its card. */
    private Appointment appointment(boolean future, int position) throws Exception {
        UserAccount account = new UserAccount();
        account.setSubscriberId(1001L);
        View root = show(AppointmentFragment.newInstance(account));
        if (!future) {
            root.findViewById(R.id.radio_history).performClick();
        }
        ListView list = root.findViewById(R.id.list_view_appointment);
        Servers.await(() -> !shown(root, R.id.progress) && list.getCount() > 0);
        events.clear();
        // The same position is passed as both the adapter position and the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        assertEquals(MainPageEvent.MainPages.APPOINTMENTDETEAIL, events.get(0).getPage());
        return (Appointment) events.get(0).getArgs()[0];
    }

    private View card(Appointment appointment) {
        // Subscriber "1001" matches the list's account, the callback does nothing, true turns
        // outdoor mode on, and the English locale fixes the texts the tests compare, such as
        // "Checked in" and "min".
        return show(AppointmentCardFragment.newInstance(appointment, "1001", () -> { }, true, Locale.ENGLISH));
    }

    @Test
    public void appointmentListShowsTheStubsAppointmentsAndTapOpensTheCard() throws Exception {
        Appointment first = appointment(true, 0);
        assertEquals("A-5001", first.getAppointmentId());
        ListView list = activity.findViewById(R.id.list_view_appointment);
        // The stub returns two upcoming appointments; the second row's first text names its
        // clinic.
        assertEquals(2, list.getCount());
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString().contains("Goz Hastaliklari"));

        // The second call replaces the fragment, so the list view is looked up again before its
        // rows are read.
        Appointment past = appointment(false, 0);
        assertEquals("A-4990", past.getAppointmentId());
        list = activity.findViewById(R.id.list_view_appointment);
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString().endsWith("Checked in"));

        // a failure in the background (an address that cannot be built) reaches the callback on the main thread
        Boolean[] onMain = new Boolean[1];
        // A one-element Boolean array stays null until onError runs, which lets the await below
        // tell "not called yet" apart from "called on the wrong thread".
        new AppointmentListTask(activity, new ApiCallback<AppointmentsResponse>() {
            @Override
            public void onSuccess(AppointmentsResponse response) {
            }

            @Override
            public void onError(int code, String message) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        }, "key", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Servers.await(() -> onMain[0] != null);
        assertTrue(onMain[0]);
    }

    @Test
    public void checkinOnTodaysAppointmentShowsTheCodeAndARefusalShowsTheError() throws Exception {
        Appointment appointment = appointment(true, 0);
        // A-5001 can be checked in once per server run: when another test did it, only the refusal is left.
        boolean fresh = appointment.getCheckinState() != EAppointmentState.CHECKEDIN;
        // The check-in button is only visible while the appointment is not yet checked in, and the
        // tabs stay hidden until a check-in succeeds.
        View root = card(appointment);
        assertEquals(fresh, shown(root, R.id.button_checkin));
        assertFalse(shown(root, R.id.tabs));

        root.findViewById(R.id.button_checkin).performClick();
        // Either outcome ends the wait: tabs on success, a dialog on refusal.
        Servers.await(() -> shown(root, R.id.tabs) || dialog() != null);
        if (fresh) {
            assertFalse(shown(root, R.id.button_checkin));
            ((androidx.viewpager.widget.ViewPager) root.findViewById(R.id.container)).setCurrentItem(1);
            ShadowLooper.idleMainLooper();
            assertTrue(text(root, R.id.text_view_reception).matches("Reception number: \\d+"));
            assertEquals("Room: Poliklinik B-12", text(root, R.id.text_view_room));
            // performClick fires even on the hidden button, and a second check-in is refused, so
            // both branches end at the same error dialog.
            root.findViewById(R.id.button_checkin).performClick();
            Servers.await(() -> dialog() != null);
        }
        assertEquals(activity.getString(R.string.dialog_header_appointment_checkin_error),
                text(dialog().getWindow().getDecorView(), R.id.duo_dialog_header));
    }

    @Test
    public void outdoorNavigationOpensTheMapIntentAfterTheQuestion() throws Exception {
        // Position 1 is the second upcoming appointment, which has the coordinates the navigation
        // tests expect.
        View root = card(appointment(true, 1));
        root.findViewById(R.id.button_navigation_outher).performClick();
        // The map intent is only started after the question dialog's positive button is pressed.
        dialog().findViewById(R.id.duo_dialog_positive).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The navigation target is the appointment's latitude and longitude, separated by a comma.
        assertEquals("google.navigation:q=38.739,35.462", intent.getDataString());
    }

    @Test
    public void indoorNavigationPostsBuildingRoomAndPosition() throws Exception {
        View root = card(appointment(true, 1));
        // Cleared after the card is built, so only the indoor button's event is at index 0.
        events.clear();
        root.findViewById(R.id.button_navigation_indoor).performClick();

        assertEquals(MainPageEvent.MainPages.NAVIGATION, events.get(0).getPage());
        Object[] args = events.get(0).getArgs();
        // The arguments are ordered building, room, latitude and longitude.
        assertEquals("10452", args[0]);
        assertEquals("poi-room-04", args[1]);
        assertEquals(38.739, (Double) args[2], 1e-9);
        assertEquals(35.462, (Double) args[3], 1e-9);
    }

    @Test
    public void distanceAndTimeAppearFromTheDevicePosition() throws Exception {
        // The key is stored before the card is created, so it is already in place when the card
        // asks for distance and time.
        PreferenceStore.put("lbKey", "lb-kshh-2026");
        // The permission is granted before the card is shown, so the card can start listening for
        // the device position.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View root = card(appointment(true, 1));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(38.72);
        location.setLongitude(35.48);
        // The simulated fix goes to every listener the card registered with the shadow
        // LocationManager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        Servers.await(() -> !text(root, R.id.textview_time).equals(activity.getString(R.string.info_text_calculating))
                && shown(root, R.id.textview_time));
        // About 2.6 km in a straight line; the stub's road is 1.3 times longer, driven at 40 km/h.
        assertEquals("3 km", text(root, R.id.textview_distance));
        // 2.6 km times 1.3 is about 3.38 km of road, shown as "3 km"; 3.38 km at 40 km/h is about
        // 5.07 minutes, shown as "5 min".
        assertEquals("5 min", text(root, R.id.textview_time));
    }

    @Test
    public void tutorialShowsItsItemsOneAfterAnotherOnlyOnce() throws Exception {
        Appointment appointment = appointment(true, 1);
        card(appointment);
        List<String> texts = new ArrayList<>();
        // Each pass records the item's first text and clicks its second child to move on; the loop
        // ends when no item appears within the idle period.
        for (ShowcaseItem item; (item = showcase()) != null; ) {
            texts.add(((TextView) ((ViewGroup) item.getChildAt(0)).getChildAt(0)).getText().toString());
            ((ViewGroup) item.getChildAt(0)).getChildAt(1).performClick();
        }
        assertEquals(List.of(activity.getString(R.string.showcase_navigation_indoor),
                activity.getString(R.string.showcase_navigation_outdoor)), texts);

        // Showing the card again for the same appointment brings no tutorial, because the sequence
        // has already been seen.
        card(appointment);
        assertEquals(null, showcase());

        // without outdoor mode the card has neither navigation buttons nor their tutorial
        View plain = show(AppointmentCardFragment.newInstance(appointment, "1001", () -> { }, false, Locale.ENGLISH));
        // view_show is the container that holds the navigation buttons.
        assertFalse(shown(plain, R.id.view_show));
    }

    /** The tutorial item shown after the sequence's delay, or null. */
    private ShowcaseItem showcase() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseItem) {
                return (ShowcaseItem) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void sendLocationTaskPositionReachesTheServer() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(38.7312);
        location.setLongitude(35.4787);
        // Only onSuccess sets the flag; onError leaves it false, so a refused upload never ends
        // the wait with success.
        boolean[] done = new boolean[1];
        new SendLocationTask(activity, new ApiCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }
        }, location, "A-5002", "1001").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Servers.await(() -> done[0]);

        // The stub keeps the last position it received for each subscriber, keyed by the "1001"
        // passed as the task's last argument.
        Map<String, Object> stored = server.lastLocation("1001");
        // Stored values are read as Number because the map can hold any numeric type for them.
        assertEquals(38.7312, ((Number) stored.get("lat")).doubleValue(), 1e-9);
        assertEquals(35.4787, ((Number) stored.get("lon")).doubleValue(), 1e-9);
    }

    @Test
    public void hospitalDetailShowsThePlaceAndExitCallsTheListener() throws Exception {
        Hospital hospital = new Hospital();
        hospital.setName("Kayseri City Hospital");
        hospital.setPhone("03523157700");
        boolean[] exited = new boolean[1];
        // The exit listener only sets a flag; the click below invokes it synchronously, so it can
        // be checked right away.
        View root = show(DetailFragment.newInstance(hospital, () -> exited[0] = true));
        assertEquals("Kayseri City Hospital", text(root, R.id.text_view_title));
        assertEquals("03523157700", text(root, R.id.text_view_phone));

        root.findViewById(R.id.image_button_exit).performClick();
        assertTrue(exited[0]);
    }
}
