/*
 * Runs the whole sign-in flow in one activity by swapping fragments in the content container when
 * LoginPageEvent messages arrive on the EventBus. The currentPage field records which fragment is
 * shown. onMessage skips events for that page and sends the rest to the show methods, while Back
 * returns any other page to sign-in. The language read in onCreate sets the locale in onStart, is
 * passed to sign-up and is saved with the user before control passes to MainActivity.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.model.UserAccount;
import app.media.util.AppUtils;
import app.shared.base.core.storage.prefs.PreferenceStore;
import account.ui.ConfirmationFragment;
import account.ui.ReminderFragment;
import account.ui.ResetPasswordFragment;
import account.ui.SignInFragment;
import account.ui.SignUpFragment;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.LoginPageEvent;

public class LoginActivity extends AppCompatActivity {

    /**
     * Starts as SIGNIN and is set by each show method before its transaction. onBackPressed and
     * the duplicate check in onMessage both rely on it matching the fragment on screen.
     */
    private LoginPageEvent.LoginPages currentPage = LoginPageEvent.LoginPages.SIGNIN;

    private ELanguage language;

    private Dialog dialog = null;

    /**
     * Dismisses only a dialog that is showing, then clears the reference so a second call does
     * nothing; runs on Back and on pause.
     */
    private void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = null;
    }

    private void showConfirmationFragment(final UserAccount user, final String subject, final String key) {
        this.currentPage = LoginPageEvent.LoginPages.CONFIRMATION;
        ConfirmationFragment fragment = ConfirmationFragment.newInstance(user, subject, key);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // replace keeps a single fragment in contentFragment, and no back-stack entry is added,
        // which is why onBackPressed has to navigate by hand.
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.commit();
    }

    private void showReminderFragment() {
        this.currentPage = LoginPageEvent.LoginPages.REMINDER;
        ReminderFragment fragment = new ReminderFragment();
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.commit();
    }

    private void showResetFragment(final UserAccount user) {
        this.currentPage = LoginPageEvent.LoginPages.RESET;
        ResetPasswordFragment fragment = ResetPasswordFragment.newInstance(user);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.commit();
    }

    private void showSignInFragment() {
        this.currentPage = LoginPageEvent.LoginPages.SIGNIN;
        SignInFragment fragment = new SignInFragment();
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.commit();
    }

    private void showSignUpFragment() {
        this.currentPage = LoginPageEvent.LoginPages.SIGNUP;
        // Sign-up is the only fragment that receives the language.
        SignUpFragment fragment = SignUpFragment.newInstance(language);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.commit();
    }

    private void startMainActivity(final UserAccount user) {
        // Stamps the current language on the user before it is saved under "hawkSubscriber"; the
        // language is also saved on its own in string form.
        user.setLanguage(this.language);
        PreferenceStore.put("hawkSubscriber", user);
        PreferenceStore.put("hawkLanguage", this.language.toString());
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("subscriber", user);
        // With finish() below, the login activity leaves the task, so Back from MainActivity does
        // not come back here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.dismissDialog();
        // Every page other than SIGNIN returns to sign-in, and on SIGNIN the default handling
        // closes the activity.
        if (this.currentPage == LoginPageEvent.LoginPages.SIGNUP) {
            this.showSignInFragment();
        } else if (this.currentPage == LoginPageEvent.LoginPages.CONFIRMATION) {
            this.showSignInFragment();
        }
        else if (this.currentPage == LoginPageEvent.LoginPages.REMINDER) {
            this.showSignInFragment();
        }
        else if (this.currentPage == LoginPageEvent.LoginPages.RESET) {
            this.showSignInFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The expression always yields null, so saved fragments are never restored and the
        // activity rebuilds from sign-in.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // Must be set here because onStart dereferences language.
        this.language = AppUtils.getAppLanguage(this);
        this.setContentView(R.layout.activity_login);
        this.showSignInFragment();
    }

    @Override
    protected void onDestroy() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final LoginPageEvent event) {
        // The keyboard is hidden before the duplicate check, so even an ignored event closes it.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // For example, a SIGNIN event while sign-in is shown leaves the fragment and its entered
        // text untouched.
        if (event.getPage() == this.currentPage) {
            return;
        }
        switch (event.getPage()) {
            case SIGNIN:
                this.showSignInFragment();
                break;
            case SIGNUP:
                this.showSignUpFragment();
                break;
            case REMINDER:
                this.showReminderFragment();
                break;
            case CONFIRMATION:
                Object[] confirmParams = event.getParameters();
                // Only the count is checked, and the casts assume the order user, subject, key.
                // With any other count the event is dropped and currentPage stays unchanged.
                if (confirmParams != null && confirmParams.length == 3) {
                    this.showConfirmationFragment((UserAccount) confirmParams[0], (String) confirmParams[1], (String) confirmParams[2]);
                }
                break;
            case RESET:
                Object[] resetParams = event.getParameters();
                if (resetParams != null && resetParams.length == 1) {
                    this.showResetFragment((UserAccount) resetParams[0]);
                }
                break;
            // Does not touch currentPage, since this case leaves the activity.
            case STARTACTIVITY:
                Object[] startParams = event.getParameters();
                if (startParams != null && startParams.length == 1) {
                    this.startMainActivity((UserAccount) startParams[0]);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Closes any open dialog before the activity leaves the foreground.
        this.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Runs on every start, before super.onStart, so the chosen locale is set on the default
        // locale and the base resources each time the activity becomes visible again.
        Locale.setDefault(this.language.getLocale());
        Configuration configuration = new Configuration();
        configuration.locale = this.language.getLocale();
        this.getBaseContext().getResources().updateConfiguration(configuration, this.getBaseContext().getResources().getDisplayMetrics());
        super.onStart();
    }
}
