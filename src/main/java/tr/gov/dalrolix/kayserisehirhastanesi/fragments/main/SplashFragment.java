/*
 * Builds the home page, where each button posts a MainPageEvent on the EventBus, and fills in the
 * hospital name and address once the hospital data arrives. onResume starts an InitializeTask only
 * when there is no hospital yet and no task is running. On success it stores the hospital and a
 * key in PreferenceStore, gives the SDK its credentials and redraws the labels. On error it shows
 * a dialog built from the error code. onPause dismisses the dialog and cancels an unfinished task,
 * so the load starts again on the next onResume.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.api.model.Hospital;
import app.api.model.UserAccount;
import app.api.response.HospitalInfoResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.media.util.AppUtils;
import app.shared.base.core.storage.prefs.PreferenceStore;
import es.zaltaren.sdk.ZaltarenSdk;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.InitializeTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/**
 * The home page. It loads the hospital data of the day (InitializeTask), keeps the hospital and the
 * locationbox key for the other pages, hands the SDK its account and opens the pages of MainActivity.
 */
public class SplashFragment extends Fragment {

    private static final String TAG = SplashFragment.class.getSimpleName();

    /**
     * Read only while the view is built: it picks the account button's target page and its label.
     */
    private UserAccount subscriber;
    private ELanguage language;
    /**
     * Null until a load succeeds. Once it is set, onResume never loads again.
     */
    private Hospital hospital;
    /**
     * Non-null only while a load runs, which stops onResume from starting a second one.
     */
    private InitializeTask task;
    private DuoDialog dialog;
    /**
     * Kept so that bind, showHospital and showProgress can reach views after onCreateView.
     */
    private View root;

    /**
     * @param subscriber the signed-in account, or null when signed out
     * @param language   the language the hospital data is asked in
     */
    public static SplashFragment newInstance(UserAccount subscriber, ELanguage language) {
        // The fields are set directly, not through a Bundle, so this factory is the only place
        // they get values.
        SplashFragment fragment = new SplashFragment();
        fragment.subscriber = subscriber;
        fragment.language = language;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_splash, container, false);
        bind(R.id.button_hospital_detail, MainPageEvent.MainPages.HOSPITALDETAIL);
        bind(R.id.button_appointments, MainPageEvent.MainPages.APPOINTMENT);
        bind(R.id.button_pharmacy, MainPageEvent.MainPages.PHARMACY);
        bind(R.id.button_kiosk, MainPageEvent.MainPages.KIOSK);
        // Signed in, the account button edits the profile; signed out, it opens the sign-in.
        bind(R.id.button_account, subscriber != null ? MainPageEvent.MainPages.PROFILEEDIT : MainPageEvent.MainPages.STARTLOGIN);
        ((TextView) root.findViewById(R.id.button_account)).setText(subscriber != null ? R.string.button_profile : R.string.button_login);
        // On a fresh fragment hospital is null, so both labels stay empty until the load succeeds.
        // A view created again shows the kept hospital at once.
        showHospital();
        return root;
    }

    private void bind(int id, MainPageEvent.MainPages page) {
        // A button only posts its page; the subscriber to MainPageEvent does the navigation.
        root.findViewById(id).setOnClickListener(v -> EventBus.getDefault().post(new MainPageEvent(page)));
    }

    private void showHospital() {
        ((TextView) root.findViewById(R.id.text_view_hospital_name)).setText(hospital != null ? hospital.getName() : "");
        ((TextView) root.findViewById(R.id.text_view_hospital_address)).setText(hospital != null ? hospital.getAddress() : "");
    }

    private void showProgress(boolean show) {
        root.findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.progress_container).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The hospital is loaded once per page; a load cut off by onPause starts again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // hospital answers "already loaded" and task answers "already loading"; both must be
        // absent before a load starts.
        if (hospital == null && task == null) {
            showProgress(true);
            task = new InitializeTask(getActivity(), new ApiCallback<HospitalInfoResponse>() {
                @Override
                public void onSuccess(HospitalInfoResponse response) {
                    // Cleared first, so onPause has nothing to cancel once the reply is in.
                    task = null;
                    hospital = response.getHospital();
                    // Stored under fixed keys so that other pages can read the hospital and the
                    // key later.
                    PreferenceStore.put("hospital", hospital);
                    PreferenceStore.put("lbKey", response.getZaltarenConfig().getLbKey());
                    // The SDK's account comes from this same response, so it has none until the
                    // first load succeeds.
                    ZaltarenSdk.setCredentials(response.getZaltarenConfig().getZaltarenUser(),
                            response.getZaltarenConfig().getZaltarenPass());
                    showProgress(false);
                    showHospital();
                }

                @Override
                public void onError(int code, String message) {
                    task = null;
                    Log.d(TAG, "code : " + code + ", reason : " + message);
                    showProgress(false);
                    // hospital stays null here, so returning to the page tries the load again. The
                    // code selects the dialog's type, title and message.
                    ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                    dialog = new DuoDialog(getActivity(), errorMessage.getDialogType());
                    dialog.setHeader(getString(errorMessage.getTitleRes()));
                    dialog.setText(getString(errorMessage.getMessageRes()));
                    dialog.setPositiveButton(getString(R.string.dialog_button_ok));
                    dialog.setNegativeVisible(false);
                    dialog.show();
                }
            }, language);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        // The dialog is closed so it does not outlive the paused page.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Detaching before cancelling ignores a late reply. Nulling task lets onResume start over.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            task = null;
            showProgress(false);
        }
        super.onPause();
    }
}
