/*
 * Supplies the city-specific hooks of a PlaceListFragment: the title, the task that fetches
 * cities, how to take the list and a name from the response, and what to do with a pick. The base
 * class drives these hooks, and the listener it holds is set here.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import java.util.List;

import app.api.model.City;
import app.api.response.CityListResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.shared.base.core.data.callback.ResultListener;
import app.shared.base.core.storage.prefs.PreferenceStore;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.IlListTask;

/**
 * City picker of the pharmacy search; the chosen city goes to the listener
 */
public class CityListFragment extends PlaceListFragment<City, CityListResponse> {

    /**
     * @param listener Gets onResult(City) for a chosen city, onCancel() for back
     * @return City list page
     */
    public static CityListFragment newInstance(ResultListener listener) {
        // The listener must be given here, because choose() calls it without a null check.
        CityListFragment fragment = new CityListFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.citylist_title);
    }

    @Override
    protected BaseTask<CityListResponse, String> createTask(ApiCallback<CityListResponse> callback) {
        // Reads the stored "lbKey" preference, which is empty when absent, and hands it to the
        // task with the callback.
        return new IlListTask(getActivity(), PreferenceStore.get("lbKey", ""), callback);
    }

    @Override
    protected List<City> getPlaces(CityListResponse response) {
        return response.getCities();
    }

    @Override
    protected String getName(City city) {
        return city.getName();
    }

    @Override
    protected void choose(City city) {
        // Exactly one argument: MainActivity reads the city as the first.
        listener.onResult(city);
    }
}
