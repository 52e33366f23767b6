/*
 * Lists a subscriber's appointments and switches between upcoming and past with a radio group.
 * Each load() cancels any running AppointmentListTask and shows the progress. It then starts a new
 * task on the thread pool for the subscriber id and the current type. Success refills the list the
 * adapter draws from, and an error opens a dialog. onResume and every tab change load again, and
 * onPause closes the dialog and cancels the task. Tapping a row posts a MainPageEvent carrying
 * that appointment.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.api.model.Appointment;
import app.api.model.UserAccount;
import app.api.response.AppointmentsResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.media.util.AppUtils;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentListTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentType;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/**
 * The subscriber's appointments, upcoming or past; choosing one opens its card.
 */
public class AppointmentFragment extends Fragment {

    private static final String TAG = AppointmentFragment.class.getSimpleName();

    private UserAccount subscriber;
    /**
     * Kept across view recreation, so the tab restored in onCreateView matches the last choice.
     */
    private EAppointmentType type = EAppointmentType.FUTURE;
    /**
     * The adapter wraps this very list, so the rows change by clearing and refilling it and then
     * notifying the adapter.
     */
    private final List<Appointment> appointments = new ArrayList<>();
    private ArrayAdapter<Appointment> adapter;
    private AppointmentListTask task;
    private DuoDialog dialog;
    private View root;

    public static AppointmentFragment newInstance(UserAccount subscriber) {
        AppointmentFragment fragment = new AppointmentFragment();
        fragment.subscriber = subscriber;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_appointment, container, false);
        // simple_list_item_2 has two text lines. The super call binds the item's toString to
        // text1, which is then overwritten.
        adapter = new ArrayAdapter<Appointment>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, appointments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                Appointment appointment = getItem(position);
                ((TextView) item.findViewById(android.R.id.text1)).setText(
                        AppointmentDetailFragment.formatTime(appointment.getAppointmentTime()) + "  " + appointment.getDepartmentName());
                // The second line is doctor and hospital, and the check-in label is appended only
                // for CHECKEDIN.
                String text = appointment.getDoctorFullName() + " - " + appointment.getHospitalName();
                if (EAppointmentState.CHECKEDIN.equals(appointment.getCheckinState()))
                    text += " - " + getString(R.string.appointment_state_checkedin);
                ((TextView) item.findViewById(android.R.id.text2)).setText(text);
                return item;
            }
        };
        ListView list = root.findViewById(R.id.list_view_appointment);
        list.setAdapter(adapter);
        // The position indexes the same list the adapter shows, so the posted appointment is the
        // tapped row.
        list.setOnItemClickListener((parent, view, position, id) -> EventBus.getDefault().post(
                new MainPageEvent(MainPageEvent.MainPages.APPOINTMENTDETEAIL, appointments.get(position))));
        RadioGroup tabs = root.findViewById(R.id.radio_group_type);
        // The tab is checked before the listener is attached, so restoring it triggers no load;
        // onResume does the loading.
        tabs.check(type == EAppointmentType.FUTURE ? R.id.radio_future : R.id.radio_history);
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            type = checkedId == R.id.radio_future ? EAppointmentType.FUTURE : EAppointmentType.HISTORY;
            load();
        });
        return root;
    }

    /**
     * The list is loaded each time the page shows, so a check-in made on a card is seen on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        cancelTask();
        super.onPause();
    }

    /**
     * Detaches the callback, cancels the task and hides the progress. With no task it does
     * nothing, and the progress is left as it is.
     */
    private void cancelTask() {
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            task = null;
            showProgress(false);
        }
    }

    private void load() {
        cancelTask();
        showProgress(true);
        task = new AppointmentListTask(getActivity(), new ApiCallback<AppointmentsResponse>() {
            @Override
            public void onSuccess(AppointmentsResponse response) {
                // Cleared first, so a later cancelTask finds nothing to stop.
                task = null;
                showProgress(false);
                appointments.clear();
                appointments.addAll(response.getAppointments());
                adapter.notifyDataSetChanged();
                // The empty text follows the list; for example, a past tab with no appointments
                // shows it.
                root.findViewById(R.id.text_view_empty).setVisibility(appointments.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int code, String message) {
                task = null;
                Log.d(TAG, "code : " + code + ", reason : " + message);
                showProgress(false);
                // The error code picks the dialog style, title and message. The dialog is kept in
                // the field so onPause can close it.
                ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                dialog = new DuoDialog(getActivity(), errorMessage.getDialogType());
                dialog.setHeader(getString(errorMessage.getTitleRes()));
                dialog.setText(getString(errorMessage.getMessageRes()));
                dialog.setPositiveButton(getString(R.string.dialog_button_ok));
                dialog.setNegativeVisible(false);
                dialog.show();
            }
        }, String.valueOf(subscriber.getSubscriberId()), type);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showProgress(boolean show) {
        root.findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.progress_container).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
