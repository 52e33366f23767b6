/*
 * Runs a list of ShowcaseItems in order on the main thread, storing progress so each item of a
 * sequence is seen once across starts. start() reads the stored position, and show() posts that
 * item after the configured delay. The dismiss callback of each item stores the next position (or
 * -1 after the last) and chains to the next show. Items and listeners must be in place before
 * start.
 */
package shared.mobile.client.core.ui.showcase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.shared.base.core.storage.prefs.PreferenceStore;

/**
 * Shows its items one after another, each after the configured delay. The sequence is shown once
 * per id: the position of the next item is kept in PreferenceStore, and -1 once the last item is
 * dismissed, so later starts show nothing.
 */
public class ShowcaseSequence {

    public interface OnShowListener {
        void onShow(ShowcaseItem item, int position);
    }

    public interface OnDismissListener {
        void onDismiss(ShowcaseItem item, int position);
    }

    private final Activity activity;
    private final String key;
    private final List<ShowcaseItem> items = new ArrayList<>();
    /**
     * Main-looper handler, so the posted show and all view work run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnShowListener onShowListener;
    private OnDismissListener onDismissListener;

    public ShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        // The prefix keeps the stored position apart from other preference keys; two sequences
        // with the same id share progress.
        this.key = "showcase_" + sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addItem(ShowcaseItem item) {
        items.add(item);
    }

    public void setOnShowListener(OnShowListener listener) {
        this.onShowListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void start() {
        int next = PreferenceStore.get(key, 0);
        // A stored -1, or a position past the current list size, shows nothing; a new id reads the
        // default 0.
        if (next >= 0 && next < items.size())
            show(next);
    }

    private void show(final int position) {
        final ShowcaseItem item = items.get(position);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A target that left the screen (page closed meanwhile) ends the run; the item is
                // shown again at the next start.
                if (activity.isFinishing() || !item.getTarget().isAttachedToWindow())
                    return;
                item.show(activity, new Runnable() {
                    @Override
                    public void run() {
                        // With three items, dismissing position 2 gives 3 >= 3, so -1 is stored
                        // and the chain stops.
                        boolean last = position + 1 >= items.size();
                        PreferenceStore.put(key, last ? -1 : position + 1);
                        if (onDismissListener != null)
                            onDismissListener.onDismiss(item, position);
                        if (!last)
                            show(position + 1);
                    }
                });
                if (onShowListener != null)
                    onShowListener.onShow(item, position);
            }
        }, config.getDelay());
    }
}
