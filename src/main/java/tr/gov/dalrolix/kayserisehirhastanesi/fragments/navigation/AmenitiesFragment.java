/*
 * Keeps all POI categories sorted by their localized name, plus a visible subset that a
 * RecyclerView shows. setAmenities replaces and sorts the full list. searchAmenities filters it by
 * word prefix and resetAmenities shows it all again. Both report through their callback, and both
 * fail with GENERAL_ERROR until onCreateView has built the views. A tap posts a PoiSelectedEvent
 * with the category on that row and hides the soft keyboard. language must be set through
 * newInstance before any name or sort is computed.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.PoiCategory;

import app.common.client.core.api.callback.ApiCallback;
import app.indoor.nav.core.components.adapters.RecyclerItemClickListener;
import app.media.util.ErrorCodes;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.PoiSelectedEvent;

/**
 * Amenity (POI category) list of the search page. A tap chooses the category as the map's target,
 * which leads to its nearest POI.
 */
public class AmenitiesFragment extends Fragment {

    /**
     * allAmenities is the sorted source; visibleAmenities is what the adapter reads, always
     * rebuilt from the source or a filter of it.
     */
    private final List<PoiCategory> allAmenities = new ArrayList<>();
    private final List<PoiCategory> visibleAmenities = new ArrayList<>();
    private RecyclerView recyclerView;
    private ELanguage language;
    /**
     * Set to true at the end of onCreateView. Until then show only fills visibleAmenities, and
     * search and reset fail.
     */
    private boolean viewsReady;

    public AmenitiesFragment() {}

    public static AmenitiesFragment newInstance(ELanguage language) {
        AmenitiesFragment fragment = new AmenitiesFragment();
        fragment.language = language;
        return fragment;
    }

    /**
     * @return The category's name in the language (its custom field named by the language), else its name
     */
    private String nameOf(PoiCategory category) {
        // Looks up the custom fields by language.toString(); a missing map or key falls back to
        // getName.
        Object name = category.getCustomFields() == null ? null : category.getCustomFields().get(language.toString());
        return name != null ? name.toString() : category.getName();
    }

    /**
     * Keeps the amenities sorted by name; they are shown once the views exist.
     */
    public void setAmenities(Collection<PoiCategory> amenities) {
        allAmenities.clear();
        allAmenities.addAll(amenities);
        // A Collator for the language's locale orders names by that language's rules instead of by
        // raw char codes.
        final Collator collator = Collator.getInstance(language.getLocale());
        Collections.sort(allAmenities, (a, b) -> collator.compare(nameOf(a), nameOf(b)));
        // Shown at once if the views exist. Otherwise the list waits in visibleAmenities for the
        // adapter created in onCreateView.
        show(allAmenities);
    }

    /**
     * Keeps the amenities with a word of the name starting with the text (lower case in the
     * language's locale).
     */
    public void searchAmenities(String text, ApiCallback<Void> callback) {
        if (!viewsReady) {
            callback.onError(ErrorCodes.GENERAL_ERROR, "Amenities fragment not ready");
            return;
        }
        // Example: "ca" keeps "Cash machine" by its first word and "Baby care" by its second, but
        // "are" keeps neither, since only word starts count. An empty text keeps every category.
        String normalizedText = text.toLowerCase(language.getLocale());
        List<PoiCategory> found = new ArrayList<>();
        for (PoiCategory category : allAmenities) {
            for (String word : nameOf(category).toLowerCase(language.getLocale()).split("\\s+")) {
                if (word.startsWith(normalizedText)) {
                    found.add(category);
                    // Stops at the first matching word so a category is added at most once.
                    break;
                }
            }
        }
        show(found);
        // onSuccess gets null because the callback carries no data.
        callback.onSuccess(null);
    }

    public void resetAmenities(ApiCallback<Void> callback) {
        if (!viewsReady) {
            callback.onError(ErrorCodes.GENERAL_ERROR, "Amenities fragment not ready");
            return;
        }
        show(allAmenities);
        callback.onSuccess(null);
    }

    private void show(List<PoiCategory> amenities) {
        visibleAmenities.clear();
        visibleAmenities.addAll(amenities);
        if (viewsReady) {
            // The whole list is refreshed, because a filter can change rows anywhere.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amenities, container, false);
        recyclerView = view.findViewById(R.id.recyclerview_amenity);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_venue, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.text_view_venue_name))
                        .setText(nameOf(visibleAmenities.get(position)));
            }

            @Override
            public int getItemCount() {
                return visibleAmenities.size();
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView,
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The index points into visibleAmenities, the same list the adapter drew,
                        // so in a filtered list the tapped category is the one posted.
                        EventBus.getDefault().post(new PoiSelectedEvent(visibleAmenities.get(position)));
                        // Hides the keyboard left open by the search field, but only when some
                        // view has focus.
                        View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Nothing to do
                    }
                }));
        // From here on, show notifies the adapter and the search methods work.
        viewsReady = true;
        return view;
    }
}
