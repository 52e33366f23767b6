/*
 * Lets the user edit a subscriber's profile. The form is filled from the account passed to
 * newInstance, each field is checked on submit, and the data is sent to the server by a background
 * task. When a new picture has arrived through an ImageSelectedEvent, the upload task runs first,
 * and its success callback starts the profile update using the form values that attemptSubmit
 * stored in fields. Only one task is tracked at a time: creating a new one cancels the previous
 * one and drops its callback. A successful update saves the language preference, finishes the
 * current activity and starts MainActivity with the returned account.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.api.model.UserAccount;
import app.api.response.BaseResponse;
import app.api.response.SubscriberResponse;
import app.media.util.AppUtils;
import app.shared.base.core.storage.prefs.PreferenceStore;
import account.ui.DatePickerFragment;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ImageUploadTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ProfileUpdateTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EGender;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.ImageSelectedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

public class ProfileEditFragment extends Fragment implements DatePickerDialog.OnDateSetListener
{
    private static final String TAG = ProfileEditFragment.class.getSimpleName();

    /**
     * The one dialog currently tracked, if any. Each path that opens a dialog calls dismissDialog
     * first, so opening a new one closes the previous one.
     */
    private Dialog dialog = null;
    /**
     * The running upload or update request, or null when none. Its callbacks reset it to null,
     * while onPause cancels it but keeps the reference so onResume can spot an unfinished request.
     */
    private BaseTask task;
    /**
     * Form values captured by attemptSubmit. The upload callback reads them later to build the
     * update request, so they hold the last validated input until then.
     */
    private String name, lastName, email, phone, birthDate;
    /**
     * Raw tags read from the gender and language views. They are typed as Object because a view
     * tag can hold anything, and attemptSubmit accepts only EGender and ELanguage instances.
     */
    private Object gender, language;

    private View progressView, progressContainer;
    private EditText nameField, lastNameField, emailField, phoneField;
    private TextView genderView, languageView, birthDateView;
    private ImageView profileImage;
    /**
     * Picture from the latest ImageSelectedEvent. When it is non-null, a submit uploads it before
     * updating the profile.
     */
    private Bitmap selectedBitmap;

    /**
     * Account shown in the form. It is set only through newInstance and read on every submit for
     * the subscriber id and image file name.
     */
    private UserAccount profile;


    /**
     * Dismisses the dialog, also one that was only hidden, and clears the reference, so a later
     * dismiss is a no-op.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Creates the fragment with the account to edit, which is kept in a field rather than in the
     * arguments Bundle.
     */
    public static ProfileEditFragment newInstance(UserAccount profile) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.profile = profile;
        return fragment;
    }

    /**
     * Builds an update request for the given values but does not start it. Any earlier task has
     * its callback cleared and is cancelled, so it can no longer report into this fragment. On
     * error, the UI work is posted with runOnUiThread so the views are changed on the main thread.
     */
    private ProfileUpdateTask createUpdateTask(final String gender, final String name, final String lastname, final String language, final String birthdate, final String phone, final String email, String id) {
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }
        ApiCallback<SubscriberResponse> callback = new ApiCallback<SubscriberResponse>() {

            @Override
            public void onError(final int code, final String reason) {
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        dismissDialog();
                        // The error code selects the title, message and dialog type. The OK button
                        // only hides this dialog, and the reference stays in the field, so a later
                        // dismissDialog still removes it.
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                        DuoDialog dialogLayout = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        dialogLayout.setHeader(getString(errorMessage.getTitleRes()));
                        dialogLayout.setText(getString(errorMessage.getMessageRes()));
                        dialogLayout.setPositiveButton(getString(R.string.dialog_button_ok));
                        dialogLayout.setNegativeVisible(false);
                        dialogLayout.setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                dialog.hide();
                            }
                        });
                        dialog = dialogLayout;
                        dialog.show();
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(SubscriberResponse response) {
                task = null;
                // The language is taken from the server's response, not from the form value.
                PreferenceStore.put("hawkLanguage", response.getUserAccount().getLanguage().toString());
                getActivity().finish();
                // The current activity is finished first, then MainActivity is started with the
                // updated account. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
                // existing MainActivity in the back stack.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("subscriber", response.getUserAccount());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        return new ProfileUpdateTask(getActivity(), callback, gender, name, lastname, language, birthdate, phone, email, id);
    }

    /**
     * Builds an image upload request and cancels any earlier task the same way createUpdateTask
     * does. A failure only hides the progress overlay, so no profile update is sent. A success
     * chains straight into the update request.
     */
    private ImageUploadTask createUploadTask(final String pathUrl, final Bitmap bitmap, String fileName) {
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }
        ApiCallback<BaseResponse> callback = new ApiCallback<BaseResponse>() {

            @Override
            public void onError(final int code, final String reason) {
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The profile data is sent once the image upload has finished
                task = createUpdateTask(gender.toString(), name, lastName, language.toString(), birthDate, phone, email, String.valueOf(profile.getSubscriberId()));
                showProgress(true);
                ((ProfileUpdateTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        };
        return new ImageUploadTask(getActivity(), callback, pathUrl, bitmap, fileName);
    }

    /**
     * Binds the views and their listeners. Only if an account was given does it fill the form and
     * wire the exit button. It must run before attemptSubmit or showProgress, which use the view
     * fields it sets.
     */
    private void setupViews(View view) {
        progressView = view.findViewById(R.id.progress);
        // The Z values draw the progress indicator above the dim overlay, and both above the form
        // content.
        progressView.setZ(1500);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);
        view.findViewById(R.id.container_context).setZ(0);

        Button updateButton = view.findViewById(R.id.button_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        ImageButton backButton = view.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        profileImage = view.findViewById(R.id.imageButton_profile);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permissions are asked one at a time, storage first and then camera, and the
                // picker opens only once both are granted. A user may therefore need to tap the
                // image more than once.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 7);
                } else {
                    // The picker is started on the activity, so its result goes to the activity
                    // rather than to this fragment.
                    CropImage.startPickImageActivity(getActivity());
                }
            }
        });

        nameField = view.findViewById(R.id.editTextName);
        nameField.requestFocus();
        lastNameField = view.findViewById(R.id.editTextLastname);
        emailField = view.findViewById(R.id.editTextEmail);
        phoneField = view.findViewById(R.id.editTextPhone);
        genderView = view.findViewById(R.id.textView_gender);
        languageView = view.findViewById(R.id.textView_language);
        birthDateView = view.findViewById(R.id.textView_birthdate);
        // The tag records whether a birth date is set. It starts FALSE, so an untouched field
        // submits a null date and skips date validation.
        birthDateView.setTag(Boolean.FALSE);
        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(getView());
            }
        });

        genderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.items(R.array.gender);
                // No item is preselected (-1). The list position is used as an EGender ordinal, so
                // the gender array must list entries in enum order, and the bounds check ignores
                // positions beyond the enum. Returning true keeps the chosen item.
                builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog entireDialog, View itemView, int position, CharSequence text) {
                        if (position >= 0 && position < EGender.values().length) {
                            genderView.setText(text);
                            genderView.setTag(EGender.values()[position]);
                            genderView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
                        }
                        return true;
                    }
                });
                builder.widgetColorRes(R.color.colorwarning);
                builder.backgroundColorRes(R.color.backgroundcolor);
                builder.itemsColorRes(R.color.textcolordark);
                builder.positiveText(R.string.dialog_button_ok);
                dialog = builder.show();
            }
        });

        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.items(R.array.language);
                // Same scheme as gender: the list position maps to an ELanguage ordinal, and
                // attemptSubmit reads the tag, not the text.
                builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog entireDialog, View itemView, int position, CharSequence text) {
                        if (position >= 0 && position < ELanguage.values().length) {
                            languageView.setText(text);
                            languageView.setTag(ELanguage.values()[position]);
                            languageView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
                        }
                        return true;
                    }
                });
                builder.widgetColorRes(R.color.colorwarning);
                builder.backgroundColorRes(R.color.backgroundcolor);
                builder.itemsColorRes(R.color.textcolordark);
                builder.positiveText(R.string.dialog_button_ok);
                dialog = builder.show();
            }
        });

        if (profile != null) {
            nameField.setText(profile.getName());
            nameField.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));

            lastNameField.setText(profile.getLastname());
            lastNameField.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));

            // The account may carry the literal text "null" for a missing mail or birth date. Such
            // a value leaves the field with its layout default.
            if (!"null".equals(profile.getMail())) {
                emailField.setText(profile.getMail());
                emailField.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
            }

            phoneField.setText(profile.getPhone());

            if (!"null".equals(profile.getBirthDate())) {
                // Marks the date as set so attemptSubmit reads it. Slashes in the shown text are
                // turned into dashes there.
                birthDateView.setTag(Boolean.TRUE);
                birthDateView.setText(profile.getBirthDate());
                birthDateView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
            }

            // For UNKNOWN the placeholder text stays, but the tag is still set to the enum value.
            // Because UNKNOWN is an EGender, it passes the gender check in attemptSubmit.
            if (EGender.UNKNOWN != profile.getGender()) {
                genderView.setText(getResources().getTextArray(R.array.gender)[profile.getGender().ordinal()]);
                genderView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
            }
            genderView.setTag(profile.getGender());

            // The label is looked up by ordinal in the language array, so that array needs an
            // entry for every ELanguage position in use.
            languageView.setText(getResources().getTextArray(R.array.language)[profile.getLanguage().ordinal()]);
            languageView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
            languageView.setTag(profile.getLanguage());

            // An image name that is null, empty or the text "null" leaves the current image.
            // Otherwise the name is appended to the image base URL and loaded with Picasso.
            if (profile.getProfile() != null && !profile.getProfile().isEmpty() && !"null".equals(profile.getProfile())) {
                String imageUrl = getString(R.string.medrics_images_profile) + profile.getProfile();
                AppUtils.buildPicasso(getActivity()).load(imageUrl).into(profileImage);
            }

            // The exit listener is only attached when an account is present.
            view.findViewById(R.id.image_button_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.EXIT));
                }
            });
        }
    }

    /**
     * Shows or hides the busy state. The spinner switches at once, while the dim overlay fades to
     * 0.5 or 0 alpha and gets its final visibility in onAnimationEnd. When showing, the overlay
     * becomes visible only after the fade; when hiding, it fades out while visible and then goes
     * away.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0.5f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Clears old errors, reads the form into the shared fields and checks every field. When all
     * pass, it starts either the image upload, which chains the update, or the update directly.
     * Every failing field shows an error at once. Each failure overwrites focusView, so focus
     * lands on the last failing field in the order name, last name, email, phone, birth date,
     * gender, language.
     */
    private void attemptSubmit() {

        nameField.setError(null);
        lastNameField.setError(null);
        emailField.setError(null);
        phoneField.setError(null);
        genderView.setError(null);
        languageView.setError(null);
        birthDateView.setError(null);

        name = nameField.getText().toString();
        lastName = lastNameField.getText().toString();
        email = emailField.getText().toString();
        // Plus signs are removed, so "+901234567890" becomes "901234567890" before the checks
        // below.
        phone = phoneField.getText().toString().replace("+", "");

        gender = genderView.getTag();
        language = languageView.getTag();
        // The shown text is used only when the tag says a date was set. Slashes become dashes,
        // matching the format onDateSet writes.
        birthDate = ((Boolean) birthDateView.getTag()) ? birthDateView.getText().toString().replace("/", "-") : null;

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
            cancel = true;
        } else if (!AppUtils.isLengthAtLeastTwo(name)) {
            nameField.setError(getString(R.string.error_invalid_field));
            focusView = nameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            lastNameField.setError(getString(R.string.error_field_required));
            focusView = lastNameField;
            cancel = true;
        } else if (!AppUtils.isLengthAtLeastTwo(lastName)) {
            lastNameField.setError(getString(R.string.error_invalid_field));
            focusView = lastNameField;
            cancel = true;
        }

        // Email is optional: only a non-empty value is checked.
        if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_field));
            focusView = emailField;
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
        } else {
            // Complete the number with the "90" country code
            if (phone.length() == 10) {
                // For example, "1234567890" (10 digits) becomes "901234567890", and "01234567890"
                // (11 digits) also becomes "901234567890". Other lengths that passed validation
                // are sent unchanged.
                phone = "90" + phone;
            } else if (phone.length() == 11) {
                phone = "9" + phone;
            }
        }

        if (!TextUtils.isEmpty(birthDate) && !AppUtils.isValidDate(birthDate)) {
            birthDateView.setError(getString(R.string.error_invalid_date));
            focusView = birthDateView;
            cancel = true;
        }

        // instanceof is false for null, so the tag must hold a real enum value. A form built
        // without an account has no tag until the user picks an item.
        if (gender == null || !(gender instanceof EGender)) {
            genderView.setError(getString(R.string.error_field_required));
            focusView = genderView;
            cancel = true;
        }

        if (language == null || !(language instanceof ELanguage)) {
            languageView.setError(getString(R.string.error_field_required));
            focusView = languageView;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here because every failing check sets it.
            focusView.requestFocus();
        } else if (selectedBitmap != null) {
            // The upload URL is the upload service base string plus the subscriber id, and the
            // file name comes from the account.
            task = createUploadTask(getString(R.string.medrics_services_upload_image) + String.valueOf(profile.getSubscriberId()), selectedBitmap, profile.getImageFileName().toString());
            showProgress(true);
            ((ImageUploadTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task = createUpdateTask(gender.toString(), name, lastName, language.toString(), birthDate, phone, email, String.valueOf(profile.getSubscriberId()));
            showProgress(true);
            ((ProfileUpdateTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubmit when the previous request was interrupted
        if (task != null && !task.isFinished()) {
            // The reference is cleared before resubmitting, so attemptSubmit creates a fresh
            // request instead of cancelling the stale one again.
            task = null;
            attemptSubmit();
        }
    }

    /**
     * The picker is shown through the activity's fragment manager and reports back to onDateSet,
     * because this fragment is registered as its listener.
     */
    public void showDatePicker(View view) {
        DatePickerFragment date = new DatePickerFragment();
        date.setOnDateSetListener(this);
        date.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with the unregistration in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Formats the picked date as a zero-padded day-month-year string with dashes. DatePicker
     * months are zero-based, hence month + 1: day 5 with month index 2 gives "05-03-" followed by
     * the year. Setting the tag TRUE makes attemptSubmit include and validate the date.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

        String format = "";
        if (dayOfMonth < 10) {
            format = "0" + dayOfMonth + "-";
        } else {
            format = dayOfMonth + "-";
        }
        if (month + 1 < 10) {
            format += ("0" + String.valueOf(month + 1) + "-");
        } else {
            format += ((month + 1) + "-");
        }
        format += year;

        birthDateView.setText(format);
        birthDateView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textcolordark));
        birthDateView.setTag(Boolean.TRUE);
    }

    /**
     * Runs on the main thread because it changes the image view. A null bitmap is ignored and
     * leaves any earlier choice in place. The stored bitmap is uploaded on the next submit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ImageSelectedEvent event) {
        if (event.getBitmap() != null) {
            selectedBitmap = event.getBitmap();
            profileImage.setImageBitmap(event.getBitmap());
        }
    }

    /**
     * Leaving the screen closes any dialog and cancels a running request after dropping its
     * callback, then hides the progress overlay. The task reference is kept so that onResume can
     * resubmit.
     */
    @Override
    public void onPause() {
        dismissDialog();
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }
}
