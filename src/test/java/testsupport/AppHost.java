/*
 * Drives the whole app in Robolectric from the command line. run launches the launcher activity,
 * then for each step in app.steps calls act, which changes the screen or the simulated device and
 * ends with settle, and then prints the screen. settle is the loop everything else hangs on: in
 * each of its 60 rounds it runs the main looper, draws a frame, routes started activities and
 * results, binds text-to-speech, runs services, reports the position and closes finishing
 * activities. The back stack is a deque of controllers with the shown activity at its head, while
 * callers, forResult and picker carry result routing from one round to the next.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's host for the start command (build/start.sh), not a test: it launches the manifest's launcher
 * activity with the real Application class against the running stub servers, does the steps given in
 * the system property app.steps ('|' between steps), prints the texts on the screen and the notifications
 * after each step and writes the last screen to target/screen.png. It plays the device's and the system's
 * part only: positions, permissions, the camera's scan, a gallery's pick, results, notifications.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The head is the shown activity: start pushes, and settle and CLEAR_TOP pop and destroy.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Keyed by class name, so a second start of the same service reuses its instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with every start command, so each one gets a new start id.
     */
    private int startId;
    /** The device's position (latitude, longitude, altitude or NaN) since a location step, and when it was last reported. */
    private double[] position;
    /**
     * -1000 makes the first report due as soon as a position is set, since elapsedRealtime minus
     * -1000 is always at least 1000.
     */
    private long reported = -1000;
    /** The speech engine that the app made last, and how many of its utterances were printed. */
    private TextToSpeech engine;
    /**
     * An index into the engine's spoken-text list; print shows only what was spoken after it.
     */
    private int spoken;
    /** Intents started for a result not yet started, each started activity's caller and intent, and a waiting picker's. */
    private final List<Intent> forResult = new ArrayList<>();
    private final Map<Activity, Map.Entry<Activity, Intent>> callers = new HashMap<>();
    private Map.Entry<Activity, Intent> picker;
    /** What the window is drawn on in each settle loop, as a device draws its frames. */
    private Canvas frame;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // English and Turkish (tr-TR) both count as available voices for the app's speech engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null caller, because the launch activity hands its result to no one.
        start(launch, null);
        print("start");
        // '|' is a regex metacharacter and must be escaped; an unset property yields one empty
        // step, which is skipped.
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (!step.isEmpty()) {
                act(step);
                print(step);
            }
        }
        // Only the screen after the last step is saved.
        save();
    }

    private Activity top() {
        // The stack never empties, because run launches an activity first and settle never pops
        // the last one.
        return activities.peek().get();
    }

    /**
     * Starts the activity; with CLEAR_TOP an earlier instance of it and those above it are closed first.
     * The caller, when it started it for a result, gets the result when it finishes.
     */
    private void start(Intent intent, Activity caller) throws Exception {
        // Only intents that name a component reach here; settle sends implicit ones elsewhere.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only when the class is already on the stack: pop down to it, then pop it too, so the new
        // instance replaces it. For example, [Main, List, Detail] with CLEAR_TOP for Main ends as
        // a new Main alone.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && activities.stream().anyMatch(c -> type.isInstance(c.get()))) {
            while (!type.isInstance(top())) {
                activities.pop().pause().stop().destroy();
            }
            activities.pop().pause().stop().destroy();
        }
        if (!activities.isEmpty()) {
            // The previous top is paused and stopped but kept, so pressing back returns to it.
            activities.peek().pause().stop();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
        if (caller != null) {
            // Keyed by the new activity, so settle can hand its result back to the caller once it
            // finishes.
            callers.put(top(), Map.entry(caller, intent));
        }
        // Recursive: settle can call start, so a newly launched activity settles fully inside its
        // caller's round.
        settle();
    }

    /** Lets the main looper and the background tasks run for about three seconds. */
    private void settle() throws Exception {
        // 60 rounds of 50 ms looper time plus 50 ms real sleep: about three seconds of each, which
        // gives background threads time to finish as well.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            draw();
            // A start for a result shows up both here and in getNextStartedActivity below; it is
            // recorded here first so that the two can be matched.
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                forResult.add(asked.intent);
            }
            // Only one started activity is handled per round; any others wait for later rounds.
            Intent next = shadowOf(top()).getNextStartedActivity();
            // Taken before start can change the top, so a result goes back to the activity that
            // asked for it.
            Activity caller = top();
            // removeIf consumes the match, so a later plain start of an equal intent is not
            // mistaken for a start that expects a result.
            boolean result = next != null && forResult.removeIf(next::filterEquals);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // A new instance means the app made a new engine: the spoken count is reset and onInit
            // gets SUCCESS, so the app sees the engine as ready.
            if (tts != null && tts != engine) {
                // the engine is bound: it tells the app, and its data check answers that its voices are there
                engine = tts;
                spoken = 0;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // The voice-data check is answered in place with CHECK_VOICE_DATA_PASS and opens no
            // screen.
            if (next != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
                shadowOf(top()).receiveResult(next, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
            } else if (next != null && next.getComponent() != null) {
                System.out.println("[host] started " + next.getComponent().getShortClassName());
                start(next, result ? caller : null);
            } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // another app's activity (dialler, maps, a gallery): shown, and a picker waits for a pick step
                Intent shown = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
                System.out.println("[host] intent " + shown.getAction() + " " + (shown.getData() != null ? shown.getData() : shown.getType()));
                // Only an intent started for a result becomes the waiting picker; a plain view
                // intent leaves the earlier picker in place.
                picker = result ? Map.entry(caller, next) : picker;
            }
            runServices();
            // About once a second of simulated uptime, while a location step has set a position.
            if (position != null && SystemClock.elapsedRealtime() - reported >= 1000) {
                report();
            }
            // Pops every finishing activity except the last. For each pop, the activity below is
            // restarted, given the result and then resumed, in that order.
            while (activities.size() > 1 && top().isFinishing()) {
                Activity done = top();
                activities.pop().pause().stop().destroy();
                activities.peek().restart();
                // the result of an activity started for one goes back to its caller, as Android does
                Map.Entry<Activity, Intent> asked = callers.remove(done);
                if (asked != null) {
                    // The result code and intent are whatever the finished activity set with
                    // setResult.
                    shadowOf(asked.getKey()).receiveResult(asked.getValue(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                activities.peek().resume();
            }
        }
    }

    /** Runs the services the app started (one instance each, as Android does) and stops those it stopped. */
    private void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every start recorded since the last round: the service is created once, then each
        // start delivers onStartCommand with its intent.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                System.out.println("[host] service " + intent.getComponent().getShortClassName());
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // A stopService destroys the instance; a stop for a service that never started is ignored.
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Services that called stopSelf are destroyed and dropped; destroy returns the controller,
        // so the non-null check only makes the destroy part of the condition.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    private void act(String step) throws Exception {
        Activity activity = top();
        // Splits at the first ':' only, so an argument may itself contain colons, as a file path
        // or QR text can; back needs no argument.
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "click":
                find(parts[1]).performClick();
                break;
            case "type":
                // type:<id>=<text>; the text may contain '=', since only the first one splits.
                String[] field = parts[1].split("=", 2);
                ((TextView) find(field[0])).setText(field[1]);
                break;
            case "tap":
                tap(parts[1]);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "grant":
                // Grants whatever the activity asked for last and reports every permission
                // granted: a new int array is all zeros, and 0 is PERMISSION_GRANTED.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "location":
                String[] latLon = parts[1].split(",");
                // Grants location itself, so no grant step is needed; the position is only stored
                // here, and settle reports it.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                // lat,lon[,altitude]; without an altitude the value is NaN, and report then sets
                // no altitude.
                position = new double[] {Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]),
                        latLon.length > 2 ? Double.parseDouble(latLon[2]) : Double.NaN};
                break;
            case "pick":
                // the gallery answers the waiting picker with the file
                if (picker == null) {
                    throw new IllegalStateException("no picker is waiting");
                }
                // RESULT_OK with a file: URI of the absolute path as data, sent to the activity
                // that started the picker.
                shadowOf(picker.getKey()).receiveResult(picker.getValue(), Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(parts[1]).getAbsoluteFile())));
                // Each picker answers a single pick.
                picker = null;
                break;
            case "scan":
                // the scanner (the camera) reads a QR code with this text
                if (!(activity instanceof CaptureActivity)) {
                    throw new IllegalStateException("no scanner is open");
                }
                // Sets the result as the scanner would and finishes; settle then pops the scanner
                // and passes the result to its caller.
                activity.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, parts[1])
                        .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
                activity.finish();
                break;
            case "notification":
                // <button text>, or <title>/<button text> for that notification's button
                int slash = parts[1].lastIndexOf('/');
                // Splits at the last '/', so a title may itself contain '/': "Open" has no title,
                // while "Visit/Open" gives title "Visit" and button "Open".
                press(slash < 0 ? null : parts[1].substring(0, slash), parts[1].substring(slash + 1));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step ends with a full settle, so print shows the screen after the app has reacted.
        settle();
    }

    /**
     * Reports the device's position as its providers do: a timed fix with an accuracy, about every second
     * while the host runs, so listeners that register later hear it too (fixes closer than a request's
     * interval are dropped).
     */
    private void report() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Stamped before the readings go out, so the once-a-second check counts from this report.
        reported = SystemClock.elapsedRealtime();
        // The network and GPS providers both report the same position, whichever one the app
        // listens to.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(position[0]);
            location.setLongitude(position[1]);
            location.setAccuracy(3f);
            if (!Double.isNaN(position[2])) {
                location.setAltitude(position[2]);
            }
            location.setTime(System.currentTimeMillis());
            // Both the wall-clock time and the elapsed-realtime time are current, so checks on a
            // reading's age pass on either clock.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Touches the middle of the first shown view whose text holds this (a list item, a tab, a button). */
    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the tap instead of the activity beneath it.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = withText(root, text);
        if (view == null) {
            throw new IllegalArgumentException("no text " + text + " on the screen");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, which touch dispatch from the decor view
        // uses.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View withText(View view, String text) {
        // Hidden or gone views and everything inside them are skipped; the search is depth-first,
        // and the first match in child order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A substring match, so "Room" also finds "Room 12".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children covered by a later opaque sibling are not searched.
                View found = covered((ViewGroup) view, i) ? null : withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with this id name, looked up in a showing dialog first, then in the activity. */
    private View find(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is searched first; if it lacks the id, the activity is searched.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    private void print(String step) {
        Activity activity = top();
        System.out.println("=== screen after '" + step + "' (" + activity.getClass().getSimpleName() + ")");
        // Prints the activity's texts, then a showing dialog's, then speech said since the last
        // print, then each active notification.
        texts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  --- dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        List<String> said = engine != null ? shadowOf(engine).getSpokenTextList() : List.of();
        // spoken advances past each printed utterance, so none is printed twice.
        for (; spoken < said.size(); spoken++) {
            System.out.println("  (spoken) " + said.get(spoken));
        }
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            Notification notification = shown.getNotification();
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            System.out.println("  --- notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text != null ? " / " + text : ""));
            // A notification with its own content view is also inflated, and its texts and images
            // are listed.
            if (notification.contentView != null) {
                View layout = layout(notification.contentView, null);
                texts(layout, "    ");
                images(layout, "    ");
            }
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A notification's own layout as the status bar shows it; its buttons hand their PendingIntent to the handler. */
    private static View layout(RemoteViews views, RemoteViews.InteractionHandler handler) {
        Context context = RuntimeEnvironment.getApplication();
        // Inflated into a throwaway FrameLayout parent; a click hands its PendingIntent to the
        // handler, and press collects it there.
        View layout = views.apply(context, new FrameLayout(context), handler);
        // Measured at an exact 1080 px width with free height, then laid out, so views have sizes
        // before anything is read from them.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        return layout;
    }

    /** Touches the button with this text in a showing notification (with this title, if one is given): the system sends its PendingIntent. */
    private void press(String title, String text) throws Exception {
        List<PendingIntent> pressed = new ArrayList<>();
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            RemoteViews views = shown.getNotification().contentView;
            // With no title given, every notification qualifies.
            boolean named = title == null || title.equals(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
            // The lambda returns the result of add, which is true; only the first notification
            // with a matching button is clicked.
            View button = views != null && named ? withText(layout(views, (view, intent, response) -> pressed.add(intent)), text) : null;
            if (button != null) {
                button.performClick();
                break;
            }
        }
        if (pressed.isEmpty()) {
            throw new IllegalArgumentException("no notification button " + (title != null ? title + "/" : "") + text);
        }
        // Sent after the loop, from the first PendingIntent collected.
        pressed.get(0).send();
    }

    /** The images shown in a notification's layout, with their size. */
    private static void images(View view, String indent) {
        // Only images with an id are listed, named by their resource entry, with the drawable's
        // intrinsic size.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            System.out.println(indent + "(image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + ")  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text is printed along with its id name, if it has one; an empty field is
        // printed as its hint only when it has an id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + ((TextView) view).getText() + (id.isEmpty() ? "" : "  [" + id + "]"));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null && view.getId() != View.NO_ID) {
            // an empty field shows its hint (a search bar, a form field)
            String id = view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + "(hint) " + ((TextView) view).getHint() + "  [" + id + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!covered((ViewGroup) view, i)) {
                    texts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }

    /** Whether a later, opaque child of the parent lies over all of this child and hides it (a page over another). */
    private static boolean covered(ViewGroup parent, int index) {
        View child = parent.getChildAt(index);
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View over = parent.getChildAt(i);
            // A child counts as covered only when a later sibling is visible and opaque, sits no
            // lower in z, and its bounds contain the child's bounds, as a full-screen opaque page
            // added after a list does.
            if (over.getVisibility() == View.VISIBLE && over.isOpaque() && over.getZ() >= child.getZ()
                    && over.getLeft() <= child.getLeft() && over.getTop() <= child.getTop()
                    && over.getRight() >= child.getRight() && over.getBottom() >= child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /** Draws the window, as a device draws a frame (scrolls and animations advance on it). */
    private void draw() {
        View root = top().getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // One bitmap, made at the first size seen, is reused for every later frame.
            frame = frame != null ? frame : new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            root.draw(frame);
        }
    }

    /** Draws the screen, and a showing dialog over its middle, into target/screen.png. */
    private void save() throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects zero sizes, as on a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Half-transparent black dims the screen, and the dialog is then drawn centred over
            // it.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screen written to target/screen.png");
    }
}
