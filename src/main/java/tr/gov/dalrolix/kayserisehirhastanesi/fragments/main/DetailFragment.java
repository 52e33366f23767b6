/*
 * Builds one detail page from either a Hospital or an OutdoorPoi, whichever newInstance set.
 * onCreateView copies the fields of the chosen source into text views through text() and join().
 * It then wires the exit, dial and navigation buttons to the phone and coordinates picked in the
 * same branch. Indoor navigation posts a MainPageEvent with the building identifier and is hidden
 * for a pharmacy.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.api.model.Hospital;
import app.api.model.OutdoorPoi;
import app.shared.base.core.data.callback.ExitListener;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/**
 * Detail of the hospital or of a pharmacy: name, address, region, phone, location and description,
 * with calling, outdoor navigation (and, for the hospital, indoor navigation). Exit calls the listener.
 */
public class DetailFragment extends Fragment {

    /**
     * Exactly one of hospital and poi is set, and a null hospital sends onCreateView down the poi
     * branch.
     */
    private Hospital hospital;
    private OutdoorPoi poi;
    private ExitListener exitListener;

    public static DetailFragment newInstance(Hospital hospital, ExitListener exitListener) {
        DetailFragment fragment = new DetailFragment();
        fragment.hospital = hospital;
        fragment.exitListener = exitListener;
        return fragment;
    }

    public static DetailFragment newInstance(OutdoorPoi poi, ExitListener exitListener) {
        DetailFragment fragment = new DetailFragment();
        fragment.poi = poi;
        fragment.exitListener = exitListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);
        // Final locals, so the click lambdas below can capture whichever branch filled them.
        final String phone;
        final double latitude, longitude;
        if (hospital != null) {
            text(root, R.id.text_view_title, hospital.getName());
            text(root, R.id.text_view_address, hospital.getAddress());
            text(root, R.id.text_view_region, join(hospital.getDistrict(), hospital.getCounty(), hospital.getCity()));
            text(root, R.id.text_view_description, join(hospital.getProfile(), hospital.getDescription()));
            phone = hospital.getPhone();
            latitude = hospital.getLatitude();
            longitude = hospital.getLongitude();
            // The building identifier travels with the captured coordinates, and null fills the
            // slot between them.
            root.findViewById(R.id.button_navigation_indoor).setOnClickListener(v -> EventBus.getDefault().post(
                    new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, hospital.getBuildingIdentifier(), null, latitude, longitude)));
        } else {
            text(root, R.id.text_view_title, poi.getName());
            text(root, R.id.text_view_address, poi.getAddress());
            text(root, R.id.text_view_region, join(poi.getMahalleAdi(), poi.getIlceAdi()));
            // The distance is shown as given, followed by the metre label; 350 becomes "350 " plus
            // that label.
            text(root, R.id.text_view_description, poi.getDistance() + " " + getString(R.string.info_text_meter));
            phone = poi.getPhone();
            latitude = poi.getLatitude();
            longitude = poi.getLongitude();
            root.findViewById(R.id.button_navigation_indoor).setVisibility(View.GONE);
        }
        text(root, R.id.text_view_phone, phone);
        // The location is shown as raw doubles, such as "1.5, 2.25".
        text(root, R.id.text_view_location, latitude + ", " + longitude);

        root.findViewById(R.id.image_button_exit).setOnClickListener(v -> exitListener.onExit());
        // ACTION_DIAL opens the dialer with the number filled in and places no call by itself.
        root.findViewById(R.id.button_call).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        // The same map intent as the appointment card's outdoor navigation.
        root.findViewById(R.id.button_navigation_outher).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude))));
        return root;
    }

    /**
     * Hides the view for null or empty values; any other text, including "null", is shown as it
     * is.
     */
    private static void text(View root, int id, String value) {
        TextView view = root.findViewById(id);
        view.setText(value);
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The known parts joined by ", " (empty and "null" parts left out).
     */
    private static String join(String... parts) {
        // ("A", null, "B") gives "A, B". All parts unknown gives "", which text() then hides.
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty() && !"null".equals(part))
                text.append(text.length() > 0 ? ", " : "").append(part);
        }
        return text.toString();
    }
}
