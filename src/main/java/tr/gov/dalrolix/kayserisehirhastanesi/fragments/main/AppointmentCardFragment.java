/*
 * Shows one appointment as a card with its time, its date and a pager of detail pages. In outdoor
 * mode it adds three buttons: outdoor navigation through an external navigation intent, indoor
 * navigation through a MainPageEvent, and check-in. Two background tasks do the remote work: one
 * checks the appointment in, the other fetches route distance and duration from a single network
 * location fix. Each task lives in a field that its callback sets back to null when it finishes.
 * onPause cancels both tasks and strips their callbacks, and onResume restarts the ones left
 * behind. The check-in button appears only for today's appointments that are not checked in,
 * either at setup or later when a BuildingEvent names the appointment's building.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.shared.base.core.storage.prefs.PreferenceStore;
import shared.mobile.client.core.ui.showcase.ShowcaseConfig;
import shared.mobile.client.core.ui.showcase.ShowcaseItem;
import shared.mobile.client.core.ui.showcase.ShowcaseSequence;
import app.api.model.Appointment;
import app.common.client.core.api.callback.ApiCallback;
import app.shared.base.core.data.callback.ExitListener;
import app.api.response.CheckinResponse;
import app.api.response.RouteResponse;
import app.media.util.AppUtils;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.AppointmentCheckinTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks.RouteTask;
import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.MainPageEvent;

/**
 * Must be built through newInstance, since the appointment, formats, token and listener are plain
 * fields that initViews reads and nothing else fills them.
 */
public class AppointmentCardFragment extends Fragment {

    /**
     * Log tag for the debug lines written by the check-in and route error callbacks.
     */
    private String tag = AppointmentCardFragment.class.getSimpleName();
    private boolean isOutdoorMode;
    private Appointment appointment;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Token read from the "lbKey" preference in newInstance and handed to every RouteTask; it is
     * the empty string when the preference is absent.
     */
    private String lbToken;
    /**
     * The showcase item on screen right now; onShow sets it and onDismiss sets it back to null.
     */
    private ShowcaseItem currentShowcase;
    private ExitListener exitListener;
    private String subscriberId;
    /**
     * Route task in flight, or null. Its callback nulls it on success or error, and onPause leaves
     * a cancelled task here for onResume to detect.
     */
    private BaseTask distanceTask = null;
    /**
     * Check-in task in flight, or null, kept the same way as distanceTask so onResume can restart
     * a check-in that onPause cancelled.
     */
    private BaseTask checkinTask = null;

    private View progressContainer;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The one dialog this fragment shows. Every path that creates a dialog calls dismissDialog
     * first, so two never stack.
     */
    private Dialog dialog = null;

    private ViewPager viewPager;
    private AppointmentDetailFragment detailFragment;
    private AppointmentCodeFragment codeFragment;
    private FragmentPagerAdapter pagerAdapter;

    private View createView;
    private View showView;

    private Button navigateOuterButton;
    private Button navigateIndoorButton;
    private Button checkinButton;

    private TabLayout tabLayout;
    /**
     * True once a location fix has started a route task. requestLocation resets it and onResume
     * reads it to decide whether to ask for a fix again.
     */
    private AtomicBoolean locationFetched = new AtomicBoolean(false);

    private TextView timeText;
    private TextView distanceText;

    private ShowcaseSequence showcaseSequence;
    private View progressView;

    /**
     * Dismisses the dialog, also one that was only hidden, and drops the reference.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Fields are set directly, not through an arguments bundle. A fragment that the system
     * recreates with the no-argument constructor therefore has a null appointment, and initViews
     * handles that by posting the splash page.
     */
    public static AppointmentCardFragment newInstance(Appointment appointment, String subscriberId, ExitListener exitListener, boolean outdoorMode, Locale locale) {
        AppointmentCardFragment instance = new AppointmentCardFragment();
        instance.appointment = appointment;
        instance.exitListener = exitListener;
        instance.isOutdoorMode = outdoorMode;

        // Both formats are pinned to GMT, so the card shows the stored millis as UTC wall time
        // whatever the device zone; a value at 09:30 UTC always reads "09:30". The date uses the
        // passed locale, the time the default one.
        instance.dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
        instance.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        instance.timeFormat = new SimpleDateFormat("HH:mm");
        instance.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        instance.lbToken = PreferenceStore.get("lbKey", "");

        instance.subscriberId = subscriberId;

        return instance;
    }


    /**
     * Fills the card from the appointment and wires all the listeners. If the appointment is null
     * it only posts the splash page and returns, leaving every view field unset.
     */
    private void initViews(View v) {
        if (appointment == null) {
            EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.SPLASH_SCREEN));
            return;
        }
        progressView = v.findViewById(R.id.progress);
        // The spinner sits at elevation 1500 over its dimming container at 1400, so both draw
        // above the rest of the card while check-in runs.
        progressView.setZ(1500.0f);
        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400.0f);

        detailFragment = AppointmentDetailFragment.newInstance(appointment);
        codeFragment = AppointmentCodeFragment.newInstance(appointment);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        showView = v.findViewById(R.id.view_show);
        createView = v.findViewById(R.id.view_create);

        final TextView appointmentTime = v.findViewById(R.id.text_view_appointment_time);
        final TextView appointmentDate = v.findViewById(R.id.text_view_appointment_date);
        distanceText = v.findViewById(R.id.textview_distance) ;
        timeText = v.findViewById(R.id.textview_time) ;

        AppUtils.getMondayFirstCalendar().setTimeInMillis(appointment.getAppointmentTime());

        appointmentTime.setText(timeFormat.format(appointment.getAppointmentTime()));
        appointmentDate.setText(dateFormat.format(appointment.getAppointmentTime()));

        final ImageButton exitButton = v.findViewById(R.id.image_button_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitListener.onExit();
            }
        });

        viewPager = v.findViewById(R.id.container);
        tabLayout = v.findViewById(R.id.tabs);
        // Outdoor mode looks up the three action buttons and decides between one or two tabs; the
        // other mode shows the create view with only the detail page.
        if (isOutdoorMode) {
            showView.setVisibility(View.VISIBLE);
            createView.setVisibility(View.GONE);

            navigateOuterButton = v.findViewById(R.id.button_navigation_outher);
            navigateIndoorButton = v.findViewById(R.id.button_navigation_indoor);
            checkinButton = v.findViewById(R.id.button_checkin);

            navigateOuterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    String header = getString(R.string.dialog_header_navigatehospital);
                    String text = getString(R.string.dialog_text_navigatehospital);
                    dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION);
                    ((DuoDialog) dialog).setHeader(header);
                    ((DuoDialog) dialog).setText(text);

                    ((DuoDialog) dialog).setPositiveButton(getString(R.string.dialog_button_yes));
                    ((DuoDialog) dialog).setNegativeButton(getString(R.string.dialog_button_no));

                    ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ButtonListener() {
                        @Override
                        public void onClick() {
                            // The dialog is only hidden here; the next dismissDialog call
                            // dismisses it and drops the reference.
                            dialog.hide();
                            // Builds a navigation URI of the form "google.navigation:q=lat,lng"
                            // from the hospital coordinates and hands it to whichever activity
                            // handles ACTION_VIEW for it.
                            String uri = "google.navigation:q=" + appointment.getHospitalLatitude() + "," + appointment.getHospitalLongitude();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            getActivity().startActivity(intent);
                        }
                    });
                    ((DuoDialog) dialog).setNegativeListener(new DuoDialog.ButtonListener() {
                        @Override
                        public void onClick() {
                            dialog.hide();
                        }
                    });
                    dialog.show();
                }
            });

            navigateIndoorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // A room id that is null, empty or the literal text "null" counts as missing,
                    // and the venue id becomes the navigation target instead. Otherwise the room
                    // id is sent, together with the same building and coordinates.
                    if (appointment.getRoomId() == null || appointment.getRoomId().isEmpty() || "null".equals(appointment.getRoomId())) {
                        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, appointment.getBuildingIdentifier(), appointment.getVenueId(), appointment.getHospitalLatitude(), appointment.getHospitalLongitude()));
                    } else {
                        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, appointment.getBuildingIdentifier(), appointment.getRoomId(), appointment.getHospitalLatitude(), appointment.getHospitalLongitude()));
                    }
                }
            });

            checkinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // The spinner is shown before the task starts; createCheckinTask cancels and
                    // strips any earlier check-in task before returning the new one.
                    showProgress(true);
                    checkinTask = createCheckinTask(appointment.getAppointmentId());
                    ((AppointmentCheckinTask) checkinTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            // Two tabs only when both the doctor name and the room name are neither "" nor "null".
            // A Java null passes this test, because equals on null is false, so it counts as
            // present.
            if (!("".equals(appointment.getDoctorFullName()) || "null".equals(appointment.getDoctorFullName())) &&
                    !("".equals(appointment.getRoomName()) || "null".equals(appointment.getRoomName()))) {
                // The adapter serves the two fragments built above in fixed order, with titles
                // read once when the adapter is created.
                pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                    private final Fragment[] fragments = new Fragment[]{
                            detailFragment, codeFragment
                    };

                    private final String[] titles = new String[]{
                            getString(R.string.tablayout_header_text_detail), getString(R.string.tablayout_header_text_code)
                    };

                    @Override
                    public int getCount() {
                        return fragments.length;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return titles[position];
                    }

                    @Override
                    public Fragment getItem(int position) {
                        return fragments[position];
                    }
                };
                // setupWithViewPager builds the tab strip from the adapter's page titles.
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                // Without doctor or room there is only the detail page, so the tab strip is
                // hidden.
                pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                    private final Fragment[] fragments = new Fragment[]{
                            detailFragment
                    };

                    private final String[] titles = new String[]{
                            getString(R.string.tablayout_header_text_detail)
                    };

                    @Override
                    public int getCount() {
                        return fragments.length;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return titles[position];
                    }

                    @Override
                    public Fragment getItem(int position) {
                        return fragments[position];
                    }
                };
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            // The other mode shows the create view; the three action buttons are never looked up,
            // so those fields stay null.
            showView.setVisibility(View.GONE);
            createView.setVisibility(View.VISIBLE);

            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                private final Fragment[] fragments = new Fragment[]{
                        detailFragment
                };

                private final String[] titles = new String[]{
                        getString(R.string.tablayout_header_text_detail)
                };

                @Override
                public int getCount() {
                    return fragments.length;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles[position];
                }

                @Override
                public Fragment getItem(int position) {
                    return fragments[position];
                }
            };
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setVisibility(View.GONE);

            Button takeAppointment = v.findViewById(R.id.button_take_appointment);
            takeAppointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        // The check-in window runs from this calendar, as returned, up to 23:59 of its day. Only
        // hour and minute are set on the end bound, so its seconds and milliseconds keep whatever
        // the calendar held.
        Calendar todayCalendar = AppUtils.getMondayFirstCalendar();

        Calendar endOfTodayCalendar = AppUtils.getMondayFirstCalendar();
        endOfTodayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endOfTodayCalendar.set(Calendar.MINUTE, 59);

        Calendar appointmentCalendar = AppUtils.getMondayFirstCalendar();
        appointmentCalendar.setTimeInMillis(appointment.getAppointmentTime());

        // Check-in is offered only for today's appointments that are not checked in yet
        if (EAppointmentState.CHECKEDIN.equals(appointment.getCheckinState()) ||
                appointmentCalendar.before(todayCalendar) ||
                (appointmentCalendar.after(endOfTodayCalendar))) {
        } else if (isOutdoorMode) {
            // Only outdoor mode looked up checkinButton, so the mode check keeps the other mode
            // from touching a null field.
            checkinButton.setVisibility(View.VISIBLE);
        }
        // The buttons that the showcase points at exist only in outdoor mode.
        if (isOutdoorMode)
            setupShowcase();
    }

    /**
     * Queues the showcase items in order: check-in first, only if its button is visible, then
     * indoor navigation, then outdoor navigation, with a 500 ms delay. initViews calls it after
     * the check-in button's visibility is decided, which that first test depends on.
     */
    private void setupShowcase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500L);

        showcaseSequence = new ShowcaseSequence(getActivity(), "appointment_Card");
        showcaseSequence.setConfig(config);

        if (checkinButton.getVisibility() == View.VISIBLE) {
            ShowcaseItem.Builder checkinButtonSC = new ShowcaseItem.Builder(getActivity());
            checkinButtonSC.setTarget(checkinButton);
            checkinButtonSC.setButtonText(getResources().getString(R.string.showcase_button_text));
            checkinButtonSC.setButtonColor(getResources().getColor(R.color.colorShowcaseDismiss));
            checkinButtonSC.setContentText(getResources().getString(R.string.showcase_checkin_appointment));
            checkinButtonSC.setDismissOnTouch();
            showcaseSequence.addItem(checkinButtonSC.build());
        }

        ShowcaseItem.Builder indoorNavigationSC = new ShowcaseItem.Builder(getActivity());
        indoorNavigationSC.setTarget(navigateIndoorButton);
        indoorNavigationSC.setButtonText(getResources().getString(R.string.showcase_button_text));
        indoorNavigationSC.setButtonColor(getResources().getColor(R.color.colorShowcaseDismiss));
        indoorNavigationSC.setContentText(getResources().getString(R.string.showcase_navigation_indoor));
        indoorNavigationSC.setDismissOnTouch();
        showcaseSequence.addItem(indoorNavigationSC.build());
        ShowcaseItem.Builder outdoorNavigationSC = new ShowcaseItem.Builder(getActivity());
        outdoorNavigationSC.setTarget(navigateOuterButton);
        outdoorNavigationSC.setButtonText(getResources().getString(R.string.showcase_button_text));
        outdoorNavigationSC.setButtonColor(getResources().getColor(R.color.colorShowcaseDismiss));
        outdoorNavigationSC.setContentText(getResources().getString(R.string.showcase_navigation_outdoor));
        outdoorNavigationSC.setDismissOnTouch();
        showcaseSequence.addItem(outdoorNavigationSC.build());

        showcaseSequence.setOnShowListener(new ShowcaseSequence.OnShowListener() {
            @Override
            public void onShow(ShowcaseItem item, int position) {
                // Tracks which item is on screen so the field mirrors the running sequence.
                currentShowcase = item;
            }
        });
        showcaseSequence.setOnDismissListener(new ShowcaseSequence.OnDismissListener() {
            @Override
            public void onDismiss(ShowcaseItem item, int position) {
                currentShowcase = null;
            }
        });
        showcaseSequence.start();
    }

    /**
     * Toggles the spinner and fades the dimming container. With show true, the container is set
     * GONE at once, its alpha animates to 0.5, and at the end it becomes VISIBLE. With show false,
     * it is VISIBLE, fades to 0.0, then goes GONE.
     */
    private void showProgress(final boolean show) {
        // The fade lasts the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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

    /**
     * Asks for one network-provider fix and, on arrival, starts the route task to the hospital.
     * Without fine or coarse location permission it does nothing and sets no listener, so the
     * distance fields stay hidden.
     */
    private void requestLocation() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // The flag is reset before each request, so onResume asks again until a fix has
            // actually been received.
            locationFetched.set(false);

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Updates are removed first so the listener fires once. The null check drops a
                    // fix that arrives after onPause has already cleared the listener field.
                    locationManager.removeUpdates(this);
                    if (locationListener != null) {
                        locationFetched.set(true);
                        locationListener = null;
                        // Both labels show a calculating text until the route callback replaces or
                        // hides them.
                        timeText.setVisibility(View.VISIBLE);
                        distanceText.setVisibility(View.VISIBLE);
                        distanceText.setText(getString(R.string.info_text_calculating));
                        timeText.setText(getString(R.string.info_text_calculating));
                        // The route runs from the device's fix to the hospital coordinates stored
                        // on the appointment.
                        distanceTask = createDistanceTask(location.getLatitude(), location.getLongitude(), appointment.getHospitalLatitude(), appointment.getHospitalLongitude());
                        ((RouteTask) distanceTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };

            // The fix is delivered on the calling thread's looper, which is the main thread when
            // onResume calls this, so the listener may touch views directly.
            Looper looper = Looper.myLooper();
            // One network-provider fix is requested, with no timeout; no route is computed if the
            // provider never answers.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null task, or one that still has its callback, means nothing was interrupted; a fix is
        // then requested only if none has arrived yet. A non-null task without a callback was
        // cancelled in onPause, so it is dropped and a fresh fix is requested.
        if (distanceTask == null || distanceTask.hasCallback()) {
            if (!locationFetched.get()) {
                requestLocation();
            }
        } else {
            distanceTask = null;
            requestLocation();
        }

        // A check-in task that lost its callback in onPause is replaced by a new one for the same
        // appointment. Tasks that finished have already nulled the field.
        if (checkinTask == null || checkinTask.hasCallback()) {
        } else {
            checkinTask = createCheckinTask(appointment.getAppointmentId());
            ((AppointmentCheckinTask) checkinTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns a new, unstarted check-in task; the caller stores it in checkinTask and executes it.
     * The callbacks hop to the UI thread because they touch views, and each one sets checkinTask
     * to null so onResume does not repeat a finished call.
     */
    public AppointmentCheckinTask createCheckinTask(String appointmentId) {
        if (checkinTask != null) {
            checkinTask.clearCallback();
            checkinTask.cancel(true);
        }

        ApiCallback<CheckinResponse> callback = new ApiCallback<CheckinResponse>() {
            @Override
            public void onError(int statusCode, String message) {
                android.util.Log.d(tag, "code : " + statusCode + ", reason" + message);
                // The field is cleared before the UI work is posted, so onResume will not rerun a
                // failed check-in.
                checkinTask = null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        dismissDialog();
                        // On failure the state is set to UNKONWN, which is not CHECKEDIN, so a
                        // later BuildingEvent may show the check-in button again.
                        appointment.setCheckinState(EAppointmentState.UNKONWN);
                        String header = getString(R.string.dialog_header_appointment_checkin_error);
                        String text = getString(R.string.dialog_text_appointment_checkin_error);
                        dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                        ((DuoDialog) dialog).setHeader(header);
                        ((DuoDialog) dialog).setText(text);

                        ((DuoDialog) dialog).setPositiveButton(getString(R.string.dialog_button_ok));
                        ((DuoDialog) dialog).setNegativeVisible(false);

                        ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ButtonListener() {
                            @Override
                            public void onClick() {
                                dialog.hide();
                            }
                        });
                        // The error dialog has only an OK button, and that button only hides the
                        // dialog.
                        dialog.show();
                    }
                });

            }

            @Override
            public void onSuccess(final CheckinResponse data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        // Copies the server's doctor, room, reception and Medula values onto the
                        // appointment before marking it checked in.
                        appointment.setDoctorFullName(data.getDoctorName());
                        appointment.setRoomName(data.getRoomName());
                        appointment.setReceptionNo(data.getReceptionNo());
                        appointment.setMedulaNo(data.getMedulaNo());

                        appointment.setCheckinState(EAppointmentState.CHECKEDIN);

                        // The button disappears once check-in succeeds, and the CHECKEDIN state
                        // keeps onMessage from showing it again.
                        checkinButton.setVisibility(View.GONE);

                        // Same two-tab rule as in initViews, applied to the names in the response.
                        if (!("".equals(data.getDoctorName()) || "null".equals(data.getDoctorName())) &&
                                !("".equals(data.getRoomName()) || "null".equals(data.getRoomName()))) {

                            // The code page gets the updated appointment before the new adapter
                            // exposes it.
                            codeFragment.setAppointment(appointment);
                            // A fresh two-page adapter replaces the single-page one rather than
                            // changing the old adapter's fixed arrays.
                            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                                private final Fragment[] fragments = new Fragment[]{
                                        detailFragment, codeFragment
                                };

                                private final String[] titles = new String[]{
                                        getString(R.string.tablayout_header_text_detail), getString(R.string.tablayout_header_text_code)
                                };

                                @Override
                                public int getCount() {
                                    return fragments.length;
                                }

                                @Override
                                public CharSequence getPageTitle(int position) {
                                    return titles[position];
                                }

                                @Override
                                public Fragment getItem(int position) {
                                    return fragments[position];
                                }
                            };

                            viewPager.setAdapter(pagerAdapter);
                            tabLayout.setupWithViewPager(viewPager);

                            // The strip was hidden while only one page existed, so it is made
                            // visible again here.
                            tabLayout.setVisibility(View.VISIBLE);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Cleared outside the posted runnable, so the field may be null before the UI work
                // runs.
                checkinTask = null;
            }
        };

        return new AppointmentCheckinTask(getActivity(), callback, subscriberId, appointmentId);
    }

    /**
     * Returns a new, unstarted route task between the two points, cancelling and stripping any
     * earlier one first. The caller stores and executes it, and each callback nulls distanceTask
     * when done.
     */
    public RouteTask createDistanceTask(double startLat, double startLng, double endLat, double endLng) {
        if (distanceTask != null) {
            distanceTask.clearCallback();
            distanceTask.cancel(true);
        }

        ApiCallback<RouteResponse> callback = new ApiCallback<RouteResponse>() {
            @Override
            public void onError(int statusCode, String message) {
                android.util.Log.d(tag, "code : " + statusCode + ", reason" + message);
                distanceTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error both labels are hidden rather than left showing the calculating
                        // text.
                        distanceText.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSuccess(final RouteResponse data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        distanceText.setText(data.getDistanceText());
                        // The duration is followed by the minute label, so a duration of 12 shows
                        // as "12" plus that label.
                        timeText.setText(data.getDuration() + " " + getString(R.string.info_text_minute));
                    }
                });
                distanceTask = null;
            }
        };

        return new RouteTask(getActivity(), lbToken, callback, startLat, startLng, endLat, endLng);
    }

    /**
     * Registered in onCreate so BuildingEvents arrive for the fragment's whole life; onDestroy
     * unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_appointment_card, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. For an appointment not yet checked in, an event in the
     * appointment's own building re-runs the same day-window test as initViews and shows the
     * check-in button in outdoor mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingEvent event) {
        if (!EAppointmentState.CHECKEDIN.equals(appointment.getCheckinState())) {
            // A null building identifier on the appointment never matches, so such an appointment
            // keeps listening.
            if (appointment.getBuildingIdentifier() != null && appointment.getBuildingIdentifier().equals(event.getLocation().getBuildingIdentifier())) {
                Calendar todayCalendar = AppUtils.getMondayFirstCalendar();

                Calendar endOfTodayCalendar = AppUtils.getMondayFirstCalendar();
                endOfTodayCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endOfTodayCalendar.set(Calendar.MINUTE, 59);

                Calendar appointmentCalendar = AppUtils.getMondayFirstCalendar();
                appointmentCalendar.setTimeInMillis(appointment.getAppointmentTime());

                if (appointmentCalendar.before(todayCalendar) ||
                        (appointmentCalendar.after(endOfTodayCalendar))) {
                } else if (isOutdoorMode) {
                    checkinButton.setVisibility(View.VISIBLE);
                }
                // Only the appointment's own building ends the wait; other buildings' events do not.
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    public void onPause() {
        // The dialog and the pending location request are cleared so nothing reaches the views
        // while paused. locationFetched stays false if no fix came, so onResume asks again.
        dismissDialog();
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        // The task fields keep their cancelled tasks here. onResume later replaces any task whose
        // hasCallback() reports false.
        if (distanceTask != null) {
            distanceTask.clearCallback();
            distanceTask.cancel(true);
        }
        if (checkinTask != null) {
            checkinTask.clearCallback();
            checkinTask.cancel(true);
        }
        super.onPause();
    }
}
