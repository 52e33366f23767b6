/*
 * Shows the sign-in form, checks its input and runs a background sign-in task whose callback
 * either shows an error dialog or posts a LoginPageEvent on EventBus to move to the next page.
 * attemptSignIn validates the fields and calls createSignInTask, which builds the callback, while
 * showProgress toggles the spinner overlay around the request. The task, dialog and savedUsername
 * fields are shared between the callbacks and the lifecycle methods. onPause strips the running
 * task's callback but keeps the field set, and onResume uses exactly that state to start the
 * attempt again.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.api.response.SubscriberResponse;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;
import app.shared.base.core.storage.prefs.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SignInTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAccountState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

public class SignInFragment extends Fragment {

    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * The running sign-in task, or null once its callback has reported an error or a success; a
     * non-null task without a callback marks an attempt cut off by onPause.
     */
    private BaseTask task;
    /**
     * At most one error dialog is held here, so a new error or a pause can dismiss the previous
     * one before anything else is shown.
     */
    private Dialog dialog = null;

    // UI references.
    private View progressView;
    private View progressContainer;
    private EditText usernameField;
    private EditText passwordField;

    // Username remembered from an earlier sign-in; the field only shows it masked
    private String savedUsername;

    /**
     * Dismisses the current dialog if there is one and always clears the reference, so it is safe
     * to call when no dialog is showing.
     */
    private void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Any earlier task loses its callback and is cancelled first, so only the newest attempt can
     * report a result. The callback captures username and password to save and forward them on
     * success.
     */
    private SignInTask createSignInTask(final String username, final String password) {
        if(task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        final ApiCallback<SubscriberResponse> callback = new ApiCallback<SubscriberResponse>() {

            @Override
            public void onError(final int code, final String message) {
                // Clearing the task here means onResume will not retry an attempt that has already
                // failed.
                task = null;
                // The dialog and views are touched inside runOnUiThread, so this callback may run
                // on a background thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        dismissDialog();

                        // The error code picks the dialog type and the title and message resources
                        // shown below.
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);

                        DuoDialog duoDialog = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        duoDialog.setHeader(getString(errorMessage.getTitleRes()));
                        duoDialog.setText(getString(errorMessage.getMessageRes()));
                        duoDialog.setPositiveButton(getString(R.string.dialog_button_ok));
                        duoDialog.setNegativeVisible(false);
                        duoDialog.setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                // Hides the stored dialog; the reference stays set until
                                // dismissDialog is called.
                                dialog.hide();
                            }
                        });
                        dialog = duoDialog;
                        dialog.show();
                    }
                });

                Log.d(TAG, "code : " + code + ", reason : " + message);
            }

            @Override
            public void onSuccess(final SubscriberResponse response) {
                // Clearing the task stops onResume from starting this completed attempt again.
                task = null;

                // The app's current language is written onto the account before it is handed on to
                // the next page.
                ELanguage language = AppUtils.getAppLanguage(getContext());
                response.getUserAccount().setLanguage(language);

                // Saved under the key that initViews reads back, so the next visit to this form
                // starts with the username masked and focus on the password field.
                PreferenceStore.put("username", username);

                // The account state decides the next page. EXPIRED and DELETED are reported as an
                // account that is not found.
                if (EAccountState.ACTIVE.equals(response.getUserAccount().getAccountState())) {
                    // When the state matches none of the five cases, nothing is posted and the
                    // form stays as it is.
                    EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.STARTACTIVITY, response.getUserAccount()));
                } else if (EAccountState.PENDING.equals(response.getUserAccount().getAccountState())) {
                    // The pending page also gets the raw username and password.
                    EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.CONFIRMATION, response.getUserAccount(), username, password));
                } else if (EAccountState.PASSCHANGED.equals(response.getUserAccount().getAccountState())) {
                    //reset
                    EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.RESET, response.getUserAccount()));
                } else if (EAccountState.EXPIRED.equals(response.getUserAccount().getAccountState())) {
                    onError(ErrorCodes.NOT_FOUND, "Account expired");
                } else if (EAccountState.DELETED.equals(response.getUserAccount().getAccountState())) {
                    onError(ErrorCodes.NOT_FOUND, "Account deleted");
                }
            }

        };

        return new SignInTask(getActivity(), callback, username, password);
    }

    private void initViews(View root) {

        progressView = root.findViewById(R.id.progress);
        // The higher Z keeps the spinner drawn above the progress container, which sits at 1400.
        progressView.setZ(1500);

        progressContainer = root.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        Button signinButton = root.findViewById(R.id.button_signin);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignIn();
            }
        });

        Button reminderButton = root.findViewById(R.id.button_reminder);
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.REMINDER));
            }
        });

        ImageButton backImageButton = root.findViewById(R.id.imageButton_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is handed to the activity instead of posting a LoginPageEvent.
                getActivity().onBackPressed();
            }
        });

        usernameField = root.findViewById(R.id.editTextUsername);
        passwordField = root.findViewById(R.id.editTextPassword);

        usernameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first touch on a masked username clears both the saved value and the mask,
                // so the user types a new username. Returning false lets the EditText still handle
                // the touch normally.
                if(savedUsername != null) {
                    savedUsername = null;
                    usernameField.setText("");
                }
                return false;
            }
        });

        // A saved username of "12345678901" is shown as "1*********1": the first character, nine
        // asterisks, then the last character. The real value stays in savedUsername and is used
        // instead of the field text.
        String savedUsername = PreferenceStore.get("username", null);
        if (savedUsername != null) {
            this.savedUsername = savedUsername;
            usernameField.setText(this.savedUsername.charAt(0) + "*********" + this.savedUsername.charAt(this.savedUsername.length() - 1));
            passwordField.requestFocus();
        } else {
            usernameField.requestFocus();
        }

        View signupButton = root.findViewById(R.id.button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.SIGNUP));
            }
        });

    }

    /**
     * Shows or hides the spinner and fades the container toward alpha 0.5 when showing or to 0
     * when hiding. The end-of-animation listener sets the container's final visibility, VISIBLE or
     * GONE.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(show ? 0.5f : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A task that lost its callback is started again
        if (task != null && !task.hasCallback()) {
            task = null;
            attemptSignIn();
        }
    }

    /**
     * Every field error is cleared first so that only failures from this attempt are displayed.
     */
    private void attemptSignIn() {

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the sign-in attempt.
        String username = usernameField.getText().toString();

        // While a saved username is set, the field holds only the masked text, so the stored value
        // is sent instead.
        if (savedUsername != null) {
            username = savedUsername;
        }

        String password = passwordField.getText().toString();

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            // The username is checked after the password, so when both fail focusView ends on the
            // username field.
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        } else if (!AppUtils.isLengthNineOrEleven(username)) {
            usernameField.setError(getString(R.string.error_invalid_tckn));
            focusView = usernameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user sign-in attempt.
            showProgress(true);
            // createSignInTask cancels any earlier task before this one is stored and started on
            // the thread-pool executor.
            task = createSignInTask(username, password);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signin, container, false);
        initViews(root);
        return root;
    }

    /**
     * The callback is cleared and the task cancelled, so no late result reaches a torn-down view.
     * The task field is left set so that onResume can spot it and start the attempt again.
     */
    @Override
    public void onPause() {
        dismissDialog();
        if(task != null) {
            task.clearCallback();
            task.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }

}
