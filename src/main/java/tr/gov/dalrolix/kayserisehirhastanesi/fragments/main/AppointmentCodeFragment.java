/*
 * Shows four lines of one appointment on a page that can be handed a new appointment after it is
 * created. newInstance or setAppointment stores the appointment. show() writes it into the view
 * through AppointmentDetailFragment.line whenever a view exists. root is nulled in onDestroyView,
 * so later updates only store the value until the next onCreateView draws it.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.api.model.Appointment;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Page "code" of the appointment card: the visit's reception and medula numbers with doctor and room.
 */
public class AppointmentCodeFragment extends Fragment {

    private Appointment appointment;
    /**
     * Non-null only between onCreateView and onDestroyView; setAppointment uses it to decide
     * whether to draw now.
     */
    private View root;

    public static AppointmentCodeFragment newInstance(Appointment appointment) {
        AppointmentCodeFragment fragment = new AppointmentCodeFragment();
        fragment.appointment = appointment;
        return fragment;
    }

    /**
     * Shows this appointment, at once when the page is already on screen.
     */
    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
        if (root != null)
            show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_appointment_code, container, false);
        show();
        return root;
    }

    @Override
    public void onDestroyView() {
        root = null;
        super.onDestroyView();
    }

    /**
     * Needs both root and appointment set. Each value that is null, empty or "null" hides its
     * line.
     */
    private void show() {
        AppointmentDetailFragment.line(root, R.id.text_view_reception, R.string.appointment_label_reception, appointment.getReceptionNo());
        AppointmentDetailFragment.line(root, R.id.text_view_medula, R.string.appointment_label_medula, appointment.getMedulaNo());
        AppointmentDetailFragment.line(root, R.id.text_view_doctor, R.string.appointment_label_doctor, appointment.getDoctorFullName());
        AppointmentDetailFragment.line(root, R.id.text_view_room, R.string.appointment_label_room, appointment.getRoomName());
    }
}
