/*
 * Robolectric tests cover the pharmacy search pages: the near-me list built from a simulated
 * location fix, the on-duty filter, the city and district pickers that feed a search, the detail
 * event posted on a tap, and a search refused over a wrong key. Setup starts the stub servers,
 * stores the key, grants fine location and gives the activity a bare FrameLayout with id
 * contentFragment, into which show places each fragment. Both pickers report through one shared
 * listener that stores each onResult argument array in results and counts onCancel calls in
 * cancels. MainPageEvent posts collect in events. loaded blocks until the page's progress view is
 * GONE.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import app.api.model.City;
import app.api.model.District;
import app.api.model.OutdoorPoi;
import app.shared.base.core.data.callback.ResultListener;
import app.shared.base.core.storage.prefs.PreferenceStore;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent.MainPages;

/** Issue 5: pharmacies near the device, on duty, by city and district, against the locationbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyFragmentTest {
    private FragmentActivity activity;
    private final List<MainPageEvent> events = new ArrayList<>();
    /**
     * Each onResult call is kept as its own array, so tests can check its length: the city picker
     * passes one object, the district picker passes two.
     */
    private final List<Object[]> results = new ArrayList<>();
    private int cancels;
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onResult(Object... objects) {
            results.add(objects);
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    };

    @Before
    public void setUp() throws Exception {
        Servers.start();
        PreferenceStore.put("lbKey", "lb-kshh-2026");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set between get and setup, so it is applied before onCreate inflates
        // anything.
        activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        controller.setup();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Replaces the activity's content, so contentFragment exists as the container every
        // fragment is placed in.
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.contentFragment);
        activity.setContentView(container);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessage(MainPageEvent event) {
        events.add(event);
    }

    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentFragment, fragment).commitNow();
        return fragment;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until the page has its answer (progress hidden) and returns its list. */
    private ListView loaded(int listId) throws Exception {
        // A GONE progress view means the request has answered, with or without rows; the list is
        // looked up only after that.
        Servers.await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity.findViewById(listId);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // Rows are OutdoorPoi items, and only their ids are compared.
        for (int i = 0; i < list.getCount(); i++) ids.add(((OutdoorPoi) list.getItemAtPosition(i)).getId());
        return ids;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The near-me page after one network fix at (38.72, 35.48). */
    private ListView nearMe() throws Exception {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the fragment is shown, so the page can subscribe
        // to it when it starts.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        show(PharmacyFragment.newInstance());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.72);
        fix.setLongitude(35.48);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return loaded(R.id.list_view_pharmacy);
    }

    private static City kayseri() {
        City city = new City();
        city.setId("38");
        city.setName("Kayseri");
        return city;
    }

    private static District melikgazi() {
        District district = new District();
        district.setId("3801");
        district.setName("Melikgazi");
        return district;
    }

    @Test
    public void nearMeListsPharmaciesNearestFirst() throws Exception {
        ListView list = nearMe();
        // The stub returns six pharmacies around the fix.
        assertEquals(6, list.getCount());
        // Every neighbouring pair must be non-decreasing in distance, which proves the list is
        // nearest first.
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(((OutdoorPoi) list.getItemAtPosition(i - 1)).getDistance() <= ((OutdoorPoi) list.getItemAtPosition(i)).getDistance());
        // The row is built directly from the adapter with no view to reuse, because the list may
        // not have laid out its children yet.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sifa Eczanesi", text(row, R.id.text_view_name));
        assertEquals("Cumhuriyet Mh. Sivas Cd. No:12", text(row, R.id.text_view_address));
        assertEquals("Melikgazi", text(row, R.id.text_view_district));
        assertEquals("Cumhuriyet", text(row, R.id.text_view_neighbourhood));
        assertEquals("03522221101", text(row, R.id.text_view_phone));
        // The nearest pharmacy is shown as a three-digit metre count, so it lies between 100 and
        // 999 m.
        assertTrue(text(row, R.id.text_view_distance).matches("\\d{3} m"));
    }

    @Test
    public void onDutyChoiceListsOnlyPharmaciesOnDuty() throws Exception {
        nearMe();
        // Each radio click starts a new search, so loaded waits again before the list is read.
        click(R.id.radio_onduty);
        assertEquals(Arrays.asList("ph-1", "ph-4"), ids(loaded(R.id.list_view_pharmacy)));
        click(R.id.radio_all);
        assertEquals(6, loaded(R.id.list_view_pharmacy).getCount());
    }

    @Test
    public void cityThenDistrictThenItsPharmacies() throws Exception {
        show(PharmacyFragment.newInstance());
        click(R.id.button_search);
        // The search button posts CITYLIST with true as its first argument.
        assertEquals(MainPages.CITYLIST, events.get(0).getPage());
        assertEquals(Boolean.TRUE, events.get(0).getArgs()[0]);

        // The test shows the city list itself instead of relying on a page handler reacting to the
        // event above.
        show(CityListFragment.newInstance(listener));
        ListView cities = loaded(R.id.list_view_place);
        // The adapter holds city names; the click hands back the City object through the listener.
        assertEquals("Kayseri", cities.getItemAtPosition(0));
        shadowOf(cities).performItemClick(0);
        assertEquals(1, results.get(0).length);
        City city = (City) results.get(0)[0];
        assertEquals("38", city.getId());

        show(DistrictListFragment.newInstance(city, true, listener));
        ListView districts = loaded(R.id.list_view_place);
        assertEquals(Arrays.asList("Melikgazi", "Kocasinan", "Talas"),
                Arrays.asList(districts.getItemAtPosition(0), districts.getItemAtPosition(1), districts.getItemAtPosition(2)));
        shadowOf(districts).performItemClick(0);
        // The district picker returns the exact City instance it was given, followed by the chosen
        // District.
        assertSame(city, results.get(1)[0]);
        District district = (District) results.get(1)[1];
        assertEquals("3801", district.getId());

        show(PharmacyFragment.newInstance(city, district));
        List<String> ids = ids(loaded(R.id.list_view_pharmacy));
        // Sorted so that only which pharmacies came back is checked, not their order.
        ids.sort(null);
        assertEquals(Arrays.asList("ph-1", "ph-2", "ph-3"), ids);
        // The title joins the city and district names with " / ".
        assertEquals("Kayseri / Melikgazi", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
    }

    @Test
    public void backFromDistrictListAndCityListCancels() throws Exception {
        show(DistrictListFragment.newInstance(kayseri(), true, listener));
        loaded(R.id.list_view_place);
        click(R.id.imageButton_back);
        // Back on each picker calls onCancel once and never onResult, hence the counts 1 and 2 and
        // the empty results.
        assertEquals(1, cancels);
        show(CityListFragment.newInstance(listener));
        loaded(R.id.list_view_place);
        click(R.id.imageButton_back);
        assertEquals(2, cancels);
        assertTrue(results.isEmpty());
    }

    @Test
    public void tappingAPharmacyPostsItsDetail() throws Exception {
        show(PharmacyFragment.newInstance(kayseri(), melikgazi()));
        ListView list = loaded(R.id.list_view_pharmacy);
        shadowOf(list).performItemClick(1);
        // The last event is taken, since the page may have posted others before the tap.
        MainPageEvent event = events.get(events.size() - 1);
        assertEquals(MainPages.PHARMACYDETAIL, event.getPage());
        assertSame(list.getItemAtPosition(1), event.getArgs()[0]);
    }

    @Test
    public void refusedSearchShowsItsError() throws Exception {
        // Overwrites the key from setUp before the page is shown, so this search sends the wrong
        // one.
        PreferenceStore.put("lbKey", "wrong-key");
        show(PharmacyFragment.newInstance(kayseri(), melikgazi()));
        // Waits for a DuoDialog in particular, since only that type carries the header and text
        // compared below.
        Servers.await(() -> ShadowDialog.getLatestDialog() instanceof DuoDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_header_error_invalid_key), text(dialog.findViewById(android.R.id.content), R.id.duo_dialog_header));
        assertEquals(activity.getString(R.string.dialog_text_error_invalid_key), text(dialog.findViewById(android.R.id.content), R.id.duo_dialog_text));
        // After the refusal the list has no rows at all.
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view_pharmacy)).getCount());
        // No search has answered with pharmacies or without: the empty text stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_empty).getVisibility());
    }
}
