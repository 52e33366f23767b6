/*
 * Shows a list of POIs, one text row each, naming each POI by the custom field whose key is the
 * app language's string form. The adapter holds the caller's list itself, so changes to it appear
 * only after the caller notifies the adapter.
 */
package app.indoor.nav.core.components.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;

import java.util.List;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;

/**
 * One row per POI with its name in the app language (the POI custom field named by the language)
 */
public class VenueListAdapter extends RecyclerView.Adapter<VenueListAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            // Looked up once per holder, so binding a row does no view search.
            name = view.findViewById(R.id.text_view_venue_name);
        }
    }

    private final ELanguage language;
    private final List<Poi> pois;

    /**
     * @param pois Rows shown; the list is read as it is when the rows are drawn
     */
    public VenueListAdapter(ELanguage language, List<Poi> pois) {
        this.language = language;
        this.pois = pois;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venue, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // language.toString() is the key; a POI lacking that field sets null, which a TextView
        // shows as empty text.
        holder.name.setText((String) pois.get(position).getCustomFields().get(language.toString()));
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }
}
