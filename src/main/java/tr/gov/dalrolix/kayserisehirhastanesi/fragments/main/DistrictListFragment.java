/*
 * Supplies the district-specific hooks of a PlaceListFragment for one city: a title naming the
 * city, a task that fetches that city's districts by id, and a pick that reports the city together
 * with the district. newInstance must get a non-null city, because the title, the task and choose
 * all read it.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import java.util.List;

import app.api.model.City;
import app.api.model.District;
import app.api.response.DistrictListResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.shared.base.core.data.callback.ResultListener;
import app.shared.base.core.storage.prefs.PreferenceStore;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.DistrictListTask;

/**
 * District picker of the pharmacy search; the city and the chosen district go to the listener
 */
public class DistrictListFragment extends PlaceListFragment<District, DistrictListResponse> {

    /**
     * Set only by newInstance, and read by the title, the task and choose.
     */
    private City city;

    /**
     * @param city     City whose districts are listed
     * @param reset    MainActivity's flag; it keeps its own copy, so the page does not need it
     * @param listener Gets onResult(City, District) for a chosen district, onCancel() for back
     * @return District list page
     */
    public static DistrictListFragment newInstance(City city, boolean reset, ResultListener listener) {
        DistrictListFragment fragment = new DistrictListFragment();
        fragment.city = city;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected String getTitle() {
        // The city name fills the placeholder of the title string.
        return getString(R.string.districtlist_title, city.getName());
    }

    @Override
    protected BaseTask<DistrictListResponse, String> createTask(ApiCallback<DistrictListResponse> callback) {
        // Sends the same stored key as the city list, plus the city's id to narrow the request.
        return new DistrictListTask(getActivity(), PreferenceStore.get("lbKey", ""), callback, city.getId());
    }

    @Override
    protected List<District> getPlaces(DistrictListResponse response) {
        return response.getDistricts();
    }

    @Override
    protected String getName(District district) {
        return district.getName();
    }

    @Override
    protected void choose(District district) {
        // Exactly two arguments: MainActivity reads the city and the district.
        listener.onResult(city, district);
    }
}
