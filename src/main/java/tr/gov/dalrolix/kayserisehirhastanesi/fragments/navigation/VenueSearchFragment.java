/*
 * Shows the venue list. setVenues keeps only POIs whose category code is "search", sorts them with
 * a locale Collator on the name stored under the language key, and copies them into visiblePois,
 * the list the RecyclerView adapter shows. searchVenues narrows allPois by keyword prefix and
 * resetVenues restores the full list; both report to an ApiCallback and return an error until
 * setupViews has run. Tapping a row posts a PoiSelectedEvent for that POI and hides the keyboard.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;

import app.common.client.core.api.callback.ApiCallback;
import app.media.util.ErrorCodes;
import app.indoor.nav.core.components.adapters.RecyclerItemClickListener;
import app.indoor.nav.core.components.adapters.VenueListAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.PoiSelectedEvent;

/**
 * POI Search Fragment
  */
public class VenueSearchFragment extends Fragment {
    /**
     * allPois holds the filtered, sorted venue list, and visiblePois is the subset shown and given
     * to each new adapter.
     */
    private List<Poi> allPois = new ArrayList<>();
    private List<Poi> visiblePois = new ArrayList<>();

    private RecyclerView recyclerView;
    private VenueListAdapter adapter;

    private ELanguage language;

    /**
     * Set once the RecyclerView and adapter exist; search and reset need them.
     */
    private AtomicBoolean viewsReady = new AtomicBoolean(false);

    public VenueSearchFragment() {}

    public static VenueSearchFragment newInstance(ELanguage language) {
        VenueSearchFragment fragment = new VenueSearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_venue);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes visiblePois, the same list the adapter was built with.
                Poi poi = visiblePois.get(position);
                if (poi != null) {
                    EventBus.getDefault().post(new PoiSelectedEvent(poi));
                    View currentFocus = getActivity().getCurrentFocus();

                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Nothing to do
            }
        }));
        // visiblePois may already be filled by an earlier setVenues call, so that data shows once
        // the view exists.
        adapter = new VenueListAdapter(language, visiblePois);
        recyclerView.setAdapter(adapter);
        viewsReady.set(true);
    }

    public void resetVenues(ApiCallback<Void> callback) {
        if (viewsReady.get()) {
            visiblePois.clear();
            visiblePois.addAll(allPois);
            adapter = new VenueListAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            callback.onSuccess(null);
        } else {
            // Answering with an error instead of staying silent lets the caller's progress
            // counting still finish.
            callback.onError(ErrorCodes.TEXTTOSPEECH_FAILED, "Venuetext content empty");
        }
    }

    public void setVenues(Collection<Poi> pois) {
        allPois.clear();
        visiblePois.clear();
        allPois.addAll(pois);
        // Removes, through the iterator, every POI whose category code is not "search".
        for (Iterator<Poi> poiIterator = allPois.iterator(); poiIterator.hasNext();) {
            Poi poi = poiIterator.next();
            if (!"search".equals(poi.getCategory().getCode())) {
                poiIterator.remove();
            }
        }
        Collections.sort(allPois, new Comparator<Poi>() {
            @Override
            public int compare(Poi poi, Poi poi2) {
                // The sort key is the custom field named by the language string, and the Collator
                // orders it by the language's locale rules.
                String name1 = (String) poi.getCustomFields().get(language.toString());
                String name2 = (String) poi2.getCustomFields().get(language.toString());
                return Collator.getInstance(language.getLocale()).compare(name1, name2);
            }
        });
        visiblePois.addAll(allPois);
        // Before the views exist, only the lists are updated, and setupViews builds the adapter
        // from visiblePois later.
        if (viewsReady.get()) {
            adapter = new VenueListAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged(); // Notify dataset change
        }
    }

    public void searchVenues(String text, ApiCallback<Void> callback) {
        if (viewsReady.get()) {
            // The text and each keyword are lowercased with the same locale, and a POI matches if
            // any keyword starts with the text. For example, "Car" matches ["cardiology","heart"].
            String normalizedText = text.toLowerCase(language.getLocale());
            visiblePois.clear();
            // The set keeps a POI that matches several keywords from appearing twice.
            Set<Poi> pois = new HashSet<>();
            for(Poi poi : allPois) {
                // The keywords are read as a JSON array string from the field "keywords_" plus the
                // locale.
                String keywords = (String)poi.getCustomFields().get("keywords_"+language.getLocale().toString());
                if(keywords!=null) {
                    try {
                        JSONArray keywordsArray = new JSONArray(keywords);
                        for (int i = 0; i < keywordsArray.length(); i++) {
                            String keyword = (String) keywordsArray.get(i);
                            if (keyword.toLowerCase(language.getLocale()).startsWith(normalizedText)) {
                                pois.add(poi);
                            }
                        }
                    } catch(JSONException ex) {
                        // A field that is not a valid array makes one onError call and skips that
                        // POI. The loop continues, so the same callback can still receive
                        // onSuccess afterwards.
                        callback.onError(ErrorCodes.JSON_PARSING_EXCEPTION,ex.getMessage());
                    }
                }
            }
            visiblePois.addAll(pois);
            // HashSet order is unspecified, so the results are sorted again by localized name.
            Collections.sort(visiblePois, new Comparator<Poi>() {
                @Override
                public int compare(Poi poi, Poi poi2) {
                    String name1 = (String) poi.getCustomFields().get(language.toString());
                    String name2 = (String) poi2.getCustomFields().get(language.toString());
                    return Collator.getInstance(language.getLocale()).compare(name1, name2);
                }
            });
            adapter = new VenueListAdapter(language, visiblePois);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged(); // Notify dataset change
            callback.onSuccess(null);
        } else {
            callback.onError(ErrorCodes.TEXTTOSPEECH_FAILED, "Venuesearch fragment not ready");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venuesearch_list, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard when the fragment is paused, if a view has focus.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        super.onPause();
    }
}
