/*
 * Shows the sign-up form, checks the fields in order, normalises the phone number and runs a
 * background sign-up task whose callback either shows an error dialog or posts a CONFIRMATION
 * LoginPageEvent on EventBus. A fragment created through newInstance carries the language sent
 * with the request. The task and dialog fields are shared between the callbacks and the lifecycle
 * methods: onPause strips the running task's callback but keeps the field set, and onResume then
 * runs attemptSignUp again. showProgress drives the spinner overlay while a request is in flight.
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
import app.api.response.SubscriberResponse;
import app.media.util.AppUtils;
import app.shared.base.core.storage.prefs.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SignUpTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

public class SignUpFragment extends Fragment {

    private static final String TAG = SignUpFragment.class.getSimpleName();
    private Dialog dialog = null;
    /**
     * The running sign-up task; it is null after the callback reports, and a non-null task without
     * a callback means onPause cut it off.
     */
    private BaseTask task;

    // UI references.
    private View progressView;
    private View progressContainer;
    private EditText usernameField;
    private EditText nameField;
    private EditText surnameField;
    private EditText phoneField;
    private EditText passwordField;
    private EditText passwordAgainField;

    /**
     * Set only in newInstance. attemptSignUp calls toString on it, so the fragment needs a
     * non-null language before a sign-up is submitted.
     */
    private ELanguage language;

    /**
     * Dismisses any current dialog and always clears the reference, so it can be called when
     * nothing is showing.
     */
    private void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static SignUpFragment newInstance(ELanguage language) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.language = language;
        return fragment;
    }

    private SignUpTask createSignUpTask(final String username, final String name, final String surname, final String language, final String phone, final String password) {
        // The previous task loses its callback and is cancelled, so only the newest sign-up can
        // report back.
        if(task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        final ApiCallback<SubscriberResponse> callback = new ApiCallback<SubscriberResponse>() {
            @Override
            public void onError(final int code, final String message) {
                // Nulling the task means onResume will not resubmit a sign-up that failed.
                task = null;

                // Views and the dialog are touched only inside runOnUiThread, because this
                // callback may run on a background thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        dismissDialog();

                        // The error code chooses the dialog type and the title and message
                        // resources.
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);

                        DuoDialog duoDialog = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        duoDialog.setHeader(getString(errorMessage.getTitleRes()));
                        duoDialog.setText(getString(errorMessage.getMessageRes()));
                        duoDialog.setPositiveButton(getString(R.string.dialog_button_ok));
                        duoDialog.setNegativeVisible(false);
                        duoDialog.setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                // Hides the stored dialog; dismissDialog later dismisses it and
                                // drops the reference.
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
            public void onSuccess(SubscriberResponse response) {
                // Nulling the task keeps onResume from resubmitting a sign-up that already
                // succeeded.
                task = null;

                // The account gets the app's current language, which may differ from the language
                // string sent in the request.
                ELanguage language = AppUtils.getAppLanguage(getContext());
                response.getUserAccount().setLanguage(language);

                // The username is saved so the sign-in form can offer it masked later.
                PreferenceStore.put("username", username);

                // Every successful sign-up goes to the confirmation page, with the username and
                // password attached and whatever the account state.
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.CONFIRMATION, response.getUserAccount(), username, password));
            }
        };

        return new SignUpTask(getActivity(), callback, username, name, surname, language, phone, password);
    }

    private void initViews(View root) {

        progressView = root.findViewById(R.id.progress);
        // The spinner at Z 1500 and the progress container at 1400 are both drawn above the form
        // content, which is set to Z 0.
        progressView.setZ(1500);

        progressContainer = root.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        View contextContainer = root.findViewById(R.id.container_context);
        contextContainer.setZ(0);

        Button signupButton = root.findViewById(R.id.button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

        ImageButton backButton = root.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back posts a SIGNIN page event instead of going through the activity's back
                // handling.
                EventBus.getDefault().post(new LoginPageEvent(LoginPageEvent.LoginPages.SIGNIN));
            }
        });

        usernameField = root.findViewById(R.id.editTextUsername);
        usernameField.requestFocus();
        nameField = root.findViewById(R.id.editTextName);
        surnameField = root.findViewById(R.id.editTextLastname);
        phoneField = root.findViewById(R.id.editTextPhone);
        passwordField = root.findViewById(R.id.editTextPassword);
        passwordAgainField = root.findViewById(R.id.editTextPassword_again);

    }

    /**
     * Shows or hides the spinner and fades the container toward alpha 0.5 or 0. Its final
     * visibility is set only when the animation ends.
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
            attemptSignUp();
        }
    }

    /**
     * Every field error is cleared first so that stale messages from an earlier attempt do not
     * remain.
     */
    private void attemptSignUp() {

        // Reset errors.
        usernameField.setError(null);
        nameField.setError(null);
        surnameField.setError(null);
        phoneField.setError(null);
        passwordField.setError(null);
        passwordAgainField.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the sign-up attempt.
        String username = usernameField.getText().toString();
        String name = nameField.getText().toString();
        String surname = surnameField.getText().toString();
        // Plus signs are removed before the phone number is validated and normalised.
        String phone = phoneField.getText().toString().replace("+", "");
        String password = passwordField.getText().toString();
        String passwordAgain = passwordAgainField.getText().toString();

        // All six fields are checked without stopping early, so each invalid field gets its own
        // error message.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        } else if (!AppUtils.isLengthNineOrEleven(username)) {
            usernameField.setError(getString(R.string.error_invalid_tckn));
            focusView = usernameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
            cancel = true;
        } else if (!AppUtils.isLengthAtLeastTwo(name)) {
            nameField.setError(getString(R.string.error_invalid_field));
            focusView = nameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(surname)) {
            surnameField.setError(getString(R.string.error_field_required));
            focusView = surnameField;
            cancel = true;
        } else if (!AppUtils.isLengthAtLeastTwo(surname)) {
            surnameField.setError(getString(R.string.error_invalid_field));
            focusView = surnameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(phone)) {
            phoneField.setError(getString(R.string.error_field_required));
            focusView = phoneField;
            cancel = true;
        } else if (!AppUtils.isValidPhoneNumber(phone)) {
            phoneField.setError(getString(R.string.error_invalid_field));
            focusView = phoneField;
            cancel = true;
        } else if (phone.length() == 10) {
            phone = "90" + phone;
        } else if (phone.length() == 11) {
            phone = "9" + phone;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!AppUtils.isLengthAtLeastSix(password)) {
            passwordField.setError(getString(R.string.error_password_insufficient));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(passwordAgain)) {
            passwordAgainField.setError(getString(R.string.error_field_required));
            focusView = passwordAgainField;
            cancel = true;
        } else if (!password.equals(passwordAgain)) {
            passwordAgainField.setError(getString(R.string.error_password_not_matched));
            focusView = passwordAgainField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign-up and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user sign-up attempt.
            task = createSignUpTask(username, name, surname, language.toString(), phone, password);
            showProgress(true);
            // The task runs on the shared thread-pool executor, and showProgress(true) above has
            // already covered the form.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signup, container, false);
        initViews(root);
        return root;
    }

    /**
     * The callback is cleared and the task cancelled, so no late result reaches a torn-down view.
     * The task field is left set so that onResume can retry.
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
