/*
 * A search page that hosts a ViewPager with a venue tab (position 0) and an amenity tab (position
 * 1), both fed by one search box. Typing is debounced: each edit cancels the pending search
 * runnable and reschedules it 500 ms later. The runnable then searches or resets both child
 * fragments and toggles a progress overlay from their ApiCallback results. Building changes arrive
 * over the EventBus and reload both lists, either at once or from setupViews once the views exist,
 * with buildingInfo and viewsReady as the shared state. The cancel button clears the text, or,
 * when the text is already empty, posts an event that returns to the map.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.fragments.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

import app.common.client.core.api.callback.ApiCallback;
import app.core.indoor.lib.data.managers.CartographyManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.BuildingChangedEvent;
import tr.gov.dalrolix.kayserisehirhastanesi.models.events.NavigationPageEvent;

/**
 * -------------------
 * -  SEARCH PAGE   -
 * -------------------
 * Search Page consist two fragments
 * 1. Poi Search Fragment
 * 2. Amenity(POI type) Search Fragment
 */
public class SearchFragment extends Fragment {
    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Passed on to both child fragments when they are created in setupViews.
     */
    private ELanguage language;

    private EditText searchEditText;

    private AmenitiesFragment amenitiesFragment;
    private VenueSearchFragment venuesFragment;

    /**
     * progressView is the spinner and progressContainer the dimming layer behind it.
     */
    private View progressView;
    private View progressContainer;

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;

    /**
     * Set once the views are ready
     */
    private AtomicBoolean viewsReady = new AtomicBoolean(false);

    /**
     * A no-argument Handler uses the looper of the thread that constructs the fragment, so the
     * debounced search runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Created in setupViews; it stays null until the view has been built.
     */
    private Runnable searchRunnable;

    /**
     * Last building received from a BuildingChangedEvent; null until the first one arrives.
     */
    private BuildingInfo buildingInfo = null;

    public SearchFragment() {}

    public static SearchFragment newInstance(ELanguage language) {
        SearchFragment fragment = new SearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupViews(final View view) {
        progressView = view.findViewById(R.id.progress);
        // The Z values draw the spinner above the dimming layer and both above the pager.
        progressView.setZ(1500);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable may run off the UI thread's call path, so every progress change is
                // wrapped in runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(true);
                    }
                });
                // Both children report to this one callback, so the overlay is hidden by whichever
                // child answers first.
                final ApiCallback<Void> callback = new ApiCallback<Void>() {
                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "code : " + code + ", reason : " + reason);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProgressVisible(false);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Void success) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProgressVisible(false);
                            }
                        });
                    }
                };
                String text = searchEditText.getText().toString();
                // Empty text restores the full lists instead of matching every entry against an
                // empty prefix.
                if (text.isEmpty()) {
                    amenitiesFragment.resetAmenities(callback);
                    venuesFragment.resetVenues(callback);
                } else {
                    amenitiesFragment.searchAmenities(text, callback);
                    venuesFragment.searchVenues(text, callback);
                }
            }
        };

        searchEditText = view.findViewById(R.id.editText_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each keystroke cancels the pending search and afterTextChanged posts a new one.
                // Typing "ab" quickly therefore runs a single search for "ab", 500 ms after the
                // last key.
                handler.removeCallbacks(searchRunnable);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                handler.postDelayed(searchRunnable, 500);
            }

        });

        amenitiesFragment = AmenitiesFragment.newInstance(language);

        venuesFragment = VenueSearchFragment.newInstance(language);

        // The fragment order (venues, then amenities) must match the titles and the position check
        // in onTabSelected.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            private final Fragment[] fragments = new Fragment[] {
                    venuesFragment,
                    amenitiesFragment
            };

            private final String[] titles = new String[] {
                    getString(R.string.tablayout_header_navigation_search_venues),
                    getString(R.string.tablayout_header_navigation_search_amenities)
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

        viewPager = view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs shows the progress overlay, swaps the hint, resets both lists and
                // clears the search text.
                setProgressVisible(true);

                if (tab.getPosition() == 0) {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_venue));
                } else {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_amenity));
                }
                final ApiCallback<Void> callback = new ApiCallback<Void>() {
                    // Counts answers from both children, success or error. The overlay hides only
                    // on the second one, and only if exactly two calls arrive.
                    AtomicInteger completed = new AtomicInteger(0);
                    @Override
                    public void onError(int code, String message) {
                        Log.d(TAG, "code : " + code + ", reason : " + message);
                        if (completed.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressVisible(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(Void success) {
                        if (completed.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressVisible(false);
                                }
                            });
                        }
                    }
                };
                venuesFragment.resetVenues(callback);
                amenitiesFragment.resetAmenities(callback);
                // Clearing the text fires the TextWatcher, so a debounced reset with empty text
                // also runs 500 ms later.
                searchEditText.setText("");
            }
        });

        Button searchCancelButton = view.findViewById(R.id.button_searchcancel);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text schedules a new debounced reset through the TextWatcher. Only
                // when the text is already empty does the button leave for the map page.
                handler.removeCallbacks(searchRunnable);
                if (!searchEditText.getText().toString().isEmpty()) {
                    searchEditText.setText("");
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                } else {
                    EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.MAP));
                }
            }
        });

        // A building event may have arrived before the views existed, so the lists are filled here
        // from the stored building.
        if (buildingInfo!= null) {
            amenitiesFragment.setAmenities(CartographyManager.getInstance().getAmenities());
            venuesFragment.setVenues(buildingInfo.getIndoorPOIs());
        }

        // Set last, so that onMessage touches the child fragments only after both have been
        // assigned.
        viewsReady.set(true);
    }

    /**
     * Must run on the UI thread. The spinner switches at once, while the dimming layer fades
     * toward 0.5 alpha when showing or 0 when hiding. Its final visibility is set when the fade
     * ends.
     */
    private void setProgressVisible(final boolean visible) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                visible ? 0.5f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDetach rather than with the view, so building events can
        // arrive before the views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before setupViews. A pending search is dropped here and is
        // not rerun on resume.
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingChangedEvent message) {
        // A repeated event for the same building does nothing, and the first event always differs
        // from the initial null. The event must carry a non-null BuildingInfo.
        if (!message.getBuildingInfo().equals(buildingInfo)) {
            // Building changed! We need to reload our POIs...
            this.buildingInfo = message.getBuildingInfo();
            if (viewsReady.get()) {
                amenitiesFragment.setAmenities(CartographyManager.getInstance().getAmenities());
                venuesFragment.setVenues(buildingInfo.getIndoorPOIs());
            }
        }
    }
}
