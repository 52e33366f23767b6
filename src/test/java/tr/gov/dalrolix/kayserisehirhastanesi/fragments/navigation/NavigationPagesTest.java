/*
 * Drives the navigation activity under Robolectric against servers started for each test, checking
 * its map and search pages, route drawing, spoken guidance and exit dialogs. start runs before
 * every test: it starts the servers, drops sticky EventBus events left by an earlier test, sets
 * the SDK credentials and blocks until the communication manager is authenticated. open then
 * builds the activity for building 10452 and waits until a floor button is selected. After that,
 * helpers act for the user: tap clicks list rows, userAt posts positions as BuildingEvents, and
 * dialogShowing and spoken read back what the activity showed or said. Time moves only when idle
 * advances the main looper, so every action is followed by a fixed idle or a Servers.await on the
 * state it expects.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.CommunicationManagerImpl;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.media.util.AppUtils;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationServiceEvent;

/** NavigationActivity with its map and search pages on building 10452 of the SDK stub server. */
@RunWith(RobolectricTestRunner.class)
public class NavigationPagesTest {
    /**
     * Set by open, or directly by a test that builds its own activity. close uses it to tear the
     * activity down.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;
    /**
     * Found under the tag "map". The tests read its route, marker and target fields directly, so
     * renaming those fields or making them private breaks these tests.
     */
    private NavigationFragment map;

    @Before
    public void start() throws Exception {
        Servers.start();
        // Sticky events stay in the default bus from one test to the next. Without this call, a
        // NavigationServiceEvent posted sticky by an earlier test would reach the new activity's
        // subscribers as soon as they register.
        EventBus.getDefault().removeAllStickyEvents();
        ZaltarenSdk.setCredentials("kshh-app", "kshh-pass");
        // Reads the source field through the implementation class and waits until it reports
        // authentication, so no test opens the activity before login has finished.
        Servers.await(() -> ((CommunicationManagerImpl) ZaltarenSdk.communicationManager()).source.isAuthenticated());
    }

    @After
    public void close() {
        // Null when a test failed before any activity was built.
        if (controller != null) {
            // Walks the rest of the lifecycle in order, so the activity's teardown runs before the
            // next test starts.
            controller.pause().stop().destroy();
        }
    }

    /**
     * poi may be null, which opens the map with no destination. Otherwise it names the point the
     * map should select, such as poi-room-12.
     */
    private void open(String poi) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("buildingIdentifier", "10452").putExtra("poiIdentifier", poi)
                .putExtra("buildingLat", 38.739).putExtra("buildingLon", 35.462);
        // setup() takes the activity through create, start and resume, so the fragment looked up
        // by tag on the next lines already exists.
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        activity = controller.get();
        map = (NavigationFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        // No floor is selected until the building's floors have loaded and been drawn as buttons,
        // so this waits for that load.
        Servers.await(() -> selectedFloor() != null);
    }

    /**
     * Returns the label of the first selected floor button, or null when none is selected. Labels
     * such as "0" and "1" are not the floor identifiers "11" and "12" that positions and markers
     * use.
     */
    private String selectedFloor() {
        ViewGroup floors = activity.findViewById(R.id.layout_navigation_floors);
        for (int i = 0; i < floors.getChildCount(); i++) {
            if (floors.getChildAt(i).isSelected()) {
                return ((Button) floors.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the next millis of virtual time. Tests
        // use 10 ms for work posted at once, and 600 ms after actions whose effect comes later,
        // such as search filtering.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row at position of a list. */
    private static void tap(RecyclerView list, int position) {
        // Lays the list out at 1000 by 1500 pixels first. Without a layout pass no view holders
        // exist, and findViewHolderForAdapterPosition returns null. The row at position must
        // therefore fall inside those 1500 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // Touches 10 pixels in from the row's left edge, halfway down the row.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up come 50 ms apart at the same point, well short of a long press, so the
        // list sees a plain tap. idle(10) then lets the resulting click run.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    /** The user at (x, y) metres of the building's plan, as NavigationService relays it. */
    private static void userAt(String floor, double x, double y) {
        // Plan (x 100, y 60) maps to the building's 38.739, 35.462. Each 111194.93 metres is one
        // degree of latitude; for longitude that distance is scaled by the cosine of the latitude.
        // y grows southward: userAt("11", 100, 5) gives latitude 38.739 + 55 / 111194.93, about
        // 38.739495, and longitude 35.462.
        double lat = 38.739 + (60 - y) / 111194.93;
        double lng = 35.462 + (x - 100) / (111194.93 * Math.cos(Math.toRadians(38.739)));
        // Carries both geographic and plan coordinates, with the floor identifier rather than the
        // button label.
        Location location = new Location(new Point("10452", floor, new Coordinate(lat, lng), new CartesianCoordinate(x, y)), 2f);
        // Posted without sticky, so only subscribers already registered receive it. idle(600) lets
        // the map react before the caller checks.
        EventBus.getDefault().post(new BuildingEvent(location, true));
        idle(600);
    }

    private static Dialog dialogShowing(String header) {
        // Takes the test's most recent dialog, which must be showing and carry the expected
        // header. Callers click its positive or negative button through the returned dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(header, ((TextView) dialog.findViewById(R.id.duo_dialog_header)).getText().toString());
        return dialog;
    }

    private void startRoute() throws Exception {
        activity.findViewById(R.id.button_navigation_start).performClick();
        // Waits until the map holds a navigation. The idle that follows lets the route drawing and
        // the first instruction complete.
        Servers.await(() -> map.currentNavigation != null);
        idle(600);
    }

    private String spoken() {
        // Reads only the last text given to the most recently created TextToSpeech, so each check
        // sees just the latest utterance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void opensOnTheFirstFloor() throws Exception {
        open(null);
        // The building opens on the floor labelled "0", which is level 0, with two floor buttons.
        assertEquals("0", selectedFloor());
        assertEquals(0, map.currentLevel.get());
        assertTrue(map.isVisible());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.layout_navigation_floors)).getChildCount());
    }

    @Test
    public void withoutBuildingClosesAndShowsNoInfoDialog() {
        // The intent has no building extras. The activity finishes during setup and, even after a
        // second of looper time, has shown no dialog.
        controller = Robolectric.buildActivity(NavigationActivity.class, new Intent()).setup();
        assertTrue(controller.get().isFinishing());
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchListsFiltersAndSetsTheDestination() throws Exception {
        open(null);
        // Search opens by hiding the map rather than replacing it, so both fragments stay findable
        // by tag.
        activity.findViewById(R.id.text_view_navigation_search).performClick();
        idle(10);
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
        assertTrue(search.isVisible());
        assertTrue(map.isHidden());
        RecyclerView venues = activity.findViewById(R.id.recyclerview_venue);
        RecyclerView amenities = activity.findViewById(R.id.recyclerview_amenity);
        assertEquals(4, venues.getAdapter().getItemCount());
        assertEquals(3, amenities.getAdapter().getItemCount());

        ((TextView) activity.findViewById(R.id.editText_search)).setText("cardio");
        idle(600);
        // After typing "cardio" one venue is left. Tapping it returns to the map, which selects
        // poi-room-12 and moves to its floor, labelled "1".
        assertEquals(1, venues.getAdapter().getItemCount());
        tap(venues, 0);
        assertTrue(map.isVisible());
        assertTrue(search.isHidden());
        Servers.await(() -> map.selectedTarget != null && "1".equals(selectedFloor()));
        assertEquals("poi-room-12", map.selectedTarget.getIdentifier());
        assertEquals("Outpatient Clinic B-12 Cardiology", text(R.id.text_view_navigation_target));

        // The second tab lists amenities. After typing "toi" one amenity is left, and choosing it
        // puts markers on both floors "11" and "12".
        activity.findViewById(R.id.text_view_navigation_search).performClick();
        idle(10);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(600);
        ((TextView) activity.findViewById(R.id.editText_search)).setText("toi");
        idle(600);
        assertEquals(1, amenities.getAdapter().getItemCount());
        tap(amenities, 0);
        Servers.await(() -> map.isVisible() && "Toilet".equals(text(R.id.text_view_navigation_target)));
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), map.floorMarkers.keySet());
    }

    @Test
    public void routeToAnotherFloorIsDrawnWithItsIndications() throws Exception {
        open("poi-room-12");
        Servers.await(() -> map.selectedTarget != null && "1".equals(selectedFloor()));
        // Reports the navigation service as running. It is posted sticky, so a subscriber that
        // registers later still receives it.
        EventBus.getDefault().postSticky(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING));
        // The user stands on floor 11 while the target lies on the floor labelled "1", so the
        // route spans two floors. After start, the map shows the user's floor, labelled "0".
        userAt("11", 100, 5);
        startRoute();
        Servers.await(() -> "0".equals(selectedFloor()));
        // The route has one polyline per floor, and only the displayed floor's line is visible.
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), map.routeOverlay.polylines.keySet());
        assertTrue(map.routeOverlay.polylines.get("11").isVisible());
        assertFalse(map.routeOverlay.polylines.get("12").isVisible());
        assertEquals(2, map.routeMarkers.size());
        boolean floorChange = false;
        for (Indication indication : map.currentNavigation.getIndications()) {
            floorChange |= Indication.Action.CHANGE_FLOOR.equals(indication.getIndicationType());
        }
        assertTrue(floorChange);
        // The instruction shown is the first indication rendered by AppUtils.buildInstruction in
        // the map's language.
        assertEquals(AppUtils.buildInstruction(activity, map.language, map.currentNavigation.getIndications().get(0)),
                text(R.id.text_view_navigation_instruction));
    }

    @Test
    public void guidanceSpeaksWarnsAndArrives() throws Exception {
        // Makes English available to the shadow TextToSpeech, so setting the language can succeed.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        open("poi-room-07");
        // Completes speech start-up by hand. onInit with SUCCESS makes the activity start a
        // voice-data check, and the pass result is then fed to onActivityResult as if that check
        // had returned.
        activity.onInit(TextToSpeech.SUCCESS);
        Servers.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        activity.onActivityResult(5, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        Servers.await(() -> map.selectedTarget != null);
        EventBus.getDefault().postSticky(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING));
        userAt("11", 100, 5);
        startRoute();
        // The spoken distances agree with a turn at y 40: 5 + 35 reaches it here, and 10 + 30
        // reaches it later.
        assertEquals("Go straight ahead for 35 metres", spoken());

        // Five metres short of the turn, the next instruction is both shown and spoken.
        userAt("11", 100, 35);
        assertEquals("Turn right and go 60 metres", text(R.id.text_view_navigation_instruction));
        assertEquals("Turn right and go 60 metres", spoken());

        // Moving back to y 10 again and again raises "Wrong direction". Accepting it restates the
        // instruction from the new position: 30 metres.
        for (int i = 0; i < 6; i++) {
            userAt("11", 100, 10);
        }
        dialogShowing("Wrong direction").findViewById(R.id.duo_dialog_positive).performClick();
        idle(600);
        assertEquals("Go straight ahead for 30 metres", spoken());

        // Readings at (170, 100), far from the route, end the navigation and offer "Off the
        // route". Declining leaves the start button enabled for a new route.
        for (int i = 0; i < 6; i++) {
            userAt("11", 170, 100);
        }
        assertNull(map.currentNavigation);
        dialogShowing("Off the route").findViewById(R.id.duo_dialog_negative).performClick();
        assertTrue(map.startButton.isEnabled());

        // Restarts at the turn. Heading south, a right turn points west, and 60 metres west of x
        // 100 ends at x 40, so x 41 is a metre short of the end.
        userAt("11", 100, 40);
        startRoute();
        userAt("11", 41, 40);
        // Arrival clears the navigation and its polylines and shows "You have arrived". Confirming
        // it brings back the start button and route panel, with the same target and its single
        // marker on floor 11.
        assertNull(map.currentNavigation);
        assertTrue(map.routeOverlay.polylines.isEmpty());
        dialogShowing("You have arrived").findViewById(R.id.duo_dialog_positive).performClick();
        Servers.await(() -> map.startButton.getVisibility() == View.VISIBLE && map.routeLayout.getVisibility() == View.VISIBLE);
        assertEquals("poi-room-07", map.selectedTarget.getIdentifier());
        assertEquals(1, map.floorMarkers.get("11").size());
    }

    @Test
    public void backOnTheMapAsksBeforeClosing() throws Exception {
        open(null);
        // Back on the map asks before closing: declining keeps the activity, and confirming
        // finishes it.
        activity.onBackPressed();
        dialogShowing("Exit").findViewById(R.id.duo_dialog_negative).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialogShowing("Exit").findViewById(R.id.duo_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }
}
