/*
 * Lets a user type a four-digit confirmation code into four single-character fields and send it
 * with the account's subscriber id, or ask for the code to be sent again by repeating the sign-up
 * request. A single task field holds whichever request is running. Starting a new request detaches
 * and cancels the old one, and each callback clears the field when it finishes. Errors and the
 * resend result appear in one dialog kept in a field, and a verified account is passed on by
 * posting a login page event. onPause closes the dialog and cancels the task, and onResume submits
 * the code again when a stopped task is still held.
 */
package account.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.shared.base.core.storage.prefs.PreferenceStore;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.api.model.UserAccount;
import app.common.client.core.api.callback.ApiCallback;
import app.api.response.SubscriberResponse;
import app.media.util.AppUtils;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentConfirmTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SignUpTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

public class ConfirmationFragment extends Fragment
{
    /**
     * The dialog now on screen, or one that is only hidden, or null; before a new one is stored,
     * the old one is dismissed through dismissDialog.
     */
    private Dialog dialog = null;

    /**
     * Dimming overlay that showProgress fades in and out, drawn just below the spinner in
     * progressView.
     */
    private View progressContainer;
    private View progressView;

    private final static String TAG = ConfirmationFragment.class.getSimpleName ();

    private TextView phoneText;

    private EditText codeField1;
    private EditText codeField2;
    private EditText codeField3;
    private EditText codeField4;

    /**
     * Account being confirmed. newInstance sets it, it supplies the subscriber id, name and phone,
     * and it is replaced by the server's account after a successful resend.
     */
    private UserAccount account = null;

    /**
     * The one request in progress, either verify or resend, or null. Callbacks set it back to null
     * when they finish, and onPause and both create methods detach and cancel it.
     */
    private BaseTask task;

    /**
     * Joins the four fields and checks only the total length. For example, "1", "2", "3" and ""
     * give "123", so all fields are cleared and focus returns to the first. Four characters go to
     * the verify task, with the subscriber id passed as a string.
     */
    private void submitCode ()
    {
        String code = codeField1.getText ().toString () +
                      codeField2.getText ().toString () +
                      codeField3.getText ().toString () +
                      codeField4.getText ().toString ();

        if (code.length () != 4)
        {
            codeField1.setText ("");
            codeField2.setText ("");
            codeField3.setText ("");
            codeField4.setText ("");

            codeField1.requestFocus ();
        }
        else
        {
            task = createVerifyTask (String.valueOf (account.getSubscriberId ()), code);
            // The overlay is shown before the task starts; for a verify request only the error
            // callback or onPause hides it again.
            showProgress (true);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Closes the stored dialog, if there is one, and forgets it. It is called before each new
     * dialog is shown and from onPause.
     */
    private void dismissDialog ()
    {
        // A dialog that was only hidden is dismissed too, so its window does not leak.
        if (dialog != null)
            dialog.dismiss ();
        dialog = null;
    }

    /**
     * Builds a verify task for the given subscriber id and code but does not start it. Any task
     * still held is detached and cancelled first, and the caller overwrites the field with the
     * returned task.
     */
    private AppointmentConfirmTask createVerifyTask (String id,
                                                     String code)
    {
        // Cancel current task (if possible).
        if (task != null)
        {
            task.detach ();
            task.cancel (true);
        }

        ApiCallback<SubscriberResponse> callback = new ApiCallback<SubscriberResponse> ()
        {
            @Override
            public void onError (final int code, String reason)
            {
                // Cleared first, so the check in onResume no longer treats this task as pending.
                task = null;

                // The callback moves to the UI thread with runOnUiThread before it touches the
                // progress views or dialogs.
                getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        showProgress (false);
                        dismissDialog ();

                        // AppUtils maps the numeric error code to a dialog type and to the title
                        // and message string resources shown below.
                        ErrorMessage errorMessage = AppUtils.getStyleByType (code);

                        DuoDialog duoDialog = new DuoDialog (getActivity (), errorMessage.getDialogType ());

                        duoDialog.setHeader (getString (errorMessage.getTitleRes ()));
                        duoDialog.setText (getString (errorMessage.getMessageRes ()));
                        duoDialog.setPositiveButton (getString (R.string.dialog_button_ok));
                        duoDialog.setNegativeVisible (false);
                        duoDialog.setPositiveListener (new DuoDialog.ButtonListener ()
                        {
                            @Override
                            public void onClick ()
                            {
                                // OK only hides the dialog, so it stays in the field until
                                // dismissDialog dismisses it.
                                dialog.hide ();
                            }
                        });
                        // Stored so that dismissDialog and onPause can close it later.
                        dialog = duoDialog;
                        dialog.show ();
                    }
                });

                Log.d (TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess (SubscriberResponse response)
            {
                // On success the returned account gets the app's current language and is posted
                // with STARTACTIVITY; the progress overlay is not hidden here.
                task = null;

                ELanguage language = AppUtils.getAppLanguage (getContext ());
                response.getUserAccount ().setLanguage (language);

                // post start activity page event!
                EventBus.getDefault ().post (new LoginPageEvent (LoginPageEvent.LoginPages.STARTACTIVITY, response.getUserAccount ()));
            }
        };

        return new AppointmentConfirmTask (getActivity (), callback, id, code);
    }

    /**
     * Stores the account and the sign-up username and password directly on the new instance; the
     * resend button later uses all three.
     */
    public static ConfirmationFragment newInstance (UserAccount account,
                                                    String username,
                                                    String password)
    {
        ConfirmationFragment f = new ConfirmationFragment ();

        f.account = account;
        f.username = username;
        f.password = password;
        return f;
    }

    private String username;
    private String password;

    /**
     * Builds, without starting, a sign-up task that asks the server to send the code again. The
     * parameters arrive in a different order than SignUpTask takes them, so they are passed on as
     * username, name, last name, language, phone and password.
     */
    private SignUpTask createResendTask (String username,
                                            String languageName,
                                            String name,
                                            String lastName,
                                            String phone,
                                            String password)
    {
        // Cancel current task (if possible).
        if (task != null)
        {
            task.detach ();
            task.cancel (true);
        }

        ApiCallback<SubscriberResponse> callback = new ApiCallback<SubscriberResponse> ()
        {
            @Override
            public void onError (final int code, String reason)
            {
                // Errors are handled exactly as in the verify callback: the task is cleared,
                // progress is hidden and a dialog styled for the code is shown.
                task = null;

                getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        showProgress (false);
                        dismissDialog ();

                        ErrorMessage errorMessage = AppUtils.getStyleByType (code);

                        DuoDialog duoDialog = new DuoDialog (getActivity (), errorMessage.getDialogType ());

                        duoDialog.setHeader (getString (errorMessage.getTitleRes ()));
                        duoDialog.setText (getString (errorMessage.getMessageRes ()));
                        duoDialog.setPositiveButton (getString (R.string.dialog_button_ok));
                        duoDialog.setNegativeVisible (false);
                        duoDialog.setPositiveListener (new DuoDialog.ButtonListener ()
                        {
                            @Override
                            public void onClick ()
                            {
                                dialog.hide ();
                            }
                        });
                        dialog = duoDialog;
                        dialog.show ();
                    }
                });

                Log.d (TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess (SubscriberResponse response)
            {
                task = null;

                ELanguage language = AppUtils.getAppLanguage (getContext ());
                response.getUserAccount ().setLanguage (language);

                // user name
                PreferenceStore.put ("username", username);

                // load success dialog!
                getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        showProgress (false);
                        dismissDialog ();

                        DuoDialog duoDialog = new DuoDialog (getActivity (), DuoDialog.DialogType.SUCCESS);

                        duoDialog.setHeader (getString (R.string.dialog_header_confirmation_resend));
                        // The phone comes from the account field as it stands when this runnable
                        // runs, filled into the format string's placeholder.
                        duoDialog.setText (String.format (getResources ().getString (R.string.dialog_text_confirmation_resend), account.getPhone ()));
                        duoDialog.setPositiveButton (getString (R.string.dialog_button_ok));
                        duoDialog.setNegativeVisible (false);
                        duoDialog.setPositiveListener (new DuoDialog.ButtonListener ()
                        {
                            @Override
                            public void onClick ()
                            {
                                dialog.hide ();
                            }
                        });
                        dialog = duoDialog;
                        dialog.show ();
                    }
                });

                // The fragment's account is replaced with the server's copy, so a later submit
                // uses the subscriber id that the resend returned.
                ConfirmationFragment.this.account = response.getUserAccount ();

            }
        };

        return new SignUpTask (getActivity (), callback, username, name, lastName, languageName, phone, password);
    }

    /**
     * Looks up the views, wires the three buttons and chains the four code fields. Focus moves
     * forward as digits are typed and back as they are removed. account must already be set,
     * because its phone fills phoneText.
     */
    private void bindViews (View v)
    {
        // The Z values put the spinner (1500) above the overlay (1400), and both above views at
        // the default elevation of 0.
        v.findViewById (R.id.progress).setZ (1500);

        progressView = v.findViewById (R.id.progress);

        v.findViewById (R.id.progress_container).setZ (1400);

        progressContainer = v.findViewById (R.id.progress_container);

        ((ImageButton) v.findViewById (R.id.imageButton_back)).setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // Back posts a SIGNIN page event on the default EventBus.
                EventBus.getDefault ().post (new LoginPageEvent (LoginPageEvent.LoginPages.SIGNIN));
            }
        });
        v.findViewById (R.id.button_confirmation).setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                submitCode ();
            }
        });
        ((Button) v.findViewById (R.id.button_resend)).setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // Resend sends the stored username and password with the account's name, last name
                // and phone and the name of the current app language. Like submit, it replaces any
                // task still held.
                task = createResendTask (username,
                                         AppUtils.getAppLanguage (getContext ()).toString (),
                                         account.getName (),
                                         account.getLastname ().toString (),
                                         account.getPhone (),
                                         password);
                showProgress (true);
                task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        phoneText = v.findViewById (R.id.textViewPhone);
        codeField1 = v.findViewById (R.id.editTextCode1);
        codeField2 = v.findViewById (R.id.editTextCode2);
        codeField3 = v.findViewById (R.id.editTextCode3);
        codeField4 = v.findViewById (R.id.editTextCode4);

        // Typing into a field moves focus to the next field, and emptying it moves focus to the
        // previous one. The first field only moves forward and the last only moves back.
        codeField1.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (s.length () > 0)
                    codeField2.requestFocus ();
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {

            }
        });

        codeField2.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (s.length () == 0)
                    codeField1.requestFocus ();
                else
                    codeField3.requestFocus ();
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {

            }
        });

        codeField3.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (s.length () == 0)
                    codeField2.requestFocus ();
                else
                    codeField4.requestFocus ();
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {

            }
        });

        codeField4.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (s.length () == 0)
                    codeField3.requestFocus ();
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {

            }
        });

        // Pressing DEL on an already empty field changes no text, so these key listeners move
        // focus back in that case. Returning false lets the key continue to the field's normal
        // handling.
        codeField3.setOnKeyListener (new View.OnKeyListener ()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                if (event.getKeyCode () == KeyEvent.KEYCODE_DEL)
                {
                    if (codeField3.length () == 0)
                        codeField2.requestFocus ();
                }

                return false;
            }
        });

        codeField4.setOnKeyListener (new View.OnKeyListener ()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                if (event.getKeyCode () == KeyEvent.KEYCODE_DEL)
                {
                    if (codeField4.length () == 0)
                        codeField3.requestFocus ();
                }

                return false;
            }
        });

        codeField2.setOnKeyListener (new View.OnKeyListener ()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                if (event.getKeyCode () == KeyEvent.KEYCODE_DEL)
                {
                    if (codeField2.length () == 0)
                        codeField1.requestFocus ();
                }

                return false;
            }
        });

        phoneText.setText (account.getPhone ());
    }

    /**
     * Shows or hides the spinner at once and fades the overlay. With show true, the overlay is
     * made GONE, animated toward alpha 0.5 over the short animation time, then made VISIBLE when
     * the animation ends. With show false, it is made VISIBLE, faded to alpha 0, then made GONE.
     */
    private void showProgress (final boolean show)
    {
        int shortAnimTime = getResources ().getInteger (android.R.integer.config_shortAnimTime);

        progressView.setVisibility (show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility (show ? View.GONE : View.VISIBLE);

        progressContainer.animate ().setDuration (shortAnimTime).alpha (
                show ? 0.5f : 0f).setListener (new AnimatorListenerAdapter ()
        {
            @Override
            public void onAnimationEnd (Animator animation)
            {
                progressContainer.setVisibility (show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onResume ()
    {
        super.onResume ();

        // When a task is still held but reports that it is not running, it is dropped and
        // submitCode runs again with whatever the fields now hold.
        if (task != null && !task.isRunning ())
        {
            task = null;
            submitCode ();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate (R.layout.fragment_confirmation, container, false);

        bindViews (v);

        return v;
    }

    @Override
    public void onPause ()
    {
        // The dialog and any task are stopped here, before super.onPause, so no callback reaches
        // this fragment afterwards.
        dismissDialog ();

        // showProgress runs only when a task was held, hiding the overlay that the task had shown.
        if (task != null)
        {
            task.detach ();
            task.cancel (true);
            showProgress (false);
        }

        super.onPause ();
    }
}
