/*
 * Shows a list of places that a subclass fetches, names and hands on, and keeps the list once it
 * has loaded. onResume starts a task built by createListTask unless the list is already loaded.
 * The task's callbacks move to the UI thread and hide the progress overlay. On success they refill
 * the parallel places and names lists and notify the adapter; on error they show a dialog. onPause
 * detaches and cancels any running task, so the next onResume asks again. A tap on row n passes
 * places.get(n) to choose, and the back button reports a cancel to listener.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.common.client.core.api.callback.ApiCallback;
import app.hospital.mobile.core.data.model.ErrorMessage;
import app.media.util.AppUtils;
import app.shared.base.core.data.callback.ResultListener;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

/**
 * A list of places of the pharmacy search (cities, districts), loaded once from the locationbox API;
 * a chosen place goes to the listener
 */
public abstract class PlaceListFragment<P, T> extends Fragment {

    private static final String TAG = PlaceListFragment.class.getSimpleName();

    /**
     * Not assigned in this class, but the back button calls onCancel on it, so it must be non-null
     * before the view can be clicked.
     */
    protected ResultListener listener;
    /**
     * Parallel lists: names.get(i) labels places.get(i), so one row position indexes both. names
     * is also the adapter's backing list, so it is changed in place and never replaced.
     */
    private final List<P> places = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * Turns true only after a successful response. An error leaves it false, so the next onResume
     * fetches again.
     */
    private boolean loaded = false;

    /**
     * The fetch in flight, null when none; both callbacks and onPause reset it to null.
     */
    private BaseTask<T, String> task;
    private Dialog dialog = null;

    private View progressView, progressContainer;
    private ArrayAdapter<String> adapter;

    /**
     * Works with no dialog or an already dismissed one, and always drops the reference.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /** The page's title */
    protected abstract String getTitle();

    /** The task that fetches the places */
    protected abstract BaseTask<T, String> createTask(ApiCallback<T> callback);

    /** The places of a response */
    protected abstract List<P> getPlaces(T response);

    /** The name a place is listed with */
    protected abstract String getName(P place);

    /** Hands the chosen place to the listener */
    protected abstract void choose(P place);

    private void initViews(View v) {
        progressView = v.findViewById(R.id.progress);
        // The higher Z keeps the spinner above its dimming container, and both above the list.
        progressView.setZ(1500.0f);
        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400.0f);

        ((TextView) v.findViewById(R.id.text_view_title)).setText(getTitle());

        ImageButton backButton = v.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        // The adapter reads names directly, so refilling that list and calling
        // notifyDataSetChanged is enough to redraw.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        ListView listView = v.findViewById(R.id.list_view_place);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position fits places because both lists are filled together on the UI thread
                // before the adapter is notified.
                choose(places.get(position));
            }
        });
    }

    private BaseTask<T, String> createListTask() {
        // An earlier task is detached before it is cancelled, so a reply that still arrives cannot
        // reach this fragment.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
        }

        ApiCallback<T> callback = new ApiCallback<T>() {
            @Override
            public void onError(final int code, String message) {
                Log.d(TAG, "code : " + code + ", reason : " + message);
                // Cleared before switching to the UI thread, so onPause finds nothing left to
                // cancel.
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        dismissDialog();
                        // The error code selects the dialog's type, title and message. The dialog
                        // is kept in the field so dismissDialog and onPause can close it.
                        ErrorMessage errorMessage = AppUtils.getStyleByType(code);
                        DuoDialog dialogLayout = new DuoDialog(getActivity(), errorMessage.getDialogType());
                        dialogLayout.setHeader(getString(errorMessage.getTitleRes()));
                        dialogLayout.setText(getString(errorMessage.getMessageRes()));
                        dialogLayout.setPositiveButton(getString(R.string.dialog_button_ok));
                        dialogLayout.setNegativeVisible(false);
                        dialog = dialogLayout;
                        dialog.show();
                    }
                });
            }

            @Override
            public void onSuccess(final T data) {
                task = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        loaded = true;
                        // The contents are replaced, not appended, so a repeated fetch never
                        // duplicates rows.
                        places.clear();
                        names.clear();
                        for (P place : getPlaces(data)) {
                            places.add(place);
                            names.add(getName(place));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // The subclass only builds the task around this callback; onResume is what starts it.
        return createTask(callback);
    }

    /**
     * The container first gets the opposite visibility, then its listener sets the final one.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Example: show=true makes the spinner visible, sets the container GONE, fades it to 0.5
        // alpha and then makes it VISIBLE. show=false hides the spinner, fades the container to 0
        // and leaves it GONE.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_place_list, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched until it once arrives, also after onPause cut a request off.
        if (!loaded) {
            // The overlay shows before the task starts, so the wait is covered from the first
            // frame.
            showProgress(true);
            task = createListTask();
            // The thread pool executor runs the fetch in parallel instead of queuing it behind
            // other AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        dismissDialog();
        // Detaching before cancelling drops the reply of a request that is cut off. loaded stays
        // false, so onResume starts a new request.
        if (task != null) {
            task.clearCallback();
            task.cancel(true);
            task = null;
        }
        showProgress(false);
        super.onPause();
    }
}
