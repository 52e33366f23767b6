/*
 * Fills the detail page of one appointment and provides two static helpers that the other
 * appointment pages reuse. onCreateView writes each field through line(), which hides unknown
 * values. It sets the date through formatTime and maps the check-in state to one of two labels.
 * The appointment must be set through newInstance before the view is created.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import app.api.model.Appointment;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;

/**
 * Page "detail" of the appointment card: hospital, department, doctor, room, date and check-in state.
 */
public class AppointmentDetailFragment extends Fragment {

    private Appointment appointment;

    public static AppointmentDetailFragment newInstance(Appointment appointment) {
        AppointmentDetailFragment fragment = new AppointmentDetailFragment();
        fragment.appointment = appointment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_appointment_detail, container, false);
        line(root, R.id.text_view_hospital, R.string.appointment_label_hospital, appointment.getHospitalName());
        line(root, R.id.text_view_department, R.string.appointment_label_department, appointment.getDepartmentName());
        line(root, R.id.text_view_doctor, R.string.appointment_label_doctor, appointment.getDoctorFullName());
        line(root, R.id.text_view_room, R.string.appointment_label_room, appointment.getRoomName());
        ((TextView) root.findViewById(R.id.text_view_date)).setText(formatTime(appointment.getAppointmentTime()));
        // Any state other than CHECKEDIN, including null, reads as waiting.
        line(root, R.id.text_view_state, R.string.appointment_label_state, getString(
                EAppointmentState.CHECKEDIN.equals(appointment.getCheckinState())
                        ? R.string.appointment_state_checkedin : R.string.appointment_state_waiting));
        return root;
    }

    /**
     * Date and time of an appointment, in GMT as the card shows them (the server sends the wall clock
     * encoded as UTC).
     */
    static String formatTime(long millis) {
        // A new formatter is made on each call, and month names follow the device's default
        // locale. A value at 09:30 UTC shows 09:30 whatever the phone's zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(millis);
    }

    /**
     * Shows "label: value"; an unknown value ("", "null" or null) hides the line.
     */
    static void line(View root, int id, int label, String value) {
        TextView view = root.findViewById(id);
        // The text "null" is treated like the null reference.
        boolean known = value != null && !value.isEmpty() && !"null".equals(value);
        view.setVisibility(known ? View.VISIBLE : View.GONE);
        // The text is cleared as well as hidden, so a view that is shown again carries no old
        // value.
        view.setText(known ? root.getContext().getString(label) + ": " + value : "");
    }
}
