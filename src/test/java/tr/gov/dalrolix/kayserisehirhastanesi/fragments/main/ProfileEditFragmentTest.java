/*
 * Robolectric tests cover the profile edit page of an account freshly created on the stub server,
 * placed in LoginActivity's contentFragment container. Setup creates the account with random
 * digits through the LoginFlowTest helpers, so every test edits a new account. click and pick work
 * the page's views and pickers, and idle the main looper after each step so posted work runs.
 * saved waits for the page to start the next activity and returns the account passed in its
 * extras. Teardown unregisters from the bus and takes the activity through pause, stop and
 * destroy.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import account.LoginFlowTest;
import app.api.model.UserAccount;
import app.media.util.AppUtils;
import stubs.server.StubServer;
import testsupport.Servers;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.LoginActivity;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EGender;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.ImageSelectedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/** The profile page of a new account, hosted in LoginActivity's container, against the stub hospital server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditFragmentTest {
    private final List<MainPageEvent> posted = new ArrayList<>();
    private StubServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    private ProfileEditFragment page;
    private UserAccount account;
    private String phone;

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
        // The phone is "905" plus nine random digits; the save test types it as "0" plus
        // everything after the first two characters and expects the saved account to hold it in
        // this form again.
        phone = "905" + LoginFlowTest.digits(9);
        account = LoginFlowTest.newAccount(server, LoginFlowTest.digits(11), phone, null);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        page = ProfileEditFragment.newInstance(account);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentFragment, page).commitNow();
        // Registered only after the page is committed, so anything posted while the page is
        // created is not in posted; the exit test relies on this when it expects exactly one
        // event.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Destroying the activity keeps it from surviving into the next test.
        controller.pause().stop().destroy();
    }

    @Subscribe
    public void onEvent(MainPageEvent event) {
        posted.add(event);
    }

    private TextView field(int id) {
        return page.getView().findViewById(id);
    }

    private void click(int id) {
        page.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a picker and chooses the item at position. */
    private void pick(int id, int position) {
        click(id);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // The picker's RecyclerView is measured and laid out at 600 by 800 so its view holders
        // exist; without a layout, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The choice only takes effect once the positive button confirms it.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The account MainActivity is restarted with after the update. */
    private UserAccount saved() throws InterruptedException {
        Servers.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The page finishes LoginActivity when it restarts with the updated account.
        assertTrue(activity.isFinishing());
        return (UserAccount) intent.getSerializableExtra("subscriber");
    }

    @Test
    public void profileEditSavesAllFields() throws Exception {
        field(R.id.editTextName).setText("Deniz");
        field(R.id.editTextLastname).setText("Kara");
        field(R.id.editTextEmail).setText("deniz.kara@example.com");
        field(R.id.editTextPhone).setText("0" + phone.substring(2));
        // Position 1 of the gender picker is FEMALE and position 1 of the language picker is
        // English, as the assertions below confirm.
        pick(R.id.textView_gender, 1);
        pick(R.id.textView_language, 1);
        click(R.id.textView_birthdate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 4 shows as 05 in the day-month-year
        // text.
        date.updateDate(1990, 4, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("15-05-1990", field(R.id.textView_birthdate).getText().toString());
        assertEquals("English", field(R.id.textView_language).getText().toString());
        click(R.id.button_update);
        UserAccount saved = saved();
        assertEquals("Deniz", saved.getName());
        assertEquals("Kara", saved.getLastname());
        assertEquals("deniz.kara@example.com", saved.getMail());
        assertEquals(phone, saved.getPhone());
        assertEquals(EGender.FEMALE, saved.getGender());
        assertEquals(ELanguage.EN, saved.getLanguage());
        assertEquals("15-05-1990", saved.getBirthDate());
    }

    @Test
    public void selectedPhotoIsUploadedAndServedBack() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Posting ImageSelectedEvent hands the bitmap to the page as if the user had chosen a
        // photo.
        EventBus.getDefault().post(new ImageSelectedEvent(photo));
        click(R.id.button_update);
        String profile = saved().getProfile();
        // The uploaded photo's name starts with the subscriber id and a dash; the name is the
        // failure message.
        assertTrue(profile, profile.startsWith(account.getSubscriberId() + "-"));
        Bitmap[] served = new Bitmap[1];
        // The image is fetched on its own thread because Picasso's blocking get refuses to run on
        // the main thread.
        Thread fetch = new Thread(() -> {
            try {
                served[0] = AppUtils.buildPicasso(activity).load(activity.getString(R.string.medrics_images_profile) + profile).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        fetch.start();
        // Waits at most 20 seconds; a width of 64 shows the served image is the one that was
        // uploaded.
        fetch.join(20000);
        assertEquals(64, served[0].getWidth());
    }

    @Test
    public void exitButtonPostsLogout() {
        click(R.id.image_button_exit);
        // Exactly one event is expected, since registration came after the page was created.
        assertEquals(1, posted.size());
        assertEquals(MainPageEvent.MainPages.EXIT, posted.get(0).getPage());
    }
}
