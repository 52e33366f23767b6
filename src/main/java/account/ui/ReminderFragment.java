/*
 * Runs the password reminder form: it reads an identifier plus a phone number or an email address,
 * checks them, and sends them through a ReminderTask on the thread pool. The phone and mail
 * buttons set contactType, and that value decides which field submitReminder reads and what it
 * sends. The fragment holds one task at a time, and starting a new one clears the callback of the
 * previous task and cancels it. onPause cuts off a running task by removing its callback, and
 * onResume treats that callback-less task as a request to resubmit. On success it posts an event
 * back to the sign-in page; on error it shows a dialog.
 */
package account.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.api.response.BaseResponse;
import app.media.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ReminderTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EContactType;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

/**
 * Password Reminder Fragment
 *
 */
public class ReminderFragment extends Fragment {
    /**
     * Log tag for the code and reason that the error callback writes.
     */
    private static final String TAG = ReminderFragment.class.getSimpleName();

    // UI references.
    private EditText usernameField;
    private EditText phoneField;
    private EditText emailField;
    private Button phoneButton;
    private Button mailButton;
    private TextView infoText;
    private View progressView;
    private View progressContainer;

    /**
     * Starts as SMS, so the phone field is the one checked until the mail button is pressed.
     */
    private EContactType contactType = EContactType.SMS;
    /**
     * The one request in flight. It is set when a request starts and cleared by either callback.
     * After onPause it keeps the task without its callback, so onResume can tell that the request
     * was cut off.
     */
    private BaseTask task;
    /**
     * The error dialog on screen, if any. Only one is kept, so a new error or onPause can dismiss
     * it.
     */
    private Dialog dialog = null;

    /**
     * Dismisses the held dialog and drops the reference, so calling this again does nothing.
     */
    private void  dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Builds the request task but does not start it; the caller must execute it. The previous task
     * loses its callback before it is cancelled, so a late result from it cannot reach this
     * fragment.
     */
    private ReminderTask createReminderTask(String tckn, String contactInfo,String contactType) {

        // kill previous task if any
        if (task != null) {
            // kill async task immediately
            task.clearCallback();
            task.cancel(true);
        }

        ApiCallback<BaseResponse> callback = new ApiCallback<BaseResponse>() {
            @Override
            public void onError(final int code, final String message) {
                // Clearing task first means onResume will not resubmit a request that has already
                // finished.
                task = null;
                // The dialog work is posted to the UI thread. The error code chooses the dialog
                // type, title and message through AppUtils.getStyleByType.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // Closes any earlier error dialog before the reference is replaced, so
                        // only one stays open.
                        dismissDialog();
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                        dialog = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        ((DuoDialog) dialog).setHeader(getString(errorMessage.getTitleRes()));
                        ((DuoDialog) dialog).setText(getString(errorMessage.getMessageRes()));
                        ((DuoDialog) dialog).setPositiveButton(getString(R.string.dialog_button_ok));
                        ((DuoDialog) dialog).setNegativeVisible(false);
                        ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                dialog.hide();
                            }
                        });
                        dialog.show();
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + message);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // task is cleared before the event is posted, so onResume never resubmits a
                // finished request. The event asks for the sign-in page.
                task = null;
                EventBus.getDefault()
                        .post(new LoginPageEvent(LoginPageEvent.LoginPages.SIGNIN));

            }
        };
        return new ReminderTask(getActivity(), callback, tckn, contactInfo, contactType);
    }


    /**
     * Looks up the views and wires the back, contact-type and submit buttons. It must run before
     * submitReminder or showProgress, because both use the fields it sets.
     */
    private void initViews(View view){
        progressView = view.findViewById(R.id.progress);
        // These z values draw the spinner (1500) above its container (1400).
        progressView.setZ(1500f);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400f);

        ImageButton backButton  = view.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to sign-in without touching a running task.
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.SIGNIN));
            }
        });
        // Set up the reminder form.
        usernameField  = view.findViewById(R.id.editTextUsername);
        emailField = view.findViewById(R.id.editTextEmail);
        phoneField = view.findViewById(R.id.editTextPhone);
        infoText  = view.findViewById(R.id.textView_info);
        phoneButton = view.findViewById(R.id.button_phone);
        mailButton = view.findViewById(R.id.button_mail);

        // Choosing SMS moves the filled shape and text colour onto the phone button, shows only
        // the phone field and sets the phone hint. The email field keeps its text, but it is
        // hidden and no longer checked.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactType = EContactType.SMS;
                phoneButton.setBackgroundResource(R.drawable.shape_button_slim_left_full);
                mailButton.setBackgroundResource(R.drawable.shape_button_slim_right);
                phoneButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity().getApplicationContext(),R.color.textcolor));
                mailButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity().getApplicationContext(),R.color.colorprimary));
                phoneField.setVisibility(View.VISIBLE);
                emailField.setVisibility(View.GONE);
                infoText.setText(getString(R.string.info_text_reminder_viaphone));
            }
        });

        // The mirror of the phone toggle: EMAIL shows only the email field and sets the mail hint.
        // The hidden phone text is then ignored.
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactType = EContactType.EMAIL;
                phoneButton.setBackgroundResource(R.drawable.shape_button_slim_left);
                mailButton.setBackgroundResource(R.drawable.shape_button_slim_right_full);
                phoneButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity().getApplicationContext(),R.color.colorprimary));
                mailButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity().getApplicationContext(),R.color.textcolor));
                phoneField.setVisibility(View.GONE);
                emailField.setVisibility(View.VISIBLE);
                infoText.setText(getString(R.string.info_text_reminder_viamail));
            }
        });

        Button submitButton = view.findViewById(R.id.button_reminder);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReminder();
            }
        });
    }

    /**
     * Checks the form and starts one reminder request if every check passes. Each failed check
     * sets an error on its field and sets focusView to that field. With several failures, focus
     * lands on the contact field, because it is checked last.
     */
    private void submitReminder() {
        // Reset errors.
        usernameField.setError(null);
        phoneField.setError(null);
        emailField.setError(null);

        View focusView = null;
        boolean cancel = false;

        String contactInfo = null;

        // Store values at the time of the submit attempt.
        String tckn = usernameField.getText().toString();

        // [tckn]
        if( TextUtils.isEmpty(tckn) ){ // Check for tckn.
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }else if(AppUtils.isLengthNineOrEleven(tckn) == false){
            usernameField.setError(getString(R.string.error_invalid_tckn));
            focusView = usernameField;
            cancel = true;
        }

        // [contact info]
        if(EContactType.SMS.equals(contactType) ){
            // Only the field for the current contactType is read, so the value sent always matches
            // the type sent with it.
            contactInfo = phoneField.getText().toString();
            if( TextUtils.isEmpty(contactInfo) ){ // Check for phone.
                phoneField.setError(getString(R.string.error_field_required));
                focusView = phoneField;
                cancel = true;
            }else{
                // Check if it is a phone number
                contactInfo = contactInfo.replace("+","");
                if(AppUtils.isValidPhoneNumber(contactInfo) ){
                    // A valid number gets a prefix based on its length. A 10-character number
                    // gains "90" and an 11-character number gains "9", so both end at 12
                    // characters. Any other valid length is sent unchanged.
                    if(contactInfo.length() == 10){
                        contactInfo =  "90" + contactInfo;
                    }else if(contactInfo.length() == 11){
                        contactInfo =  "9" + contactInfo;
                    }
                }else{
                    phoneField.setError(getString(R.string.error_invalid_field));
                    focusView = phoneField;
                    cancel = true;
                }
            }
        }else if(EContactType.EMAIL.equals(contactType) ){
            contactInfo = emailField.getText().toString();
            if( TextUtils.isEmpty(contactInfo) ){ // Check for email.
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                cancel = true;
            }else if(AppUtils.isValidEmail(contactInfo) == false ){ // check for valid email
                emailField.setError(getString(R.string.error_invalid_field));
                focusView = emailField;
                cancel = true;
            }
        }

        // focusView is non-null here because every branch that sets cancel also sets focusView.
        if (cancel) {
            // There was an error; don't attempt to reminder and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // contactInfo stays null only when contactType is neither SMS nor EMAIL, and then
            // nothing is sent.
            if( contactInfo != null ){
                // The task receives contactType as its toString text.
                task = createReminderTask(tckn, contactInfo, contactType.toString());
                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of
                // queueing it behind them on the default serial executor.
                showProgress(true);
                ((ReminderTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // To show progress, it makes the spinner visible and hides the container, then fades the
        // container to alpha 0.5 and makes it visible when the animation ends. To hide progress,
        // it removes the spinner, makes the container visible, fades it to 0 and then sets it
        // GONE.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause clears the callback but leaves task set. A task without a callback therefore
        // marks a request cut off by onPause, and it is resubmitted from the current field
        // contents.
        if (task != null && !task.hasCallback()) {
            // task is cleared before resubmitting, so createReminderTask does not cancel the dead
            // task again. If the fields now fail the checks, no request restarts.
            task = null;
            submitReminder();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        initViews(view);
        return view;
    }


    @Override
    public void onPause() {
        // The dialog is dismissed so it does not outlive the pause.
        dismissDialog();
        if (task != null) {
            // The task stays in task after it is cancelled, and onResume reads that as a reminder
            // to send again.
            task.clearCallback();
            task.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }
}
