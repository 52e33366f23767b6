/*
 * Lists pharmacies either for a district given to newInstance or around a single network location
 * fix, filtered by an all/on-duty choice. search() is the only entry. With no district and no
 * location it asks for a fix, and the fix's listener stores it and calls search again. Otherwise
 * createSearchTask replaces any previous task, and the callback refills the kept list on the UI
 * thread. onResume searches until a result has loaded. onPause drops the dialog, the location
 * request and the task. The search button and row taps post MainPageEvents.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.api.model.City;
import app.api.model.District;
import app.api.model.OutdoorPoi;
import app.api.response.PoiListResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.media.util.AppUtils;
import app.shared.base.core.storage.prefs.PreferenceStore;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.PharmacySearchTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/**
 * Pharmacies around the device's location, or of a chosen district; all of them or only those
 * on duty
 */
public class PharmacyFragment extends Fragment {

    private static final String TAG = PharmacyFragment.class.getSimpleName();

    /**
     * Both are null on the near-me page and both are set on a district page, where city is read.
     */
    private City city;
    private District district;
    /**
     * Kept across view recreation, so the choice restored in initViews matches the last search.
     */
    private boolean onDuty = false;
    /**
     * True after the first successful answer. It stops onResume from searching again and lets the
     * empty text appear.
     */
    private boolean loaded = false;
    /**
     * The first fix is kept for every later search, so changing the duty filter asks for no new
     * location.
     */
    private Location location;
    private final List<OutdoorPoi> pharmacies = new ArrayList<>();

    /**
     * Holds the running search, or null when none runs; every path that ends or drops a search
     * clears it.
     */
    private BaseTask task;
    /**
     * Holds only the error dialog, and dismissDialog closes and forgets it.
     */
    private Dialog dialog = null;
    private LocationManager locationManager;
    private LocationListener locationListener;

    private View progressView, progressContainer;
    private ArrayAdapter<OutdoorPoi> adapter;

    /**
     * Closes the dialog only if it is showing, and always drops the reference so a later call does
     * nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * @return Page of the pharmacies around the device's location
     */
    public static PharmacyFragment newInstance() {
        return new PharmacyFragment();
    }

    /**
     * @param city     City of the district
     * @param district District whose pharmacies are listed
     * @return Page of the pharmacies of the district
     */
    public static PharmacyFragment newInstance(City city, District district) {
        PharmacyFragment fragment = new PharmacyFragment();
        fragment.city = city;
        fragment.district = district;
        return fragment;
    }

    private void initViews(View v) {
        progressView = v.findViewById(R.id.progress);
        // The spinner draws over the dimmed overlay, as on the other pages.
        progressView.setZ(1500.0f);
        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400.0f);

        // Obtained here, so location requests need the view to exist first; onResume reaches
        // search only after onCreateView.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        TextView title = v.findViewById(R.id.text_view_title);
        if (district == null) {
            title.setText(getString(R.string.pharmacy_title_near));
        } else {
            // The city and district names fill the two placeholders of the title.
            title.setText(getString(R.string.pharmacy_title_district, city.getName(), district.getName()));
        }

        Button searchButton = v.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TRUE is the reset flag MainActivity hands on to the district list.
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, Boolean.TRUE));
            }
        });

        RadioGroup dutyGroup = v.findViewById(R.id.radio_group_duty);
        // The choice is set before the listener, so a recreated view does not search again.
        dutyGroup.check(onDuty ? R.id.radio_onduty : R.id.radio_all);
        dutyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onDuty = checkedId == R.id.radio_onduty;
                search();
            }
        });

        // The adapter works on the kept list, so the cached near-me page shows its last results
        // when it is shown again.
        adapter = new ArrayAdapter<OutdoorPoi>(getActivity(), R.layout.item_pharmacy, pharmacies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused through convertView, and every field is set each time, so no old
                // row text survives.
                View item = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_pharmacy, parent, false);
                OutdoorPoi poi = getItem(position);
                ((TextView) item.findViewById(R.id.text_view_name)).setText(poi.getName());
                ((TextView) item.findViewById(R.id.text_view_address)).setText(poi.getAddress());
                ((TextView) item.findViewById(R.id.text_view_district)).setText(poi.getIlceAdi());
                ((TextView) item.findViewById(R.id.text_view_neighbourhood)).setText(poi.getMahalleAdi());
                ((TextView) item.findViewById(R.id.text_view_distance)).setText(poi.getDistance() + " " + getString(R.string.info_text_meter));
                ((TextView) item.findViewById(R.id.text_view_phone)).setText(poi.getPhone());
                return item;
            }

            @Override
            public boolean isEmpty() {
                // The empty text shows only once a search has answered with no pharmacy.
                return loaded && super.isEmpty();
            }
        };
        ListView listView = v.findViewById(R.id.list_view_pharmacy);
        listView.setEmptyView(v.findViewById(R.id.text_view_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's pharmacy goes with the event, because the list and the adapter
                // hold the same items.
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACYDETAIL, pharmacies.get(position)));
            }
        });
    }

    /**
     * Lists the district's pharmacies, or those around the location; the location is asked for
     * first when there is none yet.
     */
    private void search() {
        // On the near-me page with no fix, this asks for one and returns. The fix's listener calls
        // search again, which then passes this check.
        if (district == null && location == null) {
            // A request already waiting for its fix is not asked twice.
            if (locationListener == null) {
                requestLocation();
            }
            return;
        }
        showProgress(true);
        // Assigned before execute, so onPause and the next search can always reach the running
        // task.
        task = createSearchTask();
        ((PharmacySearchTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestLocation() {
        // Without a location permission nothing is asked and the list stays empty; MainActivity
        // opens this page only when location is ready.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The spinner shows while waiting for the fix, and onPause hides it if no fix comes.
        showProgress(true);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                // Only the first fix starts the search; later deliveries find the listener gone.
                locationManager.removeUpdates(this);
                // locationListener is null once onPause has removed the request or a fix has been
                // handled, so this guard stops a second search.
                if (locationListener != null) {
                    locationListener = null;
                    location = fix;
                    // With location now set, search skips the location branch and starts the task.
                    search();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // One network-provider fix, delivered on the looper of the calling thread.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.myLooper());
    }

    /**
     * Builds the next task without starting it; search() stores and executes it.
     */
    public PharmacySearchTask createSearchTask() {
        // The previous task is detached and cancelled, so a late answer of an older search cannot
        // replace the list.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        ApiCallback<PoiListResponse> callback = new ApiCallback<PoiListResponse>() {
            @Override
            public void onError(final int code, String message) {
                Log.d(TAG, "code : " + code + ", reason : " + message);
                // Cleared at once, so a pause or the next search finds no task to cancel. The view
                // work is handed to runOnUiThread.
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // Any earlier dialog is closed first, so only one error dialog is kept.
                        dismissDialog();
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                        DuoDialog dialogLayout = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        dialogLayout.setHeader(getString(errorMessage.getTitleRes()));
                        dialogLayout.setText(getString(errorMessage.getMessageRes()));
                        dialogLayout.setPositiveButton(getString(R.string.dialog_button_ok));
                        dialogLayout.setNegativeVisible(false);
                        // Stored so that onPause and the next error can close it.
                        dialog = dialogLayout;
                        dialog.show();
                    }
                });
            }

            @Override
            public void onSuccess(final PoiListResponse data) {
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // Set before the refill, so the adapter's isEmpty can report empty once
                        // the list is notified.
                        loaded = true;
                        // The server sends the list nearest first.
                        pharmacies.clear();
                        pharmacies.addAll(data.getPois());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        String lbKey = PreferenceStore.get("lbKey", "");
        // A district page searches by city and district ids, and the near-me page by the fix's
        // latitude and longitude. location is non-null here, because search() returns earlier
        // without it.
        if (district != null) {
            return new PharmacySearchTask(getActivity(), lbKey, callback, city.getId(), district.getId(), onDuty);
        }
        return new PharmacySearchTask(getActivity(), lbKey, callback, location.getLatitude(), location.getLongitude(), onDuty);
    }

    /**
     * The container first gets the opposite visibility, then its listener sets the final one.
     */
    private void showProgress(final boolean show) {
        // The platform's short animation duration, in milliseconds.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        // An alpha of 0.5 dims the page under the spinner while shown, and 0.0 fades it out when
        // hidden. Each call sets a new listener, so the latest call decides the final visibility.
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pharmacy, container, false);
        // The views and the adapter are rebuilt each time, but bound to the kept list and the kept
        // choice.
        initViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search that onPause cut off, or that never ran, starts again.
        if (!loaded) {
            // On the near-me page the first call only starts the location request.
            search();
        }
    }

    @Override
    public void onPause() {
        dismissDialog();
        // A pending location request and a running search are dropped, so nothing arrives after
        // this point.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            task = null;
        }
        // Hides the spinner that a dropped search or location wait left showing.
        showProgress(false);
        super.onPause();
    }
}
