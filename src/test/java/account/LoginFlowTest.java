/*
 * Drives LoginActivity under Robolectric against a stub hospital server that is started for each
 * test. Helpers type into the current fragment's fields, click buttons and drain the main looper,
 * and polling waits cover work that finishes on background threads. Preset server accounts cover
 * each account state at sign-in, while flows that need fresh data create accounts through the
 * app's own tasks via call and newAccount. Each check looks at which fragment is shown, the latest
 * dialog's text, the codes and passwords the server records as sent, or the intent that starts
 * MainActivity.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import account.ui.ConfirmationFragment;
import account.ui.ReminderFragment;
import account.ui.ResetPasswordFragment;
import account.ui.SignInFragment;
import account.ui.SignUpFragment;
import app.api.model.UserAccount;
import app.api.response.BaseResponse;
import app.api.response.SubscriberResponse;
import app.common.client.core.api.callback.ApiCallback;
import stubs.server.StubServer;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.LoginActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentConfirmTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.GcmRegistrationTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ProfileUpdateTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.ReminderTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SignInTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.SignUpTask;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAccountState;

/** The account jobs of LoginActivity against the stub hospital server; new accounts get new usernames. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Password of every account created by newAccount or signUp, so later steps can sign in with
     * it.
     */
    static final String PASSWORD = "secret9";
    private StubServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built. setup() then runs the activity
        // through create, start and resume, so the sign-in page is ready for input.
        server = Servers.start();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the activity through its teardown callbacks so the next test builds a new one.
        controller.pause().stop().destroy();
    }

    /**
     * Returns n random decimal digits, for example "407" for n=3. Leading zeros are kept, so the
     * length is exact. Fresh identity numbers, phones and mail names come from here so that they
     * differ between tests.
     */
    public static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(ThreadLocalRandom.current().nextInt(10));
        return s.toString();
    }

    /** Runs an app task against the stub server and returns its response; an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Function<ApiCallback<T>, BaseTask<T, String>> task) throws Exception {
        // One-slot array that the anonymous callback can write into. A String in the slot means
        // the error branch ran.
        Object[] out = new Object[1];
        // The task is built from this callback and run on the thread pool executor, off the test
        // thread, so the test can poll while it works.
        task.apply(new ApiCallback<T>() {
            public void onSuccess(T response) { out[0] = response; }
            public void onError(int code, String message) { out[0] = "error " + code + ": " + message; }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Polls until one of the two callbacks has stored a value.
        Servers.await(() -> out[0] != null);
        // onError(101, "Wrong") would have stored "error 101: Wrong", and that text becomes the
        // failure message.
        if (out[0] instanceof String) fail((String) out[0]);
        return (T) out[0];
    }

    /** A new ACTIVE account made through the app's sign-up and code tasks, with a mail when mail is not null. */
    public static UserAccount newAccount(StubServer server, String tckn, String phone, String mail) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sign-up sends a code to the phone. The server's last message to that number is "code "
        // followed by the digits.
        SubscriberResponse up = call(cb -> new SignUpTask(app, cb, tckn, "deniz", "yildiz", "TR", phone, PASSWORD));
        String id = String.valueOf(up.getUserAccount().getSubscriberId());
        // Strips the prefix, so "code 4821" gives "4821".
        String code = server.lastMessage(phone).substring("code ".length());
        // The explicit callback type lets Java infer T as SubscriberResponse. Confirming the code
        // returns the activated account.
        UserAccount account = call((ApiCallback<SubscriberResponse> cb) -> new AppointmentConfirmTask(app, cb, id, code)).getUserAccount();
        if (mail != null)
            account = call((ApiCallback<SubscriberResponse> cb) -> new ProfileUpdateTask(app, cb, "UNKNOWN", "Deniz", "Yildiz", "TR", null, phone, mail, id)).getUserAccount();
        return account;
    }

    /**
     * Whatever fragment currently fills R.id.contentFragment. A page change swaps it, so every
     * helper acts on the page that is showing.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private TextView field(int id) {
        // Looks only inside the current page's view, so an id that is not on that page gives null.
        return page().getView().findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so synchronous effects such as field
        // errors are visible at once. Server responses still need polling.
        ShadowLooper.idleMainLooper();
    }

    private void await(Class<? extends Fragment> type) throws InterruptedException {
        // Polls until the page shown is of the given fragment type, which covers page changes
        // driven by background responses.
        Servers.await(() -> type.isInstance(page()));
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog exists and is showing, so polling for a non-null
        // value waits for a dialog to appear. The id must belong to a TextView in that dialog.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    /** The account MainActivity was started with (LoginActivity finishes). */
    private UserAccount startedAccount() throws InterruptedException {
        // Peeks first so that waiting does not consume the intent, then takes it on the next line.
        Servers.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The extra is read with getSerializableExtra, so this works only if the subscriber was
        // put in as a Serializable UserAccount.
        return (UserAccount) intent.getSerializableExtra("subscriber");
    }

    private void signIn(String username, String password) {
        type(R.id.editTextUsername, username);
        type(R.id.editTextPassword, password);
        click(R.id.button_signin);
    }

    /**
     * Opens sign-up from the sign-in page and fills every field with the two password copies
     * matching, then waits for the code page.
     */
    private void signUp(String tckn, String phone) throws InterruptedException {
        click(R.id.button_signup);
        await(SignUpFragment.class);
        type(R.id.editTextUsername, tckn);
        type(R.id.editTextName, "deniz");
        type(R.id.editTextLastname, "yildiz");
        type(R.id.editTextPhone, phone);
        type(R.id.editTextPassword, PASSWORD);
        type(R.id.editTextPassword_again, PASSWORD);
        click(R.id.button_signup);
        await(ConfirmationFragment.class);
    }

    private void enterCode(String message) {
        // Expects the text "code NNNN". Each of the four boxes gets one digit, so "code 4821"
        // enters 4, 8, 2 and 1 in order. The code must have at least four digits, or substring
        // throws.
        String code = message.substring("code ".length());
        int[] ids = {R.id.editTextCode1, R.id.editTextCode2, R.id.editTextCode3, R.id.editTextCode4};
        for (int i = 0; i < 4; i++) type(ids[i], code.substring(i, i + 1));
        click(R.id.button_confirmation);
    }

    @Test
    public void signInWithGoodPasswordStartsMainActivityWithTheSubscriber() throws Exception {
        // The server's preset account for this identity is ACTIVE with subscriber id 1001, so
        // MainActivity receives exactly that account.
        signIn("12345678901", "secret1");
        UserAccount account = startedAccount();
        assertEquals(1001L, (long) account.getSubscriberId());
        assertEquals(EAccountState.ACTIVE, account.getAccountState());
    }

    @Test
    public void signInWithWrongPasswordShowsErrorDialog() throws Exception {
        signIn("12345678901", "wrong-password");
        Servers.await(() -> dialogText(R.id.duo_dialog_header) != null);
        assertEquals(activity.getString(R.string.dialog_header_error_credentials), dialogText(R.id.duo_dialog_header));
        assertTrue(page() instanceof SignInFragment);
        // an error response holds no account, and still describes itself
        String error = new SubscriberResponse(new JSONObject("{\"status\":\"101\",\"errCode\":101,\"errDesc\":\"Wrong\"}")).toString();
        assertEquals(101, new JSONObject(error).getInt("errCode"));
    }

    @Test
    public void signInOfExpiredAccountShowsNotFoundAndHidesProgress() throws Exception {
        // This account's sign-in fails with the not-found header, and the progress view must be
        // hidden again after the failure.
        signIn("12345678904", "secret4");
        Servers.await(() -> dialogText(R.id.duo_dialog_header) != null);
        assertEquals(activity.getString(R.string.dialog_header_error_not_found), dialogText(R.id.duo_dialog_header));
        assertEquals(View.GONE, page().getView().findViewById(R.id.progress).getVisibility());
        assertTrue(page() instanceof SignInFragment);
    }

    @Test
    public void signInWithEmptyPasswordMarksTheFieldAndSendsNothing() {
        // Validation runs on the click before any request is made. Only the empty password gets an
        // error, and the progress view never shows.
        signIn("12345678901", "");
        assertEquals(activity.getString(R.string.error_field_required), field(R.id.editTextPassword).getError().toString());
        assertNull(field(R.id.editTextUsername).getError());
        assertEquals(View.GONE, page().getView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signInOfPendingAccountOpensCodeConfirmation() throws Exception {
        // A pending account goes to code confirmation, and that page shows the account's stored
        // phone with its country prefix.
        signIn("12345678902", "secret2");
        await(ConfirmationFragment.class);
        assertEquals("905321234568", field(R.id.textViewPhone).getText().toString());
    }

    @Test
    public void signInOfPasswordChangedAccountOpensReset() throws Exception {
        // This account must set a new password before it can enter.
        signIn("12345678903", "secret3");
        await(ResetPasswordFragment.class);
    }

    @Test
    public void signUpSendsCodeAndOpensConfirmation() throws Exception {
        // A ten-digit mobile number starting with 5. The app adds the 90 prefix, as both the phone
        // shown and the server's recipient show.
        String phone = "5" + digits(9);
        signUp(digits(11), phone);
        assertEquals("90" + phone, field(R.id.textViewPhone).getText().toString());
        // The code sent is exactly four digits.
        assertTrue(server.lastMessage("90" + phone).matches("code [0-9]{4}"));
    }

    @Test
    public void smsCodeActivatesAccount() throws Exception {
        String phone = "5" + digits(9);
        signUp(digits(11), phone);
        // The code typed is the one just sent. Confirming it goes straight to MainActivity with
        // the account active and the name stored with an upper-case first letter.
        enterCode(server.lastMessage("90" + phone));
        UserAccount account = startedAccount();
        assertEquals(EAccountState.ACTIVE, account.getAccountState());
        assertEquals("Deniz", account.getName());
    }

    @Test
    public void resendIssuesNewCodeThatConfirms() throws Exception {
        String phone = "5" + digits(9);
        signUp(digits(11), phone);
        // Resend shows a dialog that names the prefixed phone. Its positive button is pressed
        // before the code is typed, and the code typed is the newest message for that phone.
        click(R.id.button_resend);
        Servers.await(() -> dialogText(R.id.duo_dialog_header) != null);
        assertEquals(activity.getString(R.string.dialog_header_confirmation_resend), dialogText(R.id.duo_dialog_header));
        assertTrue(dialogText(R.id.duo_dialog_text).contains("90" + phone));
        ShadowDialog.getLatestDialog().findViewById(R.id.duo_dialog_positive).performClick();
        enterCode(server.lastMessage("90" + phone));
        assertEquals(EAccountState.ACTIVE, startedAccount().getAccountState());
    }

    @Test
    public void reminderBySmsSendsTemporaryPassword() throws Exception {
        // The account is created with the full 90-prefixed phone. The reminder form then gets the
        // same number with a leading "+", and the request still succeeds.
        String tckn = digits(11), phone = "905" + digits(9);
        newAccount(server, tckn, phone, null);
        click(R.id.button_reminder);
        await(ReminderFragment.class);
        type(R.id.editTextUsername, tckn);
        type(R.id.editTextPhone, "+" + phone);
        click(R.id.button_reminder);
        await(SignInFragment.class);
        // Success returns to sign-in, and the server records a temporary-password message for the
        // phone.
        assertTrue(server.lastMessage(phone).startsWith("temporary password "));
    }

    @Test
    public void reminderByMailSendsTemporaryPassword() throws Exception {
        String tckn = digits(11), mail = "u" + digits(6) + "@example.com";
        newAccount(server, tckn, "905" + digits(9), mail);
        click(R.id.button_reminder);
        await(ReminderFragment.class);
        type(R.id.editTextUsername, tckn);
        // The mail button reveals the e-mail field that the mail reminder needs.
        click(R.id.button_mail);
        assertEquals(View.VISIBLE, field(R.id.editTextEmail).getVisibility());
        type(R.id.editTextEmail, mail);
        click(R.id.button_reminder);
        await(SignInFragment.class);
        assertTrue(server.lastMessage(mail).startsWith("temporary password "));
    }

    @Test
    public void resetSetsNewPasswordAndStartsMainActivity() throws Exception {
        String tckn = digits(11), phone = "905" + digits(9);
        newAccount(server, tckn, phone, null);
        // The reminder is sent through its task directly. Signing in with the temporary password
        // it produces then opens the reset page.
        call((ApiCallback<BaseResponse> cb) -> new ReminderTask(activity, cb, tckn, phone, "SMS"));
        // Strips the "temporary password " prefix to leave only the password.
        signIn(tckn, server.lastMessage(phone).substring("temporary password ".length()));
        await(ResetPasswordFragment.class);
        type(R.id.editTextPassword, "newpass1");
        type(R.id.editTextPasswordConfirm, "newpass1");
        click(R.id.button_reset);
        assertEquals(EAccountState.ACTIVE, startedAccount().getAccountState());
        // A direct sign-in with the new password shows the server saved it and the account is
        // still ACTIVE.
        SubscriberResponse again = call(cb -> new SignInTask(activity, cb, tckn, "newpass1"));
        assertEquals(EAccountState.ACTIVE, again.getUserAccount().getAccountState());
    }

    @Test
    public void deviceRegistrationAfterSignInReachesServer() throws Exception {
        String tckn = digits(11);
        newAccount(server, tckn, "905" + digits(9), null);
        signIn(tckn, PASSWORD);
        String id = String.valueOf(startedAccount().getSubscriberId());
        // Registers a notification token and a device id for the signed-in subscriber. The server
        // then reports them under that subscriber id with the keys notificationToken and uuid.
        call((ApiCallback<BaseResponse> cb) -> new GcmRegistrationTask(activity, cb, id, "instance-token-7", "android-id-7", 0L));
        assertEquals("instance-token-7", server.registration(id).get("notificationToken"));
        assertEquals("android-id-7", server.registration(id).get("uuid"));
    }
}
