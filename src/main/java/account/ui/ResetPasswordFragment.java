/*
 * Runs the new-password form for an account passed in through newInstance. It checks that a
 * password is entered, is long enough and is confirmed, then sends it with the account's
 * subscriber id through a ResetPasswordTask on the thread pool. The fragment holds one task at a
 * time, and a new request clears the old task's callback and cancels it. onPause leaves a
 * callback-less task behind, which onResume treats as a reset to resubmit. On success the account
 * is marked active and posted with an event; on error a dialog is shown.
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

import androidx.fragment.app.Fragment;

import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.api.model.UserAccount;
import app.api.response.BaseResponse;
import app.media.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ResetPasswordTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAccountState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

/**
 * Password Reset Fragment
 *
 */
public class ResetPasswordFragment extends Fragment {
    /**
     * Log tag for the code and reason that the error callback writes.
     */
    private static final String TAG = ResetPasswordFragment.class.getSimpleName();

    // UI references.
    private EditText passwordField;
    private EditText passwordConfirmField;
    private View progressView;
    private View progressContainer;

    /**
     * The one reset request in flight. Either callback clears it, and onPause leaves it in place
     * without its callback.
     */
    private BaseTask task;
    /**
     * Set only by newInstance. submitReset and the success callback both read it, so a fragment
     * built with the default constructor has no account.
     */
    private UserAccount account = null;
    /**
     * The error dialog on screen, if any, so a new error or onPause can close it.
     */
    private Dialog dialog = null;

    private void  dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Stores the account directly on the new instance.
     */
    public static ResetPasswordFragment newInstance(UserAccount account) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.account =  account;
        return fragment;
    }

    /**
     * Builds the reset task but does not start it. A previous task loses its callback before it is
     * cancelled, so its result cannot reach this fragment.
     */
    private ResetPasswordTask createResetTask(String subscriberId, String password) {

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
                // type and texts through AppUtils.getStyleByType.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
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
                task = null;
                // The account object passed in is changed to ACTIVE and then sent with the
                // STARTACTIVITY event.
                account.setAccountState(EAccountState.ACTIVE);
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.STARTACTIVITY, account));
            }
        };
        return new ResetPasswordTask(getActivity(), callback, subscriberId, password);
    }

    /**
     * Looks up the views and wires the back and reset buttons. It must run before submitReset or
     * showProgress use the fields.
     */
    private void initViews(View view){
        progressView = view.findViewById(R.id.progress);
        progressView.setZ(1500f);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400f);

        ImageButton backButton  = view.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.SIGNIN));
            }
        });
        Button resetButton = view.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReset();
            }
        });
        passwordField  = view.findViewById(R.id.editTextPassword);
        passwordConfirmField = view.findViewById(R.id.editTextPasswordConfirm);
    }





    /**
     * Attempts to reset the password entered in the form.
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual reset attempt is made.
     */
    private void submitReset() {

        // Reset errors.
        passwordField.setError(null);
        passwordConfirmField.setError(null);

        // Store values at the time of the reset attempt.
        boolean cancel = false;
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();

        // Both fields are always checked, so both can show errors at once.
        if( TextUtils.isEmpty(password) ){ // Check for a valid password.
            passwordField.setError(getString(R.string.error_field_required));
            cancel = true;
        }else if(AppUtils.isLengthAtLeastSix(password) == false) {
            passwordField.setError(getString(R.string.error_password_insufficient));
            cancel = true;
        }

        if( TextUtils.isEmpty(passwordConfirm) ){ // Check for a valid password.
            passwordConfirmField.setError(getString(R.string.error_field_required));
            cancel = true;
        }else if(password.equals(passwordConfirm) == false) {
            passwordConfirmField.setError(getString(R.string.error_password_not_matched));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to reset, focus the password
            // field and clear both fields.
            passwordField.requestFocus();
            // Both fields are emptied after any error, so the user retypes both even if only one
            // failed.
            passwordField.setText("");
            passwordConfirmField.setText("");
        } else {
            // kill previous task if any
            task = createResetTask(String.valueOf(account.getSubscriberId()), password);
            // Progress is shown before execution, and either the error callback or onPause hides
            // it again.
            showProgress(true);
            ((ResetPasswordTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // To show progress, it makes the spinner visible and fades the hidden container to 0.5,
        // making it visible when the fade ends. To hide progress, it fades the container to 0 and
        // then sets it GONE.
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
        // onPause clears the callback but keeps task, so this condition marks a reset cut off by
        // onPause. It is resubmitted from the current field contents.
        if (task != null && !task.hasCallback()) {
            // task is cleared first, so createResetTask does not cancel the dead task again. The
            // reset is resent only if the current field text still passes the checks.
            task = null;
            submitReset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_reset, container, false);
        initViews(view);
        return view;
    }


    @Override
    public void onPause() {
        // The dialog is dismissed so it does not outlive the pause.
        dismissDialog();
        if (task != null) {
            // The task loses its callback and is cancelled but is kept in task, which onResume
            // reads as a reset to send again.
            task.clearCallback();
            task.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }
}
