package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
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
 * the system property app.steps ('|' between steps), prints the texts on the screen after each step and
 * writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The device's position (latitude, longitude) since a location step, and when it was last reported. */
    private double[] position;
    private long reported = -1000;
    /** The speech engine that the app made last, and how many of its utterances were printed. */
    private TextToSpeech engine;
    private int spoken;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start(launch);
        print("start");
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (!step.isEmpty()) {
                act(step);
                print(step);
            }
        }
        save();
    }

    private Activity top() {
        return activities.peek().get();
    }

    /** Starts the activity; with CLEAR_TOP an earlier instance of it and those above it are closed first. */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && activities.stream().anyMatch(c -> type.isInstance(c.get()))) {
            while (!type.isInstance(top())) {
                activities.pop().pause().stop().destroy();
            }
            activities.pop().pause().stop().destroy();
        }
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    /** Lets the main looper and the background tasks run for about three seconds. */
    private void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Intent next = shadowOf(top()).getNextStartedActivity();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != engine) {
                // the engine is bound: it tells the app, and its data check answers that its voices are there
                engine = tts;
                spoken = 0;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            if (next != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
                shadowOf(top()).receiveResult(next, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
            } else if (next != null && next.getComponent() != null) {
                System.out.println("[host] started " + next.getComponent().getShortClassName());
                start(next);
            }
            runServices();
            if (position != null && SystemClock.elapsedRealtime() - reported >= 1000) {
                report();
            }
            while (activities.size() > 1 && top().isFinishing()) {
                activities.pop().pause().stop().destroy();
                activities.peek().restart().resume();
            }
        }
    }

    /** Runs the services the app started (one instance each, as Android does) and stops those it stopped. */
    private void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                System.out.println("[host] service " + intent.getComponent().getShortClassName());
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    private void act(String step) throws Exception {
        Activity activity = top();
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "click":
                find(parts[1]).performClick();
                break;
            case "type":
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
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "location":
                String[] latLon = parts[1].split(",");
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                position = new double[] {Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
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
        reported = SystemClock.elapsedRealtime();
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(position[0]);
            location.setLongitude(position[1]);
            location.setAccuracy(3f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Touches the middle of the first shown view whose text holds this (a list item, a tab, a button). */
    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = withText(root, text);
        if (view == null) {
            throw new IllegalArgumentException("no text " + text + " on the screen");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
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
        texts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  --- dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        List<String> said = engine != null ? shadowOf(engine).getSpokenTextList() : List.of();
        for (; spoken < said.size(); spoken++) {
            System.out.println("  (spoken) " + said.get(spoken));
        }
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
            if (over.getVisibility() == View.VISIBLE && over.isOpaque() && over.getZ() >= child.getZ()
                    && over.getLeft() <= child.getLeft() && over.getTop() <= child.getTop()
                    && over.getRight() >= child.getRight() && over.getBottom() >= child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /** Draws the screen, and a showing dialog over its middle, into target/screen.png. */
    private void save() throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screen written to target/screen.png");
    }
}
