/*
 * Turns a tapped notification button into an activity launch. It first cancels the notification
 * whose id the intent names, then chooses the target from the action extra and copies the extras
 * that target needs.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.shared.base.core.storage.prefs.PreferenceStore;
import app.api.model.UserAccount;
import tr.gov.dalrolix.kayserisehirhastanesi.activities.NavigationActivity;

/**
 * Buttons of NavigationService's notifications: action 3001 opens the indoor navigation (to the
 * appointment's POI when given), action 3002 opens the app for the appointment. Both close the
 * notification they came from.
 */
public class NavigationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notificationId falls back to 0, so in that case notification 0 is the one
        // cancelled.
        manager.cancel(intent.getIntExtra("notificationId", 0));
        Intent start;
        // A missing or unknown action returns right after the cancel and launches nothing.
        switch (intent.getIntExtra("action", 0)) {
            case 3001:
                start = new Intent(context, NavigationActivity.class);
                start.putExtra("buildingIdentifier", intent.getStringExtra("buildingIdentifier"));
                start.putExtra("poiIdentifier", intent.getStringExtra("poiIdentifier"));
                // Missing string extras are passed on as null, and a missing language index as 0.
                start.putExtra("languageIndex", intent.getIntExtra("languageIndex", 0));
                break;
            case 3002:
                // the app's launcher (MainActivity), with the signed-in subscriber
                start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Read from the preference store. It is null when no subscriber has been saved,
                // and then the extra carries null.
                UserAccount subscriber = PreferenceStore.get("hawkSubscriber", null);
                start.putExtra("subscriber", subscriber);
                break;
            default:
                return;
        }
        // Needed because the context a receiver gets has no activity task to start into.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
